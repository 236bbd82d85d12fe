package braderen.j3dextensions;

import com.sun.j3d.utils.scenegraph.io.SceneGraphIO;
import com.sun.j3d.utils.scenegraph.io.SceneGraphObjectReferenceControl;

import braderen.core.BradeRenConstants;
import braderen.core.BradeRenUtility;
import braderen.proxy.NodeProxy;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.List;

import javax.media.j3d.BadTransformException;
import javax.media.j3d.Node;
import javax.media.j3d.Transform3D;
import javax.vecmath.Matrix3d;
import javax.vecmath.Vector3d;

/**
 * A Behavior that applies inertia to the child proxies of the proxy node it
 * belongs to. Each frame the inertial vector of every child is changed by
 * gravity, lift and drag (each optional, scaled by the child's virtual mass)
 * and the child's transform is translated by the resulting velocity.
 * Gravity is not applied to children that are in collision.
 */
public class InertialPhysics extends ElapsedTimeBehavior implements SceneGraphIO {
    /**
     * The format version written by writeSceneGraphObject.
     */
    private static final int VERSION = 1;

    private boolean applyGravity; // Is gravity applied?
    private boolean applyLift; // Is there a Lift Vector?
    private boolean applyDrag; // Does the Drag Vector slow objects down?

    /**
     * Lets the first frame after enabling measure its time from the enable call rather than from
     * the last update.
     */
    private long enabledTimestamp; // The timestamp the behavior was enabled at.

    public boolean isLiftApplied() {
        return applyLift;
    }

    public void setLiftApplied(boolean value) {
        applyLift = value;
    }

    public boolean isDragApplied() {
        return applyDrag;
    }

    public void setDragApplied(boolean value) {
        applyDrag = value;
    }

    private final Vector3d gravity = new Vector3d(); // Current gravity.
    private final Vector3d GRAVITY = new Vector3d(0, -9.81, 0); // Gravity Constant
    private final Vector3d lift = new Vector3d(); // Current Lift.
    private final Vector3d LIFT = new Vector3d(0, .3, 0); // Lift Coefficient
    private double drag = .03; // Drag Coefficient

    final Vector3d inertiaWorld = new Vector3d(); // World Inertia Vector
    final Vector3d inertiaLocal = new Vector3d(); // Local Inertia Vector

    final Vector3d inertiaTemp = new Vector3d(); // workspace Inertia Vector
    final Vector3d inertiaDelta = new Vector3d(); // Delta of inertia Vector

    final Matrix3d rotation = new Matrix3d(); // Current Rotation Matrix
    final Matrix3d rotationInverted = new Matrix3d(); // Inverted Rotation Matrix

    final Transform3D transformCurrent = new Transform3D(); // workspace
    final Transform3D transformTemp = new Transform3D(); // Delta Transformation
    private double seconds = 0; // Elapsed time in seconds
    private boolean isFirstFrame; // Is this the first frame we are in?

    /**
     * Create a new InertialPhysics Behavior that runs on every rendered frame.
     */
    public InertialPhysics() {
        // An fps of 0 gives a minDelta of 0 with render sync, so doWork runs on every frame.
        super(0);
    }

    /**
     * Stores the timestamp the Behavior was enabled at, so the first frame
     * measures its time from there.
     */
    @Override
    public void setEnable(boolean state) {
        super.setEnable(state);
        if (state) {
            enabledTimestamp = System.nanoTime();
            // Makes doWork take the first step from enabledTimestamp.
            isFirstFrame = true;
        }
    }

    // --------------------------------------------------------- Internal Methods

    /**
     * Perform the Main Physics Loop for this Behavior. This method is called once
     * per update by <code>processStimulus(Enumeration)</code> and applies inertia
     * to every child proxy.
     */
    @Override
    protected void doWork() {
        NodeProxy physicsProxy = BradeRenUtility.findProxyNode(this);
        NodeProxy proxy = null;

        if (isFirstFrame) {
            // The first step covers the time since setEnable(true).
            seconds = (timestamp - enabledTimestamp) / BradeRenConstants.NANOS_PER_SECOND_AS_DOUBLE;
            isFirstFrame = false;
        } else {
            // 16,666,667 ns gives a step of about 0.0167 s.
            seconds = deltaNanosSinceLastFrame / BradeRenConstants.NANOS_PER_SECOND_AS_DOUBLE;
        }

        List<NodeProxy> children = physicsProxy.getChildren();
        for (int c = 0; c < children.size(); c++) {
            proxy = children.get(c);
            doInertia(proxy);
        }
    }

    /**
     * This is the core method of the Behavior class and calculates the inertial
     * properties of a given node. This is a helper method for doWork.
     * 
     * @param proxy
     *            - the proxy node to calculate inertia.
     */
    private void doInertia(NodeProxy proxy) {
        // The workspace vectors are shared by all children, so the delta must be cleared for each
        // one.
        inertiaDelta.set(0, 0, 0);

        // ---------------------------------------------------- APPLY GRAVITY
        if (applyGravity && !proxy.isInCollision()) {
            gravity.set(GRAVITY);
            inertiaDelta.add(gravity);
        }

        // Use an inverse mass coefficient
        double massInverseCoefficient = proxy.getVirtualMass();
        if (massInverseCoefficient > 0) {
            // Mass 2 gives .5 * (1 / 2) = .25. A mass of 0 or less is kept as is, so a mass of 0
            // turns off lift and drag.
            massInverseCoefficient = .5 * (1 / massInverseCoefficient);
        }

        proxy.getInertialVector(inertiaWorld);
        proxy.getTransform(transformCurrent);

        // Local State
        transformCurrent.get(rotation);
        // rotationInverted maps world vectors into the child's local frame, and rotation maps them
        // back.
        rotationInverted.invert(rotation);
        inertiaLocal.set(inertiaWorld);
        rotationInverted.transform(inertiaLocal);

        // --------------------------------------------------- APPLY LIFT
        if (applyLift && inertiaLocal.z < 0) {
            // Lift grows with the squared local z velocity.
            lift.set(LIFT);
            // With LIFT.y .3, mass 1 (coefficient .5) and local z velocity -10: .3 * .5 * 100 =
            // 15.
            lift.y *= massInverseCoefficient * Math.pow(inertiaLocal.z, 2);

            // Transform coordinates to world version.
            rotation.transform(lift);

            inertiaDelta.add(lift);
        }

        // ------------------------------------------------- APPLY DRAG
        if (applyDrag && inertiaWorld.length() > 0) {

            inertiaTemp.set(inertiaWorld);
            inertiaTemp.normalize(); // Set to unit length
            inertiaTemp.negate(); // Buck against the inertia vector
            // Get the length again.
            double wLength = inertiaWorld.length();
            // Drag increases quickly as objects move faster.
            // Squared velocity * drag coefficient * velocity vector
            inertiaTemp.scale(massInverseCoefficient * drag * Math.pow(wLength, 2));
            // Caps the drag at the current speed. With coefficient .5 and drag .03, speed 10 gives
            // 1.5 (kept), and speed 100 gives 150, cut to 100.
            double tLength = inertiaTemp.length();
            if (tLength > wLength) {
                inertiaTemp.scale(wLength / tLength);
            }
            inertiaDelta.add(inertiaTemp);
        }

        // -------------------------------------------- APPLY INERTIA DELTAS

        // Each child's step is the frame's seconds plus the time since the frame began; seconds
        // itself is left as it is for the next child.
        final double step = seconds + (System.nanoTime() - timestamp) / BradeRenConstants.NANOS_PER_SECOND_AS_DOUBLE;
        // The deltas are rates per second, and scaling by the step turns them into a change of
        // velocity.
        inertiaDelta.scale(step);

        inertiaWorld.add(inertiaDelta);
        // The inertial vector is stored in world space before it is rotated into local space
        // below.
        proxy.setInertialVector(inertiaWorld);

        // Transform the inertia vector to local coordinate space
        rotationInverted.transform(inertiaWorld);

        // Scale velocity to distance
        inertiaWorld.scale(step);

        // --------------------------------------- COMMIT TRANSFORMATION
        // Place the inertia vector into a temporary transform
        transformTemp.set(inertiaWorld);
        // mul multiplies on the right, so the translation is applied in the child's local frame.
        // This is why the vector was rotated into local space.
        transformCurrent.mul(transformTemp);

        try {
            // A BadTransformException is caught here so the loop in doWork goes on with the
            // remaining children.
            proxy.setTransform(transformCurrent);
        } catch (BadTransformException bException) {
            bException.printStackTrace();
            System.out.println(transformTemp);
        }

    }

    // -------------------------------------------------- Accessor Methods

    /**
     * Get if we are doing Gravity.
     */
    public boolean isGravityApplied() {
        return applyGravity;
    }

    /**
     * Toggle on and off the application of Gravity.
     */
    public void setGravityApplied(boolean value) {
        if (applyGravity == value) {
            return;
        }
        applyGravity = value;
    }

    public double getGravity() {
        return GRAVITY.y;
    }

    public void setGravity(double value) {
        // Only the y component is settable, and gravity always points along y.
        GRAVITY.y = value;
    }

    public double getLift() {
        return LIFT.y;
    }

    public void setLift(double value) {
        LIFT.y = value;
    }

    public double getDrag() {
        return drag;
    }

    public void setDrag(double value) {
        drag = value;
    }

    // -------------------------------------------- SceneGraphIO Methods
    @Override
    public void createSceneGraphObjectReferences(SceneGraphObjectReferenceControl ref) {
    }

    @Override
    public void restoreSceneGraphObjectReferences(SceneGraphObjectReferenceControl ref) {
    }

    @Override
    public void writeSceneGraphObject(DataOutput out) throws IOException {
        // write(int) writes just the low byte. readSceneGraphObject reads it back with
        // readUnsignedByte, and the field order must match.
        out.write(VERSION);
        out.writeBoolean(applyGravity);
        out.writeDouble(GRAVITY.y);
        out.writeBoolean(applyLift);
        out.writeDouble(LIFT.y);
        out.writeBoolean(applyDrag);
        out.writeDouble(drag);
    }

    @Override
    public void readSceneGraphObject(DataInput in) throws IOException {
        // The version byte is read and not checked.
        in.readUnsignedByte();
        applyGravity = in.readBoolean();
        GRAVITY.y = in.readDouble();
        applyLift = in.readBoolean();
        LIFT.y = in.readDouble();
        applyDrag = in.readBoolean();
        drag = in.readDouble();
    }

    @Override
    public boolean saveChildren() {
        return false;
    }

    @Override
    public Node cloneNode(boolean forceDuplicate) {
        InertialPhysics inertialPhysics = new InertialPhysics();
        inertialPhysics.duplicateNode(this, forceDuplicate);
        return inertialPhysics;
    }

    @Override
    public void duplicateNode(Node originalNode, boolean forceDuplicate) {
        super.duplicateNode(originalNode, forceDuplicate);
        InertialPhysics oPhysics = (InertialPhysics) originalNode;
        this.applyGravity = oPhysics.applyGravity;
        // GRAVITY and LIFT belong to each instance, so the values are copied rather than the
        // vectors shared.
        this.GRAVITY.set(oPhysics.GRAVITY);
        this.applyLift = oPhysics.applyLift;
        this.LIFT.set(oPhysics.LIFT);
        this.applyDrag = oPhysics.applyDrag;
        this.drag = oPhysics.drag;
    }
}
