/*
 * Wraps a DirectionalLight and grants read and write access to its direction while the node is
 * editable. optimizeInternal withdraws that access on top of the base light capabilities.
 * createInstance builds a dark grey light named "Directional Light" and tilts it with a rotation
 * built from Euler angles.
 */
package braderen.proxy;

import braderen.core.BradeRenUtility;

import java.awt.Color;

import javax.media.j3d.DirectionalLight;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix3d;
import javax.vecmath.Vector3d;

public class DirectionalLightProxy extends LightProxy {
  private static final long serialVersionUID = 1L;

  protected DirectionalLightProxy() {
    // for serialization
    super();
  }

  public DirectionalLightProxy(DirectionalLight dlight) {
    super(dlight);
    // Java 3D only allows capabilities to be set before a node is live or compiled, so they are
    // granted here in the constructor.
    dlight.setCapability(DirectionalLight.ALLOW_DIRECTION_READ);
    dlight.setCapability(DirectionalLight.ALLOW_DIRECTION_WRITE);
  }

  @Override
  public String getNodeTypeDescription() {
    return TEXT;
  }

  @Override
  protected void optimizeInternal() {
    super.optimizeInternal();
    // Runs after super so the direction capabilities are removed as well as the base ones; after
    // this the direction can no longer be read or changed.
    getJ3DNode().clearCapability(DirectionalLight.ALLOW_DIRECTION_READ);
    getJ3DNode().clearCapability(DirectionalLight.ALLOW_DIRECTION_WRITE);
  }

  public static final DirectionalLightProxy createInstance() {
    DirectionalLight light = new DirectionalLight();
    light.setColor(new Color3f(Color.DARK_GRAY));
    light.setName("Directional Light");
    DirectionalLightProxy dlp = new DirectionalLightProxy(light);
    // The tuple (-20, 15, 0) is turned into a Matrix3d by BradeRenUtility.getMatrixFromEulerTuple
    // and applied through setRotation.
    Vector3d rots = new Vector3d(-20, 15, 0);
    Matrix3d m = BradeRenUtility.getMatrixFromEulerTuple(rots);
    dlp.setRotation(m);
    return dlp;
  }

  private static final String TEXT = "A Directional Light has only direction, no effective attenuation (e.g. the sun)";
}
