package com.melterex.crookcatcher.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.view.View;
import android.view.ViewGroup;

import com.melterex.crookcatcher.alert.AlertFakeHomeScreenActivity;

import java.security.MessageDigest;

import keys.SigningKeys;

import app.settings.DeviceNotificationFragment;

/**
 * Compares the hex digest of the app's signing certificate with an expected string joined from ten
 * parts. On a mismatch it logs an event and hides the first child of the content view.
 */
public abstract class SignatureVerifier {

    public static void verifyAppSignature(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            boolean match = false;
            for (Signature signature : info.signatures) {
                MessageDigest m = MessageDigest.getInstance(decodeString(0, 8, 5716).charAt(2) + decodeString(8, 9, 9089) + decodeString(9, 11, 6719).charAt(0) + "1");
                m.update(signature.toByteArray());


                // Converting to hex
                byte[] bytes = m.digest();
                // Two uppercase hex characters per byte with no separators, e.g. 0x0A gives "0A".
                char[] hexChars = new char[bytes.length * 2];
                for (int j = 0; j < bytes.length; j++) {
                    // Masking turns the signed byte into 0-255, so -1 gives "FF" rather than a
                    // negative index.
                    int v = bytes[j] & 0xFF;
                    hexChars[j * 2] = "0123456789ABCDEF".toCharArray()[v >>> 4];
                    hexChars[j * 2 + 1] = "0123456789ABCDEF".toCharArray()[v & 0x0F];
                }


                String test = new String(hexChars);
                // Only the last signature's result counts
                match =
                        (InstanceHolder.instance.hashPartOne() +
                                DeviceNotificationFragment.hashPartTwo() +
                                validation.SignatureKey.hashPartThree() +
                                verification.SignatureParts.hashPartFour() +
                                SigningKeys.hashPartFive() +
                                verification.SignatureParts.hashPartSix() +
                                AppUtils.hashPartSeven() +
                                AlertFakeHomeScreenActivity.hashPartEight() +
                                verification.SignatureExtras.hashPartNine() +
                                verification.SignatureParts.hashPartTen()
                        ).equals(test);
            }

            if (!match) {
                ErrorReporter.INSTANCE.logEvent(context, decodeString(11, 13, 9271));
                // The cast requires the context to be an Activity. Otherwise the
                // ClassCastException is caught below and only logged.
                ViewGroup layout = ((Activity) context).findViewById(android.R.id.content);
                layout.getChildAt(0).setVisibility(View.GONE);
            }
        } catch (Exception e) {
            // Any failure, such as missing package info or an unknown digest algorithm, is only
            // logged and leaves the UI visible.
            ErrorReporter.INSTANCE.logException(e);
        }
    }

    private static short[] encodedStrings = {
            5695, 5688, 5639, 5732, 5732, 5732, 5732, 5732,
            9161, 6782, 6740, 9298, 9309,
    };

    private static String decodeString(int aIdx, int bIdx, int cIdx) {
        char[] chars = new char[bIdx - aIdx];
        for(int i=0; i < bIdx - aIdx; i++) chars[i] = ((char) (encodedStrings[aIdx + i] ^ cIdx));
        return new String(chars);
    }
}
