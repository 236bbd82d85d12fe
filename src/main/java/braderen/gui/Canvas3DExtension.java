package braderen.gui;

import com.sun.j3d.utils.universe.SimpleUniverse;

import braderen.proxy.ViewProxy;

import java.awt.GraphicsConfiguration;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.media.j3d.Canvas3D;
import javax.media.j3d.Screen3D;

/**
 * The canvas of one view. It keeps a running average of its frame durations and the screen's
 * pixels per inch, and takes the keyboard focus when it is clicked, so that the view's navigate
 * behaviour hears the keys.
 */
public class Canvas3DExtension extends Canvas3D
{
	private static final long serialVersionUID = 1L;

	/** How many frames the running average covers. */
	private static final int FRAMES_AVERAGED = 10;

	private static final double METERS_PER_INCH = 0.0254;

	private final long[] frameDurations = new long[FRAMES_AVERAGED];
	private int frameCount = 0;
	private long frameStart = 0;
	private volatile long frameDurationAvg = 0;

	private int screenPPI;

	protected Canvas3DExtension(GraphicsConfiguration config)
	{
		super(config);
		setFocusable(true);
		addMouseListener(new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent e)
			{
				requestFocusInWindow();
			}
		});
		screenPPI = Toolkit.getDefaultToolkit().getScreenResolution();
	}

	/** The graphics configuration of every canvas, asked for once. */
	private static GraphicsConfiguration configuration;

	/** Makes the canvas of the view. */
	public static synchronized Canvas3DExtension makeCanvas(ViewProxy viewProxy)
	{
		if(configuration == null)
			configuration = SimpleUniverse.getPreferredConfiguration();
		return new Canvas3DExtension(configuration);
	}

	/** Marks the start of a frame. */
	@Override
	public void preRender()
	{
		frameStart = System.nanoTime();
	}

	/**
	 * Measures the frame from its start to this swap; the time the canvas stands idle between
	 * frames is no part of a frame.
	 */
	@Override
	public void postSwap()
	{
		final long now = System.nanoTime();
		if(frameStart != 0)
		{
			frameDurations[frameCount % FRAMES_AVERAGED] = now - frameStart;
			frameCount++;
			final int n = Math.min(frameCount, FRAMES_AVERAGED);
			long sum = 0;
			for(int i = 0; i < n; i++)
				sum += frameDurations[i];
			frameDurationAvg = sum / n;
		}
	}

	/** The average duration of the last frames in nanoseconds; 0 before a frame was drawn. */
	public long getLastFrameDurationAvg()
	{
		return frameDurationAvg;
	}

	public int getScreenPPI()
	{
		return screenPPI;
	}

	/** Sets the pixels per inch, which gives the physical size of the screen. */
	public void setScreenPPI(int ppi)
	{
		screenPPI = ppi;
		final Screen3D screen = getScreen3D();
		screen.setPhysicalScreenWidth(screen.getSize().width * METERS_PER_INCH / ppi);
		screen.setPhysicalScreenHeight(screen.getSize().height * METERS_PER_INCH / ppi);
	}
}
