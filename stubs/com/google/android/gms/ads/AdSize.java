// Stand-in for the Google Mobile Ads SDK (not served here in the API the app calls): a banner's size in dp.
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {

    private static final int BANNER_HEIGHT_DP = 50;

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getHeightInPixels(Context context) {
        return Math.round(height * context.getResources().getDisplayMetrics().density);
    }

    /** A banner as wide as asked and of the standard banner height. */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        // Always 50 dp high, unlike the SDK's device-dependent adaptive height.
        return new AdSize(width, BANNER_HEIGHT_DP);
    }
}
