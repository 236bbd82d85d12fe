/*
 * Checks that LightProxy.createLightProxy returns the proxy class matching the Java 3D light it is
 * given and keeps that light's influencing bounds. It also checks that scoping a light or fog
 * under nested branch groups sets exactly one Java 3D scope on the wrapped node. The scoping test
 * builds root > inner > (light, fog) and attaches the root to the scene. It then scopes both,
 * tries a second scope, and finally unscopes, in that order. tearDown deletes the universe after
 * every test.
 */
package braderen.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import braderen.core.Universe;

import javax.media.j3d.AmbientLight;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.DirectionalLight;
import javax.media.j3d.PointLight;
import javax.media.j3d.SpotLight;
import javax.vecmath.Point3d;

import org.junit.After;
import org.junit.Test;

/** Light proxies of each kind, and scoping lights and fog. */
public class LightProxyTest
{
	@After
	public void tearDown()
	{
		Universe.deleteUniverse(false);
	}

	@Test
	public void eachLightKindGetsItsOwnProxy()
	{
		assertEquals(AmbientLightProxy.class, LightProxy.createLightProxy(new AmbientLight()).getClass());
		assertEquals(DirectionalLightProxy.class, LightProxy.createLightProxy(new DirectionalLight()).getClass());
		assertEquals(PointLightProxy.class, LightProxy.createLightProxy(new PointLight()).getClass());
		assertEquals(SpotLightProxy.class, LightProxy.createLightProxy(new SpotLight()).getClass());
		final PointLight reaching = new PointLight();
		reaching.setInfluencingBounds(new BoundingSphere(new Point3d(), 500));
		// A radius of 500 read back shows the factory kept the given bounds rather than replacing
		// them; the delta of 0 demands an exact match.
		assertEquals("its own bounds are kept", 500,
			((LightProxy)LightProxy.createLightProxy(reaching)).getBounds().getRadius(), 0);
	}

	@Test
	public void scopeLimitsLightAndFogToTheirGroupOnce()
	{
		final BranchGroupProxy root = BranchGroupProxy.createInstance();
		final BranchGroupProxy inner = BranchGroupProxy.createInstance();
		final LightProxy light = (LightProxy)LightProxy.createLightProxy(new PointLight());
		final FogProxy fog = FogProxy.createInstance();
		inner.attachChild(light, false);
		inner.attachChild(fog, false);
		root.attachChild(inner, false);
		// Scoping happens after attachToRoot, so both proxies already sit under the groups they
		// are expected to be scoped to.
		root.attachToRoot();

		light.setScoped(true);
		fog.setScoped(true);
		assertSame("a light is scoped to its root", root.getTransformGroup(), light.getJ3DNode().getScope(0));
		assertSame("fog to its parent", inner.getTransformGroup(), fog.getJ3DNode().getScope(0));
		// Each second call must throw IllegalArgumentException; if it returns normally, the
		// AssertionError below fails the test.
		for(Runnable second : new Runnable[] { () -> light.setScoped(true), () -> fog.setScoped(true) })
		{
			try
			{
				second.run();
				throw new AssertionError("a second scope");
			}
			catch(IllegalArgumentException expected) { }
		}
		// The product of the two counts is 1 only when each node holds exactly one scope, so
		// neither refused call added a second.
		assertEquals(1, light.getJ3DNode().numScopes() * fog.getJ3DNode().numScopes());
		light.setScoped(false);
		// The fog is unscoped by detaching it rather than through setScoped(false), and isScoped
		// must still report false.
		fog.detach(false, false);
		assertFalse(light.isScoped() || fog.isScoped());
	}
}
