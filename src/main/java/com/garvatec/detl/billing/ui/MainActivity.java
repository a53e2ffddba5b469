/*
 * Fills the info view with the string stored under "IAPInfoText" in the default shared
 * preferences, or with empty text when the key is absent.
 */
package com.garvatec.detl.billing.ui;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.garvatec.detl.R;

/**
 * The premium screen: shows the stored "IAPInfoText" setting. It has no purchase flow.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        TextView infoText = findViewById(R.id.IAPInfoTextView);
        // The text is read once in onCreate, so a later change to the setting shows only when the
        // screen is created again.
        infoText.setText(PreferenceManager.getDefaultSharedPreferences(this).getString("IAPInfoText", ""));
    }
}
