import com.sun.j3d.utils.geometry.Box;
import com.sun.j3d.utils.geometry.Primitive;
import com.sun.j3d.utils.geometry.Sphere;

import braderen.core.BradeRenUtility;
import braderen.core.Universe;
import braderen.j3dextensions.RotationInterpolatorExtension;
import braderen.proxy.AmbientLightProxy;
import braderen.proxy.BackgroundProxy;
import braderen.proxy.DirectionalLightProxy;
import braderen.proxy.NodeProxy;
import braderen.proxy.RotationInterpolatorProxy;
import braderen.proxy.Shape3DProxy;
import braderen.proxy.Text2DProxy;
import braderen.proxy.ViewProxy;

import java.io.File;

import javax.media.j3d.Alpha;
import javax.media.j3d.Appearance;
import javax.media.j3d.Material;
import javax.media.j3d.Shape3D;
import javax.vecmath.Color3f;
import javax.vecmath.Vector3d;

/**
 * Builds a small scene with the proxy classes and saves it as a scene file for the player:
 * a view, two lights, a background colour, three coloured shapes (the box turning under a
 * rotation interpolator) and a text label.
 *
 * Usage: ExampleScene FILE
 */
public class ExampleScene
{
	public static void main(String[] args) throws Exception
	{
		final File file = new File(args.length > 0 ? args[0] : "example.j3d");

		ViewProxy.createInstance().attachToRoot();
		AmbientLightProxy.createInstance().attachToRoot();
		DirectionalLightProxy.createInstance().attachToRoot();

		final BackgroundProxy background = BackgroundProxy.createInstance();
		background.getJ3DNode().setColor(0.25f, 0.35f, 0.55f);
		background.attachToRoot();

		final NodeProxy red = sphere(new Color3f(0.9f, 0.1f, 0.1f));
		red.setPosition(new Vector3d(-2.5, 1, 0));
		red.attachToRoot();
		final NodeProxy green = sphere(new Color3f(0.1f, 0.8f, 0.2f));
		green.setPosition(new Vector3d(2.5, 1, 0));
		green.attachToRoot();

		// A box primitive is a group of shapes: createProxyFor gives it a group proxy.
		final NodeProxy box = BradeRenUtility.createProxyFor(
			new Box(0.8f, 0.8f, 0.8f, Primitive.GENERATE_NORMALS, appearance(new Color3f(0.95f, 0.8f, 0.1f))));
		final RotationInterpolatorProxy turning = new RotationInterpolatorProxy(
			new RotationInterpolatorExtension(new Alpha(-1, 4000), null));
		turning.setName("Turning");
		turning.attachChild(box, false);
		turning.setPosition(new Vector3d(0, 1, 0));
		turning.setEnabled(true);
		turning.attachToRoot();

		final NodeProxy label = Text2DProxy.createInstance("J3DWBPlayer example");
		label.setPosition(new Vector3d(-1.8, 2.6, 0));
		label.attachToRoot();

		Universe.saveUniverseAsFile(file);
		System.out.println("Saved " + file);
		System.exit(0);
	}

	private static Appearance appearance(Color3f color)
	{
		final Appearance appearance = new Appearance();
		appearance.setMaterial(new Material(color, new Color3f(), color, new Color3f(1f, 1f, 1f), 40f));
		return appearance;
	}

	private static NodeProxy sphere(Color3f color)
	{
		final Sphere sphere = new Sphere(0.8f, Primitive.GENERATE_NORMALS, 40, appearance(color));
		final Shape3D shape = sphere.getShape();
		sphere.removeChild(shape);
		return new Shape3DProxy(shape);
	}
}
