// Stand-in for the Google Mobile Ads SDK (not served here in the API the app calls): a banner's load events.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
