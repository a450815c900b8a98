package com.garbetro.util.vending;

/**
 * Base64 with the standard alphabet and '=' padding, on one line.
 */
public final class Base64 {
    private Base64() {
    }

    public static String encode(byte[] source) {
        return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
    }
}
