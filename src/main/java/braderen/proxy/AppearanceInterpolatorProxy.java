/*
 * Base for interpolators that act on a Shape3DProxy, which may be either their single child or
 * their direct parent. Attachment, enabling and detachment all test for those two placements.
 */
package braderen.proxy;

import braderen.event.MessageDispatcher;

import javax.media.j3d.Interpolator;

public abstract class AppearanceInterpolatorProxy extends InterpolatorProxy
{
	/** Added to keep compiler happy */
	private static final long	serialVersionUID	= 1L;
	
	protected static final String REQUIRES_CHILD_NODE_TO_ENABLE = 
		" requires a child or parent node of type Shape3DProxy on which to operate before enabling.";

///////////////////////////////////////////////////////////////////////////////////////
	
	protected AppearanceInterpolatorProxy() { }

	public AppearanceInterpolatorProxy(Interpolator interpolator)
	{
		super(interpolator);
	}

///////////////////////////////////////////////////////////////////////////////////////

	@Override
	protected boolean canAttach(NodeProxy proxy)
	{
		// A shape child is accepted only when no child is attached yet and no parent shape already
		// serves as the target.
		if(getNumChildren() == 0 && proxy instanceof Shape3DProxy)
		{
			if(isRoot() || !(getParent() instanceof Shape3DProxy))
				return true;
		}
		return false;
	}

	@Override
	protected void attachedInternal()
	{
		if(isRoot())
			return;
		// When it sits under a shape with no child of its own, the parent shape is handed to
		// childAttachedInternal as if it were the child.
		if(getParent() instanceof Shape3DProxy && getNumChildren() == 0)
			childAttachedInternal(getParent(), true);
	}

	@Override
	public boolean canEnable()
	{
		if(getNumChildren() == 0)
		{
			// Enabling needs a target: a child or, failing that, a Shape3DProxy parent.
			if(isRoot() || !(getParent() instanceof Shape3DProxy))
			{
				MessageDispatcher.getInstance().notifyErrorStatus(
					getName() + AppearanceInterpolatorProxy.REQUIRES_CHILD_NODE_TO_ENABLE);
				return false;
			}
		}
		return true;
	}

	@Override
	protected void preChildDetach(NodeProxy child)
	{
		super.preChildDetach(null);
	}

	protected abstract void nullTarget();

	@Override
	protected void detachedInternal(NodeProxy parent, boolean delete)
	{
		if(parent != null)
		{
			// Leaving a parent shape loses the target, so the child-detach handling runs.
			if(parent instanceof Shape3DProxy)
				super.preChildDetach(null);
		}
	}
}
