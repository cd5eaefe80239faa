/*
 * Form for adding a device or editing one stored locally through DeviceDao. With no "device" extra
 * it creates a new record. With one, it prefills the fields and locks the IMEI. On confirm it then
 * updates name, number and type and returns the edited device as RESULT_OK. The confirm handler is
 * registered before the field lookups below, which works because it only reads them when clicked.
 */
package com.fw.whze.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.db.DeviceDao;
import com.fw.gps.model.DeviceInfo;
import com.fw.whze.R;

import java.util.ArrayList;

public class SMSDeviceAdd extends Activity {
	EditText deviceName;
	EditText imei;
	EditText phoneNumber;
	Spinner deviceType;
	DeviceDao deviceStore;
	DeviceInfo device;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.smsdevicenew);
		deviceStore = new DeviceDao(this);
		
		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}       	
        });
		
		this.findViewById(R.id.button_Confirm).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(deviceName.getText().toString().trim().length() == 0){
					Toast.makeText(SMSDeviceAdd.this, R.string.Device_name_cannot_be_empty, 3000).show();
					return;
				}
				if(imei.getText().toString().trim().length() == 0){
					Toast.makeText(SMSDeviceAdd.this, R.string.IMEI_code_cannot_be_empty, 3000).show();
					return;
				}
				if(phoneNumber.getText().toString().trim().length() == 0){
					Toast.makeText(SMSDeviceAdd.this, R.string.SIM_No_cannot_be_empty, 3000).show();
					return;
				}
				// Position 0 is the "Device_Type" prompt entry, so a saved type is always 1 to 4,
				// following the spinner order of person, car, OBD and long standby.
				if(deviceType.getSelectedItemPosition() == 0){
					Toast.makeText(SMSDeviceAdd.this, R.string.Please_select_the_device_type, 3000).show();
					return;
				}
				if(device == null){
					// IMEI is the duplicate key: a new device whose IMEI is already stored is
					// refused.
					if(deviceStore.hasDevice(imei.getText().toString().trim())){
						Toast.makeText(SMSDeviceAdd.this, R.string.The_device_is_exists, 3000).show();
						return;
					}
					// A new local DeviceInfo is built here; the device field stays null in this
					// branch, so adding finishes without setting a result.
					DeviceInfo device = new DeviceInfo(deviceName.getText().toString().trim(), imei.getText().toString().trim(), 
							phoneNumber.getText().toString().trim(), deviceType.getSelectedItemPosition());
	
					ArrayList<DeviceInfo> devices = new ArrayList<DeviceInfo>();
					devices.add(device);
					// insertDevices takes a list, so the single device is wrapped in one.
					deviceStore.insertDevices(devices);
				}else{
					// The IMEI is not copied back because its field is disabled in edit mode; it
					// stays the record's identity.
					device.name = deviceName.getText().toString().trim();
					device.mobile = phoneNumber.getText().toString().trim();
					device.devicetype = deviceType.getSelectedItemPosition();
					deviceStore.updateDevice(device);
					Intent intent = new Intent();
					intent.putExtra("device", device);
					// SMSDevice reads this device back in onActivityResult to refresh its title.
					SMSDeviceAdd.this.setResult(RESULT_OK, intent);
				}
				SMSDeviceAdd.this.finish();
			}       	
        });
		
		deviceName = (EditText) findViewById(R.id.editText_DeviceName);
		imei = (EditText) findViewById(R.id.editText_IMEICode);
		phoneNumber = (EditText) findViewById(R.id.editText_PhoneNumber);
		deviceType = (Spinner) findViewById(R.id.spinner_DeviceType);
		
		// The order of this array defines the stored devicetype numbers, so reordering entries
		// changes what existing records mean.
		String[] contents = {getResources().getString(R.string.Device_Type), getResources().getString(R.string.Person), getResources().getString(R.string.Car), "OBD", getResources().getString(R.string.long_standby_time)};
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, contents);
		deviceType.setAdapter(adapter);	
		
		device = (DeviceInfo)getIntent().getSerializableExtra("device");
		if(device != null){
			((TextView)findViewById(R.id.textView_Title)).setText(getResources().getString(R.string.Edit_Device));
			deviceName.setText(device.name);
			imei.setText(device.imei);
			imei.setEnabled(false);
			phoneNumber.setText(device.mobile);
			// Restoring the selection relies on the saved devicetype being a valid spinner
			// position.
			deviceType.setSelection(device.devicetype);
		}
	}
}
