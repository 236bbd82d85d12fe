/*
 * Adapts the Java3D interpolators that drive a TransformGroup. A factory picks the position or
 * rotation proxy from the interpolator's runtime type. Attaching a child makes that child's
 * transform group the target, and detaching clears it. The axis is stored as the node's transform
 * axis: a quarter turn about the cross product of a reference axis (Y unless a subclass overrides
 * getRefAxis) and the requested axis. getAxis reads it back by applying that transform to the
 * reference. setAxis, getAxis and reset all reuse the shared transformTemp.
 */
package braderen.proxy;

import javax.media.j3d.PositionInterpolator;
import javax.media.j3d.RotationInterpolator;
import javax.media.j3d.TransformInterpolator;
import javax.vecmath.AxisAngle4d;
import javax.vecmath.Vector3d;

public abstract class TransformInterpolatorProxy extends InterpolatorProxy
{
	private static final long serialVersionUID = 1L;
    public static final double PI_OVER2 = Math.PI/2.0d;
    public static final int X = 0;
    public static final int Y = 1;
    public static final int Z = 2;

    public static final InterpolatorProxy createTransformInterpolatorProxy(
        TransformInterpolator interpol)
    {
        // PositionInterpolator is tested first. Any other TransformInterpolator subtype falls
        // through to the IllegalArgumentException.
        if (interpol instanceof PositionInterpolator)
        {
            return new PositionInterpolatorProxy(
                (PositionInterpolator) interpol);
        }

        if (interpol instanceof RotationInterpolator)
        {
            return new RotationInterpolatorProxy(
                (RotationInterpolator) interpol);
        }

        throw new IllegalArgumentException();
    }

    protected TransformInterpolatorProxy(TransformInterpolator tformterp)
    {
        super(tformterp);
        name = tformterp.getName();
    }

    protected TransformInterpolatorProxy()
    {
    }


    @Override
    protected void childAttachedInternal(NodeProxy child, boolean notifyListeners)
    {
        // Each attach replaces the target, so the interpolator drives only the transform group of
        // the child attached last.
        getJ3DNode().setTarget(child.getTransformGroup());
    }

    @Override
	public void preChildDetach(NodeProxy child)
    {
        super.preChildDetach(null);
        getJ3DNode().setTarget(null);
    }


    @Override
    public TransformInterpolator getJ3DNode()
    {
        return (TransformInterpolator) node;
    }

	/**
	 * Defines an axis vector in an unrotated reference frame.
	 */
	protected void getRefAxis(Vector3d refVector3d)
	{
		// the reference axis is Y
        refVector3d.set(Y_AXIS);
	}
	private static final Vector3d Y_AXIS = new Vector3d (0d, 1d, 0d);

	public void setAxis(Vector3d axis)
	{
		Vector3d ref = new Vector3d();
		getRefAxis(ref);
		// The cross product is perpendicular to both the reference and the requested axis. For
		// example, Y × X = (0,0,-1), and a -π/2 turn about it carries the reference Y onto
		// (-1,0,0).
		ref.cross(ref, axis);

		AxisAngle4d angle4d = new AxisAngle4d(ref, -PI_OVER2);
		transformTemp.set(angle4d);
		getJ3DNode().setTransformAxis(transformTemp);
	}

	public Vector3d getAxis()
	{
		Vector3d ref = new Vector3d();
		getRefAxis(ref);
		// transformTemp is replaced by the node's transform here, and then rotates the reference
		// axis in place. After setAxis(X) this gives (-1,0,0).
		transformTemp = getJ3DNode().getTransformAxis();
		transformTemp.transform(ref);
		return ref;
	}

	/**
	 * Convenience method to set the axis to one of the major axes
	 * X, Y or Z. @param AXIS - the new axis.
	 */
	public void setMajorAxis(int AXIS)
	{
		Vector3d axis = new Vector3d();
		// Any value other than X, Y or Z leaves the vector at zero before it reaches setAxis.
		switch (AXIS)
		{
			case X: axis.x = 1d;
				break;
			case Y: axis.y = 1d;
				break;
			case Z: axis.z = 1d;
				break;
		}
		setAxis(axis);
	}

	public int getMajorAxis()
	{
		Vector3d axis = getAxis();
		// Taking the absolute value discards the sign that setAxis produces. Only a component
		// exactly equal to 1 counts; every other result, including an off-axis one, is reported as
		// Z.
		axis.absolute();
		if (axis.x == 1d)
			return X;
		if (axis.y == 1d)
			return Y;

		return Z;
	}


	@Override
	public void reset()
	{
		// reinstate initial position
		super.reset();
		// then globally reset transform of interpolated node.

		if (hasChildren())
		{
			// This clears the rotation or translation the interpolator left on the first child
			// only.
			transformTemp.setIdentity();
			getChildren().get(0).setTransform(transformTemp);
		}
	}
}
