package com.melterex.crookcatcher.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.view.View;

import java.security.MessageDigest;

/**
 * Same certificate check as SignatureVerifier, but it takes the expected string from
 * NotificationHelper and hides the whole content view on a mismatch.
 */
public abstract class SignatureChecker {

    private static short[] encodedStrings = {
            8445, 8442, 8389, 8444, 8434, 8421, 6618,
            1566, 1597, 1596, 637, 554, 626,
    };

    private static String decodeString(int aIdx, int bIdx, int cIdx) {
        char[] chars2 = new char[bIdx - aIdx];
        for(int i2=0; i2 < bIdx - aIdx; i2++) chars2[i2] = ((char) (encodedStrings[aIdx + i2] ^ cIdx));
        return new String(chars2);
    }

    public static void verifyAppSignature(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            boolean match = false;
            for (Signature signature : info.signatures) {
                MessageDigest m = MessageDigest.getInstance(decodeString(0, 6, 8342).charAt(2) + decodeString(6, 7, 6546) + decodeString(7, 10, 1631).charAt(0) + "1");
                m.update(signature.toByteArray());

                // Converting to hex
                byte[] bytes = m.digest();
                // Two uppercase hex characters per byte. The & 0xFF keeps signed bytes in 0-255.
                char[] hexChars = new char[bytes.length * 2];
                for (int j = 0; j < bytes.length; j++) {
                    int v = bytes[j] & 0xFF;
                    hexChars[j * 2] = "0123456789ABCDEF".toCharArray()[v >>> 4];
                    hexChars[j * 2 + 1] = "0123456789ABCDEF".toCharArray()[v & 0x0F];
                }


                String test = new String(hexChars);
                // Only the last signature's result counts
                match = NotificationHelper.buildLookupString().equals(test);
            }

            if (!match) {
                ErrorReporter.INSTANCE.logEvent(context, decodeString(10, 13, 536));

                // Hide layout
                ((Activity) context).findViewById(android.R.id.content).setVisibility(View.GONE);
            }
        } catch (Exception e) {
            // Failures are only logged, so the content view stays visible.
            ErrorReporter.INSTANCE.logException(e);
        }
    }
}
