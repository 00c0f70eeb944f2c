// Stand-in for Google's User Messaging Platform (consent forms; not served here). It has no forms:
// the consent form is never required, and the privacy-options form is reported as unavailable.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;

public class UserMessagingPlatform {

    public interface FormDismissedListener {
        void onDismissed(FormError error);
    }

    private static final ConsentInformation consentInformation = new ConsentInformation();

    public static ConsentInformation getConsentInformation(Context context) {
        return consentInformation;
    }

    public static void loadAndShowConsentFormIfRequired(Activity activity, FormDismissedListener listener) {
        listener.onDismissed(null);
    }

    public static void showPrivacyOptionsForm(Activity activity, FormDismissedListener listener) {
        listener.onDismissed(new FormError(0, "No privacy options form is available"));
    }
}
