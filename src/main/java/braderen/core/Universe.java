package braderen.core;

import com.sun.j3d.utils.scenegraph.io.SceneGraphFileReader;
import com.sun.j3d.utils.scenegraph.io.SceneGraphFileWriter;

import braderen.proxy.NodeProxy;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.logging.Logger;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.Locale;
import javax.media.j3d.VirtualUniverse;

/**
 * The one universe of the program and its one Locale. Every root proxy's branch group is a branch
 * graph of that Locale; a scene file holds those branch graphs.
 */
public abstract class Universe
{
	public static final Logger logger = Logger.getLogger("braderen");

	private static Locale locale;

	/** The one Locale, made with its universe on first use. */
	public static synchronized Locale getLocale()
	{
		if(locale == null)
			locale = new Locale(new VirtualUniverse());
		return locale;
	}

	/** The root proxies, in the order their branch graphs were added. */
	public static List<NodeProxy> getRootProxies()
	{
		final List<NodeProxy> roots = new ArrayList<NodeProxy>();
		final Enumeration<?> graphs = getLocale().getAllBranchGraphs();
		while(graphs.hasMoreElements())
		{
			final Object userData = ((BranchGroup)graphs.nextElement()).getUserData();
			if(userData instanceof NodeProxy)
				roots.add((NodeProxy)userData);
		}
		return roots;
	}

	/**
	 * Reads a scene file, restores the proxies held as user data of its branch groups, parents
	 * before children, and makes every root live.
	 */
	public static void loadUniverseAsFile(File file) throws IOException
	{
		final SceneGraphFileReader reader = new SceneGraphFileReader(file);
		final BranchGroup[] graphs;
		try
		{
			graphs = reader.readAllBranchGraphs();
		}
		finally
		{
			reader.close();
		}
		final List<NodeProxy> roots = new ArrayList<NodeProxy>();
		for(BranchGroup graph : graphs)
		{
			if(!(graph.getUserData() instanceof NodeProxy))
			{
				logger.warning("Branch graph without a proxy in " + file + " left out.");
				continue;
			}
			final NodeProxy proxy = (NodeProxy)graph.getUserData();
			proxy.restoreState(graph, false, null);
			roots.add(proxy);
		}
		for(NodeProxy root : roots)
			root.attachToRoot();
		logger.info("Loaded " + file + ": " + roots.size() + " root nodes");
	}

	/**
	 * Writes every root proxy's branch graph to a scene file. The roots leave the Locale while
	 * they are written, and the save hooks run around the writing.
	 */
	public static void saveUniverseAsFile(File file) throws IOException
	{
		final List<NodeProxy> roots = getRootProxies();
		for(NodeProxy root : roots)
		{
			getLocale().removeBranchGraph(root.getBranchGroup());
			root.preSaveOrClone(false);
		}
		try
		{
			final SceneGraphFileWriter writer = new SceneGraphFileWriter(file, null, false, file.getName(), null);
			for(NodeProxy root : roots)
				writer.writeBranchGraph(root.getBranchGroup());
			writer.close();
		}
		catch(com.sun.j3d.utils.scenegraph.io.UnsupportedUniverseException e)
		{
			throw new IOException(e);
		}
		finally
		{
			for(NodeProxy root : roots)
			{
				root.postSaveOrClone(false);
				getLocale().addBranchGraph(root.getBranchGroup());
			}
		}
	}

	/**
	 * Detaches and deletes every root proxy with its children, and removes whatever else the
	 * Locale holds, so that another scene can be opened.
	 */
	public static void deleteUniverse(boolean notifyListeners)
	{
		for(NodeProxy root : getRootProxies())
		{
			// A reference goes with its target, so it may be deleted already.
			if(!root.isDeleted())
				root.detach(true, notifyListeners);
		}
		final Enumeration<?> graphs = getLocale().getAllBranchGraphs();
		final List<BranchGroup> rest = new ArrayList<BranchGroup>();
		while(graphs.hasMoreElements())
			rest.add((BranchGroup)graphs.nextElement());
		for(BranchGroup graph : rest)
			getLocale().removeBranchGraph(graph);
		awaitJava3DIdle();
	}

	/**
	 * With no view left, Java 3D winds its MasterControl threads down, and a view started while
	 * that is under way may never run; so this waits, two seconds at the most, until they ended.
	 */
	private static void awaitJava3DIdle()
	{
		for(long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; )
		{
			boolean winding = false;
			for(Thread thread : Thread.getAllStackTraces().keySet())
				winding |= thread.getName().startsWith("J3D-MasterControl")
					|| thread.getName().equals("J3D-TimerThread")
					|| thread.getName().equals("J3D-NotificationThread");
			if(!winding)
				return;
			try
			{
				Thread.sleep(10);
			}
			catch(InterruptedException e)
			{
				return;
			}
		}
	}
}
