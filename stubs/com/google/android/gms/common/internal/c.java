/*
 * Stand-in for Google Play services' precondition helper, under its obfuscated name: a(obj)
 * refuses null.
 */
package com.google.android.gms.common.internal;

public class c {

    public static <T> T a(T reference) {
        if (reference == null) {
            throw new NullPointerException("null reference");
        }
        return reference;
    }
}
