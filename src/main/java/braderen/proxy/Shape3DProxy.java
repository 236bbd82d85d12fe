/*
 * Wraps a Java 3D Shape3D in a NodeProxy and manages its appearance, capabilities and geometry.
 * The constructor calls setCapabilities, which fills in missing appearance components and grants
 * read/write capabilities on the shape, its appearance, its attribute objects and its geometry;
 * optimizeInternal later clears most of them again. Geometry edits such as baking the transform
 * into vertices, recentring, or converting to indexed form detach the shape, change it and
 * reattach it to its former parent or to the root. When deformOnCollide is set, collision
 * callbacks move the vertices of intersected polygons by an amount derived from the subject's and
 * this shape's mass, hardness and elasticity. The forceDuplicateOnClone flag is pushed down to the
 * appearance and its components and is carried over when the proxy is cloned.
 */
package braderen.proxy;

import com.sun.j3d.utils.geometry.GeometryInfo;

import braderen.core.BradeRenConstants;
import braderen.core.BradeRenUtility;
import braderen.event.GenericAsyncWorker;
import braderen.event.MessageDispatcher;

import java.awt.Color;
import java.util.Enumeration;
import java.util.logging.Logger;

import javax.media.j3d.Appearance;
import javax.media.j3d.BoundingBox;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.Geometry;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.IndexedGeometryArray;
import javax.media.j3d.LineArray;
import javax.media.j3d.LineAttributes;
import javax.media.j3d.Material;
import javax.media.j3d.PickInfo;
import javax.media.j3d.PointArray;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.RenderingAttributes;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Texture;
import javax.media.j3d.TextureUnitState;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransparencyAttributes;
import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Wrapper class for an instance of {@link Shape3D}.  Provides the essential functions to modify its appearance and positional attributes.
 *
 */
public class Shape3DProxy extends NodeProxy {
	
	/**
	 * All-zero translation, used in deformGeometry to strip the translation from a copy of the
	 * composite transform.
	 */
	private static final Vector3d ZERO_VECTOR = new Vector3d();
	/**
	 * Distance tolerance for isCentered: a center at (5e-7, 0, 0) counts as centered, one at
	 * (2e-6, 0, 0) does not.
	 */
	private static final float DELTA = 1e-06F;
	private static final long serialVersionUID = 1L;
	private static final String NODE_DESCRIPTION = "Geometric Shape or Object";
	/**
	 * Both flags are kept only on this proxy; forceDuplicateOnClone is copied to the appearance by
	 * configureForceDuplicateOnClone, and deformOnCollide is read on every collision callback.
	 */
	private boolean deformOnCollide, forceDuplicateOnClone;
	/**
	 * deformGeometry only moves vertices when subjectCoeff / objectCoeff is strictly greater than
	 * this value.
	 */
	private static final double DEFORMATION_RATIO_THRESHOLD = 1.0;
	


	/**
	 * Returns the Shape3D's forceDuplicateOnClone flag.
	 */
	public boolean isForceDuplicateOnClone() {
		return forceDuplicateOnClone;
	}

	/**
	 * Sets the forceDuplicateOnClone flag for the Shape3D's Appearance and its components (attributes, material, texture units).
	 * 
	 * @param value
	 */
	public void setForceDuplicateOnClone(boolean value) {
		// The flag is applied to the appearance right away, so the appearance and its components
		// must already exist, as initAppearance ensures.
		forceDuplicateOnClone = value;
		configureForceDuplicateOnClone();
	}


	/**
	 * Indicates whether the mesh of this instance deforms when a collision-avoiding
	 * NodeProxy collides with it.
	 */
	public boolean isDeformOnCollide() {
		return deformOnCollide;
	}

	private void convertToIndexedGeometry() {
		// Replaces the shape's geometry with an indexed copy built by GeometryInfo; the cast fails
		// with a ClassCastException if the geometry is not a GeometryArray.
		GeometryArray garray = (GeometryArray) getJ3DNode().getGeometry();
		boolean isIndexed = garray instanceof IndexedGeometryArray;
		GeometryInfo gInfo = new GeometryInfo(garray);
		garray = null;
		getJ3DNode().setGeometry(null);
		// The arguments ask for a compacted array that is not by-reference, not interleaved and
		// not NIO, with one coordinate index shared by all vertex attributes; deformGeometry
		// depends on the result not being by-reference, since it rejects BY_REFERENCE arrays.
		IndexedGeometryArray indexedGeometryArray = gInfo.getIndexedGeometryArray(true, false, false, true, false);
		getJ3DNode().setGeometry(indexedGeometryArray);
	}
	
	/**
	 * Indicates whether the geometry of this shape is neither a LineArray nor a PointArray.
	 */
	public boolean isPolygonGeometry() {
		// The geometry is fetched twice; IndexedLineArray and IndexedPointArray extend
		// IndexedGeometryArray rather than LineArray or PointArray, so they pass this test.
		return !(getJ3DNode().getGeometry() instanceof LineArray) && !(getJ3DNode().getGeometry() instanceof PointArray);
	}


	/**
	 * Specifies whether the Shape's mesh will deform when another NodeProxy
	 * with collisionAvoid enabled collides with it.  Only supported for polygon geometry.
	 * 
	 * <p>Enabling this feature converts the geometry into an indexed geometry array in a
	 * background thread and sets the capabilities needed for deformation, which incurs
	 * some performance overhead.</p>
	 * 
	 * <p>Mass, hardness, and elasticity of this object as well as of the colliding subject
	 * are taken into account:</p>
	 * 
	 * <br/><code>subjectCoeff = 0.5 * (subjectInertialVector.length() ^ 2) * subjectVirtualMass * subjectHardness * (1.0 - subjectElasticity)</code>
	 * <br/><code>objectCoeff = objectDensity * hardness * (1.0 + objectElasticity)</code>
	 * <br/><code>if subjectCoeff / objectCoeff > 1.0 then</code>
	 * <br/>&nbsp;&nbsp;&nbsp;&nbsp;<code>for each intersected polygon, move its vertices by the subject's inertial vector
	 * scaled by 0.01 / (subjectCoeff / objectCoeff)</code>
	 * 
	 * @throws UnsupportedOperationException if the geometry is a LineArray or PointArray
	 */
	public void setDeformOnCollide(boolean value) {
		// The check runs before any state changes, so an unsupported geometry leaves the flag and
		// the scene untouched.
		if (!isPolygonGeometry()) {
			throw new UnsupportedOperationException("Cannot set this property on line or point arrays.");
		}
		deformOnCollide = value;
		setShowBounds(false);
		// Java 3D rejects capability changes on live or compiled nodes, so the shape is taken out
		// of the scene first and reattached to the same parent, or to the root when it had none,
		// once the changes are made.
		final NodeProxy parent = detach(false, false);
		if (!deformOnCollide) {
			// Disabling only withdraws the write capabilities; geometry already converted to
			// indexed form stays indexed.
			getJ3DNode().getGeometry().clearCapability(GeometryArray.ALLOW_COORDINATE_WRITE);
			getJ3DNode().getGeometry().clearCapability(GeometryArray.ALLOW_NORMAL_WRITE);
			if (parent != null) {
				parent.attachChild(this, false);
			} else {
				attachToRoot();
			}
			return;
		}

		// Conversion runs on its own thread, so the shape stays detached until run() reattaches
		// it, and the caller returns before that happens.
		Thread t = new Thread(new Runnable() {
			public void run() {
				/* convert the geometry into an indexed geometry array */
				convertToIndexedGeometry();

				/* capabilities needed for deforming the geometry */
				getJ3DNode().getGeometry().setCapability(GeometryArray.ALLOW_COORDINATE_WRITE);
				// Marking the capabilities as frequent hints to Java 3D that coordinates and
				// normals will keep changing, since deformGeometry rewrites coordinates on each
				// qualifying collision.
				getJ3DNode().getGeometry().setCapabilityIsFrequent(GeometryArray.ALLOW_COORDINATE_WRITE);
				getJ3DNode().getGeometry().setCapability(GeometryArray.ALLOW_REF_DATA_WRITE);
				
				getJ3DNode().getGeometry().setCapability(GeometryArray.ALLOW_NORMAL_WRITE);
				getJ3DNode().getGeometry().setCapabilityIsFrequent(GeometryArray.ALLOW_NORMAL_WRITE);

				if (parent != null) {
					parent.attachChild(Shape3DProxy.this, false);
				} else {
					attachToRoot();
				}
			}
		});
		// This reads the geometry before the thread replaces it, so the estimate uses the original
		// vertex count.
		GeometryArray ga = (GeometryArray) getJ3DNode().getGeometry();
		// Integer division gives a rough cost estimate passed to the progress worker: 10,000
		// vertices give 5, and anything under 2,000 vertices gives 0.
		int estTime = ga.getVertexCount() / 2000;
		// The progress notice is sent before the thread starts, so listeners see the job before
		// any conversion happens.
		MessageDispatcher.getInstance().notifyAsyncWorkInProgress(new GenericAsyncWorker(t, "Indexifying geometry array", estTime));
		t.start();
	}
	
	protected Shape3DProxy() {
		// do nothing
	}

	/**
	 * Moves the geometry of this instance to the world center.
	 * If this instance is not the root, the instance will be moved to compensate for the relocated geometry.
	 * <br>
	 * <code>translation = localCenter.negate</code>
	 * <br/>
	 * <code>moveLocalGeometry(translation)</code>
	 * <br/>
	 * <code>translation.negate</code>
	 * <br/>
	 * <code>translation.add(parentRelativeCenter) // if not root</code>
	 * <br/>
	 * <code>setPosition(translation)</code>
	 * @param parentCenterToOrigin the distance of the parent's center (of the same tree) to the world origin
	 * (0,0,0); may be null.
	 */
	public void transformGeometryToWorldCenter(Vector3d parentCenterToOrigin) {
		// Example: a box centered at (2, 0, 0) gives vec (-2, 0, 0), which moves the vertices so
		// the box sits on the origin; the position then becomes (2, 0, 0) plus
		// parentCenterToOrigin, so the shape appears where it was.
		Point3d center = BradeRenUtility.findCenterOfBoundingBox(getBounds());
		Vector3d vec = new Vector3d(center);
		// A center already at the origin needs no change, so neither geometry nor position is
		// touched.
		if (vec.length() == 0) 
			return;
		vec.negate();
	
		Transform3D t = new Transform3D();
		t.set(vec);
		/* update transform for geometry only */
		transformGeometryRoundTrip(t);
		
		// For a root the geometry is recentred but its position is not compensated, so the shape
		// visibly moves to the origin.
		if (isRoot()) return;
		
		vec.negate(); // restore signs of translation values;
		if (parentCenterToOrigin != null) {
			vec.add(parentCenterToOrigin);
		}
		setPosition(vec);
	}
	
	private void applyRotationToGeometry() {
		// Each apply* helper bakes one transform component into the vertices and then resets that
		// component to its neutral value, so the shape ends up in the same place with an identity
		// component.
		Matrix3d rot = getRotation();
		if (rot.equals(BradeRenConstants.NO_ROTATION)) return;
		// transformTemp is a shared scratch transform, so it is reset to identity before each use
		// to drop values left over from earlier calls.
		transformTemp.setIdentity();
		transformTemp.setRotation(rot);
		BradeRenUtility.transformShape(getJ3DNode(), transformTemp);
		// The rotation is reset on the matrix returned by getRotation and then written back
		// through setRotation, so the proxy's stored value changes only through the setter.
		rot.setIdentity();
		setRotation(rot);
	}
	private void applyScaleToGeometry() {
		Vector3d scale = getScale();
		if (scale.equals(BradeRenConstants.NOMINAL_SCALE)) return; // no scaling
		transformTemp.setIdentity();
		transformTemp.setScale(scale);
		BradeRenUtility.transformShape(getJ3DNode(), transformTemp);
		// Resetting to (1, 1, 1) means later calls find the nominal scale and return early without
		// scaling again.
		scale.set(1,1,1);
		setScale(scale);
	}
	
	private void applyPositionToGeometry() {
		Vector3d pos = getPosition();
		if (pos.length() == 0) return;
		transformTemp.setIdentity();
		transformTemp.setTranslation(pos);
		BradeRenUtility.transformShape(getJ3DNode(), transformTemp);
		// Scaling by zero turns the returned vector into (0, 0, 0), which setPosition then stores.
		pos.scale(0.0);
		setPosition(pos);
	}
	
	/**
	 * Bakes the proxy's whole transform into the vertices and leaves an identity transform,
	 * returning at once when the transform is already identity.
	 */
	public void transformGeometryByCurrentTransform() {
		Transform3D transform = new Transform3D();
		getTransform(transform);
		if (transform.getBestType() == Transform3D.IDENTITY) return;

		// quick round trip with hierarchy:

		NodeProxy parent = null;
		boolean wasLive = isLive();
		if (wasLive) {
			parent = detach(false, false);
		}
		
		// Scale, then rotation, then translation: if the translation were baked first, the later
		// rotation and scale would act on the already-moved vertices about the origin and shift
		// the shape.
		applyScaleToGeometry();
		applyRotationToGeometry();
		applyPositionToGeometry();
		
		// A shape that was not live was never detached, so there is nothing to reattach.
		if (! wasLive) return;
		if (parent != null) {
			parent.attachChild(this, false);
		} else {
			attachToRoot();
		}

	}

	/**
	 * Applies t to the vertices alone, detaching a live shape for the change and reattaching it to
	 * its former parent or to the root.
	 */
	private void transformGeometryRoundTrip(Transform3D t) {
		NodeProxy parent = null;
		boolean wasLive = isLive();
		if (wasLive) {
			parent = detach(false, false);
		}
		BradeRenUtility.transformShape(getJ3DNode(), t);
		if (! wasLive) return;
		if (parent != null) {
			parent.attachChild(this, false);
		} else {
			attachToRoot();
		}
	}
	
	/**
	 * Constructs a new instance wrapping the given Shape3D.
	 */
	public Shape3DProxy(Shape3D shape) {
		super(shape);
		// Capabilities are set while the new shape is not yet live, since Java 3D rejects
		// capability changes afterwards.
		setCapabilities();
		setBoundsColor(Color.BLUE);
	}
	
	/**
	 * Disposes the {@link Appearance} reference.
	 */
	@Override
	protected void detachedInternal(NodeProxy parent, boolean delete) {
		
		// Only a deletion releases appearance data, and optimized shapes are skipped because
		// clearCapabilitiesForShapes has removed their appearance capabilities.
		if (delete && !isOptimized()) {
			Shape3D shape = getJ3DNode();
			// TODO texture might be multiply referenced! don't assume its shared or not
			for (int i = 0; i < shape.getAppearance().getTextureUnitCount(); i++) {
				// Clears each unit's texture, attributes and texgen before the unit array and the
				// appearance itself are dropped.
				shape.getAppearance().getTextureUnitState(i).set(null,null,null);
			}
			shape.getAppearance().setTextureUnitState(null);
			shape.setAppearance(null);
			shape = null;
		}
	}


	/**
	 * Removes appearance and picking capabilities together; optimizeInternal calls this so the
	 * shape can be optimized.
	 */
	public final void clearCapabilitiesForShapes() {
		clearCapabilitiesForAppearance();
		clearCapabilitiesForPicking();
	}
	
	private static final void initAppearance(Shape3D shape) {
		// After this method the shape has an appearance with material, polygon, transparency,
		// line, rendering and coloring attributes, so later code dereferences them without null
		// checks.
		Appearance appear = shape.getAppearance();
		if (appear == null) { 
			appear =  new Appearance();
			shape.setAppearance(appear);
		} 
		// Make the Texture object (if available) a singular component of TextureUnitState
		else if (appear.getTexture() != null) {
			// A texture set directly on the appearance is moved into a single texture unit, so the
			// loops below and other code can handle every texture through texture unit states.
			Texture texture = appear.getTexture();
			appear.setTexture(null);
			TextureUnitState tus = new TextureUnitState( texture, null, null);
			appear.setTextureUnitState(
					new TextureUnitState[] { tus }
			);
		}
		
		
		TextureUnitState tus = null;
		for (int t=0;t<appear.getTextureUnitCount();t++) {
			tus = appear.getTextureUnitState(t);
			// Capabilities can only be set on components that are not live, so units already in a
			// live scene, such as ones shared with another live shape, are left as they are.
			if (!tus.isLive()) {
				tus.setCapability(TextureUnitState.ALLOW_STATE_READ);
				tus.setCapability(TextureUnitState.ALLOW_STATE_WRITE);
				if (tus.getTexture() != null) {
					// TODO texture might be multiply referenced! don't assume its shared or not
					tus.getTexture().setCapability(Texture.ALLOW_ENABLE_READ);
					tus.getTexture().setCapability(Texture.ALLOW_ENABLE_WRITE);
				}

			}
		}
		
		
		Material mat = appear.getMaterial();
		if (mat == null) { 
			mat = new Material();
			appear.setMaterial(mat); 
		}
		PolygonAttributes poly = appear.getPolygonAttributes();
		if (poly == null) { 
			poly = new PolygonAttributes();
			appear.setPolygonAttributes(poly); 
		}
		
		TransparencyAttributes ta = appear.getTransparencyAttributes();
		if (ta == null) { 
			ta = new TransparencyAttributes();
			appear.setTransparencyAttributes(ta);					
		}
		LineAttributes la = appear.getLineAttributes();
		if (la == null) {
			la = new LineAttributes();
			appear.setLineAttributes(la);
		}
		RenderingAttributes ra = appear.getRenderingAttributes();
		if (ra == null) {
			ra = new RenderingAttributes();
			appear.setRenderingAttributes(ra);
		}
		// With vertex colors ignored, the shape is colored by its material or coloring attributes
		// rather than per-vertex colors in the geometry.
		ra.setIgnoreVertexColors(true);
		
		ColoringAttributes ca = appear.getColoringAttributes();
		if (ca == null) {
			ca = new ColoringAttributes();
			appear.setColoringAttributes(ca);
		}
	}
	/**
	 * Clears the read/write capabilities on this instance's Appearance object, including those related to textures, materials, and attributes (line, polygon, etc).
	 */
	public void clearCapabilitiesForAppearance() {
		// Reverses what setCapabilities granted, assuming initAppearance has created all the
		// attribute components that are dereferenced here.
		Shape3D shape = (Shape3D) node;
		
		Appearance appear = shape.getAppearance();
		shape.clearCapability(Shape3D.ALLOW_APPEARANCE_READ);
		shape.clearCapability(Shape3D.ALLOW_APPEARANCE_WRITE);

		appear.clearCapability(Appearance.ALLOW_POLYGON_ATTRIBUTES_READ);
		appear.clearCapability(Appearance.ALLOW_POLYGON_ATTRIBUTES_WRITE);
		appear.clearCapability(Appearance.ALLOW_LINE_ATTRIBUTES_READ);
		appear.clearCapability(Appearance.ALLOW_LINE_ATTRIBUTES_WRITE);

		appear.getLineAttributes().clearCapability(LineAttributes.ALLOW_WIDTH_READ);
		appear.getLineAttributes().clearCapability(LineAttributes.ALLOW_WIDTH_WRITE);
		appear.getLineAttributes().clearCapability(LineAttributes.ALLOW_ANTIALIASING_READ);
		appear.getLineAttributes().clearCapability(LineAttributes.ALLOW_ANTIALIASING_WRITE);

		appear.clearCapability(Appearance.ALLOW_TRANSPARENCY_ATTRIBUTES_READ);
		appear.clearCapability(Appearance.ALLOW_TRANSPARENCY_ATTRIBUTES_WRITE);
		appear.clearCapability(Appearance.ALLOW_MATERIAL_READ);
		appear.clearCapability(Appearance.ALLOW_MATERIAL_WRITE);
		appear.clearCapability(Appearance.ALLOW_TEXTURE_READ);
		appear.clearCapability(Appearance.ALLOW_TEXTURE_WRITE);
		appear.clearCapability(Appearance.ALLOW_TEXGEN_READ);
		appear.clearCapability(Appearance.ALLOW_TEXGEN_WRITE);
		appear.clearCapability(Appearance.ALLOW_RENDERING_ATTRIBUTES_READ);
		appear.clearCapability(Appearance.ALLOW_RENDERING_ATTRIBUTES_WRITE);

		appear.getPolygonAttributes().clearCapability(PolygonAttributes.ALLOW_MODE_READ);
		appear.getPolygonAttributes().clearCapability(PolygonAttributes.ALLOW_MODE_WRITE);
		appear.getPolygonAttributes().clearCapability(PolygonAttributes.ALLOW_CULL_FACE_READ);
		appear.getPolygonAttributes().clearCapability(PolygonAttributes.ALLOW_CULL_FACE_WRITE);
		appear.getPolygonAttributes().clearCapability(PolygonAttributes.ALLOW_NORMAL_FLIP_READ);
		appear.getPolygonAttributes().clearCapability(PolygonAttributes.ALLOW_NORMAL_FLIP_WRITE);

		appear.getTransparencyAttributes().clearCapability(TransparencyAttributes.ALLOW_VALUE_READ);
		appear.getTransparencyAttributes().clearCapability(TransparencyAttributes.ALLOW_VALUE_WRITE);
		appear.getTransparencyAttributes().clearCapability(TransparencyAttributes.ALLOW_MODE_READ);
		appear.getTransparencyAttributes().clearCapability(TransparencyAttributes.ALLOW_MODE_WRITE);

		TextureUnitState tus = null;
		for (int t=0;t<appear.getTextureUnitCount();t++) {
			tus = appear.getTextureUnitState(t);
			tus.clearCapability(TextureUnitState.ALLOW_STATE_READ);
			tus.clearCapability(TextureUnitState.ALLOW_STATE_WRITE);
			// TODO texture might be multiply referenced! don't assume its shared or not
			if (tus.getTexture() != null) {
				tus.getTexture().clearCapability(Texture.ALLOW_ENABLE_READ);
				tus.getTexture().clearCapability(Texture.ALLOW_ENABLE_WRITE);
			}
		}
		
		appear.clearCapability(Appearance.ALLOW_TEXTURE_UNIT_STATE_READ);
		appear.clearCapability(Appearance.ALLOW_TEXTURE_UNIT_STATE_WRITE);
		
		appear.getMaterial().clearCapability(Material.ALLOW_COMPONENT_READ);
		appear.getMaterial().clearCapability(Material.ALLOW_COMPONENT_WRITE);

	}
	
	@Override
	protected void setCapabilities() {
		// Delegates to the static version so the same setup applies to this proxy's own Shape3D.
		setCapabilities(getJ3DNode());
	}

	
	/**
	 * Sets the read/write capabilities on this instance's Appearance object, including those related to textures, materials, and attributes (line, polygon, rendering, etc).
	 */
	protected static void setCapabilities(Shape3D shape) {
		// The shape's own appearance and picking capabilities are set before the appearance check,
		// so they are set whether or not the appearance is live.
		shape.setCapability(Shape3D.ALLOW_APPEARANCE_READ);		
		shape.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
		setCapabilitiesForPicking(shape);
		
		initAppearance(shape);
		Appearance appear = shape.getAppearance();
		// A live appearance, for example one shared with a shape already in the scene, cannot take
		// new capabilities, so the rest is skipped and the appearance keeps whatever capabilities
		// it has.
		if (appear.isLive()) return;
		
		appear.setCapability(Appearance.ALLOW_TEXTURE_UNIT_STATE_READ);
		appear.setCapability(Appearance.ALLOW_TEXTURE_UNIT_STATE_WRITE);
		appear.setCapability(Appearance.ALLOW_POLYGON_ATTRIBUTES_READ);
		appear.setCapability(Appearance.ALLOW_POLYGON_ATTRIBUTES_WRITE);
		appear.setCapability(Appearance.ALLOW_LINE_ATTRIBUTES_READ);
		appear.setCapability(Appearance.ALLOW_LINE_ATTRIBUTES_WRITE);
		appear.setCapability(Appearance.ALLOW_TRANSPARENCY_ATTRIBUTES_READ);
		appear.setCapability(Appearance.ALLOW_TRANSPARENCY_ATTRIBUTES_WRITE);
		appear.setCapability(Appearance.ALLOW_MATERIAL_READ);
		appear.setCapability(Appearance.ALLOW_MATERIAL_WRITE);
		appear.setCapability(Appearance.ALLOW_TEXTURE_READ);
		appear.setCapability(Appearance.ALLOW_TEXTURE_WRITE);
		appear.setCapability(Appearance.ALLOW_TEXGEN_READ);
		appear.setCapability(Appearance.ALLOW_TEXGEN_WRITE);
		appear.setCapability(Appearance.ALLOW_RENDERING_ATTRIBUTES_READ);
		appear.setCapability(Appearance.ALLOW_RENDERING_ATTRIBUTES_WRITE);
		appear.setCapability(Appearance.ALLOW_COLORING_ATTRIBUTES_READ);
		appear.setCapability(Appearance.ALLOW_COLORING_ATTRIBUTES_WRITE);
		
		appear.getLineAttributes().setCapability(LineAttributes.ALLOW_WIDTH_READ);
		appear.getLineAttributes().setCapability(LineAttributes.ALLOW_WIDTH_WRITE);
		appear.getLineAttributes().setCapability(LineAttributes.ALLOW_ANTIALIASING_READ);
		appear.getLineAttributes().setCapability(LineAttributes.ALLOW_ANTIALIASING_WRITE);
		appear.getPolygonAttributes().setCapability(PolygonAttributes.ALLOW_MODE_READ);
		appear.getPolygonAttributes().setCapability(PolygonAttributes.ALLOW_MODE_WRITE);
		appear.getPolygonAttributes().setCapability(PolygonAttributes.ALLOW_CULL_FACE_READ);
		appear.getPolygonAttributes().setCapability(PolygonAttributes.ALLOW_CULL_FACE_WRITE);
		appear.getPolygonAttributes().setCapability(PolygonAttributes.ALLOW_NORMAL_FLIP_READ);
		appear.getPolygonAttributes().setCapability(PolygonAttributes.ALLOW_NORMAL_FLIP_WRITE);

		// Back-facing polygons are lit with flipped normals, so their far side does not render
		// dark when it is visible.
		appear.getPolygonAttributes().setBackFaceNormalFlip(true);
		
		
		appear.getTransparencyAttributes().setCapability(TransparencyAttributes.ALLOW_VALUE_READ);
		appear.getTransparencyAttributes().setCapability(TransparencyAttributes.ALLOW_VALUE_WRITE);
		appear.getTransparencyAttributes().setCapability(TransparencyAttributes.ALLOW_MODE_READ);
		appear.getTransparencyAttributes().setCapability(TransparencyAttributes.ALLOW_MODE_WRITE);
			
		appear.getRenderingAttributes().setCapability(RenderingAttributes.ALLOW_IGNORE_VERTEX_COLORS_READ);
		appear.getRenderingAttributes().setCapability(RenderingAttributes.ALLOW_IGNORE_VERTEX_COLORS_WRITE);
		
		appear.getColoringAttributes().setCapability(ColoringAttributes.ALLOW_SHADE_MODEL_READ);
		appear.getColoringAttributes().setCapability(ColoringAttributes.ALLOW_SHADE_MODEL_WRITE);

		appear.getMaterial().setCapability(Material.ALLOW_COMPONENT_READ);
		appear.getMaterial().setCapability(Material.ALLOW_COMPONENT_WRITE);
	
	}
	
	private static final void setCapabilitiesForPicking(Shape3D shape) {
		// Pickable read/write lets the pickable flag be toggled later while the shape is live.
		shape.setCapability(Shape3D.ALLOW_PICKABLE_READ);
		shape.setCapability(Shape3D.ALLOW_PICKABLE_WRITE);
		Enumeration<Geometry> e = shape.getAllGeometries();
		Geometry geo = null;
		while (e.hasMoreElements()) {
			geo = e.nextElement();
			// Null entries are skipped, and live geometries are skipped because their capabilities
			// can no longer be changed.
			if (geo == null || geo.isLive()) continue;
			// Intersect and coordinate-read capabilities let picks return intersection details on
			// the actual geometry, which deformGeometry later reads.
			geo.setCapability(Geometry.ALLOW_INTERSECT);
			geo.setCapability(GeometryArray.ALLOW_COORDINATE_READ);
		}
	}

	private final void clearCapabilitiesForPicking() {
		Shape3D shape = (Shape3D) node;
		// Only the write capability is removed, so the pickable flag can still be read after
		// optimization.
		shape.clearCapability(Shape3D.ALLOW_PICKABLE_WRITE);
		Enumeration<Geometry> e = shape.getAllGeometries();
		Geometry geo = null;
		while (e.hasMoreElements()) {
			geo = e.nextElement();
			if (geo == null) continue;
			// Coordinate and normal write stay when deformation is enabled, because deformGeometry
			// writes vertex coordinates after optimization.
			if (! isDeformOnCollide()) {
				geo.clearCapability(GeometryArray.ALLOW_COORDINATE_WRITE);
				geo.clearCapability(GeometryArray.ALLOW_NORMAL_READ);
				
				geo.clearCapability(GeometryArray.ALLOW_NORMAL_WRITE);
				geo.clearCapability(GeometryArray.ALLOW_TEXCOORD_READ);
				geo.clearCapability(GeometryArray.ALLOW_TEXCOORD_WRITE);
			}
			// A pickable shape keeps intersect and coordinate-read so picking still works after
			// the other capabilities are removed.
			if (isPickable()) continue;
			geo.clearCapability(Geometry.ALLOW_INTERSECT);
			geo.clearCapability(GeometryArray.ALLOW_COORDINATE_READ);
		}

	}

	@Override
	protected void collideInProgressWithSubject(NodeProxy subjectProxy, PickInfo[] pInfo) {
		// Deformation needs both sides: this shape must have deformOnCollide set and the colliding
		// subject must be collision-avoiding.
		if (deformOnCollide && subjectProxy.isCollisionAvoid()) {
			deformGeometry(pInfo, subjectProxy);
		}
	}

	private void deformGeometry(PickInfo[] pInfos, NodeProxy proxySubject) {
		Vector3d inertialVector = new Vector3d();
		proxySubject.getInertialVector(inertialVector);
		// Example: subject inertial length 2, virtual mass 3, hardness 1, elasticity 0.5 gives 0.5
		// × 4 × 3 × 1 × 0.5 = 3.
		double subjectCoeff =  0.5 * (Math.pow(inertialVector.length(), 2) *
		proxySubject.virtualMass * proxySubject.hardness) * (1.0 - proxySubject.elasticity);
		Logger.getLogger("braderen").fine("subjectCoeff=" + subjectCoeff);
		
		Point3d dims = getDimensions();
		// Density is virtual mass over bounding volume, so a unit cube with mass 1 gives 1; a zero
		// dimension divides by zero in floating point and yields infinity or NaN instead of
		// throwing.
		double density = getVirtualMass() / (dims.x * dims.y * dims.z);
		double objectCoeff = density * hardness * (1.0 + elasticity) ;
		Logger.getLogger("braderen").fine("objectCoeff=" + objectCoeff);

		// A zero coefficient means there is no impact energy or no resistance, and returning here
		// also keeps the ratio from dividing by zero.
		if (objectCoeff == 0 || subjectCoeff == 0) return;
		
		double ratio = subjectCoeff / objectCoeff;
		if (ratio <= DEFORMATION_RATIO_THRESHOLD) {
			return; // no deformation necessary
		}
		// Continuing the example, objectCoeff 1 gives ratio 3, so the vector is scaled by 0.01 / 3
		// and an inertial vector of (2, 0, 0) becomes about (0.0067, 0, 0); larger ratios give
		// smaller offsets.
		ratio = 0.01 / ratio;
		
		// scale the inertialVector and then transform it to local coordinates
		inertialVector.scale(ratio);
		getCompositeTransform(transformTemp);
		// The translation is cleared before inverting so the vector is mapped into local
		// coordinates by the inverse rotation and scale only, which is correct for a direction.
		transformTemp.setTranslation(ZERO_VECTOR);
		transformTemp.invert();
		transformTemp.transform(inertialVector);
		// set(Vector3d) replaces the matrix with a pure translation by the local offset, so
		// transforming a point below adds that offset to it.
		transformTemp.set(inertialVector); // set the vec into a Transform3D

		PickInfo.IntersectionInfo[] intersections = null;
		GeometryArray geom = null;
		PickInfo.IntersectionInfo intersection = null;
		int[] polygon = null;
		
		for (int p=0; p < pInfos.length; p++) {
			intersections = pInfos[p].getIntersectionInfos();
			if (intersections.length == 0) continue;

			// loop through the intersections
			for (int i=0;i<intersections.length;i++) {
				intersection = intersections[i];
				geom = (GeometryArray) intersection.getGeometry();
				// getCoordinate and setCoordinate cannot be used on by-reference geometry, so such
				// arrays are rejected with an exception.
				if ((geom.getVertexFormat() & GeometryArray.BY_REFERENCE) != 0 ) {
					throw new UnsupportedOperationException(
						"GeometryArray.BY_REFERENCE not supported"
					);
				} 
				polygon = intersection.getVertexIndices();
				Point3d point = new Point3d();
				int index = -1;
				// get the vertices of the intersected polygon
				for (int j=0;j<polygon.length;j++) {
					index = polygon[j];
					geom.getCoordinate(index, point);
					// add the scaled inertial vector to the position of the vertex
					transformTemp.transform(point);
					geom.setCoordinate(index, point);
				}
			}
		}
	}
	
	@Override
	public Shape3D getJ3DNode() {
		return (Shape3D) node;
	}
	@Override
	public String getNodeTypeDescription() {
		return NODE_DESCRIPTION;
	}
	/**
	 * Reverses the normals of the geometry for this shape.
	 */
	public void negateNormals() {
		BradeRenUtility.negateNormals(getJ3DNode());
	}
	/**
	 * Returns the geometric bounds.
	 */
	@Override
	public BoundingBox getBounds() {
		// Bounds come from the geometry itself, which transformGeometryToWorldCenter uses to find
		// the center to move to the origin.
		return getGeometricBounds();
	}
		
	@Override
	public NodeProxy copy() {
		// Copying is refused while the parent is a NoiseTextureAnimatorProxy; the user is told and
		// null is returned, so callers must handle a null copy.
		if (getParent() instanceof NoiseTextureAnimatorProxy) {
			MessageDispatcher.getInstance().notifyInfo("Cannot copy this object at this time; please remove it from its parent first.");
			return null;
		}
		return super.copy();
	}

	/**
	 * Returns whether the geometric center of this object (as a Shape3D) is the world origin (0,0,0) within a tolerance of 10<sup>-6</sup>.
	 * @see #transformGeometryToWorldCenter(Vector3d)
	 */
	public boolean isCentered() {
		if (getLocalGeometricCenter().distance(BradeRenConstants.ORIGIN) < DELTA) {
			return true;
		}
		return false;
	}

	/**
	 * Restores the state of this Shape object.  
	 */
	@Override
	protected void restoreStateInternal(BranchGroup branchGroup, boolean clone, NodeProxy original) {
		super.restoreStateInternal(branchGroup, clone, original);
		if (clone) {
			// A clone takes the original proxy's flag only; the flag is not pushed to this
			// appearance here.
			forceDuplicateOnClone = ((Shape3DProxy) original).forceDuplicateOnClone;
		} else {
			// For a non-clone restore, the appearance settings are reapplied only when the flag is
			// set; a false flag leaves the appearance's current settings as they are.
			if (! forceDuplicateOnClone) return;
			
			configureForceDuplicateOnClone();
		}
	}
	
	private void configureForceDuplicateOnClone() {
		Appearance appear = getJ3DNode().getAppearance();
		// Each component is flagged, along with the appearance, so cloning the scene graph copies
		// or shares all of them the same way instead of mixing copied and shared parts.
		appear.setDuplicateOnCloneTree(forceDuplicateOnClone);
		appear.getMaterial().setDuplicateOnCloneTree(forceDuplicateOnClone);
		appear.getPolygonAttributes().setDuplicateOnCloneTree(forceDuplicateOnClone);
		appear.getLineAttributes().setDuplicateOnCloneTree(forceDuplicateOnClone);
		appear.getRenderingAttributes().setDuplicateOnCloneTree(forceDuplicateOnClone);
		appear.getColoringAttributes().setDuplicateOnCloneTree(forceDuplicateOnClone);
		appear.getTransparencyAttributes().setDuplicateOnCloneTree(forceDuplicateOnClone);

		
		// An appearance without texture units returns a null array, so only the non-texture
		// components are set.
		if (appear.getTextureUnitState() == null) {
			return;
		} else {
			for (int tus=0;tus<appear.getTextureUnitState().length;tus++) {
				appear.getTextureUnitState(tus).setDuplicateOnCloneTree(forceDuplicateOnClone);
				// Texture, texture attributes and texgen are optional per unit, so each is flagged
				// only when present.
				if (appear.getTextureUnitState(tus).getTexture() != null)
					appear.getTextureUnitState(tus).getTexture().setDuplicateOnCloneTree(forceDuplicateOnClone);
				if (appear.getTextureUnitState(tus).getTextureAttributes() != null)
					appear.getTextureUnitState(tus).getTextureAttributes().setDuplicateOnCloneTree(forceDuplicateOnClone);
				if (appear.getTextureUnitState(tus).getTexCoordGeneration() != null)
					appear.getTextureUnitState(tus).getTexCoordGeneration().setDuplicateOnCloneTree(forceDuplicateOnClone);
			}
		}
	}
	
	@Override
	protected void optimizeInternal() {
		// The superclass optimization runs first, then this shape's appearance and picking
		// capabilities are cleared, except those that deformation and picking still need.
		super.optimizeInternal();
		clearCapabilitiesForShapes();
	}

		
}
