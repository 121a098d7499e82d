package com.elnebex.android.client.utility;

public class Base64 {

    /**
     * Standard Base64 without line breaks, as HTTP headers and form fields need it.
     */
    public static byte[] encode(byte[] data) {
        return android.util.Base64.encode(data, android.util.Base64.NO_WRAP);
    }
}
