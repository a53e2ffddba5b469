/*
 * Binds rows of a word cursor to list items showing id, name, translations and a coloured language
 * label. newView inflates a row once and stores its text views in a holder, and bindView fills
 * that holder for each cursor row. The cursor must provide _id, name, translationsName and langId
 * columns; a missing one makes getColumnIndex return -1 and the read fails.
 */
package com.garvatec.detl;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.GradientDrawable;
import android.provider.BaseColumns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

public class word2Adapter extends CursorAdapter {
    private LayoutInflater mInflater;
    TextView wordID, wordName,languageID;

    public word2Adapter(Context context, Cursor cursor, int flags) {
        super(context, cursor, flags);
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        final View view = mInflater.inflate(R.layout.word2_list_item, parent, false);
        // The holder keeps the findViewById lookups out of bindView, which runs for every row
        // shown.
        final ViewW2Holder holder = new ViewW2Holder();
        holder.wordID = view.findViewById(R.id.word2IDTextView);
        holder.wordName = view.findViewById(R.id.word2NameTextView);
        holder.languageID = view.findViewById(R.id.word2LanguageIDTextView);
        holder.translationsName = view.findViewById(R.id.word2TranslationsTextView);
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final ViewW2Holder holder = (ViewW2Holder) view.getTag();
        holder.wordID.setText(cursor.getString(cursor.getColumnIndex(BaseColumns._ID)));
        holder.wordName.setText(cursor.getString(cursor.getColumnIndex("name")));

        holder.translationsName.setText(cursor.getString(cursor.getColumnIndex("translationsName")));

        int languageID = cursor.getInt(cursor.getColumnIndex("langId"));
        int langColor; String languageName;
        // Only langId 1 gets the second label and colour; every other value, including 0, gets the
        // first.
        if (languageID==1) {
            langColor=R.color.languageBox1;
            languageName=context.getString(R.string.language1short);
        } else {
            langColor=R.color.languageBox0;
            languageName=context.getString(R.string.language0short);
        }
        holder.languageID.setText(languageName);
        // The label background must be a GradientDrawable shape, or this cast fails; mutate() keeps
        // the colour to this row instead of the drawable state that all rows share.
        GradientDrawable d = (GradientDrawable) holder.languageID.getBackground().mutate();
        d.setColor(ContextCompat.getColor(context, langColor));
    }

    /**
     * The holder is stored in each row's tag by newView and read back in bindView.
     */
    static class ViewW2Holder {
        TextView wordID, wordName,languageID;
        TextView translationsName;
    }
}
