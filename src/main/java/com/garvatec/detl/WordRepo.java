/*
 * Runs all SQL over the word, translation and history tables through one DBHelper per repo.
 * Single-word reads, translation reads and note updates each open their own connection and close
 * it before returning. The history query instead hands its cursor to the caller.
 */
package com.garvatec.detl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * Reads and writes words, their translations and the history through DBHelper.
 */
public class WordRepo {
    private DBHelper dbHelper;

    public WordRepo(Context context) {
        dbHelper = new DBHelper(context);
    }

    /**
     * The history rows, newest first, each with its word's _id, name, langId and translations
     * joined as translationsName. The cursor stays open for the adapter.
     */
    public Cursor getHistoryList() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // The correlated subquery folds all of a word's translations into one comma-separated
        // string, or NULL when the word has none. The JOIN drops history rows whose word no longer
        // exists. Ordering by history._id DESC puts the newest visit first, so history rows for
        // words 1, 2, 3 list as 3, 2, 1.
        return db.rawQuery("SELECT word._id AS _id, word.name AS name, word.langId AS langId,"
                + " (SELECT group_concat(name, ', ') FROM translation WHERE translation.wordId = word._id) AS translationsName"
                + " FROM history JOIN word ON word._id = history.wordId ORDER BY history._id DESC", null);
    }

    public Word getWordById(int id) {
        Word word = new Word();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT _id, name, Note FROM word WHERE _id = ?", new String[]{String.valueOf(id)});
        // When no row matches, the returned Word keeps wordID 0 and a null wordName.
        if (cursor.moveToFirst()) {
            word.wordID = cursor.getInt(0);
            word.wordName = cursor.getString(1);
            // A NULL Note leaves the Word's default empty string in place.
            if (!cursor.isNull(2)) word.wordNote = cursor.getString(2);
        }
        cursor.close();
        db.close();
        return word;
    }

    public ArrayList<wordTranslations> getTranslations(int wordID) {
        ArrayList<wordTranslations> translations = new ArrayList<>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Translations come back in _id order; auto-assigned ids grow as rows are inserted.
        Cursor cursor = db.rawQuery("SELECT _id, name FROM translation WHERE wordId = ? ORDER BY _id", new String[]{String.valueOf(wordID)});
        while (cursor.moveToNext()) {
            translations.add(new wordTranslations(cursor.getInt(0), cursor.getString(1)));
        }
        cursor.close();
        db.close();
        return translations;
    }

    public void update(Word word) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("Note", word.wordNote);
        // Writes only the Note column, matched on wordID; an id with no row changes nothing.
        db.update("word", values, "_id = ?", new String[]{String.valueOf(word.wordID)});
        db.close();
    }
}
