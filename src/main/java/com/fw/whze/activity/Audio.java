/*
 * Shows the audio layout titled with the stored device name and closes when the back button is
 * tapped; settings are read once, in onCreate.
 */
package com.fw.whze.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;

import com.fw.gps.util.AppSettings;
import com.fw.whze.R;

/**
 * Long audio of the current device, opened from the Setting menu.
 */
public class Audio extends Activity {
	private TextView titleTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because Android rejects window features requested after
		// the content is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.audio);
		titleTextView = (TextView)this.findViewById(R.id.textView_Title);
		// getDeviceName returns null when no device was chosen, which leaves the title empty.
		titleTextView.setText(AppSettings.getInstance(this).getDeviceName());
		this.findViewById(R.id.button_back).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Audio.this.finish();
			}
		});
	}
}
