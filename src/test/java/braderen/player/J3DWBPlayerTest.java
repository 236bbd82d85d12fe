/*
 * Checks how the player window opens scene files. A missing file leaves the title plain and the
 * content pane empty. A file with two views puts one canvas at the centre and the other at the
 * west. Opening another file replaces the scene and disposes the earlier views.
 */
package braderen.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import braderen.core.Universe;
import braderen.proxy.BranchGroupProxy;
import braderen.proxy.NodeProxy;
import braderen.proxy.ViewProxy;

import java.awt.BorderLayout;
import java.awt.Component;
import java.io.File;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

/** Opening scene files in the player's window. */
public class J3DWBPlayerTest
{
	private J3DWBPlayer player;

	@After
	public void tearDown()
	{
		// The player is registered as a global scene listener, so it is removed before the window
		// is disposed.
		NodeProxy.removeGlobalSceneChangeListener(player);
		player.dispose();
		Universe.deleteUniverse(false);
	}

	/**
	 * Writes a root view, plus a second view inside a group when nested is true. The universe is
	 * then deleted so the file is the only copy of the scene.
	 */
	private static File saveViews(boolean nested) throws Exception
	{
		ViewProxy.createInstance().attachToRoot();
		if(nested)
		{
			final BranchGroupProxy group = BranchGroupProxy.createInstance();
			group.attachChild(ViewProxy.createInstance(), false);
			group.attachToRoot();
		}
		final File file = File.createTempFile("views", ".j3d");
		file.deleteOnExit();
		Universe.saveUniverseAsFile(file);
		Universe.deleteUniverse(false);
		return file;
	}

	/**
	 * Reads which component the content pane's BorderLayout holds at the given position.
	 */
	private Component at(String position)
	{
		return ((BorderLayout)player.getContentPane().getLayout()).getLayoutComponent(position);
	}

	@Test
	public void eachViewGetsACanvasAndAnotherFileReplacesTheScene() throws Exception
	{
		// Both files are written before the player exists, and each call empties the universe
		// again.
		final File two = saveViews(true);
		final File one = saveViews(false);
		SwingUtilities.invokeAndWait(() -> player = new J3DWBPlayer());

		player.openScene(new File(two.getPath() + ".missing"));
		assertEquals("J3DWBPlayer", player.getTitle());
		assertEquals(0, player.getContentPane().getComponentCount());

		player.openScene(two);
		assertEquals("J3DWBPlayer : ..." + two.getName(), player.getTitle());
		final ViewProxy[] views = ViewProxy.getAllViewProxies();
		assertEquals(2, views.length);
		assertSame(views[0].getCanvas3D(), at(BorderLayout.CENTER));
		assertSame(views[1].getCanvas3D(), at(BorderLayout.WEST));

		player.openScene(one);
		assertEquals(1, player.getContentPane().getComponentCount());
		assertEquals(1, ViewProxy.getAllViewProxies().length);
		assertSame(ViewProxy.getAllViewProxies()[0].getCanvas3D(), at(BorderLayout.CENTER));
		// Views from the replaced scene report a null Java 3D view once the new file is open.
		assertTrue("the old views are disposed", views[0].getView() == null && views[1].getView() == null);
	}
}
