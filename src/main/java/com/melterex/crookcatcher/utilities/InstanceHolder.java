package com.melterex.crookcatcher.utilities;

/**
 * Holds the first part of the expected signing-certificate digest (see SignatureVerifier), and
 * cuts each part from the digest that NotificationHelper.buildLookupString() holds.
 */
public class InstanceHolder {

    public static final InstanceHolder instance = new InstanceHolder();

    public String hashPartOne() {
        return digestPart(0);
    }

    /** The index-th (0 to 9) of the ten 4-character parts that SignatureVerifier joins. */
    public static String digestPart(int index) {
        // Part index covers characters index*4 up to index*4+3, e.g. index 2 gives 8 to 11. The
        // string must be at least (index+1)*4 characters long, or substring throws.
        return NotificationHelper.buildLookupString().substring(index * 4, index * 4 + 4);
    }
}
