package braderen.proxy;

import braderen.j3dextensions.KeyStrokeTrigger;

import javax.media.j3d.BranchGroup;

public class KeyStrokeTriggerProxy extends BehaviorProxy {

	private static final long serialVersionUID = 1L;
	
	
	/**
	 * Toggle mode is the default.
	 */
	private boolean isToggle = true;

	public boolean isToggle() {
		return isToggle;
	}

	public void setToggle(boolean toggle) {
		// Only children attached after this call see the change; an attached child keeps the
		// toggle mode it got in childAttachedInternal.
		this.isToggle = toggle;
	}
	
	/*
	 * A clone takes over the toggle setting of its original.
	 */
	@Override
	protected void restoreStateInternal(BranchGroup branchGroup, boolean clone,
	        NodeProxy original) {

	    super.restoreStateInternal(branchGroup, clone, original);
	    if(clone){
	    	// When clone is true, original must be a KeyStrokeTriggerProxy.
	    	isToggle = ((KeyStrokeTriggerProxy)original).isToggle;
	    }
	}
	protected KeyStrokeTriggerProxy() {
		// for serialization
		super();
	}

	public KeyStrokeTriggerProxy(KeyStrokeTrigger ksb) {
		super(ksb);
	}

	public static KeyStrokeTriggerProxy createInstance() {
		return new KeyStrokeTriggerProxy(new KeyStrokeTrigger());
	}

	@Override
	public String getNodeTypeDescription() {
		return "Listens for keystroke, and triggers its child and (optionally) its parent node, if the latter is so configured";
	}

	@Override
	public KeyStrokeTrigger getJ3DNode() {
		return (KeyStrokeTrigger) node;
	}

	/*
	 * A KeyStrokeTriggerProxy triggers its (single) child with the key state,
	 * and, if isTriggerParent(), its parent as well.
	 */

	@Override
	protected void childAttachedInternal(NodeProxy child,
	        boolean notifyListeners) {

		// The trigger is considered enabled once a child is attached.
		setEnabled(true);
		
		// Always tell the child node that it is triggered by this parent
		child.setTriggeredByParent(true);

		// ALSO: Tell the child node how it should respond to the trigger,
		// according to this node's toggle setting.
		child.setTriggeredAsToggle(isToggle);
	}

	/**
	 * In toggle mode only a press (true) is forwarded; otherwise both press and release reach the
	 * child. At least one child must be attached, or the lookup fails.
	 */
	public void keyStateChanged(boolean value) {
		
		//if this is a toggler, only toggle when key is pressed, not when it is released
		if(isToggle && !value){
			return;
		}
		 
		// Only one child.
		getChildren().get(0).parentTriggered(value);
		// Notify the attached parent (if any).
		if (triggerParent) {
			// With triggerParent set, a parent must exist.
			getParent().childTriggered(this, value);
		}
	}

}
