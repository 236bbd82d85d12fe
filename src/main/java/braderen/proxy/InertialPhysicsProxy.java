/*
 * Exposes an InertialPhysics behavior to the editor. Every gravity, lift and drag switch and
 * magnitude passes directly to the wrapped node. The proxy keeps no physics state of its own, so
 * reading a value always reflects the node. It accepts any number of children of any proxy type.
 */
package braderen.proxy;

import braderen.j3dextensions.InertialPhysics;

import javax.media.j3d.BranchGroup;

public class InertialPhysicsProxy extends BehaviorProxy {

    private static final long serialVersionUID = 1L;

    @Override
    public String getNodeTypeDescription() {
        return "When activated, applies inertial physics to its children";
    }

    protected InertialPhysicsProxy() {
    }

    @Override
    public InertialPhysics getJ3DNode() {
        return (InertialPhysics) this.node;
    }

    public InertialPhysicsProxy(InertialPhysics physicsBehavior) {
        super(physicsBehavior);
    }

    /*
     * Can attach any nodes.
     */
    @Override
    protected boolean canAttach(NodeProxy proxy) {
        // Unlike proxies that cast their child to one type, this one accepts any proxy as a child.
        return true;
    }

    @Override
    public boolean canContainMultiple() {
        // Several children may be attached, so the physics applies to all of them together.
        return true;
    }

    /*
     * Create a named inertial physics node.
     */
    public static NodeProxy createInstance() {

        NodeProxy n = new InertialPhysicsProxy(new InertialPhysics());
        // setName is used here so that new instances show up with a readable name.
        n.setName("Inertial Physics");
        return n;
    }

    public boolean isGravityApplied() {
        return getJ3DNode().isGravityApplied();
    }

    public void setGravityApplied(boolean value) {
        // No validation happens in the proxy; the value goes straight to the behavior.
        getJ3DNode().setGravityApplied(value);
    }

    public double getGravity() {
        return getJ3DNode().getGravity();
    }

    public void setGravity(double value) {
        // Magnitudes are passed through unchanged; whether a zero or negative value is meaningful
        // depends on InertialPhysics.
        getJ3DNode().setGravity(value);
    }

    public boolean isLiftApplied() {
        return getJ3DNode().isLiftApplied();
    }

    public void setLiftApplied(boolean value) {
        getJ3DNode().setLiftApplied(value);
    }

    public double getLift() {
        return getJ3DNode().getLift();
    }

    public void setLift(double value) {
        getJ3DNode().setLift(value);
    }

    @Override
    protected void restoreStateInternal(BranchGroup branchGroup, boolean clone, NodeProxy original) {

        // All settings live on the restored InertialPhysics node, so the base restoration is all
        // that is needed.
        super.restoreStateInternal(branchGroup, clone, original);
    }

    public boolean isDragApplied() {
        return getJ3DNode().isDragApplied();
    }

    public double getDrag() {
        return getJ3DNode().getDrag();
    }

    public void setDragApplied(Boolean value) {
        // The boxed Boolean is handed on to the node.
        getJ3DNode().setDragApplied(value);
    }

    public void setDrag(double value) {
        getJ3DNode().setDrag(value);
    }

}
