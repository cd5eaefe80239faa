/*
 * Hub screen for one device, received as a serialized DeviceInfo in the "device" extra. Its
 * buttons open the edit, command and send-record screens, each handed the current device and
 * started with request code 0. When a child returns RESULT_OK with a device, that object replaces
 * the field and the title is refreshed. Later launches then carry the edited values.
 */
package com.fw.whze.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.fw.gps.model.DeviceInfo;
import com.fw.whze.R;

public class SMSDevice extends Activity {
	DeviceInfo device;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.smsdeivce);
		device = (DeviceInfo)getIntent().getSerializableExtra("device");
		// Editing is switched off for devices with a positive deviceId, so only the others can be
		// changed from here.
		if(device.deviceId > 0){
			findViewById(R.id.button_Edit).setEnabled(false);
		}
		((TextView)findViewById(R.id.textView_Title)).setText(device.name);
		
		this.findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}       	
        });
		
		this.findViewById(R.id.button_Edit).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(SMSDevice.this, SMSDeviceAdd.class);
				intent.putExtra("device", device);
				SMSDevice.this.startActivityForResult(intent, 0);
			}
		});
	
		this.findViewById(R.id.button_Common).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(SMSDevice.this, SMSDeviceCommand.class);
				// The same command screen serves both command buttons; type 0 here and type 1
				// below choose which set it shows.
				intent.putExtra("type", 0);
				intent.putExtra("device", device);
				SMSDevice.this.startActivityForResult(intent, 0);
			}
		});
		
		this.findViewById(R.id.button_General).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(SMSDevice.this, SMSDeviceCommand.class);
				intent.putExtra("type", 1);
				intent.putExtra("device", device);
				SMSDevice.this.startActivityForResult(intent, 0);
			}
		});
		
		this.findViewById(R.id.button_Records).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(SMSDevice.this, SMSDeviceRecords.class);
				intent.putExtra("device", device);
				SMSDevice.this.startActivityForResult(intent, 0);
			}
		});
	}
	
	protected void onActivityResult (int requestCode, int resultCode, Intent data){
		if(requestCode == 0 && resultCode == Activity.RESULT_OK){
			// SMSDeviceAdd returns the edited device this way; reassigning the field makes the
			// later button clicks pass the edited values rather than the ones first received.
			device = (DeviceInfo)data.getSerializableExtra("device");
			((TextView)findViewById(R.id.textView_Title)).setText(device.name);
		}
	}
}
