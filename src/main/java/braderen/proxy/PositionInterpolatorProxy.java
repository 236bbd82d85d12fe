package braderen.proxy;

import javax.media.j3d.PositionInterpolator;
import javax.vecmath.Vector3d;

/**
 * Proxy for a J3D PositionInterpolator, which moves its child along the X axis of its axis
 * transform.
 */
public class PositionInterpolatorProxy extends TransformInterpolatorProxy
{
	/** Added to keep compiler happy */
	private static final long serialVersionUID = 1L;
	private static final String TEXT = "Moves its child node along an axis";

	protected PositionInterpolatorProxy() { }

	public PositionInterpolatorProxy(PositionInterpolator interpolator)
	{
		super(interpolator);
	}

	/** The reference axis is X, the axis Java 3D moves along. */
	@Override
	protected void getRefAxis(Vector3d refVector3d)
	{
		refVector3d.set(1d, 0d, 0d);
	}

	@Override
	public PositionInterpolator getJ3DNode()
	{
		return (PositionInterpolator)node;
	}

	@Override
	public String getNodeTypeDescription()
	{
		return TEXT;
	}
}
