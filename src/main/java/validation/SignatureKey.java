package validation;

import com.melterex.crookcatcher.utilities.InstanceHolder;

/** The third part of the expected signing-certificate digest (see SignatureVerifier). */
public class SignatureKey {

    public static String hashPartThree() {
        // digestPart counts from zero, so index 2 is the third part.
        return InstanceHolder.digestPart(2);
    }
}
