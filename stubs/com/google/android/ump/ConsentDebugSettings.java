// Stand-in for Google's User Messaging Platform (consent forms; not served here): test settings of a consent request.
package com.google.android.ump;

import android.content.Context;

public class ConsentDebugSettings {

    public static class Builder {
        public Builder(Context context) {
        }

        /**
         * The id is ignored here.
         */
        public Builder addTestDeviceHashedId(String hashedId) {
            return this;
        }

        public ConsentDebugSettings build() {
            return new ConsentDebugSettings();
        }
    }
}
