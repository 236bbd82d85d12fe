package braderen.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import braderen.core.Universe;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.media.j3d.GeometryArray;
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
	private final List<String> messages = new ArrayList<String>();

	private final Handler handler = new Handler()
	{
		public void publish(LogRecord record)
		{
			messages.add(record.getMessage());
		}

		public void flush() { }

		public void close() { }
	};

	@After
	public void tearDown()
	{
		Logger.getLogger("braderen").removeHandler(handler);
		Universe.deleteUniverse(false);
	}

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
		t.rotZ(Math.PI / 2);
		t.setScale(2);
		t.setTranslation(new Vector3d(0, 0, 1));
		shape.setTransform(t);
		group.attachChild(shape, false);
		group.attachToRoot();
		final Point3d before = worldCorner(shape);
		shape.transformGeometryByCurrentTransform();
		assertTrue(before.epsilonEquals(worldCorner(shape), 1e-6));
		shape.getTransform(t);
		assertTrue(t.epsilonEquals(new Transform3D(), 1e-9));
		assertTrue(shape.isLive() && shape.getParent() == group);

		final Shape3DProxy flipped = square();
		assertFalse(flipped.isCentered());
		flipped.transformGeometryToWorldCenter(null);
		assertTrue("a root's geometry moves", flipped.isCentered() && new Vector3d().equals(flipped.getPosition()));
		flipped.negateNormals();
		final Vector3f normal = new Vector3f();
		((GeometryArray)flipped.getJ3DNode().getGeometry()).getNormal(2, normal);
		assertEquals(new Vector3f(0, 0, -1), normal);
	}

	@Test
	public void geometryByReferenceIsRefusedWithAMessage()
	{
		Logger.getLogger("braderen").addHandler(handler);
		final QuadArray quad = new QuadArray(4, GeometryArray.COORDINATES | GeometryArray.BY_REFERENCE);
		quad.setCoordRefFloat(CORNERS.clone());
		final Shape3DProxy shape = new Shape3DProxy(new Shape3D(quad));
		shape.setPosition(new Vector3d(3, 0, 0));
		shape.transformGeometryByCurrentTransform();
		assertEquals(1, messages.size());
		assertTrue(messages.get(0).contains("'BY_REFERENCE'"));
		assertEquals("the geometry is left as it was", 4f, quad.getCoordRefFloat()[3], 0f);
	}
}
