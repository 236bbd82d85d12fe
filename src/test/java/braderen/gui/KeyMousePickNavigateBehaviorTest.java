/*
 * Each test drives the navigate behaviour of a view whose canvas is shown in a JFrame, by calling
 * its listener methods directly or by dispatching events to the canvas, then waits for the scene
 * to change. The test class is its own scene listener, and it also adds a filter to the braderen
 * logger. Both append to heard, so selection changes and log messages can be polled for from the
 * test thread. show must run before key, press or drag, because those use the canvas and nav
 * fields it sets. step measures how far a proxy moved after an event, and tearDown undoes the
 * listener, the filter, the universe and the window.
 */
package braderen.gui;

import static braderen.gui.KeyMousePickNavigateBehavior.MOUSE_MODE_NAVIGATE;
import static braderen.gui.KeyMousePickNavigateBehavior.MOUSE_MODE_PICK_NAVIGATE;
import static braderen.gui.KeyMousePickNavigateBehavior.MOUSE_MODE_PICK_RESHAPE;
import static braderen.gui.KeyMousePickNavigateBehavior.MOUSE_MODE_PICK_SCALE;
import static java.awt.event.KeyEvent.VK_DOWN;
import static java.awt.event.KeyEvent.VK_LEFT;
import static java.awt.event.KeyEvent.VK_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import braderen.core.BradeRenConstants;
import braderen.core.Universe;
import braderen.event.SceneChangeListener;
import braderen.proxy.BranchGroupProxy;
import braderen.proxy.InertialPhysicsProxy;
import braderen.proxy.NodeProxy;
import braderen.proxy.Shape3DProxy;
import braderen.proxy.ViewProxy;

import com.sun.j3d.utils.geometry.ColorCube;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.logging.Logger;

import javax.media.j3d.GeometryArray;
import javax.media.j3d.Transform3D;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.junit.After;
import org.junit.Test;

/** The navigate behaviour of a shown view, driven through its canvas listener methods. */
public class KeyMousePickNavigateBehaviorTest implements SceneChangeListener
{
	private JFrame frame;
	private Canvas3DExtension canvas;
	private KeyMousePickNavigateBehavior nav;
	/**
	 * Appended to by listener and logger callbacks that can run off the test thread while waitFor
	 * reads it, so a copy-on-write list is used.
	 */
	private final List<String> heard = new CopyOnWriteArrayList<String>();

	public void proxySelection(NodeProxy proxy, boolean selected)
	{
		heard.add(proxy.getName() + " " + selected);
	}

	public void sceneChanged(NodeProxy child, NodeProxy parent) { }

	@After
	public void tearDown() throws Exception
	{
		NodeProxy.removeGlobalSceneChangeListener(this);
		// Removes the filter set in show; that filter returns the result of List.add, which is
		// always true, so no record was ever held back.
		Logger.getLogger("braderen").setFilter(null);
		Universe.deleteUniverse(false);
		if(frame != null)
			SwingUtilities.invokeAndWait(frame::dispose);
	}

	/**
	 * Checks the condition every 20 ms and fails the test once 15 seconds have passed without it
	 * holding.
	 */
	private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException
	{
		for(long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean(); Thread.sleep(20))
			if(System.currentTimeMillis() > end)
				fail("timed out: " + what);
	}

	/** Shows the view's canvas as the player does and finds the behaviour listening to it. */
	private void show(ViewProxy view) throws Exception
	{
		canvas = view.getCanvas3D();
		SwingUtilities.invokeAndWait(() -> {
			frame = new JFrame();
			canvas.setSize(400, 300);
			frame.add(canvas);
			frame.pack();
			frame.setVisible(true);
		});
		// A nonzero frame average shows the canvas has rendered, and a key listener shows the
		// behaviour has attached to it; only then can nav be found.
		waitFor("frames", () -> canvas.getLastFrameDurationAvg() > 0 && canvas.getKeyListeners().length > 0);
		NodeProxy.addGlobalSceneChangeListener(this);
		// Every message logged under braderen is added to heard, for example the one that reports
		// a pick that hit nothing.
		Logger.getLogger("braderen").setFilter(record -> heard.add(record.getMessage()));
		for(KeyListener l : canvas.getKeyListeners())
			if(l instanceof KeyMousePickNavigateBehavior)
				nav = (KeyMousePickNavigateBehavior)l;
	}

	/** Saves the roots, loads them back and shows the loaded view. */
	private ViewProxy load(NodeProxy... roots) throws Exception
	{
		// The view is looked up again after loading because the proxies passed in are deleted with
		// the universe.
		for(NodeProxy root : roots)
			root.attachToRoot();
		final File file = File.createTempFile("nav", ".j3d");
		file.deleteOnExit();
		Universe.saveUniverseAsFile(file);
		Universe.deleteUniverse(false);
		Universe.loadUniverseAsFile(file);
		show(ViewProxy.getAllViewProxies()[0]);
		return ViewProxy.getAllViewProxies()[0];
	}

	private static ViewProxy rootView()
	{
		final ViewProxy view = ViewProxy.createInstance();
		view.attachToRoot();
		return view;
	}

	private static Shape3DProxy cube(String name, double x)
	{
		final Shape3DProxy cube = new Shape3DProxy(new ColorCube(0.5));
		cube.setName(name);
		cube.setPosition(new Vector3d(x, 1.68, 0));
		return cube;
	}

	private static Transform3D transform(NodeProxy proxy)
	{
		final Transform3D t = new Transform3D();
		proxy.getTransform(t);
		return t;
	}

	/** Hands the event over, waits until the proxy moved and returns the move. */
	private static Vector3d step(NodeProxy moved, Runnable event) throws InterruptedException
	{
		// Returns the new position minus the old. For example, a start z of 10 and an end z of 9.9
		// give z -0.1: sub gives 0.1, and negate flips it.
		final Vector3d move = moved.getPosition();
		final Transform3D start = transform(moved);
		event.run();
		// The whole transform is compared, so a step that only rotates, such as turning left,
		// still ends the wait.
		waitFor("a move", () -> !transform(moved).equals(start));
		move.sub(moved.getPosition());
		move.negate();
		return move;
	}

	private void key(long when, int modifiers, int code)
	{
		nav.keyPressed(new KeyEvent(canvas, KeyEvent.KEY_PRESSED, when, modifiers, code, KeyEvent.CHAR_UNDEFINED));
	}

	private MouseEvent mouse(int id, int x, int y, int button)
	{
		// Button 0 stands for a drag with no button mask; any other button gets its AWT mask. The
		// click count is 1.
		return new MouseEvent(canvas, id, 0, button == 0 ? 0 : InputEvent.getMaskForButton(button), x, y, 1,
			false, button);
	}

	private void press(int x, int y, int button)
	{
		nav.mousePressed(mouse(MouseEvent.MOUSE_PRESSED, x, y, button));
	}

	private void drag(int x, int y)
	{
		nav.mouseDragged(mouse(MouseEvent.MOUSE_DRAGGED, x, y, 0));
	}

	/**
	 * Applies the view's rotation to -z, the direction a Java 3D view looks along before it is
	 * rotated.
	 */
	private static Vector3d forward(ViewProxy view)
	{
		final Vector3d forward = new Vector3d(0, 0, -1);
		view.getRotation().transform(forward);
		return forward;
	}

	@Test
	public void dragMovesTheViewTillReleasedAndAHeldKeySpeedsUp() throws Exception
	{
		final ViewProxy view = rootView();
		show(view);
		press(200, 150, 1);
		drag(200, 100);
		waitFor("forward while held", () -> view.getPosition().z < 9.9);
		nav.mouseReleased(mouse(MouseEvent.MOUSE_RELEASED, 200, 100, 1));
		// Once the release is handled the behaviour waits for events again, not for frames.
		final Vector3d[] last = { view.getPosition() };
		// Each poll sleeps 300 ms and compares against the previous sample, so the wait ends only
		// when two samples 300 ms apart are equal.
		waitFor("the drag stops", () -> {
			try { Thread.sleep(300); } catch(InterruptedException e) { }
			final boolean still = last[0].equals(view.getPosition());
			last[0] = view.getPosition();
			return still;
		});
		// Sends the view home and checks it stays there, which fails if the released drag were
		// still moving it.
		view.goHome();
		Thread.sleep(200);
		assertTrue("stopped", view.getPosition().epsilonEquals(ViewProxy.VECTOR_HOME, 1e-9));

		// With the renderer stopped, the frame average read next no longer changes, so the
		// expected step lengths can be computed from it.
		canvas.stopRenderer();
		final double seconds = canvas.getLastFrameDurationAvg() / 1e9;
		// Presses 50 ms apart count up; after a 150 ms gap the count starts again.
		final long[] when = { 1000, 1050, 1100, 1250 };
		final int[] count = { 1, 2, 3, 1 };
		// Each Up press moves z by -0.1 times the frame seconds times the press count. For
		// example, the third quick press at 1100 moves it by -0.3 times the seconds.
		for(int i = 0; i < when.length; i++)
		{
			final long w = when[i];
			assertEquals(-0.1 * seconds * count[i], step(view, () -> key(w, 0, VK_UP)).z, 1e-12);
		}
		// Alt with Up moves the view up by one unscaled step instead of forward.
		assertEquals("slides up", 0.1 * seconds,
			step(view, () -> key(2000, InputEvent.ALT_DOWN_MASK, VK_UP)).y, 1e-12);
		step(view, () -> key(3000, 0, VK_LEFT));
		// Turning left by an angle a turns the forward vector (0, 0, -1) so that its x becomes
		// -sin(a), here with a = 0.01 times the frame seconds.
		assertEquals("turns left", -Math.sin(0.01 * seconds), forward(view).x, 1e-12);
		step(view, () -> key(4000, InputEvent.CTRL_DOWN_MASK, VK_DOWN));
		assertTrue("tilts down", forward(view).y < 0);
	}

	@Test
	public void aDisabledBehaviourStopsListeningAndListensAgainWhenEnabled() throws Exception
	{
		final ViewProxy view = rootView();
		show(view);
		// Disabling must take nav off both the key and mouse-motion listener lists of the canvas.
		nav.setEnable(false);
		assertFalse(Arrays.asList(canvas.getKeyListeners()).contains(nav)
			|| Arrays.asList(canvas.getMouseMotionListeners()).contains(nav));
		nav.setEnable(true);
		// Dispatching through the canvas rather than calling nav checks that enabling put the
		// behaviour back on the canvas.
		assertTrue(step(view, () -> canvas.dispatchEvent(
			new KeyEvent(canvas, KeyEvent.KEY_PRESSED, 1000, 0, VK_UP, KeyEvent.CHAR_UNDEFINED))).z < 0);
	}

	@Test
	public void idleTimeBetweenFramesIsNoPartOfTheFrameDuration() throws Exception
	{
		final ViewProxy view = rootView();
		show(view);
		// Nothing changes in the scene, so nothing is drawn for a while; then one move is drawn.
		Thread.sleep(1500);
		// Read after a second and a half with nothing drawn, so the next frame is the first after
		// a long idle gap.
		final long before = canvas.getLastFrameDurationAvg();
		view.setPosition(new Vector3d(0, 1, 5));
		waitFor("a frame", () -> canvas.getLastFrameDurationAvg() != before);
		// 100000000 ns is 0.1 s, far below the 1.5 s idle gap, so the gap cannot have been counted
		// in the frame time.
		assertTrue(canvas.getLastFrameDurationAvg() < 100000000L);
	}

	@Test
	public void autoModeClickSelectsDragMovesMissDeselectsAndRootOnlyPicksTheGroup() throws Exception
	{
		// The auto mouse mode is set before saving, so the test also checks that the setting
		// survives a load.
		final ViewProxy saved = ViewProxy.createInstance();
		saved.setAutoMouseMode(true);
		final BranchGroupProxy group = BranchGroupProxy.createInstance();
		group.attachChild(cube("Inner", 2), false);
		// Root order after loading is view 0, cube 1, group 2, which is why the cube is read at
		// index 1.
		final ViewProxy view = load(saved, cube("Cube", 0), group);
		final NodeProxy cube = Universe.getRootProxies().get(1);

		// The centre of the 400 by 300 canvas hits the cube at x 0, which selects it and switches
		// to pick-navigate mode.
		press(200, 150, 1);
		waitFor("selected", () -> heard.contains("Cube true"));
		assertEquals(MOUSE_MODE_PICK_NAVIGATE, view.getMouseKeyboardMode());
		assertTrue("drag up pushes it away", step(cube, () -> drag(200, 140)).z < 0);

		// A corner click hits nothing, which logs a message, deselects the cube and returns to
		// plain navigate mode.
		press(5, 5, 1);
		waitFor("missed", () -> heard.contains("No selectable node") && heard.contains("Cube false"));
		assertEquals(MOUSE_MODE_NAVIGATE, view.getMouseKeyboardMode());

		// Near the right edge the click lands on the inner cube at x 2, but with pick-root-only
		// the selection goes to its root group.
		view.setPickRootOnly(true);
		press(297, 150, 1);
		waitFor("the group picked", () -> heard.contains("Group true"));
	}

	@Test
	public void savedOrbitCirclesTheOriginAtItsDistance() throws Exception
	{
		final ViewProxy saved = ViewProxy.createInstance();
		saved.setOrbit(true);
		final ViewProxy view = load(saved);
		// Distance of the loaded view from the origin, which orbiting must keep.
		final double distance = new Point3d(view.getPosition()).distance(BradeRenConstants.ORIGIN);
		// The middle button stands for Alt, which gives the Ctrl moves.
		press(200, 150, 2);
		drag(260, 150);
		waitFor("circled", () -> view.getPosition().x > 1);
		nav.mouseReleased(mouse(MouseEvent.MOUSE_RELEASED, 260, 150, 2));
		assertEquals(distance, new Point3d(view.getPosition()).distance(BradeRenConstants.ORIGIN), 1e-6);
	}

	@Test
	public void inertialParentPushesTheViewWhichKeepsDrifting() throws Exception
	{
		final InertialPhysicsProxy physics = (InertialPhysicsProxy)InertialPhysicsProxy.createInstance();
		final ViewProxy view = ViewProxy.createInstance();
		physics.attachChild(view, false);
		physics.setEnabled(true);
		physics.attachToRoot();
		show(view);
		// The key is sent to the behaviour while the view sits under enabled physics, so the move
		// should become an inertial push.
		key(1000, 0, VK_UP);
		final Vector3d push = new Vector3d();
		waitFor("pushed", () -> {
			view.getInertialVector(push);
			return push.z < 0 && view.getPosition().z < 10;
		});
		final double z = view.getPosition().z;
		// Further decrease in z after the push shows the view keeps moving without any new input.
		waitFor("still drifting", () -> view.getPosition().z < z);
	}

	@Test
	public void navigateParentMovesTheParentAndIsRefusedAtTheRoot() throws Exception
	{
		try
		{
			// A root view has no parent proxy, so setting navigate-parent must throw
			// IllegalStateException.
			rootView().setNavigateParent(true);
			fail("a root view has no parent to navigate");
		}
		catch(IllegalStateException expected) { }
		final BranchGroupProxy carrier = BranchGroupProxy.createInstance();
		final ViewProxy view = ViewProxy.createInstance();
		carrier.attachChild(view, false);
		carrier.attachToRoot();
		// Set after the carrier is attached, since the view needs a parent for this.
		view.setNavigateParent(true);
		show(view);
		final Transform3D own = transform(view);
		assertTrue(step(carrier, () -> key(1000, 0, VK_UP)).z < 0);
		// The view's own transform stays as it was because the key moved the carrier.
		assertEquals(own, transform(view));
	}

	@Test
	public void viewpointsLookAtAndModesActOnTheView() throws Exception
	{
		final ViewProxy view = rootView();
		final double h = 1.68f;
		// North, south, west, east and from above, at the same distance, facing the origin.
		final double[][] places = { { 0, h, 10 }, { 0, h, -10 }, { 10, h, 0 }, { -10, h, 0 }, { 0, 10, 0 } };
		// The loop uses each viewpoint constant as an index into places, so it relies on these
		// constants running from north to aerial without gaps.
		for(byte i = BradeRenConstants.VIEWPOINT_NORTH; i <= BradeRenConstants.VIEWPOINT_ARIAL; i++)
		{
			view.lookAt(i);
			final Vector3d facing = new Vector3d(places[i]);
			assertTrue("at " + i, view.getPosition().epsilonEquals(facing, 1e-5));
			// The forward direction is the position with x and z negated, which points back at the
			// origin. From above, the view looks straight down along -10 in y.
			facing.set(-facing.x, i == BradeRenConstants.VIEWPOINT_ARIAL ? -10 : 0, -facing.z);
			facing.normalize();
			assertTrue("facing in " + i, forward(view).epsilonEquals(facing, 1e-5));
		}
		view.goHome();
		view.lookAt(cube("Target", 3));
		// The expected direction has no y part, so the view at home and the target cube are taken
		// to be at the same height.
		final Vector3d toTarget = new Vector3d(3, 0, -10);
		toTarget.normalize();
		assertTrue(forward(view).epsilonEquals(toTarget, 1e-5));

		// Every mode from pick-reshape down to navigate is accepted and read back unchanged.
		for(int mode = MOUSE_MODE_PICK_RESHAPE; mode >= MOUSE_MODE_NAVIGATE; mode--)
		{
			view.setMouseKeyboardMode(mode);
			assertEquals(mode, view.getMouseKeyboardMode());
		}
		// Values just outside the accepted range must throw IllegalArgumentException.
		for(int bad : new int[] { -1, 7 })
		{
			try
			{
				view.setMouseKeyboardMode(bad);
				fail("mode " + bad);
			}
			catch(IllegalArgumentException expected) { }
		}
	}

	@Test
	public void scaleModeMapsDragsToPositiveFactorsAndReshapeMovesAVertex() throws Exception
	{
		final ViewProxy view = rootView();
		final Shape3DProxy cube = cube("Cube", 0);
		// Coordinate writes are allowed before the cube goes live, since reshaping has to change
		// its vertices afterwards.
		final GeometryArray geometry = (GeometryArray)cube.getJ3DNode().getGeometry();
		geometry.setCapability(GeometryArray.ALLOW_COORDINATE_WRITE);
		cube.attachToRoot();
		show(view);
		view.setMouseKeyboardMode(MOUSE_MODE_PICK_SCALE);
		press(200, 150, 1);
		waitFor("selected", () -> heard.contains("Cube true"));
		// d pixels to the left scale x by 1 + d, d to the right by 1 / d from one pixel on.
		final int[] x = { 199, 201, 205 };
		final double[] scale = { 2, 1, 0.25 };
		// The expected values fit each drag being measured from the previous mouse x and
		// multiplied onto the scale. 200 to 199 is 1 pixel left, giving 2. 199 to 201 is 2 pixels
		// right, giving 2 / 2 = 1. 201 to 205 is 4 pixels right, giving 1 / 4 = 0.25.
		for(int i = 0; i < x.length; i++)
		{
			final int to = x[i];
			step(cube, () -> drag(to, 150));
			assertEquals(scale[i], cube.getScale().x, 1e-9);
		}

		view.setMouseKeyboardMode(MOUSE_MODE_PICK_RESHAPE);
		// A miss first: a shape selected before reshaping holds no picked vertex.
		press(5, 5, 1);
		// heard is cleared afterwards, so the following wait sees only the new selection.
		waitFor("deselected", () -> heard.contains("Cube false"));
		heard.clear();
		press(200, 150, 1);
		waitFor("picked again", () -> heard.contains("Cube true"));
		drag(201, 150);
		// The picked vertex goes to the picked point near the face's centre, one unit right.
		final float[] coordinates = new float[72];
		// A ColorCube of scale 0.5 has its corners at x = ±0.5, so an x between 0.9 and 1.1 can
		// only come from the moved vertex. The 72 floats are its 24 vertices.
		waitFor("a vertex moved right", () -> {
			geometry.getCoordinates(0, coordinates);
			for(int i = 0; i < coordinates.length; i += 3)
				if(coordinates[i] > 0.9f && coordinates[i] < 1.1f)
					return true;
			return false;
		});
	}
}
