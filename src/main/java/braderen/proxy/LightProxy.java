/*
 * Abstract base for the light proxies. The constructor makes sure every light has influencing
 * bounds and sets the bounds color to white. Enablement, bounds and color are read from and
 * written to the wrapped Light. Scoping ties the light to the root parent's group, and
 * optimizeInternal strips the editing capabilities. createLightProxy picks the concrete subclass
 * by checking the light's runtime type.
 */
package braderen.proxy;

import braderen.core.BradeRenConstants;

import java.awt.Color;

import javax.media.j3d.AmbientLight;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.Bounds;
import javax.media.j3d.DirectionalLight;
import javax.media.j3d.Light;
import javax.media.j3d.PointLight;
import javax.media.j3d.SpotLight;
import javax.vecmath.Color3f;

public abstract class LightProxy extends NodeProxy {
  private static final long serialVersionUID = 1L;

  protected LightProxy() {
    super();
  }

  protected LightProxy(Light light) {
    super(light);
    // Bounds are only filled in when missing, so a light that already has bounds keeps them.
    if (light.getInfluencingBounds() == null) {
      // Cloning keeps the shared BOUNDS_100M constant from being handed to the light directly.
      light
          .setInfluencingBounds((Bounds) BradeRenConstants.BOUNDS_100M.clone());
    }
    setBoundsColor(Color.WHITE);
  }

  @Override
  public void setEnabled(boolean enable) {
    // The Light's own enable flag holds the state and is set before the base class is informed.
    getJ3DNode().setEnable(enable);
    super.setEnabled(enable);
  }

  @Override
  public boolean isEnabled() {
    // Reads enablement back from the Java 3D light itself, so isEnabled always matches the node.
    return getJ3DNode().getEnable();
  }

  @Override
  public Light getJ3DNode() {
    return (Light) node;
  }

  @Override
  protected void setCapabilities() {
    Light light = getJ3DNode();
    light.setCapability(Light.ALLOW_INFLUENCING_BOUNDS_WRITE);
    light.setCapability(Light.ALLOW_SCOPE_WRITE);
    light.setCapability(Light.ALLOW_COLOR_WRITE);
    light.setCapability(Light.ALLOW_STATE_WRITE);
  }

  @Override
  public BoundingSphere getBounds() {
    // Assumes the influencing bounds are a BoundingSphere; the constructor and setBounds both
    // supply one.
    return (BoundingSphere) getJ3DNode().getInfluencingBounds();
  }

  @Override
  public void setBounds(BoundingSphere bounds) {
    getJ3DNode().setInfluencingBounds(bounds);
    super.setBounds(bounds);
  }

  @Override
  protected void detachedInternal(NodeProxy parent, boolean delete) {
    // After optimization the scope capability is cleared, so removing scopes would not be
    // permitted.
    if (isOptimized())
      return;
    getJ3DNode().removeAllScopes();
  }

  public boolean isScoped() {
    return getJ3DNode().getAllScopes().hasMoreElements();
  }

  public void setScoped(boolean p_scoped) {
    if (p_scoped) {
      if (isScoped()) {
        // Only one scope is allowed, so a second request is rejected.
        throw new IllegalArgumentException();
      }
      // Unlike FogProxy, which scopes to its parent's tg, the scope here is the root parent's
      // parent group, so the light reaches the whole tree under that root.
      getJ3DNode().addScope(getRootParent().getParentGroup());
      return;
    }
    getJ3DNode().removeAllScopes();
  }

  @Override
  protected void optimizeInternal() {
    super.optimizeInternal();
    Light light = getJ3DNode();
    light.clearCapability(Light.ALLOW_INFLUENCING_BOUNDS_READ);
    light.clearCapability(Light.ALLOW_INFLUENCING_BOUNDS_WRITE);
    light.clearCapability(Light.ALLOW_SCOPE_READ);
    light.clearCapability(Light.ALLOW_SCOPE_WRITE);
    light.clearCapability(Light.ALLOW_COLOR_READ);
    light.clearCapability(Light.ALLOW_COLOR_WRITE);
  }

  public static NodeProxy createLightProxy(Light light) {
    // The order of the checks matters: SpotLight extends PointLight, so the PointLight branch has
    // to exclude spot lights, and only SpotLight is left for the final cast.
    if (light instanceof AmbientLight) {
      return new AmbientLightProxy((AmbientLight) light);
    } else if (light instanceof DirectionalLight) {
      return new DirectionalLightProxy((DirectionalLight) light);
    } else if (light instanceof PointLight && !(light instanceof SpotLight)) {
      return new PointLightProxy((PointLight) light);
    } else {// SpotLightProxy
      return new SpotLightProxy((SpotLight) light);
    }
  }

  public void getColor(Color3f c3f) {
    // Fills the caller's Color3f with the light's current color.
    getJ3DNode().getColor(c3f);
  }

  public void setColor(Color3f c3f) {
    getJ3DNode().setColor(c3f);
  }

}
