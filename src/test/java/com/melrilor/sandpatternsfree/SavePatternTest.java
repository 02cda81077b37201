/*
 * Robolectric tests of ending a game with Back, covering the save window's OK and Cancel buttons
 * and what the main screen does with the answer. Robolectric does not pass results between
 * activities, so pressBackAndAnswer hands each one on by hand: from the save window to the
 * gameplay screen, then from the gameplay screen to the main screen. The save itself shows on the
 * main screen's side, in its content resolver and its MainActivity log. The Device.MediaScanner
 * shadow is registered for every test in the class.
 */
package com.melrilor.sandpatternsfree;

import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The save window and Back: saving the pattern to the gallery.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.MediaScanner.class)
public class SavePatternTest {

    private MainActivity main;
    /**
     * The main screen's request for the gameplay screen, kept so the game's result can be handed
     * back to it.
     */
    private ShadowActivity.IntentForResult gameRequest;
    private GameplayActivity gameplay;

    @Before
    public void setUp() {
        Device.startProcess();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.start_button).performClick();
        gameRequest = shadowOf(main).getNextStartedActivityForResult();
        gameplay = Robolectric.buildActivity(GameplayActivity.class, gameRequest.intent).setup().get();
    }

    /**
     * The app's folder under the public Pictures directory, where saved patterns go.
     */
    private static File patternFolder() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                RuntimeEnvironment.getApplication().getString(R.string.app_folder));
    }

    /**
     * Back on the gameplay screen, then the given button in the save window; the answers travel
     * back as activity results, as the system hands them on.
     */
    private void pressBackAndAnswer(int button) {
        SandView view = Device.sandView(gameplay);
        // The surface is created first so there is a running loop for Back to stop.
        Device.createSurface(view);
        gameplay.onBackPressed();
        assertNull("Back pauses the sand", view.renderThread);

        // Back starts the save window for a result, and that request's intent is used to build the
        // window.
        ShadowActivity.IntentForResult saveRequest = shadowOf(gameplay).getNextStartedActivityForResult();
        SavePatternActivity window = Robolectric.buildActivity(SavePatternActivity.class, saveRequest.intent).setup().get();
        window.findViewById(button).performClick();
        assertTrue(window.isFinishing());
        // The window's result code and data go to the gameplay screen, as the system would deliver
        // them.
        shadowOf(gameplay).receiveResult(saveRequest.intent, shadowOf(window).getResultCode(),
                shadowOf(window).getResultIntent());

        assertTrue("once answered, the gameplay screen closes", gameplay.isFinishing());
        // The game's own result then goes to the main screen, which does the saving.
        shadowOf(main).receiveResult(gameRequest.intent, shadowOf(gameplay).getResultCode(),
                shadowOf(gameplay).getResultIntent());
    }

    private static boolean nothingScanned() {
        // A scanned file is logged under MainActivity with a message starting "Scanned", so no
        // such line means no scan took place.
        return ShadowLog.getLogsForTag("MainActivity").stream().noneMatch(log -> log.msg.startsWith("Scanned"));
    }

    @Test
    public void okSavesAJpegToTheGalleryAndScansIt() throws Exception {
        pressBackAndAnswer(R.id.ok_button);

        File[] saved = patternFolder().listFiles();
        // Exactly one file is saved, named with the screenshot prefix followed by a date and time
        // in the form yyyy-MM-dd_HH.mm.ss.
        assertEquals(1, saved.length);
        String prefix = RuntimeEnvironment.getApplication().getString(R.string.screenshot_name_prefix);
        assertTrue(saved[0].getName(), saved[0].getName().matches(
                prefix + "\\d{4}-\\d{2}-\\d{2}_\\d{2}\\.\\d{2}\\.\\d{2}\\.jpg"));
        try (FileInputStream in = new FileInputStream(saved[0])) {
            // FF D8 is the JPEG start-of-image marker, so the file holds JPEG data and not just a
            // .jpg name.
            assertEquals(0xFF, in.read());
            assertEquals(0xD8, in.read());
        }

        ShadowContentResolver media = shadowOf(main.getContentResolver());
        // The file is also inserted into the media content provider under its display name.
        assertEquals(saved[0].getName(),
                media.getInsertStatements().get(0).getContentValues().getAsString("_display_name"));
        assertTrue(ShadowLog.getLogsForTag("MainActivity").stream()
                .anyMatch(log -> log.msg.equals("Scanned file: " + saved[0].getAbsolutePath())));
        assertEquals("The sand pattern has been saved to your image gallery.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedSaveShowsTheFailureAndScansNothing() throws Exception {
        // Where the folder should be, the storage holds a file: nothing can be written there
        patternFolder().getParentFile().mkdirs();
        new FileWriter(patternFolder()).close();

        pressBackAndAnswer(R.id.ok_button);

        // The failure shows as a toast, and no scan follows.
        assertEquals("Cannot save this sand pattern to your image gallery.", ShadowToast.getTextOfLatestToast());
        assertTrue(nothingScanned());
    }

    @Test
    public void backThenCancelClosesTheGameWithoutSaving() {
        pressBackAndAnswer(R.id.cancel_button);

        // Cancel writes nothing: the folder is never made, nothing is scanned and no toast shows.
        assertFalse(patternFolder().exists());
        assertTrue(nothingScanned());
        assertNull(ShadowToast.getLatestToast());
    }
}
