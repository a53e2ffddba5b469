/*
 * Launches whichever activity the manifest marks as launcher, as a device would, after optionally
 * pointing settingsURL at the given server. It lets the main looper run for a fixed 30 rounds. It
 * then prints every visible, non-empty text in the view tree and saves a PNG of the whole window.
 * It makes no assertions: it gives a runnable look at what the start screen shows.
 */
package com.garvatec.detl;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start under Robolectric, its host: launches the manifest's launcher activity as a
 * device would, prints the text that the screen shows and writes target/screenshot.png.
 * Run with: mvn -q test -Dtest=AppStart [-DsettingsURL=http://127.0.0.1:8085/getSettings.php]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Registers PicassoProvider the same way AppTestSupport.buildHistory does, before any
        // screen that loads images is built.
        Robolectric.setupContentProvider(PicassoProvider.class);
        String settingsURL = System.getProperty("settingsURL");
        // Without the system property, whatever settingsURL the preferences already hold is left
        // unchanged.
        if (settingsURL != null) {
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("settingsURL", settingsURL).commit();
        }
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher class is resolved by name from the launch intent, so the run follows the
        // manifest rather than naming a screen.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // The condition is always false, so all 30 rounds run, about three seconds of looper time.
        AppTestSupport.settle(30, () -> false);
        View screen = activity.getWindow().getDecorView();
        printText(screen);
        // The NATIVE graphics mode on the class is what makes draw put real pixels into this
        // bitmap.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
    }

    private static void printText(View view) {
        // A view that is not VISIBLE is skipped together with its whole subtree, so text inside a
        // hidden parent is never printed.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printText(group.getChildAt(i));
        }
    }
}
