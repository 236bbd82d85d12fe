package braderen.proxy;

import braderen.event.MessageDispatcher;

import javax.media.j3d.Alpha;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Interpolator;

/**
 * 
 * Base proxy class for all subclasses of Interpolator.
 * 
 */
public abstract class InterpolatorProxy extends BehaviorProxy {

    private static final long serialVersionUID = 1L;

    public InterpolatorProxy(Interpolator interp) {
        super(interp);
    }

    protected InterpolatorProxy() {
        // for serialization
        super();
    }

    @Override
    public boolean isFinished() {
        // Finished is taken from the alpha, so a non-finite alpha never reports finished.
        return getJ3DNode().getAlpha().finished();
    }

    @Override
    public Interpolator getJ3DNode() {
        return (Interpolator) node;
    }

    /*
     * Overrides to impose requirement of a child node.
     */
    @Override
    public boolean canEnable() {
        // Enabling needs at least one child; the error status is posted here, so callers only
        // check the result.
        if (getNumChildren() == 0) {
            MessageDispatcher.getInstance().notifyErrorStatus(
                    getName()
                            + " requires a child node on which to operate before enabling.");
            return false;
        }
        return true;
    }

    @Override
    public void setEnabled(boolean enable) {

        // If the node is already in the requested state,
        // notify and return;
        if (enable == isEnabled()) {
            // Listeners are still notified, so views resynchronize even though the alpha is left
            // untouched.
            postEnabled(enable);
            return;
        }

        // Disabling is always allowed; enabling stops silently here because canEnable already
        // reported why.
        if (enable && !canEnable()) {
            return;
        }

        Interpolator interpolator = getJ3DNode();
        Alpha alpha = interpolator.getAlpha();

        // Setting enabled to true effectively resumes the interpolator,
        // wherever it was last paused.
        // Setting enabled to false pauses without resetting the alpha.
        // Don't try to pause a paused or finished interpolator.

        if (!enable) {
            if (!alpha.isPaused() && !alpha.finished()) {
                alpha.pause();
            }
            getJ3DNode().setEnable(enable);
            // notify listeners (registered views)
            postEnabled(enable);
        } else {
            // Check whether interpolator was previously paused.
            if (alpha.isPaused()) {
                // Resume from last paused state...
                alpha.resume();
            } else {
                // If not paused, it wasn't running. So reset the alpha.
                resetAlpha();
            }
            // Enable the interpolator.
            getJ3DNode().setEnable(enable);
            // notify listeners (registered views)
            postEnabled(enable);
        }
    }

    @Override
    public void reset() {
        // The alpha is rewound before the base reset runs.
        resetAlpha();
        super.reset();
    }

    private void resetAlpha() {
        Interpolator interpolator = getJ3DNode();
        // Trigger time and loop count are written back unchanged; the start time of now makes the
        // cycle count from this moment.
        interpolator.getAlpha().setTriggerTime(
                interpolator.getAlpha().getTriggerTime());
        interpolator.getAlpha().setStartTime(System.currentTimeMillis());
        interpolator.getAlpha().setLoopCount(
                interpolator.getAlpha().getLoopCount());
        // A paused alpha is resumed, so a reset always leaves it running.
        if (interpolator.getAlpha().isPaused()) {
            interpolator.getAlpha().resume();
        }
    }

    /*
     * Alpha must be reset on restore.
     */
    @Override
    protected void restoreStateInternal(BranchGroup branchGroup, boolean clone, NodeProxy original) {

        super.restoreStateInternal(branchGroup, clone, original);
        // Runs after the base restore, so the start time is taken at restore time.
        resetAlpha();
    }
}
