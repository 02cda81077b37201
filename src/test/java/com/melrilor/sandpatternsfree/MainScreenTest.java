/*
 * Robolectric tests of the main screen's toggles and info button, checked through the stored
 * settings, the SoundManager singleton's players and the sand that a new game is built from.
 * Settings live in the sand_patterns SharedPreferences. Tests write them there before opening a
 * screen and read them back through SettingsStore with a default opposite to the expected value,
 * so a missing key fails the check. Device.media supplies music tracks and photos, and
 * Device.restartProcess separates two openings of the screen within one test.
 */
package com.melrilor.sandpatternsfree;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.widget.ToggleButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen's jobs: the info screen and the sound, music and photo toggles.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Before
    public void setUp() {
        Device.startProcess();
    }

    private static MainActivity openMain() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static boolean checked(MainActivity main, int id) {
        return ((ToggleButton) main.findViewById(id)).isChecked();
    }

    /**
     * musicPlayer is a private SoundManager field. It is null when no track was found or after
     * music was switched off.
     */
    private static MediaPlayer musicPlayer() {
        return ReflectionHelpers.getField(SoundManager.getInstance(), "musicPlayer");
    }

    @Test
    public void mainScreenShowsStoredSettingsAndStartsMusicWhenOn() {
        MainActivity main = openMain();
        // With nothing stored, sound starts on, music and photo start off, and no music player is
        // made.
        assertTrue(checked(main, R.id.sound_button));
        assertFalse(checked(main, R.id.music_button));
        assertFalse(checked(main, R.id.photo_button));
        assertNull(musicPlayer());

        Device.restartProcess();
        Device.media().addTrack("/sdcard/Music/theme.mp3");
        // Settings written straight into the preferences before the screen opens are what the
        // toggles show, and they are what starts the music.
        RuntimeEnvironment.getApplication().getSharedPreferences("sand_patterns", Context.MODE_PRIVATE)
                .edit().putBoolean("music_on", true).putBoolean("sound_on", false).commit();
        main = openMain();
        assertFalse(checked(main, R.id.sound_button));
        assertTrue(checked(main, R.id.music_button));
        assertTrue(musicPlayer().isPlaying());
    }

    @Test
    public void infoButtonOpensInfoScreenAndOkClosesIt() {
        MainActivity main = openMain();
        main.findViewById(R.id.info_button).performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(InfoActivity.class.getName(), opened.getComponent().getClassName());

        InfoActivity info = Robolectric.buildActivity(InfoActivity.class, opened).setup().get();
        info.findViewById(R.id.ok_button).performClick();
        assertTrue(info.isFinishing());
    }

    @Test
    public void soundTogglePopsWhenSwitchedOnAndSilencesPopsWhenOff() {
        MainActivity main = openMain();
        SoundPool pool = ReflectionHelpers.getField(SoundManager.getInstance(), "soundPool");
        ShadowSoundPool shadowPool = shadowOf(pool);
        // Fires the pool's load-complete callback for the pop, as in the gameplay tests, so the
        // sound counts as loaded.
        shadowPool.notifyResourceLoaded(R.raw.bubble_pop, true);

        // The toggle starts on, so the first click turns sound off, and a pop asked for afterwards
        // plays nothing.
        main.findViewById(R.id.sound_button).performClick();
        // The default is true, so the check fails unless false was actually stored.
        assertFalse(SettingsStore.getInstance().getBool("sound_on", true));
        SoundManager.getInstance().playBubblePop();
        assertFalse(shadowPool.wasResourcePlayed(R.raw.bubble_pop));

        main.findViewById(R.id.sound_button).performClick();
        assertTrue(SettingsStore.getInstance().getBool("sound_on", false));
        // Switching sound back on plays a pop by itself, with no call to playBubblePop.
        assertTrue(shadowPool.wasResourcePlayed(R.raw.bubble_pop));
    }

    @Test
    public void musicTogglePlaysADeviceTrackAndStopsIt() {
        MainActivity main = openMain();
        // With no track on the device the setting is still stored, but no player is made.
        main.findViewById(R.id.music_button).performClick();
        assertTrue(SettingsStore.getInstance().getBool("music_on", false));
        assertNull("no music on the device: nothing plays", musicPlayer());

        // Off, then a track is added, then on again: this time a player is made for that track's
        // path.
        main.findViewById(R.id.music_button).performClick();
        Device.media().addTrack("/sdcard/Music/song.mp3");
        main.findViewById(R.id.music_button).performClick();
        MediaPlayer player = musicPlayer();
        assertTrue(player.isPlaying());
        assertEquals(DataSource.toDataSource("/sdcard/Music/song.mp3"), shadowOf(player).getDataSource());

        // Switching off releases the player (END) and clears the field.
        main.findViewById(R.id.music_button).performClick();
        assertFalse(SettingsStore.getInstance().getBool("music_on", true));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertNull(musicPlayer());
    }

    @Test
    public void photoToggleBuildsSandFromADevicePhotoButNotFromSavedPatterns() throws Exception {
        Device.MediaProvider media = Device.media();
        String prefix = RuntimeEnvironment.getApplication().getString(R.string.screenshot_name_prefix);
        // A photo named with the screenshot prefix counts as a saved pattern and is not used for
        // sand.
        media.addPhoto(prefix + "2026-01-01_10.00.00.jpg", Device.photo("saved", 200, 50, Color.RED));
        MainActivity main = openMain();
        main.findViewById(R.id.photo_button).performClick();
        assertTrue(SettingsStore.getInstance().getBool("photo_on", false));

        // Only a saved pattern on the device: the sand comes from a bundled pattern
        int sand = sandColor();
        // The colour is neither the saved pattern's red nor transparent, so the sand came from a
        // bundled pattern.
        assertNotEquals(Color.RED, sand);
        assertEquals(255, Color.alpha(sand));

        media.addPhoto("Beach", Device.photo("beach", 800, 200, Color.GREEN));
        // A photo with any other name is used, and the sand takes its green.
        assertEquals(Color.GREEN, sandColor());
        // The 800x200 photo is logged scaled to 200x50, a quarter of its size on each side.
        assertTrue(ShadowLog.getLogsForTag("SandView").stream()
                .anyMatch(log -> log.msg.endsWith("scaled bitmap size = 200x50")));
    }

    /**
     * Opens a game and gives the colour of the sand in the middle of the top row.
     */
    private static int sandColor() {
        // Built with no intent, unlike a game started from the main screen. Each call builds a new
        // game, so it reads whatever photos are on the device at that moment.
        GameplayActivity gameplay = Robolectric.buildActivity(GameplayActivity.class).setup().get();
        SandSimulation grid = ReflectionHelpers.getField(Device.sandView(gameplay), "grid");
        // The middle column of row 0 sits at index gridWidth / 2.
        return grid.getGridPixels()[grid.getGridWidth() / 2];
    }

    @Test
    public void settingsSurviveARestart() {
        MainActivity main = openMain();
        // Sound off and photo on are stored. Music is never touched, so it reads back off after
        // the restart.
        main.findViewById(R.id.sound_button).performClick();
        main.findViewById(R.id.photo_button).performClick();

        Device.restartProcess();
        main = openMain();
        assertFalse(checked(main, R.id.sound_button));
        assertFalse(checked(main, R.id.music_button));
        assertTrue(checked(main, R.id.photo_button));
    }
}
