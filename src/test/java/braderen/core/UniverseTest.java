/*
 * Each test builds a scene of proxies under the universe, which is shared by all code that uses
 * it, and checks what happens to it. The first test saves a four-root scene to a temporary file,
 * deletes it and loads it back. It then checks the root order, names, parent links and liveness,
 * and that the interpolator targets its loaded child again. The second test covers the
 * single-child limit of a rotation interpolator and how detaching, with and without deletion,
 * spreads through a subtree. The universe and the listener registration are global, so tearDown
 * clears both after every test.
 */
package braderen.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import braderen.event.SceneChangeListener;
import braderen.j3dextensions.RotationInterpolatorExtension;
import braderen.proxy.AmbientLightProxy;
import braderen.proxy.BranchGroupProxy;
import braderen.proxy.NodeProxy;
import braderen.proxy.RotationInterpolatorProxy;
import braderen.proxy.Shape3DProxy;
import braderen.proxy.ViewProxy;

import com.sun.j3d.utils.geometry.ColorCube;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.media.j3d.Alpha;
import javax.vecmath.Vector3d;

import org.junit.After;
import org.junit.Test;

/** Saving, deleting and loading a scene through the proxies. */
public class UniverseTest
{
	/**
	 * Filled by the listener below, which is registered only just before loading, so this list
	 * holds only proxies reported by the load itself.
	 */
	private final List<NodeProxy> liveChanged = new ArrayList<NodeProxy>();

	private final SceneChangeListener listener = new SceneChangeListener()
	{
		public void proxySelection(NodeProxy proxy, boolean selected) { }

		public void sceneChanged(NodeProxy child, NodeProxy parent)
		{
			// Only live children are kept, so the view count checked after loading counts proxies
			// that actually entered the live scene.
			if(child.isLive())
				liveChanged.add(child);
		}
	};

	@After
	public void tearDown()
	{
		// The listener is registered through a static call on NodeProxy, so it would go on hearing
		// later tests unless removed here.
		NodeProxy.removeGlobalSceneChangeListener(listener);
		// Deleting the universe leaves the next test an empty scene; false is passed as this test
		// class passes it everywhere.
		Universe.deleteUniverse(false);
	}

	@Test
	public void savedSceneComesBackLiveWithItsProxies() throws Exception
	{
		// Attach order sets the root order read after loading: view 0, group 1, ambient light 2,
		// interpolator 3.
		ViewProxy.createInstance().attachToRoot();
		final BranchGroupProxy group = BranchGroupProxy.createInstance();
		group.setName("Group of view");
		group.attachChild(ViewProxy.createInstance(), false);
		group.attachToRoot();
		AmbientLightProxy.createInstance().attachToRoot();
		// An Alpha with loop count -1 repeats without end, here over 4000 ms per loop.
		final RotationInterpolatorProxy turning = new RotationInterpolatorProxy(
			new RotationInterpolatorExtension(new Alpha(-1, 4000), null));
		final Shape3DProxy cube = new Shape3DProxy(new ColorCube(0.5));
		cube.setName("Cube");
		turning.attachChild(cube, false);
		turning.setPosition(new Vector3d(1, 2, 3));
		turning.setEnabled(true);
		turning.attachToRoot();

		final File file = File.createTempFile("scene", ".j3d");
		file.deleteOnExit();
		Universe.saveUniverseAsFile(file);
		// Saving must leave the live scene as it was, with all four roots still attached.
		assertEquals("saving keeps the scene", 4, Universe.getRootProxies().size());

		// After deletion there are no roots and no views, and the proxies built above report
		// themselves deleted, so anything found later must come from the file.
		Universe.deleteUniverse(false);
		assertTrue(Universe.getRootProxies().isEmpty());
		assertEquals(0, ViewProxy.getAllViewProxies().length);
		assertTrue(turning.isDeleted() && cube.isDeleted());

		// Registered only now, so the save and delete above add nothing to liveChanged.
		NodeProxy.addGlobalSceneChangeListener(listener);
		Universe.loadUniverseAsFile(file);

		final List<NodeProxy> roots = Universe.getRootProxies();
		assertEquals(4, roots.size());
		// One view is a root and the other sits inside the group, so two views means the nested
		// one was restored too.
		assertEquals(2, ViewProxy.getAllViewProxies().length);
		int views = 0;
		for(NodeProxy proxy : liveChanged)
			views += proxy instanceof ViewProxy ? 1 : 0;
		// Counts only ViewProxy entries among the live notifications, so a nested view that loaded
		// without being reported would leave this at 1.
		assertEquals("both views, root and nested, reach the listeners", 2, views);

		// Index 1 depends on the attach order above; the group keeps its name and its view child,
		// and that child points back to it as parent.
		final NodeProxy loadedGroup = roots.get(1);
		assertEquals("Group of view", loadedGroup.getName());
		assertTrue(loadedGroup.getChildren().get(0) instanceof ViewProxy);
		assertSame(loadedGroup, loadedGroup.getChildren().get(0).getParent());

		// The cast relies on the interpolator having been attached fourth.
		final RotationInterpolatorProxy loadedTurning = (RotationInterpolatorProxy)roots.get(3);
		final NodeProxy loadedCube = loadedTurning.getChildren().get(0);
		assertEquals("Cube", loadedCube.getName());
		assertTrue(loadedTurning.isLive() && loadedTurning.isEnabled());
		assertEquals(new Vector3d(1, 2, 3), loadedTurning.getPosition());
		// The loaded interpolator must target the transform group of the loaded cube, not one from
		// the deleted scene, or the cube would not turn.
		assertSame("the interpolator drives its loaded child",
			loadedCube.getTransformGroup(), loadedTurning.getJ3DNode().getTarget());
	}

	/**
	 * Checks the attach and detach rules on an interpolator carrying a cube inside a root group.
	 */
	@Test
	public void attachRulesRefuseAndDeleteCascades()
	{
		final RotationInterpolatorProxy turning = new RotationInterpolatorProxy(
			new RotationInterpolatorExtension(new Alpha(-1, 4000), null));
		turning.attachChild(new Shape3DProxy(new ColorCube(0.5)), false);
		// A second child must be refused with IllegalArgumentException, and the refused attach
		// must leave the one existing child in place.
		try
		{
			turning.attachChild(new Shape3DProxy(new ColorCube(0.5)), false);
			throw new AssertionError("a behaviour holds one child");
		}
		catch(IllegalArgumentException expected)
		{
			assertEquals(1, turning.getNumChildren());
		}

		final BranchGroupProxy group = BranchGroupProxy.createInstance();
		group.attachChild(turning, false);
		group.attachToRoot();
		final NodeProxy cube = turning.getChildren().get(0);
		assertTrue(cube.isLive());
		assertSame(group, cube.getRootParent());

		// Detaching with false as the first argument gives back the former parent and leaves the
		// proxy neither live nor deleted, so it can be attached again below.
		assertSame("detach returns the former parent", group, turning.detach(false, false));
		assertFalse(turning.isLive() || turning.isDeleted());
		assertEquals(0, group.getNumChildren());

		group.attachChild(turning, false);
		// Detaching with true as the first argument deletes the whole subtree, so the interpolator
		// and its cube end deleted along with the group.
		group.detach(true, false);
		assertTrue(cube.isDeleted() && turning.isDeleted() && group.isDeleted());
		assertFalse(group.isLive());
	}
}
