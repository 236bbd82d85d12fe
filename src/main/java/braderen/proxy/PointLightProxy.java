/*
 * Wraps a Java 3D PointLight for the editor as one more kind of light. It adds the capabilities to
 * read and write the light's position and attenuation to those the parent class sets. When the
 * node is optimized it clears them again. In both steps the parent's own work runs first.
 */
package braderen.proxy;

import javax.media.j3d.PointLight;

/** Proxy for a J3D PointLight: a light at a position, with attenuation */
public class PointLightProxy extends LightProxy
{
	/** Added to keep compiler happy */
	private static final long serialVersionUID = 1L;
	private static final String TEXT = "A Point Light shines from its position in every direction";

//////////////////////////////////////////////////////////////////////////

	protected PointLightProxy() { }

	public PointLightProxy(PointLight light)
	{
		super(light);
	}

//////////////////////////////////////////////////////////////////////////

	@Override
	protected void setCapabilities()
	{
		super.setCapabilities();
		final PointLight light = getJ3DNode();
		light.setCapability(PointLight.ALLOW_POSITION_READ);
		light.setCapability(PointLight.ALLOW_POSITION_WRITE);
		light.setCapability(PointLight.ALLOW_ATTENUATION_READ);
		light.setCapability(PointLight.ALLOW_ATTENUATION_WRITE);
	}

	@Override
	protected void optimizeInternal()
	{
		super.optimizeInternal();
		final PointLight light = getJ3DNode();
		// Java 3D allows reads and writes of a live or compiled node only with the matching
		// capability, so once these are cleared the position and attenuation can no longer be
		// changed through the proxy.
		light.clearCapability(PointLight.ALLOW_POSITION_READ);
		light.clearCapability(PointLight.ALLOW_POSITION_WRITE);
		light.clearCapability(PointLight.ALLOW_ATTENUATION_READ);
		light.clearCapability(PointLight.ALLOW_ATTENUATION_WRITE);
	}

	@Override
	public PointLight getJ3DNode()
	{
		return (PointLight)node;
	}

	@Override
	public String getNodeTypeDescription()
	{
		return TEXT;
	}
}
