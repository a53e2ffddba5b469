/*
 * Checks how ads behave on the history screen and in the notes fragment under Robolectric. When
 * the banner fails, a fallback image ad is fetched from a local HTTP server. Clicking the fallback
 * leads to the premium screen, a web link or a store listing. A banner that fills shows its bar
 * and follows the activity lifecycle. Premium users and devices without a network get no ad at
 * all. AdView.fillForTests decides whether the banner loads, so it is reset after every test.
 */
package com.garvatec.detl;

import static com.garvatec.detl.AppTestSupport.prefs;
import static com.garvatec.detl.AppTestSupport.settle;
import static com.garvatec.detl.AppTestSupport.startHistory;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvatec.detl.billing.ui.MainActivity;
import com.google.android.gms.ads.AdView;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    /**
     * A local server for the fallback image, started before each test and stopped after it.
     */
    private HttpServer imageServer;
    private String imageBase;

    /** Serves a small PNG at /ad.png. */
    @Before
    public void serveImage() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An 8x4 PNG is enough to give the image view a drawable; its pixels are never checked.
        ImageIO.write(new BufferedImage(8, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        imageServer = AppTestSupport.serve("/ad.png", png.toByteArray());
        // The system picks the port, so the base URL is built from the address the server actually
        // bound.
        imageBase = "http://127.0.0.1:" + imageServer.getAddress().getPort();
    }

    @After
    public void stop() {
        imageServer.stop(0);
        // fillForTests is static, so without this reset its value would carry into the next test.
        AdView.fillForTests = false;
    }

    @Test
    public void failedBannerShowsTheFallbackAdThatOpensThePremiumScreen() throws Exception {
        // fillForTests is false here, so the banner fails and onErrorAd is created. The image URL
        // points at the served PNG, and the stored premium text is what MainActivity must end up
        // showing.
        prefs().edit().putString("onErrorAdImageURL", imageBase + "/ad.png").putString("IAPInfoText", "Go premium").commit();
        HistoryActivity activity = startHistory().get();
        // Waits up to 50 looper rounds for the fallback ad to exist and for its image to arrive
        // from the server.
        settle(50, () -> activity.onErrorAd != null && activity.onErrorAd.myAdImageView.getDrawable() != null);

        assertEquals(View.INVISIBLE, activity.adView.getVisibility());
        assertNotNull(activity.onErrorAd.myAdImageView.getDrawable());
        // The fallback image takes the failed banner's place inside adBar.
        assertSame(activity.adBar, activity.onErrorAd.myAdImageView.getParent());
        TextView premiumTV = activity.onErrorAd.premiumTV;
        assertEquals(View.VISIBLE, premiumTV.getVisibility());
        assertEquals(activity.getString(R.string.upgrade_premium), premiumTV.getText().toString());

        // The started intent is built into a real MainActivity, so the test covers the whole route
        // from the click to the stored text.
        activity.onErrorAd.myAdImageView.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        MainActivity premium = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        assertEquals("Go premium", ((TextView) premium.findViewById(R.id.IAPInfoTextView)).getText().toString());
    }

    @Test
    public void fallbackImageThatCannotBeHadHidesTheUpgradeText() throws Exception {
        // The server answers 404 for this path, so no image loads and the upgrade text is expected
        // to end up GONE.
        prefs().edit().putString("onErrorAdImageURL", imageBase + "/missing.png").commit();
        HistoryActivity activity = startHistory().get();
        settle(50, () -> activity.onErrorAd != null && activity.onErrorAd.premiumTV.getVisibility() == View.GONE);
        assertEquals(View.GONE, activity.onErrorAd.premiumTV.getVisibility());
    }

    /**
     * Builds a fallback ad outside any screen, with a throwaway LinearLayout as its parent and the
     * given onErrorAdURL. It clicks the ad and returns the intent the click started. premiumTV
     * must still be null right after doTheJob.
     */
    private static Intent clickFallback(Context context, String onErrorAdURL) {
        prefs().edit().putString("onErrorAdURL", onErrorAdURL).commit();
        loadOnErrorAdCls onErrorAd = new loadOnErrorAdCls(context, new LinearLayout(context));
        onErrorAd.doTheJob();
        assertNull(onErrorAd.premiumTV);
        onErrorAd.myAdImageView.performClick();
        // Started activities are read from the application, since the click may start them from
        // any Context.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void fallbackClickOpensTheLinkOrTheStoreListing() throws Exception {
        prefs().edit().putString("onErrorAdImageURL", imageBase + "/ad.png").commit();
        HistoryActivity activity = startHistory().get();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // With checkActivities on, startActivity fails unless a registered activity resolves the
        // intent. The browser and store registrations below therefore decide which target the
        // click may use.
        app.checkActivities(true);
        ComponentName browser = new ComponentName("browser", "browser.Main");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, web);

        // A full link is opened as given. A bare package name becomes a web store URL while only a
        // browser can handle it.
        assertEquals("http://offer.example/x", clickFallback(activity, "http://offer.example/x").getDataString());
        assertEquals("http://play.google.com/store/apps/details?id=org.other.app",
                clickFallback(activity, "org.other.app").getDataString());

        // Once some activity handles the market scheme, the same package name opens a market URI
        // instead.
        IntentFilter store = new IntentFilter(Intent.ACTION_VIEW);
        store.addCategory(Intent.CATEGORY_DEFAULT);
        store.addDataScheme("market");
        ComponentName storeApp = new ComponentName("store", "store.Main");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(storeApp);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(storeApp, store);
        assertEquals("market://details?id=org.other.app", clickFallback(activity, "org.other.app").getDataString());
    }

    @Test
    public void loadedBannerShowsTheBarAndFollowsTheLifecycle() throws Exception {
        // Set before the activity starts, so the first banner load fills.
        AdView.fillForTests = true;
        ActivityController<HistoryActivity> controller = startHistory();
        HistoryActivity activity = controller.get();
        List<String> calls = new ArrayList<>();
        // Swaps in an AdView that records the lifecycle calls it receives; settle then lets the
        // load finish.
        activity.adView = new AdView(activity) {
            @Override public void pause() { calls.add("pause"); }
            @Override public void resume() { calls.add("resume"); }
            @Override public void destroy() { calls.add("destroy"); }
        };
        settle(30, () -> activity.isAdShown);

        assertTrue(activity.isAdShown);
        assertEquals(View.VISIBLE, activity.adBar.getVisibility());
        assertSame(activity.adBar, activity.adView.getParent());
        assertNull(activity.onErrorAd);
        controller.pause().resume().pause().stop().destroy();
        // stop adds no entry, so the banner is paused and resumed with the activity and destroyed
        // along with it.
        assertEquals(List.of("pause", "resume", "pause", "destroy"), calls);
    }

    /**
     * Stores word 1, opens WordActivity for it and returns the notesFragment that the activity
     * adds to notesFrame.
     */
    private static notesFragment openNotes() {
        AppTestSupport.word(1, "apple", 0, "");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WordActivity.class).putExtra("id", "1");
        WordActivity activity = Robolectric.buildActivity(WordActivity.class, intent).setup().get();
        return (notesFragment) activity.getSupportFragmentManager().findFragmentById(R.id.notesFrame);
    }

    @Test
    public void notesCardHidesWhenItsAdFailsAndSlidesUpWhenOneLoads() throws Exception {
        notesFragment failed = openNotes();
        // A failed load hides the card but leaves the AdView attached inside it.
        settle(10, () -> failed.cv_ad.getVisibility() == View.GONE && failed.cv_ad.getChildCount() > 0);
        assertEquals(View.GONE, failed.cv_ad.getVisibility());
        assertSame(failed.cv_ad, failed.adView.getParent());

        // fillForTests now makes the second screen's banner fill, and the card becomes visible
        // with a TranslateAnimation.
        AdView.fillForTests = true;
        notesFragment loaded = openNotes();
        settle(10, () -> loaded.isAdShown);
        assertEquals(View.VISIBLE, loaded.cv_ad.getVisibility());
        assertTrue(shadowOf(loaded.cv_ad).getAnimations().get(0) instanceof TranslateAnimation);
    }

    private static void assertNoAdOnEitherScreen() throws Exception {
        HistoryActivity history = startHistory().get();
        // The condition is always false, so all 20 rounds run and any late ad setup has time to
        // show up.
        settle(20, () -> false);
        assertNull(history.adView);
        assertEquals(0, history.<LinearLayout>findViewById(R.id.adBar).getChildCount());
        assertNull(openNotes().adView);
    }

    @Test
    public void premiumOrNoNetworkMakesNoAd() throws Exception {
        // Premium is checked first. Then premium is cleared and the active network removed, and
        // that case must give the same result: no ad on either screen.
        prefs().edit().putBoolean("isPremium", true).commit();
        assertNoAdOnEitherScreen();

        prefs().edit().putBoolean("isPremium", false).commit();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        assertNoAdOnEitherScreen();
    }
}
