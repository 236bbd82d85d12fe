package braderen.proxy;

import javax.media.j3d.RotationInterpolator;

/**
 * Proxy for a J3D RotationInterpolator, which turns its child about the Y axis of its axis
 * transform.
 */
public class RotationInterpolatorProxy extends TransformInterpolatorProxy
{
	/** Added to keep compiler happy */
	private static final long serialVersionUID = 1L;
	private static final String TEXT = "Turns its child node about an axis";

	protected RotationInterpolatorProxy() { }

	public RotationInterpolatorProxy(RotationInterpolator interpolator)
	{
		super(interpolator);
	}

	@Override
	public RotationInterpolator getJ3DNode()
	{
		return (RotationInterpolator)node;
	}

	/**
	 * An interpolator that already has a target may run without a child: the clone factory's
	 * internal interpolator turns its own transform group.
	 */
	@Override
	public boolean canEnable()
	{
		return getJ3DNode().getTarget() != null || super.canEnable();
	}

	@Override
	public String getNodeTypeDescription()
	{
		return TEXT;
	}
}
