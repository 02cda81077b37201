/*
 * Robolectric tests that reach the gameplay screen as a player would: each test opens the main
 * screen, taps start and builds GameplayActivity from the intent that screen started. State is
 * read by reflection from private fields of the SandView and of the SoundManager singleton, so
 * renaming those fields breaks these tests only when they run. Tests that need motion create the
 * view's surface to start its render loop and poll conditions through Device.waitFor, each with
 * its own limit. The tap test destroys the surface again so the sprites stop moving before it taps
 * them.
 */
package com.melrilor.sandpatternsfree;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.ads.AdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The gameplay screen's jobs: sand, bubbles, taps, ads and the end of a game.
 */
@RunWith(RobolectricTestRunner.class)
public class GameplayTest {

    /**
     * Every width a bubble can have, smallest first, in steps of 4. A tap shrinks a placed bubble
     * to the entry before its own width, and a bubble at index 0 (18) pops instead.
     */
    private static final List<Integer> BUBBLE_WIDTHS = Arrays.asList(18, 22, 26, 30, 34, 38, 42, 46, 50);

    /**
     * Kept so a test can drive the later lifecycle steps (pause, stop, destroy) of the same
     * gameplay screen.
     */
    private ActivityController<GameplayActivity> controller;
    private GameplayActivity gameplay;
    private SandView view;

    @Before
    public void setUp() {
        Device.startProcess();
    }

    @After
    public void tearDown() {
        // view stays null if startGame never ran or failed early. renderThread is null once the
        // surface has been destroyed, so only a loop that a test left running is stopped here, and
        // it does not run on into the next test.
        if (view != null && view.renderThread != null) {
            Device.destroySurface(view);
        }
    }

    /**
     * Start on the main screen opens the gameplay screen.
     */
    private void startGame() {
        // setup() takes the activity through create, start and resume, so the start button is laid
        // out and can be clicked.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.start_button).performClick();
        // Built from the intent the main screen started for a result, so the gameplay screen gets
        // the same extras as after a real tap.
        controller = Robolectric.buildActivity(GameplayActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup();
        gameplay = controller.get();
        view = Device.sandView(gameplay);
    }

    /**
     * grid, sprites and fallingGrains are private to SandView. These names must match its fields,
     * or getField fails at run time.
     */
    private SandSimulation grid() {
        return ReflectionHelpers.getField(view, "grid");
    }

    private List<BitmapBounds> sprites() {
        return ReflectionHelpers.getField(view, "sprites");
    }

    private List<FallingGrain> fallingGrains() {
        return ReflectionHelpers.getField(view, "fallingGrains");
    }

    private static MediaPlayer soundManagerPlayer(String name) {
        return ReflectionHelpers.getField(SoundManager.getInstance(), name);
    }

    /**
     * The level of column 0, taken as the sand line in view pixels. Bubbles are compared with it
     * in y, where smaller is higher, and it is divided by the grid's y scale to reach a grid row.
     */
    private int sandLevel() {
        return grid().getColumnLevels()[0];
    }

    @Test
    public void gameplayScreenHoldsSandBubblesAndAdBanner() {
        startGame();
        assertEquals(470, view.getWidth());
        assertEquals(320, view.getHeight());

        int[] pixels = grid().getGridPixels();
        // Alpha 255 in the first pixel and 0 in the last: sand fills the top-left corner and the
        // bottom row starts empty.
        assertEquals(255, Color.alpha(pixels[0]));
        assertEquals(0, Color.alpha(pixels[pixels.length - 1]));

        assertTrue(sprites().size() > 5);
        for (BitmapBounds bubble : sprites()) {
            // Each bubble starts at a listed width, wholly inside the view across, with its top at
            // the view's bottom edge, below the visible area.
            assertTrue(BUBBLE_WIDTHS.contains(bubble.bitmap.getWidth()));
            assertTrue(bubble.originX >= 0 && bubble.originX + bubble.getRight() <= view.getWidth());
            assertEquals(view.getHeight(), bubble.originY);
        }

        View ad = Device.adView(gameplay);
        assertTrue(ad instanceof AdView);
        assertEquals(0, ad.getTop());
        // RelativeLayout stores a set boolean rule as a non-zero value and an absent one as 0, so
        // this checks that the banner is pinned to the top.
        assertTrue(((RelativeLayout.LayoutParams) ad.getLayoutParams()).getRules()[RelativeLayout.ALIGN_PARENT_TOP] != 0);
    }

    @Test
    public void gameLoopRaisesBubblesThenDrainsSandBetweenThem() throws Exception {
        startGame();
        // Creating the surface starts the render loop, and the waits below poll while it runs.
        Device.createSurface(view);
        Device.waitFor("ambient sound plays while bubbles rise", 10, () -> {
            MediaPlayer ambient = soundManagerPlayer("ambientPlayer");
            return ambient != null && ambient.isPlaying();
        });
        // isRunning turns true when the sand starts to move. By then the rising phase is over, so
        // the ambient player field is null, the banner shows and grains fall.
        Device.waitFor("bubbles reach the sand", 30, () -> grid().isRunning());

        assertNull(soundManagerPlayer("ambientPlayer"));
        assertEquals(View.VISIBLE, Device.adView(gameplay).getVisibility());
        assertFalse(fallingGrains().isEmpty());
        // Every bubble's top has reached the sand line or risen above it.
        for (BitmapBounds bubble : sprites()) {
            assertTrue(bubble.originY <= sandLevel());
        }

        // Index of the first pixel two grid rows below the sand line. For example, if sandLevel
        // were 100 and the y scale 2, the row is 100/2 + 2 = 52, and the index is 52 times the
        // grid width.
        int belowSand = (int) (sandLevel() / grid().getScaleY() + 2) * grid().getGridWidth();
        // Any pixel from that index on with some alpha means sand has passed below the bubbles.
        Device.waitFor("sand drains below the bubbles", 30, () -> {
            int[] pixels = grid().getGridPixels();
            for (int i = belowSand; i < pixels.length; i++) {
                if (Color.alpha(pixels[i]) > 0) {
                    return true;
                }
            }
            return false;
        });
        Device.waitFor("a bubble drifts up into the emptied space", 60, () -> {
            for (BitmapBounds bubble : sprites()) {
                // originY below sandLevel minus the bubble's height puts the bubble's lower edge
                // above the sand line, in the space the sand has left.
                if (!bubble.locked && bubble.originY < sandLevel() - bubble.bitmap.getHeight()) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void tapsShrinkPlacedBubblesAndPopRisingOnes() throws Exception {
        startGame();
        // notifyResourceLoaded fires the pool's load-complete callback for the pop sound, which
        // ShadowSoundPool does not do by itself, so the sound counts as loaded.
        SoundPool pool = ReflectionHelpers.getField(SoundManager.getInstance(), "soundPool");
        ShadowSoundPool sounds = shadowOf(pool);
        sounds.notifyResourceLoaded(R.raw.bubble_pop, true);
        Device.createSurface(view);
        Device.waitFor("a bubble rises above the sand's lower edge", 90, () -> risingIndex() >= 0);
        // With the surface destroyed the loop stops, so the sprites hold still while they are
        // tapped.
        Device.destroySurface(view);

        // A rising bubble above the sand pops
        int pops = sounds.getResourcePlaybacks(R.raw.bubble_pop).size();
        BitmapBounds bubble = sprites().get(risingIndex());
        tapCentre(bubble);
        assertTrue(bubble.locked);
        // pops counts the pop playbacks so far, and each tap must add exactly one.
        assertEquals(++pops, sounds.getResourcePlaybacks(R.raw.bubble_pop).size());

        // A placed bubble shrinks step by step, keeping its right edge, until the smallest pops
        int placed = -1;
        for (int i = 0; i < sprites().size(); i++) {
            BitmapBounds candidate = sprites().get(i);
            // Placed bubbles are those neither locked nor dirty. The widest is picked, keeping the
            // first of equal widths, so the loop below runs the most steps.
            if (!candidate.locked && !candidate.dirty && (placed < 0
                    || candidate.bitmap.getWidth() > sprites().get(placed).bitmap.getWidth())) {
                placed = i;
            }
        }
        bubble = sprites().get(placed);
        // The right edge that every shrink must keep.
        int rightEdge = bubble.originX + bubble.getRight();
        while (bubble.bitmap.getWidth() > BUBBLE_WIDTHS.get(0)) {
            int grains = fallingGrains().size();
            tapCentre(bubble);
            // The shrunk bubble replaces the old one at the same index in sprites.
            BitmapBounds smaller = sprites().get(placed);
            int index = BUBBLE_WIDTHS.indexOf(bubble.bitmap.getWidth());
            assertEquals((int) BUBBLE_WIDTHS.get(index - 1), smaller.bitmap.getWidth());
            assertEquals(rightEdge, smaller.originX + smaller.getRight());
            assertEquals(++pops, sounds.getResourcePlaybacks(R.raw.bubble_pop).size());
            // Each tap appends one falling grain, found at the old list size, for the strip freed
            // on the left. If getRight matches the bitmap width, shrinking from 50 to 46 frees a
            // strip 4 wide at the old left edge.
            FallingGrain grain = fallingGrains().get(grains);
            assertEquals(bubble.originX, grain.x);
            assertEquals(bubble.getRight() - smaller.getRight(), grain.width);
            bubble = smaller;
        }
        // At the smallest width a tap pops the bubble, which locks it, instead of shrinking it.
        tapCentre(bubble);
        assertTrue(bubble.locked);
        assertEquals(++pops, sounds.getResourcePlaybacks(R.raw.bubble_pop).size());
    }

    private void tapCentre(BitmapBounds bubble) {
        // getRight and getBottom serve as the bubble's width and height here, so this taps its
        // centre in view coordinates.
        Device.tap(view, bubble.originX + bubble.getRight() / 2, bubble.originY + bubble.getBottom() / 2);
    }

    /**
     * A rising bubble that has come up into the sand, or -1.
     */
    private int risingIndex() {
        for (int i = 0; i < sprites().size(); i++) {
            BitmapBounds bubble = sprites().get(i);
            // An unlocked, dirty bubble is a rising one. Its centre must be above the sand line to
            // count.
            if (!bubble.locked && bubble.dirty
                    && bubble.originY + bubble.getBottom() / 2 < sandLevel()) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void settledSandEndsTheGameAndOpensTheSaveWindowOnce() throws Exception {
        startGame();
        Device.createSurface(view);
        Device.waitFor("the sand settles", 400, () -> grid().isSettled());
        // Taken before the wait, because the view sets renderThread to null when the loop ends.
        GameLoop loop = view.renderThread;
        Device.waitFor("the loop stops", 10, () -> !loop.isAlive());
        // Runs the tasks waiting on the main looper, so work posted there at the game's end is
        // done before the checks below.
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(view.renderThread);
        assertNull(soundManagerPlayer("ambientPlayer"));
        assertEquals(View.INVISIBLE, Device.adView(gameplay).getVisibility());
        assertEquals(SavePatternActivity.class.getName(),
                shadowOf(gameplay).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // Once the window has been shown, Back leaves at once
        gameplay.onBackPressed();
        assertTrue(gameplay.isFinishing());
        // Null because the save request was already taken from the queue above: Back started no
        // second window.
        assertNull(shadowOf(gameplay).getNextStartedActivityForResult());
    }

    @Test
    public void adViewHearsThatNoAdWasReceived() {
        startGame();
        // The stubbed AdView fails every request at once, so the screen's listener has already
        // logged the failure by the end of setup.
        assertTrue(ShadowLog.getLogsForTag("GameplayActivity").stream()
                .anyMatch(log -> log.msg.equals("Ad: onFailedToReceiveAd(), error code=NETWORK_ERROR")));
    }

    @Test
    public void leavingStopsTheLoopAndTheMusic() throws Exception {
        // A track on the device and music_on stored before the game starts mean music is already
        // playing when the gameplay screen opens.
        Device.media().addTrack("/sdcard/Music/song.mp3");
        RuntimeEnvironment.getApplication().getSharedPreferences("sand_patterns", Context.MODE_PRIVATE)
                .edit().putBoolean("music_on", true).commit();
        startGame();
        MediaPlayer music = soundManagerPlayer("musicPlayer");
        assertTrue(music.isPlaying());
        Device.createSurface(view);
        GameLoop loop = view.renderThread;
        assertTrue(loop.isAlive());

        // destroySurface stops the loop before it returns, so the checks follow without a wait.
        Device.destroySurface(view);
        assertFalse(loop.isAlive());
        assertNull(view.renderThread);
        // Destroying the activity releases the music player. ShadowMediaPlayer reports END only
        // after release, and the manager's field goes back to null.
        controller.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(music).getState());
        assertNull(soundManagerPlayer("musicPlayer"));
    }
}
