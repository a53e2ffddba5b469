/*
 * Stand-in for Google Mobile Ads' LoadAdError (see AdView): a failed load, with no details.
 */
package com.google.android.gms.ads;

public class LoadAdError {
}
