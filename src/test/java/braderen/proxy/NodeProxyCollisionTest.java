/*
 * Tests collision handling of shapes under an InertialPhysicsProxy in a live player scene. setUp
 * makes a 10 by 10 floor from the top face of a thin Box, marks it to be avoided, and waits until
 * a downward ray picks it. Each ball is a sphere of radius 0.5 placed at height 2 under the shared
 * physics proxy, with collisions detected and avoided. Some tests let physics move the balls.
 * Others schedule physics nowhere, move the balls by hand with LiveScene.moveTo and read the
 * resulting inertial vectors.
 */
package braderen.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import braderen.core.Universe;
import braderen.event.ProxyChangeListener;
import braderen.j3dextensions.InertialPhysics;

import com.sun.j3d.utils.geometry.Box;
import com.sun.j3d.utils.geometry.ColorCube;

import java.util.ArrayList;
import java.util.List;

import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Geometry;
import javax.media.j3d.Node;
import javax.media.j3d.Shape3D;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class NodeProxyCollisionTest
{
	/**
	 * JUnit builds a new test instance for every test, so each test gets its own physics group and
	 * balls never carry over.
	 */
	private final InertialPhysicsProxy physics = new InertialPhysicsProxy(new InertialPhysics());
	private Shape3DProxy floor;

	@Before
	public void setUp() throws Exception
	{
		LiveScene.start();
		final Box box = new Box(5f, 0.1f, 5f, Box.GENERATE_NORMALS, null);
		final Shape3D top = box.getShape(Box.TOP);
		box.removeChild(top);
		floor = new Shape3DProxy(top);
		LiveScene.tg(floor).setCollisionAvoid(true);
		floor.attachToRoot();
		// Tests start only once a ray from y = 1 down to y = -1 through the origin hits the floor.
		LiveScene.awaitPickable(floor, new Point3d(0, 1, 0), new Point3d(0, -1, 0));
	}

	@After
	public void tearDown()
	{
		LiveScene.stop();
	}

	private Shape3DProxy ball(double x)
	{
		final Shape3DProxy ball = LiveScene.sphere(0.5f, 30);
		LiveScene.tg(ball).setCollisionDetect(true);
		LiveScene.tg(ball).setCollisionAvoid(true);
		ball.setPosition(new Vector3d(x, 2, 0));
		physics.attachChild(ball, false);
		return ball;
	}

	@Test
	public void fallingShapeStopsOnTheFloorBouncesAndHearsEnterAndExit() throws Exception
	{
		physics.setGravityApplied(true);
		final Shape3DProxy ball = ball(0);
		ball.setTriggeredOnCollide(true);
		// The ball starts disabled. The first expected report has isEnabled true and the second
		// false, so the flag is expected to change on entering and leaving contact.
		ball.setEnabled(false);
		final List<String> heard = new ArrayList<String>();
		ball.addProxyChangeListener(new ProxyChangeListener()
		{
			public void proxyPropertyChanged(NodeProxy proxy, Object oldValue) { }

			public void proxyStateChanged(NodeProxy proxy)
			{
				final Vector3d v = new Vector3d();
				proxy.getInertialVector(v);
				// Each report holds the enabled flag, the height to three decimals, whether the
				// ball moves upward, and its contacts, e.g. "true 0.966 false [" + floor + "]".
				heard.add(String.format("%b %.3f %b %s", proxy.isEnabled(), proxy.getPosition().y,
					v.y > 0, proxy.getCollisionObjects()));
			}
		});
		physics.setEnabled(true);
		physics.attachToRoot();
		LiveScene.await("enter and exit", () -> heard.size() >= 2);
		// It stops with the box round its bounding sphere (half side .5 * sqrt 3) on the floor.
		assertEquals(String.format("true %.3f false [%s]", 0.1 + 0.5 * Math.sqrt(3), floor), heard.get(0));
		// The second report must show the ball moving upward with nothing in contact.
		assertTrue("bounced clear: " + heard.get(1), heard.get(1).matches("false .* true \\[\\]"));
	}

	@Test
	public void shapesUnderPhysicsExchangeMomentum() throws Exception
	{
		final Shape3DProxy a = ball(-2), b = ball(1);
		a.elasticity = b.elasticity = 1;
		b.virtualMass = 3;
		a.setInertialVector(new Vector3d(2, 0, 0));
		physics.attachToRoot();
		// b must be pickable along y = 2 between x = 0 and x = 2 before physics starts moving a
		// towards it.
		LiveScene.awaitPickable(b, new Point3d(0, 2, 0), new Point3d(2, 2, 0));
		physics.setEnabled(true);
		final Vector3d v = new Vector3d();
		// Any nonzero x velocity on b means the hit has been handled.
		LiveScene.await("b hit", () -> { b.getInertialVector(v); return v.x != 0; });
		// (1 + e) * c / (m1 + m2) with c = 2: a gets 2 - 2 * 3 * 2 / 4, b gets 2 * 1 * 2 / 4
		assertEquals(new Vector3d(1, 0, 0), v);
		a.getInertialVector(v);
		assertEquals(new Vector3d(-1, 0, 0), v);
	}

	@Test
	public void deflectionFrictionElasticityAndStayingInContactRules() throws Exception
	{
		final Shape3DProxy ball = ball(0), other = ball(3);
		// on, but never scheduled: the test moves the children
		physics.setBounds(new BoundingSphere(new Point3d(1e6, 1e6, 1e6), 1));
		physics.setEnabled(true);
		physics.attachToRoot();
		// the ball's and the floor's hardness and elasticity are averaged
		assertEquals(new Vector3d(0, 3, 0), bounce(ball, 1, -6, 0.5f, 0.5f)); // friction stops x
		assertEquals(new Vector3d(2.75, 0.5, 0), bounce(ball, 3, -1, 0.5f, 0.5f)); // takes .25 off x
		assertEquals(new Vector3d(0.5, 3, 0), bounce(ball, 1, -6, 0, 0.5f)); // no friction
		assertEquals(new Vector3d(1, 6, 0), bounce(ball, 1, -6, 0.5f, 1)); // fully elastic

		// The second part tests contact memory. other rests at x = 3, so with both radii 0.5 a
		// ball at x = 2.5 overlaps it by 0.5.
		other.elasticity = 1;
		LiveScene.awaitPickable(other, new Point3d(2, 2, 0), new Point3d(3, 2, 0));
		// Returning the ball to x = 0, 3 away from other, ends any contact, so the next move to x
		// = 2.5 counts as a first contact.
		LiveScene.moveTo(ball, 0, 2, 0);
		ball.setInertialVector(new Vector3d(2, 0, 0));
		LiveScene.moveTo(ball, 2.5, 2, 0);
		final Vector3d v = new Vector3d();
		other.getInertialVector(v);
		assertEquals("exchanged on first contact", new Vector3d(2, 0, 0), v);
		ball.setInertialVector(new Vector3d(1, 0, 0));
		// The same position again keeps the ball in contact, so velocity 1 is only deflected:
		// other keeps 2 and the ball's x turns below -0.9.
		LiveScene.moveTo(ball, 2.5, 2, 0);
		other.getInertialVector(v);
		assertEquals("only deflected while in contact", new Vector3d(2, 0, 0), v);
		ball.getInertialVector(v);
		assertTrue(v.toString(), v.x < -0.9);
	}

	@Test
	public void aShapeWithoutAProxyIsNoObstacle() throws Exception
	{
		final Shape3DProxy ball = ball(-5);
		physics.attachToRoot();
		final ColorCube cube = new ColorCube(3);
		// The cube gets ALLOW_PARENT_READ and ALLOW_INTERSECT so it can be picked and walked up
		// from while live. It goes straight into the locale, so no proxy wraps it.
		cube.setCapability(Node.ALLOW_PARENT_READ);
		cube.getGeometry().setCapability(Geometry.ALLOW_INTERSECT);
		final BranchGroup raw = new BranchGroup();
		raw.setCapability(BranchGroup.ALLOW_DETACH);
		raw.addChild(cube);
		Universe.getLocale().addBranchGraph(raw);
		// With null, this waits until the ray along y = 2 hits a node with no proxy, which here is
		// the cube.
		LiveScene.awaitPickable(null, new Point3d(-4, 2, 0), new Point3d(4, 2, 0));
		LiveScene.moveTo(ball, 5, 2, 0);
		// The cube spans -3..3, yet the ball crosses it and ends exactly at x = 5.
		assertEquals(5, ball.getPosition().x, 1e-9);
	}

	private Vector3d bounce(Shape3DProxy ball, double x, double y, float hardness, float elasticity)
		throws InterruptedException
	{
		// Each bounce starts at y = 2.5, where the ball's bottom at 2.0 is clear of the floor top
		// at 0.1. The velocity is set there, then the ball moves to y = 0.5, where its bottom at 0
		// overlaps the floor.
		LiveScene.moveTo(ball, 0, 2.5, 0);
		// Giving the ball and the floor the same value makes their average equal that value.
		ball.hardness = floor.hardness = hardness;
		ball.elasticity = floor.elasticity = elasticity;
		ball.setInertialVector(new Vector3d(x, y, 0));
		LiveScene.moveTo(ball, 0, 0.5, 0);
		assertTrue(ball.isInCollision());
		final Vector3d v = new Vector3d();
		ball.getInertialVector(v);
		return v;
	}
}
