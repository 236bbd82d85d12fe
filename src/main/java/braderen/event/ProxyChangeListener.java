package braderen.event;

import braderen.proxy.NodeProxy;

/**
 * Hears the changes of one proxy. Registered with NodeProxy.addProxyChangeListener.
 */
public interface ProxyChangeListener
{
	/** A property of the proxy (its value, transform or a setting) changed. */
	void proxyPropertyChanged(NodeProxy proxy, Object oldValue);

	/** The state of the proxy (enabled, deleted, a mode) changed. */
	void proxyStateChanged(NodeProxy proxy);
}
