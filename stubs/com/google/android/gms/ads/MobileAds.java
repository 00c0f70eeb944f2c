// Stand-in for the Google Mobile Ads SDK (not served here in the API the app calls): there is no ad
// network to start, so initialising does nothing and reports nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    public interface InitializationListener {
        void onInitialized(Object status);
    }

    public static void initialize(Context context, InitializationListener listener) {
    }
}
