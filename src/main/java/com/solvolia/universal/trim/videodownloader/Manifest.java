/*
 * Holds the app's C2D_MESSAGE permission name as a constant in a nested permission class.
 */
package com.solvolia.universal.trim.videodownloader;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE = "com.solvolia.universal.trim.videodownloader.permission.C2D_MESSAGE";
    }
}
