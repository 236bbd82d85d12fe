/*
 * Proxy whose J3D node is its own branch group bg, used as a plain container for child nodes. Both
 * the constructor and restore point node at bg.
 */
package braderen.proxy;

import braderen.core.BradeRenConstants;

import javax.media.j3d.BoundingBox;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Group;
import javax.media.j3d.Transform3D;

public class BranchGroupProxy extends NodeProxy
{
	/** Added to keep compiler happy */
	private static final long serialVersionUID = 1L;

//////////////////////////////////////////////////////////////////////////
	
	protected BranchGroupProxy() { }

	protected BranchGroupProxy(BranchGroup group)
	{
		super(group);
		setName("Group");
		// node is replaced by bg, so getJ3DNode and later code see the proxy's own branch rather
		// than the group passed in.
		node = bg;
	}

	public static BranchGroupProxy createInstance()
	{
		return new BranchGroupProxy(new BranchGroup());
	}

	@Override
	public void getCompositeTransform(Transform3D t1)
	{
		// Composite transform = local-to-world of bg times tg's transform, so tg's own transform
		// is included.
		bg.getLocalToVworld(t1);
		final Transform3D t2 = new Transform3D();
		tg.getTransform(t2);
		t1.mul(t1, t2);
	}

	@Override
	public Group getJ3DNode()
	{
		return bg;
	}

	/**
	* Override to handle the case where we are empty
	*/
	@Override
	public BoundingBox getBounds()
	{
		BoundingBox bounds = getGeometricBounds();

		// An empty group yields a zero-size box at the origin instead of empty bounds.
		if(bounds.isEmpty())
		{
			bounds = new BoundingBox(
					BradeRenConstants.ORIGIN,
					BradeRenConstants.ORIGIN);
		}
		
		return bounds;
	}

	@Override
	protected void restoreStateInternal(BranchGroup branchGroup, boolean clone,NodeProxy original)
	{
		node = bg; 
	}

	@Override
	public String getNodeTypeDescription()
	{
		return "A Group to contain child nodes";
	}

	/**
	 * Overridden. Nothing to do.
	 */
	@Override
	protected void setCapabilities()
	{
	}
    
//////////////////////////////////////////////////////////////////////////
}
