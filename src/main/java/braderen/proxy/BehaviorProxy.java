/*
 * Base proxy for Java 3D behaviors. A new behavior starts disabled, with default scheduling bounds
 * and red bounds, and holds at most one child, which it needs before it can be enabled. setEnabled
 * checks canEnable and reports through postEnabled. Detaching a child, or deleting the behavior,
 * disables it first. Scheduling bounds serve as the proxy's bounds.
 */
package braderen.proxy;

import braderen.core.BradeRenConstants;
import braderen.event.MessageDispatcher;

import java.awt.Color;

import javax.media.j3d.Behavior;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.Bounds;
import javax.media.j3d.BranchGroup;

/**BehaviorProxy is the base class for proxy behaviours
 * and takes some responsibilites off the programmer who
 * can now get on with just "behaving"
 */
public abstract class BehaviorProxy extends NodeProxy
{
	protected static final String REQUIRES_CHILD_NODE_TO_ENABLE = 
		" requires a child node on which to operate before enabling.";

	/** Added to keep compiler happy */
	private static final long serialVersionUID = 1L;

	// Time to sleep if disabling during animation
	public static final long BEHAVIOR_DISABLE_SLEEP_TIME = 20L;

///////////////////////////////////////////////////////////////////////////////////////
	
	protected BehaviorProxy() { }
	
	/** Create a new BehaviorProxy for a J3D Behavior */
	protected BehaviorProxy(Behavior behave)
	{
		super(behave);
		// A behavior without scheduling bounds is never activated, so BOUNDS_100M is applied.
		if(behave.getSchedulingBounds() == null)
			behave.setSchedulingBounds(BradeRenConstants.BOUNDS_100M);
		behave.setEnable(false);
		postEnabled(false);
		setBoundsColor(Color.RED);
	}

//////////////////////////////////////////////////////////////////////////

	@Override
	protected boolean canAttach(NodeProxy proxy)
	{
		if(getNumChildren() == 0)
			return true;
		return false;
	}

	@Override
	public boolean canContainMultiple()
	{
		return false;
	}

	@Override
	public Behavior getJ3DNode()
	{
		return (Behavior)node;
	}

	@Override
	protected void restoreStateInternal(BranchGroup branchGroup, boolean clone,NodeProxy original)
	{
		// Inside a background, the J3D behavior sits in the background's tg rather than under this
		// proxy, so it is recovered from there and the usual restore is skipped.
		if(isInBackground())
		{
			node = ((BackgroundProxy)getParent()).getOrphanedBehavior(this);
			return;
		}

		super.restoreStateInternal(branchGroup, clone, original);
	}

	@Override
	public Bounds getBounds()
	{
		return getJ3DNode().getSchedulingBounds();
	}

	@Override
	public void setBounds(BoundingSphere bounds)
	{
		getJ3DNode().setSchedulingBounds(bounds);
		super.setBounds(bounds);
	}

	@Override
	protected void preDetach(boolean delete)
	{
		if(isEnabled() && delete)
			disable();
	}

	private void disable()
	{
		setEnabled(false);
		// The yield and short sleep give a running behavior time to stop before the caller goes on
		// to detach or delete it.
		Thread.yield();
		try { Thread.sleep(BEHAVIOR_DISABLE_SLEEP_TIME); }
		catch(InterruptedException e) {}
	}
	
	@Override
	protected void preChildDetach(NodeProxy child)
	{
		if(isEnabled())
			disable();
	}

	@Override
	public boolean isEnabled()
	{
		return getJ3DNode().getEnable();
	}

	public boolean isFinished()
	{
		return false;
	}

	public boolean canEnable()
	{
		if(getNumChildren() == 0)
		{
			MessageDispatcher.getInstance().notifyErrorStatus(
				getName() + BehaviorProxy.REQUIRES_CHILD_NODE_TO_ENABLE);
			return false;
		}
		return true;
	}

	/**
	 * Enables or disables the behavior, checking first that it can be enabled.
	 */
	@Override
	public void setEnabled(boolean enable)
	{
		// avoid accidental re-enabling
		if(isEnabled() == enable)
		{
			// postEnabled still runs when nothing changes, keeping the proxy's state in step with
			// the node.
			postEnabled(enable);
			return;
		}
		if(enable)
		{
			// Only enabling is checked, and canEnable reports the reason it fails, e.g. no child
			// attached.
			if(!canEnable())
				return;
		}
		
		getJ3DNode().setEnable(enable);
		postEnabled(enable);
	}

	@Override
	protected void setCapabilities()
	{
		// No capabilities
	}
	
//////////////////////////////////////////////////////////////////////////////////////////////
	
}
