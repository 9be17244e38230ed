/*
 * Holds two permission name strings as constants, nested in a permission class so code refers to
 * them as Manifest.permission.MAPS_RECEIVE and Manifest.permission.C2D_MESSAGE.
 */
package nec.esbu.bcms;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE = "com.google.maps.android.utils.permission.MAPS_RECEIVE";
        public static final String C2D_MESSAGE = "nec.esbu.bcms.permission.C2D_MESSAGE";
    }
}
