/*
 * Builds BackgroundSound nodes wrapped in a SoundProxy subclass; because the constructor is
 * private, createInstance is the public way to get one.
 */
package braderen.proxy;

import braderen.core.BradeRenConstants;

import javax.media.j3d.BackgroundSound;
import javax.media.j3d.Bounds;

public class BackgroundSoundProxy extends SoundProxy
{
	/** Added to keep compiler happy */
	private static final long	serialVersionUID	= 1L;

///////////////////////////////////////////////////////////////////////////////////////
	
	protected BackgroundSoundProxy() { }

	private BackgroundSoundProxy(BackgroundSound sound)
	{
		super(sound);
	}

///////////////////////////////////////////////////////////////////////////////////////

	public static SoundProxy createInstance()
	{
		// A clone of the shared BOUNDS_100M constant, so this sound's scheduling bounds can change
		// without altering the constant.
		final Bounds bounds = (Bounds)BradeRenConstants.BOUNDS_100M.clone();
		final BackgroundSound sound= new BackgroundSound();
		sound.setCapability(33);
		sound.setSchedulingBounds(bounds);
		
		return new BackgroundSoundProxy(sound);
	}
	
	@Override
	public BackgroundSound getJ3DNode()
	{
		return (BackgroundSound)super.getJ3DNode();
	}
}
