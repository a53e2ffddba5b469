/*
 * Loads the word named by the intent's id through WordRepo. It then fills the name view and the
 * translation list, and attaches notesFragment, which shows and edits the note.
 */
package com.garvatec.detl;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows one word, opened with its id as the String extra "id": its name, its translations and
 * its notes in notesFragment.
 */
public class WordActivity extends AppCompatActivity {
    int wordID;
    Word word;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_word);
        // The id arrives as a String and is parsed here, so a missing or non-numeric extra throws
        // and the activity does not start.
        wordID = Integer.parseInt(getIntent().getStringExtra("id"));
        WordRepo repo = new WordRepo(this);
        // When no row matches, getWordById returns an empty Word whose wordName is null.
        word = repo.getWordById(wordID);
        ((TextView) findViewById(R.id.wordNameTextView)).setText(word.wordName);
        ListView lv = findViewById(R.id.translationsListView);
        lv.setAdapter(new translationsAdapter(this, repo.getTranslations(wordID)));
        // The fragment is added only on a fresh start. After recreation the fragment manager
        // restores the existing one, and adding again would stack a second fragment in notesFrame.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.notesFrame, new notesFragment()).commit();
        }
    }
}
