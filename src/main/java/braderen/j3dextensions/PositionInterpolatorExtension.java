/*
 * Runs the standard position interpolation, then copies rotation and scale from the target's
 * current transform into the result, so only translation is animated. On any exception it logs the
 * exception's class name and leaves an identity transform.
 */
package braderen.j3dextensions;

import braderen.core.Universe;

import javax.media.j3d.Alpha;
import javax.media.j3d.PositionInterpolator;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.Matrix3d;
import javax.vecmath.Vector3d;

/**
 * Modifies the PositionInterpolator to preserve other transform attributes
 * such as scale and rotation.
 * 
 */
public class PositionInterpolatorExtension extends PositionInterpolator {

    private final Transform3D tempTransform = new Transform3D();
    private final Matrix3d rot = new Matrix3d();
    private final Vector3d scale = new Vector3d();

    public PositionInterpolatorExtension(Alpha alpha, TransformGroup tg) {
        super(alpha, tg);
    }

    @Override
    public void computeTransform(float alpha, Transform3D transform) {
        try {
            super.computeTransform(alpha, transform);
            this.getTarget().getTransform(tempTransform);
            tempTransform.get(rot);
            tempTransform.getScale(scale);
            // Super fills the transform first, and these calls then overwrite its rotation and
            // scale with the target's.
            transform.setRotation(rot);
            transform.setScale(scale);
        } catch (Exception e) {
            Universe.logger.warning(e.getClass().getSimpleName());
            transform.setIdentity();
        }
    }

}
