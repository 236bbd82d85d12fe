/*
 * These tests run a clone factory in the player's window. The factory's child is a physics group
 * carrying a cube that drifts along -z. They check that enabling creates clones at the set rate up
 * to the maximum and removes them after their lifespan, while the original child stays hidden and
 * unmoved. They also cover the enabling and attach rules, trigger links between factories and
 * their parents, and saving, which writes the factory without its clones. play opens the player
 * before building the scene, and clones reads the live clones straight from the factory's Java 3D
 * transform group.
 */
package braderen.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import braderen.core.Universe;
import braderen.j3dextensions.InertialPhysics;
import braderen.j3dextensions.KeyStrokeTrigger;
import braderen.player.J3DWBPlayer;

import com.sun.j3d.utils.geometry.ColorCube;
import com.sun.j3d.utils.scenegraph.io.SceneGraphFileReader;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.Group;
import javax.media.j3d.Switch;
import javax.swing.SwingUtilities;
import javax.vecmath.Vector3d;

import org.junit.After;
import org.junit.Test;

/** The clone factory's jobs, played live in the player's window. */
public class CloneFactoryProxyTest
{
	private J3DWBPlayer player;
	private final LoggedMessages log = new LoggedMessages();

	@After
	public void tearDown()
	{
		log.close();
		if(player != null)
		{
			NodeProxy.removeGlobalSceneChangeListener(player);
			player.dispose();
		}
		Universe.deleteUniverse(false);
	}

	/** A factory whose child is a small cube moving off under enabled physics. */
	static CloneFactoryProxy factory(long rate, int max, long life)
	{
		// The rate is in milliseconds per clone and the lifespan in milliseconds, going by how the
		// tests time them below.
		final CloneFactoryProxy factory = CloneFactoryProxy.createInstance();
		factory.setMillisPerClone(rate);
		factory.setMaxClones(max);
		factory.setLifespan(life);
		final InertialPhysicsProxy physics = new InertialPhysicsProxy(new InertialPhysics());
		final Shape3DProxy cube = new Shape3DProxy(new ColorCube(0.2));
		cube.setInertialVector(new Vector3d(0, 0, -2));
		physics.attachChild(cube, false);
		physics.setEnabled(true);
		factory.attachChild(physics, false);
		return factory;
	}

	private CloneFactoryProxy play(CloneFactoryProxy factory) throws Exception
	{
		SwingUtilities.invokeAndWait(() -> player = new J3DWBPlayer());
		ViewProxy.createInstance().attachToRoot();
		factory.attachToRoot();
		return factory;
	}

	/** The live clones, oldest first. */
	static List<NodeProxy> clones(CloneFactoryProxy factory)
	{
		final List<NodeProxy> clones = new ArrayList<NodeProxy>();
		// A third child of the transform group holds the clones, and each clone's user data is its
		// proxy. With fewer than three children there are no clones and the list comes back empty.
		final Group tg = factory.getTransformGroup();
		for(int i = 0; tg.numChildren() > 2 && i < ((Group)tg.getChild(2)).numChildren(); i++)
			clones.add((NodeProxy)((Group)tg.getChild(2)).getChild(i).getUserData());
		return clones;
	}

	@Test
	public void enabledFactoryClonesItsHiddenChildAndEachCloneMovesOff() throws Exception
	{
		// With a 60 s lifespan no clone expires during the test, so the count settles at the
		// maximum of 3.
		final CloneFactoryProxy factory = play(factory(100, 3, 60000));
		factory.setEnabled(true);
		LiveScene.await("three clones", () -> clones(factory).size() == 3);
		final NodeProxy clone = clones(factory).get(0);
		assertTrue(clone instanceof InertialPhysicsProxy && clone.isEnabled());
		final NodeProxy cube = clone.getChildren().get(0);
		final double z = cube.getPosition().z;
		// The cube drifts at 2 units per second, so z above -2 shows the first step moved it by
		// less than a whole second's worth.
		assertTrue("no leap at the first step: " + z, z > -2);
		LiveScene.await("the clone's cube moves off", () -> cube.getPosition().z < z - 0.1);
		// The original child, which the clones are copied from, must stay at z 0.
		assertEquals("the child stays as it was", 0, factory.getChildren().get(0).getChildren().get(0).getPosition().z, 0);
		// The original child is hidden by a switch showing no child, which holds the child's
		// branch group at index 0.
		final Switch hider = factory.getJ3DNode().getSwitch();
		assertEquals(Switch.CHILD_NONE, hider.getWhichChild());
		assertSame(factory.getChildren().get(0).getBranchGroup(), hider.getChild(0));
	}

	@Test
	public void clonesLeaveInTurningDirectionsUntilTheFactoryIsDisabled() throws Exception
	{
		final CloneFactoryProxy factory = play(factory(200, 10, 60000));
		factory.setEnabled(true);
		final RotationInterpolatorProxy rotation = factory.getRotationInterpolatorProxy();
		assertTrue("the rotation starts with the factory", rotation.isEnabled());
		LiveScene.await("two clones", () -> clones(factory).size() >= 2);
		// The first two clones differ in rotation because the factory's rotation interpolator
		// keeps turning between clones.
		assertNotEquals(clones(factory).get(0).getRotation(), clones(factory).get(1).getRotation());

		factory.setEnabled(false);
		assertFalse(rotation.isEnabled());
		// Gives any clone already under way time to appear before the count is taken, so the later
		// comparison tests only for new ones.
		Thread.sleep(100);
		final int count = clones(factory).size();
		final Object turn = rotation.getRotation();
		Thread.sleep(500);
		assertEquals("no new clones", count, clones(factory).size());
		assertEquals("the rotation stops", turn, rotation.getRotation());
	}

	@Test
	public void enablingWithoutChildIsRefusedAndBackgroundsAndFactoriesDoNotMix()
	{
		log.listen();
		final CloneFactoryProxy empty = CloneFactoryProxy.createInstance();
		// With no child, enabling is refused: the factory stays disabled and logs its name
		// followed by the refusal text.
		empty.setEnabled(true);
		assertFalse(empty.isEnabled());
		assertEquals(empty.getName() + BehaviorProxy.REQUIRES_CHILD_NODE_TO_ENABLE, log.messages().get(0));

		final BackgroundProxy background = BackgroundProxy.createInstance();
		background.attachToRoot();
		// Both directions must throw IllegalArgumentException: a background taking a factory, and
		// a factory taking a background.
		for(NodeProxy[] pair : new NodeProxy[][] { { background, empty }, { empty, BackgroundProxy.createInstance() } })
		{
			try
			{
				pair[0].attachChild(pair[1], false);
				throw new AssertionError(pair[0] + " took " + pair[1]);
			}
			catch(IllegalArgumentException expected)
			{
				assertEquals(0, pair[0].getNumChildren());
			}
		}
		assertTrue("the refusing background stays in the scene", background.isLive());
	}

	@Test
	public void triggeredFactoryFollowsItsTriggerAndTriggersItsParent()
	{
		final KeyStrokeTriggerProxy key = new KeyStrokeTriggerProxy(new KeyStrokeTrigger());
		final CloneFactoryProxy factory = factory(100, 3, 1000);
		key.attachChild(factory, false);
		key.keyStateChanged(true);
		assertTrue(factory.isEnabled() && factory.getRotationInterpolatorProxy().isEnabled());
		key.keyStateChanged(false);
		// The key trigger toggles, so its release changes nothing and the second press turns both
		// the factory and its rotation off.
		assertTrue("a toggle ignores the release", factory.isEnabled());
		key.keyStateChanged(true);
		assertFalse(factory.isEnabled() || factory.getRotationInterpolatorProxy().isEnabled());

		final BranchGroupProxy parent = BranchGroupProxy.createInstance();
		parent.setTriggeredByChild(true);
		parent.setEnabled(false);
		final CloneFactoryProxy child = factory(100, 3, 1000);
		child.setTriggerParent(true);
		parent.attachChild(child, false);
		child.setEnabled(true);
		assertTrue(parent.isEnabled());
		child.setEnabled(false);
		assertFalse(parent.isEnabled());
		parent.setTriggeredAsToggle(true);
		child.setTriggeredByParent(true);
		// The parent is a disabled toggle, so it ends enabled only if it was triggered an odd
		// number of times, which here means once.
		child.parentTriggered(true);
		assertTrue("a triggered factory tells its parent once", parent.isEnabled());
	}

	@Test
	public void savingLeavesClonesOutAndTheLoadedFactoryClonesAgainUntilReset() throws Exception
	{
		// Rate 100 ms, at most 3 clones, 60 s lifespan, so three clones are live when the file is
		// written.
		final CloneFactoryProxy factory = play(factory(100, 3, 60000));
		factory.setEnabled(true);
		LiveScene.await("clones", () -> clones(factory).size() == 3);
		final File file = File.createTempFile("factory", ".j3d");
		file.deleteOnExit();
		Universe.saveUniverseAsFile(file);
		assertEquals("the live clones stay", 3, clones(factory).size());
		final SceneGraphFileReader reader = new SceneGraphFileReader(file);
		// Branch graph 1 is the factory, since the view was attached first. Its first child holds
		// two children, not the three seen while clones exist.
		final BranchGroup saved = reader.readAllBranchGraphs()[1];
		reader.close();
		assertEquals("no clones in the file", 2, ((Group)saved.getChild(0)).numChildren());

		// Opened in a new window, where the loaded view's canvas takes the centre.
		tearDown();
		// A new player window opens after tearDown has disposed the old one and deleted the
		// universe.
		SwingUtilities.invokeAndWait(() -> player = new J3DWBPlayer());
		Universe.loadUniverseAsFile(file);
		final CloneFactoryProxy loaded = (CloneFactoryProxy)Universe.getRootProxies().get(1);
		assertEquals(100, loaded.getMillisPerClone());
		assertEquals(3, loaded.getMaxClones());
		assertEquals(60000, loaded.getLifespan());
		assertTrue(loaded.getChildren().get(0) instanceof InertialPhysicsProxy);
		final RotationInterpolatorProxy rotation = loaded.getRotationInterpolatorProxy();
		// After loading, the rotation sits at index 1 of the factory's branch group and again
		// targets its own transform group.
		assertSame(loaded.getBranchGroup().getChild(1), rotation.getBranchGroup());
		assertSame(rotation.getTransformGroup(), rotation.getJ3DNode().getTarget());
		LiveScene.await("the loaded factory clones", () -> clones(loaded).size() == 3);

		final List<NodeProxy> before = clones(loaded);
		// reset deletes every clone that existed before it and leaves none of them among the
		// factory's clones.
		loaded.reset();
		for(NodeProxy clone : before)
			assertTrue(clone.isDeleted() && !clones(loaded).contains(clone));
	}

	@Test
	public void clonesComeAtTheRateUpToTheMaximumAndGoAfterTheirLifeSpan() throws Exception
	{
		final CloneFactoryProxy factory = play(factory(150, 3, 1000));
		// An identity-based set, so each clone proxy is counted as born once, at the first poll
		// that sees it.
		final Set<NodeProxy> seen = Collections.newSetFromMap(new IdentityHashMap<NodeProxy, Boolean>());
		final List<Long> born = new ArrayList<Long>();
		NodeProxy first = null;
		long life = -1;
		int most = 0;
		factory.setEnabled(true);
		// Polls every 5 ms for up to 15 s and stops once the first clone is gone. Its life is
		// measured from its first sighting.
		for(long end = System.currentTimeMillis() + 15000; life < 0 && System.currentTimeMillis() < end; Thread.sleep(5))
		{
			final long now = System.currentTimeMillis();
			final List<NodeProxy> clones = clones(factory);
			most = Math.max(most, clones.size());
			for(NodeProxy clone : clones)
			{
				if(seen.add(clone))
					born.add(now);
			}
			if(first == null && !clones.isEmpty())
				first = clones.get(0);
			if(first != null && !clones.contains(first))
				life = now - born.get(0);
		}
		// The lifespan of 1000 ms may show up to 600 ms late because of polling and frame timing.
		assertTrue("life span " + life, life >= 950 && life <= 1600);
		assertEquals("the maximum", 3, most);
		for(int i = 1; i < 3; i++)
		{
			final long interval = born.get(i) - born.get(i - 1);
			assertTrue("rate " + interval, interval >= 100 && interval <= 500);
		}
		// The loop ends when the first clone goes, so a full factory can have added at most one
		// clone by then, four births in all.
		assertTrue("a full factory waits for a clone to go", born.size() <= 4);
	}
}
