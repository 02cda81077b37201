/*
 * Shows the information screen from its layout and hands its OK button to an InfoCloseListener
 * built with this activity.
 */
package com.melrilor.sandpatternsfree;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;

public class InfoActivity extends Activity {

	private void setupOkButton() {
		Button b = (Button)findViewById(R.id.ok_button);
		b.setOnClickListener(new InfoCloseListener(this));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info);
		// Must follow setContentView, because findViewById only finds views in the inflated
		// layout.
		setupOkButton();
	}

}
