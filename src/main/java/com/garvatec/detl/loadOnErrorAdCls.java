/*
 * Builds a fallback promotion inside a given container, made of an image and, when the stored ad
 * target is "0" or absent, an upgrade text. The constructor reads the image URL and the click
 * target from default preferences and prepares the views. doTheJob must then be called to attach
 * the click handler, start the image load and add the views to the container. A click opens the
 * in-app MainActivity, a web link or a store page. The image is tried from Picasso's cache first
 * and then from the network.
 */
package com.garvatec.detl;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvatec.detl.billing.ui.MainActivity;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

public class loadOnErrorAdCls {
    Context context;
    ViewGroup viewToAdd;
    ImageView myAdImageView;
    /**
     * "0" means there is no external target: a click opens MainActivity and the premium text is
     * shown. A value starting with "http" is opened as a link, and any other value is treated as a
     * store package id.
     */
    String onErrorAdURL;
    String onErrorAdImageURL;
    /**
     * Created only when onErrorAdURL is "0"; in every other case it stays null.
     */
    TextView premiumTV;

    public loadOnErrorAdCls(Context context, ViewGroup viewToAdd) {
        super();
        this.context = context;
        this.viewToAdd = viewToAdd;
        myAdImageView = new ImageView(context);
        final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        onErrorAdImageURL = sharedPrefs.getString("onErrorAdImageURL", "http://app.sample.example/onErrorAdImage.jpg");
        // The default "0" makes a missing preference behave exactly like a stored "0".
        onErrorAdURL = sharedPrefs.getString("onErrorAdURL", "0");
        if (onErrorAdURL.equals("0")) {
            premiumTV = new TextView(context);
            premiumTV.setText(R.string.upgrade_premium);
            premiumTV.setTextColor(context.getResources().getColor(R.color.grayWhite));
            premiumTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        } else {
            // LinearLayout params assume the container is a LinearLayout; the image spans its
            // width and is centred.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER;
            myAdImageView.setLayoutParams(lp);
        }
    }

    /**
     * Call once per instance, because adding the same image view to a parent a second time throws
     * IllegalStateException.
     */
    public void doTheJob() {
        Log.e("loadOnErrorAd", "doTheJob");

        myAdImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onErrorAdURL.equals("0")) {
                    Intent intent = new Intent(context, MainActivity.class);
                    context.startActivity(intent);
                } else {
                    // Also matches "https" links.
                    if (onErrorAdURL.startsWith("http")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(onErrorAdURL));
                        context.startActivity(intent);
                    } else {
                        Uri uri = Uri.parse("market://details?id=" + onErrorAdURL);
                        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                        // From Lollipop on, NEW_DOCUMENT opens the store as its own document;
                        // older versions get NEW_TASK with CLEAR_TASK instead.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                        } else {
                            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        }
                        try {
                            context.startActivity(goToMarket);
                        } catch (ActivityNotFoundException e) {
                            context.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("http://play.google.com/store/apps/details?id=" + onErrorAdURL)));
                        }
                    }
                }
            }
        });
        // OFFLINE restricts this first attempt to cached data; a cache miss lands in onError,
        // which retries with a normal network load.
        Picasso.get().load(onErrorAdImageURL).networkPolicy(NetworkPolicy.OFFLINE)
                .into(myAdImageView, new com.squareup.picasso.Callback() {
                    @Override
                    public void onSuccess() {
                        Log.e("Picasso", "OFF TAMAAAAM");
                    }

                    @Override
                    public void onError(Exception e) {
                        Log.e("Picasso", "trying online");
                        Picasso.get().load(onErrorAdImageURL).into(myAdImageView, new com.squareup.picasso.Callback() {
                            @Override
                            public void onSuccess() {
                                Log.e("Picasso", "ONLINE TAMAAAAM");
                            }

                            @Override
                            public void onError(Exception e) {
                                Log.e("Picasso", "Could not fetch image");
                                // The text is hidden only after both the cache and network loads
                                // fail; the null check covers the non-"0" case, where no text
                                // exists.
                                if (premiumTV != null)
                                    premiumTV.setVisibility(View.GONE);
                            }
                        });
                    }
                });


        // The image is added first, so premiumTV follows it in the bar, which is a LinearLayout.
        viewToAdd.addView(myAdImageView);
        if (onErrorAdURL.equals("0")) {
            viewToAdd.addView(premiumTV);
            final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER;
            // These margins are in pixels, not dp, so the text's offset varies with screen
            // density.
            lp.setMargins(200, 10, 60, 10);
            premiumTV.setLayoutParams(lp);
        }
    }
}
