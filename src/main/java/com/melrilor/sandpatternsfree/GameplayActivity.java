package com.melrilor.sandpatternsfree;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The gameplay screen, holding the sand view and an ad banner.
 */
public class GameplayActivity extends Activity implements AdListener {

    private static final String tag = GameplayActivity.class.getSimpleName();

    // Screen parts
    private SandView sandView;
    private AdView adView;

    // State
    private boolean savePatternShown;
    private boolean exitRequested;

    /**
     * Writes a quality-85 JPEG under Pictures/<app_folder> and registers it with the media store.
     * Returns the absolute path, which is handed back to MainActivity for scanning. IOException
     * propagates, and the caller treats any exception as a failed save.
     */
    private String saveBitmap(Bitmap bmp) throws IOException {

        // Open save directory
        String storagePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString();
        String appFolder = getResources().getString(R.string.app_folder);
        File dir = new File(storagePath + "/" + appFolder);
        // The mkdirs result is ignored. If the directory is missing, the FileOutputStream below
        // throws instead.
        dir.mkdirs();

        // Timestamp filename
        String filename = createScreenshotName();

        // Open file
        File file = new File(dir.toString(), filename);
        OutputStream fOut = new FileOutputStream(file);

        // Save file, closing it even if writing throws
        try {
            bmp.compress(Bitmap.CompressFormat.JPEG, 85, fOut);
            fOut.flush();
        } finally {
            fOut.close();
        }

        // Add it to the media
        String pathString = file.getAbsolutePath();
        // Registers the picture so it shows in the image gallery.
        MediaStore.Images.Media.insertImage(getContentResolver(), pathString, filename, filename);

        // Done
        Log.d(tag, pathString);
        return pathString;

    }

    /**
     * The sand view is added first, so the ad view, added later, draws over it.
     */
    private void buildLayout() {

        // Create relative layout programmatically
        RelativeLayout mainLayout = new RelativeLayout(this);

        // Add the sand view
        sandView = new SandView(this);
        mainLayout.addView(sandView);

        // Add the ad
        adView = createAdView();
        mainLayout.addView(adView);

        // Load ads into the ad view
        AdRequest adRequest = new AdRequest();
        adRequest.addTestDevice(AdRequest.TEST_EMULATOR);
        adView.loadAd(adRequest);

        // Show it all up
        setContentView(mainLayout);
        Log.d(tag, "View of type 'GameplayScreen' added");

    }

    @SuppressLint("NewApi")
    private AdView createAdView() {

        // Create the ad view
        AdView adView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");

        // Configure layout parameters
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Pins the banner to the top edge, overlapping the sand view.
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        adView.setLayoutParams(params);
        adView.setAdListener(this);

        return adView;

    }

    private String createScreenshotName() {

        // Names have one-second precision. Two saves in the same second get the same name, and the
        // second write replaces the first file.
        DateFormat dateFormat =
                new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss");
        Date date = new Date();
        String time = dateFormat.format(date);
        String prefix = getResources().getString(R.string.screenshot_name_prefix);
        String filename = prefix + time + ".jpg";

        return filename;

    }

    /**
     * Display the save pattern window.
     */
    public void launchSavePattern() {

        // Set flag
        savePatternShown = true;

        // Open the window
        Intent i = new Intent(this, SavePatternActivity.class);
        // Request code 1 must match the check in onActivityResult.
        startActivityForResult(i, 1);

    }

    @Override
    public void onDismissScreen(Ad ad) {
        Log.d(tag, "Ad: onDismissScreen()");
    }

    @Override
    public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode) {
        Log.d(tag, "Ad: onFailedToReceiveAd(), error code=" + errorCode.toString());
    }

    /**
     * Show or hide the ad layer.
     *
     * @param visible Whether the layer should be visible
     */
    public void setAdVisible(boolean visible) {

        // Show or hide ad
        if (adView != null) {
            // INVISIBLE keeps the banner's layout space, where GONE would release it.
            int visibility = visible ? View.VISIBLE : View.INVISIBLE;
            adView.setVisibility(visibility);
        }

    }

    @Override
    public void onLeaveApplication(Ad ad) {
        Log.d(tag, "Ad: onLeaveApplication()");
    }

    @Override
    public void onPresentScreen(Ad ad) {
        Log.d(tag, "Ad: onPresentScreen()");
    }

    @Override
    public void onReceiveAd(Ad ad) {
        Log.d(tag, "Ad: onReceiveAd()");
    }

    /**
     * Always sets a result carrying both extras, as empty strings when nothing was saved.
     * MainActivity uses the empty values to skip scanning and the toast.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Declare information we'll pass back to parent
        String patternPath = "";
        String toastMessage = "";

        // Check for save
        if (requestCode == 1 && resultCode == RESULT_OK) {

            // Capture screenshot
            Bitmap bmp = null;

            // The finally block recycles the bitmap whether the save succeeded or threw.
            try {

                // Create bitmap to save
                bmp = sandView.renderToBitmap();

                // Save the screenshot to image gallery
                patternPath = saveBitmap(bmp);

                // Show a success message
                toastMessage = "The sand pattern has been saved to your image gallery.";
                Log.d(tag, toastMessage);

            } catch (Exception e) {

                // Show a failure message
                toastMessage = "Cannot save this sand pattern to your image gallery.";
                Log.d(tag, toastMessage);
                e.printStackTrace();

            } finally {

                // Recycle save bitmap
                if (bmp != null) {
                    bmp.recycle();
                }

            }

        }

        // Pass back results to parent
        Intent i = new Intent();
        i.putExtra("pattern_path", patternPath);
        i.putExtra("toast_message", toastMessage);
        setResult(RESULT_OK, i);

        // Check if we were exiting at the time
        if (exitRequested) {
            super.onBackPressed();
        }

    }

    /**
     * The first back press pauses the sand and offers to save. Once the save window has been
     * shown, back exits directly.
     */
    @Override
    public void onBackPressed() {

        // Flag that we want to exit
        exitRequested = true;

        // Offer to save the pattern before leaving
        if (!savePatternShown) {
            sandView.pause();
            launchSavePattern();
        } else {
            super.onBackPressed();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Initialize activity
        super.onCreate(savedInstanceState);

        // Set full screen flag
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // requestWindowFeature must come before setContentView, which buildLayout calls.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Build the layout
        buildLayout();

        // Control music volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Fire background music
        SoundManager.getInstance().playMusic(true);

    }

    @Override
    protected void onDestroy() {

        // Write a message for tired eyes
        Log.d(tag, "Destroying...");

        // Release stuff
        sandView = null;
        // Releases the ad view before dropping the reference. The null check covers a destroy
        // without a built layout.
        if (adView != null) {
            adView.removeAllViews();
            adView.destroy();
            adView = null;
        }

        // Stop music
        SoundManager.getInstance().stopMusic();

        // Destroy activity
        super.onDestroy();

    }

    @Override
    protected void onStop() {

        // Log and stop
        Log.d(tag, "Stopping...");
        super.onStop();

    }

}
