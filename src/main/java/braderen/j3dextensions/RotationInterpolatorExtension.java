/*
 * Runs the standard rotation interpolation, then copies translation and scale from the target's
 * current transform into the result, so the target keeps its position and size while only its
 * rotation changes. Any exception is logged by its class name and the result becomes identity.
 */
package braderen.j3dextensions;

import braderen.core.Universe;

import javax.media.j3d.Alpha;
import javax.media.j3d.RotationInterpolator;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.Vector3d;

/**
 * An extension of the standard RotationInterpolator. This transfers the translation
 * and scale vectors to the new transform.
 * 
 */
public class RotationInterpolatorExtension extends RotationInterpolator {

    private final Transform3D tempTransform = new Transform3D();
    private final Vector3d trans = new Vector3d();
    private final Vector3d scale = new Vector3d();

    public RotationInterpolatorExtension(Alpha alpha, TransformGroup tg) {
        super(alpha, tg);
    }

    @Override
    public void computeTransform(float alpha, Transform3D transform) {
        try {
            super.computeTransform(alpha, transform);
            this.getTarget().getTransform(tempTransform);
            tempTransform.get(trans);
            tempTransform.getScale(scale);
            // The target's transform is read before the result is applied, so each frame reuses
            // the target's current translation and scale.
            transform.setTranslation(trans);
            transform.setScale(scale);
        } catch (Exception e) {
            Universe.logger.warning(e.getClass().getSimpleName());
            transform.setIdentity();
        }
    }
}
