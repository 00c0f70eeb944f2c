// Stand-in for Google's User Messaging Platform (consent forms; not served here). No consent form
// exists here, so no consent is asked for: an update succeeds at once and ads may be requested.
package com.google.android.ump;

import android.app.Activity;

public class ConsentInformation {

    public interface UpdateListener {
        void onUpdated();
    }

    public interface FailureListener {
        void onFailed(FormError error);
    }

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters parameters,
                                         UpdateListener onUpdated, FailureListener onFailed) {
        // onFailed is never called here.
        onUpdated.onUpdated();
    }

    public boolean canRequestAds() {
        return true;
    }
}
