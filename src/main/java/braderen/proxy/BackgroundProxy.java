/*
 * Wraps a Java 3D Background so it can hold child nodes through its geometry branch, which the
 * constructor creates with this proxy as its user data. Children go into that branch. For a
 * behavior, only the child's branch group goes there, while its J3D node is kept in this proxy's
 * tg; getOrphanedBehavior relies on that pairing and preChildDetach undoes it. Child bounds follow
 * the background's application bounds. The geometry's user data is cleared around a save or clone
 * and set again afterwards or in restoreStateInternal.
 */
package braderen.proxy;

import braderen.core.BradeRenConstants;
import braderen.core.Universe;

import javax.media.j3d.Background;
import javax.media.j3d.Behavior;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.Bounds;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Group;

/** Proxy for a J3D Background */
public final class BackgroundProxy extends NodeProxy
{
	private static final int INDEX = 2;
	protected static final String TEXT = "A Background has a color and can contain geometry";

	/** Added to keep compiler happy */
	private static final long serialVersionUID = 1L;
	

///////////////////////////////////////////////////////////////////////////////////////
	
	protected BackgroundProxy() { }
	
///////////////////////////////////////////////////////////////////////////////////////

	@Override
	protected void restoreStateInternal(BranchGroup branchGroup, boolean clone,NodeProxy original)
	{
		super.restoreStateInternal(branchGroup, clone, original);
		
		final Background background = (Background)node;
		if(clone)
		{
			// A clone gets its own deep copy of the geometry pointing at this proxy, and the
			// proxies inside the copy are cloned to match.
			final BranchGroup bg2 = (BranchGroup) background.getGeometry().cloneTree(true);
			bg2.setUserData(this);

			background.setGeometry(bg2);
			cloneProxiesRecursive(bg2);
		}
		else
		{
			// Points the geometry back at this proxy after a restore without cloning, since
			// preSaveOrCloneInternal cleared it.
			background.getGeometry().setUserData(this);
		}
	}


	@Override
	public void attachChild(NodeProxy child, boolean notifyListeners)
	{
		checkAttach(child);
		// Children of a background are neither pickable nor drawn with bounds.
		child.setPickable(false);
		child.setShowBounds(false);

		// This proxy is taken off its parent while its geometry changes, then put back afterwards
		// under the same parent or at the root.
		final NodeProxy parent = detach(false, false);
		final Background background = (Background)node;
		
		if(child instanceof BehaviorProxy)
		{
			Behavior behave = (Behavior)child.getJ3DNode();
			child.getParentGroup().removeChild(behave);
			// The behavior node lives in tg, while the child's branch group goes into the
			// geometry.
			tg.addChild(behave);
			
			// Keeps the pairing that getOrphanedBehavior reads: a branch at geometry index i
			// matches tg child i+1. With the behavior just added as tg's third child, index is 1
			// and the behavior sits at 2.
			final int index = (tg.numChildren()-2);

			background.getGeometry().insertChild(child.getBranchGroup(), index);
		}
		else
		{
			background.getGeometry().addChild(child.getBranchGroup());
		}
				
		// Sphere-bounded children take the background's application bounds.
		if(child.getBounds() instanceof BoundingSphere)
			child.setBounds((BoundingSphere)background.getApplicationBounds());
		
		if(parent != null)
			parent.attachChild(this, false);
		else
			attachToRoot();

		childAttached(child, notifyListeners);
	}	

	@Override
	public Group getParentGroup()
	{
		final Background background = (Background)node;
		return background.getGeometry();
	}

	@Override
	public void preChildDetach(NodeProxy child)
	{
		if(child instanceof BehaviorProxy)
		{
			// Detach our branch, give the behavior back to the child's own group,
			// then re-add our branch to the locale
			bg.detach();
			// Reverses attachChild while this proxy's branch is off the locale: the behavior
			// leaves tg, goes back to the front of the child's own group, and the child's branch
			// leaves the geometry.
			Behavior behave = (Behavior)child.getJ3DNode();
			assert tg.indexOfChild(behave) != -1;
			tg.removeChild(behave);
			
			child.getParentGroup().insertChild(behave, 0);
			child.getBranchGroup().detach();
			// The branch goes straight back to the locale, not to a parent proxy.
			Universe.getLocale().addBranchGraph(bg);
		}

		if(!(child.getBounds() instanceof BoundingSphere))
			return;
		final Background background = (Background)node;
		final Bounds b = background.getApplicationBounds();
		// The child gets a clone, so later changes to its bounds do not alter the background's
		// bounds.
		child.setBounds((BoundingSphere)b.clone());		
	}

///////////////////////////////////////////////////////////////////////////////////////
	
	public BackgroundProxy(Background background)
	{
		super(background);

		name = "Background";

		// A background's bounds are hidden from the start.
		showBounds = false;
		
		final BranchGroup geomBranch = new BranchGroup();
		// Write and extend capabilities let children be added to and removed from the geometry
		// branch later; optimizeInternal clears them.
		geomBranch.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
		geomBranch.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
		geomBranch.setUserData(this);
		background.setGeometry(geomBranch);
	}

//////////////////////////////////////////////////////////////////////////////////////

	@Override
	public boolean canContain(Class<? extends NodeProxy> clazz)
	{
		// canContain answers by class and canAttach by instance, and the two exclude different
		// types: behaviors here, clone factories there.
		if(ViewProxy.class.isAssignableFrom(clazz)
		|| FogProxy.class.isAssignableFrom(clazz)
		|| BehaviorProxy.class.isAssignableFrom(clazz))
			return false;
		return true;
	}

	@Override
	protected boolean canAttach(NodeProxy proxy)
	{
		if(proxy instanceof ViewProxy || proxy instanceof FogProxy 
		|| proxy instanceof CloneFactoryProxy)
			return false;

		return true;
	}
	

	@Override
	public boolean canBePickable()
	{
		return false;
	}

	@Override
	public Background getJ3DNode()
	{
		return (Background)node;
	}

	@Override
	protected void setCapabilities()
	{
		final Background background = (Background)node;
	
		background.setCollidable(false);

		// Make sure the background always has application bounds
		if(background.getApplicationBounds() == null)
			background.setApplicationBounds(
					(Bounds)BradeRenConstants.BOUNDS_100M.clone());
	
		// These capabilities allow bounds, color, image and geometry to be read and changed while
		// the scene is live.
		background.setCapability(Background.ALLOW_APPLICATION_BOUNDS_READ);
		background.setCapability(Background.ALLOW_APPLICATION_BOUNDS_WRITE);
		background.setCapability(Background.ALLOW_COLOR_READ);
		background.setCapability(Background.ALLOW_COLOR_WRITE);
		background.setCapability(Background.ALLOW_IMAGE_READ);
		background.setCapability(Background.ALLOW_IMAGE_WRITE);
		background.setCapability(Background.ALLOW_GEOMETRY_READ);
		background.setCapability(Background.ALLOW_GEOMETRY_WRITE);
	}

	private static final void clearCapabilitiesForBackgrounds(Background back)
	{
		back.clearCapability(Background.ALLOW_APPLICATION_BOUNDS_READ);
		back.clearCapability(Background.ALLOW_APPLICATION_BOUNDS_WRITE);
		back.clearCapability(Background.ALLOW_COLOR_READ);
		back.clearCapability(Background.ALLOW_COLOR_WRITE);
		back.clearCapability(Background.ALLOW_IMAGE_READ);
		back.clearCapability(Background.ALLOW_IMAGE_WRITE);
		back.clearCapability(Background.ALLOW_GEOMETRY_WRITE);
	}
	
	@Override
	public BoundingSphere getBounds()
	{
		final Background background = (Background)node;
		// Assumes the application bounds are a BoundingSphere, which is what setBounds stores; any
		// other bounds type fails the cast.
		return (BoundingSphere)background.getApplicationBounds();
	}

	@Override
	public void setBounds(BoundingSphere bounds)
	{
		final Background background = (Background)node;
		// The bounds are stored on the J3D node and also passed on to NodeProxy, so both hold the
		// same value.
		background.setApplicationBounds(bounds);
		super.setBounds(bounds);
	}

	public static final BackgroundProxy createInstance()
	{
		Background back = new Background();
		back.setName("Background");
		back.setColor(0.55f, 0.55f, 0.6f);	// greyish white
		return new BackgroundProxy(back);
	}

	@Override
	protected void preSaveOrCloneInternal(boolean clone)
	{
		// The geometry's back reference to this proxy is removed before a save or clone and set
		// again in postSaveOrCloneInternal.
		getJ3DNode().getGeometry().setUserData(null);
	}	
	
	@Override
	protected void postSaveOrCloneInternal(boolean clone)
	{
		getJ3DNode().getGeometry().setUserData(this);
	}	

	@Override
	protected void optimizeInternal()
	{
		final BranchGroup geom = getJ3DNode().getGeometry();
		// Once optimized, the geometry can no longer gain or lose children.
		geom.clearCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
		geom.clearCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
		
		clearCapabilitiesForBackgrounds(getJ3DNode());
	}

//////////////////////////////////////////////////////////////////////////

	/** 
	 * Return a message which we want shown when this node is selected.
	 */
	@Override
	public String getNodeTypeDescription()
	{
		return TEXT;
	}

//////////////////////////////////////////////////////////////////////////

	protected Behavior getOrphanedBehavior(BehaviorProxy bproxy)
	{
		// Finds the behavior paired with bproxy's branch, as set up in attachChild; a branch that
		// is not in the geometry is an error.
		final int indexBG = getJ3DNode().getGeometry().indexOfChild(bproxy.bg);
		if(indexBG == -1)
			throw new IllegalArgumentException("No Behavior found for "+bproxy);
		return (Behavior)tg.getChild(indexBG+1);
	}
    
//////////////////////////////////////////////////////////////////////////
}
