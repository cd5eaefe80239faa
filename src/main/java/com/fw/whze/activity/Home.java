/*
 * Builds a list of screens from the entries table, dropping UserInfo unless the stored login type
 * is 0, and opens the screen that is tapped. Creating the activity starts the Alert service. The
 * device name is reloaded on every resume. The back key asks for confirmation before it stops
 * Alert and kills the whole process.
 */
package com.fw.whze.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fw.gps.util.AppSettings;
import com.fw.whze.R;
import com.fw.whze.service.Alert;

import java.util.ArrayList;
import java.util.List;

/**
 * Tab 0 of Main and the screen after a plate sign-in: shows the current device and opens the
 * screens that nothing else starts.
 */
public class Home extends Activity {

	/** The screens Home opens: {label, activity}, one line each. */
	private static final Object[][] entries = {
		{ R.string.device_message, DeviceMessage.class },
		{ R.string.tracking, DeviceTracking.class },
		{ R.string.history, DeviceHistory.class },
		{ R.string.geofence, DeviceZone.class },
		{ R.string.mileage_count, MileageCount.class },
		{ R.string.parking, Parking.class },
		{ R.string.navigation, Navigation.class },
		{ R.string.offline_map, OfflineMap.class },
		{ R.string.userinfo, UserInfo.class },
		{ R.string.change_password, Password.class },
		{ R.string.alarm_set, AlarmSet.class },
		{ R.string.deviceinfo, DeviceInfo.class },
		{ R.string.setting, Setting.class },
		{ R.string.working_mode, WorkingMode.class },
		{ R.string.sms_devices, SMSDeviceList.class },
		{ R.string.sms_password, SMSPassword.class },
	};

	private TextView deviceText;
	private ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.home);

		deviceText = (TextView) findViewById(R.id.textView_device);

		// account info belongs to an account sign-in (login type 0)
		final List<Object[]> shown = new ArrayList<Object[]>();
		List<String> labels = new ArrayList<String>();
		for (Object[] entry : entries) {
			// Only the UserInfo row depends on the login type; every other row is kept, in table
			// order.
			if (entry[1] != UserInfo.class || AppSettings.getInstance(this).getLoginType() == 0) {
				shown.add(entry);
				labels.add(getString((Integer) entry[0]));
			}
		}
		listView = (ListView) findViewById(R.id.listView);
		// labels and shown are filled in the same loop, so one list position indexes both.
		listView.setAdapter(new ArrayAdapter<String>(this, R.layout.home_item, labels));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent();
				// Looks up shown, not entries: with login type 1 UserInfo is gone, so position 8
				// opens Password, which is at index 9 in entries.
				intent.setClass(Home.this, (Class<?>) shown.get(position)[1]);
				startActivity(intent);
			}
		});

		// Alert polls for new warnings while the app runs
		Intent alertIntent = new Intent(this, Alert.class);
		// From Android 8.0 on, the platform refuses to start a service from the background, so
		// startForegroundService is used there; the platform then expects the service to call
		// startForeground soon after.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			startForegroundService(alertIntent);
		} else {
			startService(alertIntent);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// DeviceList may have changed the current device
		deviceText.setText(AppSettings.getInstance(this).getDeviceName());
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			showExitDialog();
			return true;
		}
		// Swallows repeated back events from a held key, so holding back never finishes the
		// activity; other keys get the default handling.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	protected void showExitDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.sure_to_exit);
		builder.setTitle(R.string.notice);
		builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				stopService(new Intent(Home.this, Alert.class));
				// Kills the process instead of finishing the activity, which ends every activity
				// with it; Alert has already been stopped by then.
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
}
