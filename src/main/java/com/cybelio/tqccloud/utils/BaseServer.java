/*
 * Decodes Base64 text to raw bytes with android.util.Base64, which throws IllegalArgumentException
 * on malformed input.
 */
package com.cybelio.tqccloud.utils;

import android.util.Base64;

/**
 * Decodes the Base64 "data" text of a server reply.
 */
public class BaseServer {
    public static byte[] decode(String data) {
        return Base64.decode(data, Base64.DEFAULT);
    }
}
