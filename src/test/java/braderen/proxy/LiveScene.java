/*
 * Helpers shared by the live-scene tests. start opens a player window on the Swing thread and
 * attaches a view, and stop releases the window and deletes the universe. The wait helpers poll a
 * condition every 5 ms for up to 15 seconds, because placement and picking show up only after the
 * scene has caught up. Callers call start before moveTo or awaitPickable and call stop afterwards.
 * player is the single static window that these calls share.
 */
package braderen.proxy;

import static org.junit.Assert.fail;

import braderen.core.BradeRenUtility;
import braderen.core.Universe;
import braderen.j3dextensions.CollisionTransformGroup;
import braderen.player.J3DWBPlayer;

import com.sun.j3d.utils.geometry.Sphere;
import com.sun.j3d.utils.pickfast.PickTool;

import java.util.function.BooleanSupplier;

import javax.media.j3d.PickInfo;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.swing.SwingUtilities;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/** The player's window: Java 3D runs behaviours, moves and picks only while a view renders. */
final class LiveScene
{
	private static J3DWBPlayer player;

	static void start() throws Exception
	{
		// invokeAndWait builds the window on the event thread and returns only once it exists, so
		// player is set before the view is attached.
		SwingUtilities.invokeAndWait(() -> player = new J3DWBPlayer());
		ViewProxy.createInstance().attachToRoot();
	}

	static void stop()
	{
		if(player != null)
		{
			// The player stops listening for scene changes before it is disposed, and player is
			// cleared so a second stop skips this block.
			NodeProxy.removeGlobalSceneChangeListener(player);
			player.dispose();
			player = null;
		}
		Universe.deleteUniverse(false);
	}

	static void await(String what, BooleanSupplier condition) throws InterruptedException
	{
		// The deadline is fixed once before polling, so a condition that stays false fails the
		// test after 15 seconds instead of hanging it.
		for(long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean(); Thread.sleep(5))
			if(System.currentTimeMillis() > end)
				fail("timed out waiting: " + what);
	}

	/** Moves the proxy through its tg and waits until the scene has it there. */
	static void moveTo(NodeProxy proxy, double x, double y, double z) throws InterruptedException
	{
		final Transform3D t = new Transform3D(), world = new Transform3D();
		t.setTranslation(new Vector3d(x, y, z));
		proxy.setTransform(t);
		// The move counts as done once the node's local-to-world transform equals the proxy's
		// composite transform within 1e-9; t is reused as the output buffer.
		await("placed", () -> {
			proxy.getCompositeTransform(t);
			proxy.getJ3DNode().getLocalToVworld(world);
			return t.epsilonEquals(world, 1e-9);
		});
	}

	/** A shape gets pickable a while after it goes live. */
	static void awaitPickable(NodeProxy proxy, Point3d from, Point3d to) throws InterruptedException
	{
		final PickTool tool = new PickTool(Universe.getLocale());
		tool.setMode(PickInfo.PICK_GEOMETRY);
		tool.setFlags(PickInfo.NODE | PickInfo.CLOSEST_DISTANCE);
		tool.setShapeSegment(from, to);
		await("pickable", () -> {
			final PickInfo info = tool.pickClosest();
			// Passing null as proxy waits for a hit on a node that findProxyNode maps to null,
			// such as a shape added without a proxy.
			return info != null && BradeRenUtility.findProxyNode(info.getNode()) == proxy;
		});
	}

	static Shape3DProxy sphere(float radius, int divisions)
	{
		final Sphere sphere = new Sphere(radius, Sphere.GENERATE_NORMALS, divisions, null);
		final Shape3D shape = sphere.getShape();
		// The shape is removed from the Sphere group before wrapping, because a Java 3D node can
		// have only one parent.
		sphere.removeChild(shape);
		return new Shape3DProxy(shape);
	}

	static CollisionTransformGroup tg(NodeProxy proxy)
	{
		return (CollisionTransformGroup)proxy.getTransformGroup();
	}
}
