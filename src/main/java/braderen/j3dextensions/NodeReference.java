package braderen.j3dextensions;

import com.sun.j3d.utils.scenegraph.io.SceneGraphIO;
import com.sun.j3d.utils.scenegraph.io.SceneGraphObjectReferenceControl;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.Node;

public class NodeReference extends BranchGroup implements SceneGraphIO {
	/**
	 * Holds the reference id between createSceneGraphObjectReferences and writeSceneGraphObject
	 * when saving, and between readSceneGraphObject and restoreSceneGraphObjectReferences when
	 * loading.
	 */
	int targetRef=0;
	
	Node targetNode;
	
	public NodeReference() {
		// The target stays null until restoreSceneGraphObjectReferences resolves it.
		this.targetNode = null;
	}
	
	public NodeReference(Node targetNode) {
		this.targetNode = targetNode;
	}
	
	public Node getTarget() {
		return targetNode;
	}

	/**
	 * This method creates a reference between two objects being saved.
	 */
	@Override
	public void createSceneGraphObjectReferences(SceneGraphObjectReferenceControl ref) {
		// Create reference to the target node to be stored in scene graph file
		targetRef = ref.addReference( targetNode );
	}

	/**
	 * This method duplicates a NodeReference.
	 */
	@Override
	public void duplicateNode(Node originalNode, boolean forceDuplicate) {
		// targetNode is not copied here. Only cloneNode passes the target on.
		super.duplicateNode(originalNode, forceDuplicate);
	}

	/**
	 * This method clones a NodeReference.
	 */
	@Override
	public Node cloneNode(boolean forceDuplicate) {
		// The clone shares the same target node; duplicateNode copies the group's attributes.
		NodeReference nodeReference = new NodeReference(getTarget());
		nodeReference.duplicateNode(this, forceDuplicate);
		return nodeReference;
	}

	/**
	 * This method resolves references between two objects being saved.
	 */
	@Override
	public void restoreSceneGraphObjectReferences(SceneGraphObjectReferenceControl ref) {
		// Resolved reference retrieved from scene graph file
		targetNode = (Node)ref.resolveReference(targetRef);
	}

	/**
	 * This method saves a NodeReference.
	 */
	@Override
	public void writeSceneGraphObject(DataOutput out) throws IOException {
		// Store reference (pointer) to the target node
		out.writeInt(targetRef);
	}

	/**
	 * This method read a NodeReference.
	 */
	@Override
	public void readSceneGraphObject(DataInput in) throws IOException {
		// Read reference (pointer) to the target node
		targetRef = in.readInt();
	}

	@Override
	public boolean saveChildren() {
		// Unlike the behaviors here, the children of this group are saved along with it.
		return true;
	}

}
