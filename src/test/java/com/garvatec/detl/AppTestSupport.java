/*
 * Shared helpers for the Robolectric tests. They read the default preferences, write rows straight
 * into the tables DBHelper creates, build HistoryActivity, serve fixed bytes from a loopback HTTP
 * server, and run the main looper while background work finishes. Robolectric gives each test a
 * fresh application, so data written here lasts only for that test.
 */
package com.garvatec.detl;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.squareup.picasso.PicassoProvider;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Puts data in the app's database and lets the main looper and background tasks run. */
final class AppTestSupport {
    private AppTestSupport() {
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Inserts a word with a fixed _id, and one translation row per extra name in argument order;
     * getTranslations later returns them in that same id order. A null note stores NULL.
     */
    static void word(int id, String name, int langId, String note, String... translations) {
        SQLiteDatabase db = new DBHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("name", name);
        values.put("langId", langId);
        values.put("Note", note);
        db.insert("word", null, values);
        for (String translation : translations) {
            ContentValues row = new ContentValues();
            row.put("wordId", id);
            row.put("name", translation);
            db.insert("translation", null, row);
        }
        db.close();
    }

    /**
     * Each id becomes one history row. The AUTOINCREMENT _id grows in argument order, so the last
     * id given is the newest visit. Repeating an id records another visit.
     */
    static void history(int... wordIds) {
        SQLiteDatabase db = new DBHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        for (int wordId : wordIds) {
            ContentValues values = new ContentValues();
            values.put("wordId", wordId);
            db.insert("history", null, values);
        }
        db.close();
    }

    /** Builds the launcher screen as the host does, Picasso's provider included. */
    static ActivityController<HistoryActivity> buildHistory() {
        // The provider must exist before the activity is built, since the screen loads images
        // through Picasso.
        Robolectric.setupContentProvider(PicassoProvider.class);
        return Robolectric.buildActivity(HistoryActivity.class);
    }

    static ActivityController<HistoryActivity> startHistory() {
        return buildHistory().setup();
    }

    /** Serves body at path on 127.0.0.1, and 404 elsewhere. */
    static HttpServer serve(String path, byte[] body) throws IOException {
        // Port 0 lets the system pick a free port; callers read it back from getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals(path);
            // A length of -1 sends the status with no body, so every other path, the root
            // included, gets an empty 404.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (found) out.write(body);
            }
        });
        server.start();
        return server;
    }

    /** Runs the main looper, 100 ms of its clock a round, until done or the rounds run out. */
    static void settle(int rounds, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < rounds && !done.getAsBoolean(); i++) {
            // idleFor advances the paused main looper's clock, running posted and delayed tasks.
            // The short real sleep gives background threads, such as HTTP fetches, time to post
            // their results. done is checked before each round, so a true condition returns at
            // once, and running out of rounds returns silently, leaving the caller's assertion to
            // fail.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }
}
