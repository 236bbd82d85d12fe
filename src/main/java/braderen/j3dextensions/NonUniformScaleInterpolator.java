package braderen.j3dextensions;

import com.sun.j3d.utils.scenegraph.io.SceneGraphIO;
import com.sun.j3d.utils.scenegraph.io.SceneGraphObjectReferenceControl;

import braderen.core.Universe;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.media.j3d.Alpha;
import javax.media.j3d.Node;
import javax.media.j3d.ScaleInterpolator;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.Matrix3d;
import javax.vecmath.Vector3d;

/**
 * Though Java3d defines a Java3d <code>ScaleInterpolator</code> this behavior does
 * a uniform scale for your on a TransformGroup. Usually you want to be able to scale
 * something in various axis to various amounts. This <code>NonUniformScaleInterpolator</code>
 * class allows you to provide a vector <code>scaleFactors</code> that is
 * multiplied with the interpolated scale per axis.
 * 
 */
public class NonUniformScaleInterpolator extends ScaleInterpolator implements SceneGraphIO {
    /**
     * Written as a single byte by writeSceneGraphObject.
     */
    private static final int version = 1;

    /**
     * (1, 1, 1) leaves the interpolated scale uniform.
     */
    private final Vector3d scaleFactors = new Vector3d(1, 1, 1);

    private final Vector3d scaleValues = new Vector3d();
    private final Transform3D tempTransform = new Transform3D();
    private final Matrix3d rot = new Matrix3d();
    private final Vector3d trans = new Vector3d();

    /**
     * Used by cloneNode.
     */
    protected NonUniformScaleInterpolator() {
        // A placeholder Alpha and a null target. The copy's settings are filled in by
        // duplicateNode.
        super(new Alpha(), null);
    }

    public NonUniformScaleInterpolator(Alpha alpha, TransformGroup target) {
        super(alpha, target);
    }

    @Override
    public Node cloneNode(boolean force) {
        NonUniformScaleInterpolator nusi = new NonUniformScaleInterpolator();
        nusi.duplicateNode(this, force);
        return nusi;
    }

    @Override
    public void duplicateNode(Node original, boolean forceDuplicate) {
        super.duplicateNode(original, forceDuplicate);
        NonUniformScaleInterpolator nusi = (NonUniformScaleInterpolator) original;
        this.scaleFactors.set(nusi.scaleFactors);
        // The minimum and maximum scale are copied again after super.duplicateNode.
        this.setMinimumScale(nusi.getMinimumScale());
        this.setMaximumScale(nusi.getMaximumScale());
    }

    @Override
    public void computeTransform(float alpha, Transform3D transform) {
        try {
            /**
             * Do the default behavior first.
             */
            super.computeTransform(alpha, transform);

            /**
             * Extract the scale provided to us by the transform.
             */
            float scale = (float) transform.getScale();

            // An interpolated scale of exactly 1 gives the scaleFactors themselves, a zero one
            // replaced by 1 as below.
            if (scale == 1) {
                scaleValues.x = scaleFactors.x == 0 ? 1 : scaleFactors.x;
                scaleValues.y = scaleFactors.y == 0 ? 1 : scaleFactors.y;
                scaleValues.z = scaleFactors.z == 0 ? 1 : scaleFactors.z;
            } else {
                /**
                 * Scale the transformation using the provided scaleFactors.
                 */
                scaleValues.scale(scale, scaleFactors);

                // A zero component is replaced by 1, so no axis collapses to zero and leaves a
                // singular matrix.
                if (scaleValues.x == 0) {
                    scaleValues.x = 1;
                }

                if (scaleValues.y == 0) {
                    scaleValues.y = 1;
                }

                if (scaleValues.z == 0) {
                    scaleValues.z = 1;
                }
            }

            // The scale is set first. setRotation keeps an existing scale, so the rotation copied
            // below does not undo it.
            transform.setScale(scaleValues);
            /**
             * This is a pretty big hack. ScaleInterpolator does not preserve
             * rotationg about an object center. Here, we're trying to overcome that
             * shortcoming by preserving the rotation and translation in the
             * transform group object we're modifying.
             */
            this.getTarget().getTransform(tempTransform);
            tempTransform.get(rot);
            // get(Vector3d) returns the translation part of the target's current transform.
            tempTransform.get(trans);
            transform.setRotation(rot);
            transform.setTranslation(trans);
        } catch (Exception e) {
            Universe.logger.warning(e.getClass().getSimpleName());
            transform.setIdentity();
        }
    }

    public Vector3d getScaleFactors() {
        // Returns the internal vector, so changes made through it affect the interpolation
        // directly.
        return scaleFactors;
    }

    public void setScaleFactors(Vector3d factors) {
        // Copies the values and does not keep the caller's vector.
        scaleFactors.set(factors);
    }

    @Override
    public void createSceneGraphObjectReferences(SceneGraphObjectReferenceControl ref) {
        // none
    }

    @Override
    public void readSceneGraphObject(DataInput in) throws IOException {
        // The version byte is skipped. Then x, y and z are read in the order writeSceneGraphObject
        // wrote them.
        in.readUnsignedByte();
        scaleFactors.x = in.readDouble();
        scaleFactors.y = in.readDouble();
        scaleFactors.z = in.readDouble();
    }

    @Override
    public void restoreSceneGraphObjectReferences(SceneGraphObjectReferenceControl ref) {
    }

    @Override
    public boolean saveChildren() {
        return false;
    }

    @Override
    public void writeSceneGraphObject(DataOutput out) throws IOException {
        out.write(version);
        out.writeDouble(scaleFactors.x);
        out.writeDouble(scaleFactors.y);
        out.writeDouble(scaleFactors.z);
    }
}
