/*
 * Turns mouse drags and arrow keys on a view's Java 3D canvas into moves of either the view (or
 * its parent) or a node picked under the cursor. processAWTEvents hands each event to
 * processMouseEvent or processKeyEvent, which record the deltas, the modifier flags and the picked
 * objectProxy; integrateTransforms then loads currentProxy's transform into targetTransform,
 * changes it by the step for mouseKeyboardMode and writes it back through setTransform. The
 * scratch fields transTemp, vectorTemp and rotView are shared by nearly every helper, so a value
 * left in one does not survive a call to another. Listeners are added in the constructor and
 * removed by dispose, which also runs once the view proxy reports itself deleted.
 */
package braderen.gui;

import com.sun.j3d.utils.pickfast.PickCanvas;

import braderen.core.BradeRenConstants;
import braderen.core.BradeRenUtility;
import braderen.core.Universe;
import braderen.event.MessageDispatcher;
import braderen.event.ProxyChangeListener;
import braderen.event.SceneChangeListener;
import braderen.proxy.NodeProxy;
import braderen.proxy.ViewProxy;

import java.awt.AWTEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.logging.Logger;

import javax.media.j3d.GeometryArray;
import javax.media.j3d.Node;
import javax.media.j3d.PickInfo;
import javax.media.j3d.Transform3D;
import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;
import javax.vecmath.SingularMatrixException;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

public class KeyMousePickNavigateBehavior extends KeyMouseBehaviorAbstract implements SceneChangeListener,
		ProxyChangeListener {

	/**
	 * Arrow presses less than this many milliseconds apart raise keyCount, which multiplies the
	 * key step; a slower press resets it to 1.
	 */
	private static final int KEY_INTERVAL_MS = 100;

	private final Transform3D transTemp = new Transform3D();

	private final Vector3d vectorTemp = new Vector3d();

	private final Vector3d vectorTemp1 = new Vector3d();

	/**
	 * Working copy of currentProxy's transform; in reshape mode it is reset to a pure translation
	 * that moves pickedPoint rather than the proxy.
	 */
	protected final Transform3D targetTransform = new Transform3D();

	/**
	 * Press position; during navigation drags are measured from it, in the other modes it follows
	 * every drag so deltas are incremental.
	 */
	private int mouseX = 0;

	private int mouseY = 0;

	private double xDelta = 0;

	/**
	 * Vertical delta; depending on modifiers it drives the Y axis, the Z axis or a pitch.
	 */
	private double yzDelta = 0;

	protected PickCanvas pickCanvas;

	private boolean isAlt = false;

	private boolean isCtrl = false;

	private Point3d pickedPoint;

	private GeometryArray pickedGeom;

	private int[] pickedTriangleIndex;

	/**
	 * Starts at PICK_ONLY so the constructor's switch to NAVIGATE is not skipped as "same mode"
	 * and currentProxy gets set.
	 */
	private int mouseKeyboardMode = MOUSE_MODE_PICK_ONLY;

	private final Matrix3d rotView = new Matrix3d();

	private final Matrix3d rotObject = new Matrix3d();

	private ViewProxy viewProxy;

	/**
	 * The proxy that input moves: the view or its parent in NAVIGATE, objectProxy in the other
	 * modes; null makes integrateTransforms do nothing.
	 */
	private NodeProxy currentProxy;

	/**
	 * Stored before the arrow-key filter, so it can hold a non-arrow code, for which
	 * processKeyMotion leaves both deltas at zero.
	 */
	private int keyCode;
	private final double[] tempAngles = new double[3];
	private boolean pickTopOnly = false;
	private long lastWhen;
	private int keyCount;

	public boolean isPickTopOnly() {
		return pickTopOnly;
	}

	public void setPickRootOnly(boolean pto) {
		pickTopOnly = pto;
	}

	public static final int MOUSE_MODE_PICK_RESHAPE = 6;
	public static final int MOUSE_MODE_PICK_SCALE = 5;
	public static final int MOUSE_MODE_PICK_ROTATE = 4;
	public static final int MOUSE_MODE_PICK_XLATE = 3;
	public static final int MOUSE_MODE_PICK_ONLY = 2;
	public static final int MOUSE_MODE_PICK_NAVIGATE = 1;

	public static final int MOUSE_MODE_NAVIGATE = 0;

	private static final Vector3d UP = new Vector3d(0, 1, 0);

	/**
	 * Orbit pivot in world space from resetOrbitCenter, or the selected proxy's local geometric
	 * center from resetCenter; zeroed on deselection.
	 */
	private final Vector3d center = new Vector3d();

	private boolean rotateCenterOfGeometry = false;

	private boolean orbit = false;

	/**
	 * User setting; orbit itself is worked out again on each press and holds only in NAVIGATE with
	 * Ctrl (or the middle button) down.
	 */
	private boolean orbitMode = false;

	private NodeProxy objectProxy;
	/**
	 * Java 3D node hit by the last pick; a repeat hit on it skips the proxy lookup.
	 */
	private Node lastJ3DNode;
	/**
	 * When set, presses pick even in NAVIGATE and the mode follows the picked proxy's rotation
	 * factors.
	 */
	private boolean autoMouseMode = false;
	private static final int X = 0, Y = 1, Z = 2;
	/**
	 * Distance from the view to the orbit center, stepped back along local Z after each orbital
	 * rotation.
	 */
	private double distance;
	private boolean navigateParent;

	public boolean isAutoMouseMode() {
		return autoMouseMode;
	}

	public void setAutoMouseMode(boolean autoMouseMode) {
		this.autoMouseMode = autoMouseMode;
	}

	private final Tuple3d transFactors = new Point3d();
	private final Tuple3d rotFactors = new Point3d();
	private double lastFrame;
	private boolean isYZ = false;
	private Point3d pointTemp = new Point3d();
	private Point3d lastPointVW = new Point3d();
	/**
	 * When set, translate feeds the proxy's inertial vector instead of moving its transform.
	 */
	private boolean doInertia;

	public boolean isNavigateParent() {
		return navigateParent;
	}

	/**
	 * Throws for a root view; outside NAVIGATE only the flag changes and setMouseKeyboardMode
	 * applies it later.
	 */
	public void setNavigateParent(boolean value) {
		if (value && viewProxy.isRoot())
			throw new IllegalStateException("There is no parent to navigate.");
		navigateParent = value;
		if (mouseKeyboardMode != MOUSE_MODE_NAVIGATE)
			return;
		if (navigateParent) {
			currentProxy = viewProxy.getParent();
		} else {
			currentProxy = viewProxy;
		}
	}

	public KeyMousePickNavigateBehavior(ViewProxy vp) {
		super(vp.getCanvas3D());
		viewProxy = vp;
		pickCanvas = new PickCanvas(vp.getCanvas3D(), Universe.getLocale());
		pickCanvas.setMode(PickInfo.PICK_GEOMETRY);
		// pickReshape reads the closest intersection's geometry, vertex indices and point.
		pickCanvas.setFlags(PickInfo.NODE | PickInfo.CLOSEST_GEOM_INFO);
		NodeProxy.addGlobalSceneChangeListener(this);
		viewProxy.addProxyChangeListener(this);
		setMouseKeyboardMode(MOUSE_MODE_NAVIGATE);
	}

	// PROCESS
	protected void processAWTEvents(AWTEvent[] events) {

		// Outside NAVIGATE the motion flag is cleared per batch, so only a drag within this batch
		// counts; in NAVIGATE it stays set until release.
		if (mouseKeyboardMode != MOUSE_MODE_NAVIGATE) {
			mouseMotion = false;
		}
		for (int i = 0; i < events.length; ++i) {

			if (events[i] instanceof MouseEvent) {
				processMouseEvent((MouseEvent) events[i]);
			} else {
				// Every non-mouse event is cast to KeyEvent, so only mouse and key events may be
				// enabled.
				processKeyEvent((KeyEvent) events[i]);
			}

		}

	}

	private void processKeyEvent(KeyEvent evt) {
		keyCode = evt.getKeyCode();
		if (keyCode != KeyEvent.VK_UP && keyCode != KeyEvent.VK_DOWN && keyCode != KeyEvent.VK_RIGHT
				&& keyCode != KeyEvent.VK_LEFT) {
			return;
		}
		isCtrl = evt.isControlDown();
		isAlt = evt.isAltDown();
		if (evt.getID() != KeyEvent.KEY_PRESSED) {
			doInertia = false;
			keyPressed = false;
		} else {
			orbit = (mouseKeyboardMode == MOUSE_MODE_NAVIGATE) && isCtrl && orbitMode;
			if (orbit) {
				resetOrbitCenter();
			} else {
				center.scale(0);
			}
			keyPressed = true;
			doInertia = currentProxy != null && currentProxy.isInertialPhysics();
			// Presses at 0, 50, 120 and 300 ms give keyCount 1, 2, 3, then 1, since 300 - 120
			// exceeds the interval.
			if (evt.getWhen() - lastWhen > KEY_INTERVAL_MS) {
				keyCount = 1;
			} else {
				keyCount++;
			}
			lastWhen = evt.getWhen();
		}
	}

	/**
	 * Turns the held arrow into deltas; the third quick press of UP gives yzDelta = -3.
	 */
	protected void processKeyMotion() {
		xDelta = yzDelta = 0d;
		switch (keyCode) {
		case KeyEvent.VK_LEFT:
			xDelta = -keyCount;
			break;
		case KeyEvent.VK_RIGHT:
			xDelta = keyCount;
			break;
		case KeyEvent.VK_UP:
			yzDelta = -keyCount;
			break;
		case KeyEvent.VK_DOWN:
			yzDelta = keyCount;
			break;
		}
	}

	protected void processMouseEvent(MouseEvent evt) {
		if (evt.getID() == MouseEvent.MOUSE_PRESSED) {
			mouseX = evt.getX();
			mouseY = evt.getY();
			// The middle button counts as Alt and the right one as Meta, as older Java reported them;
			// Java 17's isAltDown/isMetaDown tell of the keys only.
			isCtrl = evt.isAltDown() || evt.getButton() == MouseEvent.BUTTON2;
			isAlt = evt.isMetaDown() || evt.getButton() == MouseEvent.BUTTON3;
			if (autoMouseMode || mouseKeyboardMode != MOUSE_MODE_NAVIGATE) {
				pickObject(mouseX, mouseY);
				// Saves the picking offset for drag XLATE.
				if (mouseKeyboardMode == MOUSE_MODE_PICK_XLATE && objectProxy != null)
					computePickOffset();
			}
			orbit = (mouseKeyboardMode == MOUSE_MODE_NAVIGATE) && isCtrl && orbitMode;
			if (orbit)
				resetOrbitCenter();
		} else if (evt.getID() == MouseEvent.MOUSE_DRAGGED) {

			xDelta = yzDelta = 0d;

			// With nothing to move, or in PICK_ONLY, a drag leaves both deltas at zero.
			if (currentProxy == null || mouseKeyboardMode == MOUSE_MODE_PICK_ONLY) {
				return;
			}
			mouseMotion = true;
			// Press at x=100 and drag to 130 gives 30 here; outside NAVIGATE a further drag to 135
			// then gives 5, because the base point moves below.
			xDelta = evt.getX() - mouseX;
			yzDelta = evt.getY() - mouseY;
			if (mouseKeyboardMode == MOUSE_MODE_NAVIGATE) {
				doInertia = currentProxy.isInertialPhysics();
			} else {
				mouseX = evt.getX();
				mouseY = evt.getY();
			}
		} else if (evt.getID() == MouseEvent.MOUSE_RELEASED) {
			// Release stops both inertia and drag motion, so holding still after release moves
			// nothing.
			doInertia = false;
			mouseMotion = false;
			mouseX = evt.getX();
			mouseY = evt.getY();
		}
	}

	/**
	 * A miss unselects the current object; with nothing selected, auto mode falls back to
	 * NAVIGATE.
	 */
	private void pickNull() {
		if (objectProxy != null) {
			objectProxy.unSelected(true);
			objectProxy = null;
		} else if (autoMouseMode && mouseKeyboardMode != MOUSE_MODE_NAVIGATE)
			setMouseKeyboardMode(MOUSE_MODE_NAVIGATE);
		lastJ3DNode = null;
		MessageDispatcher.getInstance().notifyStatus("No selectable node");
	}

	public void pickObject(int xpos, int ypos) {
		pickCanvas.setShapeLocation(xpos, ypos);
		PickInfo pickInfo = null;
		try {
			// A singular transform in the scene is logged and treated as a miss.
			pickInfo = pickCanvas.pickClosest();
		} catch (SingularMatrixException e) {
			Logger.getLogger("global").warning(
					"Picking failed: some object has incompatible non-uniform scales and/or rotations.");
		}
		if (pickInfo == null) {
			pickNull();
			return;
		} else if (pickInfo.getNode() == lastJ3DNode && objectProxy != null) {
			objectProxy.selected(true);
			return;
		}
		lastJ3DNode = pickInfo.getNode();
		NodeProxy pickedProxy;
		// Root proxy of the hit node if pickTopOnly, rejected when not mouse-selectable; otherwise
		// the nearest selectable proxy above it.
		if (pickTopOnly) {
			pickedProxy = BradeRenUtility.findProxyRoot(lastJ3DNode);
			if (!pickedProxy.isMouseSelectable())
				pickedProxy = null;
		} else
			pickedProxy = BradeRenUtility.findSelectableProxyNode(lastJ3DNode);
		if (pickedProxy == null) {
			pickNull();
			return;
		}
		if (autoMouseMode && mouseKeyboardMode == MOUSE_MODE_NAVIGATE)
			setMouseKeyboardMode(pickedProxy);
		if (pickedProxy == objectProxy) {
			objectProxy.selected(true);
			return;
		}
		if (objectProxy != null) {
			objectProxy.unSelected(true);
		}
		objectProxy = pickedProxy;
		objectProxy.selected(true);
		// Reshape data is captured only when a different proxy becomes selected.
		if (mouseKeyboardMode == MOUSE_MODE_PICK_RESHAPE)
			pickReshape(pickInfo);
	}

	/**
	 * A proxy whose rotation factors are all zero, like (0,0,0), gets XLATE; any other gets
	 * PICK_NAVIGATE.
	 */
	private void setMouseKeyboardMode(NodeProxy proxy) {
		Vector3d tuple3d = new Vector3d();

		proxy.getRotFactors(tuple3d);
		if (tuple3d.length() == 0)

			setMouseKeyboardMode(MOUSE_MODE_PICK_XLATE);
		else
			setMouseKeyboardMode(MOUSE_MODE_PICK_NAVIGATE);
	}

	/**
	 * Stores the press point, projected to the depth of the object's origin, in lastPointVW so the
	 * first XLATE drag delta starts from the press.
	 */
	private void computePickOffset() {
		objectProxy.getCompositeTransform(transTemp);

		transTemp.get(vectorTemp);
		Point3d worldPoint = new Point3d();
		worldPoint.set(vectorTemp);
		getPixelInVirtualWorld(lastPointVW, mouseX, mouseY, worldPoint);
	}

	private void pickReshape(PickInfo pickInfo) {
		PickInfo.IntersectionInfo[] pickSection = pickInfo.getIntersectionInfos();

		// Only the first intersection entry is read.
		pickedTriangleIndex = pickSection[0].getVertexIndices();
		pickedGeom = (GeometryArray) pickSection[0].getGeometry();
		pickedPoint = pickSection[0].getIntersectionPoint();
	}

	private final void applyViewRotation() {
		targetTransform.get(rotObject);
		viewProxy.getTransformGroup().getTransform(transTemp);
		transTemp.get(rotView);
		targetTransform.setRotation(rotView);
	}

	/**
	 * Needs rotView and rotObject still as applyViewRotation left them; with multiply the view
	 * rotation is divided out on the right and the object rotation multiplied back in.
	 */
	private final void removeViewRotation(boolean multiply) {
		if (multiply) {
			transTemp.set(rotView);
			targetTransform.mulInverse(transTemp);
			transTemp.set(rotObject);
			targetTransform.mul(transTemp);
		} else {
			targetTransform.setRotation(rotObject);
		}
	}

	/**
	 * The vector is given in the view frame and is added to the inertial vector.
	 */
	private final void translateInertia(Vector3d vector) {
		viewProxy.getTransformGroup().getTransform(transTemp);
		transTemp.get(rotView);
		rotView.transform(vector);
		// Example: view-frame (0,0,2) under an identity view, mass 4 and existing inertia (1,0,0)
		// gives (1,0,0.5).
		vector.scale(1.0 / currentProxy.getVirtualMass());
		currentProxy.getInertialVector(vectorTemp1);
		vector.add(vectorTemp1);
		currentProxy.setInertialVector(vector);
	}

	/**
	 * A zero vector returns before inertia is touched. With applyWorldViewRot the view-frame
	 * vector goes into world axes, then into the object's axes through its inverse rotation,
	 * because the post-multiply below works in the object's local frame.
	 */
	private final void translate(Vector3d vector, boolean applyWorldViewRot) {
		if (vector.length() == 0)
			return;
		if (doInertia) {
			translateInertia(vector);
			return;
		}
		if (applyWorldViewRot) {
			viewProxy.getTransformGroup().getTransform(transTemp);
			transTemp.get(rotView);
			rotView.transform(vector);
			targetTransform.get(rotObject);
			rotObject.invert();
			rotObject.transform(vector);
		}
		transTemp.set(vector);
		targetTransform.mul(transTemp);
		currentProxy.setTransform(targetTransform);
	}

	/**
	 * Maps a delta to a positive scale factor: 0 gives 1, 0.5 gives 1.5, -0.5 gives 0.5, -4 gives
	 * 0.25.
	 */
	private static final double scaleValue(double delta) {
		final boolean neg = delta < 0d;
		double val;
		if (neg) {
			val = Math.abs(delta);
			if (val < 1d) {
				val = 1d - val;
			} else {
				val = 1d / val;
			}
		} else {
			val = 1d + delta;
		}

		return (val);
	}

	/**
	 * An axis given 0 keeps factor 1; the scale applies in the proxy's local frame.
	 */
	private final void scale(double x, double y, double z) {
		vectorTemp.x = scaleValue(x);
		vectorTemp.y = scaleValue(y);
		vectorTemp.z = scaleValue(z);
		transTemp.setIdentity();
		transTemp.setScale(vectorTemp);

		targetTransform.mul(transTemp);
		currentProxy.setTransform(targetTransform);
	}

	/**
	 * In orbit the origin is moved to center, rotated there, then moved back distance along local
	 * Z, so the view circles the center at a fixed range.
	 */
	private final void rotate(double r, int which) {
		if (r == 0)
			return;
		if (orbit)
			targetTransform.setTranslation(center);
		switch (which) {
		case X:
			transTemp.rotX(r);
			break;
		case Y:
			transTemp.rotY(r);
			break;
		case Z:
			transTemp.rotZ(r);
			break;
		default:
			throw new IllegalArgumentException("Bad constant: " + which);
		}

		targetTransform.mul(transTemp);
		if (orbit) {
			vectorTemp.set(0, 0, distance);
			transTemp.set(vectorTemp);
			targetTransform.mul(transTemp);
		}

		currentProxy.setTransform(targetTransform);
	}

	public final void lookAt(Point3d target, boolean headingOnly) {
		viewProxy.getCompositeTransform(transTemp);
		transTemp.get(vectorTemp);
		Point3d eye = new Point3d(vectorTemp);
		// lookAt yields the world-to-eye matrix; its inverse is the view's orientation, and only
		// that rotation is set, not the position.
		transTemp.lookAt(eye, target, UP);
		if (transTemp.getType() == 0)
			return;
		transTemp.invert();
		transTemp.get(rotView);

		if (headingOnly) {

			BradeRenUtility.decomposeRotation(tempAngles, rotView);
			// Heading only: keeps just the angle about Y.
			rotView.rotY(tempAngles[1]);
		}
		viewProxy.setRotation(rotView);
	}

	/**
	 * Ctrl: vertical pitches about X, horizontal rolls about Z. Alt: slides along Y or X. Neither:
	 * vertical moves along Z, horizontal yaws about Y. Moves use the proxy's own axes.
	 */
	private void doNavigate() {
		if (isCtrl) {
			if (isYZ)
				rotate(-yzDelta * rotFactors.x, X);
			else
				rotate(-xDelta * rotFactors.z, Z);
		} else if (isAlt) {
			if (isYZ)
				vectorTemp.set(0, -yzDelta * transFactors.y, 0);
			else
				vectorTemp.set(xDelta * transFactors.x, 0, 0);
			translate(vectorTemp, false);
		} else {
			if (isYZ) {
				vectorTemp.set(0, 0, yzDelta * transFactors.z);
				translate(vectorTemp, false);
			} else {
				rotate(-xDelta * rotFactors.y, Y);
			}
		}
	}

	protected void integrateTransforms() {

		if (currentProxy == null)
			return;
		// Factors are read fresh each call because scaleFactorsToFrameRate scales them in place
		// and would otherwise compound.
		currentProxy.getTransFactors(transFactors);
		currentProxy.getRotFactors(rotFactors);
		currentProxy.getTransformGroup().getTransform(targetTransform);
		// A tie goes to horizontal: deltas 3 and -3 give isYZ false.
		isYZ = Math.abs(yzDelta) > Math.abs(xDelta);
		switch (mouseKeyboardMode) {
		case MOUSE_MODE_NAVIGATE:
		case MOUSE_MODE_PICK_NAVIGATE:
			scaleFactorsToFrameRate();
			if (orbit) {
				if (isYZ)
					rotate(yzDelta * rotFactors.x, X);
				else {
					// Drops roll before the yaw so orbiting sideways stays level.
					straighten();
					rotate(xDelta * rotFactors.y, Y);
				}
			} else {
				doNavigate();
				if (navigateParent)
					viewProxy.fireNodeTransformChanged();
			}
			break;
		case MOUSE_MODE_PICK_XLATE:
			// A drag replaces the pixel deltas with the distance moved under the cursor at the
			// object's depth, so the object follows the pointer; the negated Y is negated again in
			// doTranslate's Alt branch. Key input instead uses frame-scaled factors.
			if (mouseMotion) {
				currentProxy.getCompositeTransform(transTemp);
				transTemp.get(vectorTemp);
				Point3d point3d = new Point3d(vectorTemp);
				Point3d pointVW = new Point3d();
				getPixelInVirtualWorld(pointVW, mouseX, mouseY, point3d);
				xDelta = pointVW.x - lastPointVW.x;
				yzDelta = -(pointVW.y - lastPointVW.y);
				lastPointVW.set(pointVW);
			} else
				scaleFactorsToFrameRate();
			doTranslate();
			break;
		case MOUSE_MODE_PICK_ROTATE:
			scaleFactorsToFrameRate();
			doRotate();
			break;
		case MOUSE_MODE_PICK_SCALE:
			// Rotation factors serve as scale rates; dragging up (negative yzDelta) enlarges along
			// Y or Z, and dragging left enlarges along X.
			if (isCtrl)
				scale(0, -yzDelta * rotFactors.y, 0);
			else if (isAlt)
				scale(0, 0, -yzDelta * rotFactors.z);
			else
				scale(-xDelta * rotFactors.x, 0, 0);
			break;
		case MOUSE_MODE_PICK_RESHAPE:
			targetTransform.setIdentity();
			if (isCtrl)
				vectorTemp.set(0, 0, yzDelta * transFactors.z);
			else if (isAlt)
				vectorTemp.set(0, yzDelta * transFactors.y, 0);
			else
				vectorTemp.set(xDelta * transFactors.x, 0, 0);

			targetTransform.setTranslation(vectorTemp);
			updatePoints();
			break;
		}
	}

	/**
	 * worldPoint is overwritten with its image-plate position. The pixel's offset from the eye is
	 * scaled by the depth ratio; with the eye at z=0.4 and the point at z=-0.4, zScale is 2, so an
	 * offset of 0.01 becomes 0.02. Z stays on the image plate; the result ends in view-aligned
	 * axes.
	 */
	private void getPixelInVirtualWorld(Point3d pointVW, int x, int y, Point3d worldPoint) {
		canvas.getVworldToImagePlate(transTemp);

		transTemp.transform(worldPoint);
		canvas.getPixelLocationInImagePlate(x, y, pointVW);
		canvas.getCenterEyeInImagePlate(pointTemp);
		double zScale = Math.abs(1.0 - worldPoint.z / pointTemp.z);
		pointVW.x = (pointVW.x - pointTemp.x) * zScale + pointTemp.x;
		pointVW.y = (pointVW.y - pointTemp.y) * zScale + pointTemp.y;
		transTemp.invert();
		transTemp.transform(pointVW);
		viewProxy.getTransformGroup().getTransform(transTemp);
		transTemp.get(rotView);
		rotView.invert();
		rotView.transform(pointVW);
	}

	/**
	 * Multiplies the factors in place by the average frame duration over the nanos-per-second
	 * constant; a ratio of 0.02 turns a factor of 2 into 0.04.
	 */
	private void scaleFactorsToFrameRate() {
		lastFrame = viewProxy.getCanvas3D().getLastFrameDurationAvg() / BradeRenConstants.NANOS_PER_SECOND_AS_DOUBLE;
		transFactors.scale(lastFrame);
		rotFactors.scale(lastFrame);
	}

	/**
	 * Ctrl does nothing here; X and the vertical axis combine, so a diagonal drag moves on two
	 * axes at once.
	 */
	private void doTranslate() {
		if (isCtrl)
			return;
		if (isAlt) {
			vectorTemp.set(xDelta * transFactors.x, 0, 0);
			vectorTemp1.set(0, -yzDelta * transFactors.y, 0);
		} else {
			vectorTemp.set(xDelta * transFactors.x, 0, 0);
			vectorTemp1.set(0, 0, yzDelta * transFactors.z);
		}
		vectorTemp.add(vectorTemp1);
		translate(vectorTemp, true);
	}

	/**
	 * Ctrl maps vertical to X regardless of isYZ; Alt and the default use the horizontal delta.
	 */
	private void doRotate() {
		if (isCtrl)
			rotate(yzDelta * rotFactors.x, X);

		else if (isAlt)
			rotate(-xDelta * rotFactors.z, Z);

		else
			rotate(xDelta * rotFactors.y, Y);
	}

	/**
	 * Rebuilds the rotation from the Y angle then the X angle only, keeping the translation and
	 * dropping any other turn.
	 */
	private final void straighten() {
		targetTransform.get(rotView);
		BradeRenUtility.decomposeRotation(tempAngles, rotView);
		rotView.rotY(tempAngles[1]);
		targetTransform.setRotation(rotView);
		transTemp.rotX(tempAngles[0]);
		targetTransform.mul(transTemp);
	}

	public final int getMouseMode() {
		return mouseKeyboardMode;
	}

	/**
	 * Faces the view toward the selected object's world center, or the origin with no selection,
	 * before measuring distance from the view's position.
	 */
	private final void resetOrbitCenter() {
		Point3d point = null;
		if (objectProxy != null)
			point = objectProxy.getWorldGeometricCenter();
		else
			point = BradeRenConstants.ORIGIN;
		lookAt(point, false);
		center.set(point);
		distance = new Point3d(center).distance(new Point3d(viewProxy.getPosition()));
	}

	/**
	 * Accepts 0 through 6; setting the current mode again returns without notifying listeners.
	 */
	public final void setMouseKeyboardMode(int mm) {
		if (mm < MOUSE_MODE_NAVIGATE || mm > MOUSE_MODE_PICK_RESHAPE)
			throw new IllegalArgumentException("Bad mode: " + mm);
		if (mouseKeyboardMode == mm)
			return;
		mouseKeyboardMode = mm;
		switch (mouseKeyboardMode) {
		case MOUSE_MODE_NAVIGATE:
			if (navigateParent)
				currentProxy = viewProxy.getParent();
			else
				currentProxy = viewProxy;
			break;
		default:
			currentProxy = objectProxy;
			if (currentProxy != null)
				resetCenter();
			break;
		}
		viewProxy.fireProxyStateChanged();
	}

	/**
	 * Needs a non-null currentProxy.
	 */
	private void resetCenter() {
		center.set(currentProxy.getLocalGeometricCenter());
	}

	/**
	 * pickedPoint is changed in place, so moves accumulate: (1,0,0) with an X step of 0.2 becomes
	 * (1.2,0,0), written to the first vertex index only.
	 */
	private final void updatePoints() {
		targetTransform.transform(pickedPoint);
		pickedGeom.setCoordinate(pickedTriangleIndex[0], pickedPoint);
	}

	/**
	 * Selecting in NAVIGATE changes currentProxy only through auto mode's switch; in other modes
	 * currentProxy follows the selection. Deselecting outside NAVIGATE leaves nothing to move.
	 */
	public void proxySelection(NodeProxy prox, boolean pSelection) {
		if (prox == viewProxy)
			return;
		if (pSelection) {
			objectProxy = prox;
			if (mouseKeyboardMode == MOUSE_MODE_NAVIGATE) {
				if (autoMouseMode)
					setMouseKeyboardMode(objectProxy);
				return;
			}
			currentProxy = objectProxy;
			resetCenter();
		} else {
			center.scale(0);
			objectProxy = null;
			if (mouseKeyboardMode != MOUSE_MODE_NAVIGATE) {
				currentProxy = null;
				lastJ3DNode = null;
				if (autoMouseMode)
					setMouseKeyboardMode(MOUSE_MODE_NAVIGATE);
			}
		}
	}

	public void sceneChanged(NodeProxy child, NodeProxy parent) {
	}

	public void proxyPropertyChanged(NodeProxy proxy, Object oldValue) {
	}

	/**
	 * Clears viewProxy, so the behavior must not be used after this.
	 */
	public void dispose() {
		NodeProxy.removeGlobalSceneChangeListener(this);
		viewProxy.removeProxyChangeListener(this);
		viewProxy = null;
		currentProxy = null;
		objectProxy = null;
		lastJ3DNode = null;
		setEnable(false);
		enableListeners(false);
	}

	public void proxyStateChanged(NodeProxy proxy) {
		// Registered only on viewProxy, so any other proxy is rejected.
		if (proxy != viewProxy)
			throw new IllegalArgumentException("Sanity check.");
		if (viewProxy.isDeleted())
			dispose();
	}

	public boolean isOrbitMode() {
		return orbitMode;
	}

	public void setOrbitMode(boolean value) {
		orbitMode = value;
	}

	public boolean isRotateCenterGeometry() {
		return rotateCenterOfGeometry;
	}

	public void setRotateCenterGeometry(boolean rotateCenterOfGeometry) {
		this.rotateCenterOfGeometry = rotateCenterOfGeometry;
	}

	/**
	 * Turns the view toward the selected object without moving it; does nothing with no selection.
	 */
	public void lookAtCurrentSelection() {
		if (objectProxy == null)
			return;
		lookAt(objectProxy.getWorldGeometricCenter(), false);
	}
}
