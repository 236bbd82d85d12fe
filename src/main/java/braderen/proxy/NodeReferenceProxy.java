package braderen.proxy;

import braderen.core.BradeRenUtility;
import braderen.event.ProxyChangeListener;
import braderen.j3dextensions.NodeReference;

import javax.media.j3d.BranchGroup;

/**
 * This class represents a NodeReference proxied node.
 * 
 * It 'follows' its target node (set in the constructor). It listens to the
 * target NodeProxy and adjusts its enablement accordingly. It cannot be
 * enabled directly.
 */
public class NodeReferenceProxy extends BranchGroupProxy implements
		ProxyChangeListener {

	// The node whose state is being tracked.
	private transient NodeProxy targetProxy;

	private static final long serialVersionUID = 1L;

	protected NodeReferenceProxy() {
		// for serialization
		super();
	}

	public NodeReferenceProxy(NodeProxy target) {

		// The reference wraps the target's own Java 3D node.
		super(new NodeReference(target.getJ3DNode()));

		// Calls the base setter because this class ignores setEnabled; initial enablement copies
		// the target.
		super.setEnabled(target.isEnabled());

		// Register to listen for changes in the target node.
		target.addProxyChangeListener(this);

		// Save a reference to the target, for future use.
		targetProxy = target;
	}

	@Override
	public String getName() {
		// targetProxy is null after a deleting detach or before restore, hence the placeholder.
		return "Refers to " + (targetProxy == null ? "(deleted)" : targetProxy.getName());
	}

	/*
	 * Do nothing; name is fixed.
	 */
	@Override
	public void setName(String n) {
	}

	@Override
	public NodeReference getJ3DNode() {
		return (NodeReference) node;
	}

	@Override
	public String getNodeTypeDescription() {
		return "An invisable reference to another Node";
	}

	@Override
	protected void detachedInternal(NodeProxy parent, boolean delete) {

		if (delete) {
			// Only a deleting detach stops listening; a plain detach keeps following the target.
			targetProxy.removeProxyChangeListener(this);
			targetProxy = null;
		}
	}

	@Override
	protected void restoreStateInternal(BranchGroup branchGroup, boolean clone,
	        NodeProxy original) {

		// targetProxy is transient, so after restore it is found again from the reference's target
		// and must resolve to a proxy, or registering fails.
		super.restoreStateInternal(branchGroup, clone, original);

		// Find the target proxy of this node's reference.
		targetProxy = BradeRenUtility.findProxyNode(getJ3DNode()
				.getTarget());
		// and register to listen to it.
		targetProxy.addProxyChangeListener(this);

	}

	/*
	 * ProxyChangeListener
	 */
	@Override
	public void proxyPropertyChanged(NodeProxy proxy, Object oldValue) {
		// The value copies the target's, and the old value is passed on to this node's listeners.
		setValue(targetProxy.getValue());
		fireProxyPropertyChanged(oldValue);
	}

	@Override
	public void proxyStateChanged(NodeProxy proxy) {

		// Deleting the target cascades to every reference to it.
		if (proxy.isDeleted()) {
			// If target is deleted then the NodeReferenceProxy
			// that refers to it must also be deleted.
			detach(true, true);
			return;
		}
		// Enablement mirrors the target through the base setter, since this class ignores direct
		// calls.
		super.setEnabled(targetProxy.isEnabled());
	}

	/*
	 * Do nothing.
	 */
	@Override
	public void reset() {
	}

	@Override
	public void setEnabled(boolean value) {
	}

	/*
	 * Make value track target.
	 */
	@Override
	protected void resetValue() {
		// Uses the target's default because this node's own setDefaultValue is ignored.
		setValue(targetProxy.getDefaultValue());
	}

	/*
	 * These methods are overridden in this subclass to do nothing: the
	 * settings they change do not apply to a reference.
	 */
	@Override
	public void setThresholdValue(float thresholdValue) {
	}

	@Override
	public void setDefaultValue(float val) {

	}

	@Override
	public void setIncrementValue(float fValue) {

	}

	@Override
	public void setIncrementValueOnEnable(boolean value) {

	}

	@Override
	public void setIncrementValueOnTrigger(boolean value) {

	}

	@Override
	public void setSelectOnTrigger(boolean selectOnTrigger) {

	}

	@Override
	public void setTriggeredOnValue(boolean value) {

	}

	@Override
	public void setTriggerParent(boolean value) {

	}

	@Override
	public void setTriggeredByChild(boolean value) {
	}
	
	@Override
	public void setTriggeredByParent(boolean value) {
	}

	@Override
	public void setTriggeredOnSelect(boolean value) {
	}

	@Override
	public void setTriggeredOnCollide(boolean value) {
	}

	@Override
	public void setTriggeredAsToggle(boolean value) {
    }

	@Override
	public void setTriggersCombined(boolean value) {
    }
}
