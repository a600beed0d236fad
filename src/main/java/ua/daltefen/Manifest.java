/*
 * Exposes the app's custom permission name as a string constant.
 */
package ua.daltefen;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "ua.daltefen.permission.C2D_MESSAGE";
    }
}
