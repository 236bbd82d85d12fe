/*
 * Tests the inertial physics behaviour in two ways. The first test runs it live: a saved and
 * reloaded physics group keeps its settings and makes its child fall ever faster. The second test
 * runs exactly one step by hand through Stepper. That step checks how lift and drag depend on each
 * child's mass and facing, that drag is capped at the speed, and that a colliding child gets no
 * gravity.
 */
package braderen.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import braderen.core.Universe;
import braderen.j3dextensions.InertialPhysics;

import java.io.File;

import javax.media.j3d.PickInfo;
import javax.media.j3d.Transform3D;
import javax.vecmath.Vector3d;

import org.junit.After;
import org.junit.Test;

public class InertialPhysicsProxyTest
{
	/** Takes one step of a given length, as on a rendered frame that began lag seconds ago. */
	private static class Stepper extends InertialPhysics
	{
		/**
		 * Sets the frame start lag seconds back and the frame length to seconds, then runs one
		 * step directly, with no renderer.
		 */
		void step(double seconds, double lag)
		{
			timestamp = System.nanoTime() - (long)(lag * 1e9);
			deltaNanosSinceLastFrame = (long)(seconds * 1e9);
			doWork();
		}
	}

	@After
	public void tearDown()
	{
		LiveScene.stop();
	}

	@Test
	public void loadedChildFallsFasterAndFasterWithTheSavedSettings() throws Exception
	{
		LiveScene.start();
		final InertialPhysicsProxy physics = new InertialPhysicsProxy(new InertialPhysics());
		physics.setGravityApplied(true);
		physics.setGravity(-5);
		physics.setLift(0.4);
		physics.setDragApplied(true);
		physics.setDrag(0.07);
		final Shape3DProxy ball = LiveScene.sphere(0.5f, 10);
		LiveScene.tg(ball).setCollisionAvoid(true);
		LiveScene.tg(ball).setAccuracy(3);
		physics.attachChild(ball, false);
		physics.setEnabled(true);
		physics.attachToRoot();
		final File file = File.createTempFile("physics", ".j3d");
		file.deleteOnExit();
		Universe.saveUniverseAsFile(file);
		Universe.deleteUniverse(false);

		Universe.loadUniverseAsFile(file);
		final InertialPhysicsProxy loaded = (InertialPhysicsProxy)Universe.getRootProxies().get(1);
		// Lift was never switched on, so it must load as off while gravity and drag stay on.
		assertTrue(loaded.isEnabled() && loaded.isGravityApplied() && !loaded.isLiftApplied() && loaded.isDragApplied());
		assertEquals("-5.0 0.4 0.07", loaded.getGravity() + " " + loaded.getLift() + " " + loaded.getDrag());
		final NodeProxy child = loaded.getChildren().get(0);
		assertTrue(child.isCollisionAvoid() && !LiveScene.tg(child).isCollisionDetect());
		assertEquals(3, LiveScene.tg(child).getAccuracy());

		final Vector3d v = new Vector3d();
		LiveScene.await("falling", () -> { child.getInertialVector(v); return v.y < -1; });
		final double speed = v.y, height = child.getPosition().y;
		LiveScene.await("faster", () -> { child.getInertialVector(v); return v.y < speed - 1; });
		assertTrue(child.getPosition().y < height);
	}

	@Test
	public void liftAndDragScaleWithInverseMassAndDragIsCappedAtTheSpeed()
	{
		final Stepper stepper = new Stepper();
		final InertialPhysicsProxy physics = new InertialPhysicsProxy(stepper);
		physics.setGravityApplied(true);
		physics.setLiftApplied(true);
		physics.setDragApplied(true);
		// Mass 0 is expected to give no lift or drag, as the third shape's zero x rate shows. The
		// last shape has mass 1 and no motion.
		final float[] masses = { 1, 2, 0, 1, 1 };
		final Shape3DProxy[] shapes = new Shape3DProxy[masses.length];
		final Transform3D turned = new Transform3D();
		turned.rotY(Math.PI / 2);
		for(int i = 0; i < shapes.length; i++)
		{
			physics.attachChild(shapes[i] = LiveScene.sphere(0.5f, 4), false);
			shapes[i].virtualMass = masses[i];
			// the first three move along their local -z, which turned a quarter round y is world -x
			if(i < 3)
				shapes[i].setTransform(turned);
			// The first three move at speed 10 along their turned local -z, the fourth at 100
			// along x, and the fifth not at all.
			shapes[i].setInertialVector(new Vector3d(i < 3 ? -10 : i == 3 ? 100 : 0, 0, 0));
		}
		// The fifth shape enters a collision with the fourth before the step, which keeps gravity
		// off it.
		shapes[4].collideEnter(shapes[3], new PickInfo[0]);

		stepper.step(0.25, 0.25);
		// Per second: lift .3 * .5 / mass * 10^2 up, drag .03 * .5 / mass * 10^2 back, gravity
		// 9.81 down. Each child's step is .25 s and the .25 s since the frame began, plus the time
		// taken so far, read back from y.
		final double step = assertStep(shapes[0], -10, 1.5, 15 - 9.81);
		// Mass 2 halves both lift and drag: 7.5 up and 0.75 back.
		assertStep(shapes[1], -10, 0.75, 7.5 - 9.81);
		assertStep(shapes[2], -10, 0, -9.81);
		// drag .03 * .5 * 100^2 = 150 is cut to the speed of 100
		assertStep(shapes[3], 100, -100, -9.81);
		final Vector3d v = new Vector3d();
		shapes[4].getInertialVector(v);
		assertEquals("no gravity while in collision", new Vector3d(), v);
		shapes[0].getInertialVector(v);
		// The first shape started at the origin, so its position after the step equals its
		// velocity times the elapsed time read from y.
		v.scale(step);
		assertTrue(shapes[0].getPosition().epsilonEquals(v, 1e-9));
	}

	private static double assertStep(NodeProxy proxy, double x, double xPerSecond, double yPerSecond)
	{
		final Vector3d v = new Vector3d();
		proxy.getInertialVector(v);
		// The elapsed time is found from the y velocity. For example, with a y rate of 5.19, a
		// velocity of 2.595 means 0.5 s, and x must then be -10 + 1.5 × 0.5 = -9.25.
		final double seconds = v.y / yPerSecond;
		assertEquals(0.5, seconds, 0.05);
		assertEquals(x + xPerSecond * seconds, v.x, 1e-9);
		assertEquals(0, v.z, 1e-9);
		return seconds;
	}
}
