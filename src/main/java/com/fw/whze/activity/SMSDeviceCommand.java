/*
 * Shows the commands that can be sent to one tracker and sends the chosen one, either as a text
 * message to the device's phone number or through a web service. onCreate fills two lookup maps
 * keyed by a command key, one for the visible label and one for the web command type. It then
 * picks which keys to list from the intent's "type" extra and the device's devicetype, sendtype
 * and model. A tap opens a per-key dialog in showCommandDialog, which builds the payload and hands
 * it to sendCommand. Web sends return through onResult, which polls for the device's answer under
 * an overall timer; SMS sends return through two SMSReceiver broadcasts, and a successful one is
 * stored through SendDao.
 */
package com.fw.whze.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.SmsManager;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.fw.gps.db.SendDao;
import com.fw.gps.model.DeviceInfo;
import com.fw.gps.model.SendRecord;
import com.fw.gps.util.AppSettings;
import com.fw.gps.util.WebServiceClient;
import com.fw.whze.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every list position is an index into commandKeys. The same index is kept in selectedIndex and
 * read again when an SMS send is recorded, so commandKeys must not change while a send is pending.
 */
public class SMSDeviceCommand extends Activity implements WebServiceClient.ResultListener
{

	/**
	 * Order matters here: both maps are filled before the key lists, the key lists before the
	 * adapter that reads them, and the removal step after every branch has added its keys.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because Android refuses a window feature request once
		// content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.smsdevicelist);

		// History store for SMS commands; SMSReceiver writes one record each time the radio
		// reports a send as successful.
		historyStore = new SendDao(this);
		
		commandKeys = new ArrayList<String>();
		commandTitles = new HashMap<String, String>();
		commandCodes = new HashMap<String, String>();
		
		// Labels for the time zone list. The chosen label text itself is sent, not its index, so
		// index 20 sends "8" and index 0 sends "-12".
		timeZoneNames = new String[]{
				"-12",
				"-11",
				"-10",
				"-9",
				"-8",
				"-7",
				"-6",
				"-5",
				"-4",
				"-3",
				"-2",
				"-1",
				"0",
				"1",
				"2",
				"3",
				"4",
				"5",
				"6",
				"7",
				"8",
				"9",
				"10",
				"11",
				"12"
		};
		
		// Order matters: the language dialog sends index plus 1, so English sends 1 and Chinese
		// sends 2.
		languageNames = new String[]{
				getResources().getString(R.string.English),
				getResources().getString(R.string.Chinese)
		};
		
		// The list index is sent as the mode value, 0 for the first entry and 1 for the second.
		modeNames = new String[]{
				getResources().getString(R.string.SMS_Mode),
				getResources().getString(R.string.GPRS_Mode)
		};
		
		// Indexes 0 to 3 of this array are sent as the alarm type for the "sos%@" key, so the
		// order of these labels fixes the numbers the device receives.
		typeNames = new String[]{
				getResources().getString(R.string.Close),
				getResources().getString(R.string.SMS),
				getResources().getString(R.string.Call),
				getResources().getString(R.string.First_SMS_and_then_call)
		};
		
		// Every branch below reads device, so the caller has to supply a DeviceInfo under the
		// "device" extra.
		device = (DeviceInfo)this.getIntent().getSerializableExtra("device");
		
		// putTitle maps a command key to its visible label. The key doubles as the SMS text or its
		// prefix, so "adm" and "adm%@," are separate entries even though they share one web code
		// further down.
		putTitle(R.string.Set_Master_number, "adm");
		putTitle(R.string.Delete_Master_number, "adm%@,");
		
		putTitle(R.string.Set_SOS_number, "sos,");
		putTitle(R.string.Delete_SOS_number, "sos,,");
		putTitle(R.string.Search_SOS_number, "SOS");
		
		putTitle(R.string.Revise_password, "pwd");
		
		putTitle(R.string.reg, "pw,");
		
		putTitle(R.string.close_door, "DC");
		putTitle(R.string.open_door, "DO");
		
		putTitle(R.string.ARM, "111");
		putTitle(R.string.DimARM, "000");
		
		putTitle(R.string.Oil_on, "666");
		putTitle(R.string.Oil_off, "555");
		putTitle(R.string.Set_APN, "apn");
		putTitle(R.string.Set_Auto_ARM_after_open_and_rest_10_mins, "auto1");
		putTitle(R.string.Auto_DisARM_after_closed_and_rest_10_mins, "auto0");
		
		putTitle(R.string.Start_engine_cut_ARM_by_external_power, "pwr1");
		putTitle(R.string.Close_engine_cut_ARM_by_external_power, "pwr0");
		
		// Several keys here differ only by a trailing digit or comma, for example "move" and
		// "move0"; each still needs its own title because the list shows titles by exact key.
		putTitle(R.string.Shake_alarm_timespan, "tim");
		putTitle(R.string.Shake_alarm, "vib");
		putTitle(R.string.SOS_alarm, "sos%@");
		putTitle(R.string.Set_Move_Alarm, "move");
		putTitle(R.string.Disable_Move_Alarm, "move0");
		putTitle(R.string.Set_OverSpeed_alarm, "spd");
		putTitle(R.string.Disable_OverSpeed_alarm, "spd0");
		putTitle(R.string.SMS_GPRS_mode, "gprs");
		
		// These four positioning keys have titles but no entry in commandCodes, so on the web path
		// they have no mapped command type.
		putTitle(R.string.Real_time_location_query, "123");
		putTitle(R.string.Lat_lon_positioning_and_web_links, "where");
		putTitle(R.string.Set_auto_continuous_positioningSMS_mode, "t");
		putTitle(R.string.Disable_auto_continuous_positioningSMS_mode, "notn");
		
		putTitle(R.string.Set_GEO_Fence, "stockade");
		putTitle(R.string.Delete_GEO_Fence, "nostockade");
		putTitle(R.string.Listen_and_talk, "222");
		putTitle(R.string.Server_setting, "DOMAIN");
		
		putTitle(R.string.Restart, "RST");
		putTitle(R.string.Restore_factory_settings, "format");
		putTitle(R.string.Language, "LAG");
		putTitle(R.string.Timezone, "time");
		putTitle(R.string.Set_Sleep_mode, "SLP");
		putTitle(R.string.Disable_sleep, "SLP,");
		putTitle(R.string.Set_shake_alarm_times, "almcall");
		
		putTitle(R.string.Set_monitor_mode, "201");
		putTitle(R.string.Set_positioning_mode, "301");
		putTitle(R.string.Check_Current_Status, "STATUS");
		putTitle(R.string.Check_network_parameter, "PARAM1");
		putTitle(R.string.Check_other_parameter, "PARAM2");
		
		putTitle(R.string.Auto_ARM_time, "acclt");
		putTitle(R.string.Auto_DisARM_time, "accrt");
		
		putTitle(R.string.Move_upload_frequency, "run");
		putTitle(R.string.Rest_upload_frequency, "stop");
		
		putTitle(R.string.ACC_ON, "accon");
		putTitle(R.string.ACC_OFF, "accoff");
		
		putTitle(R.string.GPS_work_hours, "gpswh");
		putTitle(R.string.GPS_on, "gpson");
		putTitle(R.string.GPS_off, "gpsoff");
		putTitle(R.string.upload_interval, "uploadi");
		putTitle(R.string.timing_upload, "timingup");
		
		putTitle(R.string.Sleep_Model, "sleep");
		putTitle(R.string.vibration_sensitivity, "vibxyz");
		
		// putCommandCode maps the same keys to web-service command types, code first and key
		// second. A "|" inside a code carries a fixed parameter that the confirm-only dialog
		// splits off, so "S7110|0" becomes type S7110 with parameter 0.
		putCommandCode("S7101", "adm");
		putCommandCode("S7101", "adm%@,");
		putCommandCode("S7102", "sos,");
		// Two bars with nothing after them: String.split drops trailing empty strings, so this
		// code ends up as type S7102 with an empty parameter.
		putCommandCode("S7102||", "sos,,");
		putCommandCode("S7103", "pwd");
		
		putCommandCode("SCF0", "111");
		putCommandCode("SCF1", "000");
		putCommandCode("S200", "666");
		putCommandCode("S201", "555");
		
		putCommandCode("S7106111", "auto1");
		putCommandCode("S7106000", "auto0");
		
		putCommandCode("S7107111", "pwr1");
		putCommandCode("S7107000", "pwr0");
		
		putCommandCode("S7108", "tim");
		putCommandCode("S7109", "vib");
		putCommandCode("S7109SOS", "sos%@");
		
		
		putCommandCode("S7110", "move");
		putCommandCode("S7110|0", "move0");
		
		putCommandCode("S7111", "spd");
		putCommandCode("S7111|0", "spd0");
		
		putCommandCode("S7112", "gprs");
		
		putCommandCode("S21", "stockade");
		// Splits into type S21 with the parameter "---".
		putCommandCode("S21|---", "nostockade");
		putCommandCode("R8", "222");
	
		putCommandCode("R1", "RST");
		putCommandCode("S7113", "format");
		putCommandCode("S7114", "LAG");
		putCommandCode("S7115", "time");
		
		// Same web code as "SLP,"; the two keys differ only in the parameter their dialogs build.
		putCommandCode("S7116", "SLP");
		putCommandCode("S7116", "SLP,");
		putCommandCode("S71171", "201");
		putCommandCode("S71170", "301");
		putCommandCode("S7118", "PARAM1");
		putCommandCode("S7119", "PARAM2");
		
		putCommandCode("S7120", "acclt");
		putCommandCode("S7121", "accrt");
		
		putCommandCode("S7122", "run");
		putCommandCode("S7123", "stop");
		
		putCommandCode("S7124", "accon");
		putCommandCode("S7125", "accoff");
		
		putCommandCode("330S711", "gpswh");
		putCommandCode("330S712", "gpson");
		putCommandCode("330S713", "gpsoff");
		
		putCommandCode("330S714", "uploadi");
		putCommandCode("330S715", "timingup");
		
		// The sleep dialog appends SJXM or ZDXM to this code, giving S71SJXM or S71ZDXM as the
		// command type.
		putCommandCode("S71", "sleep");
		putCommandCode("S71ZDLMD", "vibxyz");
		
		// getIntExtra falls back to 0, so a missing "type" extra behaves like the first screen.
		// Values 0, 1 and 2 pick the title; any other value leaves the title from the layout and
		// the command list empty.
		if (this.getIntent().getIntExtra("type", 0) == 0) {
			((TextView)this.findViewById(R.id.textView_Title)).setText(this.getResources().getString(R.string.Common));
		} else if (this.getIntent().getIntExtra("type", 0) == 1) {
			((TextView)this.findViewById(R.id.textView_Title)).setText(this.getResources().getString(R.string.General));
		} else if (this.getIntent().getIntExtra("type", 0) == 2) {
			((TextView)this.findViewById(R.id.textView_Title)).setText(R.string.working_mode);
			// The new-command button is hidden on the working-mode screen only.
			this.findViewById(R.id.button_new).setVisibility(View.GONE);
		}
		
		// From here commandKeys is built, and its order is the on-screen order. Each branch picks
		// first by devicetype 1 to 4 and then by sendtype, where 1 takes the web-service list and
		// any other value takes the SMS list.
		if (this.getIntent().getIntExtra("type", 0) == 0) {
			if (device.devicetype == 1) {
				
				if (device.sendtype == 1) {
					String[] command = {
							"adm", "adm%@,", "sos,", "sos,,",
							"move", "move0", "spd", "spd0", 
							"run"
					};
					for (String code : command) {
						commandKeys.add(code);
					}
				} else {
					// The SMS list adds the query keys "SOS", "123" and "where" and the two sleep
					// keys "SLP" and "SLP,".
					String[] command = {
							"adm", "adm%@,", "sos,", "sos,,", "SOS",
							"move", "move0", "spd", "spd0", "123", "where",
							"SLP", "SLP,",
							"run" };
					
					for (String code : command) {
						commandKeys.add(code);
					}
				}
				
				// When present, model must be a decimal integer string, since Integer.parseInt
				// throws NumberFormatException otherwise. A null model adds neither optional key.
				if (device.model != null) {
					int model = Integer.parseInt(device.model);
					
					// These ten models get the "sleep" key.
					if (model == 114 ||
							model == 63 ||
							model == 124 ||
							model == 125 ||
							model == 113 ||
							model == 111 ||
							model == 110 ||
							model == 103 ||
							model == 102 ||
							model == 122) {
						commandKeys.add("sleep");
					}
					
					// The same ten models plus 65, 62 and 71 get the vibration-sensitivity key, so
					// a model found only in this second group, such as 62, shows "vibxyz" without
					// "sleep".
					if (model == 114 ||
							model == 63 ||
							model == 124 ||
							model == 125 ||
							model == 113 ||
							model == 111 ||
							model == 110 ||
							model == 103 ||
							model == 102 ||
							model == 122 ||
							model == 65 ||
							model == 62 ||
							model == 71) {
						commandKeys.add("vibxyz");
					}
				}
				
				// HashMap.put replaces the title registered earlier for "run", so only this device
				// type shows it as upload_frequency; the key and its web code stay the same.
				putTitle(R.string.upload_frequency, "run");
				
			} else if (device.devicetype == 2) {
				
				// Device type 2 adds the arm, disarm, oil and vibration keys and offers both "run"
				// and "stop".
				if (device.sendtype == 1) {
					String[] command = {
							"adm", "adm%@,", "SOS", "sos,", "sos,,",
							"111", "000", "666", "555", "vib",
							"move", "move0",
							"run", "stop"
					};
					
					for (String code : command) {
						commandKeys.add(code);
					}
				} else {
					String[] command = {
							"adm", "adm%@,", "SOS", "sos,", "sos,,",
							"123", "where",
							"111", "000", "666", "555", "vib",
							"move", "move0",
							"run", "stop",
							"SLP", "SLP,"
					};
					
					for (String code : command) {
						commandKeys.add(code);
					}
				}
				
			} else if (device.devicetype == 3) {
				
				// Both branches for device type 3 hold the same keys in the same order; the web
				// branch then loses "SOS", "123" and "where" at the removal step below.
				if (device.sendtype == 1) {
					String[] command = {
							"adm", "adm%@,", "sos,", "sos,,", "SOS",
							"111", "000", "666", "555", "vib", "move", "move0",
							"spd", "spd0", "123", "where", "stockade", "nostockade",
							"run", "stop", "accon", "accoff",
							"DC", "DO",
					};
					
					for (String code : command) {
						commandKeys.add(code);
					}
				} else {
					String[] command = {
							"adm", "adm%@,", "sos,", "sos,,",
							"SOS",
							"111", "000", "666", "555", "vib", "move", "move0",
							"spd", "spd0", "123", "where", "stockade", "nostockade",
							"run", "stop", "accon", "accoff",
							"DC", "DO",
					};
					
					for (String code : command) {
						commandKeys.add(code);
					}
				}
				
			} else if (device.devicetype == 4) {
				
				// Device type 4 lists the same keys for both send types; its GPS keys are the ones
				// whose SMS form is built as "dw" text in showCommandDialog.
				if (device.sendtype == 1) {
					String[] command = {
							"adm", "adm%@,",
							"gpswh", "gpson", "gpsoff", "uploadi", "timingup", "format",
					};
					
					for (String code : command) {
						commandKeys.add(code);
					}
				} else {
					String[] command = {
							"adm", "adm%@,",
							"gpswh", "gpson", "gpsoff", "uploadi", "timingup", "format",
					};
					
					for (String code : command) {
						commandKeys.add(code);
					}
				}
				
			}
		} else if (this.getIntent().getIntExtra("type", 0) == 1) {
			// Settings screen (type 1): passwords, alarms, language, time zone, restart and
			// parameter queries, chosen again by device type and send type.
			if (device.devicetype == 1) {
				
				if (device.sendtype == 1) {
					String[] command = { 
							"pwd", "sos%@", "222", "RST", "format",
							"LAG", "time", "201", "301"
					};
					
					for (String code : command) {
						commandKeys.add(code);
					}
				} else {
					// The SMS list adds "apn", "gprs", the continuous-positioning pair "t" and
					// "notn", and the two parameter queries.
					String[] command = { "pwd", "apn", "sos%@", "gprs", "t", "notn",
							"222", "RST", "format",
							"LAG", "time", "201", "301",
							"PARAM1", "PARAM2"
					};
					
					for (String code : command) {
						commandKeys.add(code);
					}
				}
			} else if (device.devicetype == 2) {
				if (device.sendtype == 1) {
					String[] command = {
							"sos%@", "auto1", "auto0", "pwr1", "pwr0",
							"spd", "spd0", "tim", "222",
							"LAG", "time", "RST", "format"
					};
					
					for (String code : command) {
						commandKeys.add(code);
					}
				} else {
					String[] command = {
							"apn", "sos%@", "auto1", "auto0", "pwr1", "pwr0",
							"spd", "spd0", "tim", "222",
							"LAG", "time", "RST", "format", "PARAM1", "PARAM2"
					};
					
					for (String code : command) {
						commandKeys.add(code);
					}
				}
				
				
			} else if (device.devicetype == 3) {
				// Device type 3 uses one list whatever the sendtype; with sendtype 1 the removal
				// step below drops "gprs", "almcall" and "STATUS" from it.
				String[] command = {
						"pwd",
						"auto1", "auto0", "pwr1", "pwr0",
						"tim", "sos%@", "gprs", "222", "RST", "format",
						"LAG", "time", "almcall",
						"201", "301", "STATUS", "PARAM1", "PARAM2", "acclt", "accrt",
				};
				
				for (String code : command) {
					commandKeys.add(code);
				}
				
			} else if (device.devicetype == 4) {
				if (device.sendtype == 1) {
					String[] command = {
							"adm", "adm%@,",
							"gpswh", "gpson", "gpsoff", "uploadi", "timingup", "format",
					};
					
					for (String code : command) {
						commandKeys.add(code);
					}
				} else {
					String[] command = {
							"adm", "adm%@,",
							"gpswh", "gpson", "gpsoff", "uploadi", "timingup", "format",
					};
					
					for (String code : command) {
						commandKeys.add(code);
					}
				}
				
			}
			
		} else if (this.getIntent().getIntExtra("type", 0) == 2) {
			// Working-mode screen (type 2): only the upload-frequency keys, and only for sendtype
			// 1, apart from "sleep", which depends on the model alone.
			if (device.devicetype == 1) {
				if (device.sendtype == 1) {
					String[] command = {
							"run",
					};
					
					for (String code : command) {
						commandKeys.add(code);
					}
				}
				
				
				// Unlike the first screen, the working-mode screen adds only "sleep" for these
				// models and never offers "vibxyz".
				if (device.model != null) {
					int model = Integer.parseInt(device.model);
					
					if (model == 114 ||
							model == 63 ||
							model == 124 ||
							model == 125 ||
							model == 113 ||
							model == 111 ||
							model == 110 ||
							model == 103 ||
							model == 102 ||
							model == 122) {
						commandKeys.add("sleep");
					}
				}
				
			} else if (device.devicetype == 2) {
				
				if (device.sendtype == 1) {
					String[] command = {
							"run", "stop"
					};
					
					for (String code : command) {
						commandKeys.add(code);
					}
				}
			} else if (device.devicetype == 3) {
				if (device.sendtype == 1) {
					String[] command = {
							"run", "stop"
					};
					
					for (String code : command) {
						commandKeys.add(code);
					}
				}
			} else if (device.devicetype == 4) {
				if (device.sendtype == 1) {
					String[] command = {};
					
					for (String code : command) {
						commandKeys.add(code);
					}
				}
			}

		}
		
		
		// Runs after every branch: for device types 2 and 3 with sendtype 1 these keys are taken
		// out of whatever list was built. List.remove(Object) removes the first match only and
		// does nothing for a key that is not present.
		if (device.devicetype != 1 && device.devicetype != 4 &&
				device.sendtype == 1) {
			String[] command = {
					"SOS", "123", "where", "t", "notn", "DOMAIN", "almcall", "STATUS", "gprs",
			};
			
			for (String code : command) {
				commandKeys.remove(code);
			}
		}
		
		// The back button only finishes the screen; both receivers are released in onDestroy.
		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				SMSDeviceCommand.this.finish();
			}
		});
		
		// The adapter reads commandKeys and commandTitles directly, so both must be complete
		// before the list is attached.
		listView = (ListView) findViewById(R.id.listView);
		// 生成Adapter添加到ListView中
		adapter = new CommandAdapter(this);

		listView.setAdapter(adapter);

		// 背景颜色
		listView.setCacheColorHint(0);
		listView.setTextFilterEnabled(true);
		// The tapped position is stored before the dialog opens because SMSReceiver later records
		// commandKeys.get(selectedIndex) as the command that was sent.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				selectedIndex = position;
				showCommandDialog(position);
			}
		});
		
		// Two receivers of the same class, one per action; the PendingIntents made in sendCommand
		// fire these actions when the SMS leaves the phone and when it is delivered. Both stay
		// registered until onDestroy.
		sendReceiver = new SMSReceiver();
		IntentFilter sendFilter = new IntentFilter(SEND_ACTION);
		registerReceiver(sendReceiver, sendFilter);
		
		deliveryReceiver = new SMSReceiver();
		IntentFilter deliveryFilter = new IntentFilter(DELIVERY_ACTION);
		registerReceiver(deliveryReceiver, deliveryFilter);
		
	}
	
	/**
	 * Chooses a dialog by the key at position and builds the payload in one of two shapes: for
	 * sendtype 0 a complete SMS text passed with a null or empty type, otherwise a web command
	 * type from commandCodes plus a separate parameter. The checks run in order, so a key whose
	 * extra condition fails here, such as "222" with sendtype 0, reaches the confirm-only dialog
	 * at the end. Empty required fields reopen the same dialog by calling this method again, which
	 * rebuilds it with empty fields.
	 */
	private void showCommandDialog(final int position) {

		String code = commandKeys.get(position);
		
		if (code.equals("adm")) {
			// Web path: only a phone number is asked for, and it is sent as the parameter of type
			// S7101.
			if (device.sendtype == 1) {
				final EditText firstInput = new EditText(this);
				firstInput.setHint(R.string.Phone_Number);
				firstInput.setFocusable(true);
				
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(commandTitles.get(commandKeys.get(position)))
				.setView(firstInput)
				.setNegativeButton(this.getString(R.string.cancel), null)
				.setPositiveButton(this.getString(R.string.confirm), new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						
						String mobile = firstInput.getText().toString();
						
						// An empty number reopens this dialog instead of sending.
						if (mobile.length() == 0) {
							showCommandDialog(position);
							return;
						}
						
						String commandType = commandCodes.get(commandKeys.get(position));
						sendCommand(commandType, mobile);
					}
				});
				
				builder.create();
				builder.show();
			} else {
				
				LinearLayout layout = new LinearLayout(this);
				layout.setOrientation(LinearLayout.VERTICAL);
				
				final EditText firstInput = new EditText(this);
				final EditText secondInput = new EditText(this);
				
				firstInput.setHint(R.string.Device_Password);
				firstInput.setFocusable(true);
				
				secondInput.setHint(R.string.Phone_Number);
				secondInput.setFocusable(true);
				
				layout.addView(firstInput);
				layout.addView(secondInput);
				
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(commandTitles.get(commandKeys.get(position)))
				.setView(layout)
				.setNegativeButton(this.getString(R.string.cancel), new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						dialog.dismiss();
					}
				})
				.setPositiveButton(this.getString(R.string.confirm), new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						
						String password = firstInput.getText().toString();
						String mobile = secondInput.getText().toString();
						
						if (password.length() == 0) {
							showCommandDialog(position);
							return;
						}
						if (mobile.length() == 0) {
							showCommandDialog(position);
							return;
						}
						// The SMS text is key, password, comma, number; for example password 0000
						// and number 5550100 give "adm0000,5550100".
						sendCommand(null, commandKeys.get(position)+password+","+mobile);
					}
				});
				
				builder.create();
				builder.show();
			}
			
		} else if (code.equals("pw,")) {
			LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.VERTICAL);
			
			final EditText firstInput = new EditText(this);
			final EditText secondInput = new EditText(this);
			
			firstInput.setHint(R.string.Device_Password);
			firstInput.setFocusable(true);
			
			secondInput.setHint(R.string.devicephone);
			secondInput.setFocusable(true);
			
			layout.addView(firstInput);
			layout.addView(secondInput);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(commandTitles.get(commandKeys.get(position)))
			.setView(layout)
			.setNegativeButton(this.getString(R.string.cancel), new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog,
						int which) {
					dialog.dismiss();
				}
			})
			.setPositiveButton(this.getString(R.string.confirm), new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog,
						int which) {
					
					String password = firstInput.getText().toString();
					String mobile = secondInput.getText().toString();
					
					if (password.length() == 0) {
						showCommandDialog(position);
						return;
					}
					if (mobile.length() == 0) {
						showCommandDialog(position);
						return;
					}
					// Builds the key, the password, ",zx," and the number, and passes a null type
					// whatever the send type.
					sendCommand(null, commandKeys.get(position)+password+",zx,"+mobile);
				}
			});
			
			builder.create();
			builder.show();
		} else if (code.equals("222") && device.sendtype == 1) {
			// Reached only for web sends; with sendtype 0 the "222" key falls through to the
			// confirm-only dialog and sends "222" as text.
			final EditText firstInput = new EditText(this);
			firstInput.setHint(R.string.Phone_Number);
			firstInput.setFocusable(true);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(commandTitles.get(commandKeys.get(position)))
			.setView(firstInput)
			.setNegativeButton(this.getString(R.string.cancel), null)
			.setPositiveButton(this.getString(R.string.confirm), new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog,
						int which) {
					
					String mobile = firstInput.getText().toString();
					
					if (mobile.length() == 0) {
						showCommandDialog(position);
						return;
					}
					
					String commandType = commandCodes.get(commandKeys.get(position));
					sendCommand(commandType, mobile);
				}
			});
			
			builder.create();
			builder.show();
		} else if (code.equals("sos,")) {
			LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.VERTICAL);
			
			final EditText firstInput = new EditText(this);
			final EditText secondInput = new EditText(this);
			
			firstInput.setHint(R.string.Phone_Number);
			firstInput.setFocusable(true);
			
			secondInput.setHint(R.string.Phone_Number);
			secondInput.setFocusable(true);
			
			layout.addView(firstInput);
			layout.addView(secondInput);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(commandTitles.get(commandKeys.get(position)))
			.setView(layout)
			.setNegativeButton(this.getString(R.string.cancel), new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog,
						int which) {
					dialog.dismiss();
				}
			})
			.setPositiveButton(this.getString(R.string.confirm), new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog,
						int which) {
					
					String mobile = firstInput.getText().toString();
					String message = secondInput.getText().toString();
					
					
					// Both fields take phone numbers. The SMS form is "sos," plus first, a comma
					// and second; the web form is type S7102 with "first-second".
					if (device.sendtype == 0) {
						sendCommand(null, commandKeys.get(position)+mobile+","+message);
					} else {
						sendCommand(commandCodes.get(commandKeys.get(position)), mobile+"-"+message);
					}
				}
			});
			
			builder.create();
			builder.show();
		} else if (code.equals("pwd")) {
			LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.VERTICAL);
			
			final EditText firstInput = new EditText(this);
			final EditText secondInput = new EditText(this);
			
			
			firstInput.setHint(R.string.Device_Password);
			firstInput.setFocusable(true);
			
			secondInput.setHint(R.string.New_Password);
			secondInput.setFocusable(true);
			
			layout.addView(firstInput);
			layout.addView(secondInput);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(commandTitles.get(commandKeys.get(position)))
			.setView(layout)
			.setNegativeButton(this.getString(R.string.cancel), new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog,
						int which) {
					dialog.dismiss();
				}
			})
			.setPositiveButton(this.getString(R.string.confirm), new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog,
						int which) {
					
					String oldPassword = firstInput.getText().toString();
					String newPassword = secondInput.getText().toString();
					
					if (oldPassword.length() == 0) {
						showCommandDialog(position);
						return;
					}
					if (newPassword.length() == 0) {
						showCommandDialog(position);
						return;
					}
					
					// SMS form is "pwd" plus old password, comma, new password, so 0000 and 1111
					// give "pwd0000,1111"; the web form is S7103 with "0000-1111".
					if (device.sendtype == 0) {
						sendCommand(null, commandKeys.get(position)+oldPassword+","+newPassword);
					} else {
						sendCommand(commandCodes.get(commandKeys.get(position)), oldPassword+"-"+newPassword);
					}
					
				}
				
			});
			
			builder.create();
			builder.show();
		} else if (code.equals("t") && device.sendtype == 0) {
			// Only for sendtype 0; with any other send type the "t" key falls through to the
			// confirm-only dialog.
			LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.VERTICAL);
			
			final EditText firstInput = new EditText(this);
			final EditText secondInput = new EditText(this);
			
			firstInput.setHint(R.string.Positioning_interval_seconds);
			firstInput.setFocusable(true);
			
			secondInput.setHint(R.string.Positioning_times_times);
			secondInput.setFocusable(true);
			
			layout.addView(firstInput);
			layout.addView(secondInput);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(commandTitles.get(commandKeys.get(position)))
			.setView(layout)
			.setNegativeButton(this.getString(R.string.cancel), new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog,
						int which) {
					dialog.dismiss();
				}
			})
			.setPositiveButton(this.getString(R.string.confirm), new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog,
						int which) {
					
					String interval = firstInput.getText().toString();
					String time = secondInput.getText().toString();
					
					if (interval.length() == 0) {
						showCommandDialog(position);
						return;
					}
					if (time.length() == 0) {
						showCommandDialog(position);
						return;
					}
					
					// Interval and count are each padded to 3 digits, for example 30 and 5 give
					// "t030s005n". More than 3 digits does not fit.
					if (interval.length() > 3 || time.length() > 3) {
						Toast.makeText(SMSDeviceCommand.this, R.string.exceed_limit, 3000).show();
						return;
					}
					sendCommand(null, commandKeys.get(position)+padZero(interval, 3)+"s"+padZero(time, 3)+"n");
				}
				
			});
			
			builder.create();
			builder.show();
		} else if (code.equals("DOMAIN") && device.sendtype == 0) {
			LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.VERTICAL);
			
			final EditText firstInput = new EditText(this);
			final EditText secondInput = new EditText(this);
			
			firstInput.setHint(R.string.IP_or_Domain);
			firstInput.setFocusable(true);
			
			secondInput.setHint(R.string.Port);
			secondInput.setFocusable(true);
			
			layout.addView(firstInput);
			layout.addView(secondInput);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(commandTitles.get(commandKeys.get(position)))
			.setView(layout)
			.setNegativeButton(this.getString(R.string.cancel), new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog,
						int which) {
					dialog.dismiss();
				}
			})
			.setPositiveButton(this.getString(R.string.confirm), new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog,
						int which) {
					
					String address = firstInput.getText().toString();
					String port = secondInput.getText().toString();
					
					if (address.length() == 0) {
						showCommandDialog(position);
						return;
					}
					if (port.length() == 0) {
						showCommandDialog(position);
						return;
					}
					
					// Joins address and port after an equals sign, so address A and port 9000 give
					// "DOMAIN=A:9000".
					sendCommand(null, commandKeys.get(position)+"="+address+":"+port);
				}
				
			});
			
			builder.create();
			builder.show();
		} else if (code.equals("adm%@,") && device.sendtype != 1) {
			// Only when not sending through the web; with sendtype 1 this key falls to the
			// confirm-only dialog, which sends type S7101 with an empty parameter because its code
			// holds no "|".
			final EditText firstInput = new EditText(this);
			firstInput.setHint(R.string.Device_Password);
			firstInput.setFocusable(true);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(commandTitles.get(commandKeys.get(position)))
			.setView(firstInput)
			.setNegativeButton(this.getString(R.string.cancel), null)
			.setPositiveButton(this.getString(R.string.confirm), new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog,
						int which) {
					
					String password = firstInput.getText().toString();
					
					if (password.length() == 0) {
						showCommandDialog(position);
						return;
					}
					
					// Uses the literal "adm" rather than the key, which itself contains "%@,";
					// password 1234 sends "adm1234,".
					sendCommand(null, "adm"+password+",");
				}
			});
			
			builder.create();
			builder.show();
		} else if (code.equals("666") || code.equals("555") || 
				code.equals("format")) {
			// Oil on, oil off and factory reset ask for the app's login password rather than a
			// device password.
			final EditText firstInput = new EditText(this);
			firstInput.setHint(R.string.Login_Password);
			firstInput.setFocusable(true);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(commandTitles.get(commandKeys.get(position)))
			.setView(firstInput)
			.setNegativeButton(this.getString(R.string.cancel), null)
			.setPositiveButton(this.getString(R.string.confirm), new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog,
						int which) {
					
					String passwordString = firstInput.getText().toString();
					
					if (passwordString.length() == 0) {
						showCommandDialog(position);
						return;
					}
					
					// The typed value must equal the stored login password, or, when none is
					// stored, the fixed default string in the code. A mismatch reopens the dialog
					// with no message.
					String savedPassword = AppSettings.getInstance(SMSDeviceCommand.this).getPassword();
					boolean hasSavedPassword = savedPassword != null && savedPassword.length() != 0;
					if ((hasSavedPassword && passwordString.equals(savedPassword))
							|| (!hasSavedPassword && passwordString.equals("123456"))) {
						// No parameter is sent: the SMS text is the key itself, such as "666", and
						// the web send uses the mapped code, such as S200, with an empty
						// parameter.
						if (device.sendtype == 0) {
							sendCommand(null, commandKeys.get(position));
						} else {
							sendCommand(commandCodes.get(commandKeys.get(position)), "");
						}
					} else {
						showCommandDialog(position);
					}
				}
				});
			
			builder.create();
			builder.show();
		} else if (code.equals("tim")) {
			final EditText firstInput = new EditText(this);
			firstInput.setHint(R.string.Time_1_30_minute);
			firstInput.setFocusable(true);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(commandTitles.get(commandKeys.get(position)))
			.setView(firstInput)
			.setNegativeButton(this.getString(R.string.cancel), null)
			.setPositiveButton(this.getString(R.string.confirm), new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog,
						int which) {
					
					String minutes = firstInput.getText().toString();
					
					if (minutes.length() == 0) {
						showCommandDialog(position);
						return;
					}

					// Minutes are appended to the key as typed, so 10 sends "tim10"; the web send
					// passes "10" alone with type S7108.
					if (device.sendtype == 0) {
						sendCommand(null, commandKeys.get(position)+minutes);
					} else {
						sendCommand(commandCodes.get(commandKeys.get(position)), minutes);
					}
				}
			});
			
			builder.create();
			builder.show();
		} else if (code.equals("sos%@")) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(commandTitles.get(commandKeys.get(position)))
			.setItems(typeNames, 
					new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog,
						int which) {
					
					if (device.sendtype == 0) {
						// which is the index into typeNames, so the last entry sends "sos3" and
						// the first "sos0".
						sendCommand(null, "sos"+String.valueOf(which));
					} else {
						sendCommand(commandCodes.get(commandKeys.get(position)), String.valueOf(which));
					}
				}
			})
			.setNegativeButton(this.getString(R.string.cancel), null);
			
			builder.create();
			builder.show();
		} else if (code.equals("move")) {
			final EditText firstInput = new EditText(this);
			firstInput.setHint(R.string.Move_Distancem);
			firstInput.setFocusable(true);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(commandTitles.get(commandKeys.get(position)))
			.setView(firstInput)
			.setNegativeButton(this.getString(R.string.cancel), null)
			.setPositiveButton(this.getString(R.string.confirm), new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog,
						int which) {
					
					String distance = firstInput.getText().toString();
					
					if (distance.length() == 0) {
						showCommandDialog(position);
						return;
					}

					// The SMS text is "move" followed by the distance as typed, so 200 sends
					// "move200".
					if (device.sendtype == 0) {
						sendCommand(null, commandKeys.get(position)+distance);
					} else {
						sendCommand(commandCodes.get(commandKeys.get(position)), distance);
					}
				}
			});
			
			builder.create();
			builder.show();
		} else if (code.equals("spd")) {
			final EditText firstInput = new EditText(this);
			firstInput.setHint(R.string.Speedkmh);
			firstInput.setFocusable(true);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(commandTitles.get(commandKeys.get(position)))
			.setView(firstInput)
			.setNegativeButton(this.getString(R.string.cancel), null)
			.setPositiveButton(this.getString(R.string.confirm), new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog,
						int which) {
					
					String speed = firstInput.getText().toString();
					
					if (speed.length() == 0) {
						showCommandDialog(position);
						return;
					}
					
					// Only the SMS form is padded: 80 becomes "spd080", while a speed longer than
					// three characters is refused with a toast. The web form sends the speed as
					// typed.
					if (device.sendtype == 0) {
						if (speed.length() > 3) {
							Toast.makeText(SMSDeviceCommand.this, R.string.exceed_limit, 3000).show();
							return;
						}
						sendCommand(null, commandKeys.get(position)+padZero(speed, 3));
					} else {
						sendCommand(commandCodes.get(commandKeys.get(position)), speed);
					}
				}
			});
			
			builder.create();
			builder.show();
		} else if (code.equals("gprs")) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(commandTitles.get(commandKeys.get(position)))
			.setItems(modeNames, 
					new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog,
						int which) {
					
					if (device.sendtype == 0) {
						// Index 0 sends "gprs0" and index 1 sends "gprs1".
						sendCommand(null, "gprs"+String.valueOf(which));
					} else {
						sendCommand(commandCodes.get(commandKeys.get(position)), String.valueOf(which));
					}
				}
			})
			.setNegativeButton(this.getString(R.string.cancel), null);
			
			builder.create();
			builder.show();
		} else if (code.equals("LAG")) {
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(commandTitles.get(commandKeys.get(position)))
			.setItems(languageNames, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					if (device.sendtype == 0) {
						// Adds 1 to the index, so the device receives 1 for English and 2 for
						// Chinese.
						sendCommand(null, "LAG"+String.valueOf(which+1));
					} else {
						sendCommand(commandCodes.get(commandKeys.get(position)), String.valueOf(which+1));
					}
				
				}
				
			})
			.setNegativeButton(this.getString(R.string.cancel), null);
			
			builder.create();
			builder.show();
		} else if (code.equals("time")) {
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(commandTitles.get(commandKeys.get(position)))
			.setItems(timeZoneNames, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					if (device.sendtype == 0) {
						// Sends the label rather than the index: the entry "8" at index 20 sends
						// "time,8".
						sendCommand(null, "time,"+timeZoneNames[which]);
					} else {
						sendCommand(commandCodes.get(commandKeys.get(position)), timeZoneNames[which]);
					}
				}
				
			})
			.setNegativeButton(this.getString(R.string.cancel), null);
			
			builder.create();
			builder.show();
		} else if (code.equals("almcall")) {
			final EditText firstInput = new EditText(this);
			firstInput.setHint(R.string.Call_Times);
			firstInput.setFocusable(true);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(commandTitles.get(commandKeys.get(position)))
			.setView(firstInput)
			.setNegativeButton(this.getString(R.string.cancel), null)
			.setPositiveButton(this.getString(R.string.confirm), new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog,
						int which) {
					
					String times = firstInput.getText().toString();
					
					if (times.length() == 0) {
						showCommandDialog(position);
						return;
					}
					
					if (device.sendtype == 0) {
						// The count is appended to the key, so 3 sends "almcall3".
						sendCommand(null, commandKeys.get(position)+times);
					} else {
						sendCommand(commandCodes.get(commandKeys.get(position)), times);
					}
					
				}
			});
			
			builder.create();
			builder.show();
		} else if (code.equals("acclt")) {
			final EditText firstInput = new EditText(this);
			firstInput.setHint(R.string.Time0_3600seconds);
			firstInput.setFocusable(true);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(commandTitles.get(commandKeys.get(position)))
			.setView(firstInput)
			.setNegativeButton(this.getString(R.string.cancel), null)
			.setPositiveButton(this.getString(R.string.confirm), new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog,
						int which) {
					
					String times = firstInput.getText().toString();
					
					if (times.length() == 0) {
						showCommandDialog(position);
						return;
					}
					
					// The SMS form puts a comma between key and value, so 600 seconds gives
					// "acclt,600"; the web send passes "600" alone.
					if (device.sendtype == 0) {
						sendCommand(null, commandKeys.get(position)+","+times);
					} else {
						sendCommand(commandCodes.get(commandKeys.get(position)), times);
					}
					
				}
			});
			
			builder.create();
			builder.show();
		} else if (code.equals("accrt")) {
			final EditText firstInput = new EditText(this);
			firstInput.setHint(R.string.Time0_3600seconds);
			firstInput.setFocusable(true);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(commandTitles.get(commandKeys.get(position)))
			.setView(firstInput)
			.setNegativeButton(this.getString(R.string.cancel), null)
			.setPositiveButton(this.getString(R.string.confirm), new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog,
						int which) {
					
					String times = firstInput.getText().toString();
					
					if (times.length() == 0) {
						showCommandDialog(position);
						return;
					}
					
					if (device.sendtype == 0) {
						sendCommand(null, commandKeys.get(position)+","+times);
					} else {
						sendCommand(commandCodes.get(commandKeys.get(position)), times);
					}
					
				}
			});
			
			builder.create();
			builder.show();
		} else if (code.equals("run")) {
			final EditText firstInput = new EditText(this);
			firstInput.setHint(R.string.Time0_3600seconds);
			firstInput.setFocusable(true);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(commandTitles.get(commandKeys.get(position)))
			.setView(firstInput)
			.setNegativeButton(this.getString(R.string.cancel), null)
			.setPositiveButton(this.getString(R.string.confirm), new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog,
						int which) {
					
					String times = firstInput.getText().toString();
					
					if (times.length() == 0) {
						showCommandDialog(position);
						return;
					}
					
					if (device.sendtype == 0) {
						sendCommand(null, commandKeys.get(position)+","+times);
					} else {
						sendCommand(commandCodes.get(commandKeys.get(position)), times);
					}
					
				}
			});
			
			builder.create();
			builder.show();
		} else if (code.equals("stop")) {
			final EditText firstInput = new EditText(this);
			firstInput.setHint(R.string.Time0_3600seconds);
			firstInput.setFocusable(true);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(commandTitles.get(commandKeys.get(position)))
			.setView(firstInput)
			.setNegativeButton(this.getString(R.string.cancel), null)
			.setPositiveButton(this.getString(R.string.confirm), new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog,
						int which) {
					
					String times = firstInput.getText().toString();
					
					if (times.length() == 0) {
						showCommandDialog(position);
						return;
					}
					
					if (device.sendtype == 0) {
						sendCommand(null, commandKeys.get(position)+","+times);
					} else {
						sendCommand(commandCodes.get(commandKeys.get(position)), times);
					}
					
				}
			});
			
			builder.create();
			builder.show();			
		} else if (code.equals("SLP,")) {
			final EditText firstInput = new EditText(this);
			firstInput.setHint(R.string.Device_Password);
			firstInput.setFocusable(true);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(commandTitles.get(commandKeys.get(position)))
			.setView(firstInput)
			.setNegativeButton(this.getString(R.string.cancel), null)
			.setPositiveButton(this.getString(R.string.confirm), new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog,
						int which) {
					
					String times = firstInput.getText().toString();
					
					if (times.length() == 0) {
						showCommandDialog(position);
						return;
					}
					
					// The SMS text is "sleep" plus the password plus " off", so 1234 gives
					// "sleep1234 off"; the web send passes the password as S7116's parameter.
					if (device.sendtype == 0) {
						sendCommand(null, "sleep"+times+" off");
					} else {
						sendCommand(commandCodes.get(commandKeys.get(position)), times);
					}
				}
			});
			
			builder.create();
			builder.show();
		} else if (code.equals("DC") || code.equals("DO")) {
			final EditText firstInput = new EditText(this);
			firstInput.setHint(R.string.Device_Password);
			firstInput.setFocusable(true);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(commandTitles.get(commandKeys.get(position)))
			.setView(firstInput)
			.setNegativeButton(this.getString(R.string.cancel), null)
			.setPositiveButton(this.getString(R.string.confirm), new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog,
						int which) {
					
					String times = firstInput.getText().toString();
					
					if (times.length() == 0) {
						showCommandDialog(position);
						return;
					}
					
					sendCommand(null, commandKeys.get(position)+times);
				}
			});
			
			builder.create();
			builder.show();
		} else if (code.equals("apn")) {
			LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.VERTICAL);
			
			final EditText firstInput = new EditText(this);
			final EditText secondInput = new EditText(this);
			final EditText thirdInput = new EditText(this);
			
			firstInput.setHint(R.string.Apn);
			firstInput.setFocusable(true);
			
			secondInput.setHint(R.string.Username);
			secondInput.setFocusable(true);
			
			thirdInput.setHint(R.string.password);
			thirdInput.setFocusable(true);
			
			layout.addView(firstInput);
			layout.addView(secondInput);
			layout.addView(thirdInput);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(commandTitles.get(commandKeys.get(position)))
			.setView(layout)
			.setNegativeButton(this.getString(R.string.cancel), new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog,
						int which) {
					dialog.dismiss();
				}
			})
			.setPositiveButton(this.getString(R.string.confirm), new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog,
						int which) {
					
					String apn = firstInput.getText().toString();
					String username = secondInput.getText().toString();
					String password = thirdInput.getText().toString();
					
					
					if (apn.length() == 0) {
						showCommandDialog(position);
						return;
					}
					
					// Username and password go out only when at least one is filled:
					// "apn,internet" versus "apn,internet,user,pass". With one filled and one
					// empty, an empty field sits between the commas.
					if (username.length() == 0 && password.length() == 0) {
						sendCommand(null, commandKeys.get(position)+","+apn);
					} else {
						sendCommand(null, commandKeys.get(position)+","+apn+","+username+","+password);
					}
					
				}
				
			});
			
			builder.create();
			builder.show();
			
		} else if (code.equals("SLP")) {
			LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.VERTICAL);
			
			final EditText firstInput = new EditText(this);
			final EditText secondInput = new EditText(this);
			final Spinner spinner = new Spinner(this);
			
			
			firstInput.setHint(R.string.password);
			firstInput.setFocusable(true);
			
			secondInput.setHint(R.string.Sleep_interval_minutes_hour);
			secondInput.setFocusable(true);
			
			// Position 0 of either spinner is the selection prompt, and confirm refuses it.
			ArrayAdapter<String> spinnerAdapter;
					
			// Device type 2 gets only the vibration choice, so position 1 there means shock.
			if (device.devicetype == 2) {
				String[] modelNames = new String[]{
						getResources().getString(R.string.Sleep_Mode_Select),
						getResources().getString(R.string.Sleep_Model_Vibration)
				};
				spinnerAdapter = new ArrayAdapter<String>(this,
						android.R.layout.simple_spinner_item, modelNames);
				
			} else {
				String[] modelNames = new String[]{
						getResources().getString(R.string.Sleep_Mode_Select),
						getResources().getString(R.string.Sleep_Model_Time),
						getResources().getString(R.string.Sleep_Model_Vibration)
				};
				spinnerAdapter = new ArrayAdapter<String>(this,
						android.R.layout.simple_spinner_item, modelNames);
				
			}
			
			
			spinner.setAdapter(spinnerAdapter);
			
			layout.addView(firstInput);
			layout.addView(spinner);
			layout.addView(secondInput);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(commandTitles.get(commandKeys.get(position)))
			.setView(layout)
			.setNegativeButton(this.getString(R.string.cancel), new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog,
						int which) {
					dialog.dismiss();
				}
			})
			.setPositiveButton(this.getString(R.string.confirm), new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog,
						int which) {
					
					String pwd = firstInput.getText().toString();
					String interval = secondInput.getText().toString();
					
					if (pwd.length() == 0 || spinner.getSelectedItemPosition() == 0) {
						showCommandDialog(position);
						return;
					}
					
					// An empty interval defaults to 5.
					if (interval.length() == 0) {
						interval = "5";
					}
					
					String model = "";
					
					// For device type 2 any accepted position means "shock"; for the others
					// position 1 is "time" and position 2 is "shock".
					if (device.devicetype == 2) {
						model = "shock";
					} else {
						switch (spinner.getSelectedItemPosition()) {
						case 1:
							model = "time";
							break;
						case 2:
							model = "shock";
							break;
						
						default:
							return;
						}
					}
					
					// SMS: password 1234, time mode and interval 30 give "sleep1234 time30"; web:
					// type S7116 with "1234-time-30".
					if (device.sendtype == 0) {
						sendCommand(null, "sleep"+pwd+" "+model+interval);
					} else {
						sendCommand(commandCodes.get(commandKeys.get(position)), pwd+"-"+model+"-"+interval);
					}
				}
			});
			
			builder.create();
			builder.show();
		} else if (code.equals("sleep")) {
			// No password field here: the SMS form embeds the fixed digits written in the code,
			// and the web form puts the mode into the command type.
			LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.VERTICAL);
			
			
			final Spinner spinner = new Spinner(this);
			
			String[] modelNames = new String[]{
					getResources().getString(R.string.Sleep_Mode_Select),
					getResources().getString(R.string.Sleep_Model_Time),
					getResources().getString(R.string.Sleep_Model_Vibration)
			};
			ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, modelNames);
			spinner.setAdapter(spinnerAdapter);
			
			layout.addView(spinner);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(commandTitles.get(commandKeys.get(position)))
			.setView(layout)
			.setNegativeButton(this.getString(R.string.cancel), new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog,
						int which) {
					dialog.dismiss();
				}
			})
			.setPositiveButton(this.getString(R.string.confirm), new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog,
						int which) {
					
					if (spinner.getSelectedItemPosition() == 0) {
						showCommandDialog(position);
						return;
					}

					
					if (device.sendtype == 0) {
						String model = "";
						switch (spinner.getSelectedItemPosition()) {
						case 1:
							model = "time";
							break;
						case 2:
							model = "shock";
							break;
						
						default:
							return;
						}
						// Position 1 sends "sleep123456 time" and position 2 sends "sleep123456
						// shock".
						sendCommand(null, "sleep"+"123456"+" "+model);
					} else {
						String command = "";
						switch (spinner.getSelectedItemPosition()) {
						case 1:
							command = "SJXM";
							break;
						case 2:
							command = "ZDXM";
							break;
						
						default:
							return;
						}
						// The mode becomes part of the type: S71 plus SJXM or ZDXM gives S71SJXM
						// or S71ZDXM, with an empty parameter.
						sendCommand(commandCodes.get(commandKeys.get(position))+command, "");
					}
				}
			});
			
			builder.create();
			builder.show();
		} else if (code.equals("vibxyz")) {
			LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.setBackgroundColor(Color.WHITE);
			
			LinearLayout layout1 = new LinearLayout(this);
			layout1.setOrientation(LinearLayout.HORIZONTAL);
			layout.addView(layout1);
			
			LinearLayout layout2 = new LinearLayout(this);
			layout2.setOrientation(LinearLayout.HORIZONTAL);
			layout.addView(layout2);
			
			LinearLayout layout3 = new LinearLayout(this);
			layout3.setOrientation(LinearLayout.HORIZONTAL);
			layout.addView(layout3);
			// layoutparams
			LinearLayout.LayoutParams params0 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, 1);
			// Both parameter sets have weight 1, so in each row the label and the field share the
			// row's spare width equally.
			params0.setMargins(20, 0, 0, 0);

			LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, 1);
			params1.setMargins(20, 0, 0, 0);
			
			TextView textX = new TextView(this);
			textX.setText("X:");
			layout1.addView(textX, params0);
			
			TextView textY = new TextView(this);
			textY.setText("Y:");
			layout2.addView(textY, params0);
			
			TextView textZ = new TextView(this);
			textZ.setText("Z:");
			layout3.addView(textZ, params0);
			
			final EditText firstInput = new EditText(this);
			firstInput.setHint(R.string.Vibration_Sensitivity_1_9_9_the_most_sensitive);
			firstInput.setFocusable(true);
			// The number input type keeps each axis value to digits.
			firstInput.setInputType(InputType.TYPE_CLASS_NUMBER);
			layout1.addView(firstInput, params1);
			
			final EditText secondInput = new EditText(this);
			secondInput.setHint(R.string.Vibration_Sensitivity_1_9_9_the_most_sensitive);
			secondInput.setFocusable(true);
			secondInput.setInputType(InputType.TYPE_CLASS_NUMBER);
			layout2.addView(secondInput, params1);
			
			final EditText thirdInput = new EditText(this);
			thirdInput.setHint(R.string.Vibration_Sensitivity_1_9_9_the_most_sensitive);
			thirdInput.setFocusable(true);
			thirdInput.setInputType(InputType.TYPE_CLASS_NUMBER);
			layout3.addView(thirdInput, params1);
			
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(commandTitles.get(commandKeys.get(position)))
			.setView(layout)
			.setNegativeButton(this.getString(R.string.cancel), new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog,
						int which) {
					dialog.dismiss();
				}
			})
			.setPositiveButton(this.getString(R.string.confirm), new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog,
						int which) {
					
					if (firstInput.getText().toString().length() == 0 ||
							secondInput.getText().toString().length() == 0 ||
							thirdInput.getText().toString().length() == 0) {
						showCommandDialog(position);
						return;
					}
					
					if (device.sendtype == 0) {
						// SMS: "vibxyz" plus the fixed digits, ",0," and the X, Y, Z values, so 3,
						// 5 and 9 give "vibxyz123456,0,3,5,9"; web: type S71ZDLMD with "3,5,9".
						sendCommand(null, "vibxyz"+"123456,0,"+firstInput.getText().toString()+","+
							secondInput.getText().toString()+","+thirdInput.getText().toString());
					} else {
						sendCommand(commandCodes.get(commandKeys.get(position)),
								firstInput.getText().toString()+","+
							secondInput.getText().toString()+","+thirdInput.getText().toString());
						
					}
				}
			});
			
			builder.create();
			builder.show();
			
		} else if (code.equals("stockade")) {
			LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.VERTICAL);
			
			final EditText lat1Edit = new EditText(this);
			final EditText lng1Edit = new EditText(this);
			final EditText lat2Edit = new EditText(this);
			final EditText lng2Edit = new EditText(this);
			
			lat1Edit.setHint(R.string.Lat_1);
			lat1Edit.setFocusable(true);
			
			lng1Edit.setHint(R.string.Lng_1);
			lng1Edit.setFocusable(true);
			
			lat2Edit.setHint(R.string.Lat_2);
			lat2Edit.setFocusable(true);
			
			lng2Edit.setHint(R.string.Lng_2);
			lng2Edit.setFocusable(true);
			
			layout.addView(lat1Edit);
			layout.addView(lng1Edit);
			layout.addView(lat2Edit);
			layout.addView(lng2Edit);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(commandTitles.get(commandKeys.get(position)))
			.setView(layout)
			.setNegativeButton(this.getString(R.string.cancel), new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog,
						int which) {
					dialog.dismiss();
				}
			})
			.setPositiveButton(this.getString(R.string.confirm), new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog,
						int which) {
					
					String lat1 = lat1Edit.getText().toString();
					String lng1 = lng1Edit.getText().toString();
					String lat2 = lat2Edit.getText().toString();
					String lng2 = lng2Edit.getText().toString();
					
					if (lat1.length() == 0 || lng1.length() == 0 || lat2.length() == 0 || lng2.length() == 0) {
						showCommandDialog(position);
						return;
					}
					
					if (device.sendtype == 0) {
						// The SMS text puts a space after "stockade", a comma inside each corner
						// and a semicolon between corners, as in "stockade 22.5,113.9;22.6,114.0";
						// the web parameter joins all four values with "-".
						sendCommand(null, "stockade"+" "+lat1+","+lng1+";"+lat2+","+lng2);
					} else {
						
						sendCommand(commandCodes.get(commandKeys.get(position)), lat1+"-"+lng1+"-"+lat2+"-"+lng2);
					}
				}
			});
			
			builder.create();
			builder.show();
			
		} else if (code.equals("vib")) {
			LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.VERTICAL);
			
			final EditText firstInput = new EditText(this);
			final Spinner spinner = new Spinner(this);
			
			firstInput.setHint(R.string.Vibration_Sensitivity_1_9_9_the_most_sensitive);
			firstInput.setFocusable(true);
			
			// This local list hides the field modeNames; its order gives the alarm-type number
			// that is sent.
			String[] modeNames = new String[]{
					getResources().getString(R.string.Close),
					getResources().getString(R.string.SMS),
					getResources().getString(R.string.Call),
					getResources().getString(R.string.First_SMS_and_then_call)
			};
			ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, modeNames);
			spinner.setAdapter(spinnerAdapter);
			
			layout.addView(spinner);
			layout.addView(firstInput);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(commandTitles.get(commandKeys.get(position)))
			.setView(layout)
			.setNegativeButton(this.getString(R.string.cancel), new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog,
						int which) {
					dialog.dismiss();
				}
			})
			.setPositiveButton(this.getString(R.string.confirm), new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog,
						int which) {
					
					String sensitive = firstInput.getText().toString();
					
					if (sensitive.length() == 0) {
						showCommandDialog(position);
						return;
					}
					
					if (device.sendtype == 0) {
						// The spinner position comes first: position 2 with sensitivity 5 gives
						// "vib2,5" by SMS and "2-5" on the web.
						sendCommand(null, "vib"+String.valueOf(spinner.getSelectedItemPosition())+","+sensitive);
					} else {
						sendCommand(commandCodes.get(commandKeys.get(position)), String.valueOf(spinner.getSelectedItemPosition())+"-"+sensitive);
					}
				}
			});
			
			builder.create();
			builder.show();
			
		} else if (code.equals("gpswh")) {
			LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.VERTICAL);
			
			final EditText firstInput = new EditText(this);
			
			firstInput.setHint(R.string.time_5_360_minute);
			firstInput.setFocusable(true);
			// The phone input type brings up a dialpad for the minutes.
			firstInput.setInputType(InputType.TYPE_CLASS_PHONE);
			
			layout.addView(firstInput);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(commandTitles.get(commandKeys.get(position)))
			.setView(layout)
			.setNegativeButton(this.getString(R.string.cancel), new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog,
						int which) {
					dialog.dismiss();
				}
			})
			.setPositiveButton(this.getString(R.string.confirm), new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog,
						int which) {
					
					String times = firstInput.getText().toString();
					
					if (times.length() == 0) {
						showCommandDialog(position);
						return;
					}
					// The input type is phone, so non-digit characters such as '#' can get through;
					// a value that is not a number counts as out of range.
					int time = Setting.numberOf(times);
					if (time < 5 || time > 360) {
						Toast.makeText(SMSDeviceCommand.this, R.string.exceed_limit, 3000).show();
						return;
					}
					
					if (device.sendtype == 0) {
						// The SMS form pads the typed text to three characters with leading zeros:
						// 7 gives "dw007", 45 gives "dw045", and 120 stays "dw120".
						if (time < 10) {
							times = "00"+times;
						} else if (time < 100) {
							times = "0"+times;
						}
						sendCommand(null, "dw"+times);
					} else {
						sendCommand(commandCodes.get(commandKeys.get(position)), times);
					}
				}
			});
			
			builder.create();
			builder.show();
			
		} else if (code.equals("gpson")) {
			LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.VERTICAL);
			
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(commandTitles.get(commandKeys.get(position)))
			.setView(layout)
			.setNegativeButton(this.getString(R.string.cancel), new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog,
						int which) {
					dialog.dismiss();
				}
			})
			.setPositiveButton(this.getString(R.string.confirm), new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog,
						int which) {
					
					if (device.sendtype == 0) {
						
						// GPS on and off are fixed SMS texts; on the web path the parameter passed
						// is null rather than an empty string.
						sendCommand(null, "dw999");
					} else {
						sendCommand(commandCodes.get(commandKeys.get(position)), null);
					}
				}
			});
			
			builder.create();
			builder.show();
			
		} else if (code.equals("gpsoff")) {
			LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.VERTICAL);
			
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(commandTitles.get(commandKeys.get(position)))
			.setView(layout)
			.setNegativeButton(this.getString(R.string.cancel), new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog,
						int which) {
					dialog.dismiss();
				}
			})
			.setPositiveButton(this.getString(R.string.confirm), new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog,
						int which) {
					
					if (device.sendtype == 0) {
						
						sendCommand(null, "dw005");
					} else {
						sendCommand(commandCodes.get(commandKeys.get(position)), null);
					}
				}
			});
			
			builder.create();
			builder.show();
			
		} else if (code.equals("uploadi")) {
			LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.VERTICAL);
			
			final EditText firstInput = new EditText(this);
			
			firstInput.setHint(R.string.time_2_48_hour);
			firstInput.setFocusable(true);
			
			
			layout.addView(firstInput);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(commandTitles.get(commandKeys.get(position)))
			.setView(layout)
			.setNegativeButton(this.getString(R.string.cancel), new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog,
						int which) {
					dialog.dismiss();
				}
			})
			.setPositiveButton(this.getString(R.string.confirm), new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog,
						int which) {
					
					String times = firstInput.getText().toString();
					
					if (times.length() == 0) {
						showCommandDialog(position);
						return;
					}
					
					int time = Setting.numberOf(times);
					if (time < 2 || time > 48) {
						Toast.makeText(SMSDeviceCommand.this, R.string.exceed_limit, 3000).show();
						return;
					}
					
					
					if (device.sendtype == 0) {
						// Hours are padded to two characters: 5 gives "dw005,05" and 12 gives
						// "dw005,12".
						if (time < 10) {
							times = "0"+times;
						}
						sendCommand(null, "dw005,"+times);
					} else {
						sendCommand(commandCodes.get(commandKeys.get(position)), times);
					}
				}
			});
			
			builder.create();
			builder.show();
			
		} else if (code.equals("timingup")) {
			LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.VERTICAL);
			
			LinearLayout llInterval = new LinearLayout(this);
			llInterval.setOrientation(LinearLayout.HORIZONTAL);
			
			TextView textView = new TextView(this);
			textView.setText(getResources().getString(R.string.upload_interval) + ":");
			textView.setTextColor(Color.rgb(255, 255, 255));
			
			final EditText firstInput = new EditText(this);
			
			firstInput.setHint(R.string.time_2_24_hour);
			firstInput.setFocusable(true);
			
			firstInput.setInputType(InputType.TYPE_CLASS_PHONE);
			
			llInterval.addView(textView);
			llInterval.addView(firstInput);
			
			// 时间
			LinearLayout llTime = new LinearLayout(this);
			llTime.setOrientation(LinearLayout.HORIZONTAL);

			TextView textView1 = new TextView(this);
			textView1.setText(getResources().getString(R.string.begin) + ":");
			textView1.setTextColor(Color.rgb(255, 255, 255));
			final TimePicker timePicker = new TimePicker(this);
			timePicker.setIs24HourView(true);
			// Starts as this time tomorrow; the listener below copies only hour and minute from
			// the picker, so the date part is never sent, and an untouched picker leaves the
			// current hour and minute.
			pickedTime = Calendar.getInstance();
			pickedTime.add(Calendar.DAY_OF_YEAR, 1);

			timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
				@Override
				public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
					pickedTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
					pickedTime.set(Calendar.MINUTE, minute);
				}
			});

			llTime.addView(textView1);
			llTime.addView(timePicker);

			llTime.setGravity(Gravity.CENTER_VERTICAL);
			
			layout.addView(llInterval);
			layout.addView(llTime);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(commandTitles.get(commandKeys.get(position)))
			.setView(layout)
			.setNegativeButton(this.getString(R.string.cancel), new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog,
						int which) {
					dialog.dismiss();
				}
			})
			.setPositiveButton(this.getString(R.string.confirm), new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog,
						int which) {
					
					String times = firstInput.getText().toString();
					
					if (times.length() == 0) {
						showCommandDialog(position);
						return;
					}
					
					int time = Setting.numberOf(times);
					if (time < 2 || time > 24) {
						Toast.makeText(SMSDeviceCommand.this, R.string.exceed_limit, 3000).show();
						return;
					}
					
					// Hour and minute are padded to two digits each, so 8:05 gives "0805".
					String hour = String.valueOf(pickedTime.get(Calendar.HOUR_OF_DAY));
					String minute = String.valueOf(pickedTime.get(Calendar.MINUTE));
					
					if (hour.length() == 1) {
						hour = "0"+hour;
					}
					if (minute.length() == 1) {
						minute = "0"+minute;
					}
					
					if (device.sendtype == 0) {
						if (time < 10) {
							times = "0"+times;
						}
						// Interval 6 starting at 08:05 gives "dw005,06,0805" by SMS and "6-08:05"
						// on the web.
						sendCommand(null, "dw005,"+times+","+hour+minute);
					} else {
						sendCommand(commandCodes.get(commandKeys.get(position)), times+"-"+hour+":"+minute);
					}
				}
			});
			
			builder.create();
			builder.show();
			
		} else {
			// Confirm-only dialog for every key not handled above, including keys whose extra
			// send-type condition failed earlier.
			AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
			builder1.setTitle(commandTitles.get(commandKeys.get(position)))
			.setMessage(R.string.Are_you_sure_to_send_the_command)
			.setNegativeButton(this.getString(R.string.cancel), null)
			.setPositiveButton(this.getString(R.string.confirm), new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog,
						int which) {

					if (device.sendtype == 0) {
						// The SMS text is the key itself, such as "RST" or "123".
						sendCommand("", commandKeys.get(position));
					} else {
						String commandType = commandCodes.get(commandKeys.get(position));
						String parameter = "";
						// Splits a fixed parameter off the code at "|". "S7110|0" gives type S7110
						// with parameter 0; "S7102||" splits into one part, because split drops
						// trailing empty strings, so the parameter stays empty; three parts such
						// as "A|b|c" send "b-c". A code without "|" is sent as it is with an empty
						// parameter.
						if (commandType.indexOf("|") > -1) {
							String parts[] = commandType.split("\\|");
							if (parts.length == 1) {
								commandType = parts[0];
								parameter = "";
							} else if (parts.length == 2){
								commandType = parts[0];
								parameter = parts[1];
							} else {
								commandType = parts[0];
								parameter = parts[1]+"-"+parts[2];
							}
						}
						
						sendCommand(commandType, parameter);
					}
				}
				
			});
			
			builder1.create();
			builder1.show();
		}
	}
	
	/**
	 * Left-pads code with '0' bytes to num bytes, so ("30", 3) gives "030". It works on the
	 * platform default byte encoding, and the byte length of code must not exceed num, since
	 * arraycopy would get a negative start and throw; both callers check the length first.
	 */
	public static String padZero(String code, int num) {
		byte[] result = new byte[num];
		byte[] source = code.getBytes();
		
		Arrays.fill(result, (byte)'0');
		System.arraycopy(source, 0, result, num-source.length, source.length);
		
		return new String(result);
	}
	
	/**
	 * Adapter over commandKeys; each row shows the title mapped to its key.
	 */
	private class CommandAdapter extends BaseAdapter {
		private Context context; // 运行上下文

		public CommandAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return commandKeys.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself; the click listener works from the position and never
			// reads items.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			RelativeLayout layout = null;
			
			// Reuses a recycled row when the list offers one and only resets its label.
			if (convertView == null) {
				layout = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.smsdevicecommand_list_item, parent, false);
			} else {
				layout = (RelativeLayout) convertView;
			}

			TextView labelTextView = (TextView)layout.findViewById(R.id.list_item_textView_Name);
			labelTextView.setText(commandTitles.get(commandKeys.get(position)));
			
			return layout;
		}
	}

	/**
	 * Fetches the label from resources once, so later lookups by key are plain map reads.
	 */
	private void putTitle(int stringRes, String command) {
		commandTitles.put(command, getResources().getString(stringRes));
	}
	
	/**
	 * Takes the web code first but stores it under the command key, so a second call for the same
	 * key replaces the earlier code.
	 */
	private void putCommandCode(String code, String command) {
		commandCodes.put(command, code);
	}
	
	/**
	 * Receiver for the sent broadcast; registered in onCreate, unregistered in onDestroy.
	 */
	private SMSReceiver sendReceiver;
	/**
	 * Receiver for the delivered broadcast; same lifetime as sendReceiver.
	 */
	private SMSReceiver deliveryReceiver;
	
	private ListView listView;
	
	/**
	 * Command keys in on-screen order; list position equals index here.
	 */
	private List<String> commandKeys;
	/**
	 * Command key to visible label, read by the adapter and by every dialog title.
	 */
	private HashMap<String, String> commandTitles;
	/**
	 * Command key to web command type, sometimes followed by "|" and a fixed parameter.
	 */
	private HashMap<String, String> commandCodes;
	
	private DeviceInfo device;
	
	/**
	 * Shared by both send paths: set by sendCommand or showProgressHandler and cleared by
	 * dismissProgressHandler or SMSReceiver.
	 */
	private ProgressDialog progressDialog;
	private CommandAdapter adapter;
	private SendDao historyStore;
	
	/**
	 * Last tapped position, read by SMSReceiver when it records a successful SMS send.
	 */
	private int selectedIndex;
	/**
	 * Last SMS text sent, stored as the description of the history record.
	 */
	private String lastParameter;
	
	/**
	 * Start time for the timed-upload dialog, replaced each time that dialog opens.
	 */
	private Calendar pickedTime;
	
	private String[] timeZoneNames;
	private String[] languageNames;
	private String[] modeNames;
	private String[] typeNames;
	
	/**
	 * The two actions tie the PendingIntents built in sendCommand to the receivers registered in
	 * onCreate; they only need to match each other.
	 */
	private static String SEND_ACTION = "lab.example.sms.send";
	private static String DELIVERY_ACTION = "lab.example.sms.delivery";

	/**
	 * Format of the time written into send records.
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	
	/**
	 * Created while the activity is constructed on the main thread, so its messages are handled on
	 * the main looper and the dialog is built there whatever thread sends the message.
	 */
	private Handler showProgressHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			try
			{
				super.handleMessage(msg);
				progressDialog = new ProgressDialog(SMSDeviceCommand.this);
				progressDialog.setMessage(SMSDeviceCommand.this.getResources().getString(R.string.commandsendwaitresponse));
				progressDialog.setCancelable(false);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.show();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	};
	
	/***
	 * Dismiss progress
	 */
	private Handler dismissProgressHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			try
			{
				super.handleMessage(msg);
				// The null check lets the timer task, the poll results and SMSReceiver all ask for
				// a dismissal without dismissing twice.
				if (progressDialog != null)
				{
					progressDialog.dismiss();
					progressDialog = null;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				
			}
		}
	};
	
	/**
	 * Overall timer for one web send; replaced on each accepted send and set to null by its own
	 * task when it fires.
	 */
	private Timer timeoutTimer;
	/**
	 * Number of GetResponse polls made for the current command, starting at 1.
	 */
	private int retryCount;
	/**
	 * Id returned by SendCommandByAPP and asked about in every poll.
	 */
	private int commandId;
	private Handler queryResponseHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			try
			{
				super.handleMessage(msg);
				
				// Asks the server whether the device has answered commandId. onResult treats
				// resultCode 2 as this reply and 1 as the SendCommandByAPP reply, the same numbers
				// passed to the two constructors.
				WebServiceClient client = new WebServiceClient(SMSDeviceCommand.this, 2, false, "GetResponse");
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("CommandID", Integer.valueOf(commandId));
				// The time zone from the app settings travels with the id.
				params.put("TimeZones", AppSettings.getInstance(SMSDeviceCommand.this).getTimeZone());
				client.addListener(SMSDeviceCommand.this);
				client.post(params);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	};

	/**
	 * With sendtype 1 it posts commandType and parameter to the web service; with any other value
	 * it sends parameter as the SMS text and ignores commandType.
	 */
	private void sendCommand(String commandType, String parameter) {
		
		if (device.sendtype == 1) {
			WebServiceClient client = new WebServiceClient(this, 1, 
					getResources().getString(R.string.command_sending), "SendCommandByAPP");

			HashMap<String, Object> params = new HashMap<String, Object>();
			// Both device identifiers and the model go out with every web command.
			params.put("SN", device.imei);
			params.put("DeviceID", device.deviceId);
			
			params.put("CommandType", commandType);
			params.put("Model", device.model);
			params.put("Paramter", parameter);
			
			client.addListener(this);
			client.post(params);
			
		} else {
			
			String mobile = device.mobile;
			// Kept so SMSReceiver can store the text once the radio reports the send.
			lastParameter = parameter;
			
			SmsManager sms = SmsManager.getDefault();
			// The sent and delivered PendingIntents broadcast SEND_ACTION and DELIVERY_ACTION back
			// to the two receivers; the message goes to the device's own phone number.
			sms.sendTextMessage(mobile, null, parameter, PendingIntent.getBroadcast(this, 0, new Intent(
					SEND_ACTION), 0), PendingIntent.getBroadcast(this, 0, new Intent(DELIVERY_ACTION), 0)); 
			
			// Not cancelable; SMSReceiver dismisses it on the first broadcast it gets.
			progressDialog = new ProgressDialog(SMSDeviceCommand.this);
			progressDialog.setMessage(getResources().getString(R.string.command_sending));
			progressDialog.setCancelable(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.show();
			
		}
	}
	
	@Override
	public void onResult(String method, int resultCode, String result) {
		// resultCode 1 is the SendCommandByAPP reply. Codes -1 to -5 each get their own toast and
		// end the send; any other value must be the numeric command id, which starts the progress
		// dialog, the overall timer and the polling.
		if (resultCode == 1) {
			if (result.equals("-1")) {
				Toast.makeText(this, R.string.device_notexist, 3000).show();
			} else if (result.equals("-2")) {
				Toast.makeText(this, R.string.device_offline, 3000).show();
			} else if (result.equals("-3")) {
				Toast.makeText(this, R.string.command_send_failed, 3000).show();
			} else if (result.equals("-4")) {
				Toast.makeText(this, R.string.command_invalid, 3000).show();
			} else if (result.equals("-5")) {
				Toast.makeText(this, R.string.command_saved, 3000).show();
			} else {
				showProgressHandler.sendEmptyMessage(0);
				
				// Cancels a timer left over from an earlier send so that only one timeout applies.
				if (timeoutTimer != null)
				{
					timeoutTimer.cancel();
					timeoutTimer.purge();
				}
				
				timeoutTimer = new Timer();
				// Overall limit of 50 seconds. The task runs on the Timer thread, so it prepares a
				// Looper before making a Toast and hands the dismissal to dismissProgressHandler.
				// The loop handles the messages already queued, then returns, so the task ends.
				timeoutTimer.schedule(new TimerTask()
				{
					@Override
					public void run()
					{
						Looper.prepare();
						if (progressDialog != null)
						{
							Toast.makeText(SMSDeviceCommand.this, R.string.commandsendtimeout,
									3000).show();

							dismissProgressHandler.sendEmptyMessage(0);
						}
						
						timeoutTimer = null;
						
						Looper.myLooper().quitSafely();
						Looper.loop();
					}
				}, 50000);
				
				// Each later poll runs 5 seconds after the previous unanswered reply: retryCount
				// goes from 1 to 2 to 3, and the third unanswered reply ends the wait.
				retryCount = 1;
				commandId = Integer.parseInt(result);
				// Waits 5 seconds before the first GetResponse poll.
				queryResponseHandler.sendEmptyMessageDelayed(0, 5000);
			}
			
		} else if (resultCode == 2) {
			
			try
			{
				// resultCode 2 is a GetResponse reply. State 0 with isResponse 0 means no answer
				// yet, state 0 with any other isResponse is success, 2002 shows no_result and any
				// other state shows getdataerror. Each final outcome cancels the timer and
				// dismisses the dialog.
				JSONObject jo = new JSONObject(result);
				int serverCode = jo.getInt("state");
				if (serverCode == 0)
				{
					int isResponse = jo.getInt("isResponse");
					if (isResponse == 0)
					{
						// not receive from tracker
						if (retryCount < 3)
						{
							retryCount++;
							queryResponseHandler.sendEmptyMessageDelayed(0, 5000);
						}
						else
						{
							
							// Third unanswered poll: the timeout toast is shown even if the
							// 50-second timer has not fired yet.
							Toast.makeText(SMSDeviceCommand.this, R.string.commandsendtimeout,
									3000).show();
							
							if (timeoutTimer != null)
							{
								timeoutTimer.cancel();
								timeoutTimer.purge();
							}
							
							dismissProgressHandler.sendEmptyMessage(0);
						}
					}
					else
					{
						Toast.makeText(SMSDeviceCommand.this, R.string.commandsendsuccess, 3000).show();
						
						if (timeoutTimer != null)
						{
							timeoutTimer.cancel();
							timeoutTimer.purge();
						}
						
						dismissProgressHandler.sendEmptyMessage(0);
					}
				}
				else if(serverCode == 2002)
				{
					
					if (timeoutTimer != null)
					{
						timeoutTimer.cancel();
						timeoutTimer.purge();
					}
					
					dismissProgressHandler.sendEmptyMessage(0);
					
					Toast.makeText(SMSDeviceCommand.this, R.string.no_result, 3000).show();
				}
				else
				{
					if (timeoutTimer != null)
					{
						timeoutTimer.cancel();
						timeoutTimer.purge();
					}
					
					dismissProgressHandler.sendEmptyMessage(0);
					Toast.makeText(SMSDeviceCommand.this, R.string.getdataerror, 3000).show();
				}
			}
			catch (JSONException e)
			{
				// A reply that is not valid JSON, or lacks state or isResponse, is only logged; no
				// further poll is sent, and the dialog stays until the 50-second timer dismisses
				// it.
				e.printStackTrace();
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Pairs with the two registerReceiver calls in onCreate.
		unregisterReceiver(sendReceiver);
		unregisterReceiver(deliveryReceiver);
		// A command still waiting gets no timeout toast once the screen is gone.
		if (timeoutTimer != null) {
			timeoutTimer.cancel();
		}
	}
		
	/**
	 * Handles both SMS broadcasts. Any broadcast first dismisses the sending dialog; only a sent
	 * broadcast with RESULT_OK writes a history record.
	 */
	public class SMSReceiver extends BroadcastReceiver {
		

		@Override
		public void onReceive(Context c, Intent i) {
			
			String action = i.getAction();
			// Result code set for the PendingIntent that fired.
			int result = getResultCode();
			if(progressDialog != null){
				progressDialog.dismiss();
				progressDialog = null;
			}

			if (action.equals(SEND_ACTION)) {
				
				switch (result) {
				case Activity.RESULT_OK:
					Toast.makeText(SMSDeviceCommand.this, R.string.Command_send_ok, 3000).show();
					// The record is built from the device, the current time, the key at
					// selectedIndex and lastParameter, so it always reflects the most recent tap
					// and send.
					SendRecord record = new SendRecord();
					record.imei = device.imei;
					record.time = dateFormat.format(new Date());
					record.sendType = device.sendtype;
					record.command = commandKeys.get(selectedIndex);
					record.description = lastParameter;
					Toast.makeText(SMSDeviceCommand.this, R.string.Command_send_ok, 3000).show();
					historyStore.insertSend(record);
					break;

				// These four failures share one toast; any other result code passes with nothing
				// shown.
				case SmsManager.RESULT_ERROR_RADIO_OFF:
				case SmsManager.RESULT_ERROR_NULL_PDU:
				case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
				case SmsManager.RESULT_ERROR_NO_SERVICE:
					Toast.makeText(SMSDeviceCommand.this, R.string.Command_send_failed, 3000).show();
					break;
				}

			} else if (action.equals(DELIVERY_ACTION)) {
				// Delivery reports: RESULT_OK needs no message.
				switch (result) {
				case Activity.RESULT_OK:
					break;

				case 2:
					Toast.makeText(SMSDeviceCommand.this, R.string.Command_send_failed, 3000).show();
					break;
				}
			}

		}

	}

}
