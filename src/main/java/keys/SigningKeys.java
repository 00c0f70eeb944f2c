package keys;

import com.melterex.crookcatcher.utilities.InstanceHolder;

/** The fifth part of the expected signing-certificate digest (see SignatureVerifier). */
public class SigningKeys {

    public static String hashPartFive() {
        // Index 4 is zero-based, so this returns the fifth digest part.
        return InstanceHolder.digestPart(4);
    }
}
