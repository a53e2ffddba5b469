/*
 * Tests WordActivity and its note editing. The word's name, translations and note must be shown.
 * Typing a note must save it to the word table and keep notesCount and the notes* preferences
 * describing the latest note. Edits are saved asynchronously, so each check first waits with
 * settle until the stored note matches.
 */
package com.garvatec.detl;

import static com.garvatec.detl.AppTestSupport.prefs;
import static com.garvatec.detl.AppTestSupport.settle;
import static com.garvatec.detl.AppTestSupport.word;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WordActivityTest {

    private static WordActivity open(int id) {
        // isPremium keeps ads out of the notes fragment, so no ad loading runs alongside the
        // checks.
        prefs().edit().putBoolean("isPremium", true).commit();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WordActivity.class).putExtra("id", String.valueOf(id));
        return Robolectric.buildActivity(WordActivity.class, intent).setup().get();
    }

    private static String storedNote(int id) {
        // Reads the note through WordRepo, so a NULL note comes back as an empty string.
        return new WordRepo(RuntimeEnvironment.getApplication()).getWordById(id).wordNote;
    }

    @Test
    public void showsTheWordItsTranslationsAndItsNote() {
        word(1, "apple", 0, "red fruit", "elma", "alma");
        WordActivity activity = open(1);

        assertEquals("apple", ((TextView) activity.findViewById(R.id.wordNameTextView)).getText().toString());
        ListView translations = activity.findViewById(R.id.translationsListView);
        assertEquals(2, translations.getAdapter().getCount());
        // Item 1 is the second translation inserted, because translations are listed in id order.
        assertEquals("alma", ((wordTranslations) translations.getAdapter().getItem(1)).translationName);
        assertEquals("red fruit", ((EditText) activity.findViewById(R.id.wordNotesEditText)).getText().toString());
    }

    @Test
    public void typingANoteSavesItAndCountsItOnce() throws Exception {
        // A NULL note means the word starts with no note, so the first text counts as a new note.
        word(1, "apple", 0, null);
        prefs().edit().putInt("notesCount", 3).commit();
        EditText note = open(1).findViewById(R.id.wordNotesEditText);

        // Two edits in a row must raise notesCount only once, from 3 to 4.
        note.setText("a");
        note.setText("ab");
        settle(50, () -> "ab".equals(storedNote(1)));
        assertEquals("ab", storedNote(1));
        assertEquals(4, prefs().getInt("notesCount", -1));
        assertEquals("apple", prefs().getString("notesWordName", null));
        assertEquals("ab", prefs().getString("notesTranslationName", null));
        // notesTranslationName holds the note text, and notesWordID is stored as a String.
        assertEquals("1", prefs().getString("notesWordID", null));

        // Clearing the note takes the count back down to 3.
        note.setText("");
        settle(50, () -> "".equals(storedNote(1)));
        assertEquals(3, prefs().getInt("notesCount", -1));
    }

    @Test
    public void clearingANoteUncountsItAndPointsTheLatestNoteAtAnother() throws Exception {
        word(1, "apple", 0, "mine");
        word(2, "kitap", 1, "other");
        // The preferences start out saying word 1 holds the latest note, which the clear below
        // removes.
        prefs().edit().putInt("notesCount", 2).putString("notesWordID", "1").commit();
        EditText note = open(1).findViewById(R.id.wordNotesEditText);

        note.setText("");
        settle(50, () -> "2".equals(prefs().getString("notesWordID", null)));
        assertEquals("", storedNote(1));
        assertEquals(1, prefs().getInt("notesCount", -1));
        assertEquals("2", prefs().getString("notesWordID", null));
        assertEquals("kitap", prefs().getString("notesWordName", null));
        // The pointer moves to word 2, and that word's note is stored with "..." appended.
        assertEquals("other...", prefs().getString("notesTranslationName", null));

        // Typing into the cleared note counts it again, bringing the count back to 2.
        note.setText("new");
        settle(50, () -> "new".equals(storedNote(1)));
        assertEquals(2, prefs().getInt("notesCount", -1));
    }
}
