/*
 * Holds the package's custom cloud-to-device message permission name as a constant.
 */
package com.fenrera.junglematch;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.fenrera.junglematch.permission.C2D_MESSAGE";
    }
}
