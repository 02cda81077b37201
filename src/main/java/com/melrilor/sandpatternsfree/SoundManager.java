/*
 * Plays short effects through a SoundPool, and an ambient loop and background music through
 * MediaPlayers, with playback gated by the "sound_on" or "music_on" setting. getInstance builds
 * the single instance and runs init, which starts loading each raw effect; SoundLoadListener marks
 * handles loaded, and play calls skip any that are not loaded yet. Music is a random library track
 * that currentTrack remembers, so playMusic resumes it until stopMusic clears it.
 */
package com.melrilor.sandpatternsfree;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;

public class SoundManager
{

	private static SoundManager instance;

	/**
	 * Raw resources loaded into the pool by init; each becomes a key in sounds.
	 */
	private int[] soundResIds = { R.raw.bubble_pop };

	private SoundPool soundPool;

	/**
	 * Maps each raw resource id to its handle; filled by init and read by the play and stop
	 * methods and the load listener.
	 */
	HashMap<Integer, SoundHandle> sounds;

	private MediaPlayer musicPlayer;

	private Random random;

	private String currentTrack;

	final private int maxStreams = 5;

	private MediaPlayer ambientPlayer;

	private SoundManager()
	{
	}

	private MediaPlayer getMusicPlayer()
	{
		if (musicPlayer == null)
		{
			musicPlayer = new MediaPlayer();
		}
		return musicPlayer;
	}

	public void playSound(int soundId)
	{
		playSoundWithLoop(soundId, false);
	}

	public void playSoundWithLoop(int soundId, boolean loop)
	{
		// Keys are raw resource ids, not pool sample ids; an unknown id or a sample that is still
		// loading plays nothing.
		SoundHandle soundHandle = sounds.get(soundId);

		if (soundHandle != null)
		{
			if (soundHandle.loaded)
			{
				if (SettingsStore.getInstance().getBool("sound_on", true))
				{
					AudioManager mgr = (AudioManager) App.getInstance().getSystemService(Context.AUDIO_SERVICE);
					int streamVolume = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
					int maxVolume = mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
					// Scales the effect to the music stream's own volume, e.g. 6 of 15 gives 0.4
					// for both channels.
					float streamVolumePercent = (float) streamVolume / maxVolume;
					int loopStream = 0;
					if (loop)
					{
						loopStream = -1;
					}

					// The stream id is kept so stopSound can stop this play; a later play
					// overwrites it.
					soundHandle.streamId = soundPool.play(soundHandle.soundId, streamVolumePercent,
							streamVolumePercent,
							1, loopStream, 1f);
				}
			}
		}
	}

	public void playTrack(String track, boolean loop)
	{
		if (track == null)
		{
			return;
		}

		if (!SettingsStore.getInstance().getBool("music_on", false))
		{
			return;
		}

		MediaPlayer player = getMusicPlayer();

		try
		{
			// reset returns a used player to idle so a new data source can be set; prepare loads
			// it synchronously before start.
			player.reset();
			player.setDataSource(track);
			player.prepare();
			// Set once loaded, so a track that fails to load is not resumed later.
			currentTrack = track;
			player.setLooping(loop);
			player.start();
		}

		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void playMusic(boolean loop)
	{
		if (!SettingsStore.getInstance().getBool("music_on", false))
		{
			return;
		}

		// Resumes a remembered track rather than choosing a new one; with none remembered, the
		// random pick may be null, which playTrack ignores.
		if (musicPlayer == null || !musicPlayer.isPlaying())
		{
			if (currentTrack != null)
			{
				resumeMusic();
			}
			else
			{
				playTrack(pickRandomTrack(), loop);
			}
		}
	}

	@SuppressLint("UseSparseArrays")
	public void init()
	{
		if (instance != null)
		{
			return;
		}

		App context = App.getInstance();

		random = new Random();

		soundPool = new SoundPool(maxStreams, AudioManager.STREAM_MUSIC, 0);
		sounds = new HashMap<>();
		// Registered before loading starts, so no completion is missed.
		soundPool.setOnLoadCompleteListener(new SoundLoadListener(this));

		for (int c = 0; c < soundResIds.length; c++)
		{
			// load returns the pool's sample id at once; loading finishes later and is reported to
			// the listener.
			int soundId = soundPool.load(context, soundResIds[c], 1);

			SoundHandle handle = new SoundHandle(soundId);

			sounds.put(soundResIds[c], handle);
		}
	}

	public void stopSound(int soundId)
	{
		SoundHandle soundData = sounds.get(soundId);

		// Zero means no stream is recorded; resetting it to zero makes a second stop do nothing.
		if (soundData.streamId != 0)
		{
			soundPool.stop(soundData.streamId);
			soundData.streamId = 0;
		}
	}

	public void playAmbient()
	{
		boolean ambientSoundOn = SettingsStore.getInstance().getBool("sound_on", true);
		if (!ambientSoundOn)
			return;

		Context context = App.getInstance();
		ambientPlayer = MediaPlayer.create(context, R.raw.rising_bubbles);
		ambientPlayer.setLooping(true);
		ambientPlayer.start();
	}

	public void stopAmbient()
	{
		if (ambientPlayer != null)
		{
			try
			{
				ambientPlayer.stop();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			try
			{
				ambientPlayer.release();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		ambientPlayer = null;
	}

	public void playBubblePop()
	{
		playSound(R.raw.bubble_pop);
	}

	public void release()
	{
		Iterator<Integer> iterator = sounds.keySet().iterator();
		while (iterator.hasNext())
		{
			int soundResId = iterator.next();

			stopSound(soundResId);
		}

		stopAmbient();
	}

	public static SoundManager getInstance()
	{
		if (instance == null)
		{
			// init runs before instance is assigned, so its guard lets this first call load the
			// sounds.
			SoundManager soundManager = new SoundManager();

			soundManager.init();

			instance = soundManager;
		}

		return instance;
	}

	public void resumeMusic()
	{
		if (currentTrack == null)
		{
			return;
		}

		if (!SettingsStore.getInstance().getBool("music_on", false))
		{
			return;
		}

		try
		{
			MediaPlayer player = getMusicPlayer();

			player.start();
		}

		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void stopMusic()
	{
		if (musicPlayer != null)
		{
			try
			{
				musicPlayer.stop();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			try
			{
				musicPlayer.release();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		// Clearing both makes the next playMusic build a new player and pick a new track.
		currentTrack = null;
		musicPlayer = null;

	}

	public String pickRandomTrack()
	{
		ContentResolver resolver = App.getInstance().getContentResolver();
		// The limit clause rides on the sort order, asking for at most 100 music files, the oldest
		// or newest by modification time at random.
		String sortBy = MediaStore.Audio.Media.DATE_MODIFIED + (random.nextBoolean() ? " ASC " : " DESC ")
				+ " limit 100 ";

		String query = "is_music != 0";

		String[] projection = { "_data" };

		Cursor cursor = null;

		ArrayList<String> files = new ArrayList<>();

		try
		{
			cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, query, null, sortBy);

			while (cursor != null && cursor.moveToNext())
			{
				files.add(cursor.getString(cursor.getColumnIndex("_data")));
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}

		int count = files.size();

		String track = null;

		if (count > 0)
		{
			int trackPosition = random.nextInt(count);
			track = files.get(trackPosition);
		}

		return track;
	}
}
