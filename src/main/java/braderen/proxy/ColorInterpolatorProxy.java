/*
 * Wraps a Java 3D ColorInterpolator so the editor can manage it as a node. When a Shape3D proxy is
 * attached as its child, the interpolator targets that shape's Material and sets the material's
 * color target to emissive, so the animated color shows as emission. The start and end color
 * accessors pass straight through to the wrapped interpolator. createInstance builds one with a
 * default Alpha and no target; the target is only supplied once a child attaches.
 */
package braderen.proxy;

import javax.media.j3d.Alpha;
import javax.media.j3d.ColorInterpolator;
import javax.media.j3d.Material;
import javax.vecmath.Color3f;

/**
 * 
 * A proxy for a javax.media.j3d.ColorInterpolator behavior.
 * 
 */
public class ColorInterpolatorProxy extends AppearanceInterpolatorProxy {

    private static final long serialVersionUID = 1L;

    protected ColorInterpolatorProxy() {
        // for serialization
        super();
    }

    public ColorInterpolatorProxy(ColorInterpolator colorInterpolator) {
        super(colorInterpolator);
    }

    @Override
    public String getNodeTypeDescription() {
        return "Changes the EMISSIVE color of its child node (Shape3D)";
    }

    public static ColorInterpolatorProxy createInstance() {
        ColorInterpolatorProxy coProxy = new ColorInterpolatorProxy(
                new ColorInterpolator(new Alpha(), null));
        coProxy.setName("Color Interpolator");
        return coProxy;
    }

    @Override
    protected void childAttachedInternal(NodeProxy child, boolean notifyListeners) {
        // Precondition: the child must be a Shape3DProxy, because any other proxy type fails this
        // cast with a ClassCastException.
        Shape3DProxy shape3dProxy = (Shape3DProxy) child;

        Material material = shape3dProxy.getJ3DNode().getAppearance()
                .getMaterial();
        getJ3DNode().setTarget(material);
        // EMISSIVE makes the interpolated color drive the material's emission, which matches the
        // node description above.
        material.setColorTarget(Material.EMISSIVE);
    }

    public void getStartColor(Color3f color3f) {
        // The caller's Color3f is filled in place and nothing new is returned.
        getJ3DNode().getStartColor(color3f);
    }

    public void getEndColor(Color3f color3f) {
        getJ3DNode().getEndColor(color3f);
    }

    public void setStartColor(Color3f color3f) {
        getJ3DNode().setStartColor(color3f);
    }

    public void setEndColor(Color3f color3f) {
        getJ3DNode().setEndColor(color3f);
    }

    @Override
    public ColorInterpolator getJ3DNode() {
        return (ColorInterpolator) node;
    }

    @Override
    protected void nullTarget() {
        // Clears the Material target so the interpolator stops writing into a former child's
        // material.
        getJ3DNode().setTarget(null);
    }

}
