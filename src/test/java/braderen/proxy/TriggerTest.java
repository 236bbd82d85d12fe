/*
 * Exercises, through JUnit, how scene proxies enable and disable one another: key-stroke triggers,
 * parent, child and value triggers, interpolators that need a target, labels that show their
 * value, and references that survive a save and load. Each test builds its own small tree through
 * the helpers, calls the trigger entry points directly, and checks enabled state, values and the
 * underlying Java 3D nodes. The scene is global through Universe, so tearDown closes the message
 * log and deletes the universe after every test, keeping root proxies from one test out of the
 * next.
 */
package braderen.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import braderen.core.Universe;
import braderen.event.SceneChangeListener;
import braderen.j3dextensions.NonUniformScaleInterpolator;
import braderen.j3dextensions.RotationInterpolatorExtension;

import com.sun.j3d.utils.geometry.ColorCube;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.media.j3d.Alpha;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.Vector3d;

import org.junit.After;
import org.junit.Test;

/** Triggers and values between proxies, key-stroke triggers, interpolators, labels, references. */
public class TriggerTest
{
	/**
	 * Captures logged messages once listen is called; only the interpolator test listens, but
	 * every test closes it in tearDown.
	 */
	private final LoggedMessages log = new LoggedMessages();

	@After
	public void tearDown()
	{
		log.close();
		Universe.deleteUniverse(false);
	}

	/**
	 * Alpha(-1, 4000) loops forever with a four-second rising phase, and the null target means the
	 * proxy has nothing to turn until a child is attached.
	 */
	private static RotationInterpolatorProxy turning()
	{
		return new RotationInterpolatorProxy(new RotationInterpolatorExtension(new Alpha(-1, 4000), null));
	}

	private static NodeProxy group()
	{
		return BranchGroupProxy.createInstance();
	}

	@Test
	public void keyStrokeTriggerTogglesOrFollowsItsChildAndTriggersItsParent()
	{
		final NodeProxy parent = group();
		// The parent starts disabled so that only the upward trigger from the key stroke can
		// enable it.
		parent.setEnabled(false);
		parent.setTriggeredByChild(true);
		final KeyStrokeTriggerProxy toggle = KeyStrokeTriggerProxy.createInstance();
		final RotationInterpolatorProxy child = turning();
		child.attachChild(new Shape3DProxy(new ColorCube()), false);
		toggle.attachChild(child, false);
		toggle.setTriggerParent(true);
		parent.attachChild(toggle, false);
		// A key-stroke trigger is enabled from creation, unlike the behaviour beneath it.
		assertTrue(toggle.isEnabled());

		// A press flips the disabled child to enabled, and because of setTriggerParent the same
		// state reaches the parent, which is triggered by its child.
		toggle.keyStateChanged(true);
		assertTrue(child.isEnabled() && parent.isEnabled());
		toggle.keyStateChanged(false);
		assertTrue("a release does not toggle", child.isEnabled());
		// The second press flips the child back, and disabling an interpolator pauses its Alpha.
		toggle.keyStateChanged(true);
		assertFalse(child.isEnabled());
		assertTrue(child.getJ3DNode().getAlpha().isPaused());

		final KeyStrokeTriggerProxy hold = KeyStrokeTriggerProxy.createInstance();
		// With toggling off the child follows the key: enabled while pressed, disabled on release.
		hold.setToggle(false);
		final RotationInterpolatorProxy held = turning();
		held.attachChild(new Shape3DProxy(new ColorCube()), false);
		hold.attachChild(held, false);
		hold.keyStateChanged(true);
		assertTrue(held.isEnabled());
		hold.keyStateChanged(false);
		assertFalse(held.isEnabled());
	}

	@Test
	public void interpolatorsNeedATargetPauseResumeAndReset() throws Exception
	{
		log.listen();
		final RotationInterpolatorProxy lonely = turning();
		// With no child to drive, the enable request is refused and a message is logged.
		lonely.setEnabled(true);
		assertFalse(lonely.isEnabled());
		// Only works because listen was called before setEnabled, making this refusal the first
		// logged message.
		assertTrue(log.messages().get(0).endsWith(BehaviorProxy.REQUIRES_CHILD_NODE_TO_ENABLE));

		final RotationInterpolatorProxy rotation = turning();
		final Shape3DProxy cube = new Shape3DProxy(new ColorCube());
		rotation.attachChild(cube, false);
		rotation.setEnabled(true);
		// Disabling pauses the Alpha and re-enabling resumes it rather than creating a new one.
		rotation.setEnabled(false);
		assertTrue(rotation.getJ3DNode().getAlpha().isPaused());
		rotation.setEnabled(true);
		assertFalse(rotation.getJ3DNode().getAlpha().isPaused());
		cube.setPosition(new Vector3d(1, 2, 3));
		// After the cube is moved, reset must bring its transform back, checked through the
		// IDENTITY flag of getBestType.
		rotation.reset();
		final Transform3D t = new Transform3D();
		cube.getTransform(t);
		assertEquals(Transform3D.IDENTITY, t.getBestType() & Transform3D.IDENTITY);
		// At an interpolated scale of 1 a non-uniform scale gives its factors.
		final NonUniformScaleInterpolator scaling = new NonUniformScaleInterpolator(new Alpha(), new TransformGroup());
		scaling.setScaleFactors(new Vector3d(2, 3, 4));
		scaling.computeTransform(1, t);
		final Vector3d scale = new Vector3d();
		t.getScale(scale);
		// The tolerance absorbs floating-point error, and the message shows the actual scale on
		// failure.
		assertTrue(scale.toString(), scale.epsilonEquals(new Vector3d(2, 3, 4), 1e-6));

		// Colour and transparency interpolators placed under a shape drive that shape.
		final Shape3DProxy host = new Shape3DProxy(new ColorCube());
		final ColorInterpolatorProxy color = ColorInterpolatorProxy.createInstance();
		host.attachChild(color, false);
		final TransparencyInterpolatorProxy fade = TransparencyInterpolatorProxy.createInstance();
		host.attachChild(fade, false);
		color.setEnabled(true);
		fade.setEnabled(true);
		// Attaching to the root is what puts the shape and its two interpolators into the saved
		// file.
		host.attachToRoot();
		final File file = File.createTempFile("interpolators", ".j3d");
		file.deleteOnExit();
		Universe.saveUniverseAsFile(file);
		Universe.deleteUniverse(false);
		Universe.loadUniverseAsFile(file);
		final Shape3DProxy loaded = (Shape3DProxy)Universe.getRootProxies().get(0);
		// Children come back in attach order: colour at index 0, transparency at index 1.
		final ColorInterpolatorProxy loadedColor = (ColorInterpolatorProxy)loaded.getChildren().get(0);
		final TransparencyInterpolatorProxy loadedFade = (TransparencyInterpolatorProxy)loaded.getChildren().get(1);
		assertTrue(loadedColor.isEnabled() && loadedFade.isEnabled());
		// After loading, each interpolator targets the very objects of the loaded shape's
		// appearance, not copies.
		assertSame(loaded.getJ3DNode().getAppearance().getMaterial(), loadedColor.getJ3DNode().getTarget());
		assertSame(loaded.getJ3DNode().getAppearance().getTransparencyAttributes(), loadedFade.getJ3DNode().getTarget());
	}

	@Test
	public void triggerRules()
	{
		final NodeProxy parent = group();
		final NodeProxy proxy = group();
		parent.attachChild(proxy, false);

		// Follow: enabled follows the state; as a toggle a true state flips it.
		proxy.setTriggeredByParent(true);
		// Following the parent: a false state disables and a true state enables.
		proxy.parentTriggered(false);
		assertFalse(proxy.isEnabled());
		proxy.parentTriggered(true);
		assertTrue(proxy.isEnabled());
		proxy.setTriggeredAsToggle(true);
		// As a toggle a false state is ignored and a true state flips enabled from true to false.
		proxy.parentTriggered(false);
		assertTrue(proxy.isEnabled());
		proxy.parentTriggered(true);
		assertFalse(proxy.isEnabled());
		proxy.setTriggeredAsToggle(false);

		// Value: true once it reaches the threshold, false when it falls below.
		proxy.setTriggeredByParent(false);
		proxy.setTriggeredOnValue(true);
		// Threshold 2: value 1 is below so disabled, 2 reaches it so enabled, 0.5 falls below so
		// disabled again.
		proxy.setThresholdValue(2f);
		proxy.setValue(1f);
		assertFalse(proxy.isEnabled());
		proxy.setValue(2f);
		assertTrue(proxy.isEnabled());
		proxy.setValue(0.5f);
		assertFalse(proxy.isEnabled());

		// Combined: every set source must be true.
		proxy.setTriggeredByParent(true);
		proxy.setTriggersCombined(true);
		// Combined with the value 0.5 still under 2, a true parent state is not enough; raising
		// the value to 3 enables, and a false parent state disables again.
		proxy.parentTriggered(true);
		assertFalse("the value is still below", proxy.isEnabled());
		proxy.setValue(3f);
		assertTrue(proxy.isEnabled());
		proxy.parentTriggered(false);
		assertFalse(proxy.isEnabled());
		proxy.setTriggersCombined(false);
		// Both flags are cleared so the increment checks below depend on no other source.
		proxy.setTriggeredOnValue(false);

		// Increments on trigger and on becoming enabled; reset brings back the default.
		proxy.setValue(0f);
		proxy.setIncrementValue(2f);
		proxy.setIncrementValueOnTrigger(true);
		// A true trigger adds 2, taking the value from 0 to 2; the false trigger that follows adds
		// nothing.
		proxy.parentTriggered(true);
		assertEquals(2f, proxy.getValue(), 0f);
		proxy.parentTriggered(false);
		assertEquals(2f, proxy.getValue(), 0f);
		proxy.setIncrementValueOnTrigger(false);
		proxy.setIncrementValueOnEnable(true);
		// The proxy was left disabled, so the first call adds 2 (2 to 4) and the second, already
		// enabled, adds nothing.
		proxy.setEnabled(true);
		proxy.setEnabled(true);
		assertEquals("only becoming enabled adds", 4f, proxy.getValue(), 0f);
		proxy.setDefaultValue(1f);
		// Reset sets the value to the default of 1 rather than to 0.
		proxy.reset();
		assertEquals(1f, proxy.getValue(), 0f);

		// Trigger-parent passes the state up; select-on-trigger selects.
		final List<NodeProxy> selected = new ArrayList<NodeProxy>();
		final SceneChangeListener listener = new SceneChangeListener()
		{
			// Only selections that switch on are recorded.
			public void proxySelection(NodeProxy p, boolean on) { if(on) selected.add(p); }
			public void sceneChanged(NodeProxy child, NodeProxy p) { }
		};
		// The listener is global, so the finally block removes it even when an assertion fails.
		NodeProxy.addGlobalSceneChangeListener(listener);
		try
		{
			parent.setEnabled(false);
			parent.setTriggeredByChild(true);
			proxy.setTriggerParent(true);
			proxy.setSelectOnTrigger(true);
			// One true trigger enables the parent through trigger-parent and selects this proxy
			// exactly once.
			proxy.parentTriggered(true);
			assertTrue(parent.isEnabled());
			assertEquals(1, selected.size());
			assertSame(proxy, selected.get(0));
		}
		finally
		{
			NodeProxy.removeGlobalSceneChangeListener(listener);
		}

		// Selection triggers a proxy that is triggered on select.
		final NodeProxy picked = group();
		picked.setTriggeredOnSelect(true);
		// Being selected enables a proxy triggered on select, and being unselected disables it.
		picked.selected(false);
		assertTrue(picked.isEnabled());
		picked.unSelected(false);
		assertFalse(picked.isEnabled());
	}

	@Test
	public void incrementOnEnableOnlyWhenBecomingEnabled()
	{
		final Shape3DProxy shape = new Shape3DProxy(new ColorCube());
		final RotationInterpolatorProxy behaviour = turning();
		behaviour.attachChild(shape, false);
		shape.setIncrementValueOnEnable(true);
		behaviour.setIncrementValueOnEnable(true);
		// The shape is already enabled, so neither call adds; only the false-to-true change below
		// adds the default increment, taking 0 to 1.
		shape.setEnabled(true);
		shape.setEnabled(true);
		assertEquals("a new shape is enabled already", 0f, shape.getValue(), 0f);
		shape.setEnabled(false);
		shape.setEnabled(true);
		assertEquals(1f, shape.getValue(), 0f);
		// The behaviour starts disabled, so enabling it counts as becoming enabled and adds 1,
		// taking 0 to 1.
		behaviour.setEnabled(true);
		assertEquals("a new behaviour starts disabled", 1f, behaviour.getValue(), 0f);
	}

	@Test
	public void labelShowsItsValue()
	{
		final Text2DProxy label = (Text2DProxy)Text2DProxy.createInstance("label");
		label.attachToRoot();
		// The label text is the float value as text: 0 shows "0.0" and 3 shows "3.0".
		label.setUseValueAsLabel(true);
		assertEquals("0.0", label.getText());
		label.setValue(3f);
		assertEquals("3.0", label.getText());
		assertTrue(label.isLive());
	}

	@Test
	public void referenceFollowsItsTargetAcrossSaveAndDelete() throws Exception
	{
		final NodeProxy target = group();
		target.setName("Target");
		target.attachToRoot();
		// Attached second, the reference loads as root index 1, after the target at index 0.
		new NodeReferenceProxy(target).attachToRoot();

		final File file = File.createTempFile("reference", ".j3d");
		file.deleteOnExit();
		Universe.saveUniverseAsFile(file);
		Universe.deleteUniverse(false);
		Universe.loadUniverseAsFile(file);

		final NodeProxy loadedTarget = Universe.getRootProxies().get(0);
		final NodeReferenceProxy reference = (NodeReferenceProxy)Universe.getRootProxies().get(1);
		// The reference's name is built from its target's name.
		assertEquals("Refers to Target", reference.getName());
		// The loaded reference still mirrors its target's enabled state and value, so the link was
		// rebuilt on load.
		loadedTarget.setEnabled(false);
		assertFalse(reference.isEnabled());
		loadedTarget.setEnabled(true);
		assertTrue(reference.isEnabled());
		loadedTarget.setValue(5f);
		assertEquals(5f, reference.getValue(), 0f);

		// Detaching the target deletes the reference and removes it from the live scene.
		loadedTarget.detach(true, false);
		assertTrue(reference.isDeleted());
		assertFalse(reference.isLive());
	}
}
