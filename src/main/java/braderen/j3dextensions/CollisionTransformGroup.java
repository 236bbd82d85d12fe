package braderen.j3dextensions;

import com.sun.j3d.utils.pickfast.PickTool;
import com.sun.j3d.utils.scenegraph.io.SceneGraphIO;
import com.sun.j3d.utils.scenegraph.io.SceneGraphObjectReferenceControl;

import braderen.core.BradeRenUtility;
import braderen.proxy.NodeProxy;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;

import javax.media.j3d.BoundingBox;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.Node;
import javax.media.j3d.PickInfo;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

public final class CollisionTransformGroup extends TransformGroup implements SceneGraphIO {

	private double TEST_MARGIN = 1E-4; // distance margin to check for a collision
	private double RECOIL_MARGIN = 1E-4; // distance to clear collided object

	public static final int X_AXIS_NEG = -1;
	public static final int X_AXIS_POS = 1;
	public static final int Y_AXIS_NEG = -2;
	public static final int Y_AXIS_POS = 2;
	public static final int Z_AXIS_NEG = -3;
	public static final int Z_AXIS_POS = 3;
	private long lastTimestamp = 0;
	private static final int VERSION = 7;
	public boolean testRotation = true;// whether testCollisionByGeometry also
										// tests rotations

	/*
	 * Pre-allocated temporaries, reused by the calculation methods instead of
	 * allocating new objects on each call.
	 */
	private final Transform3D transTempCurrentCMT = new Transform3D();
	private final Transform3D transTempIncomingCMT = new Transform3D();
	private final Transform3D transTemp = new Transform3D();
	private final Vector3d vecBackout = new Vector3d();
	private final Point3d pointLowerSubject = new Point3d();
	private final Point3d pointUpperSubject = new Point3d();
	private final BoundingBox boxSubject = new BoundingBox();
	private boolean detectCollision = false;
	private boolean avoidCollision = false;
	private volatile boolean collisionLastInvocation;
	private final Vector3d vecInertiaIncoming = new Vector3d();
	private final Vector3d pos1 = new Vector3d();
	private final Vector3d pos2 = new Vector3d();
	private final AxisAngle4d rotCurrent = new AxisAngle4d();
	private final AxisAngle4d rotIncoming = new AxisAngle4d();
	private final Matrix3d rotTemp = new Matrix3d();
	private final Point3d[] testPoints = { new Point3d(), new Point3d(), new Point3d(), new Point3d(), new Point3d(), new Point3d(), new Point3d(), new Point3d(), new Point3d() };
	private final Point3d[] testPointsProjected = { new Point3d(), new Point3d(), new Point3d(), new Point3d(), new Point3d(), new Point3d(), new Point3d(), new Point3d(), new Point3d() };
	private final ArrayList<PickInfo> pickInfoList = new ArrayList<PickInfo>(4);
	private NodeProxy proxySubject = null; //player node
	private volatile NodeProxy proxyObject = null; //node collided with
	private int accuracy = 2;

	
	public int getAccuracy() {
		return accuracy;
	}
	/**
	 * There is no range check, and only 1 to 4 produce translation segments.
	 */
	public void setAccuracy(int accuracy) {
		this.accuracy = accuracy;
	}
	private final Transform3D lastTransform = new Transform3D();
	private long timeStamp;
	private final Vector3d vecTemp = new Vector3d();
	private final Vector3d vecTemp1 = new Vector3d();
	private boolean stuckOnSameObject;
	private PickTool tool;

	public void getLastTransform(Transform3D transform3d) {
		transform3d.set(lastTransform);
	}

	public CollisionTransformGroup() {
		// allow dynamic changing of properties
		setCapability(TransformGroup.ALLOW_LOCAL_TO_VWORLD_READ);
		setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);
		setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);
		setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		setCapability(TransformGroup.ALLOW_PICKABLE_WRITE);
		setCapability(TransformGroup.ALLOW_BOUNDS_WRITE);
		setAlternateCollisionTarget(true);
		if (getCollisionBounds() == null) {
			setCollisionBounds(new BoundingBox(new Point3d(), new Point3d()));
		}
	}

	/**
	 * Returns a new vector opposite to vecBackout.
	 */
	public Vector3d getInertialVector() {
		Vector3d vec = new Vector3d(vecBackout);
		vec.negate();
		return vec;
	}

	@Override
	public void addChild(Node n) {
		super.addChild(n);
	}

	public Node cloneNode(boolean forceDuplicate) {
		// The clone gets the two flags and accuracy; testRotation, timestamps and lastTransform
		// start fresh.
		CollisionTransformGroup ctg = new CollisionTransformGroup();
		ctg.detectCollision = detectCollision;
		ctg.avoidCollision = avoidCollision;
		ctg.accuracy = this.accuracy;
		ctg.duplicateNode(this, forceDuplicate);
		return ctg;
	}

	@Override
	public final void setTransform(Transform3D t) {
		// lastTransform and the timestamps shift on every call, even when the move is clamped or
		// dropped.
		getTransform(lastTransform);
		lastTimestamp = timeStamp;
		timeStamp = System.nanoTime();
		// While live with detection on, only testTransform applies the transform. If testing
		// throws, the trace is printed and nothing further is applied.
		if (isLive() && detectCollision) {
			if (proxySubject == null) {
				proxySubject = BradeRenUtility.findProxyNode(this);
			}
			// testSegments only adds to the list, so it must be emptied before each test.
			pickInfoList.clear();
			proxyObject = null;
			// The group needs a child 0. The current world transform comes from that child, and
			// the incoming one is the group's world transform times t.
			getChild(0).getLocalToVworld(transTempCurrentCMT);
			getLocalToVworld(transTempIncomingCMT);
			transTempIncomingCMT.mul(t); // distance = lastDistance +
											// incomingDistance
			// check whether the transform would create any collisions
			// before it gets applied.
			try {
				testTransform(t);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return;
		}
		super.setTransform(t);
	}

	/**
	 * Rotation is tested only when translation found no hit, so a hitting move is clamped by
	 * translation alone. result indexes the segment that hit.
	 */
	private void testTransform(Transform3D t) {
		int result = testTranslationByGeometry(t);
		boolean translation = false;
		if (result == -1) { // no translation (or if it did have a translation,
							// no collision occurred with any collision objects
			result = testRotationByGeometry(t);
		} else { // translation occurred: indicate whether collision occurred.
			translation = true;
		}

		if (result == -1) { // no rotation (or translation) collisions occurred
			super.setTransform(t);
			// collideExit fires once, on the first clean move after a collision.
			if (collisionLastInvocation) {
				proxySubject.collideExit();
				collisionLastInvocation = false;
			}
			return;
		}

		PickInfo pinfo;
		//find the object we've collided with and its node.
		pinfo = pickInfoList.get(0);
		proxyObject = BradeRenUtility.findProxyNode(pinfo.getNode()); //which object are we colliding with?
		// Here the move is applied unchanged, collideEnter is not sent and collisionLastInvocation
		// becomes true.
		if (proxyObject == null) { // no proxy for the collided node
			collisionLastInvocation = true;
			super.setTransform(t);
			return;
		}
		// take action based upon whether the transform was a translation or
		// rotation.
		if (avoidCollision && proxyObject.isCollisionAvoid()) {
			if (translation == true) {
				clampTranslationByGeometry(pinfo, t, testPointsProjected[result]);
			} else {
				clampRotationByGeometry(t);
			}
		}//finished with collision avoidance
		// This is applied after clamping, because the clamps change t in place.
		super.setTransform(t);
		proxySubject.collideEnter(proxyObject, pickInfoList.toArray(new PickInfo[pickInfoList.size()])); //notify the subject's proxy
		if (proxySubject.isInertialPhysics() && proxyObject.isCollisionAvoid()) {
			doInertialPhysics(pinfo, t);
		}
		// Set after doInertialPhysics, which reads it as the state of the previous invocation.
		collisionLastInvocation = true;
	}
	
	public long getCurrentTransformTimeStamp(){
		return this.timeStamp;
	}
	public long getLastTransformTimeStamp(){
		return this.lastTimestamp;
	}

	/**
	 * Unlike testTransform, this honours testRotation and reads the world transforms itself.
	 */
	private int testCollisionByGeometry(Transform3D t) {
		getChild(0).getLocalToVworld(transTempCurrentCMT);
		getLocalToVworld(transTempIncomingCMT); // incomingDistance =
												// toWorld(getTransform( in ))
		transTempIncomingCMT.mul(t); // distance = lastDistance + incomingDistance
		int result;

		result = testTranslationByGeometry(t);

		if (result == -1 && testRotation) {
			// no translation (or if it did have a translation, no collision occurred
			result = testRotationByGeometry(t);
		}
		return result;
	}

	private int testTranslationByGeometry(Transform3D t) {

		transTempCurrentCMT.get(pos1); 
		transTempIncomingCMT.get(pos2);

		vecInertiaIncoming.sub(pos2, pos1);

		// A move without world translation reports no hit, so testTransform goes on to the
		// rotation test.
		if (vecInertiaIncoming.length() == 0) {
			return -1;
		}

		// the signed primary axis of the movement, found from the distance
		// traveled.
		int direction = getPrimaryAxisWithSign(vecInertiaIncoming.x, vecInertiaIncoming.y, vecInertiaIncoming.z);
		int numPoints = initTranslationSegments(direction);

		return testSegments(numPoints);
	}

	private int testRotationByGeometry(Transform3D t) {
		getTransform(transTemp);
		transTemp.get(rotTemp);
		rotCurrent.set(rotTemp);
		t.get(rotTemp);
		rotIncoming.set(rotTemp);
		// equals compares components exactly, so any numeric difference counts as a rotation to
		// test.
		if (rotIncoming.equals(rotCurrent)) {
			return -1;
		}

		int numPoints = initRotationSegments(t);
		return testSegments(numPoints);
	}

	/**
	 * Returns 1 for x, 2 for y or 3 for z, signed by that component; ties go to x, then y.
	 * Example: (1,-3,2) gives Y_AXIS_NEG. A zero component counts as negative, so (0,0,0) gives
	 * X_AXIS_NEG.
	 */
	private static int getPrimaryAxisWithSign(double x, double y, double z) {
		if (Math.abs(x) >= Math.abs(y)) {
			if (Math.abs(x) >= Math.abs(z)) {
				return x > 0 ? X_AXIS_POS : X_AXIS_NEG; // x
			} else {
				return z > 0 ? Z_AXIS_POS : Z_AXIS_NEG; // z
			}
		} else {
			if (Math.abs(y) >= Math.abs(z)) {
				return y > 0 ? Y_AXIS_POS : Y_AXIS_NEG; // y
			} else {
				return z > 0 ? Z_AXIS_POS : Z_AXIS_NEG; // z
			}
		}
	}

	/**
	 * On the same axis a shrinking angle flips the sign, e.g. a positive x axis going from 0.5 to
	 * 0.3 rad gives X_AXIS_NEG.
	 */
	private int getDirectionRotation(AxisAngle4d before, AxisAngle4d after) {
		int axis1 = getPrimaryAxisWithSign(before.x, before.y, before.z);
		int axis2 = getPrimaryAxisWithSign(after.x, after.y, after.z);
		if (axis1 == axis2) {
			return after.getAngle() < before.getAngle() ? -axis2 : axis2;
		} else {
			// different axes: use the new one
			return axis2;

		}
	}

	/**
	 * Corners 0-3 lie at lower z as (lx,ly), (ux,ly), (lx,uy), (ux,uy), and 4-7 at upper z as
	 * (ux,uy), (lx,uy), (ux,ly), (lx,ly). transTempCurrentCMT must already hold the current world
	 * transform.
	 */
	private void setAllFacePoints() {
		boxSubject.set(getBounds()); // object coords
		boxSubject.transform(transTempCurrentCMT); // world coords
		boxSubject.getLower(pointLowerSubject);
		boxSubject.getUpper(pointUpperSubject);

		testPoints[0].set(pointLowerSubject);
		testPoints[1].set(pointLowerSubject);
		testPoints[1].x = pointUpperSubject.x;
		testPoints[2].set(pointLowerSubject);
		testPoints[2].y = pointUpperSubject.y;
		testPoints[3].set(pointLowerSubject);
		testPoints[3].x = pointUpperSubject.x;
		testPoints[3].y = pointUpperSubject.y;
		testPoints[4].set(pointUpperSubject);
		testPoints[5].set(pointUpperSubject);
		testPoints[5].x = pointLowerSubject.x;
		testPoints[6].set(pointUpperSubject);
		testPoints[6].y = pointLowerSubject.y;
		testPoints[7].set(pointUpperSubject);
		testPoints[7].x = pointLowerSubject.x;
		testPoints[7].y = pointLowerSubject.y;

	}

	/**
	 * Sets the 8 corners of the subject's bounding box as segment starts and
	 * projects each of them by the incoming transform as segment ends.
	 * 
	 * @param t
	 *            the incoming transform.
	 * @return the number of segments set.
	 */
	private int initRotationSegments(Transform3D t) {
		setAllFacePoints(); // 0-3 = lower z, 4-7 = upper z
		for (int p = 0; p < 8; p++) {
			// project the segment the rotation of the object
			testPointsProjected[p].set(testPoints[p]);
			transTempIncomingCMT.transform(testPointsProjected[p]);
		}
		return 8;
	}

	/**
	 * Tests each segment.
	 * 
	 * @param numPoints
	 *            the number of points (4, 5, 7 or 8 depending upon
	 *            <code>accuracy</code>).
	 * @return the index of the segment that caused the shortest distance
	 *         collision, or -1 if none collided.
	 */
	private int testSegments(int numPoints) {
		// The tool is built once, with the locale of the first test, and reused afterwards.
		if (tool == null) {
			tool = new PickTool(getLocale());
			tool.setMode(PickInfo.PICK_GEOMETRY);
			tool.setFlags(PickInfo.NODE | PickInfo.CLOSEST_INTERSECTION_POINT | PickInfo.CLOSEST_DISTANCE | PickInfo.ALL_GEOM_INFO);
		}
		double distance = Double.POSITIVE_INFINITY;
		int pointIndex = -1;
		PickInfo pinfo = null;
		PickInfo[] pinfos = null;
		Node node = null;
		NodeProxy proxyTemp = null;
		for (int p = 0; p < numPoints; p++) {
			tool.setShapeSegment(testPoints[p], testPointsProjected[p]);
			pinfos = tool.pickAll();
			if (pinfos != null) {
				pinfo = null;
				for (int i = 0; i < pinfos.length; i++) {
					node = pinfos[i].getNode();
					if (node.getCollidable()) {
						proxyTemp = BradeRenUtility.findProxyNode(node);
						// ignore the subject itself and its direct children; a node without a proxy counts
						if ((proxyTemp != proxySubject) && (proxyTemp == null || proxyTemp.getParent() != proxySubject) && (pinfos[i].getClosestDistance() < distance)) {
							pinfo = pinfos[i];
							distance = pinfo.getClosestDistance();
						}
					}
				}
				// The inner loop already lowered distance, so pinfo is non-null only when this
				// segment hit nearer than all earlier ones. Each such hit goes to the front, so
				// index 0 holds the closest hit that testTransform reads.
				if (pinfo != null) { // any collisions occurred?
					if (pinfo.getClosestDistance() <= distance) {// collision
																	// distance
																	// the
																	// least?
						distance = pinfo.getClosestDistance();
						pointIndex = p;
						this.pickInfoList.add(0, pinfo); //add it to the list
						// With accuracy 1, the first segment that hits ends the search, so a
						// nearer hit from a later segment is not seen.
						if (accuracy == 1) {
							break;
						}
					} else {
						// collision after the first one
						this.pickInfoList.add(pinfo);//add it to the list
					}

				}
			}
		}
		return pointIndex;
	}

	/**
	 * Keeps the incoming translation but restores the rotation of the last
	 * transform.
	 */
	private void clampRotationByGeometry(Transform3D t) {
		 t.get(vecTemp);
		transTemp.set(lastTransform);
		transTemp.setTranslation(vecTemp);
		t.set(transTemp);
	}

	/**
	 * Sets test points 5 and 6 from the primary direction and the secondary
	 * components of the movement.
	 * 
	 * @param direction
	 *            The direction of the transform.
	 */
	private void setSecondarySegments(int direction) {
		switch (direction) {
		case Z_AXIS_NEG:
			if (Math.abs(vecInertiaIncoming.x) > Math.abs(vecInertiaIncoming.y)) {
				// x greater than y
				if (vecInertiaIncoming.x > 0) {
					testPoints[5].set(pointUpperSubject);
					testPoints[6].set(pointUpperSubject);
					testPoints[6].y = pointLowerSubject.y;
				} else {
					testPoints[5].set(pointUpperSubject);
					testPoints[5].x = pointLowerSubject.x;
					testPoints[6].set(pointLowerSubject);
					testPoints[6].z = pointUpperSubject.z;
				}
			} else {
				// y greater than x
				if (vecInertiaIncoming.y > 0) {
					testPoints[5].set(pointUpperSubject);
					testPoints[6].set(pointUpperSubject);
					testPoints[6].x = pointLowerSubject.x;
				} else {
					testPoints[5].set(pointUpperSubject);
					testPoints[5].y = pointLowerSubject.y;
					testPoints[6].set(pointLowerSubject);
					testPoints[6].z = pointUpperSubject.z;
				}
			}
			break;
		case Y_AXIS_NEG:
			if (Math.abs(vecInertiaIncoming.x) > Math.abs(vecInertiaIncoming.z)) {
				// x greater than z
				if (vecInertiaIncoming.x > 0) {
					testPoints[5].set(pointUpperSubject);
					testPoints[6].set(pointUpperSubject);
					testPoints[6].z = pointLowerSubject.z;
				} else {
					testPoints[5].set(pointUpperSubject);
					testPoints[5].x = pointLowerSubject.x;
					testPoints[6].set(pointLowerSubject);
					testPoints[6].y = pointUpperSubject.y;
				}
			} else {
				// z greater than x
				if (vecInertiaIncoming.z > 0) {
					testPoints[5].set(pointUpperSubject);
					testPoints[6].set(pointUpperSubject);
					testPoints[6].x = pointLowerSubject.x;
				} else {
					testPoints[5].set(pointLowerSubject);
					testPoints[5].y = pointUpperSubject.y;
					testPoints[6].set(pointUpperSubject);
					testPoints[6].z = pointLowerSubject.z;
				}
			}
			break;
		case X_AXIS_NEG:
			if (Math.abs(vecInertiaIncoming.z) > Math.abs(vecInertiaIncoming.y)) {
				// z greater than y
				if (vecInertiaIncoming.z > 0) {
					testPoints[5].set(pointUpperSubject);
					testPoints[6].set(pointUpperSubject);
					testPoints[6].y = pointLowerSubject.y;
				} else {
					testPoints[5].set(pointUpperSubject);
					testPoints[5].z = pointLowerSubject.z;
					testPoints[6].set(pointLowerSubject);
					testPoints[6].x = pointUpperSubject.x;
				}
			} else {
				// y greater than z
				if (vecInertiaIncoming.y > 0) {
					testPoints[5].set(pointUpperSubject);
					testPoints[6].set(pointUpperSubject);
					testPoints[6].z = pointLowerSubject.z;
				} else {
					testPoints[5].set(pointLowerSubject);
					testPoints[5].x = pointUpperSubject.x;
					testPoints[6].set(pointUpperSubject);
					testPoints[6].y = pointLowerSubject.y;
				}
			}
			break;
		case X_AXIS_POS:
			if (Math.abs(vecInertiaIncoming.z) > Math.abs(vecInertiaIncoming.y)) {
				// z greater than y
				if (vecInertiaIncoming.z > 0) {
					testPoints[5].set(pointUpperSubject);
					testPoints[5].x = pointLowerSubject.x;
					testPoints[6].set(pointLowerSubject);
					testPoints[6].z = pointUpperSubject.z;
				} else {
					testPoints[5].set(pointLowerSubject);
					testPoints[6].set(pointLowerSubject);
					testPoints[6].y = pointUpperSubject.y;
				}
			} else {
				// y greater than z
				if (vecInertiaIncoming.y > 0) {
					testPoints[5].set(pointUpperSubject);
					testPoints[5].x = pointLowerSubject.x;
					testPoints[6].set(pointLowerSubject);
					testPoints[6].y = pointUpperSubject.y;
				} else {
					testPoints[5].set(pointLowerSubject);
					testPoints[6].set(pointLowerSubject);
					testPoints[6].z = pointUpperSubject.z;
				}
			}
			break;
		case Y_AXIS_POS:
			if (Math.abs(vecInertiaIncoming.x) > Math.abs(vecInertiaIncoming.z)) {
				// x greater than z
				if (vecInertiaIncoming.x > 0) {
					testPoints[5].set(pointUpperSubject);
					testPoints[5].y = pointLowerSubject.y;
					testPoints[6].set(pointLowerSubject);
					testPoints[6].x = pointUpperSubject.x;
				} else {
					testPoints[5].set(pointLowerSubject);
					testPoints[6].set(pointLowerSubject);
					testPoints[6].z = pointUpperSubject.z;
				}
			} else {
				// z greater than x
				if (vecInertiaIncoming.z > 0) {
					testPoints[5].set(pointUpperSubject);
					testPoints[5].y = pointLowerSubject.y;
					testPoints[6].set(pointLowerSubject);
					testPoints[6].z = pointUpperSubject.z;
				} else {
					testPoints[5].set(pointLowerSubject);
					testPoints[6].set(pointLowerSubject);
					testPoints[6].x = pointUpperSubject.x;
				}
			}
			break;
		case Z_AXIS_POS:
			if (Math.abs(vecInertiaIncoming.x) > Math.abs(vecInertiaIncoming.y)) {
				// x greater than y
				if (vecInertiaIncoming.x > 0) {
					testPoints[5].set(pointUpperSubject);
					testPoints[5].z = pointLowerSubject.z;
					testPoints[6].set(pointLowerSubject);
					testPoints[6].x = pointUpperSubject.x;
				} else {
					testPoints[5].set(pointLowerSubject);
					testPoints[6].set(pointLowerSubject);
					testPoints[6].y = pointUpperSubject.y;
				}
			} else {
				// y greater than x
				if (vecInertiaIncoming.y > 0) {
					testPoints[5].set(pointUpperSubject);
					testPoints[5].z = pointLowerSubject.z;
					testPoints[6].set(pointLowerSubject);
					testPoints[6].y = pointUpperSubject.y;
				} else {
					testPoints[5].set(pointLowerSubject);
					testPoints[6].set(pointLowerSubject);
					testPoints[6].x = pointUpperSubject.x;
				}
			}
			break;
		default:
			throw new IllegalStateException();
		}// end primaryface switch
	}// end setSecondarySegments

	private void setPrimaryFacePoints(int direction) {
		boxSubject.set(getBounds());
		boxSubject.transform(transTempCurrentCMT);
		boxSubject.getLower(pointLowerSubject);
		boxSubject.getUpper(pointUpperSubject);

		// Picks the four corners of the face leading the movement, ordered so that 0 and 2 are
		// diagonal. For Z_AXIS_NEG they are (lx,ly,lz), (ux,ly,lz), (ux,uy,lz) and (lx,uy,lz).
		testPoints[0].set(pointLowerSubject);
		testPoints[1].set(pointLowerSubject);
		testPoints[2].set(pointUpperSubject);
		testPoints[3].set(pointUpperSubject);
		switch (direction) {
		case Z_AXIS_NEG:
			testPoints[1].x = pointUpperSubject.x;
			testPoints[2].z = pointLowerSubject.z;
			testPoints[3].z = pointLowerSubject.z;
			testPoints[3].x = pointLowerSubject.x;
			break;
		case Y_AXIS_NEG:
			testPoints[1].z = pointUpperSubject.z;
			testPoints[3].z = pointLowerSubject.z;
			testPoints[2].y = pointLowerSubject.y;
			testPoints[3].y = pointLowerSubject.y;
			break;
		case X_AXIS_NEG:
			testPoints[1].z = pointUpperSubject.z;
			testPoints[2].x = pointLowerSubject.x;
			testPoints[3].x = pointLowerSubject.x;
			testPoints[3].z = pointLowerSubject.z;
			break;
		case X_AXIS_POS:
			testPoints[0].x = pointUpperSubject.x;
			testPoints[1].x = pointUpperSubject.x;
			testPoints[1].z = pointUpperSubject.z;
			testPoints[3].z = pointLowerSubject.z;
			break;
		case Y_AXIS_POS:
			testPoints[0].y = pointUpperSubject.y;
			testPoints[1].y = pointUpperSubject.y;
			testPoints[1].z = pointUpperSubject.z;
			testPoints[3].z = pointLowerSubject.z;
			break;
		case Z_AXIS_POS:
			testPoints[0].z = pointUpperSubject.z;
			testPoints[1].z = pointUpperSubject.z;
			testPoints[1].x = pointUpperSubject.x;
			testPoints[3].x = pointLowerSubject.x;
			break;
		default:
			throw new IllegalStateException();
		}
	}

	/**
	 * Sets the test points for the current accuracy, projects them along the
	 * movement and returns the number of segments to test.
	 * 
	 * @param direction
	 *            The direction of the transform.
	 * @return the number of segments set.
	 */
	private int initTranslationSegments(int direction) {
		int numPoints = 0;

		// Accuracy 1 tests the 4 leading-face corners, 2 adds the face centre, and 3 also adds
		// points 5 and 6, for 7 in total. Accuracy 4 tests all 8 corners. Any other value leaves
		// numPoints at 0, so no translation segment is tested.
		switch (accuracy) {
		case 1:
			setPrimaryFacePoints(direction);
			numPoints = 4;
			break;
		case 2:
			setPrimaryFacePoints(direction);
			// Points 0 and 2 are opposite corners of the leading face, so this is its centre.
			testPoints[4].interpolate(testPoints[0], testPoints[2], .5d);
			numPoints = 5;
			break;
		case 3:
			setPrimaryFacePoints(direction);
			testPoints[4].interpolate(testPoints[0], testPoints[2], .5d);
			setSecondarySegments(direction);
			numPoints = 7;
			break;
		case 4:
			setAllFacePoints();
			numPoints = 8;
			break;
		}

		// movement extended by the test margin
		vecTemp.set(vecInertiaIncoming); 
		vecTemp1.set(vecTemp);
		vecTemp1.normalize();
		vecTemp1.scale(TEST_MARGIN);
		vecTemp.add(vecTemp1);

		// set(Vector3d) gives a pure translation, so the points shift without rotating.
		transTemp.set(vecTemp);
		for (int p = 0; p < numPoints; p++) {
			testPointsProjected[p].set(testPoints[p]);
			transTemp.transform(testPointsProjected[p]);
		}

		return numPoints;
	}

	private void clampTranslationByGeometry(PickInfo pickInfo, Transform3D t, Point3d p_end) {
		pickInfo.getNode().getLocalToVworld(transTemp);
		// The intersection point is in the hit node's local coordinates and is moved to world
		// coordinates first.
		Point3d intersection = pickInfo.getClosestIntersectionPoint();
		transTemp.transform(intersection);
		// The backout runs from the hit segment's projected end back to the world-space
		// intersection and is lengthened by RECOIL_MARGIN. Example: end x = 5.0001 and hit x = 4
		// give -1.0001, then -1.0002.
		vecBackout.sub(intersection, p_end); // vector from the projected end
												// point back to the
												// intersection.
		vecTemp.set(vecBackout);
		vecTemp.normalize();
		vecTemp.scale(RECOIL_MARGIN);
		vecBackout.add(vecTemp);

		// localize to the object's translation...
		if (this.getParent().getParent() == null) {
			// at the top of the scenegraph
			transTempCurrentCMT.set(t);
		} else {
			// get transform of the subject
			getLocalToVworld(transTempCurrentCMT);
			transTempCurrentCMT.mul(t);
		}
		// Transform3D.transform on a Vector3d ignores translation, so only rotation and scale are
		// undone. Multiplying t on the right then moves the group by exactly vecBackout in world
		// space.
		transTempCurrentCMT.invert();
		transTempCurrentCMT.transform(vecBackout);
		transTempCurrentCMT.set(vecBackout);
		t.mul(transTempCurrentCMT);
	}

	/**
	 * Handles physics for player/subject of collision
	 */
	private void doInertialPhysics(PickInfo pickInfo, Transform3D t) {
		// volatile, may have been changed...
		try {
			// If the subject's collision list is empty, stuckOnSameObject keeps its value from the
			// previous collision.
			stuckOnSameObject = collisionLastInvocation && proxySubject.getCollisionObjects().get(0) == proxyObject;
		} catch (IndexOutOfBoundsException iOfBoundsException) {
			// the subject's collision objects list is empty
			iOfBoundsException.printStackTrace();
		}
		// but is the object a similar physics object?
		if (proxyObject.isInertialPhysics()) {
			// yes: apply its inertia and mass
			doTwoBodyInertia(pickInfo, t);
		} else {
			// no: deflect off the wall
			doDeflectionOrFriction(pickInfo);
		}
	}

	private void doDeflectionOrFriction(PickInfo pickInfo) {
		// simple deflection or (some) friction off of wall
		proxySubject.getInertialVector(vecInertiaIncoming); // inertia
															// SUBJECT
		PickInfo.IntersectionInfo[] interInfos = pickInfo.getIntersectionInfos();
		GeometryArray geom = (GeometryArray) interInfos[0].getGeometry();
		int[] polygon = interInfos[0].getVertexIndices();
		Vector3f objectNormal = new Vector3f();
		// Takes the normal at the first vertex of the first intersected primitive. The geometry
		// must be a GeometryArray or the cast throws.
		geom.getNormal(polygon[0], objectNormal); // resolve in local coords
		vecTemp.set(objectNormal); // now vecTemp points along the normal to
									// the object
		proxyObject.getCompositeTransform(transTemp);
		// Only the rotation part is applied, so the normal is turned to world orientation without
		// being translated.
		if (transTemp.getBestType() != Transform3D.IDENTITY) {
			transTemp.get(rotTemp);
			rotTemp.transform(vecTemp);
		}
		// average the elasticity and hardness of subject and object.
		double elasticity = (proxySubject.getElasticity() + proxyObject.getElasticity()) / 2;
		double friction = (proxySubject.getHardness() + proxyObject.getHardness()) / 2;
		// A mean elasticity of 1 or more leaves the magnitude unchanged. Below 1 with zero
		// hardness, the whole vector is scaled, e.g. 0.8 turns (1,-2,0) into (0.8,-1.6,0).
		if (elasticity < 1) { // other than 1, do some surface decay.
			if (friction > 0) {
				applyFrictionAndElasticity(elasticity, friction);
			} else {
				vecInertiaIncoming.scale(elasticity);
			}
		}
		// Reflects the velocity about the surface as v - 2(v·n)n, which keeps the speed only while
		// n has unit length. Example: v = (1,-2,0) and n = (0,1,0) give v·n = -2 and a result of
		// (1,2,0). This must run after applyFrictionAndElasticity, which reads vecTemp as the
		// unscaled normal.
		vecTemp.scale(2 * vecInertiaIncoming.dot(vecTemp));
		vecInertiaIncoming.sub(vecInertiaIncoming, vecTemp);
		proxySubject.setInertialVector(vecInertiaIncoming);
	}

	/**
	 * Called by doDeflectionOrFriction
	 * 
	 * @param elasticity
	 * @param friction
	 */
	private void applyFrictionAndElasticity(double elasticity, double friction) {
		// vecTemp1 becomes |unit velocity - normal|, and components at 1 or more select which axes
		// get elasticity and which get friction. Example: velocity (0,-1,0) against normal (0,1,0)
		// gives (0,2,0), so only y is treated as the impact axis.
		vecTemp1.set(vecInertiaIncoming);
		vecTemp1.normalize();
		vecTemp1.sub(vecTemp);
		vecTemp1.absolute();
		if (vecTemp1.x >= 1) {
			// Here friction becomes the fraction kept, so a mean hardness of 0.3 keeps 0.7 of each
			// tangential component.
			friction = 1 - friction;
			vecInertiaIncoming.x *= elasticity;
			if (vecTemp1.y >= 1) {
				vecInertiaIncoming.y *= elasticity;
				vecInertiaIncoming.z *= friction; // friction applied is the
													// percent of the
													// perpendicular velocity
													// that will be retained.
			} else {
				if (vecTemp1.z >= 1) {
					vecInertiaIncoming.z *= elasticity;
					vecInertiaIncoming.y *= friction; // friction applied is
														// the percent of the
														// perpendicular
														// velocity that will be
														// retained.
				} else {
					vecInertiaIncoming.y *= friction;
					vecInertiaIncoming.z *= friction;
				}
			}
		} else {
			if (vecTemp1.y >= 1) {
				vecInertiaIncoming.y *= elasticity;
				if (vecTemp1.z >= 1) {
					vecInertiaIncoming.z *= elasticity;
					friction = 1 - friction;
					vecInertiaIncoming.x *= friction;// friction applied is the
														// percent of the
														// perpendicular
														// velocity that will be
														// retained.
				} else {
					// Here friction becomes an amount, hardness × y velocity × subject mass, taken
					// off x and z towards their signs. If |x + z| does not exceed it, both are
					// zeroed. Example: hardness 0.5, y = -1 and mass 2 give -1, so x = 3 and z = 2
					// become 2 and 1. A component of 0 has no sign and stays 0.
					friction = friction * vecInertiaIncoming.y * proxySubject.getVirtualMass();
					boolean move = Math.abs(vecInertiaIncoming.x + vecInertiaIncoming.z) > Math.abs(friction);
					vecInertiaIncoming.x = move ? vecInertiaIncoming.x - Math.abs(friction) * Math.signum(vecInertiaIncoming.x) : 0;
					vecInertiaIncoming.z = move ? vecInertiaIncoming.z - Math.abs(friction) * Math.signum(vecInertiaIncoming.z) : 0;
				}
			} else {
				friction = 1 - friction;
				vecInertiaIncoming.z *= elasticity;
				vecInertiaIncoming.x *= friction;// friction applied is the
													// percent of the
													// perpendicular velocity
													// that will be retained.
				vecInertiaIncoming.y *= friction;// friction applied is the
													// percent of the
													// perpendicular velocity
													// that will be retained.
			}
		}
	}

	/**
	 * Exchanges momentum along the line between the two translations. With n that unit line, c =
	 * (v1 - v2)·n and e the mean elasticity, the subject gets v1 - (1+e)·m2·c/(m1+m2)·n and the
	 * object gets v2 + (1+e)·m1·c/(m1+m2)·n. Example: m1 = m2 = 1, e = 1, n = (1,0,0), v1 =
	 * (2,0,0), v2 = 0 gives c = 2, so v1 becomes 0 and v2 becomes (2,0,0).
	 */
	private void doTwoBodyInertia(PickInfo pickInfo, Transform3D t) {
		// handles player vs. object
		if (this.stuckOnSameObject) {
			doDeflectionOrFriction(pickInfo);
		} else {
			proxySubject.getInertialVector(vecInertiaIncoming); // inertia
																// SUBJECT

			t.get(vecTemp);
			proxyObject.getTransformGroup().getTransform(transTemp);
			transTemp.get(vecTemp1);
			// This aliases vecTemp1. If the two translations coincide, the vector has zero length
			// and normalize leaves NaN components.
			Vector3d vecSubjectToObject = vecTemp1;
			vecSubjectToObject.sub(vecTemp1, vecTemp);
			vecSubjectToObject.normalize();

			Vector3d vecInertiaSub = vecInertiaIncoming;
			// This aliases vecBackout, so afterwards vecBackout holds the object's new inertia
			// rather than the last backout.
			Vector3d vecInertiaObj = vecBackout;
			proxyObject.getInertialVector(vecInertiaObj);// inertia OBJECT
			vecTemp.sub(vecInertiaSub, vecInertiaObj);
			double c = vecSubjectToObject.dot(vecTemp);
			double m1 = proxySubject.getVirtualMass();
			double m2 = proxyObject.getVirtualMass();
			double sumMass = m1 + m2;
			double coeff = 1 + (proxySubject.getElasticity() + proxyObject.getElasticity()) / 2;
			vecSubjectToObject.scale(coeff);
			// vecTemp keeps the (1+e)·n copy, because vecSubjectToObject is scaled for the subject
			// and must be restored for the object.
			vecTemp.set(vecSubjectToObject);
			vecSubjectToObject.scale(m2 * c / sumMass);
			vecInertiaSub.sub(vecSubjectToObject);
			proxySubject.setInertialVector(vecInertiaSub);
			vecSubjectToObject.set(vecTemp);
			vecSubjectToObject.scale(m1 * c / sumMass);
			vecInertiaObj.add(vecSubjectToObject);

			proxyObject.setInertialVector(vecInertiaObj);
		}
	}

	public final void setCollisionDetect(boolean which) {
		this.detectCollision = which;
	}

	public boolean isCollisionDetect() {
		return detectCollision;
	}

	public void createSceneGraphObjectReferences(SceneGraphObjectReferenceControl control) {
	}

	public void readSceneGraphObject(DataInput in) throws IOException {
		// Fields are read in the order writeSceneGraphObject writes them. Streams before version 7
		// carry no accuracy, so the current value is kept.
		int version = in.readUnsignedByte();
		detectCollision = in.readBoolean();
		avoidCollision = in.readBoolean();
		if (version < 7) {
			return;
		}
		accuracy = in.readInt();

	}

	public void restoreSceneGraphObjectReferences(SceneGraphObjectReferenceControl control) {
	}

	public boolean saveChildren() {
		return true;
	}

	public void writeSceneGraphObject(DataOutput out) throws IOException {
		// write emits only the low byte, matched by readUnsignedByte, so VERSION must stay below
		// 256.
		out.write(VERSION);
		out.writeBoolean(detectCollision);
		out.writeBoolean(avoidCollision);
		out.writeInt(accuracy);
	}

	public boolean isCollisionAvoid() {
		return avoidCollision;
	}

	public void setCollisionAvoid(boolean avoidCollision) {
		this.avoidCollision = avoidCollision;
	}

}
