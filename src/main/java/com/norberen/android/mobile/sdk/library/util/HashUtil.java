package com.norberen.android.mobile.sdk.library.util;

import android.net.Uri;

/**
 * Utility class to assist with hash values.
 */
public class HashUtil {
    /** Arbitrary prime number being used in hash calculation. */
    public static final int MAGIC_PRIME = 37;

    private HashUtil() {
    }

    /**
     * Add a hash value for a URI to the previous combined hash.
     * @param previous combined hash.
     * @param current URI value.
     * @return new hash.
     */
    public static int hash(final int previous, final Uri current) {
        // Multiplying first makes the result depend on order, and a null value still shifts the
        // hash. Overflow wraps silently. Example: hash(1, "a") = 37 + 97 = 134.
        int value = MAGIC_PRIME * previous;
        if (null != current) {
            value += current.hashCode();
        }
        return value;
    }

    /**
     * Add a hash value for a String to the previous combined hash.
     * @param previous combined hash.
     * @param current String value.
     * @return new hash.
     */
    public static int hash(final int previous, final String current) {
        int value = MAGIC_PRIME * previous;
        // Null and empty strings contribute nothing, so they hash alike.
        if (null != current && !current.isEmpty()) {
            value += current.hashCode();
        }
        return value;
    }
}
