/*
 * Shared constants for the Java 3D scene code: direction and origin vectors, a default field of
 * view, bounding regions, display names for mouse modes and viewpoints, dialog labels, file
 * filters and time-unit factors. The abstract class holds only static fields, which are read by
 * name. The vecmath and Bounds objects are single shared instances, so a caller that changes one
 * changes it for every reader.
 */
package braderen.core;

import javax.media.j3d.BoundingSphere;
import javax.media.j3d.Bounds;
import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

public abstract class BradeRenConstants {

   public static final String DEGREE = "°";
    public static final boolean DEBUG = true;  // todo: turn off for shipping product
    
    /* Direction constants */
    public static final Vector3d NORTH = new Vector3d(0, 0, -1);

    public static final Point3d ORIGIN = new Point3d(0, 0, 0);

    public static final Matrix3d NO_ROTATION = new Matrix3d();

    static {
        // rotY(0) turns NO_ROTATION into the identity; a newly built Matrix3d is all zeros and
        // would collapse any vector it multiplies.
        NO_ROTATION.rotY(0);
    }

    /**
     * 45 degrees held in radians, about 0.785.
     */
    public static final double FOW_NOMINAL = Math.toRadians(45.0);

    // Conversion factor from Radians to Degrees
    public static final double RADIANS_TO_DEGRESS = (180 / Math.PI);

    public static final String MOUSE_MODE_NAVIGATE_NAME = "Navigate";

    public static final String MOUSE_MODE_PICK_ONLY_NAME = "Select";

    public static final String MOUSE_MODE_PICK_XLATE_NAME = "Move";

    public static final String MOUSE_MODE_PICK_ROTATE_NAME = "Rotate";

    public static final String MOUSE_MODE_PICK_SCALE_NAME = "Scale";

    public static final String MOUSE_MODE_PICK_RESHAPE_NAME = "Reshape";

    /* Transform constants */
    public static final byte TRANSFORM_HOME = 0;

    /* Viewpoint constants */
    public static final byte VIEWPOINT_NORTH = 0;

    public static final byte VIEWPOINT_SOUTH = 1;

    public static final byte VIEWPOINT_WEST = 2;

    public static final byte VIEWPOINT_EAST = 3;

    public static final byte VIEWPOINT_ARIAL = 4;

    /* Display name constants */

    public static final String TRANSFORM_HOME_NAME = "Home";

    /**
     * These names pair by order with the VIEWPOINT_ byte codes, NORTH (0) through ARIAL (4).
     */
    public static final String VIEWPOINT_NORTH_NAME = "Look North";

    public static final String VIEWPOINT_SOUTH_NAME = "Look South";

    public static final String VIEWPOINT_WEST_NAME = "Look West";

    public static final String VIEWPOINT_EAST_NAME = "Look East";

    public static final String VIEWPOINT_ARIAL_NAME = "Arial View";

    public static final String POSITION = "Position";

    public static final String ROTATION = "Rotation";

    /* Region constants */
    public static final Bounds BOUNDS_INFINITE = new BoundingSphere(
        new Point3d(0.0, 0.0, 0.0), Double.POSITIVE_INFINITY);

    /**
     * A sphere of radius 10 about the origin; BOUNDS_100M uses radius 100 and BOUNDS_INFINITE
     * positive infinity.
     */
    public static final Bounds BOUNDS_10M = new BoundingSphere(new Point3d(0.0,
        0.0, 0.0), 10.0);

    public static final Bounds BOUNDS_100M = new BoundingSphere(new Point3d(
        0.0, 0.0, 0.0), 100.0);

    /* Floating point constants */
    public static final float MAX_PRECISION = 0.000001f;

    /**
     * TEXT LABES WITHOUT SPECIAL FORMATTING
     */
    public static final String[] OK_CANCEL_LABELS = { "OK", "Cancel" };

    public static final String J3D_EXTENSION = ".j3d";

    /**
     * The first pattern limits the list to .j3d files and the second matches every file.
     */
    public static final String[] J3D_EXTENSION_FILTERS = new String[] {
        "*.j3d", "*" };

    public static final String CONFIRM_ACTION = "Confirm Action";

    public static final String ERROR = "Error Occurred";

    
    /**
     * Taken once at class load; nanoTime has no fixed origin, so this only means something as a
     * difference from another nanoTime reading in the same JVM.
     */
    public static final long TIMESTAMP = System.nanoTime();

    public static final String MIN = "Min"; // .. "Smallest Detail"
    
    public static final String MAX = "Max"; // .. "Largest Detail"
    
    /**
     * Unit scale on all three axes.
     */
    public static final Tuple3d NOMINAL_SCALE = new Vector3d(1.0,1.0,1.0);
    
    /**
     * 1,000,000,000 still fits in an int, so the int product does not overflow before widening to
     * long.
     */
    public static final long NANOS_PER_SECOND = 1000 * 1000 * 1000;
    
    public static final long MILLIS_PER_SECOND = 1000;
    
    public static final long NANOS_PER_MILLI = 1000 * 1000;
    
    public static final String SEPARATOR = " | ";
    
    public static final String SEPARATOR_X = " x ";

    /**
     * Titles follow the x, y, z (and w) order of tuple components.
     */
    public static final String[] XYZ_TITLES = { "X", "Y", "Z" };
    
    public static final String[] XYZW_TITLES = { "X", "Y", "Z", "W" };

    /**
     * A double lets elapsed nanoseconds divide without integer truncation, for example
     * 1,500,000,000 / 1e9 = 1.5 seconds.
     */
    public static final double NANOS_PER_SECOND_AS_DOUBLE = (1e9);

}
