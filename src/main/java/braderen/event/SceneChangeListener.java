package braderen.event;

import braderen.proxy.NodeProxy;

/**
 * Hears every proxy that is selected or unselected and every change of the scene's tree.
 * Registered with NodeProxy.addGlobalSceneChangeListener.
 */
public interface SceneChangeListener
{
	/** The proxy was selected (true) or unselected (false). */
	void proxySelection(NodeProxy proxy, boolean selected);

	/** The child was attached to the parent (null for the root) or detached from it. */
	void sceneChanged(NodeProxy child, NodeProxy parent);
}
