/*
 * Tests sound proxies end to end. makeWav writes a short tone. saveSound stores a view and a
 * background sound read from a file into a temporary scene, then empties the universe. The tests
 * load that scene back and then play it in a separate player process or window, clone it, or feed
 * the sound unreadable or missing data. The log handler listens from setUp to tearDown so tests
 * can look for SEVERE and WARNING records. tearDown also ends any player process and window before
 * deleting the universe.
 */
package braderen.proxy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import braderen.core.Universe;
import braderen.player.J3DWBPlayer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;


import java.util.logging.Level;
import java.util.logging.LogRecord;

import javax.media.j3d.MediaContainer;
import javax.media.j3d.Sound;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Sounds played in the player through the stand-in sound card (stubs/asound.conf, which the build
 * hands to the tests with the output file in J3DWB_SOUND_FILE), saved, loaded and cloned.
 */
public class SoundProxyTest
{
	private J3DWBPlayer player;
	/**
	 * Set only by the looping test, which runs the player in a separate JVM; tearDown destroys
	 * that process and waits for it to exit.
	 */
	private Process playerProcess;
	private final LoggedMessages log = new LoggedMessages();

	@Before
	public void setUp()
	{
		log.listen();
	}

	@After
	public void tearDown() throws InterruptedException
	{
		log.close();
		if(playerProcess != null)
		{
			playerProcess.destroy();
			playerProcess.waitFor();
		}
		if(player != null)
		{
			NodeProxy.removeGlobalSceneChangeListener(player);
			player.dispose();
		}
		Universe.deleteUniverse(false);
	}

	/** A quarter of a second of a 440 Hz tone, 16-bit mono at 44100 Hz. */
	private static File makeWav() throws IOException
	{
		// A quarter second at 44100 Hz is 11025 samples of two bytes each, which is 22050 bytes.
		final byte[] pcm = new byte[22050];
		for(int i = 0; i < pcm.length / 2; i++)
		{
			// An amplitude of 10000 out of 32767; the playback check later expects a peak above
			// 5000.
			final short sample = (short)(10000 * Math.sin(2 * Math.PI * 440 * i / 44100.0));
			// Low byte first, matching the little-endian AudioFormat below.
			pcm[2 * i] = (byte)sample;
			pcm[2 * i + 1] = (byte)(sample >> 8);
		}
		final File file = File.createTempFile("tone", ".wav");
		file.deleteOnExit();
		// The frame length is the sample count, half the byte count, for one 16-bit channel.
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm),
			new AudioFormat(44100f, 16, 1, true, false), pcm.length / 2), AudioFileFormat.Type.WAVE, file);
		return file;
	}

	/** Saves a view and a sound read from the data file, and empties the universe. */
	private static File saveSound(File data, int loop, boolean enable) throws IOException
	{
		ViewProxy.createInstance().attachToRoot();
		final SoundProxy sound = BackgroundSoundProxy.createInstance();
		// Given the full path, the sound is expected to report just the file's name from
		// getFileName.
		sound.readSoundData(data.getPath());
		sound.setLoop(loop);
		sound.setEnabled(enable);
		sound.attachToRoot();
		final File file = File.createTempFile("sound", ".j3d");
		file.deleteOnExit();
		Universe.saveUniverseAsFile(file);
		Universe.deleteUniverse(false);
		return file;
	}

	private static SoundProxy loadedSound()
	{
		// Returns the first root that is a sound proxy, skipping the view saved alongside it.
		for(NodeProxy proxy : Universe.getRootProxies())
		{
			if(proxy instanceof SoundProxy)
				return (SoundProxy)proxy;
		}
		throw new AssertionError("no sound loaded");
	}

	/** Opens the scene in a player window, so that its view runs, and returns its sound. */
	private SoundProxy play(File scene) throws Exception
	{
		// The window is built on the event thread before loading, so player exists when the scene
		// arrives.
		SwingUtilities.invokeAndWait(() -> player = new J3DWBPlayer());
		Universe.loadUniverseAsFile(scene);
		return loadedSound();
	}

	@Test
	public void loadedLoopingSoundPlaysInThePlayerThroughTheStandInSoundCard() throws Exception
	{
		// If J3DWB_SOUND_FILE is unset, getenv returns null and new File throws
		// NullPointerException.
		final File out = new File(System.getenv("J3DWB_SOUND_FILE"));
		final File scene = saveSound(makeWav(), Sound.INFINITE_LOOPS, true);
		// The length before playing, so only bytes written during this run are counted.
		final long before = out.length();
		// The player runs as a program of its own, as a user starts it: the audio device that this
		// program made while saving can't help it.
		playerProcess = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
			"--add-exports", "java.desktop/sun.awt=ALL-UNNAMED", "-cp", System.getProperty("java.class.path"),
			J3DWBPlayer.class.getName(), "-open", scene.getPath()).redirectErrorStream(true)
			.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();

		// Three seconds of the stand-in's 176400 bytes a second from a quarter-second clip: the loop
		// setting is kept.
		final long wanted = before + 3 * 176400;
		// Polls every 100 ms for up to 30 seconds until 529200 new bytes have appeared.
		final long end = System.currentTimeMillis() + 30000;
		while(out.length() < wanted && System.currentTimeMillis() < end)
			Thread.sleep(100);
		assertTrue("the sound plays on: " + (out.length() - before) + " bytes", out.length() >= wanted);

		// Reads exactly those 529200 bytes from the old end of the file, so earlier output is
		// ignored.
		final byte[] played = new byte[(int)(wanted - before)];
		try(RandomAccessFile raw = new RandomAccessFile(out, "r"))
		{
			raw.seek(before);
			raw.readFully(played);
		}
		int peak = 0;
		// Byte pairs are read as signed little-endian 16-bit samples: the low byte is masked to
		// 0..255 and the high byte keeps its sign through the shift.
		for(int i = 0; i + 1 < played.length; i += 2)
			peak = Math.max(peak, Math.abs((short)((played[i] & 0xff) | (played[i + 1] << 8))));
		assertTrue("what is played is not silent: peak " + peak, peak > 5000);
	}

	@Test
	public void bytesAndFileNameSurviveSaveAndLoadAndACloneHasItsOwnCopy() throws Exception
	{
		final File wav = makeWav();
		final byte[] bytes = Files.readAllBytes(wav.toPath());
		// The sound loops twice and is enabled; it is saved, the universe is emptied, and the
		// scene is loaded again.
		Universe.loadUniverseAsFile(saveSound(wav, 2, true));
		final SoundProxy loaded = loadedSound();
		assertEquals(wav.getName(), loaded.getFileName());

		// The sound is detached first, so the clone is made from a proxy that is no longer in the
		// scene.
		loaded.detach(false, false);
		final SoundProxy clone = (SoundProxy)loaded.copy();
		assertEquals(wav.getName(), clone.getFileName());
		final MediaContainer mine = loaded.getJ3DNode().getSoundData();
		final MediaContainer its = clone.getJ3DNode().getSoundData();
		assertNotSame(mine, its);
		// Each container's user data is expected to be its own proxy, for the original as for the
		// clone.
		assertSame("the original keeps its link for loadFailed", loaded, mine.getUserData());
		assertSame(clone, its.getUserData());
		// Both containers must yield the whole WAV file, header included.
		assertArrayEquals(bytes, mine.getInputStream().readAllBytes());
		assertArrayEquals(bytes, its.getInputStream().readAllBytes());
	}

	@Test
	public void unreadableDataEndsInLoadFailedAndEnablingIsRefused() throws Exception
	{
		final File junk = File.createTempFile("junk", ".wav");
		junk.deleteOnExit();
		// 4096 zero bytes, which are not a valid audio file.
		Files.write(junk.toPath(), new byte[4096]);
		// Saved without looping and disabled, then opened in an in-process player window, where
		// the failure is reported some time after loading.
		final SoundProxy sound = play(saveSound(junk, 0, false));

		final long end = System.currentTimeMillis() + 10000;
		while(!logged(Level.SEVERE, "failed to load") && System.currentTimeMillis() < end)
			Thread.sleep(100);
		assertTrue("the error is reported", logged(Level.SEVERE, "failed to load"));
		// After the failure the file name is empty and the container no longer points back at the
		// proxy.
		assertEquals("", sound.getFileName());
		assertNull(sound.getJ3DNode().getSoundData().getUserData());

		// Enabling after the failure must be refused, with a warning logged.
		sound.setEnabled(true);
		assertFalse("a sound without data is not enabled", sound.isEnabled() || sound.getJ3DNode().getEnable());
		assertTrue(logged(Level.WARNING, "Cannot enable this sound"));
	}

	@Test
	public void aMissingFileChangesNothing() throws Exception
	{
		final File wav = makeWav();
		final SoundProxy sound = BackgroundSoundProxy.createInstance();
		sound.readSoundData(wav.getPath());
		// Reading a missing second file must leave the first file's name and bytes in place.
		sound.readSoundData(new File(wav.getParent(), "missing-" + wav.getName()).getPath());
		assertEquals(wav.getName(), sound.getFileName());
		assertArrayEquals(Files.readAllBytes(wav.toPath()), sound.getJ3DNode().getSoundData().getInputStream().readAllBytes());
	}

	@Test
	public void aSoundWithoutDataIsClonedSavedAndLoaded() throws Exception
	{
		final SoundProxy sound = BackgroundSoundProxy.createInstance();
		// A copy of a sound with no data has no data either.
		assertNull(((SoundProxy)sound.copy()).getJ3DNode().getSoundData());
		sound.attachToRoot();
		final File file = File.createTempFile("silent", ".j3d");
		file.deleteOnExit();
		Universe.saveUniverseAsFile(file);
		Universe.deleteUniverse(false);
		Universe.loadUniverseAsFile(file);
		// After saving and loading without data, the file name reads back as empty.
		assertEquals("", loadedSound().getFileName());
	}

	private boolean logged(Level level, String text)
	{
		for(LogRecord record : log.records)
		{
			// Compares the level by identity and looks for the text in the raw, unformatted
			// message.
			if(record.getLevel() == level && record.getMessage().contains(text))
				return true;
		}
		return false;
	}
}
