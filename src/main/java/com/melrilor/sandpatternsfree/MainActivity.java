package com.melrilor.sandpatternsfree;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;
import android.widget.ToggleButton;

/**
 * Main screen of game.
 */
public class MainActivity extends Activity {

	static final String tag = MainActivity.class.getSimpleName();

	/**
	 * The saved file only reaches media listings once scanned. MediaScanListener receives
	 * completion.
	 */
	private void scanPatternFile(String patternPath) {

		// Scan
		MediaScannerConnection.scanFile(this, new String[] {patternPath}, null, new MediaScanListener(this));

	}

	private void setupButtons() {

		// Start button
		Button b = (Button)findViewById(R.id.start_button);
		b.setOnClickListener(new StartClickListener(this));

		// Info button
		b = (Button)findViewById(R.id.info_button);
		b.setOnClickListener(new InfoClickListener(this));

		// Sound toggle
		ToggleButton t = (ToggleButton)findViewById(R.id.sound_button);
		// Defaults when nothing is stored: sound on, music off, photo off.
		t.setChecked(SettingsStore.getInstance().getBool("sound_on", true));
		t.setOnCheckedChangeListener(new SoundCheckListener(this));

		// Music toggle
		t = (ToggleButton)findViewById(R.id.music_button);
		t.setChecked(SettingsStore.getInstance().getBool("music_on", false));
		t.setOnCheckedChangeListener(new MusicCheckListener(this));

		// Photo toggle
		t = (ToggleButton)findViewById(R.id.photo_button);
		t.setChecked(SettingsStore.getInstance().getBool("photo_on", false));
		t.setOnCheckedChangeListener(new PhotoCheckListener(this));

	}

	/**
	 * Opens the information screen.
	 */
	final void openInfo() {

		Intent i = new Intent(this, InfoActivity.class);
		startActivity(i);

	}

	/**
	 * Opens the game play screen.
	 */
	final void openGameplay() {

		// Open gameplay screen
		Intent i = new Intent(this, GameplayActivity.class);
		// Request code 1 is matched in onActivityResult.
		startActivityForResult(i, 1);

	}

	/**
	 * data is null when gameplay finishes without setting a result. GameplayActivity otherwise
	 * always sends both extras, with empty strings meaning nothing to do.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Receive intent
		if (requestCode == 1 && data != null) {

			Bundle extras = data.getExtras();

			if (extras != null) {

				// Check if pattern physically saved
				String patternPath = extras.getString("pattern_path");
				// An empty path means no file was written, for example when the save was declined
				// or failed.
				if (patternPath != null && !patternPath.equals("")) {
					scanPatternFile(patternPath);
				}

				// Check if there's a message to show the user
				String message = extras.getString("toast_message");
				// The message is present on both success and failure, so a failed save still shows
				// a toast.
				if (message != null && !message.equals("")) {
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				}

			}

		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Create everything
		super.onCreate(savedInstanceState);

		// Activate full screen
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Must precede setContentView, or the window feature request fails.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Create layout
		setContentView(R.layout.activity_main);

		// Setup buttons
		setupButtons();

		// Control music volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Play theme
		SoundManager.getInstance().playMusic(true);

	}

	@Override
	protected void onDestroy() {

		// Write a message for tired eyes
		Log.d(tag, "Destroying...");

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
