package com.melrilor.sandpatternsfree;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

/**
 * Save confirmation window.
 */
public class SavePatternActivity extends Activity {

	private void setupButtons() {

		// OK button
		Button b = (Button)findViewById(R.id.ok_button);
		// GameplayActivity checks only the result code from this window, saving only on RESULT_OK.
		b.setOnClickListener(new SaveOkClickListener(this));

		// Cancel button
		b = (Button)findViewById(R.id.cancel_button);
		b.setOnClickListener(new SaveCancelClickListener(this));

	}

	/**
	 * Finish this window and return to caller with a given result code.
	 *
	 * @param resultCode The result code to send with intent
	 */
	final void finishWithResult(int resultCode) {

		// The returned intent carries no extras; only resultCode matters to the caller.
		Intent i = new Intent();
		setResult(resultCode, i);
		finish();

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Create everything
		super.onCreate(savedInstanceState);

		// Create layout
		setContentView(R.layout.activity_save_pattern);

		// Setup buttons
		setupButtons();

	}

}
