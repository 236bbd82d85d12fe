package braderen.j3dextensions;

import braderen.core.BradeRenConstants;

import java.util.Enumeration;

import javax.media.j3d.Behavior;
import javax.media.j3d.WakeupCondition;
import javax.media.j3d.WakeupOnElapsedFrames;

/**
 * A Behavior that wakes up on elapsed frames and calls <code>doWork()</code>
 * only when at least the configured minimum time has passed since the last
 * update. An fps of 0 means the work is done on every rendered frame.
 */
public abstract class ElapsedTimeBehavior extends Behavior {
    private WakeupCondition wakeup;
    private int frames = 1;
    private boolean pause;

    /**
     * The timestamp state for this behaviors last update or frame.
     */
    protected long timestamp;
    private long lastTimestamp;
    private long minDelta;
    protected long deltaNanosSinceLastFrame;

    /**
     * Delegates to setFPS, so an fps of 0 also turns on render sync.
     */
    public ElapsedTimeBehavior(int fps) {
        setFPS(fps);
    }

    public ElapsedTimeBehavior(long mspf) {
        setMillisPerFrame(mspf);
    }

    public int getFPS() {
        // A minDelta of 0 makes the division infinite, and the int cast turns that into
        // Integer.MAX_VALUE.
        return (int) (1 / (minDelta / BradeRenConstants.NANOS_PER_SECOND_AS_DOUBLE));
    }

    public void setMillisPerFrame(long mspf) {
        // Milliseconds to nanoseconds: 20 ms gives 20,000,000 ns.
        minDelta = mspf * BradeRenConstants.NANOS_PER_MILLI;
    }

    public long getMillisPerFrame() {
        return minDelta / BradeRenConstants.NANOS_PER_MILLI;
    }

    public boolean isSyncToRender() {
        if (frames == 0) {
            return true;
        } else {
            return false;
        }
    }

    public void setSyncToRender(boolean sync) {
        frames = sync ? 0 : 1;
    }

    public void setFPS(int fps) {
        if (fps == 0) {
            minDelta = 0;
            setSyncToRender(true);
        } else {
            // Nanoseconds per frame: 30 fps gives 1e9 / 30 = 33,333,333 ns. A nonzero fps leaves
            // the render sync setting unchanged.
            minDelta = (long) (1 / (fps / BradeRenConstants.NANOS_PER_SECOND_AS_DOUBLE));
        }

    }

    @Override
    public void initialize() {
        lastTimestamp = System.nanoTime();
        // frames is read only here, so setSyncToRender after initialize does not change the
        // wakeup.
        wakeup = new WakeupOnElapsedFrames(frames);
        wakeupOn(wakeup);
    }

    /**
     * Update callback method.
     */
    protected abstract void doWork();

    @Override
    public void processStimulus(Enumeration en) {
        timestamp = System.nanoTime();
        deltaNanosSinceLastFrame = timestamp - lastTimestamp;

        if (deltaNanosSinceLastFrame >= minDelta) {
            doWork();
            // lastTimestamp moves only when doWork runs, so the time of skipped wakeups adds up
            // into the next delta.
            lastTimestamp = timestamp;
        }
        // A wakeup condition fires once, so it has to be re-armed on every call or the behavior
        // stops.
        wakeupOn(wakeup);
    }

}
