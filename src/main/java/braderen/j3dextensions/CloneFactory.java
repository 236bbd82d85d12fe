package braderen.j3dextensions;

import com.sun.j3d.utils.scenegraph.io.SceneGraphIO;
import com.sun.j3d.utils.scenegraph.io.SceneGraphObjectReferenceControl;

import braderen.core.BradeRenUtility;
import braderen.proxy.NodeProxy;
import braderen.proxy.RotationInterpolatorProxy;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.media.j3d.Alpha;
import javax.media.j3d.Behavior;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Group;
import javax.media.j3d.Node;
import javax.media.j3d.NodeReferenceTable;
import javax.media.j3d.RotationInterpolator;
import javax.media.j3d.Switch;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.WakeupOnElapsedTime;

/**
 * Clones its hidden child at a specified rate when activated. The child stands in a Switch that
 * shows none of its children; each clone is a copy of the child with its proxies, turned by the
 * rotation of the internal rotation interpolator, and lives in a branch of its own for its life
 * span. No more than the maximum number of clones live at once.
 */
public class CloneFactory extends Behavior implements SceneGraphIO {
    /**
     * Written as a single byte by writeSceneGraphObject.
     */
    private static final int VERSION = 1;

    private static final long ROTATION_MILLIS = 8000L;

    private long millisPerClone;
    private int maxClones = 10;
    private long lifeSpan = 10000L;

    private Switch hider;
    private RotationInterpolator rotationInterpolator;
    private BranchGroup clonesBranch;
    private int hiderRef;
    private int rotationInterpolatorRef;

    private final List<NodeProxy> clones = new ArrayList<NodeProxy>();
    private final List<Long> births = new ArrayList<Long>();

    /**
     * For loading (SceneGraphIO) and cloning.
     */
    public CloneFactory() {
        this(1000L);
    }

    public CloneFactory(long millisPerClone) {
        this.millisPerClone = millisPerClone;
    }

    /**
     * Builds the Switch and the clones branch in the group that holds this behavior (its proxy's
     * tg), and the rotation interpolator, with its own proxy, beside that group (its proxy's bg).
     * The interpolator turns its proxy's own transform group, which gives the clones their
     * direction.
     */
    public void initInternals() {
        final Group group = (Group) getParent();
        hider = new Switch(Switch.CHILD_NONE);
        hider.setCapability(Group.ALLOW_CHILDREN_READ);
        hider.setCapability(Group.ALLOW_CHILDREN_WRITE);
        hider.setCapability(Group.ALLOW_CHILDREN_EXTEND);
        group.addChild(hider);
        group.addChild(newClonesBranch());

        final RotationInterpolatorProxy rotProxy = new RotationInterpolatorProxy(
                new RotationInterpolatorExtension(new Alpha(-1, ROTATION_MILLIS), null));
        rotProxy.setName("Clone Rotation");
        rotationInterpolator = rotProxy.getJ3DNode();
        rotationInterpolator.setTarget(rotProxy.getTransformGroup());
        ((Group) group.getParent()).addChild(rotProxy.getBranchGroup());
    }

    private BranchGroup newClonesBranch() {
        clonesBranch = new BranchGroup();
        clonesBranch.setCapability(BranchGroup.ALLOW_DETACH);
        clonesBranch.setCapability(Group.ALLOW_CHILDREN_READ);
        clonesBranch.setCapability(Group.ALLOW_CHILDREN_WRITE);
        clonesBranch.setCapability(Group.ALLOW_CHILDREN_EXTEND);
        return clonesBranch;
    }

    // ----------------------------------------------------- Accessor Methods

    public long getMillisPerClone() {
        return millisPerClone;
    }

    public void setMillisPerClone(long millis) {
        millisPerClone = millis;
    }

    public int getMaxClones() {
        return maxClones;
    }

    public void setMaxClones(int max) {
        maxClones = max;
    }

    public long getLifeSpan() {
        return lifeSpan;
    }

    public void setLifeSpan(long span) {
        lifeSpan = span;
    }

    public Switch getSwitch() {
        return hider;
    }

    public RotationInterpolator getRotationInterpolator() {
        return rotationInterpolator;
    }

    // ----------------------------------------------- Instance Methods

    @Override
    public void initialize() {
        wakeupOn(new WakeupOnElapsedTime(millisPerClone));
    }

    /**
     * Lets clones past their life span go, then makes a clone unless the maximum lives.
     */
    @Override
    public void processStimulus(Enumeration criteria) {
        removeClones(System.currentTimeMillis() - lifeSpan);
        if (clones.size() < maxClones) {
            makeClone();
        }
        wakeupOn(new WakeupOnElapsedTime(millisPerClone));
    }

    private void makeClone() {
        final NodeProxy factory = BradeRenUtility.findProxyNode(this);
        if (factory == null || !factory.hasChildren()) {
            return;
        }
        final NodeProxy clone = factory.getChildren().get(0).copy();
        final Transform3D turn = new Transform3D();
        ((TransformGroup) rotationInterpolator.getTarget()).getTransform(turn);
        final Transform3D transform = new Transform3D();
        clone.getTransform(transform);
        turn.mul(transform);
        clone.setTransform(turn);
        if (clonesBranch == null) {
            // A cloned factory starts without the branch, which is left out of clones.
            ((Group) getParent()).addChild(newClonesBranch());
        }
        synchronized (clones) {
            clonesBranch.addChild(clone.getBranchGroup());
            clones.add(clone);
            births.add(System.currentTimeMillis());
        }
    }

    /**
     * Deletes the clones born before the given time.
     */
    private void removeClones(long bornBefore) {
        synchronized (clones) {
            while (!clones.isEmpty() && births.get(0) <= bornBefore) {
                births.remove(0);
                clones.remove(0).detach(true, false);
            }
        }
    }

    /**
     * Deletes every live clone.
     */
    public void reset() {
        removeClones(Long.MAX_VALUE);
    }

    /**
     * Takes the clones branch out of the scene, so that a save or a clone leaves it out.
     */
    public void detachClonesBranch() {
        if (clonesBranch != null) {
            clonesBranch.detach();
        }
    }

    public void reAttachClonesBranch() {
        if (clonesBranch != null) {
            ((Group) getParent()).addChild(clonesBranch);
        }
    }

    @Override
    public Node cloneNode(boolean forceDuplicate) {
        final CloneFactory factory = new CloneFactory();
        factory.duplicateNode(this, forceDuplicate);
        return factory;
    }

    @Override
    public void duplicateNode(Node originalNode, boolean forceDuplicate) {
        super.duplicateNode(originalNode, forceDuplicate);
        final CloneFactory original = (CloneFactory) originalNode;
        millisPerClone = original.millisPerClone;
        maxClones = original.maxClones;
        lifeSpan = original.lifeSpan;
        hider = original.hider;
        rotationInterpolator = original.rotationInterpolator;
    }

    /**
     * Points the clone at the cloned Switch and rotation interpolator.
     */
    @Override
    public void updateNodeReferences(NodeReferenceTable referenceTable) {
        super.updateNodeReferences(referenceTable);
        hider = (Switch) referenceTable.getNewObjectReference(hider);
        rotationInterpolator = (RotationInterpolator) referenceTable.getNewObjectReference(rotationInterpolator);
    }

    // --------------------------------------------- SceneGraphObjectIO Methods

    @Override
    public void createSceneGraphObjectReferences(SceneGraphObjectReferenceControl ref) {
        hiderRef = ref.addReference(hider);
        rotationInterpolatorRef = ref.addReference(rotationInterpolator);
    }

    @Override
    public void restoreSceneGraphObjectReferences(SceneGraphObjectReferenceControl ref) {
        hider = (Switch) ref.resolveReference(hiderRef);
        rotationInterpolator = (RotationInterpolator) ref.resolveReference(rotationInterpolatorRef);
    }

    @Override
    public void writeSceneGraphObject(DataOutput out) throws IOException {
        out.write(VERSION);
        out.writeLong(millisPerClone);
        out.writeInt(maxClones);
        out.writeLong(lifeSpan);
        out.writeInt(hiderRef);
        out.writeInt(rotationInterpolatorRef);
    }

    @Override
    public void readSceneGraphObject(DataInput in) throws IOException {
        // The version byte is read and not checked.
        in.readUnsignedByte();
        millisPerClone = in.readLong();
        maxClones = in.readInt();
        lifeSpan = in.readLong();
        hiderRef = in.readInt();
        rotationInterpolatorRef = in.readInt();
    }

    @Override
    public boolean saveChildren() {
        return false;
    }
}
