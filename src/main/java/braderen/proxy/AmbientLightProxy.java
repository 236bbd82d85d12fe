package braderen.proxy;

import java.awt.Color;

import javax.media.j3d.AmbientLight;
import javax.vecmath.Color3f;

/** Proxy for a J3D Ambient light */
public class AmbientLightProxy extends LightProxy
{
	/** Added to keep compiler happy */
	private static final long	serialVersionUID	= 1L;
	protected static final String TEXT = "Ambient Light has no direction, only color";

//////////////////////////////////////////////////////////////////////////

	protected AmbientLightProxy() {	}
	
//////////////////////////////////////////////////////////////////////////

	/** Create a new AmbientLightProxy for a J3D AmbientLight */
	public AmbientLightProxy(AmbientLight light)
	{
		super(light);
	}


	/** 
	 * Return a message which we want shown when this node is selected.
	 */
	@Override
	public String getNodeTypeDescription()
	{
		// Every instance returns the same text when selected.
		return TEXT;
	}

//////////////////////////////////////////////////////////////////////////
	
	public static final AmbientLightProxy createInstance()
	{
		// Light grey is converted to a Color3f with components in 0..1. The name is set on the J3D
		// node itself.
		AmbientLight light = new AmbientLight(new Color3f(Color.LIGHT_GRAY));
		light.setName("Ambient Light");
		return new AmbientLightProxy(light);
	}

//////////////////////////////////////////////////////////////////////////
   	
}
