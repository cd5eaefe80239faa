/*
 * Shows the alarm preferences as checkboxes, sends them to a web service and stores them locally
 * only when the server accepts them. onCreate fills the boxes from the stored dash-separated flag
 * string and three separate alert settings. A master alert box switches its two sub-options on or
 * off through onCheckedChanged. saveSettings posts the flags as "SetWarn", and onResult,
 * registered as the client's listener, writes the same flags back to AppSettings on success.
 */
package com.fw.whze.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.fw.gps.util.AppSettings;
import com.fw.gps.util.WebServiceClient;
import com.fw.whze.R;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AlarmSet extends Activity implements CompoundButton.OnCheckedChangeListener,WebServiceClient.ResultListener  {

	/**
	 * The three alert boxes are set in onCreate after the other boxes and are the only ones with a
	 * change listener.
	 */
	CheckBox vibrationCheck,offlineCheck,alertCheck,alertSoundCheck,alertVibrationCheck;
	CheckBox sosCheck,lowPowerCheck,disPowerCheck,zoneInCheck,zoneOutCheck,expireCheck;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.alarmset);
		findViewById(R.id.button_back).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});
		findViewById(R.id.button_save).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						saveSettings();
					}
				});
		vibrationCheck=(CheckBox)findViewById(R.id.checkBox_alarmVibration);
		offlineCheck=(CheckBox)findViewById(R.id.checkBox_alarmOffline);
		sosCheck=(CheckBox)findViewById(R.id.checkBox_alarmSOS);
		lowPowerCheck=(CheckBox)findViewById(R.id.checkBox_alarmLowPower);
		disPowerCheck=(CheckBox)findViewById(R.id.checkBox_alarmDisPower);
		zoneInCheck=(CheckBox)findViewById(R.id.checkBox_alarmZoneIn);
		zoneOutCheck=(CheckBox)findViewById(R.id.checkBox_alarmZoneOut);
		expireCheck=(CheckBox)findViewById(R.id.checkBox_alarmExpire);
		// The stored string must hold at least 11 integer fields or the lookups below throw.
		// Positions 0 to 2 are skipped here because the alert boxes load from their own settings.
		String str[]=AppSettings.getInstance(this).getWarnStr().split("-");
		sosCheck.setChecked(Integer.parseInt(str[3])==1);
		offlineCheck.setChecked(Integer.parseInt(str[4])==1);
		lowPowerCheck.setChecked(Integer.parseInt(str[5])==1);
		zoneInCheck.setChecked(Integer.parseInt(str[6])==1);
		zoneOutCheck.setChecked(Integer.parseInt(str[7])==1);
		disPowerCheck.setChecked(Integer.parseInt(str[8])==1);
		expireCheck.setChecked(Integer.parseInt(str[9])==1);
		vibrationCheck.setChecked(Integer.parseInt(str[10])==1);
		alertCheck=(CheckBox)findViewById(R.id.checkBox_alarmAlert);
		alertSoundCheck=(CheckBox)findViewById(R.id.checkBox_alertSound);
		alertVibrationCheck=(CheckBox)findViewById(R.id.checkBox_alertVibration);
		// These three flags come from separate settings, not from the stored string.
		alertCheck.setChecked(AppSettings.getInstance(this).isAlertEnabled());
		alertSoundCheck.setChecked(AppSettings.getInstance(this).isAlertSoundEnabled());
		alertVibrationCheck.setChecked(AppSettings.getInstance(this).isAlertVibrationEnabled());
		// Applies the same master-off rule as onCheckedChanged once to the loaded state.
		if(!alertCheck.isChecked()){
			alertSoundCheck.setChecked(false);
			alertVibrationCheck.setChecked(false);
			alertSoundCheck.setEnabled(false);
			alertVibrationCheck.setEnabled(false);
		}
		// Listeners are attached only after the initial setChecked calls, so loading the screen
		// does not run onCheckedChanged.
		alertCheck.setOnCheckedChangeListener(this);
		alertSoundCheck.setOnCheckedChangeListener(this);
		alertVibrationCheck.setOnCheckedChangeListener(this);
	}
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if(!alertCheck.isChecked()){
			alertSoundCheck.setChecked(false);
			alertVibrationCheck.setChecked(false);
			alertSoundCheck.setEnabled(false);
			alertVibrationCheck.setEnabled(false);
		}
		else{
			alertSoundCheck.setEnabled(true);
			alertVibrationCheck.setEnabled(true);
		}

	}
	/**
	 * The request is sent without waiting, and the server reply comes back through onResult
	 * because this activity is added as the listener.
	 */
	private void saveSettings() {
		WebServiceClient webServiceClient = new WebServiceClient(this,
				1, (String) getResources()
						.getText(R.string.loading), "SetWarn");
		final HashMap<String, Object> property = new HashMap<String, Object>();
		// A type id of 0 sends the user id. Any other type sends the device id.
		if (AppSettings.getInstance(this).getLoginType() == 0) {
			property.put("ID", AppSettings.getInstance(this).getUserId());
		} else {
			property.put("ID", AppSettings.getInstance(this).getDeviceId());
		}
		property.put("TypeID", AppSettings.getInstance(this).getLoginType());
		// Eleven "1"/"0" flags joined by dashes, in the order onCreate reads them. For example,
		// only the master alert and SOS checked gives "1-0-0-1-0-0-0-0-0-0-0".
		property.put("WarnStr", (alertCheck.isChecked()?"1":"0")+"-"+(alertSoundCheck.isChecked()?"1":"0")+"-"+(alertVibrationCheck.isChecked()?"1":"0")+"-"+(sosCheck.isChecked()?"1":"0")+"-"+(offlineCheck.isChecked()?"1":"0")+"-"+(lowPowerCheck.isChecked()?"1":"0")+"-"+(zoneInCheck.isChecked()?"1":"0")+"-"+(zoneOutCheck.isChecked()?"1":"0")+"-"+(disPowerCheck.isChecked()?"1":"0")+"-"+(expireCheck.isChecked()?"1":"0")+"-"+(vibrationCheck.isChecked()?"1":"0"));
		
		webServiceClient.addListener(this);
		webServiceClient.post(property);

	}

	@Override
	public void onResult(String method, int requestCode, String result) {
		try {
            JSONObject json = new JSONObject(result);
			// A state of 0 counts as success. Any other state shows an error and leaves every
			// stored setting as it was.
			if (json.getInt("state") == 0){
				// The string is rebuilt from the checkboxes as they are when the reply arrives, in
				// the same layout as the request.
				AppSettings.getInstance(this).setWarnStr((alertCheck.isChecked()?"1":"0")+"-"+(alertSoundCheck.isChecked()?"1":"0")+"-"+(alertVibrationCheck.isChecked()?"1":"0")+"-"+(sosCheck.isChecked()?"1":"0")+"-"+(offlineCheck.isChecked()?"1":"0")+"-"+(lowPowerCheck.isChecked()?"1":"0")+"-"+(zoneInCheck.isChecked()?"1":"0")+"-"+(zoneOutCheck.isChecked()?"1":"0")+"-"+(disPowerCheck.isChecked()?"1":"0")+"-"+(expireCheck.isChecked()?"1":"0")+"-"+(vibrationCheck.isChecked()?"1":"0"));
				// The menu flags are four characters with inverted bits, where a checked box
				// writes "0", and the last two characters are always "11". For example, with
				// vibration checked and offline unchecked it becomes "0111".
				AppSettings.getInstance(this).setMenuFlags((vibrationCheck.isChecked()?"0":"1")+(offlineCheck.isChecked()?"0":"1")+"11");
				AppSettings.getInstance(this).setAlertEnabled(alertCheck.isChecked());
				AppSettings.getInstance(this).setAlertSoundEnabled(alertSoundCheck.isChecked());
				AppSettings.getInstance(this).setAlertVibrationEnabled(alertVibrationCheck.isChecked());
				Toast.makeText(this, R.string.saveSucess, 3000).show();
			}
			else
				Toast.makeText(this, R.string.getdataerror, 3000).show();
		} catch (JSONException e) {
			// A reply that is not valid JSON is only logged. No toast is shown and no settings are
			// written.
			e.printStackTrace();
		}
	}

}
