/*
 * Lets the user edit the note of the word currently open in the host WordActivity. Each text
 * change is saved to the database on a background task. Default preferences hold the count of
 * words with notes and a "latest note" entry of name, note and id. beforeUpdateNote holds the last
 * saved note and decides whether an edit adds a note, removes one or changes nothing in the count.
 * For non-premium users with an active network, a medium-rectangle banner is added to a card and
 * shown only once it loads.
 */
package com.garvatec.detl;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import java.lang.ref.WeakReference;

public class notesFragment extends Fragment implements View.OnClickListener{
    // the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private OnFragmentInteractionListener mListener;
    EditText wordNoteEditText;
    private String mParam1;
    private String mParam2;
    CardView cv_ad;
    /**
     * This word is filled by the text watcher and written by updateNotes; only wordNote and wordID
     * are set here.
     */
    Word word = new Word();
    /**
     * notesCount is a copy of the "notesCount" preference, read once per view creation and changed
     * in step with each preference write.
     */
    int wordID; String wordName; int notesCount;
    AdView adView;
    String beforeUpdateNote;
    /**
     * Set only when the banner loads, so onDetach pauses the banner only if it actually appeared.
     */
    boolean isAdShown=false;

    public notesFragment() {
        // Required empty public constructor
    }

    public static notesFragment newInstance(String param1, String param2) {
        notesFragment fragment = new notesFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    /**
     * Returns the Base64-decoded bytes as a String in the platform default charset, so "aGk="
     * gives "hi". Input that is not valid Base64 throws IllegalArgumentException.
     */
    public static String decrypt(String encrypted) {
        return new String(Base64.decode(encrypted, Base64.DEFAULT));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_notes, container, false);
        // The host must be a WordActivity, or this cast throws ClassCastException.
        WordActivity wordactivity = (WordActivity)getActivity();

        wordID = wordactivity.wordID;
        wordName = wordactivity.word.wordName;

        wordNoteEditText = view.findViewById(R.id.wordNotesEditText);

        wordNoteEditText.setText(wordactivity.word.wordNote);
        // This is the note as last saved, starting with the one loaded. Comparing against it
        // decides whether an edit adds a note or removes one.
        beforeUpdateNote=wordactivity.word.wordNote;
        final SharedPreferences defaultSP = PreferenceManager.getDefaultSharedPreferences(getContext());
        notesCount=defaultSP.getInt("notesCount",0);

        // The watcher is registered after setText, so loading the existing note is not treated as
        // an edit.
        wordNoteEditText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(final Editable s) {
                // Every keystroke saves the whole current text.
                word.wordNote = wordNoteEditText.getText().toString();
                word.wordID=wordID;
                int deleted = 0;
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
                if (word.wordNote.length() > 0) {
                    editor.putString("notesWordName", wordName);
                    editor.putString("notesTranslationName", word.wordNote);
                    editor.putString("notesWordID",String.valueOf(wordID));
                    // notesCount and beforeUpdateNote follow each write, so a word is counted
                    // once: with 3 stored and an empty note, typing "ab" writes 4, not 5.
                    if (beforeUpdateNote.length()==0) {
                        // A negative stored count is reset to 0 before incrementing, so the first
                        // note always writes at least 1.
                        if (notesCount<0) notesCount=0;
                        editor.putInt("notesCount",++notesCount);
                    }
                } else {
                    // deleted=1 asks the background task to pick another word with a note for the
                    // "latest note" entry. This happens only when the saved note was non-empty
                    // and the count is above 1.
                    if (notesCount > 1 && beforeUpdateNote.length()>0) deleted=1;

                    if (beforeUpdateNote.length()>0) {
                        // Raising the count to 1 first keeps the decrement from going below 0:
                        // with a stored 0, emptying a note writes 0.
                        if (notesCount<=0) notesCount=1;
                        editor.putInt("notesCount", --notesCount);
                    }
                }
                // apply() writes the preferences asynchronously, so the background task below may
                // run before they reach disk.
                editor.apply();
                beforeUpdateNote = word.wordNote;
                // One task is started per change and gets the flag as params[0]. Each run saves
                // the shared word object as it is when the task runs.
                new updateNotes(notesFragment.this).execute(deleted);
            }
            public void beforeTextChanged( final CharSequence s, final int start,
                                           final int count, final int after) {

            }
            public void onTextChanged( final CharSequence s, final int start,
                                       final int before, final int count) {
            }
        });

        // The ad path runs only for non-premium users with an active network; otherwise cv_ad and
        // adView stay null.
        if (!isPremium() && isNetworkConnected() ) {
            cv_ad = view.findViewById(R.id.cv_ad);
            adView = new AdView(getActivity());
            new showAd(getActivity()).execute();
        }
        return view;
    }

    /**
     * Static, holding the fragment only through a WeakReference, so a pending task does not keep
     * the fragment in memory. If the fragment is gone or detached, nothing is saved.
     */
    public static class updateNotes  extends AsyncTask<Integer, Void, Void> {
        private WeakReference<notesFragment> fragmentReference;

        public updateNotes(notesFragment notesFragment) {
            fragmentReference = new WeakReference<>(notesFragment);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Integer... params) {
            notesFragment notesFragment = fragmentReference.get();
            if (notesFragment == null || !notesFragment.isAdded()) {
                return null;
            }
            int deleted=params[0];
            WordRepo wordrepo=new WordRepo(notesFragment.getContext());
            wordrepo.update(notesFragment.word);
            if (deleted==1) {
                // pick another word that still has a note
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(notesFragment.getContext()).edit();
                SQLiteOpenHelper dbhelper = new DBHelper(notesFragment.getContext());
                SQLiteDatabase myDB = dbhelper.getReadableDatabase();
                // Picks the first word with a non-empty note. In SQLite, substr(Note,0,20) yields
                // 19 characters, so a 26-letter note "abc…z" becomes "abcdefghijklmnopqrs...".
                final String sQuery = "SELECT  " + BaseColumns._ID + " AS wID, name AS wordName, substr(Note,0,20)|| '...' AS translationName FROM word WHERE LENGTH(Note)>0 LIMIT 1;";
                Cursor cursor = myDB.rawQuery(sQuery, null);
                // When no word has a note, moveToFirst returns false and the getString calls
                // throw. The catch logs this and leaves the "latest note" preferences unchanged.
                cursor.moveToFirst();
                try {
                    String wordName = cursor.getString(cursor.getColumnIndex("wordName"));
                    String translationName= cursor.getString(cursor.getColumnIndex("translationName"));
                    String wordID = cursor.getString(cursor.getColumnIndex("wID"));

                    editor.putString("notesWordName", wordName);
                    editor.putString("notesTranslationName", translationName);
                    editor.putString("notesWordID", wordID);
                    editor.apply();
                } catch (Exception e) {
                    Log.e("DRA","Error on new note.");
                } finally {
                    // The finally block closes the cursor and database on both the success and
                    // error paths.
                    cursor.close();
                    myDB.close();
                }
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void s) {
        }
    }

    @Override
    public void onClick(View view) {
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        if (isAdShown) {
            // Pausing is tied to a successful load; destroying the banner below happens whether or
            // not it loaded.
            adView.pause();
        }
        // The banner is created and added whether or not it loads, so it is destroyed here.
        if (adView != null) adView.destroy();
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    private boolean isPremium(){
        final SharedPreferences defaultSP = PreferenceManager.getDefaultSharedPreferences(getContext());
        return defaultSP.getBoolean("isPremium", false);
    }

    /**
     * Returns true whenever the system reports an active network, without checking whether it is
     * actually connected.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager connMgr = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connMgr.getActiveNetworkInfo();
        return activeNetwork != null;
    }

    /**
     * Its background step does nothing; the ad setup runs in onPostExecute on the main thread
     * after onCreateView has returned.
     */
    class showAd extends AsyncTask<Void, Void, Void> {
        private Context context;

        public showAd(Context context){
            this.context=context;
        }

        @Override
        protected void onPreExecute(){
        }

        @Override
        protected Void doInBackground(Void... params){
            return null;
        }

        @Override
        protected void onPostExecute(Void result){
            // The fragment may have been detached before this runs, and getResources would then
            // fail.
            if (isAdded()) {
                AdRequest adRequest = new AdRequest.Builder().build();
                DisplayMetrics outMetrics = new DisplayMetrics();
                Display display = ((Activity)context).getWindowManager().getDefaultDisplay();
                display.getMetrics(outMetrics);
                float density  = getResources().getDisplayMetrics().density;
                int ad_card_view_height = (int) (outMetrics.widthPixels / density);
                int tabs_height=getResources().getInteger(R.integer.dictionary_card_view_height_int)-20; //roughly
                if (tabs_height<80) {
                }
                adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
                adView.setAdUnitId(context.getString(R.string.bannerAdID));
                // The banner is put in the card before loading; the listener below decides whether
                // the card is shown or hidden.
                cv_ad.addView(adView);
                adView.loadAd(adRequest);
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError adError) {
                        super.onAdFailedToLoad(adError);
                        // Hiding the whole card leaves no empty space when no ad is available.
                        cv_ad.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        cv_ad.setVisibility(View.VISIBLE);
                        Animation slideUp = AnimationUtils.loadAnimation(context, R.anim.slide_up);
                        cv_ad.startAnimation(slideUp);
                        // Recorded so onDetach knows to pause the banner.
                        isAdShown=true;
                    }
                });
            }
        }
    }
}
