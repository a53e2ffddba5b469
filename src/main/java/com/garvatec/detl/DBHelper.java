/*
 * Creates the app's SQLite schema the first time the database is opened. The word table holds the
 * words. The history table gets an AUTOINCREMENT _id, so newer visits have larger ids. The
 * translation table links each translation to its word through wordId. WordRepo and the tests both
 * reach the database through this helper.
 */
package com.garvatec.detl;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database: words with their language and note, the history of opened words and each
 * word's translations.
 */
public class DBHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "detl.db";
    private static final int DATABASE_VERSION = 1;

    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Note may be NULL, and WordRepo.getWordById leaves a NULL note as the Word's default
        // empty string.
        db.execSQL("CREATE TABLE word (_id INTEGER PRIMARY KEY, name TEXT, langId INTEGER, Note TEXT)");
        db.execSQL("CREATE TABLE history (_id INTEGER PRIMARY KEY AUTOINCREMENT, wordId INTEGER)");
        db.execSQL("CREATE TABLE translation (_id INTEGER PRIMARY KEY, wordId INTEGER, name TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
