/*
 * Wraps an ExponentialFog for the editor. The constructor grants capabilities for influencing
 * bounds, color, scope and density, and optimizeInternal clears the same set. The proxy's bounds
 * are the fog's influencing bounds. Scoping restricts the fog to its parent's tg group, and
 * detaching removes every scope unless the node is already optimized.
 */
package braderen.proxy;

import braderen.core.BradeRenConstants;

import javax.media.j3d.BoundingSphere;
import javax.media.j3d.Bounds;
import javax.media.j3d.ExponentialFog;
import javax.media.j3d.Fog;

public final class FogProxy extends NodeProxy {

  private static final long serialVersionUID = 1L;

  @Override
  public String getNodeTypeDescription() {
    return TITLE;
  }

  protected FogProxy() {
    // for serialization
    super();
  }

  public FogProxy(Fog fog) {
    super(fog);
    // Capabilities are granted at construction, before the fog can be live or compiled, which is
    // when Java 3D stops accepting capability changes.
    setCapabilities();
  }

  public boolean isScoped() {
    // Returns true as soon as one scope group is registered; an unscoped fog affects everything
    // inside its influencing bounds.
    return getJ3DNode().getAllScopes().hasMoreElements();
  }

  @Override
  protected void detachedInternal(NodeProxy parent, boolean delete) {
    // Once optimized, the scope-write capability has been cleared, so removeAllScopes would not be
    // permitted.
    if (isOptimized())
      return;
    getJ3DNode().removeAllScopes();
  }

  public void setScoped(boolean p_scoped) {
    if (p_scoped) {
      if (isScoped()) {
        // Only one scope is supported, so asking to scope an already scoped fog is rejected.
        throw new IllegalArgumentException();
      }
      // Precondition: the proxy needs a parent; the fog is then limited to that parent's tg
      // subtree.
      getJ3DNode().addScope(getParent().tg);
      return;
    }
    getJ3DNode().removeAllScopes();
  }

  @Override
  public BoundingSphere getBounds() {
    // Assumes the influencing bounds are a BoundingSphere, as set through setBounds.
    return (BoundingSphere) getJ3DNode().getInfluencingBounds();
  }

  @Override
  public void setBounds(BoundingSphere bounds) {
    getJ3DNode().setInfluencingBounds(bounds);
    super.setBounds(bounds);
  }

  public static final FogProxy createInstance() {
    ExponentialFog fog = new ExponentialFog();
    fog.setName("Fog");
    fog.setColor(.7f, .7f, .7f);
    fog.setDensity(.1f);
    // Cloning gives this fog its own bounds object rather than the shared BOUNDS_10M constant.
    fog.setInfluencingBounds((Bounds) BradeRenConstants.BOUNDS_10M.clone());
    return new FogProxy(fog);
  }

  @Override
  protected final void setCapabilities() {
    Fog fog = getJ3DNode();
    fog.setCapability(Fog.ALLOW_INFLUENCING_BOUNDS_READ);
    fog.setCapability(Fog.ALLOW_INFLUENCING_BOUNDS_WRITE);
    fog.setCapability(Fog.ALLOW_COLOR_READ);
    fog.setCapability(Fog.ALLOW_COLOR_WRITE);
    fog.setCapability(Fog.ALLOW_SCOPE_READ);
    fog.setCapability(Fog.ALLOW_SCOPE_WRITE);
    fog.setCapability(ExponentialFog.ALLOW_DENSITY_READ);
    fog.setCapability(ExponentialFog.ALLOW_DENSITY_WRITE);
    fog.setCapability(Fog.ALLOW_COLOR_WRITE);
  }

  private final void clearCapabilities() {
    Fog fog = getJ3DNode();
    fog.clearCapability(Fog.ALLOW_INFLUENCING_BOUNDS_READ);
    fog.clearCapability(Fog.ALLOW_INFLUENCING_BOUNDS_WRITE);
    fog.clearCapability(Fog.ALLOW_COLOR_READ);
    fog.clearCapability(Fog.ALLOW_COLOR_WRITE);
    fog.clearCapability(Fog.ALLOW_SCOPE_READ);
    fog.clearCapability(Fog.ALLOW_SCOPE_WRITE);
    fog.clearCapability(ExponentialFog.ALLOW_DENSITY_READ);
    fog.clearCapability(ExponentialFog.ALLOW_DENSITY_WRITE);
    fog.clearCapability(Fog.ALLOW_COLOR_WRITE);
  }

  @Override
  public ExponentialFog getJ3DNode() {
    // Although the constructor accepts any Fog, this cast means every accessor requires an
    // ExponentialFog.
    return (ExponentialFog) node;
  }

  @Override
  protected void optimizeInternal() {
    super.optimizeInternal();
    // Clears exactly the capabilities that setCapabilities granted, after the base class has run
    // its own optimization.
    clearCapabilities();
  }

  private static final String TITLE = "Fog can be scoped and its density can be modified";

}
