/*
 * Fetches a remote settings document in the background and copies its values into the app's
 * default SharedPreferences. The request URL is the stored settingsURL preference, or a built-in
 * fallback, followed by query parameters for the package name, the stored account name and the
 * device language. The JSON reply must hold a settings array. For each entry, every field is read
 * first, then staged on one shared editor, stamped with lastTimeRun and applied.
 */
package com.garvatec.detl;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An AsyncTask with no input, progress or result: all its work is the side effect of writing
 * preferences inside doInBackground, so it needs no onPostExecute.
 */
public class GetAppSettings extends AsyncTask<Void, Void, Void> {
    /**
     * Held weakly so a pending task does not keep the Context alive; a cleared reference makes
     * context null below.
     */
    private WeakReference<Context> contextWeakReference;

    public GetAppSettings(Context c){
        contextWeakReference = new WeakReference<>(c);
    }
    @Override
    protected Void doInBackground(Void... arg0) {
        // Both the preferences lookup and the package name in the query come from this Context, so
        // the whole request depends on it.
        Context context = contextWeakReference.get();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        // Falls back to an empty string when no account has been stored, which sends an empty e
        // parameter.
        String accountName = settings.getString("accountName", "");
        // Language code of the default locale, such as en, so it follows the device language.
        String lng = Locale.getDefault().getLanguage();
        HttpHandler httpHandler = new HttpHandler();
        // Parameters are appended in the order a, e, l. For package com.garvatec.detl, no stored
        // account and language en, the suffix is ?a=com.garvatec.detl&e=&l=en after whatever base
        // URL is stored.
        String url = settings.getString("settingsURL", "https://app.settings.example/getSettings.php")+"?a="+context.getPackageName()+"&e="+accountName+"&l="+lng;
        // Making a request to url and getting response
        String jsonStr = httpHandler.makeServiceCall(url);

        // A null reply ends the task after a log line, and no preference, lastTimeRun included, is
        // touched.
        if (jsonStr != null) {
            try {
                // Malformed JSON, a missing settings array or any missing field throws
                // JSONException, which the single catch below handles.
                JSONObject jsonObj = new JSONObject(jsonStr);

                // Getting JSON Array node
                JSONArray list = jsonObj.getJSONArray("settings");

                // looping through all settings entries
                for (int i = 0; i < list.length(); i++) {
                    // All fields are read before the first put, so an entry with a missing or
                    // mistyped key throws before anything from it is staged.
                    JSONObject c = list.getJSONObject(i);

                    String translationMemoryURL = c.getString("translationMemoryURL");
                    String tmFromParam = c.getString("tmFromParam");
                    String tmDestParam = c.getString("tmDestParam");
                    String tmPhraseParam = c.getString("tmPhraseParam");
                    String tmFirstName = c.getString("tmFirstName");
                    String tmSecondName = c.getString("tmSecondName");
                    String tmArrayName = c.getString("tmArrayName");

                    String googleUrlRoot = c.getString("googleUrlRoot");
                    String googleUserAgent = c.getString("googleUserAgent");
                    String googleSourceLanguageParam = c.getString("googleSourceLanguageParam");
                    String googleTargetLanguageParam = c.getString("googleTargetLanguageParam");
                    String googleTextParam = c.getString("googleTextParam");
                    String googleArrayName = c.getString("googleArrayName");
                    String googleTranslationStringName = c.getString("googleTranslationStringName");

                    String bingUrlRoot = c.getString("bingUrlRoot");
                    String bingappIdParam = c.getString("bingappIdParam");
                    String bingappIdValue = c.getString("bingappIdValue");
                    String bingSourceLanguageParam = c.getString("bingSourceLanguageParam");
                    String bingTargetLanguageParam = c.getString("bingTargetLanguageParam");
                    String bingTextParam = c.getString("bingTextParam");
                    String bingTranslationStringName = c.getString("bingTranslationStringName");

                    String yandexUrlRoot = c.getString("yandexUrlRoot");
                    String yandexKeyParam = c.getString("yandexKeyParam");
                    String yandexKeyValue = c.getString("yandexKeyValue");
                    String yandexLanguageParam = c.getString("yandexLanguageParam");
                    String yandexTextParam = c.getString("yandexTextParam");
                    String yandexArrayName = c.getString("yandexArrayName");
                    String yandexStatusCodeParam = c.getString("yandexStatusCodeParam");

                    // The three order values and the other integers below go through getInt, which
                    // fails the entry when a value is missing or not numeric.
                    int googleTranslateOrder = c.getInt("googleTranslateOrder");
                    int bingTranslateOrder = c.getInt("bingTranslateOrder");
                    int yandexTranslateOrder = c.getInt("yandexTranslateOrder");

                    String videoMemoryURL = c.getString("videoMemoryURL");

                    int newAdWait = c.getInt("newAdWait");
                    int maxTapForAd = c.getInt("maxTapForAd");

                    String minVersion = c.getString("minVersion");
                    String forceUpdate = c.getString("forceUpdate");
                    String updateURL = c.getString("updateURL");

                    String rcText = c.getString("rcText");
                    String rcURL = c.getString("rcURL");

                    int hoursToUpdateSettings = c.getInt("hoursToUpdateSettings");

                    String onErrorAdImageURL = c.getString("onErrorAdImageURL");
                    String onErrorAdURL = c.getString("onErrorAdURL");

                    String IAPInfoText = c.getString("IAPInfoText");

                    // Puts only stage values on the editor; readers see nothing until apply runs
                    // at the end of the entry.
                    editor.putString("translationMemoryURL", translationMemoryURL);
                    editor.putString("tmFromParam", tmFromParam);
                    editor.putString("tmDestParam", tmDestParam);
                    editor.putString("tmPhraseParam", tmPhraseParam);
                    editor.putString("tmFirstName", tmFirstName);
                    editor.putString("tmSecondName", tmSecondName);
                    editor.putString("tmArrayName", tmArrayName);

                    editor.putString("googleUrlRoot", googleUrlRoot);
                    editor.putString("googleUserAgent", googleUserAgent);
                    editor.putString("googleSourceLanguageParam", googleSourceLanguageParam);
                    editor.putString("googleTargetLanguageParam", googleTargetLanguageParam);
                    editor.putString("googleTextParam", googleTextParam);
                    editor.putString("googleArrayName", googleArrayName);
                    editor.putString("googleTranslationStringName", googleTranslationStringName);

                    editor.putString("bingUrlRoot", bingUrlRoot);
                    editor.putString("bingappIdParam", bingappIdParam);
                    editor.putString("bingappIdValue", bingappIdValue);
                    editor.putString("bingSourceLanguageParam", bingSourceLanguageParam);
                    editor.putString("bingTargetLanguageParam", bingTargetLanguageParam);
                    editor.putString("bingTextParam", bingTextParam);
                    editor.putString("bingTranslationStringName", bingTranslationStringName);

                    editor.putString("yandexUrlRoot", yandexUrlRoot);
                    editor.putString("yandexKeyParam", yandexKeyParam);
                    editor.putString("yandexKeyValue", yandexKeyValue);
                    editor.putString("yandexLanguageParam", yandexLanguageParam);
                    editor.putString("yandexTextParam", yandexTextParam);
                    editor.putString("yandexArrayName", yandexArrayName);
                    editor.putString("yandexStatusCodeParam", yandexStatusCodeParam);

                    editor.putInt("googleTranslateOrder", googleTranslateOrder);
                    editor.putInt("bingTranslateOrder", bingTranslateOrder);
                    editor.putInt("yandexTranslateOrder", yandexTranslateOrder);

                    editor.putString("videoMemoryURL", videoMemoryURL);

                    editor.putInt("newAdWait", newAdWait);
                    editor.putInt("maxTapForAd", maxTapForAd);

                    editor.putString("minVersion", minVersion);
                    editor.putString("forceUpdate", forceUpdate);
                    editor.putString("updateURL", updateURL);

                    editor.putString("rcText", rcText);
                    editor.putString("rcURL", rcURL);

                    editor.putInt("hoursToUpdateSettings", hoursToUpdateSettings);

                    editor.putString("onErrorAdImageURL", onErrorAdImageURL);
                    editor.putString("onErrorAdURL", onErrorAdURL);

                    editor.putString("IAPInfoText", IAPInfoText);

                    // Wall-clock milliseconds of the last entry that was read in full; a failed
                    // fetch or parse leaves the previous stamp in place.
                    editor.putLong("lastTimeRun",System.currentTimeMillis());
                    // Applied once per entry, so with several entries each one overwrites the same
                    // keys and the last complete entry wins; apply updates memory at once and
                    // writes to disk asynchronously.
                    editor.apply();
                }

            } catch (final JSONException e) {
                // Entries applied before the failing one keep their values, and later entries are
                // skipped because the loop is abandoned.
                Log.e("tag", "Json parsing error: " + e.getMessage());
            }
        } else {
            Log.e("HOME", "Set:Couldn't get json from server.");
        }
        // Returns null because the Void result carries nothing.
        return null;
    }
}
