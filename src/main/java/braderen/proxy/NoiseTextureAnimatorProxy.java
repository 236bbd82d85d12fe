package braderen.proxy;

/**
 * The base of behaviours that animate the texture of their child shape with noise. Shape3DProxy
 * refuses to copy a shape while it is the child of one.
 */
public abstract class NoiseTextureAnimatorProxy extends BehaviorProxy
{
	/** Added to keep compiler happy */
	private static final long serialVersionUID = 1L;

	protected NoiseTextureAnimatorProxy() { }
}
