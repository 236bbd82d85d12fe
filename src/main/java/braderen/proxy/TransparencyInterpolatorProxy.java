/*
 * Wraps a Java3D TransparencyInterpolator whose target is the TransparencyAttributes of the
 * attached child shape's appearance. Attaching a child switches those attributes to NICEST mode
 * and makes them the target, and detaching or nullTarget clears it. createInstance starts with a
 * default Alpha and no target.
 */
package braderen.proxy;

import javax.media.j3d.Alpha;
import javax.media.j3d.Appearance;
import javax.media.j3d.Shape3D;
import javax.media.j3d.TransparencyAttributes;
import javax.media.j3d.TransparencyInterpolator;

/**
 * Wraps a Java3D TransparencyInterpolator.
 */
public class TransparencyInterpolatorProxy extends AppearanceInterpolatorProxy
{
	private static final long serialVersionUID = 1L;
	public static final String DESCR = "Modulates the transparency of the child shape's appearance";

	protected TransparencyInterpolatorProxy()
	{
	}

	@Override
	protected void childAttachedInternal(NodeProxy child, boolean notifyListeners)
	{
		// This expects the child's Java3D node to be a Shape3D whose appearance already holds
		// TransparencyAttributes.
		Appearance appear = ((Shape3D) child.getJ3DNode()).getAppearance();
		appear.getTransparencyAttributes().
			setTransparencyMode(TransparencyAttributes.NICEST);
		getJ3DNode().setTarget(appear.getTransparencyAttributes());
	}

	@Override
	protected void preChildDetach(NodeProxy child)
	{
		super.preChildDetach(child);
		getJ3DNode().setTarget(null);
	}

	/**
	 * Creates a new instance with default values.
	 */
	public static TransparencyInterpolatorProxy createInstance()
	{
		// The target stays null until a child is attached.
		return new TransparencyInterpolatorProxy(new TransparencyInterpolator(new Alpha(), null));
	}

	public TransparencyInterpolatorProxy(TransparencyInterpolator trInterpolator)
	{
		super(trInterpolator);
                setName("Transparency Interpolator");
	}

	@Override
	public String getNodeTypeDescription()
	{
		return DESCR;
	}

	@Override
	public TransparencyInterpolator getJ3DNode()
	{
		return (TransparencyInterpolator) node;
	}

	@Override
	protected void nullTarget()
	{
		// Like the detach step, this leaves the interpolator with no attributes to drive.
		getJ3DNode().setTarget(null);
	}


    }
