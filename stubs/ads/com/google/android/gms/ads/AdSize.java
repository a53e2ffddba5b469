/*
 * Stand-in for Google Mobile Ads' AdSize (see AdView): the two sizes that the app asks for.
 */
package com.google.android.gms.ads;

/**
 * Unlike the real AdSize, these sizes carry no width or height.
 */
public class AdSize {
    public static final AdSize SMART_BANNER = new AdSize();
    public static final AdSize MEDIUM_RECTANGLE = new AdSize();

    private AdSize() {
    }
}
