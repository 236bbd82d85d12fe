/*
 * Wraps a Java3D SpotLight, whose extra properties are spread angle and concentration.
 * setCapabilities adds read and write rights for both on top of those set by the point light
 * proxy, and optimizeInternal clears them again after the superclass has done its own optimizing.
 * createSpotLightInstance builds a light-grey spot light with fixed attenuation and spread, and
 * createInstance hands that same light back through the point light factory's return type.
 */
package braderen.proxy;

import java.awt.Color;

import javax.media.j3d.SpotLight;
import javax.vecmath.Color3f;

public class SpotLightProxy extends PointLightProxy
{
    private static final long serialVersionUID = 1L;
    private static final String TEXT = "A SpotLight has angle and concentration.";

    static final float FACTOR128 = 128.0f;

    protected SpotLightProxy()
    {
    }


    public SpotLightProxy(SpotLight node)
    {
        super(node);
    }

    @Override
    protected void setCapabilities()
    {
        // The point-light capabilities are set first, so this node can also change everything a
        // point light can.
        super.setCapabilities();

        SpotLight light = getJ3DNode();

        light.setCapability(SpotLight.ALLOW_CONCENTRATION_READ);

        light.setCapability(SpotLight.ALLOW_CONCENTRATION_WRITE);

        light.setCapability(SpotLight.ALLOW_SPREAD_ANGLE_READ);

        light.setCapability(SpotLight.ALLOW_SPREAD_ANGLE_WRITE);
    }

    @Override
    public String getNodeTypeDescription()
    {
        return TEXT;
    }

    @Override
    protected void optimizeInternal()
    {
        super.optimizeInternal();
        // Once these bits are cleared, any read or write of concentration or spread angle on a
        // live or compiled node throws a CapabilityNotSetException.
        getJ3DNode().clearCapability(SpotLight.ALLOW_CONCENTRATION_READ);
        getJ3DNode().clearCapability(SpotLight.ALLOW_CONCENTRATION_WRITE);
        getJ3DNode().clearCapability(SpotLight.ALLOW_SPREAD_ANGLE_READ);
        getJ3DNode().clearCapability(SpotLight.ALLOW_SPREAD_ANGLE_WRITE);
    }

    @Override
    public SpotLight getJ3DNode()
    {
        return (SpotLight) node;
    }

    public static final SpotLightProxy createSpotLightInstance()
    {
        SpotLight light = new SpotLight();
        light.setColor(new Color3f(Color.LIGHT_GRAY));
        light.setName("Spot Light");

        // Java3D scales intensity by 1/(constant + linear·d + quadratic·d²), so at distance 10 the
        // light is at 1/(1 + 0.1·10) = half strength.
        light.setAttenuation(1.0f, 0.1f, 0.0f);
        // The spread angle is measured from the light's direction to the edge of the cone; π/2 is
        // the largest value Java3D keeps.
        light.setSpreadAngle((float) (Math.PI / 2.0f));

        return new SpotLightProxy(light);
    }

    public static PointLightProxy createInstance()
    {
        return createSpotLightInstance();
    }
}
