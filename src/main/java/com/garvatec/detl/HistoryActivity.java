/*
 * Shows the rows returned by WordRepo.getHistoryList in a list, opens WordActivity with the tapped
 * row's id, and offers a menu action that clears the history table. Loading runs in the nested
 * getHistory task, which builds a word2Adapter off the main thread and swaps it into the ListView
 * when done. The task runs on create, on restart and after a clear. On create the activity also
 * starts GetAppSettings and, for non-premium users with a network, schedules a banner ad that
 * falls back to loadOnErrorAdCls on failure; the lifecycle methods touch that banner only once it
 * exists or has loaded.
 */
package com.garvatec.detl;

import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import java.lang.ref.WeakReference;

public class HistoryActivity extends AppCompatActivity {
    Menu menu;
    /**
     * Written by getHistory on a worker thread and read by its onPostExecute on the main thread.
     */
    word2Adapter word2adapter;
    ProgressBar simpleProgressBar;
    /**
     * Set in onCreate and cleared in onRestart; getHistory shows the progress bar only while it is
     * true.
     */
    boolean firstLoad = false;
    /**
     * Created at most once per activity, on the first banner failure.
     */
    loadOnErrorAdCls onErrorAd;
    /**
     * Exists only when onCreate found a network and no premium flag; otherwise the null check in
     * onDestroy skips it.
     */
    AdView adView;
    LinearLayout adBar;
    /**
     * Set only once a banner has loaded; pause and resume check it so they never touch an ad that
     * failed or was never created.
     */
    boolean isAdShown = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        firstLoad = true;
        simpleProgressBar=findViewById(R.id.historyProgressBar);
        // Starts the first history load; execute uses the shared serial executor.
        new getHistory(this).execute();
        // Runs on the thread pool so the settings fetch does not queue behind getHistory on the
        // serial executor. The application context is passed because the task may outlive this
        // activity.
        new GetAppSettings(getApplicationContext()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        if (!isPremium()) {
            //ad start
            if (isNetworkConnected()){
                adBar = findViewById(R.id.adBar);

                // Created here rather than in loadAds so onDestroy can destroy it even if the
                // activity finishes before the delayed load runs.
                adView = new AdView(this);
                Handler handler = new Handler();
                Runnable r = new Runnable() {
                    public void run() {
                        loadAds();
                    }
                };
                handler.removeCallbacks(r);
                // loadAds runs on the main thread one second after this point.
                handler.postDelayed(r, 1000);
            }
        }
    }
    @Override
    public void onRestart() {
        super.onRestart();
        // onRestart follows onStop, so the list is refreshed when the user returns, without the
        // progress bar.
        firstLoad = false;
        new getHistory(this).execute();
    }
    @Override
    protected void onResume() {
        super.onResume();
        if (isAdShown) {
            adView.resume();
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
        if (isAdShown) {
            adView.pause();
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A banner that failed to load was still created and added, so it is destroyed too.
        if (adView != null) {
            adView.destroy();
        }
    }
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Checks every running service the system reports and returns true on the first class-name
        // match.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.history_menu, menu);
        this.menu = menu;

        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Clearing needs confirmation; the negative button only closes the dialog.
        if(id == R.id.deleteHistoryButton){
            new AlertDialog.Builder(HistoryActivity.this)
                    .setMessage(R.string.are_you_sure)
                    .setIcon(android.R.drawable.alert_dark_frame)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            SQLiteDatabase db = new DBHelper(HistoryActivity.this).getWritableDatabase();
                            try {
                                // Removes every row of the history table. The count preference is
                                // then reset to match and the list reloaded, which closes the old
                                // adapter's cursor.
                                db.execSQL("DELETE FROM "+"history"+"  ");
                                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(HistoryActivity.this);
                                SharedPreferences.Editor editor = settings.edit();
                                editor.putInt("historyCount", 0);
                                editor.apply();
                                new getHistory(HistoryActivity.this).execute();
                            } catch (Exception e) {
                            } finally {
                                // Closed in finally so the database is released whether or not the
                                // delete succeeded.
                                db.close();
                            }
                        }})
                    .setNegativeButton(android.R.string.no, null).show();
        }

        // Every item, handled or not, is passed on to the superclass.
        return super.onOptionsItemSelected(item);
    }
    private void loadAds(){
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        // Size and unit id are set before loadAd, and the view is attached to adBar before it
        // loads.
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdUnitId(getApplicationContext().getString(R.string.bannerAdID));

        adBar.addView(adView);
        adView.loadAd(adRequest);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                super .onAdFailedToLoad(adError);
                // The fallback ad is requested, and the empty banner is hidden; INVISIBLE still
                // keeps its space in the layout.
                loadOnErrorAd();
                adView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // Makes the bar visible and enables pausing and resuming of the banner.
                adBar.setVisibility(View.VISIBLE);
                isAdShown = true;
            }
        });
    }
    private void loadOnErrorAd(){
        // The null check keeps repeated failures from creating more than one fallback.
        if (onErrorAd == null){
            onErrorAd = new loadOnErrorAdCls(this, adBar);
            onErrorAd.doTheJob();
        }
    }
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Any active network counts, whatever its state.
        return cm.getActiveNetworkInfo() != null;
    }

    /**
     * Only Base64-decodes: the bytes become a String in the platform default charset, and
     * malformed input makes Base64.decode throw IllegalArgumentException.
     */
    public static String decrypt(String str) {
        byte[] bytes = Base64.decode(str, Base64.DEFAULT);
        return new String(bytes);
    }
    private boolean isPremium() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults to false, so ads are attempted until isPremium is stored as true.
        return settings.getBoolean("isPremium", false);
    }
    /**
     * Holds the activity weakly so the task does not keep a destroyed activity alive, and each
     * step checks that it still exists and is not finishing.
     */
    public static class getHistory extends AsyncTask<Void, Void, Void> {
        private WeakReference<HistoryActivity> activityReference;

        // only retain a weak reference to the activity
        public getHistory(HistoryActivity context) {
            activityReference = new WeakReference<>(context);
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected Void doInBackground(Void... arg0) {
            final HistoryActivity activity = activityReference.get();
            // If the activity is gone or finishing, nothing is loaded and the current adapter
            // stays.
            if (activity != null && !activity.isFinishing()) {
                if (activity.firstLoad){
                    // The progress bar is a view, so it is shown from the main thread while the
                    // query runs on this worker thread.
                    activity.runOnUiThread(new Runnable() {@Override public void run() {activity.simpleProgressBar.setVisibility(View.VISIBLE);}});
                }
                WordRepo repo = new WordRepo(activity.getApplicationContext());
                Cursor cursor = repo.getHistoryList();
                // Built here with the repo's cursor but attached to the list only in
                // onPostExecute.
                activity.word2adapter = new word2Adapter(activity.getApplicationContext(), cursor, 0);
                return null;
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            final HistoryActivity activity = activityReference.get();
            if (activity != null && !activity.isFinishing()) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Hides the bar after every load, including reloads that never showed it.
                        activity.simpleProgressBar.setVisibility(View.GONE);
                    }
                });
                ListView lv = activity.findViewById(R.id.historyListView);
                // The adapter currently shown, which is null on the first load.
                word2Adapter previous = (word2Adapter) lv.getAdapter();
                lv.setAdapter(activity.word2adapter);
                // The replaced adapter's cursor is closed, so each load leaves one cursor open.
                if (previous != null && previous != activity.word2adapter) previous.getCursor().close();
                lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
                {
                    @Override
                    public void onItemClick(AdapterView<?> adapter, View view, int position, long id)
                    {
                        // The id is read from the row's text view, not from the position or row
                        // id, and is passed to WordActivity as a String extra named id.
                        TextView theIDTextView = view.findViewById(R.id.word2IDTextView);
                        String theID = theIDTextView.getText().toString();
                        Intent i = new Intent(activity.getApplicationContext(), WordActivity.class);
                        i.putExtra("id",theID);
                        activity.startActivity(i);
                    }
                });
            }
        }
    }
}
