/*
 * Tests changes to a shape's geometry made through Shape3DProxy. These are baking the current
 * transform into the coordinates, centring a root's geometry, and flipping normals. They also
 * cover refusing geometry held by reference with one logged message, and deformation on collision.
 * Deformation is refused for line arrays and applied to a heavy sphere only when a subject hits it
 * hard enough. Each test starts log capture with listen; tearDown closes it and also stops any
 * live scene the deformation test opened.
 */
package braderen.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import braderen.core.Universe;

import javax.media.j3d.GeometryArray;
import javax.media.j3d.IndexedGeometryArray;
import javax.media.j3d.LineArray;
import javax.media.j3d.QuadArray;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import org.junit.After;
import org.junit.Test;

/** Changing a shape's geometry through its proxy. */
public class Shape3DProxyTest
{
	private final LoggedMessages log = new LoggedMessages();

	@After
	public void tearDown()
	{
		log.close();
		Universe.deleteUniverse(false);
		LiveScene.stop();
	}

	/**
	 * x, y, z of the four corners (2, 0), (4, 0), (4, 2), (2, 2) in counter-clockwise order as
	 * seen from +z.
	 */
	private static final float[] CORNERS = { 2, 0, 0, 4, 0, 0, 4, 2, 0, 2, 2, 0 };

	/** A 2 x 2 square in the z = 0 plane from (2, 0) to (4, 2), facing +z. */
	private static Shape3DProxy square()
	{
		final QuadArray quad = new QuadArray(4, GeometryArray.COORDINATES | GeometryArray.NORMALS);
		quad.setCoordinates(0, CORNERS);
		quad.setNormals(0, new float[] { 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1 });
		return new Shape3DProxy(new Shape3D(quad));
	}

	private static Point3d worldCorner(Shape3DProxy shape)
	{
		// Vertex 1, (4, 0, 0), is mapped through the proxy's composite transform.
		final Point3d point = new Point3d();
		((GeometryArray)shape.getJ3DNode().getGeometry()).getCoordinate(1, point);
		final Transform3D t = new Transform3D();
		shape.getCompositeTransform(t);
		t.transform(point);
		return point;
	}

	@Test
	public void currentTransformCenterAndNormalsGoIntoTheGeometry()
	{
		final BranchGroupProxy group = BranchGroupProxy.createInstance();
		final Shape3DProxy shape = square();
		final Transform3D t = new Transform3D();
		// Rotating 90 degrees about z, scaling by 2 and lifting by 1 in z sends corner (4, 0, 0)
		// to (0, 8, 1).
		t.rotZ(Math.PI / 2);
		t.setScale(2);
		t.setTranslation(new Vector3d(0, 0, 1));
		shape.setTransform(t);
		group.attachChild(shape, false);
		group.attachToRoot();
		final Point3d before = worldCorner(shape);
		shape.transformGeometryByCurrentTransform();
		// Baking must leave the corner where it was and reset the proxy's transform to identity,
		// with the shape still live under its group.
		assertTrue(before.epsilonEquals(worldCorner(shape), 1e-6));
		shape.getTransform(t);
		assertTrue(t.epsilonEquals(new Transform3D(), 1e-9));
		assertTrue(shape.isLive() && shape.getParent() == group);

		final Shape3DProxy flipped = square();
		// The square spans x 2..4 and y 0..2, and it is expected to be uncentred until
		// transformGeometryToWorldCenter moves it.
		assertFalse(flipped.isCentered());
		flipped.transformGeometryToWorldCenter(null);
		assertTrue("a root's geometry moves", flipped.isCentered() && new Vector3d().equals(flipped.getPosition()));
		flipped.negateNormals();
		// Vertex 2's normal must have flipped from +z to -z.
		final Vector3f normal = new Vector3f();
		((GeometryArray)flipped.getJ3DNode().getGeometry()).getNormal(2, normal);
		assertEquals(new Vector3f(0, 0, -1), normal);
	}

	@Test
	public void geometryByReferenceIsRefusedWithAMessage()
	{
		log.listen();
		final QuadArray quad = new QuadArray(4, GeometryArray.COORDINATES | GeometryArray.BY_REFERENCE);
		// The coordinates are a clone, because by reference the geometry uses the given array and
		// CORNERS must stay intact.
		quad.setCoordRefFloat(CORNERS.clone());
		final Shape3DProxy shape = new Shape3DProxy(new Shape3D(quad));
		shape.setPosition(new Vector3d(3, 0, 0));
		shape.transformGeometryByCurrentTransform();
		assertEquals(1, log.messages().size());
		assertTrue(log.messages().get(0).contains("'BY_REFERENCE'"));
		// Index 3 is vertex 1's x, still 4 after the refused move by 3.
		assertEquals("the geometry is left as it was", 4f, quad.getCoordRefFloat()[3], 0f);
	}

	@Test
	public void deformOnCollideIsRefusedOnLinesAndDentsWhereAHeavyHardSubjectHits() throws Exception
	{
		final Shape3DProxy line = new Shape3DProxy(new Shape3D(new LineArray(2, GeometryArray.COORDINATES)));
		try
		{
			line.setDeformOnCollide(true);
			fail("a line array can't deform");
		}
		catch(UnsupportedOperationException expected)
		{
			// A refused call must leave the flag off.
			assertFalse(line.isDeformOnCollide());
		}

		LiveScene.start();
		final Shape3DProxy target = LiveScene.sphere(1.5f, 40);
		// A target of mass 35000 that is fully hard and inelastic.
		target.virtualMass = 35000;
		target.hardness = 1;
		target.elasticity = 0;
		target.attachToRoot();
		log.listen();
		target.setDeformOnCollide(true);
		// The sphere's geometry is expected to be converted to an indexed array, logged first and
		// visible on the live node shortly after.
		assertTrue(log.messages().toString(), log.messages().get(0).contains("Indexifying geometry array"));
		LiveScene.await("indexed", () -> target.isLive() && target.getJ3DNode().getGeometry() instanceof IndexedGeometryArray);
		LiveScene.awaitPickable(target, new Point3d(-3, 0, 0), new Point3d(0, 0, 0));
		final GeometryArray geometry = (GeometryArray)target.getJ3DNode().getGeometry();
		// A snapshot of every vertex before any hit, which dent compares against.
		final Point3d[] before = new Point3d[geometry.getVertexCount()];
		for(int i = 0; i < before.length; i++)
			geometry.getCoordinate(i, before[i] = new Point3d());

		final Shape3DProxy subject = LiveScene.sphere(0.2f, 20);
		LiveScene.tg(subject).setCollisionDetect(true);
		LiveScene.tg(subject).setCollisionAvoid(true);
		subject.attachToRoot();
		subject.setInertialVector(new Vector3d(25, 0, 0));
		// mass 1, hardness and elasticity .5: .5 * 25^2 * .5 * .5 is below the target's density * 1
		LiveScene.moveTo(subject, -3, 0, 0);
		LiveScene.moveTo(subject, -1, 0, 0);
		assertTrue(subject.isInCollision());
		// With a step of 1, every vertex may move only by whole units along x, and the total must
		// be 0.
		assertEquals(0, dent(geometry, before, 1), 0);

		LiveScene.moveTo(subject, -3, 0, 0);
		// For the second hit the subject is made heavier, fully hard and inelastic.
		subject.virtualMass = 5;
		subject.hardness = 1;
		subject.elasticity = 0;
		final Point3d size = target.getDimensions();
		// The kinetic energy is 0.5 * 25^2 * 5 = 1562.5, set against the target's mass over its
		// extent. If that extent were 3 on each axis, the density would be about 1296 and the
		// ratio about 1.21.
		final double ratio = 0.5 * 25 * 25 * 5 / (35000 / (size.x * size.y * size.z));
		assertTrue(ratio > 1);
		LiveScene.moveTo(subject, -1, 0, 0);
		// Each vertex must move along x by whole multiples of 0.25 / ratio, and the total must be
		// positive.
		assertTrue("dented", dent(geometry, before, 25 * 0.01 / ratio) > 0);
	}

	/** The steps along x that the vertices moved in all; fails on any other move. */
	private static double dent(GeometryArray geometry, Point3d[] before, double step)
	{
		final Point3d p = new Point3d();
		// k counts how many steps vertex i moved; a fractional count or any change in y or z fails
		// the test.
		double steps = 0;
		for(int i = 0; i < before.length; i++)
		{
			geometry.getCoordinate(i, p);
			p.sub(before[i]);
			final double k = p.x / step;
			assertTrue(i + " moved " + p, Math.abs(k - Math.rint(k)) < 1e-3 && p.y == 0 && p.z == 0);
			steps += k;
		}
		return steps;
	}
}
