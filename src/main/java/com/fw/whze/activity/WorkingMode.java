/*
 * Loads the current device's details and lets the user open SMSDeviceCommand on its working-mode
 * page, sending either over HTTP or by SMS. GetDeviceDetail is posted on creation, and onResult
 * builds the DeviceInfo from a reply with state 0. The two buttons then put the same device object
 * into the intent, after setting sendtype to 1 for HTTP or 0 for SMS. A reply with any other state
 * shows the data error toast, and the device stays null.
 */
package com.fw.whze.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Toast;

import com.fw.gps.model.DeviceInfo;
import com.fw.gps.util.AppSettings;
import com.fw.gps.util.WebServiceClient;
import com.fw.whze.R;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class WorkingMode extends Activity implements WebServiceClient.ResultListener{
	
	/**
	 * Filled by the GetDeviceDetail reply; until it arrives both command buttons show the data
	 * error when tapped.
	 */
	private DeviceInfo device;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.working_mode);
		this.findViewById(R.id.button_back).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				WorkingMode.this.finish();
			}
		});
		this.findViewById(R.id.button_other_command_http).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				if(device == null){
					Toast.makeText(WorkingMode.this, R.string.getdataerror, 3000).show();
					return;
				}
				// The sendtype value is written on the shared device object before it goes into
				// the intent, so each tap sets it again.
				device.sendtype = 1;
				Intent intent = new Intent();
				intent.setClass(WorkingMode.this, SMSDeviceCommand.class);
				// Type 2 opens the working-mode page of the command screen.
				intent.putExtra("type", 2);
				intent.putExtra("device", device);
				WorkingMode.this.startActivity(intent);
			}
		});
		
		this.findViewById(R.id.button_other_command_sms).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// SMS sending needs the device's phone number, so an empty number is rejected
				// before SMSDeviceCommand is opened.
				if(device == null){
					Toast.makeText(WorkingMode.this, R.string.getdataerror, 3000).show();
				}else if(device.mobile.length() == 0){
					Toast.makeText(WorkingMode.this, R.string.Phone_Number_Null, 3000).show();
				}else{
					device.sendtype = 0;
					Intent intent = new Intent();
					intent.setClass(WorkingMode.this, SMSDeviceCommand.class);
					// The SMS path passes the same type 2 as the HTTP path; only sendtype differs.
					intent.putExtra("type", 2);
					intent.putExtra("device", device);
					WorkingMode.this.startActivity(intent);
				}
			}
		});
		
		// Flag 100 matches the device-detail flag used in SettingRecord, but onResult here ignores
		// the flag because this is the screen's only request.
		WebServiceClient client = new WebServiceClient(this, 100, (String)getResources().getText(R.string.loading), "GetDeviceDetail");
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("DeviceID", AppSettings.getInstance(this).getDeviceId());
		data.put("TimeZones", AppSettings.getInstance(this).getTimeZone());
		client.addListener(this);
		client.post(data);
	}

	@Override
	public void onResult(String arg0, int arg1, String arg2) {
		try {
			JSONObject json = new JSONObject(arg2);
			int state = json.getInt("state");
			if(state == 0){
				// The model arrives as a string and is parsed to an int for the type mapping; the
				// raw string is still stored in device.model.
				int modelCode = Integer.parseInt(json.getString("model"));
				device = new DeviceInfo();
				// Same device types as in SettingRecord: models 71, 72 and 123 map to 2, 3 and 4.
				device.devicetype = modelCode == 71 ? 2 : modelCode == 72 ? 3 : modelCode == 123 ? 4 : 1;
				device.name = json.getString("name");
				device.model = json.getString("model");
				device.mobile = json.getString("phone");
				device.imei = json.getString("sn");
				// If any field is missing, the JSONException leaves device half-filled but
				// non-null, so the buttons will still open the command screen.
				device.deviceId = Integer.parseInt(json.getString("id"));
			}else{
				Toast.makeText(WorkingMode.this, R.string.getdataerror, 3000).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
