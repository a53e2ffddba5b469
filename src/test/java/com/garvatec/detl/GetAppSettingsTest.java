/*
 * Tests that GetAppSettings copies every key of the first entry in the settings server's JSON into
 * default preferences and records lastTimeRun. It also tests that a document without a settings
 * array, or a server that no longer answers, stores nothing beyond settingsURL.
 */
package com.garvatec.detl;

import static com.garvatec.detl.AppTestSupport.prefs;
import static com.garvatec.detl.AppTestSupport.settle;
import static com.garvatec.detl.AppTestSupport.startHistory;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import settingsstub.SettingsServer;

@RunWith(RobolectricTestRunner.class)
public class GetAppSettingsTest {

    private static String settingsURL(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/getSettings.php";
    }

    @Test
    public void theAppsStartStoresEverySettingFromTheServer() throws Exception {
        // Port 0 lets SettingsServer take any free port, and the URL is built from the port it
        // got.
        HttpServer server = SettingsServer.start(0);
        try {
            // isPremium true keeps ads from being set up, so only the settings fetch runs while
            // the looper settles.
            prefs().edit().putString("settingsURL", settingsURL(server)).putBoolean("isPremium", true).commit();
            startHistory();
            settle(50, () -> prefs().contains("lastTimeRun"));
        } finally {
            server.stop(0);
        }
        assertTrue(prefs().contains("lastTimeRun"));
        // Expected values come from the same file the server sends, so the check follows whatever
        // that file holds.
        JSONObject entry = new JSONObject(new String(Files.readAllBytes(SettingsServer.SETTINGS), "UTF-8"))
                .getJSONArray("settings").getJSONObject(0);
        for (Iterator<String> keys = entry.keys(); keys.hasNext(); ) {
            String key = keys.next();
            assertEquals(key, entry.get(key), prefs().getAll().get(key));
        }
    }

    @Test
    public void noAnswerOrNoSettingsDocumentStoresNothing() throws Exception {
        // Valid JSON, but with no settings key.
        HttpServer server = AppTestSupport.serve("/getSettings.php", "{\"other\": []}".getBytes("UTF-8"));
        try {
            prefs().edit().putString("settingsURL", settingsURL(server)).commit();
            new GetAppSettings(RuntimeEnvironment.getApplication()).execute().get(10, TimeUnit.SECONDS);
        } finally {
            server.stop(0);
        }
        // This second run starts after the server has stopped, so its request fails.
        new GetAppSettings(RuntimeEnvironment.getApplication()).execute().get(10, TimeUnit.SECONDS);
        // The one remaining key is the settingsURL the test stored itself.
        assertEquals(1, prefs().getAll().size());
        assertFalse(prefs().contains("lastTimeRun"));
    }
}
