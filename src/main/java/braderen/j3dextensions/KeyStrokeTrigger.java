/*
 * Reports the held state of one character key to the KeyStrokeTriggerProxy found above this
 * behavior. It first waits only for typed events. A typed event whose character matches the key
 * marks it pressed, and the behavior then waits for typed or released events, so repeated typing
 * keeps it pressed. A matching release marks it released and goes back to waiting for typed events
 * only. The key is saved and restored through SceneGraphIO behind a one-byte version.
 */
package braderen.j3dextensions;

import com.sun.j3d.utils.scenegraph.io.SceneGraphIO;
import com.sun.j3d.utils.scenegraph.io.SceneGraphObjectReferenceControl;

import braderen.core.BradeRenUtility;
import braderen.proxy.KeyStrokeTriggerProxy;

import java.awt.AWTEvent;
import java.awt.event.KeyEvent;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Enumeration;

import javax.media.j3d.Behavior;
import javax.media.j3d.Node;
import javax.media.j3d.WakeupCriterion;
import javax.media.j3d.WakeupOnAWTEvent;
import javax.media.j3d.WakeupOnElapsedTime;
import javax.media.j3d.WakeupOr;

/**
 * Watches a single key and reports its pressed state to the owning
 * KeyStrokeTriggerProxy.
 *
 */
public class KeyStrokeTrigger extends Behavior implements SceneGraphIO {

    /**
     * Written as a single byte ahead of the key char; readSceneGraphObject reads this byte and
     * discards it.
     */
    private static int VERSION = 1;

    WakeupOnAWTEvent wakeUpPressed = new WakeupOnAWTEvent(KeyEvent.KEY_PRESSED);

    WakeupOnAWTEvent wakeUpReleased = new WakeupOnAWTEvent(KeyEvent.KEY_RELEASED);

    WakeupOnAWTEvent wakeUpTyped = new WakeupOnAWTEvent(KeyEvent.KEY_TYPED);

    WakeupOnElapsedTime wakeUpOnElapsedTime = new WakeupOnElapsedTime(50L);

    /**
     * Armed after a matching typed event, so the behavior then hears more typing as well as the
     * release of the key.
     */
    WakeupOr wakeUpOnKeyTypedOrKeyReleased = new WakeupOr(new WakeupCriterion[] {wakeUpTyped, wakeUpReleased});

    /**
     * Compared with KeyEvent.getKeyChar, so it matches a character, not a key code; it defaults to
     * a space.
     */
    private char key = ' ';

    // ----------------------------------------------------- Accessor Methods

    public char getKey() {
        return key;
    }

    public void setKey(char key) {
        this.key = key;
    }

    // ----------------------------------------------- Instance Methods

    @Override
    public void initialize() {
        // At start only typed events wake the behavior, so a release that comes before any
        // matching typing is never seen.
        wakeupOn(wakeUpTyped);
    }

    @Override
    public Node cloneNode(boolean force) {
        KeyStrokeTrigger kst = new KeyStrokeTrigger();
        kst.duplicateNode(this, force);
        return kst;
    }

    @Override
    public void duplicateNode(Node original, boolean force) {
        // Only the scheduling bounds and the key are copied here; super.duplicateNode is not
        // called.
        this.setSchedulingBounds(((KeyStrokeTrigger) original).getSchedulingBounds());
        this.key = ((KeyStrokeTrigger) original).key;
    }

    @Override
    public void processStimulus(Enumeration criteria) {
        WakeupCriterion crit = null;
        AWTEvent[] events = null;

        while (criteria.hasMoreElements()) {
            crit = (WakeupCriterion) criteria.nextElement();
            // Each criterion this class arms is a WakeupOnAWTEvent, so the cast holds for the
            // criteria registered here.
            events = ((WakeupOnAWTEvent) crit).getAWTEvent();

            KeyEvent keyEvent = getKey(events);

            // Ignore events that do not reference the key being monitored
            if (keyEvent == null) {
                continue;
            }

            // A matching release ends processing at once: any remaining criteria are skipped and
            // the wakeup drops back to typed only.
            if (keyEvent.getID() == KeyEvent.KEY_RELEASED) {
                // Set the KeyPressed state of the registered command as false
                keyStateChanged(false);
                wakeupOn(wakeUpTyped);
                return;
            } else {
                // Set the KeyPressed state of the registered command as true
                keyStateChanged(true);
            }
        }
        // Reached when no matching release was seen, including when no event matched the key at
        // all.
        wakeupOn(wakeUpOnKeyTypedOrKeyReleased);

    }

    private KeyEvent getKey(AWTEvent[] events) {
        for (AWTEvent element : events) {
            // Each event is cast to KeyEvent, and the first one whose char equals the key is
            // returned; null means none matched.
            if (((KeyEvent) element).getKeyChar() == this.key) {
                return (KeyEvent) element;
            }
        }

        return null;
    }

    // --------------------------------------------- SceneGraphObjectIO Methods

    @Override
    public void createSceneGraphObjectReferences(SceneGraphObjectReferenceControl ref) {
    }

    /**
     * Finds the nearest proxy node for this behavior and casts it to KeyStrokeTriggerProxy.
     */
    private void keyStateChanged(boolean value) {
        ((KeyStrokeTriggerProxy) BradeRenUtility.findProxyNode(this)).keyStateChanged(value);
    }

    @Override
    public void readSceneGraphObject(DataInput in) throws IOException {
        in.readUnsignedByte();
        this.key = in.readChar();
    }

    @Override
    public void restoreSceneGraphObjectReferences(SceneGraphObjectReferenceControl ref) {
    }

    @Override
    public boolean saveChildren() {
        return false;
    }

    @Override
    public void writeSceneGraphObject(DataOutput out) throws IOException {
        out.write(VERSION);
        out.writeChar(key);
    }

}
