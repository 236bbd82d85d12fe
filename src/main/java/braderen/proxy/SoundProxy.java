package braderen.proxy;

import com.sun.j3d.audioengines.javasound.JavaSoundMixer;

import braderen.event.MessageDispatcher;
import braderen.j3dextensions.JavaSoundMixerExtension;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.MediaContainer;
import javax.media.j3d.PhysicalEnvironment;
import javax.media.j3d.Sound;

/**
 * Base class for proxies of Java3D sound nodes.
 */
public abstract class SoundProxy extends NodeProxy
{
    private static final long serialVersionUID = 1L;
    private byte[] soundData = null;
    private String fileName = "";

    protected SoundProxy()
    {
    }


    protected SoundProxy(Sound sound)
    {
        super(sound);
        // This constructor and restoreStateInternal (for loaded and cloned sounds) set up the shared
        // audio device; the no-argument constructor leaves it alone.
        initSoundMixer();
    }

    /**
    Lazily creates and initializes the shared audio device the first time a
    sound proxy is constructed; does nothing once the device exists.
     */
    private static void initSoundMixer()
    {
        if (audioDevice != null)
        {
            return;
        }

        // The device is built on whatever primary physical environment exists when the first sound
        // proxy is constructed; nothing here rebuilds it later.
        PhysicalEnvironment pe = ViewProxy.getPrimaryPhysicalEnvironment();
        audioDevice = new JavaSoundMixerExtension(pe);
        audioDevice.initialize();

    }
    /**
     * Static, so every sound proxy in the program shares this one device.
     */
    private static JavaSoundMixer audioDevice = null;

    /**
    Overrides the scenegraph setCapabilities().
     */
    @Override
    protected void setCapabilities()
    {
        getJ3DNode().setCapability(Sound.ALLOW_ENABLE_WRITE);
        getJ3DNode().setCapability(Sound.ALLOW_SCHEDULING_BOUNDS_WRITE);
        getJ3DNode().setCapability(Sound.ALLOW_SOUND_DATA_WRITE);
        getJ3DNode().setCapability(Sound.ALLOW_LOOP_WRITE);
        getJ3DNode().setCapability(Sound.ALLOW_INITIAL_GAIN_WRITE);
    }

    public int getLoop()
    {
        return getJ3DNode().getLoop();
    }

    public void setLoop(int loop)
    {
        getJ3DNode().setLoop(loop);
    }

    @Override
    public javax.media.j3d.Bounds getBounds()
    {
        // The bounds reported for a sound are its scheduling bounds.
        return getJ3DNode().getSchedulingBounds();
    }

    @Override
    public void setBounds(javax.media.j3d.BoundingSphere bounds)
    {
        // The node's scheduling bounds are set first, then the base class stores the same bounds,
        // so the two stay in step.
        getJ3DNode().setSchedulingBounds(bounds);
        super.setBounds(bounds);
    }

    public void readSoundData(String path) throws IOException
    {
        File file = new File(path);
        InputStream inputStream = null;

        // build an input stream
        try
        {
            inputStream = new FileInputStream(file);
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
            return;
        }

        // and buffer it.
        BufferedInputStream bis = new BufferedInputStream(inputStream);

        // preallocate a buffer for the whole file
        int length = (int) file.length();
        soundData = new byte[length];

        int count = 0;
        try
        {
            // read the data, checking that all bytes have arrived
            count = bis.read(soundData);
            // A single read may return fewer bytes than asked for, so reading continues until the
            // buffer is full or the stream ends.
            while (count < length && count != -1)
            {
                count += bis.read(soundData, count, (length - count));
            }

            // The name changes only after the read loop finishes without an IOException.
            fileName = file.getName();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            // close up all the streams we had to open
            bis.close();
            inputStream.close();
        }

        initMediaContainer();
    }

    private void initMediaContainer()
    {
        // An existing container is reused, so only a newly created one gets its capabilities set
        // here.
        MediaContainer mediaContainer = getJ3DNode().getSoundData();

        // If there is no media container yet, create one and set some capabilities in it.
        if (mediaContainer == null)
        {
            mediaContainer = new MediaContainer();
            mediaContainer.setCapability(MediaContainer.ALLOW_URL_WRITE);
            mediaContainer.setCapability(MediaContainer.ALLOW_CACHE_WRITE);
        }

        // The user data points back to this proxy; preSaveOrCloneInternal and loadFailed clear it
        // again.
        mediaContainer.setUserData(this);

        // put the data into the sound node
        mediaContainer.setInputStream(new ByteArrayInputStream(soundData));
        getJ3DNode().setSoundData(mediaContainer);
    }

    /**
    Clears this proxy from the media container's user data before saving
    or cloning.
     */
    @Override
    protected void preSaveOrCloneInternal(boolean clone)
    {
        // The proxy reference is removed so it is not saved or cloned with the container;
        // postSaveOrCloneInternal and restoreStateInternal set it again through initMediaContainer.
        MediaContainer mContainer = getJ3DNode().getSoundData();
        if (mContainer == null)
        {
            return; // presumably nothing to kill.
        }
        // The scene-graph writer cannot write a container that holds a stream, so the container is
        // out of the graph while it is saved; postSaveOrCloneInternal puts it back.
        if (!clone)
        {
            getJ3DNode().setSoundData(null);
        }
        if (mContainer.getUserData() == null)
        {
            return;
        }

        mContainer.setUserData(null);
        return;

    }

    /**
    Puts back the container and its link to this proxy after saving or cloning.
     */
    @Override
    protected void postSaveOrCloneInternal(boolean clone)
    {
        if (soundData != null)
        {
            initMediaContainer();
        }
    }

    /**
     * This callback indicates the media could not be loaded; the sound data
     * is discarded and an error is reported.
     */
    public void loadFailed()
    {
        // With no data held there is nothing to drop, so the error is reported only once per load.
        if (soundData == null)
        {
            return;
        }

        getJ3DNode().getSoundData().setUserData(null);

        // drop the proxy's copy of the data
        soundData = null;
        fileName = "";

        // notify user that something is wrong with the sound node
        MessageDispatcher.getInstance().notifyError(
            "Audio clip failed to load (probably an unsupported type on this platform).");

    }

    public String getFileName()
    {
        return fileName;
    }

    @Override
    public void setEnabled(boolean b)
    {
        // Without data the request is refused with a status message, whether it is to enable or to
        // disable.
        if (soundData == null)
        {
            MessageDispatcher.getInstance().notifyErrorStatus(
                "Cannot enable this sound: the data is missing or could not be processed.");
            return;
        }
        getJ3DNode().setEnable(b);
        super.setEnabled(b);
    }

    @Override
    public Sound getJ3DNode()
    {
        return (Sound) node;
    }

    @Override
    public String getNodeTypeDescription()
    {
        return "A sound effect or audio track";
    }

    @Override
    protected void restoreStateInternal(
        BranchGroup branchGroup, boolean clone, NodeProxy original)
    {
        super.restoreStateInternal(branchGroup, clone, original);
        initSoundMixer();
        if (clone)
        {
            // The clone gets its own copy of the bytes, so the two proxies never share one array.
            if (((SoundProxy) original).soundData != null)
            {
                soundData = ((SoundProxy) original).soundData.clone();
            }
            fileName = new String(((SoundProxy) original).fileName);
        }
        // Runs after both loading and cloning, so the container is rebuilt and its link to this
        // proxy is restored; a sound that never got data has no container.
        if (soundData != null)
        {
            initMediaContainer();
        }
    }
}
