/*
 * Tests HistoryActivity's list of history rows: their order and content, the language badge
 * colours, a progress bar shown only on the first load, clearing history through a confirmation
 * dialog, and opening a word from a row. Data is written straight into the database before the
 * activity starts. loadedList then waits for the asynchronous load to reach the expected row
 * count.
 */
package com.garvatec.detl;

import static com.garvatec.detl.AppTestSupport.buildHistory;
import static com.garvatec.detl.AppTestSupport.history;
import static com.garvatec.detl.AppTestSupport.prefs;
import static com.garvatec.detl.AppTestSupport.settle;
import static com.garvatec.detl.AppTestSupport.startHistory;
import static com.garvatec.detl.AppTestSupport.word;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HistoryActivityTest {

    /**
     * Waits up to 50 rounds for the adapter to report count rows, then asserts that count, so a
     * load that never finishes fails on the mismatch.
     */
    private static ListView loadedList(HistoryActivity activity, int count) throws InterruptedException {
        ListView lv = activity.findViewById(R.id.historyListView);
        settle(50, () -> lv.getAdapter() != null && lv.getAdapter().getCount() == count);
        assertEquals(count, lv.getAdapter().getCount());
        return lv;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsEachHistoryRowWithItsWordTranslationsAndLanguage() throws Exception {
        word(1, "apple", 0, "", "elma", "alma");
        word(2, "kitap", 1, "");
        word(3, "sol", 2, "");
        history(1, 2, 3);
        HistoryActivity activity = startHistory().get();
        ListView lv = loadedList(activity, 3);

        View[] rows = new View[3];
        // Rows are built straight from the adapter rather than taken from the laid-out ListView,
        // so all three exist whatever the view's height.
        for (int i = 0; i < 3; i++) rows[i] = lv.getAdapter().getView(i, null, lv);
        int box0 = ContextCompat.getColor(activity, R.color.languageBox0);
        int box1 = ContextCompat.getColor(activity, R.color.languageBox1);
        // History 1, 2, 3 lists newest first, so row 0 is word 3. Its langId 2 shows as L0 with
        // the languageBox0 colour, the same as langId 0. langId 1 shows as L1 with languageBox1.
        String[][] expected = {{"3", "sol", "L0"}, {"2", "kitap", "L1"}, {"1", "apple", "L0"}};
        int[] colours = {box0, box1, box0};
        for (int i = 0; i < 3; i++) {
            assertEquals(expected[i][0], text(rows[i], R.id.word2IDTextView));
            assertEquals(expected[i][1], text(rows[i], R.id.word2NameTextView));
            assertEquals(expected[i][2], text(rows[i], R.id.word2LanguageIDTextView));
            GradientDrawable box = (GradientDrawable) rows[i].findViewById(R.id.word2LanguageIDTextView).getBackground();
            assertEquals(colours[i], box.getColor().getDefaultColor());
        }
        // Only word 1 has translations, and they are shown joined with a comma and a space.
        assertEquals("elma, alma", text(rows[2], R.id.word2TranslationsTextView));
    }

    /** A progress bar that records each visibility it is given. */
    private static ProgressBar recordingBar(HistoryActivity activity, List<Integer> shown) {
        return new ProgressBar(activity) {
            @Override
            public void setVisibility(int visibility) {
                super.setVisibility(visibility);
                shown.add(visibility);
            }
        };
    }

    @Test
    public void progressBarShowsOnTheFirstLoadOnlyAndRestartReloads() throws Exception {
        word(1, "apple", 0, "");
        history(1);
        // Only create runs here, so the progress bar can be replaced before start triggers the
        // first load.
        ActivityController<HistoryActivity> controller = buildHistory().create();
        HistoryActivity activity = controller.get();
        List<Integer> shown = new ArrayList<>();
        activity.simpleProgressBar = recordingBar(activity, shown);
        controller.start().resume().visible();
        loadedList(activity, 1);
        // The first load shows the bar and hides it once the rows arrive.
        assertEquals(List.of(View.VISIBLE, View.GONE), shown);

        controller.pause().stop();
        // A second visit of word 1 is added while the screen is stopped; restart must reload the
        // list and show two rows.
        history(1);
        shown.clear();
        activity.simpleProgressBar = recordingBar(activity, shown);
        controller.restart();
        loadedList(activity, 2);
        // On reload the bar is only set to GONE and never shown.
        assertEquals(List.of(View.GONE), shown);
    }

    @Test
    public void deleteHistoryAsksFirstAndEmptiesTheListOnYes() throws Exception {
        word(1, "apple", 0, "");
        history(1, 1);
        // historyCount is set to match the two rows, so the test can watch it drop to 0.
        prefs().edit().putInt("historyCount", 2).commit();
        HistoryActivity activity = startHistory().get();
        loadedList(activity, 2);

        shadowOf(activity).clickMenuItem(R.id.deleteHistoryButton);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Five rounds give any delete time to run, so the checks that follow would catch it.
        settle(5, () -> false);
        loadedList(activity, 2);
        assertEquals(2, prefs().getInt("historyCount", -1));

        shadowOf(activity).clickMenuItem(R.id.deleteHistoryButton);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        loadedList(activity, 0);
        assertEquals(0, prefs().getInt("historyCount", -1));
    }

    @Test
    public void tappingARowOpensThatWord() throws Exception {
        word(1, "apple", 0, "");
        word(2, "kitap", 1, "");
        history(1, 2);
        HistoryActivity activity = startHistory().get();
        ListView lv = loadedList(activity, 2);

        View row = lv.getAdapter().getView(0, null, lv);
        // Row 0 is the newest visit, word 2, so the started WordActivity gets the String extra
        // "2".
        lv.performItemClick(row, 0, lv.getAdapter().getItemId(0));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(WordActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("2", started.getStringExtra("id"));
    }
}
