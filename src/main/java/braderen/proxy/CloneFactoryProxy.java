/*
 * Wraps a CloneFactory behavior that holds one child in its switch and produces clones of it when
 * enabled. Getters and setters pass clone rate, clone count and lifespan straight to the node. The
 * factory also carries a RotationInterpolator; its proxy is found through
 * getRotationInterpolatorProxy and configured as a parent-triggered internal part, both after
 * construction and after each restore. The branch of produced clones is detached around a save or
 * clone and reattached afterwards.
 */
package braderen.proxy;

import braderen.core.BradeRenUtility;
import braderen.event.MessageDispatcher;
import braderen.j3dextensions.CloneFactory;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.Group;

public class CloneFactoryProxy extends BehaviorProxy
{
	/** Added to keep compiler happy */
	private static final long	serialVersionUID	= 1L;
	private static final String DESCR = "Clones its hidden child at a specified rate when activated";
	
//////////////////////////////////////////////////////////////////////////
	
	@Override
	public String getNodeTypeDescription()
	{
		return DESCR;
	}
	
//////////////////////////////////////////////////////////////////////////////////////////////

	public static CloneFactoryProxy createInstance()
	{
		return new CloneFactoryProxy(new CloneFactory(1000L));
	}
	
///////

	protected CloneFactoryProxy() { }
	
	@Override
	protected void childAttachedInternal(NodeProxy child, boolean notifyListeners)
	{
		// The single child's bounds are hidden.
		child.setShowBounds(false);
	}
	
	public CloneFactoryProxy(CloneFactory ncb)
	{
		super(ncb);
		// The node's internals are initialised before the rotation interpolator proxy is looked
		// up.
		ncb.initInternals();
		configureRotInterpProxy(getRotationInterpolatorProxy());
	}

	public long getMillisPerClone()
	{
		return getJ3DNode().getMillisPerClone();
	}

	public void setMillisPerClone(long ms)
	{
		getJ3DNode().setMillisPerClone(ms);
	}

/////////
	
	@Override
	public void setEnabled(boolean enable)
	{
		// Replaces BehaviorProxy.setEnabled: only the child check is made, with no canEnable or
		// postEnabled call, and the change is passed on to the rotation interpolator and, if set,
		// to the parent.
		if(enable && getNumChildren() == 0)
		{
			// Display warning message
			MessageDispatcher.getInstance().notifyErrorStatus(
					getName() + REQUIRES_CHILD_NODE_TO_ENABLE);
			return;
		}
		
		getJ3DNode().setEnable(enable);
		// The rotation interpolator follows only when its own enabled flag is set.
		if(getRotationInterpolatorProxy().enabled)
			getRotationInterpolatorProxy().parentTriggered(enable);
		if(isTriggerParent())
			getParent().childTriggered(this, enable);
    }
	
	@Override
	public void reset()
	{
		getJ3DNode().reset();
		super.reset();
	}
	
	@Override
	protected boolean canAttach(NodeProxy proxy)
	{
		if(getNumChildren() == 0
		&& !(proxy instanceof BackgroundProxy)) 
			return true;
		return false;
	}
	
	@Override
	protected boolean canBeAttached(NodeProxy parent)
	{
		// A clone factory may neither sit under a Background nor hold one.
		return !(parent instanceof BackgroundProxy);
	}
	
	@Override
	protected void preChildDetach(NodeProxy child)
	{
		// prevents standard behaviour in BehaviorProxy from firing !!
		;
	}

//////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	protected void preSaveOrCloneInternal(boolean clone)
	{
		// Generated clones are taken out before a save or clone and put back in
		// postSaveOrCloneInternal.
		getJ3DNode().detachClonesBranch();
	}	
	
	@Override
	protected void postSaveOrCloneInternal(boolean clone)
	{
		getJ3DNode().reAttachClonesBranch();
	}

	@Override
	public void restoreState(BranchGroup branchGroup, boolean clone, NodeProxy original)
	{
		super.restoreState(branchGroup, clone, original);
		
		// Only set the capability once the switch holds a child
		if(getJ3DNode().getSwitch().numChildren() == 0)
			return;
		// After restore, the first switch child is made detachable, which it needs before it can
		// be taken off the switch.
		getJ3DNode().getSwitch().getChild(0).setCapability(BranchGroup.ALLOW_DETACH);
	}

	@Override
	protected void restoreStateInternal(BranchGroup branchGroup, boolean clone, NodeProxy original)
	{
		super.restoreStateInternal(branchGroup, clone, original);

		RotationInterpolatorProxy rotProxy = getRotationInterpolatorProxy();
				
		// Without cloning, the rotation proxy is restored from bg's second child; a clone skips
		// this and is only reconfigured.
		if(!clone)
			rotProxy.restoreState((BranchGroup)bg.getChild(1), clone, original);

		configureRotInterpProxy(rotProxy);
	}

	private void configureRotInterpProxy(RotationInterpolatorProxy rotProxy)
	{
		// The rotation interpolator is not pickable, has a locked transform, and is started and
		// stopped by this factory rather than toggled.
		rotProxy.setPickable(false);
		rotProxy.setTransformLocked(true);
		rotProxy.suppressCorporeal = true;
		rotProxy.setTriggeredByParent(true);
		rotProxy.setTriggeredAsToggle(false);
	}

///////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public Group getParentGroup()
	{
		// Children are placed in the factory's switch rather than in a normal group.
		return getJ3DNode().getSwitch();
	}

	@Override
	public CloneFactory getJ3DNode()
	{
		return (CloneFactory)node;
	}
	
	public int getMaxClones()
	{
		return getJ3DNode().getMaxClones();
	}

	public long getLifespan()
	{
		return getJ3DNode().getLifeSpan();
	}
	
	public void setMaxClones(int maxClones)
	{
		getJ3DNode().setMaxClones(maxClones);
	}
	
	public void setLifespan(long span)
	{
		getJ3DNode().setLifeSpan(span);
	}

	public RotationInterpolatorProxy getRotationInterpolatorProxy()
	{
		// Looked up from the J3D interpolator on each call, not cached.
		return (RotationInterpolatorProxy)BradeRenUtility.findProxyNode(getJ3DNode().getRotationInterpolator());
	}
	
}
