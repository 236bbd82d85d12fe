package braderen.gui;

import java.awt.AWTEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.media.j3d.Behavior;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.WakeupOnBehaviorPost;
import javax.media.j3d.WakeupOnElapsedFrames;

/**
 * <pre>
 * Abstract parent class of Java3D behaviors that do keyboard and mouse interactions.
 * Can do cool stuff like:
 * <ol><li>Capture mouse drags/rotation to :  trnaslate/scale/rotate Shape3Ds within the Java3D scene graph</li>
 * <li>Translate the cameras viewpoint</li>
 * <li>etc.</li>
 * </ol>
 * Incoming events are collected in a queue and handled together on the next wakeup.
 * </pre>
 */
public abstract class KeyMouseBehaviorAbstract extends Behavior implements MouseListener, MouseMotionListener, KeyListener {

    /**
     * Must match the id given to postWakeup, or posts from queueAWTEvent never wake this behavior.
     */
    protected static final int POST_ID_EVENT_QUEUED = 9998; //post id.

    protected final WakeupOnElapsedFrames frameWakeup; //when frames elapsed
    protected final WakeupOnBehaviorPost postWakeup; //when notified

    //set true if the mouse passively moves
    protected volatile boolean mouseMotion = false;
    protected final Canvas3D canvas;

    private final ArrayList<AWTEvent> eventQueue; //enqueue pending events.
    /**
     * Keeps the last batch until the next wakeup replaces it.
     */
    private AWTEvent[] currentEvents = null; //capture current events fron queue.

    protected boolean keyPressed;
    private boolean listening = false; //swtich

    public KeyMouseBehaviorAbstract( Canvas3D canvas3d ) {
        // A count of 0 wakes the behavior at every frame, which is used while keys or motion are
        // active.
        this.frameWakeup = new WakeupOnElapsedFrames(0);
        this.postWakeup = new WakeupOnBehaviorPost(this, POST_ID_EVENT_QUEUED);
        this.eventQueue = new ArrayList<AWTEvent>();
        if (canvas3d == null) {
            throw new NullPointerException();
        }
        canvas = canvas3d;
    }

    /**
     * Initialise this behavior.
     * Defaults to waking up on posts.
     */
    @Override
    public void initialize() {
        // The first wakeup waits for a post from queueAWTEvent rather than running every frame.
        wakeupOn(postWakeup);
        mouseMotion = false;
        // Listeners are attached only when enabled and not yet attached, because
        // enableListeners(true) throws if already listening.
        if (getEnable() && !listening) {
            enableListeners(true);
        }
    }

    /**
     * Takes the queued AWTEvents out of the queue and processes them.
     */
    @Override
    public void processStimulus( Enumeration enumeratation ) {
        //findout what new events havebeen recieved.
        synchronized (eventQueue) {
            // Copy and clear under the lock so the AWT thread can keep queuing while this batch is
            // handled outside it; anything queued after this waits for the next wakeup.
            currentEvents = eventQueue.toArray(new AWTEvent[eventQueue.size()]);
            eventQueue.clear();
        }

        //if key/mouse events then process them.
        processAWTEvents(currentEvents);

        //what type of events hasjust occured ?
        if (this.keyPressed) {
            //compute key transforms.
            processKeyMotion();

            //have transforms effected the view?
            integrateTransforms();

            //are key events still being produced ?
            if (eventQueue.isEmpty()) {
                //no, so revert to non-polling mode.
                this.keyPressed = false;
                // Back to waiting on posts; the next queueAWTEvent posts again and wakes this
                // behavior.
                wakeupOn(postWakeup);
            } else {
                //yes, so poll at each frame point.
                wakeupOn(frameWakeup);
            }
        } else if (mouseMotion) {
            //drag events are passive, don't need to process them, just the transformations.
            integrateTransforms();

            //poll at each frame point.     
            wakeupOn(frameWakeup);
        } else {
            //must be mouse event so revert to non-polling mode.          
            wakeupOn(postWakeup);
        }

    }

    /**
     * Enables or disables this behavior; does nothing if the state is unchanged.
     */
    @Override
    public void setEnable( boolean flag ) {
        // The canvas listeners follow the enabled state, so a disabled behavior queues no events.
        if (flag == getEnable()) {
            return;
        }
        super.setEnable(flag);
        enableListeners(flag);
    }

    protected void enableListeners( boolean flag ) {
        if (flag) {
            //register self for various events of interest - e.g. mouse, keys. Component must have focus
            // for the behavior to respond.

            if (listening) {
                // A second registration would add this behavior to the canvas twice, so every
                // event would be queued twice.
                throw new IllegalStateException("Already listening to canvas.");
            }

            canvas.addMouseListener(this);
            canvas.addMouseMotionListener(this);
            canvas.addKeyListener(this);

            listening = true;

        } else {
            canvas.removeMouseListener(this);
            canvas.removeMouseMotionListener(this);
            canvas.removeKeyListener(this);

            listening = false;
        }

    }

    //process key events - override me.
    abstract protected void processKeyMotion();

    //process AWT events - override me.
    abstract protected void processAWTEvents( AWTEvent[] events );

    /**
     * Update our internal transform.
     * Override me.
     */
    abstract protected void integrateTransforms();

    /**
     * Add awt eventto the queue and post a behavior post.
     * This will wake us up to process mouse movements and key events.
     *
     * @param awtevent the event to queue
     */
    protected void queueAWTEvent( AWTEvent awtevent ) {
        // Events arrive on the AWT thread while processStimulus drains the queue on the behavior
        // thread, so both lock the same list.
        synchronized (eventQueue) {
            this.eventQueue.add(awtevent);
        }
        //kick me ..
        postId(POST_ID_EVENT_QUEUED);
    }

    @Override
    public void mouseClicked( MouseEvent mouseevent ) {
    } // does nothing .

    @Override
    public void mouseEntered( MouseEvent mouseevent ) {
    }

    @Override
    public void mouseExited( MouseEvent mouseevent ) {
    }

    @Override
    public void mousePressed( MouseEvent mouseevent ) {
        // Only press, release and drag of the mouse and key press are queued; the other listener
        // methods ignore their events.
        queueAWTEvent(mouseevent);
    }

    @Override
    public void mouseReleased( MouseEvent mouseevent ) {
        queueAWTEvent(mouseevent);
    }

    @Override
    public void mouseDragged( MouseEvent mouseevent ) {
        queueAWTEvent(mouseevent);
    }

    @Override
    public void mouseMoved( MouseEvent mouseevent ) {
    } // does nothing.

    @Override
    public void keyReleased( KeyEvent keyevent ) {
    }

    @Override
    public void keyPressed( KeyEvent keyevent ) {
        queueAWTEvent(keyevent);
    }

    @Override
    public void keyTyped( KeyEvent keyevent ) {
    } // does nothing.

}
