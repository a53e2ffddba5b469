/*
 * Adapts a list of wordTranslations to list rows showing each item's id and name, reusing recycled
 * row views.
 */
package com.garvatec.detl;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class translationsAdapter extends ArrayAdapter<wordTranslations> {

    public translationsAdapter(Activity context, ArrayList<wordTranslations> names){
        super(context,0,names);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        View listItemView = convertView;
        // A recycled row is reused, and a new one is inflated only when none is passed in.
        if(listItemView == null) {
            listItemView = LayoutInflater.from(getContext()).inflate(
                    R.layout.translations_row, parent, false);
        }
        wordTranslations currentWord = getItem(position);

        TextView translationIDTextView = listItemView.findViewById(R.id.translationIDTextView);
        // The int is converted to text first, because setText(int) would look it up as a string
        // resource id.
        translationIDTextView.setText(String.valueOf(currentWord.translationID));
        TextView translationNameTextView = listItemView.findViewById(R.id.translationNameTextView);
        translationNameTextView.setText(currentWord.translationName);
        return listItemView;

    }
}
