// Stand-in for Google's User Messaging Platform (consent forms; not served here): the parameters of a consent request.
package com.google.android.ump;

public class ConsentRequestParameters {

    public static class Builder {
        /**
         * The settings are ignored here.
         */
        public Builder setConsentDebugSettings(ConsentDebugSettings settings) {
            return this;
        }

        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
