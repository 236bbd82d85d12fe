/*
 * Tests the BradeRenUtility helpers against proxies. It covers building a proxy tree from raw Java
 * 3D groups, including which groups are dropped or collapsed and how their translations carry
 * over. It also covers baking transforms into shape geometry and recentring a tree, then scale
 * factors, Euler angles and coordinate strings, and the rules for containment and picking. Shapes
 * come from cube, whose box sits at a known offset, and results are read back as bounding box
 * centres or composite transforms.
 */
package braderen.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import braderen.proxy.BackgroundProxy;
import braderen.proxy.BranchGroupProxy;
import braderen.proxy.NodeProxy;
import braderen.proxy.PositionInterpolatorProxy;
import braderen.proxy.RotationInterpolatorProxy;
import braderen.proxy.Shape3DProxy;

import com.sun.j3d.utils.geometry.ColorCube;

import javax.media.j3d.Alpha;
import javax.media.j3d.AmbientLight;
import javax.media.j3d.BoundingBox;
import javax.media.j3d.ExponentialFog;
import javax.media.j3d.Group;
import javax.media.j3d.Node;
import javax.media.j3d.PointLight;
import javax.media.j3d.PositionInterpolator;
import javax.media.j3d.RotationInterpolator;
import javax.media.j3d.ScaleInterpolator;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.junit.After;
import org.junit.Test;

/** Proxies for raw Java 3D nodes, and the geometry utilities. */
public class BradeRenUtilityTest
{
	/**
	 * Some tests attach proxies to the root, so the universe is deleted after each test to keep
	 * that state out of the next one.
	 */
	@After
	public void tearDown()
	{
		Universe.deleteUniverse(false);
	}

	/**
	 * A ColorCube of size 1 spans -1 to 1 on each axis, and this translation is passed to
	 * transformShape. For cube(2, 0) the tests therefore expect a box over 2..4, 0..2, 0..2 with
	 * centre (3, 1, 1).
	 */
	private static Shape3DProxy cube(double x, double y)
	{
		final Shape3DProxy shape = new Shape3DProxy(new ColorCube(1));
		final Transform3D t = new Transform3D();
		t.setTranslation(new Vector3d(x + 1, y + 1, 1));
		BradeRenUtility.transformShape(shape.getJ3DNode(), t);
		return shape;
	}

	private static Point3d center(NodeProxy proxy)
	{
		return BradeRenUtility.findCenterOfBoundingBox((BoundingBox)proxy.getBounds());
	}

	@Test
	public void createProxyForMakesTheProxyOfEachKindAndTheTreeOfAGroup()
	{
		assertTrue(BradeRenUtility.createProxyFor(new PositionInterpolator(new Alpha(), null))
			instanceof PositionInterpolatorProxy);
		final Transform3D t = new Transform3D();
		t.setTranslation(new Vector3d(5, 0, 0));
		final TransformGroup top = new TransformGroup(t);
		top.setName("Top");
		top.addChild(new Shape3D());
		final TransformGroup single = new TransformGroup(t);
		single.setName("Single");
		single.addChild(new Shape3D());
		top.addChild(single);
		final Group lightOnly = new Group();
		lightOnly.addChild(new PointLight());
		top.addChild(lightOnly);

		final NodeProxy proxy = BradeRenUtility.createProxyFor(top);
		assertEquals("Top", proxy.getName());
		assertEquals(new Vector3d(5, 0, 0), proxy.getPosition());
		assertEquals("a group holding no shape is left out", 2, proxy.getNumChildren());
		// Index 1 is the shape that stood alone in Single, and it is expected to carry that
		// group's name and its (5, 0, 0) translation.
		final NodeProxy lone = proxy.getChildren().get(1);
		assertTrue("a single shape takes its group's place", lone instanceof Shape3DProxy);
		assertEquals("Single", lone.getName());
		assertEquals(new Vector3d(5, 0, 0), lone.getPosition());

		// Neither fog nor scale interpolators have a proxy kind, so each must raise
		// IllegalArgumentException. The AssertionError thrown inside the try is not caught by that
		// catch, so it fails the test.
		for(Node node : new Node[] { new ExponentialFog(), new ScaleInterpolator(new Alpha(), null) })
		{
			try
			{
				BradeRenUtility.createProxyFor(node);
				throw new AssertionError("no proxy for " + node);
			}
			catch(IllegalArgumentException expected) { }
		}
	}

	private static TransformGroup group(String name, double x, double y, double z, Node... children)
	{
		final Transform3D t = new Transform3D();
		t.setTranslation(new Vector3d(x, y, z));
		final TransformGroup group = new TransformGroup(t);
		group.setName(name);
		for(Node child : children)
			group.addChild(child);
		return group;
	}

	/**
	 * Takes the translation part of the composite transform of the proxy found for the raw shape
	 * after the proxy tree is built.
	 */
	private static Vector3d worldPosition(Shape3D shape)
	{
		final Transform3D t = new Transform3D();
		BradeRenUtility.findProxyNode(shape).getCompositeTransform(t);
		final Vector3d position = new Vector3d();
		t.get(position);
		return position;
	}

	@Test
	public void collapsedGroupsHandTheirTransformsOn()
	{
		final Shape3D e = new Shape3D(), f = new Shape3D(), g = new Shape3D(), h = new Shape3D();
		final Group lightOnly = new Group();
		lightOnly.addChild(new AmbientLight());
		final Group inner = new Group();
		inner.addChild(f);
		inner.addChild(g);
		// Expected positions are sums of the ancestor translations. For e that is (1,0,0)+(0,0,5).
		// For f and g it is (1,0,0)+(0,3,0) through the untranslated inner Group. For h it is
		// (1,0,0)+(0,0,2)+(2,0,0) = (3,0,2), whichever groups are collapsed on the way.
		final TransformGroup top = group("Top", 1, 0, 0, group("Reduced", 0, 0, 5, e, lightOnly),
			group("Wrapper", 0, 3, 0, inner), group("Outer", 0, 0, 2, group("Lone", 2, 0, 0, h)));

		BradeRenUtility.createProxyFor(top);
		assertEquals(new Vector3d(1, 0, 5), worldPosition(e));
		assertEquals(new Vector3d(1, 3, 0), worldPosition(f));
		assertEquals(new Vector3d(1, 3, 0), worldPosition(g));
		assertEquals(new Vector3d(3, 0, 2), worldPosition(h));
	}

	@Test
	public void transformAndCenterShapesOfATree()
	{
		final BranchGroupProxy group = BranchGroupProxy.createInstance();
		group.setPosition(new Vector3d(0, 1, 0));
		final Shape3DProxy shape = cube(0, 0);
		shape.setPosition(new Vector3d(1, 0, 0));
		group.attachChild(shape, false);
		final Transform3D scale = new Transform3D();
		scale.setScale(2);
		BradeRenUtility.transformAllShapesRecursive(group, scale);
		// The cube's centre (1,1,1), moved by the shape's (1,0,0) and the group's (0,1,0), is
		// (2,2,1), and scaling by 2 gives (4,4,2). The shape's own position is expected back at
		// zero.
		assertEquals(new Point3d(4, 4, 2), center(shape));
		assertEquals(new Vector3d(), shape.getPosition());

		final BranchGroupProxy pair = BranchGroupProxy.createInstance();
		final Shape3DProxy left = cube(2, 0);
		pair.attachChild(left, false);
		pair.attachChild(cube(4, 2), false);
		pair.attachToRoot();
		BradeRenUtility.centerProxy(pair);
		// The two cubes together span x 2..6, y 0..4 and z 0..2, with centre (4,2,1), which
		// centerProxy is expected to bring to the origin.
		assertEquals(new Point3d(0, 0, 0), center(pair));
		assertTrue(left.isCentered() && left.isLive());
		// The left cube's centre (3,1,1) less the pair's old centre (4,2,1) gives its expected
		// position (-1,-1,0).
		assertEquals(new Vector3d(-1, -1, 0), left.getPosition());
	}

	@Test
	public void scaleFactorEulerAnglesAndStrings()
	{
		// 250 gives 0.01 and 1000 gives 0.001. In both cases the largest coordinate lands from 1
		// to under 10 (2.5 and 1).
		assertEquals(0.01, BradeRenUtility.calcScaleFactorForProxy(new Point3d(250, 10, 1)), 1e-12);
		assertEquals("an exact power", 0.001, BradeRenUtility.calcScaleFactorForProxy(new Point3d(1000, 1, 1)), 1e-15);
		final Matrix3d turn = new Matrix3d();
		turn.rotZ(Math.PI / 2);
		assertTrue(new Vector3d(0, 0, Math.PI / 2).epsilonEquals(BradeRenUtility.getEulerTupleFromMatrix(turn), 1e-9));
		final Vector3d degrees = new Vector3d(20, 30, 40);
		assertTrue("degrees come back from their matrix", degrees.epsilonEquals(
			BradeRenUtility.getDegreeTupleFromMatrix(BradeRenUtility.getMatrixFromEulerTuple(degrees)), 1e-9));
		// One decimal place rounds 1.23 to 1.2 and -2.555 to -2.6, and keeps 0 as 0.0.
		assertEquals("1.2 x -2.6 x 0.0", BradeRenUtility.buildXYZString(new Vector3d(1.23, -2.555, 0), 1, " x "));
	}

	@Test
	public void containAndPickRulesFollowTheProxyTree()
	{
		final BranchGroupProxy root = BranchGroupProxy.createInstance();
		final RotationInterpolatorProxy turning = new RotationInterpolatorProxy(new RotationInterpolator(new Alpha(), null));
		final Shape3DProxy leaf = cube(0, 0);
		turning.attachChild(leaf, false);
		root.attachChild(turning, false);
		assertFalse("a background holds no behaviour", BradeRenUtility.canContainRecurseChildren(BackgroundProxy.createInstance(), root));
		assertFalse("nor a proxy its ancestor", BradeRenUtility.canContainRecurseChildren(leaf, root));

		root.attachToRoot();
		assertSame(root, BradeRenUtility.findProxyRoot(leaf.getJ3DNode()));
		assertSame(leaf, BradeRenUtility.findSelectableProxyNode(leaf.getJ3DNode()));
		leaf.setPickable(false);
		// With the leaf unpickable, the search moves up to its nearest pickable ancestor. Null
		// comes back once no proxy on the path is pickable.
		assertSame(turning, BradeRenUtility.findSelectableProxyNode(leaf.getJ3DNode()));
		turning.setPickable(false);
		root.setPickable(false);
		assertNull(BradeRenUtility.findSelectableProxyNode(leaf.getJ3DNode()));
		// A shape that belongs to no proxy tree has no proxy root.
		assertNull(BradeRenUtility.findProxyRoot(new Shape3D()));
	}
}
