/*
 * Tests copying and optimizing proxies. The copy test builds a live group holding a rotation
 * interpolator around a cube and an ambient light, then copies the interpolator. It checks that
 * the copy is a detached root with new child proxies wired to its own Java 3D nodes, while the
 * original stays live in place; a background holding a shape is checked the same way. The optimize
 * test saves a scene to a temporary file and reloads it. It then shows it in a frame, optimizes
 * every root, and polls for up to 15 seconds until the interpolator changes the cube's transform.
 */
package braderen.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import braderen.core.Universe;
import braderen.j3dextensions.RotationInterpolatorExtension;

import com.sun.j3d.utils.geometry.ColorCube;

import java.io.File;

import javax.media.j3d.Alpha;
import javax.media.j3d.Background;
import javax.media.j3d.Geometry;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.swing.JFrame;
import javax.vecmath.Vector3d;

import org.junit.After;
import org.junit.Test;

/** Copying and optimizing proxies of a live scene. */
public class NodeProxyTest
{
	/**
	 * Only the optimize test opens a frame; tearDown disposes it when it is set.
	 */
	private JFrame frame;

	@After
	public void tearDown()
	{
		if(frame != null)
			frame.dispose();
		Universe.deleteUniverse(false);
	}

	private static RotationInterpolatorProxy turningCube()
	{
		// An Alpha with loop count -1 repeats indefinitely with a two-second period, so the cube
		// keeps turning throughout the test.
		final RotationInterpolatorProxy turning = new RotationInterpolatorProxy(
			new RotationInterpolatorExtension(new Alpha(-1, 2000), null));
		turning.attachChild(new Shape3DProxy(new ColorCube(0.5)), false);
		turning.setEnabled(true);
		return turning;
	}

	@Test
	public void copyOfALiveSubtreeHasNewProxiesAndLeavesTheOriginalInPlace()
	{
		final BranchGroupProxy group = BranchGroupProxy.createInstance();
		final RotationInterpolatorProxy turning = turningCube();
		turning.setPosition(new Vector3d(1, 2, 3));
		group.attachChild(turning, false);
		group.attachChild(AmbientLightProxy.createInstance(), false);
		group.attachToRoot();

		final RotationInterpolatorProxy copy = (RotationInterpolatorProxy)turning.copy();
		// The copy must be not live and must be a root.
		assertFalse(copy.isLive() || !copy.isRoot());
		assertEquals(new Vector3d(1, 2, 3), copy.getPosition());
		final NodeProxy cube = copy.getChildren().get(0);
		assertNotSame(turning.getChildren().get(0), cube);
		assertSame(copy, cube.getParent());
		assertSame("the copy drives its own child", cube.getTransformGroup(), copy.getJ3DNode().getTarget());
		assertTrue(turning.isLive() && turning.isEnabled());
		// The original's branch group is still the first child of the group's transform group, so
		// copying a live node left it attached.
		assertSame("the original keeps its place", turning.getBranchGroup(), group.getTransformGroup().getChild(0));

		final BackgroundProxy background = BackgroundProxy.createInstance();
		background.attachChild(new Shape3DProxy(new ColorCube(0.5)), false);
		final BackgroundProxy backCopy = (BackgroundProxy)background.copy();
		final NodeProxy inside = backCopy.getChildren().get(0);
		assertNotSame(background.getChildren().get(0), inside);
		assertSame(backCopy, inside.getParent());
		// A background's geometry is a branch group, and the copy's first geometry child must be
		// the new child's branch group.
		assertSame(inside.getBranchGroup(), backCopy.getJ3DNode().getGeometry().getChild(0));
	}

	@Test
	public void optimizedLoadedSceneKeepsPlayingWithCapabilitiesCleared() throws Exception
	{
		ViewProxy.createInstance().attachToRoot();
		// Two roots share one geometry, as spheres of one size do.
		final Geometry shared = new ColorCube(0.4).getGeometry();
		new Shape3DProxy(new Shape3D(shared)).attachToRoot();
		new Shape3DProxy(new Shape3D(shared)).attachToRoot();
		turningCube().attachToRoot();
		BackgroundProxy.createInstance().attachToRoot();
		Text2DProxy.createInstance().attachToRoot();
		final File file = File.createTempFile("optimize", ".j3d");
		file.deleteOnExit();
		Universe.saveUniverseAsFile(file);
		Universe.deleteUniverse(false);
		// The indexes below count the reloaded roots in attach order: view 0, the two shapes 1 and
		// 2, interpolator 3, background 4.
		Universe.loadUniverseAsFile(file);
		// Showing the view's canvas in a visible frame lets the reloaded scene render while
		// optimized.
		frame = new JFrame();
		frame.add(ViewProxy.getAllViewProxies()[0].getCanvas3D());
		frame.setSize(200, 200);
		frame.setVisible(true);

		for(NodeProxy root : Universe.getRootProxies())
			root.optimize();
		final NodeProxy turning = Universe.getRootProxies().get(3);
		final Shape3DProxy cube = (Shape3DProxy)turning.getChildren().get(0);
		final BackgroundProxy background = (BackgroundProxy)Universe.getRootProxies().get(4);
		assertTrue(cube.isOptimized() && background.isOptimized() && cube.isLive() && turning.isEnabled());
		// Optimizing must clear write capabilities, checked here on the cube's appearance and the
		// background's colour.
		assertFalse(cube.getJ3DNode().getCapability(Shape3D.ALLOW_APPEARANCE_WRITE));
		assertFalse(background.getJ3DNode().getCapability(Background.ALLOW_COLOR_WRITE));

		final Transform3D start = new Transform3D();
		final Transform3D now = new Transform3D();
		cube.getTransform(start);
		final long end = System.currentTimeMillis() + 15000;
		// Polls every 50 ms until the cube's transform differs from the start or 15 seconds pass.
		do
		{
			Thread.sleep(50);
			cube.getTransform(now);
		}
		while(now.equals(start) && System.currentTimeMillis() < end);
		assertFalse("the interpolator still turns the cube", now.equals(start));
	}
}
