package verification;

import com.melterex.crookcatcher.utilities.InstanceHolder;

/** The fourth, sixth and tenth parts of the expected signing-certificate digest (see SignatureVerifier). */
public class SignatureParts {

    public static String hashPartFour() {
        // Index 3 counting from zero is the fourth part.
        return InstanceHolder.digestPart(3);
    }

    public static String hashPartSix() {
        // Index 5 counting from zero is the sixth part.
        return InstanceHolder.digestPart(5);
    }

    public static String hashPartTen() {
        // Index 9 counting from zero is the tenth part.
        return InstanceHolder.digestPart(9);
    }
}
