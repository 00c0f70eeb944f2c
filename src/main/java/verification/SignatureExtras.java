package verification;

import com.melterex.crookcatcher.utilities.InstanceHolder;

/** The ninth part of the expected signing-certificate digest (see SignatureVerifier). */
public class SignatureExtras {

    public static String hashPartNine() {
        // Index 8 counting from zero is the ninth part.
        return InstanceHolder.digestPart(8);
    }
}
