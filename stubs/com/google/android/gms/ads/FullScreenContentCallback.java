// Stand-in for the Google Mobile Ads SDK (not served here in the API the app calls): events of a full-screen ad.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {

    public void onAdDismissedFullScreenContent() {
    }
}
