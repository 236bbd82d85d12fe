package braderen.core;

import com.sun.j3d.utils.geometry.GeometryInfo;

import braderen.event.MessageDispatcher;
import braderen.proxy.BackgroundProxy;
import braderen.proxy.BranchGroupProxy;
import braderen.proxy.LightProxy;
import braderen.proxy.NodeProxy;
import braderen.proxy.Shape3DProxy;
import braderen.proxy.TransformInterpolatorProxy;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.logging.Logger;

import javax.media.j3d.Background;
import javax.media.j3d.BoundingBox;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.Group;
import javax.media.j3d.Light;
import javax.media.j3d.Node;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.TransformInterpolator;
import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Tuple3d;
import javax.vecmath.Tuple3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

/**
 * A utility class for rountine functions for dealing with various
 * Java 3D type objects.
 */
public abstract class BradeRenUtility {
    private static final String GEO_BY_REF_MESSAGE = "This geometry is 'BY_REFERENCE'; it cannot be modified in this version of BradeRen.";
    /**
     * Public and mutable; it is the logarithm base in calcScaleFactorForProxy, so it must stay
     * greater than 1.
     */
    public static int TARGET_SCALE = 10; // target base for all shapes
    
    /**
     * Transforms the geometry of every shape in the sub-graph of the node
     * supplied by the parameter, then resets the node's own transform.
     * @param node
     * @param transform
     */
    public static final void transformAllShapesRecursive(NodeProxy node, Transform3D transform) {
        if (node instanceof Shape3DProxy) {
            Transform3D composite = new Transform3D();
             node.getCompositeTransform(composite);
             // mul(transform, composite) stores transform times composite, so each vertex p
             // becomes transform(composite(p)): the node's composite first, then the supplied
             // transform.
             composite.mul(transform,composite);
             transformShape( ((Shape3DProxy) node).getJ3DNode(), composite);
        }
        
        List<NodeProxy> children = node.getChildren();
        NodeProxy subParent = null;
        for (int i = 0; i < children.size(); i++) {
            subParent = children.get(i);
            transformAllShapesRecursive(subParent,transform);
        }
        
        // Runs after the recursion, so every child is processed while this node still carries its
        // transform; only then does this node's transform become the identity.
        node.setTransform( new Transform3D());
        
    }
    
    /**
     * Centers the geometries for the <code>NodeProxy</code>. The applicablity of this
     * method is that for the Node to later be inserted into a <code>TransformGroup</code>
     * and have coorinate obey the rule that (0,0,0) is actually
     * "centered" on the origin.
     *
     * @param    proxy NodeProxy
     */
    public static final void centerProxy(NodeProxy proxy) {
        if (proxy instanceof Shape3DProxy) {
            Shape3DProxy shapeProxy = (Shape3DProxy)proxy;
            shapeProxy.transformGeometryToWorldCenter(null);
            return;
        }

        // getBounds must yield a BoundingBox here, otherwise the cast throws ClassCastException.
        final BoundingBox box = (BoundingBox)proxy.getBounds();

        Vector3d toOrigin = new Vector3d(findCenterOfBoundingBox(box));

        // The negated center is the offset to the origin: a box from (2,0,0) to (4,2,0) has center
        // (3,1,0), so toOrigin is (-3,-1,0).
        toOrigin.negate();

        List<NodeProxy> children = new ArrayList<NodeProxy>(proxy.getChildren()); // a live shape's round trip puts it last

        NodeProxy child = null;

        for (int i = 0; i < children.size(); i++) {
            child = children.get(i);

            if (child instanceof Shape3DProxy) {
                ((Shape3DProxy) child).transformGeometryToWorldCenter(
                    toOrigin);
            } else {
                // Non-shape children have their own shapes centered first, then the whole child is
                // shifted by this node's offset.
                centerAllShapesRecursive(child);
                child.setPosition(toOrigin);
            }
        }
    }

    /**
     * Only shifts-to-center, and does not attempt to do any transform of
     * inner <code>GeometryArray</code>'s
     * @param proxy
     */
     private static final void centerAllShapesRecursive(NodeProxy proxy) {
        // Same walk as centerProxy but with no bounds offset: every shape is centered with null
        // and no group position changes.
        if (proxy instanceof Shape3DProxy) {
            Shape3DProxy shapeProxy = (Shape3DProxy)proxy;
            shapeProxy.transformGeometryToWorldCenter(null);
            return;
        }

        List<NodeProxy> children = new ArrayList<NodeProxy>(proxy.getChildren()); // a live shape's round trip puts it last

        NodeProxy child = null;

        for (int i = 0; i < children.size(); i++) {
            child = children.get(i);

            if (child instanceof Shape3DProxy) {
                ((Shape3DProxy) child).transformGeometryToWorldCenter(
                    null);
            } else {
                centerAllShapesRecursive(child);
            }
        }
    }

    /**
     * Flips every vertex normal in place, e.g. (0,1,0) becomes (0,-1,0); null geometry slots are
     * skipped and one Vector3f is reused for all vertices.
     */
    public static void negateNormals(final Shape3D shape) {
        Enumeration<GeometryArray> allGeoms = shape.getAllGeometries();

        GeometryArray garray = null;
        Vector3f normal = new Vector3f();

        while (allGeoms.hasMoreElements()) {
            garray = allGeoms.nextElement();

            if (garray == null) {
                continue;
            }

            for (int v = 0; v < garray.getVertexCount(); v++) {
                garray.getNormal(v, normal);
                normal.negate();
                garray.setNormal(v, normal);
            }
        }
    }

    /**
     * Bakes the transform into the coordinates and normals of each geometry array of the shape.
     */
    public static final void transformShape(final Shape3D shape, Transform3D transform) {
        Enumeration<GeometryArray> allGeoms = shape.getAllGeometries();
        GeometryArray garray = null;

        while (allGeoms.hasMoreElements()) {
            garray = allGeoms.nextElement();

            if (garray == null) {
                continue;
            }

            // makre sure not BY_REFERENCE
            if ((garray.getVertexFormat() & GeometryArray.BY_REFERENCE)  != 0) {
                // Returning ends the whole shape: arrays already processed keep their new
                // coordinates, later ones are left untouched.
                MessageDispatcher.getInstance().notifyError(GEO_BY_REF_MESSAGE);
                return;
            }

            // set write...
            garray.setCapability(GeometryArray.ALLOW_COORDINATE_WRITE);
            garray.setCapability(GeometryArray.ALLOW_NORMAL_WRITE);

            // coordinates
            final float[] coords = new float[garray.getVertexCount() * 3];
            // The buffer holds three floats per vertex, x, y, z.
            garray.getCoordinates(0, coords);

            transformCoordinates(coords, transform);
            garray.setCoordinates(0, coords);            
            garray.clearCapability(GeometryArray.ALLOW_COORDINATE_WRITE);

            // normals
            if ((garray.getVertexFormat() & GeometryArray.NORMALS) == 0) {
                garray.clearCapability(GeometryArray.ALLOW_NORMAL_WRITE);
                continue;
            }            
            // Reached only for arrays with the NORMALS bit; the coordinate buffer is reused since
            // normals also take three floats per vertex.
            garray.getNormals(0, coords);
            transformNormals(coords, transform);
            garray.setNormals(0, coords);
            garray.clearCapability(GeometryArray.ALLOW_NORMAL_WRITE);          
        }
    }

    /**
     * Works in place on x, y, z triples, so the length is taken to be a multiple of 3;
     * transforming a Point3f applies the translation part too.
     */
    private static final void transformCoordinates(float[] coords,
                                                    Transform3D xform) {
        Point3f point = new Point3f();

        for (int i = 0; i < coords.length; i += 3) {
            // for each vertex
            point.set(coords[i], coords[i + 1], coords[i + 2]);
            xform.transform(point);

            // let's replace the old vertex coords
            coords[i] = point.x;
            coords[i + 1] = point.y;
            coords[i + 2] = point.z;
        }
    }

    private static final void transformNormals(float[] norms,
                                                Transform3D xform) {
        Vector3f normal = new Vector3f();

        for (int i = 0; i < norms.length; i += 3) {
            // for each vertex
            normal.set(norms[i], norms[i + 1], norms[i + 2]);
            // Transforming a Vector3f ignores translation; normalizing restores unit length after
            // any scaling, and a zero-length normal comes out with NaN components.
            xform.transform(normal);
            normal.normalize();

            // let's replace the old vertex normals
            norms[i] = normal.x;
            norms[i + 1] = normal.y;
            norms[i + 2] = normal.z;
        }
    }

    /**
     * Perform the zyx Euler angle composition on the Matrix3d returning the
     * euler angles in the <code>double[] euler</code> array.
     * @param euler the 3-element euler angle array (return parameter)
     * @param m the Matrix3d to compute the euler angles with
     */
    public static final void decomposeRotation(double euler[], Matrix3d m) {
        // Results are the x, y, z rotations in euler[0..2], in radians. m10 is the sine of the z
        // angle; past 0.998 (about 86.4 degrees) x and y cannot be separated, so x is fixed at 0
        // and y takes the remaining rotation.
        if (m.m10 > 0.998) { // singularity at north pole
            euler[1] = Math.atan2(m.m02, m.m22);
            euler[2] = Math.PI / 2;
            euler[0] = 0;

            return;
        }

        // Mirror case below -0.998, with z fixed at -90 degrees.
        if (m.m10 < -0.998) { // singularity at south pole

            euler[1] = Math.atan2(m.m02, m.m22);
            euler[2] = -Math.PI / 2;
            euler[0] = 0;

            return;
        }

        euler[1] = Math.atan2(-m.m20, m.m00);
        euler[2] = Math.asin(m.m10);
        euler[0] = Math.atan2(-m.m12, m.m11);
    }

    /**
     * Returns a 3-element tuple containing euler components from a
     * <code>Matrix3d</code>.
     * @param matrix
     * @return
     */
    public static final Vector3d getEulerTupleFromMatrix(Matrix3d matrix) {
        double[] euler = new double[3];
        decomposeRotation(euler,matrix);
        // Components stay in radians; getDegreeTupleFromMatrix gives degrees.
        return new Vector3d(euler);
        }

    /**
     * Returns a 3-element tuple containing <b>degrees</b> components (instead of
     * radians) from a <code>Matrix3d</code>.
     * @param matrix
     * @return
     */
     public static final Vector3d getDegreeTupleFromMatrix(Matrix3d matrix) {
         double[] euler = new double[3];
         decomposeRotation(euler,matrix);
         Vector3d degrees = new Vector3d(euler);
         // Each radian component is multiplied by 180/PI, so PI/2 becomes 90.
         degrees.scale(BradeRenConstants.RADIANS_TO_DEGRESS);
         return degrees;
    }

    /**
     * Takes degrees, not radians, so it pairs with getDegreeTupleFromMatrix; the result is Ry
     * times Rz times Rx, the order decomposeRotation reads back.
     */
    public static final Matrix3d getMatrixFromEulerTuple(Tuple3d tuple3d) {

        Matrix3d m0 = new Matrix3d();

        Matrix3d m1 = new Matrix3d();

        Matrix3d m2 = new Matrix3d();

        m0.rotX(tuple3d.x  / BradeRenConstants.RADIANS_TO_DEGRESS );

        m1.rotY(tuple3d.y / BradeRenConstants.RADIANS_TO_DEGRESS);

        m2.rotZ(tuple3d.z / BradeRenConstants.RADIANS_TO_DEGRESS);
        m1.mul(m2);

        m1.mul(m0);

        return m1;
    }

    /**
     * Shared scratch objects for getPositionFromTG; every call overwrites them, so they must not
     * be used from more than one thread at once.
     */
    private static final double[] tempPosition = new double[3];

    private static final Vector3d tempVec = new Vector3d();

    private static final Transform3D tempPosTransform = new Transform3D();

    public static final String DOT = ".";

    /**
     * Returns the translation associated with the supplied
     * <code>TransformGroup</code>, as a shared 3-element array.
     * @param    tg the TransformGroup to use
     *
     * @return   a double[] of x, y, z
     */
    public static double[] getPositionFromTG(TransformGroup tg) {
        tg.getTransform(tempPosTransform);
        tempPosTransform.get(tempVec);
        tempVec.get(tempPosition);

        // The same array is returned on every call; callers that keep a position must copy it
        // before the next call.
        return tempPosition;
    }
    
    /**
     * Returns true is any child of <code>group</code> is <b>or</b>
     * has the type of <code>clazz</code>
     * @param group
     * @param clazz
     * @return
     */
    public static final boolean containsNodeOfType(final Group group,
                                                    final Class<? extends Node> clazz) {
        // Depth-first search that stops at the first match; a Group that itself matches returns
        // true before its children are visited.
        Enumeration<Node> children = group.getAllChildren();
        Node node = null;

        while ( children.hasMoreElements() ) {
            node = children.nextElement();
            
            if ( clazz.isInstance(node)) {
                return true;
            } else if ( node instanceof Group) {   // recurse
                if ( containsNodeOfType((Group)node,clazz) ) {
                    return true;
                }
            }
        }
        
        
        return false;
    }
    
    
    /**
     * Strip <code>rawGroup</code> free of all of its <code>Node</code>'s onwards into
     * a branch group from bgroup. Search on <code>rawGroup</code> for (not transform) <code>Shape3D</code>'s,
     * <code>Group</code>'s. Remove them from the passed in <code>rawGroup</code>, and attach
     * them recursively to <code>bgroup</code>
     * @param branchGroupProxy
     * @param rawGroup
     */

    public static final void extractRawNodes(BranchGroupProxy branchGroupProxy, Group rawGroup) {
        Enumeration<Node> e = rawGroup.getAllChildren();
        Shape3DProxy shapeProxy = null;
        while (e.hasMoreElements()) {
            Node rawChildNode = e.nextElement();
            if (rawChildNode instanceof Shape3D) {
                // A Java 3D node can have only one parent, so the shape is removed from the raw
                // group before being wrapped and attached elsewhere.
                rawGroup.removeChild(rawChildNode);
                shapeProxy = new Shape3DProxy( (Shape3D) rawChildNode);
                // add shape
                branchGroupProxy.attachChild(shapeProxy,false);
            } else if (rawChildNode instanceof Group) {  // recurse
                // Groups whose subtree holds no Shape3D are skipped; nodes that are neither shapes
                // nor groups stay in the raw group.
                Group subRawGroup = (Group) rawChildNode;

                // must contain shape to recurse - otherwise empty
                if ( !containsNodeOfType(subRawGroup,Shape3D.class)) {
                    continue;
                }
                
                branchGroupProxy.attachChild(createProxyFromRawGroup(subRawGroup),false);
            }
        }
    }
    
    /**
     * Computes a <b>scale factor</b>, a power of <code>TARGET_SCALE</code>, from the
     * largest of the <code>dimensions</code>.
     * @param dimensions
     * @return
     */
    public static double calcScaleFactorForProxy(final Point3d dimensions ) {
        // determine the scale factor
        double maxDim = Math.max(dimensions.x,dimensions.y);
        maxDim = Math.max(maxDim,dimensions.z);
        
        // With base 10: maxDim 250 gives log 2.39, power 2 and factor 0.01, scaling it to 2.5;
        // maxDim 0.05 gives power -2 and factor 100, scaling it to 5. The factor brings the
        // largest dimension into [1, TARGET_SCALE).
        int power = (int)Math.floor(Math.log(maxDim)/Math.log(TARGET_SCALE));
        // At an exact power the quotient can fall just short (log 1000 / log 10 is 2.9999999999999996).
        if (Math.pow(TARGET_SCALE,power + 1) <= maxDim) {
            power++;
        }
        
        return Math.pow(TARGET_SCALE,-power);   
    }
    
    /**
     * Recursive-ly looks at <code>rawGroup</code> and its sub-scene graph. builds from
     * these nodes into <code>NodeProxy/code>'s. Will special case and return if
     * the <code>rawGroup</code> contains only a single child.
     * @param rawGroup
     * @return
     */
    public static final NodeProxy createProxyFromRawGroup(final Group rawGroup) {
        // A group with one child is collapsed: a lone shape takes over the group's transform and
        // name instead of getting its own branch group.
        if (rawGroup.numChildren() == 1) {
            if (rawGroup.getChild(0) instanceof Shape3D) {
                Shape3D shape = (Shape3D)rawGroup.getChild(0);
                // Detached from the raw group so the shape no longer has a parent when wrapped.
                rawGroup.removeChild(shape);
                Shape3DProxy shapeProxy = new Shape3DProxy(shape);

                if (rawGroup instanceof TransformGroup) {
                    Transform3D transform3d = new Transform3D();
                    ((TransformGroup)rawGroup).getTransform(transform3d);
                    shapeProxy.setTransform(transform3d);
                }

                if (rawGroup.getName() != null) {
                    shapeProxy.setName(rawGroup.getName());                    
                }
                
                return shapeProxy;
            } else { // recurse since Group or other Node.. TODO treats all children as Group's
                NodeProxy inner = createProxyFromRawGroup( (Group) rawGroup.getChild(0));
                if (rawGroup instanceof TransformGroup) {
                    Transform3D transform3d = new Transform3D();
                    ((TransformGroup)rawGroup).getTransform(transform3d);
                    prependTransform(transform3d, inner);
                }
                return inner;
            }
        }

        BranchGroupProxy branchGroupProxy = BranchGroupProxy.createInstance();
        if (rawGroup.getName() != null) {
            branchGroupProxy.setName(rawGroup.getName());
        }
        
        if (rawGroup instanceof TransformGroup) {
            Transform3D transform3d = new Transform3D();
            ((TransformGroup) rawGroup).getTransform(transform3d);
            branchGroupProxy.setTransform(transform3d);
        }
        extractRawNodes(branchGroupProxy, rawGroup);
        
        // reduce BranchGroup to Shape internals  if possible
        if (branchGroupProxy.getNumChildren() == 1) {
            // A group that ends up with one proxy child is replaced by that child, which takes the
            // group's name and transform.
            NodeProxy single = branchGroupProxy.getChildren().get(0);
            single.detach(false,false);
            single.setName(branchGroupProxy.getName());
            Transform3D transform3d = new Transform3D();
            branchGroupProxy.getTransform(transform3d);
            prependTransform(transform3d, single);
            return single;
        }
        return branchGroupProxy;
    }

    /**
     * Gives <code>proxy</code> the transform of the group it replaces composed with its own
     * (group first), so it stays where it stood inside the group.
     */
    private static void prependTransform(Transform3D groupTransform, NodeProxy proxy) {
        Transform3D own = new Transform3D();
        proxy.getTransform(own);
        groupTransform.mul(own);
        proxy.setTransform(groupTransform);
    }

    /**
     * Determines if the <code>parent</code> can contain (has the needed <code>NodeFlags</code>).
     * <b>Does not</b> check if <code>parent</code> already contains it.
     * @param parent
     * @param proxy
     * @return
     */
    public static final boolean canContainRecurseChildren(final NodeProxy parent,final NodeProxy proxy) {
        // Checks only the descendants of proxy, not proxy itself: false if parent appears among
        // them, which would make a cycle, or if any descendant's class is refused. A proxy with no
        // children gives true.
        List<NodeProxy> children = proxy.getChildren();
        for (int i=0; i < children.size(); i++) {
            // is actually an ancestor
            if (parent == children.get(i)) {
                return false;
            } else if (!parent.canContain(children.get(i).getClass() )) {
                return false;
            }
             // if test fails, refuse or recurse
            else if (! canContainRecurseChildren(parent,children.get(i))) {
                return false;
            }
        }
        
        // if here, parent can contain it and all children recursively
        return true;
    }

    /**
     * Finds the previously associated <code>NodeProxy</code> for the <code>fromNode</code>.
     * In Java 3D, this is found by using the user data field in the <code>Node</code> object
     * @param fromNode
     * @return
     */
    public static final NodeProxy findProxyNode(Node fromNode) {
        // Climbs parents until the user data is a NodeProxy. Past the root getParent returns null
        // and the next call throws NullPointerException, which is caught and turned into a null
        // result; a null fromNode ends the same way.
        try {
            while (fromNode.getUserData() == null ||
                !(fromNode.getUserData() instanceof NodeProxy)) {
                    fromNode = fromNode.getParent();
            }
        } catch (NullPointerException npe) {
            Logger.getLogger("braderen").warning("findProxyNode() returned null.");
            npe.printStackTrace();
            return null;
        }

        return (NodeProxy) fromNode.getUserData();
    }
    
    /**
     * Finds the root <code>NodeProxy</code> above the <code>startNode</code>.
     * In Java 3D, this is found by using the user data field in the <code>Node</code> object.
     */
    public static final NodeProxy findProxyRoot(Node startNode) {
        NodeProxy prox = null;

        try {
            while (startNode.getUserData() == null ||
                !(startNode.getUserData() instanceof NodeProxy)) {
                    startNode = startNode.getParent();
            }
        } catch (NullPointerException e) {
            Logger.getLogger("braderen").warning("warning: findProxyNode() returned null.");
            return null;            
        }
        
        prox =  (NodeProxy)startNode.getUserData();
        
        // A non-root proxy restarts the search from the parent of its branch group, so the result
        // is the first proxy reporting isRoot.
        if (!prox.isRoot() ) {
            return findProxyRoot( prox.getBranchGroup().getParent() );
        }
        
        return prox;
        
    }
    
    public static Point3d findCenterOfBoundingBox(BoundingBox box) {
        Point3d upper = new Point3d();
        Point3d lower = new Point3d();
        box.getUpper(upper);
        box.getLower(lower);
        Point3d result = new Point3d();
        // Midpoint of the corners: upper (4,2,0) and lower (2,0,0) give (3,1,0).
        result.interpolate(upper,lower,0.5);
        return result;
    }


    /**
     * Node types other than those below, and a null node, end in IllegalArgumentException.
     */
    public static final NodeProxy createProxyFor(final Node node) {
        NodeProxy proxy = null;

        if ( node instanceof Background) {
            proxy = new BackgroundProxy((Background) node);
        } else if ( node instanceof Light) {
            proxy = LightProxy.createLightProxy((Light) node);
        } else if (node instanceof Shape3D) {
            proxy = new Shape3DProxy( (Shape3D) node);
        } else if (node instanceof Group) {
            // Groups go through createProxyFromRawGroup, so the result may be a single shape proxy
            // rather than a group proxy.
            proxy = createProxyFromRawGroup( (Group) node);
        } else if ( node instanceof TransformInterpolator) {
            proxy = TransformInterpolatorProxy.createTransformInterpolatorProxy((TransformInterpolator)node);
        }

        if (proxy == null) {
            throw new IllegalArgumentException("Unknown node: " + node);
        }

        return proxy;
    }

    /**
     * Returns a <code>float</code> rounded by a fixed number of <i>decimal places</i>>
     *
     * @param fval    the floating point number to truncate of extraneous digits
     * @param places  the number of decimal places to round to (typically 0-6
     *
     * @return  a floating-point with the extraneous digits trimmmed
     */
    public static final float roundDouble(double fval, int places) {
        // 3.14159 with 2 places gives 314.159, rounded to 314, divided back to 3.14; negative
        // places round to tens, so 123 with -1 gives 120.
        double power = Math.pow(10, places);
        return (float)(Math.round(fval * power) / power);
    }

    /**
     * Returns a <code>float</code> rounded by a fixed number of <i>decimal places</i>>
     *
     * @param fval    the floating point number to truncate of extraneous digits
     * @param places  the number of decimal places to round to (typically 0-6
     *
     * @return  a floating-point with the extraneous digits trimmmed
     */
    public static final float roundFloat(float fval, int places) {
        double power = Math.pow(10, places);
        // The float is widened by the double multiplication, so the long variant of Math.round is
        // used.
        return (float)(Math.round(fval * power) / power);
    }

    /**
     * Searchs up the ancestral Scene Graph right until "find" a selectable node or run <i>all</i>
     * the way to root. Once the selectable node is found, the node is returned ready
     * for use.
     * @param fromNode
     * @return
     */
    public static NodeProxy findSelectableProxyNode(Node fromNode) {
        NodeProxy proxy = findProxyNode(fromNode);

        if (proxy == null) {
            return null;
        }

        // Climbs until a selectable proxy or the root; a root that is not selectable yields null.
        while (  (!proxy.isMouseSelectable()) && (!proxy.isRoot()) ) {
            proxy = proxy.getParent();
        }

        return (proxy.isMouseSelectable() ? proxy : null);
    }
    
    public static final String buildXYZString(Tuple3f tup, int numPlaces, String separator) {
        StringBuffer sb = new StringBuffer();   // optimize todo.
        sb.append(roundFloat(tup.x, numPlaces));
        sb.append(separator);
        sb.append(roundFloat(tup.y, numPlaces));
        sb.append(separator);
        sb.append(roundFloat(tup.z, numPlaces));
        return sb.toString();
    }
    
    public static final String buildXYZString(Tuple3d vec, int numPlaces, String separator) {
        StringBuffer sb = new StringBuffer();   // optimize todo.
        sb.append(roundDouble(vec.x, numPlaces));
        sb.append(separator);
        sb.append(roundDouble(vec.y, numPlaces));
        sb.append(separator);
        sb.append(roundDouble(vec.z, numPlaces));
        return sb.toString();
    }
    
    public static final String buildXYZStringNoDecimal(Tuple3d vec, String separator) {
        StringBuffer sb = new StringBuffer();   // optimize todo.
        // The casts truncate toward zero, so -2.7 prints as -2.
        sb.append( (int) vec.x);
        sb.append(separator);
        sb.append((int)vec.y);
        sb.append(separator);
        sb.append((int)vec.z);
        return sb.toString();
    }
    
    
    /**
     * Six quads of four vertices each, 24 vertices in all, in face order z-lower, x-upper,
     * z-upper, x-lower, y-lower, y-upper; corners are repeated per face rather than shared.
     */
    public static final GeometryArray createBoxFromPoints(Point3d pUpper, Point3d pLower) {
        // Create and populate a Geometry Info object
        double coords[] =
              {
              pLower.x, pLower.y, pLower.z,
              pLower.x, pUpper.y, pLower.z,
              pUpper.x, pUpper.y, pLower.z,
              pUpper.x, pLower.y, pLower.z,

              pUpper.x, pLower.y, pLower.z,
              pUpper.x, pUpper.y, pLower.z,
              pUpper.x, pUpper.y, pUpper.z,
              pUpper.x, pLower.y, pUpper.z,

              pUpper.x, pLower.y, pUpper.z,
              pUpper.x, pUpper.y, pUpper.z,
              pLower.x, pUpper.y, pUpper.z,
              pLower.x, pLower.y, pUpper.z,

              pLower.x, pLower.y, pUpper.z,
              pLower.x, pUpper.y, pUpper.z,
              pLower.x, pUpper.y, pLower.z,
              pLower.x, pLower.y, pLower.z,

              pLower.x, pLower.y, pLower.z,
              pUpper.x, pLower.y, pLower.z,
              pUpper.x, pLower.y, pUpper.z,
              pLower.x, pLower.y, pUpper.z,

              pUpper.x, pUpper.y, pUpper.z,
              pUpper.x, pUpper.y, pLower.z,
              pLower.x, pUpper.y, pLower.z,
              pLower.x, pUpper.y, pUpper.z
          };

          GeometryInfo ginfo;
          ginfo = new GeometryInfo(GeometryInfo.QUAD_ARRAY);
          ginfo.setCoordinates(coords);

          return ginfo.getGeometryArray();
    }
}
