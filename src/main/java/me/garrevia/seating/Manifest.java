/*
 * Holds the app's C2D_MESSAGE permission name as a constant.
 */
package me.garrevia.seating;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="me.garrevia.seating.permission.C2D_MESSAGE";
    }
}
