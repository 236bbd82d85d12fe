/*
 * A Swing window that loads a scene file into the Universe and shows the 3D canvas of each view
 * the loaded scene brings up. A file comes either from '-open <path>' on the command line or from
 * File > Open, and both routes end in openScene, which clears any previous scene and calls
 * Universe.loadUniverseAsFile. The frame registers itself as a global scene-change listener, so
 * canvases arrive afterwards through sceneChanged rather than from openScene. The index field is
 * shared by the two: sceneChanged advances it for each canvas placed, and openScene resets it when
 * it clears the window.
 */
package braderen.player;

import braderen.core.Universe;
import braderen.event.SceneChangeListener;
import braderen.gui.Canvas3DExtension;
import braderen.proxy.NodeProxy;
import braderen.proxy.ViewProxy;

import java.awt.BorderLayout;
import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.logging.Logger;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class J3DWBPlayer extends JFrame implements SceneChangeListener
{
	/** Added to keep compiler happy */
	private static final long	serialVersionUID			= 1L;
	private JMenuBar mainMenuBar = null;
	private JMenu fileMenu = null;
	private JMenuItem openMenuItem = null;
	private JMenuItem exitMenuItem = null;
	/**
	 * Border regions filled in order by successive view canvases; index selects the next one, so
	 * the first view goes to CENTER and the second to WEST.
	 */
	private static final String[] LAYOUT_POSITIONS = new String[] { BorderLayout.CENTER, BorderLayout.WEST,
			BorderLayout.EAST, BorderLayout.NORTH, BorderLayout.SOUTH };
	private int					index						= 0;
	

	/**
	 * @param args
	 * @throws URISyntaxException
	 */
	public static void main(String[] args) throws URISyntaxException
	{
		// The frame is built and shown before the arguments are checked, so with no arguments the
		// player still opens an empty window.
		J3DWBPlayer player = new J3DWBPlayer();
		
		if(args == null || args.length <=0 )
			return;

		for(int i=0; i<args.length; i++)
		{
			String arg = args[i];
			
			if(arg.equalsIgnoreCase("-open"))
			{
				// '-open' as the last argument has no path after it, so a warning is logged and
				// handling of the remaining arguments stops.
				if(i == args.length-1)
				{
					Logger.getLogger("braderen").warning("'-open' requires filename.");
					return;
				}
				String path = args[i+1];
				Logger.getLogger("braderen").info("PlayerFrame called with argument '-open " + path + "'");
				// Each '-open' pair is loaded in turn through the same openScene path the menu
				// uses.
				player.openScene(new File(path));
			}
		}
	}


	/**
	 * Just shows a Canvas as the main part of the program
	 */
	public J3DWBPlayer()
	{
		initialize();
		// Registration comes after initialize, so canvases reported by later scene changes are
		// added to a frame that is already visible.
		NodeProxy.addGlobalSceneChangeListener(this);
	}

	
	/**
	 * This method initializes this
	 * 
	 * @return void
	 */
	private void initialize()
	{
		// Heavyweight popups let the menus draw above the heavyweight Canvas3D instead of behind
		// it.
		JPopupMenu.setDefaultLightWeightPopupEnabled(false);		
		this.setJMenuBar(getMainMenuBar());
		this.setLayout(new BorderLayout());
		this.setTitle("J3DWBPlayer");
		this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		pack();
		// The fixed size replaces the one pack computed for an empty frame; sceneChanged packs
		// again once a canvas is added.
		setSize(640,480);
		setVisible(true);
	}


	/**
	 * This method initializes mainMenuBar	
	 * 	
	 * @return javax.swing.JMenuBar	
	 */
	private JMenuBar getMainMenuBar() {
		if (mainMenuBar == null) {
			mainMenuBar = new JMenuBar();
			mainMenuBar.add(getFileMenu());
		}
		return mainMenuBar;
	}


	/**
	 * This method initializes fileMenu	
	 * 	
	 * @return javax.swing.JMenu	
	 */
	private JMenu getFileMenu() {
		if (fileMenu == null) {
			fileMenu = new JMenu();
			fileMenu.setText("File");
			fileMenu.add(getOpenMenuItem());
			fileMenu.add(getExitMenuItem());
		}
		return fileMenu;
	}


	/**
	 * This method initializes openMenuItem	
	 * 	
	 * @return javax.swing.JMenuItem	
	 */
	private JMenuItem getOpenMenuItem() {
		if (openMenuItem == null) {
			openMenuItem = new JMenuItem();
			openMenuItem.setText("Open");
			openMenuItem.addActionListener(new java.awt.event.ActionListener() {
				@Override
				public void actionPerformed(java.awt.event.ActionEvent e) {
					// chooseFile returns null when the dialog is cancelled, and openScene turns
					// that into a logged warning.
					openScene(chooseFile());
				}
			});
		}
		return openMenuItem;
	}


	/**
	 * This method initializes exitMenuItem	
	 * 	
	 * @return javax.swing.JMenuItem	
	 */
	private JMenuItem getExitMenuItem() {
		if (exitMenuItem == null) {
			exitMenuItem = new JMenuItem();
			exitMenuItem.setText("Exit");
			exitMenuItem.addActionListener(new java.awt.event.ActionListener() {
				@Override
				public void actionPerformed(java.awt.event.ActionEvent e) {
					System.exit(0);	
				}
			});
		}
		return exitMenuItem;
	}

	
	protected File chooseFile() {
		final JFileChooser chooser = new JFileChooser();
		final int result = chooser.showOpenDialog(null);
		if(result != JFileChooser.APPROVE_OPTION)
		{
			return null;
		}
		return chooser.getSelectedFile();
	}
	
	
	protected void openScene(File file)
	{
		// This also covers a cancelled chooser, in which case the warning reads 'No such file:
		// null'.
		if(file == null ||  !file.exists())
		{
			Logger.getLogger("braderen").warning("No such file: " + file);
			return;
		}
		// The title is appended to, not replaced, so two loads give e.g. 'J3DWBPlayer : ...a.x :
		// ...b.x'.
		setTitle(getTitle() + " : ..." + file.getName() );
		// Canvases in the window mean a scene is already loaded, so it is torn down and index
		// reset; the next canvas then goes back to CENTER.
		if(getContentPane().getComponentCount() > 0)
		{
			getContentPane().removeAll();
			Universe.deleteUniverse(false);
			index = 0;
		}
		// Set before loading so the flag is already in force while the file's proxies are built.
		NodeProxy.NO_BOUNDS = true;
		try
		{
			Universe.loadUniverseAsFile(file);
		} catch (IOException e) {
			// A failed load is only printed, and the window stays open with whatever was cleared
			// above.
			e.printStackTrace();
		}
	}

//////////////////////////////////////////////////////////////////////////

	/**
	 * @see SceneChangeListener#proxySelection(NodeProxy, boolean)
	 */
	@Override
	public void proxySelection(NodeProxy proxy, boolean selected)
	{
		// Ignore
	}
	
	
	/**
	 * 
	 * @see SceneChangeListener#sceneChanged(NodeProxy, NodeProxy)
	 */
	@Override
	public void sceneChanged(NodeProxy child, NodeProxy parent)
	{
		// Only live views that ask for a GUI get a canvas.
		if (child.isLive() && (child instanceof ViewProxy) && ((ViewProxy)child).needsGUI())
		{
			final ViewProxy vp = (ViewProxy)child;
			final Canvas3DExtension canvas3D = vp.getCanvas3D();
			// The canvas size drives the frame size, because pack below fits the frame around its
			// components.
			canvas3D.setSize(800,600);

			getContentPane().add(LAYOUT_POSITIONS[index++], canvas3D); 
			this.pack();
		}
	}

//////////////////////////////////////////////////////////////////////////
}
