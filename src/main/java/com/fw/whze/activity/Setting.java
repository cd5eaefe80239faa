/*
 * Shows a command menu for the selected device, sends the chosen command to the web service and
 * waits for the device's answer. onCreate gets the model code, either from the device array held
 * by Application or from saved settings. It builds menuItems from the saved send-command flags and
 * that model, then starts one of two fetches. GetDeviceSetInfo fills the state fields that
 * pre-fill the dialogs; GetDeviceDetail builds device for the http and sms buttons. A tapped row
 * opens the dialog chosen by its text in showCommandDialog, whose confirm button calls
 * sendCommand, and onResult routes each reply by the callback type given to its client. A numeric
 * reply to a type 1 send shows a progress dialog, arms a 50-second timer and polls GetResponse
 * through getResponseHandler; progressDialog and timer are shared by the handlers and the timer
 * task, and a null progressDialog means no wait is in progress.
 */
package com.fw.whze.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.app.TimePickerDialog.OnTimeSetListener;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.SmsManager;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.fw.gps.model.DeviceInfo;
import com.fw.gps.util.AppSettings;
import com.fw.gps.util.Application;
import com.fw.gps.util.WebServiceClient;
import com.fw.whze.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also serves as the result listener of every WebServiceClient it creates, and the callback type
 * handed to each client is the only thing onResult uses to tell the replies apart.
 */
public class Setting extends Activity implements WebServiceClient.ResultListener {

	/**
	 * Model code from the GetDeviceDetail reply; it drives only the devicetype of the DeviceInfo built
	 * from that reply.
	 */
	private int detailModel;
	/**
	 * Built only from a GetDeviceDetail reply (callback type 100) and handed to SMSDevice by the
	 * http and sms buttons. It stays null until that reply has been parsed, and always for the
	 * model codes that fetch settings instead of device detail.
	 */
	DeviceInfo device;
	/**
	 * Display texts of the rows in list order. A row's position indexes this list, but its text,
	 * not its position, chooses the dialog in showCommandDialog and the icon in
	 * MenuAdapter.getView.
	 */
	private List<String> menuItems; 
	/**
	 * Non-null only while a type 1 command is waiting for its answer; the timer task reads it to
	 * decide whether the timeout toast is still due, and dismissProgressHandler sets it back to
	 * null.
	 */
	private ProgressDialog progressDialog;
	private ListView listView;
	/**
	 * Device model code. It stays 0 when no entry matches, which leaves only the flag rows and
	 * change_password in the menu and takes the GetDeviceDetail path at the end of onCreate.
	 */
	private int model = 0;
	private MenuAdapter adapter;
	/**
	 * Number of GetResponse queries made for the current command; set to 1 just before the first
	 * query, and when the third query still finds no answer, polling stops with a timeout.
	 */
	private int commandRetryCount;
	/**
	 * Id returned by SendCommandByAPP for the latest type 1 command; each GetResponse query sends
	 * it as CommandID.
	 */
	private int commandId;
	/**
	 * Start and stop times joined by a comma, as "08:00,20:00". It is set only when a sentinel
	 * tracking dialog is confirmed, so it holds the last pair sent from this screen.
	 */
	private String sentinelTime;
	private String commandType;
	/**
	 * Maps a row's display text to its drawable id; filled by initIconMap and read by
	 * MenuAdapter.getView for every row it draws.
	 */
	private Map<String, Integer> iconMap;
	/**
	 * UR value from the last settings reply, used to pre-fill the model 182 master number field.
	 */
	private String masterNumber;
	/**
	 * WKMD value from the settings reply; 0, 1 or 2 preselects that entry of the work pattern
	 * spinner, and any other value leaves the first entry selected.
	 */
	private int workMode;
	/**
	 * Spinner index confirmed in the work pattern dialog, sent as the WKMD parameter.
	 */
	private int workModeChoice;
	/**
	 * ZD value from the settings reply; 0 or 1 preselects the model 182 vibration spinner.
	 */
	private int alarmVibrationState;
	private int alarmVibrationChoice;
	/**
	 * uploadTime from the settings reply, kept as text so it can be put straight into the upload
	 * interval field of the models that pre-fill it.
	 */
	private String uploadTime;
	/**
	 * LA value from the settings reply; 0 or 1 preselects the fall-off alarm spinner.
	 */
	private int fallOffState;
	private int fallOffChoice;
	/**
	 * MC value from the settings reply; 0 to 3 preselects one of the four alarm type entries.
	 */
	private int alarmTypeState;
	private int alarmTypeChoice;
	/**
	 * Text last sent with the UR command from the model 182 master number dialog.
	 */
	private String masterNumberInput;
	/**
	 * sos3 from the settings reply; it fills the third SOS field, which is shown for models 183
	 * and 185 and no others.
	 */
	private String sosNumber3;
	private String sosNumber2;
	/**
	 * sos1 from the settings reply, put in the first SOS field; the reply must carry this key,
	 * because it is read with getString and a missing key stops the parse.
	 */
	private String sosNumber1;
	/**
	 * SOSSMS value from the settings reply; 0 or 1 preselects the SOS reminder spinner.
	 */
	private int sosSmsState;
	/**
	 * LOWBAT value from the settings reply; 0 or 1 preselects the low battery reminder spinner.
	 */
	private int lowBatState;
	/**
	 * SHAVE value from the settings reply; for models 183 and 185 it preselects the alarm
	 * vibration spinner, which then sends SHAVE.
	 */
	private int shaveState;
	/**
	 * KSPK value from the settings reply; 0 or 1 preselects the horn switch spinner.
	 */
	private int hornState;
	/**
	 * centerPhone from the settings reply, put in the center number field.
	 */
	private String centerNumber;
	/**
	 * KLED value from the settings reply; 0 or 1 preselects the two-entry LED spinner used by
	 * models 183 and 185.
	 */
	private int ledState;
	/**
	 * TIM value from the settings reply, kept as text and put in the intelligent mode field.
	 */
	private String intelligentTime;
	/**
	 * VOX value from the settings reply as text; "1" preselects open, any other non-empty value
	 * close.
	 */
	private String voxState;
	/**
	 * POW value from the settings reply as text; "1" preselects the boot entry of the remote
	 * shutdown spinner.
	 */
	private String powState;
	/**
	 * SPOF value from the settings reply, a boot and a shutdown time joined by a dash, as
	 * "07:00-22:00".
	 */
	String spofTime;
	/**
	 * Timeout timer of the command being awaited; replaced on each new type 1 send, cancelled when
	 * polling ends, and set to null by its own task when it fires.
	 */
	Timer timer;
	/**
	 * Scratch calendar shared by every time picker on this screen; each picker click reloads it
	 * from the tapped field before showing the picker, so values never leak from one field to
	 * another.
	 */
	private Calendar calendar = Calendar.getInstance();
	/**
	 * 24-hour hour:minute format used both to parse a field's text into calendar and to write the
	 * picked time back into the field.
	 */
	SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.setting);
        Application app = (Application)getApplication();
        // Login type 0 looks the model up in the device array held by Application, matching on the
        // saved device id; any other login type uses the model saved in settings.
        if(AppSettings.getInstance(this).getLoginType() == 0){
        	for(int i = 0; i < Application.getArray().length(); i++){
        		JSONObject obj;
    			try {
    				obj = Application.getArray().getJSONObject(i);
    				// The first entry whose id matches wins and ends the search; with no match,
    				// model keeps its initial value of 0.
    				if(AppSettings.getInstance(this).getDeviceId() == obj.getInt("id")){
        				model = obj.getInt("model");
        				break;
        			}
    			} catch (JSONException e) {
    				// A malformed array entry is only logged, and the search continues with the
    				// next entry.
    				e.printStackTrace();
    			}
        	}
        }
        else{
        	model = AppSettings.getInstance(this).getModel();
        }
        // The back button only closes this screen; nothing sent so far is undone.
        findViewById(R.id.button_back).setOnClickListener(new OnClickListener(){
        	@Override
			public void onClick(View v){
        		finish();
        	}
        });
        // Opens SettingRecord; this screen keeps running underneath it.
        findViewById(R.id.button_list).setOnClickListener(new OnClickListener(){
        	@Override
			public void onClick(View v){
        		Intent intent = new Intent();
        		intent.setClass(Setting.this, SettingRecord.class);
        		startActivity(intent);
        	}
        });
        
        // The insertion order into this list is the row order the list view shows.
        menuItems = new LinkedList<String>();
        // The saved send-command setting is a dash-joined list of flags, and each of the first
        // four that equals 1 adds its row: "1-0-1-0" adds oiloff and setfence, in that order,
        // before any model rows.
        if (AppSettings.getInstance(Setting.this).getSendCommand().length() > 0) {
			 String flags[] =AppSettings.getInstance(Setting.this).getSendCommand().split("-");
			 // A value with fewer than four parts adds none of the four flag rows; parts after the
			 // fourth are ignored.
			 if (flags.length >= 4) {
				 if (Integer.parseInt(flags[0]) == 1)
					 menuItems.add(getResources().getString(R.string.oiloff));
				 if (Integer.parseInt(flags[1]) == 1)
					 menuItems.add(getResources().getString(R.string.oilon));
				 if (Integer.parseInt(flags[2]) == 1)
					 menuItems.add(getResources().getString(R.string.setfence));
				 if (Integer.parseInt(flags[3]) == 1)
					 menuItems.add(getResources().getString(R.string.removefence));
			 }
		 }
        // Each model code below appends its own rows after the flag rows, in the order shown; a
        // code not listed here adds no rows of its own.
        if(model == 104){
        	
        	menuItems.add(getResources().getString(R.string.real_time_tracking));
        	menuItems.add(getResources().getString(R.string.timing_tracking));
        	menuItems.add(getResources().getString(R.string.tracking_once));
        	menuItems.add(getResources().getString(R.string.gps_close));
        	menuItems.add(getResources().getString(R.string.led));
        	menuItems.add(getResources().getString(R.string.shutdown));
        	
    		// Model 104 cannot use the sms button; its background is swapped for the disabled
    		// image so it also looks unavailable.
    		findViewById(R.id.button_other_command_sms).setEnabled(false);
	        findViewById(R.id.button_other_command_sms).setBackgroundResource(R.drawable.command_send_by_sms_disable);
        }else if(model == 123 || model == 126 || model == 127){
        	menuItems.add(getResources().getString(R.string.Set_Master_number));
  			menuItems.add(getResources().getString(R.string.GPS_work_hours));
  			menuItems.add(getResources().getString(R.string.upload_interval));
  			menuItems.add(getResources().getString(R.string.GPS_on));
  			menuItems.add(getResources().getString(R.string.GPS_off));
  			menuItems.add(getResources().getString(R.string.sentinel_tracking));
  			menuItems.add(getResources().getString(R.string.sentinel_tracking_close));
  			menuItems.add(getResources().getString(R.string.timing_tracking));
  			menuItems.add(getResources().getString(R.string.timing_GPS_on));
  			menuItems.add(getResources().getString(R.string.timing_GPS_off));
  			menuItems.add(getResources().getString(R.string.Restore_factory_settings));
  			// Hides the view with id linearLayout; every later model branch does the same, while
  			// model 104 and unlisted codes keep it visible.
  			findViewById(R.id.linearLayout).setVisibility(View.GONE);
        }
        else if(model == 73){
  			menuItems.add(getResources().getString(R.string.centernumber));
  			menuItems.add(getResources().getString(R.string.sosnumber));
  			menuItems.add(getResources().getString(R.string.penetrate));
  			menuItems.add(getResources().getString(R.string.vibration_sensitivity));
  			findViewById(R.id.linearLayout).setVisibility(View.GONE);
        }else if(model == 107){
  			menuItems.add(getResources().getString(R.string.setfence));
  			menuItems.add(getResources().getString(R.string.removefence));
        	menuItems.add(getResources().getString(R.string.centernumber));
        	menuItems.add(getResources().getString(R.string.sosnumber));
        	menuItems.add(getResources().getString(R.string.penetrate));
        	menuItems.add(getResources().getString(R.string.long_audio));
  			
  			findViewById(R.id.linearLayout).setVisibility(View.GONE);
        }
        else if(model == 182){
  			menuItems.add(getResources().getString(R.string.work_pattern));
  			menuItems.add(getResources().getString(R.string.alarmVibration));
  			menuItems.add(getResources().getString(R.string.fall_off_alarm));
  			menuItems.add(getResources().getString(R.string.alarm_type));
  			menuItems.add(getResources().getString(R.string.device_reboot));
  			menuItems.add(getResources().getString(R.string.set_master_number));
  			
  			menuItems.add(getResources().getString(R.string.voice_monitoring));
  			
  			menuItems.add(getResources().getString(R.string.long_audio));
  			menuItems.add(getResources().getString(R.string.offline_activation));
  			findViewById(R.id.linearLayout).setVisibility(View.GONE);
        }
        else if(model == 183){
  			menuItems.add(getResources().getString(R.string.work_model_custom));
  			menuItems.add(getResources().getString(R.string.note_monitoring_number));
        	menuItems.add(getResources().getString(R.string.sos_call_number));
        	menuItems.add(getResources().getString(R.string.makePhone));
        	menuItems.add(getResources().getString(R.string.sos_note_remind));
        	menuItems.add(getResources().getString(R.string.low_note_remind));
        	menuItems.add(getResources().getString(R.string.alarmVibration));
        	menuItems.add(getResources().getString(R.string.horn_swicth));
        	menuItems.add(getResources().getString(R.string.led));
        	
        	menuItems.add(getResources().getString(R.string.long_audio));
        	
        	menuItems.add(getResources().getString(R.string.longReset));
        	menuItems.add(getResources().getString(R.string.shutdown));
        	menuItems.add(getResources().getString(R.string.Restore_factory_settings));
  			findViewById(R.id.linearLayout).setVisibility(View.GONE);
        }else if(model == 185){
  			menuItems.add(getResources().getString(R.string.work_model_custom));
  			menuItems.add(getResources().getString(R.string.note_monitoring_number));
        	menuItems.add(getResources().getString(R.string.makePhone));
        	menuItems.add(getResources().getString(R.string.low_note_remind));
        	menuItems.add(getResources().getString(R.string.alarmVibration));
        	menuItems.add(getResources().getString(R.string.long_audio));
        	menuItems.add(getResources().getString(R.string.longReset));
        	menuItems.add(getResources().getString(R.string.Restore_factory_settings));
  			findViewById(R.id.linearLayout).setVisibility(View.GONE);
        }
        else if(model == 115 || model == 108){
  			menuItems.add(getResources().getString(R.string.upload_interval));
  			menuItems.add(getResources().getString(R.string.open_shock_alarm));
  			menuItems.add(getResources().getString(R.string.close_shock_alarm));
  			menuItems.add(getResources().getString(R.string.normal_mode));
        	menuItems.add(getResources().getString(R.string.VOX));
        	menuItems.add(getResources().getString(R.string.centernumber));
        	menuItems.add(getResources().getString(R.string.sosnumber));
        	menuItems.add(getResources().getString(R.string.penetrate));
        	menuItems.add(getResources().getString(R.string.long_audio));
        	menuItems.add(getResources().getString(R.string.remote_shutdown));
        	menuItems.add(getResources().getString(R.string.name_upload));
        	
  			findViewById(R.id.linearLayout).setVisibility(View.GONE);
        }
        else if(model ==116){
        	menuItems.add(getResources().getString(R.string.VOX));
        	menuItems.add(getResources().getString(R.string.long_audio));
  			findViewById(R.id.linearLayout).setVisibility(View.GONE);
        }
        else if(model ==117 || model ==101){
  			menuItems.add(getResources().getString(R.string.upload_interval));
  			menuItems.add(getResources().getString(R.string.open_shock_alarm));
  			menuItems.add(getResources().getString(R.string.close_shock_alarm));
  			menuItems.add(getResources().getString(R.string.normal_mode));
        	menuItems.add(getResources().getString(R.string.VOX));
        	menuItems.add(getResources().getString(R.string.centernumber));
        	menuItems.add(getResources().getString(R.string.sosnumber));
        	menuItems.add(getResources().getString(R.string.penetrate));
        	menuItems.add(getResources().getString(R.string.long_audio));
        	menuItems.add(getResources().getString(R.string.remote_shutdown));
        	menuItems.add(getResources().getString(R.string.name_upload));
        	menuItems.add(getResources().getString(R.string.timer_switch));
  			findViewById(R.id.linearLayout).setVisibility(View.GONE);
        }
        else if(model ==109 ){
  			menuItems.add(getResources().getString(R.string.setfence));
  			menuItems.add(getResources().getString(R.string.removefence));
        	menuItems.add(getResources().getString(R.string.centernumber));
        	menuItems.add(getResources().getString(R.string.sosnumber));
        	menuItems.add(getResources().getString(R.string.penetrate));
        	menuItems.add(getResources().getString(R.string.VOX));
        	menuItems.add(getResources().getString(R.string.long_audio));
        	
  			findViewById(R.id.linearLayout).setVisibility(View.GONE);
        }
        // Added for every model after all other rows, so change_password is always the last row.
        menuItems.add(getResources().getString(R.string.change_password));
        
        // Must run before the adapter draws its first row, because getView reads iconMap for every
        // row.
        initIconMap();
		
		this.listView = (ListView) findViewById(R.id.listView);
		adapter = new MenuAdapter(this);
		listView.setAdapter(adapter);
		// A cache colour hint of 0 (transparent) keeps the list from painting a solid background
		// colour behind rows while scrolling.
		listView.setCacheColorHint(0);
		listView.setTextFilterEnabled(true);
		// Only the position is passed on; showCommandDialog reads the row's text from menuItems
		// itself.
		listView.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id){
				// The position is final in the listener because the dialogs built for this row
				// capture it to reopen themselves on invalid input.
				showCommandDialog(position);
			}
		});
		
		//GPRS指令按钮
        findViewById(R.id.button_other_command_http).setOnClickListener(new OnClickListener(){
        	@Override
			public void onClick(View v){
        		// device is null until a GetDeviceDetail reply has been parsed, which also covers
        		// the model codes that never request it.
        		if(device == null){
        			Toast.makeText(Setting.this, R.string.getdataerror, 3000).show();
        			return;
        		}
        		// sendtype 1 is set by this http button and 0 by the sms button, so SMSDevice
        		// receives which button opened it along with the device.
        		device.sendtype = 1;
        		Intent intent = new Intent();
    			intent.setClass(Setting.this, SMSDevice.class);
    			intent.putExtra("device", device);
    			startActivity(intent);
        	}
        });
        //GSM短信指令按钮
    	findViewById(R.id.button_other_command_sms).setOnClickListener(new OnClickListener(){
    		@Override
			public void onClick(View v){
    			if(device == null){
    				Toast.makeText(Setting.this, R.string.getdataerror, 3000).show();
    			}
    			else if(device.mobile.length()==0){
    				// An empty device phone number stops the sms path with its own message before
    				// SMSDevice is opened.
    				Toast.makeText(Setting.this, R.string.Phone_Number_Null, 3000).show();
    			}
    			else{
    				device.sendtype = 0;
        			Intent intent = new Intent();
        			intent.setClass(Setting.this, SMSDevice.class);
        			intent.putExtra("device", device);
        			startActivity(intent);
    			}
        	}
        });
    	// Models in this list fetch their current settings; all others fetch device detail.
    	// onResult checks the same list after a successful command to refetch settings, so the two
    	// lists must change together.
    	if(model == 73 || model == 107 || model == 108 || model == 182 || model == 183 || model == 185 || model == 115 ||model == 116 ||model == 117 ||model == 101){
    		//从服务器获取设备设置信息
    		requestDeviceSetInfo();
    	}
    	else{
            //向服务器获取设备详细信息数据
            WebServiceClient ws = new WebServiceClient(this, 100, (String)getResources().getText(R.string.loading), "GetDeviceDetail");
			// Callback type 100 sends this reply to the device detail branch of onResult, which
			// builds device; DeviceID and TimeZones come from the saved settings.
			HashMap<String, Object> values = new HashMap<String, Object>();
			values.put("DeviceID", AppSettings.getInstance(Setting.this).getDeviceId());
			values.put("TimeZones", AppSettings.getInstance(Setting.this).getTimeZone());
			ws.addListener(this);
			ws.post(values);
    	}
    }
    
    /**
     * Keys are the displayed texts, the same strings put into menuItems, so a row finds its icon
     * by its text alone. getView passes the looked-up value straight to setImageResource, so every
     * text added to menuItems needs a key here. Resources that share the same text share one key,
     * and the later put wins.
     */
    private void initIconMap(){
    	
    	this.iconMap = new HashMap<String, Integer>();
    	iconMap.put(getResources().getString(R.string.real_time_tracking), R.drawable.alarmvibration_icon);
    	iconMap.put(getResources().getString(R.string.timing_tracking), R.drawable.boot_time_icon);
    	iconMap.put(getResources().getString(R.string.sentinel_tracking), R.drawable.boot_time_icon);
    	
    	iconMap.put(getResources().getString(R.string.sentinel_tracking_close), R.drawable.boot_time_icon);
    	// tracking_once and tracking_now share this icon and, in showCommandDialog, a single
    	// branch.
    	iconMap.put(getResources().getString(R.string.tracking_once), R.drawable.offline_activation_icon);
    	iconMap.put(getResources().getString(R.string.tracking_now), R.drawable.offline_activation_icon);
    	iconMap.put(getResources().getString(R.string.gps_close), R.drawable.gps_close_icon);
    	iconMap.put(getResources().getString(R.string.shutdown), R.drawable.shutdown_icon);
    	iconMap.put(getResources().getString(R.string.led), R.drawable.alarmdisplacement_icon);
    	iconMap.put(getResources().getString(R.string.oiloff), R.drawable.oiloff_icon);
    	iconMap.put(getResources().getString(R.string.oilon), R.drawable.oilon_icon);
    	iconMap.put(getResources().getString(R.string.setfence), R.drawable.setfence_icon);
    	iconMap.put(getResources().getString(R.string.removefence), R.drawable.removefence_icon);
    	iconMap.put(getResources().getString(R.string.deviceinfo), R.drawable.deviceinfo_icon);
    	iconMap.put(getResources().getString(R.string.GPS_work_hours), R.drawable.languageandtimezone_icon);
    	iconMap.put(getResources().getString(R.string.GPS_on), R.drawable.gps_on_icon);
    	iconMap.put(getResources().getString(R.string.GPS_off), R.drawable.gps_close_icon);
    	iconMap.put(getResources().getString(R.string.timing_GPS_on), R.drawable.gps_on_icon);
    	iconMap.put(getResources().getString(R.string.timing_GPS_off), R.drawable.gps_close_icon);
    	iconMap.put(getResources().getString(R.string.Set_Master_number), R.drawable.centernumber_icon);
    	iconMap.put(getResources().getString(R.string.upload_interval), R.drawable.work_pattern_icon);
    	iconMap.put(getResources().getString(R.string.change_password), R.drawable.change_password_icon);
    	iconMap.put(getResources().getString(R.string.Restore_factory_settings), R.drawable.setfence_icon);
    	iconMap.put(getResources().getString(R.string.centernumber), R.drawable.center_number_icon);
    	iconMap.put(getResources().getString(R.string.sosnumber), R.drawable.sos);
    	iconMap.put(getResources().getString(R.string.penetrate), R.drawable.languageandtimezone_icon);
    	iconMap.put(getResources().getString(R.string.long_audio), R.drawable.long_audio_icon);
    	iconMap.put(getResources().getString(R.string.work_pattern), R.drawable.work_pattern_icon);
    	iconMap.put(getResources().getString(R.string.alarmVibration), R.drawable.alarmvibration_icon);
    	iconMap.put(getResources().getString(R.string.alarm_type), R.drawable.work_model_custom_icon);
    	iconMap.put(getResources().getString(R.string.fall_off_alarm), R.drawable.fall_off_alarm_icon);
    	iconMap.put(getResources().getString(R.string.device_reboot), R.drawable.boot_time_icon);
    	iconMap.put(getResources().getString(R.string.voice_monitoring), R.drawable.monitor_number_icon);
    	iconMap.put(getResources().getString(R.string.set_master_number), R.drawable.centernumber_icon);
    	iconMap.put(getResources().getString(R.string.offline_activation), R.drawable.offline_activation_icon);
    	iconMap.put(getResources().getString(R.string.single_job_setting), R.drawable.work_pattern_icon);
    	iconMap.put(getResources().getString(R.string.boot_interval_setting), R.drawable.work_pattern_icon);
    	iconMap.put(getResources().getString(R.string.vibration_sensitivity), R.drawable.alarmdisplacement_icon);
    	iconMap.put(getResources().getString(R.string.work_model_custom), R.drawable.work_pattern_icon);
    	iconMap.put(getResources().getString(R.string.note_monitoring_number), R.drawable.center_number_icon);
    	iconMap.put(getResources().getString(R.string.sos_call_number), R.drawable.whitelist_icon);
    	
    	iconMap.put(getResources().getString(R.string.makePhone), R.drawable.centernumber_icon);
    	iconMap.put(getResources().getString(R.string.sos_note_remind), R.drawable.callcenternumber_icon);
    	iconMap.put(getResources().getString(R.string.low_note_remind), R.drawable.removealert_icon);
    	iconMap.put(getResources().getString(R.string.longReset), R.drawable.gps_close_icon);
    	iconMap.put(getResources().getString(R.string.horn_swicth), R.drawable.horn_img);
    	
    	iconMap.put(getResources().getString(R.string.intelligent_mode), R.drawable.intelligent_icon);
    	iconMap.put(getResources().getString(R.string.normal_mode), R.drawable.normal_icon);
    	iconMap.put(getResources().getString(R.string.power_saving_mode), R.drawable.power_saving_icon);
    	
		iconMap.put(getResources().getString(R.string.VOX), R.drawable.vox_icon);
		iconMap.put(getResources().getString(R.string.open_shock_alarm), R.drawable.open_shock_icon);
		iconMap.put(getResources().getString(R.string.close_shock_alarm), R.drawable.close_shock_icon);
		iconMap.put(getResources().getString(R.string.remote_shutdown), R.drawable.shutdown_icon);
		iconMap.put(getResources().getString(R.string.name_upload), R.drawable.offline_activation_icon);
    	iconMap.put(getResources().getString(R.string.timer_switch), R.drawable.boot_time_icon);
    	
    }
    
    //获取设备设置信息
    private void requestDeviceSetInfo(){
    	// Callback type 0 sends the reply to the settings branch of onResult, which refreshes the
    	// state fields used to pre-fill dialogs. Called from onCreate and again after each
    	// successful command for the same model list.
    	WebServiceClient ws = new WebServiceClient(this, 0, (String)getResources().getText(R.string.loading), "GetDeviceSetInfo");
        HashMap<String, Object> values = new HashMap<String, Object>();
    	values.put("DeviceID", AppSettings.getInstance(this).getDeviceId());
    	ws.addListener(this);
    	ws.post(values);
    }
    
    /**
     * The number typed in a command field, or -1 when the text is none (empty, not digits, or too
     * long for an int); every range asked for starts at 0 or above, so -1 is out of range.
     */
    static int numberOf(String text) {
    	try {
    		return Integer.parseInt(text);
    	} catch (NumberFormatException e) {
    		return -1;
    	}
    }

    //点击listView响应事件
    private void showCommandDialog(final int position) {
    	// Each branch compares the tapped row's text with one or two string resources, in this
    	// order, so the first match wins; a text with no branch, or a branch whose model test
    	// fails, opens nothing. Most branches that find invalid input call this method again with
    	// the same position, which opens a fresh copy of the dialog.
    	if(menuItems.get(position).equals(getResources().getString(R.string.name_upload)) && (model == 108 ||model == 115 || model == 116 ||model == 117 ||model == 101)){
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        	builder.setTitle(menuItems.get(position)).setMessage(R.string.sure_send_command).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
    			@Override
    			public void onClick(DialogInterface dialog, int which){
    				dialog.dismiss();
    			}
    		}).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                	// DMSC# is not a command of its own; it travels as the parameter of the
                	// TOUCHUAN command.
                	sendCommand("TOUCHUAN", "DMSC#", 1);
                }
            }); 
            builder.create();
            builder.show();
    	}
    	else{
    //power 需要显示一个下拉框选项
    	if(menuItems.get(position).equals(getResources().getString(R.string.remote_shutdown))){
    		LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);
            TextView description = new TextView(this);
            description.setText(R.string.remote_shutdown_ts);
            layout.addView(description);
            // The spinner index is the POW parameter: 0 for the shutdown2 entry, 1 for the boot
            // entry.
            String[] items = new String[]{getResources().getString(R.string.shutdown2), getResources().getString(R.string.boot)};
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items);
            final Spinner spinner = new Spinner(this);
            spinner.setAdapter(adapter);
            // A stored POW of "1" preselects boot; any other value, or none yet, leaves shutdown2
            // selected.
            if(powState != null && powState.equals("1")){
            	spinner.setSelection(1);
            }
            layout.addView(spinner);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(menuItems.get(position)).setView(layout).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
    			@Override
    			public void onClick(DialogInterface dialog, int which){
    				dialog.dismiss();
    			}
    		}).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                	// Callback type 10: onResult only shows a toast for the reply, with no wait
                	// dialog, timer or polling.
                	sendCommand("POW", String.valueOf(spinner.getSelectedItemPosition()), 10);
                }
            }); 
            builder.create();
            builder.show();
    	}else if(menuItems.get(position).equals(getResources().getString(R.string.oiloff))){
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        	builder.setTitle(menuItems.get(position)).setMessage(R.string.sure_send_command).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
    			@Override
    			public void onClick(DialogInterface dialog, int which){
    				dialog.dismiss();
    			}
    		}).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                	//Oil Cut
                	sendCommand("DY", "", 1);
                }
            }); 
            builder.create();
            builder.show();
    	}
            	else if(menuItems.get(position).equals(getResources().getString(R.string.oilon))){
            		AlertDialog.Builder builder = new AlertDialog.Builder(this);
                	builder.setTitle(menuItems.get(position)).setMessage(R.string.sure_send_command).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            			@Override
            			public void onClick(DialogInterface dialog, int which){
            				dialog.dismiss();
            			}
            		}).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        	//Oil Attached
                        	sendCommand("HFY", "", 1);
                        }
                    }); 
                    builder.create();
                    builder.show();
            	}
            	else if(menuItems.get(position).equals(getResources().getString(R.string.setfence)) || menuItems.get(position).equals(getResources().getString(R.string.open_shock_alarm))){
            		//add fence
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    // Set fence and open shock alarm rows both send SF with no parameter; they
                    // differ only in the row text.
                    builder.setTitle(menuItems.get(position)).setMessage(R.string.sure_send_command).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            			@Override
            			public void onClick(DialogInterface dialog, int which){
            				dialog.dismiss();
            			}
            		}).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        	sendCommand("SF", "", 1);
                        }
                    }); 
                    builder.create();
                    builder.show();
            	}
            	else if(menuItems.get(position).equals(getResources().getString(R.string.removefence)) || menuItems.get(position).equals(getResources().getString(R.string.close_shock_alarm)) ){
            		//remove fence
            		AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    // Remove fence and close shock alarm rows both send CF with no parameter.
                    builder.setTitle(menuItems.get(position)).setMessage(R.string.sure_send_command).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            			@Override
            			public void onClick(DialogInterface dialog, int which){
            				dialog.dismiss();
            			}
            		}).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        	sendCommand("CF", "", 1);
                        }
                    }); 
                    builder.create();
                    builder.show();
            	}
            	else if(menuItems.get(position).equals(getResources().getString(R.string.single_job_setting))){
            		// Single job setting takes one number and sends it through TOUCHUAN1 after a
            		// range check.
            		LinearLayout layout = new LinearLayout(this);
                    layout.setOrientation(LinearLayout.VERTICAL);
                    final EditText interval = new EditText(this);
                    interval.setHint(this.getResources().getString(R.string.single_job_setting_hint));
                    interval.setFocusable(true);
                    interval.setInputType(InputType.TYPE_CLASS_NUMBER);
                    layout.addView(interval);
                    TextView description = new TextView(this);
                    description.setText(R.string.single_job_setting_desc);
                    description.setTextColor(Color.WHITE);
                    layout.addView(description);
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(menuItems.get(position)).setView(layout).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            			@Override
            			public void onClick(DialogInterface dialog, int which){
            				dialog.dismiss();
            			}
            		}).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        	String value = interval.getText().toString();
            		        // Accepts 0 to 300. Empty or non-numeric text fails through numberOf's
            		        // -1, as does "301", and the dialog reopens with an empty field.
            		        if(value.length()==0 || numberOf(value)<0 ||  numberOf(value)>300){
            		        	showCommandDialog(position);
            		        }
            		        else{
            		        	sendCommand("TOUCHUAN1", value, 1);
            		        }
                        }
                    }); 
                    builder.create();
            	    builder.show();
            	}
            	else if(menuItems.get(position).equals(getResources().getString(R.string.boot_interval_setting))){
            		// Boot interval setting takes one number and sends it through TOUCHUAN2 after
            		// a range check.
            		LinearLayout layout = new LinearLayout(this);
                    layout.setOrientation(LinearLayout.VERTICAL);
                    final EditText interval = new EditText(this);
                    interval.setHint(this.getResources().getString(R.string.boot_interval_setting_hint));
                    interval.setFocusable(true);
                    interval.setInputType(InputType.TYPE_CLASS_NUMBER);
                    layout.addView(interval);
                    TextView description = new TextView(this);
                    description.setText(R.string.boot_interval_setting_desc);
                    description.setTextColor(Color.WHITE);
                    layout.addView(description);
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(menuItems.get(position)).setView(layout).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            			@Override
            			public void onClick(DialogInterface dialog, int which){
            				dialog.dismiss();
            			}
            		}).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        	String value = interval.getText().toString();
            		        // Accepts 1 to 99; "0" or "100" reopens the dialog with an empty
            		        // field.
            		        if(value.length()==0 || numberOf(value)<1 ||  numberOf(value)>99){
            		        	showCommandDialog(position);
            		        }
            		        else{
            		        	sendCommand("TOUCHUAN2", value, 1);
            		        }
                        }
                    }); 
                    builder.create();
            	    builder.show();
            	}
            	else if(menuItems.get(position).equals(getResources().getString(R.string.work_pattern)) && model==182){
//            		WKMD 工作模式 参数 0 快速定位模式 1 智能模式 2 一天一次

            		LinearLayout layout = new LinearLayout(this);
                    // Reached only for model 182, the one model whose menu gets the work pattern
                    // row.
                    layout.setOrientation(LinearLayout.VERTICAL);
                    String[] items = new String[]{getResources().getString(R.string.quick_positioning_mode), getResources().getString(R.string.smart_model),getResources().getString(R.string.once_a_day)};
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items);
                    final Spinner spinner = new Spinner(this);
                    spinner.setAdapter(adapter);
                    // Preselects the stored WKMD; a value outside 0 to 2 leaves the first entry
                    // selected.
                    switch (workMode) {
					case 0: spinner.setSelection(0); break;
					case 1: spinner.setSelection(1); break;
					case 2: spinner.setSelection(2); break;
					}
                    
                    layout.addView(spinner);

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(menuItems.get(position)).setView(layout).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            			@Override
            			public void onClick(DialogInterface dialog, int which){
            				dialog.dismiss();
            			}
            		}).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        	workModeChoice = spinner.getSelectedItemPosition();
                    		// The switch maps each index to itself, so picking the third entry
                    		// sends WKMD with "2".
                    		switch (workModeChoice) {
        					case 0: workModeChoice = 0; break;
        					case 1: workModeChoice = 1; break;
        					case 2: workModeChoice = 2; break;
    						}
                        	sendCommand("WKMD", String.valueOf(workModeChoice), 1);
                        }
                    }); 
                    builder.create();
            	    builder.show();
            	}
            	else if(menuItems.get(position).equals(getResources().getString(R.string.alarmVibration))){
            		
            		// Models 182, 183 and 185 get a dialog; for any other model this row opens
            		// nothing.
            		if(model == 182 || model == 183 || model == 185){
            			LinearLayout layout = new LinearLayout(this);
                        layout.setOrientation(LinearLayout.VERTICAL);
                        String[] items = new String[]{getResources().getString(R.string.close), getResources().getString(R.string.open)};
                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items);
                        final Spinner spinner = new Spinner(this);
                        spinner.setAdapter(adapter);
                        // Model 182 shows the ZD state and models 183 and 185 the SHAVE state; a
                        // state of 2 or more leaves close selected.
                        if(model == 182){
                        	if(alarmVibrationState < 2){
                        		spinner.setSelection(alarmVibrationState);
                        	}
                        }
                        else if((model == 183 || model == 185)){
                        	if(shaveState < 2){
                        		spinner.setSelection(shaveState);
                        	}
                        }
                        layout.addView(spinner);

                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(menuItems.get(position)).setView(layout).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                			public void onClick(DialogInterface dialog, int which){
                				dialog.dismiss();
                			}
                		}).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            	// The model chooses the command: ZD for 182, SHAVE for 183 and
                            	// 185, with the spinner index, 0 for close and 1 for open, as
                            	// parameter.
                            	if(model == 182){
                            		alarmVibrationChoice = spinner.getSelectedItemPosition();
                            		sendCommand("ZD", String.valueOf(alarmVibrationChoice), 1);
                            	}
                            	else if((model == 183 || model == 185)){
                            		sendCommand("SHAVE", String.valueOf(spinner.getSelectedItemPosition()), 1);
                            	}
                            }
                        }); 
                        builder.create();
                	    builder.show();
            		}
            	}
            	else if(menuItems.get(position).equals(getResources().getString(R.string.sos_note_remind))){
            		//SOS按键提醒 0 关 1 开
            		if(model == 183 || model == 185){
            			LinearLayout layout = new LinearLayout(this);
                        layout.setOrientation(LinearLayout.VERTICAL);
                        String[] items = new String[]{getResources().getString(R.string.close), getResources().getString(R.string.open)};
                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items);
                        final Spinner spinner = new Spinner(this);
                        spinner.setAdapter(adapter);
                        // A stored SOSSMS of 0 or 1 is preselected; larger values keep close.
                        if(sosSmsState < 2){
                        	spinner.setSelection(sosSmsState);
                        }
                        layout.addView(spinner);

                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(menuItems.get(position)).setView(layout).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                			public void onClick(DialogInterface dialog, int which){
                				dialog.dismiss();
                			}
                		}).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            	// SOSSMS takes the spinner index: 0 close, 1 open.
                            	sendCommand("SOSSMS", String.valueOf(spinner.getSelectedItemPosition()), 1);
                            }
                        }); 
                        builder.create();
                	    builder.show();
            		}
            	}
            	else if(menuItems.get(position).equals(getResources().getString(R.string.horn_swicth))){
            		//喇叭开关 0 关 1 开
            		if(model == 183 || model == 185){
            			LinearLayout layout = new LinearLayout(this);
                        layout.setOrientation(LinearLayout.VERTICAL);
                        String[] items = new String[]{getResources().getString(R.string.close), getResources().getString(R.string.open)};
                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items);
                        final Spinner spinner = new Spinner(this);
                        spinner.setAdapter(adapter);
                        if(hornState < 2){
                        	spinner.setSelection(hornState);
                        }
                        layout.addView(spinner);

                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(menuItems.get(position)).setView(layout).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                			public void onClick(DialogInterface dialog, int which){
                				dialog.dismiss();
                			}
                		}).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            	// KSPK takes the spinner index: 0 close, 1 open; only models 183
                            	// and 185 reach this.
                            	sendCommand("KSPK", String.valueOf(spinner.getSelectedItemPosition()), 1);
                            }
                        }); 
                        builder.create();
                	    builder.show();
            		}
            	}
            	else if(menuItems.get(position).equals(getResources().getString(R.string.low_note_remind))){
            		//低电提醒开关 0 关 1 开
            		if(model == 183 || model == 185){
            			LinearLayout layout = new LinearLayout(this);
                        layout.setOrientation(LinearLayout.VERTICAL);
                        String[] items = new String[]{getResources().getString(R.string.close), getResources().getString(R.string.open)};
                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items);
                        final Spinner spinner = new Spinner(this);
                        spinner.setAdapter(adapter);
                        // A stored LOWBAT of 0 or 1 is preselected; larger values keep close.
                        if(lowBatState < 2){
                        	spinner.setSelection(lowBatState);
                        }
                        layout.addView(spinner);

                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(menuItems.get(position)).setView(layout).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                			public void onClick(DialogInterface dialog, int which){
                				dialog.dismiss();
                			}
                		}).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            	// LOWBAT takes the spinner index: 0 close, 1 open.
                            	sendCommand("LOWBAT", String.valueOf(spinner.getSelectedItemPosition()), 1);
                            }
                        }); 
                        builder.create();
                	    builder.show();
            		}
            	}
            	else if(menuItems.get(position).equals(getResources().getString(R.string.fall_off_alarm))){
            		//脱落报警 0 关 1 开
            		LinearLayout layout = new LinearLayout(this);
                    // This dialog has no model test, so LA is sent for whatever model shows the
                    // fall-off alarm row.
                    layout.setOrientation(LinearLayout.VERTICAL);
                    String[] items = new String[]{getResources().getString(R.string.close), getResources().getString(R.string.open)};
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items);
                    final Spinner spinner = new Spinner(this);
                    spinner.setAdapter(adapter);
                    // A stored LA of 0 or 1 is preselected; larger values keep close.
                    if(fallOffState < 2){
                    	spinner.setSelection(fallOffState);
                    }
                    layout.addView(spinner);

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(menuItems.get(position)).setView(layout).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            			public void onClick(DialogInterface dialog, int which){
            				dialog.dismiss();
            			}
            		}).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        	fallOffChoice = spinner.getSelectedItemPosition();
                        	sendCommand("LA", String.valueOf(fallOffChoice), 1);
                        }
                    }); 
                    builder.create();
            	    builder.show();
            	}
            	else if(menuItems.get(position).equals(getResources().getString(R.string.alarm_type))){
            		LinearLayout layout = new LinearLayout(this);
                    layout.setOrientation(LinearLayout.VERTICAL);
                    // Four alarm type entries, indexes 0 to 3; the chosen index is sent as the MC
                    // parameter.
                    String[] items = new String[]{getResources().getString(R.string.only_servers), getResources().getString(R.string.sms_servers),getResources().getString(R.string.phone_servers),getResources().getString(R.string.phone_sms)};
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items);
                    final Spinner spinner = new Spinner(this);
                    spinner.setAdapter(adapter);
                    if(alarmTypeState < 4){
                    	spinner.setSelection(alarmTypeState);
                    }
                    layout.addView(spinner);

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(menuItems.get(position)).setView(layout).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            			public void onClick(DialogInterface dialog, int which){
            				dialog.dismiss();
            			}
            		}).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        	alarmTypeChoice = spinner.getSelectedItemPosition();
                        	sendCommand("MC", String.valueOf(alarmTypeChoice), 1);
                        }
                    }); 
                    builder.create();
            	    builder.show();
            	}
            	else if(menuItems.get(position).equals(getResources().getString(R.string.offline_activation))){
            		//离线激活,发送SMS
            		LinearLayout layout = new LinearLayout(this);
                    layout.setOrientation(LinearLayout.VERTICAL);
                    final EditText phoneNumber = new EditText(this);
                    phoneNumber.setHint(this.getResources().getString(R.string.phoneNumber));
                    phoneNumber.setFocusable(true);
                    phoneNumber.setInputType(InputType.TYPE_CLASS_NUMBER);
                    // Pre-filled with the number saved the last time this dialog was confirmed.
                    phoneNumber.setText(AppSettings.getInstance(this).getPhoneNumber());
                    layout.addView(phoneNumber);
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(menuItems.get(position)).setView(layout).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            			@Override
            			public void onClick(DialogInterface dialog, int which){
            				dialog.dismiss();
            			}
            		}).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        	String phoneNumberString = phoneNumber.getText().toString().trim();
            		        // An empty entry closes the dialog without saving a number or sending
            		        // anything.
            		        if(TextUtils.isEmpty(phoneNumberString)){
            		        	return;
            		        }
            		        // Saved before sending, so the next activation dialog offers the same
            		        // number.
            		        AppSettings.getInstance(Setting.this).setPhoneNumber(phoneNumberString);
            		        SmsManager sm = SmsManager.getDefault();
                			// Sent as a text message from this phone straight to the typed number,
                			// not through the web service, so no reply reaches onResult and no
                			// wait dialog appears.
                			sm.sendTextMessage(phoneNumberString, null, "LMT,0#", null, null);
                        }
                    }); 
                    builder.create();
            	    builder.show();
            	}
            	else if(menuItems.get(position).equals(getResources().getString(R.string.set_master_number)) && (model == 123 || model == 126 || model == 127 || model == 182)){
            		// This branch matches only for models 123, 126, 127 and 182; on any other
            		// model a row with this text falls through to the branches below.
            		if(model == 182){
            			LinearLayout layout = new LinearLayout(this);
                        layout.setOrientation(LinearLayout.VERTICAL);
                        final EditText centernumber = new EditText(this);
                        centernumber.setHint(this.getResources().getString(R.string.phoneNumber));
                        centernumber.setFocusable(true);
                        centernumber.setInputType(InputType.TYPE_CLASS_PHONE);
                        // Pre-filled with the UR value from the last settings reply.
                        centernumber.setText(masterNumber);
                        layout.addView(centernumber);
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(menuItems.get(position)).setView(layout).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                			@Override
                			public void onClick(DialogInterface dialog, int which){
                				dialog.dismiss();
                			}
                		}).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
    	                    @Override
    	                    public void onClick(DialogInterface dialog, int which) {
    	                    	// The typed text is kept and sent with UR as is; this dialog has
    	                    	// no empty check.
    	                    	masterNumberInput = centernumber.getText().toString();
	                    		sendCommand("UR", masterNumberInput, 1);
    	                    }
    	                }); 
    	                builder.create();
    	        	    builder.show();
                	}
            		else{
            			LinearLayout layout = new LinearLayout(this);
                        layout.setOrientation(LinearLayout.VERTICAL);
                        // Inside this branch masterNumber names this EditText, hiding the activity
                        // field of the same name.
                        final EditText masterNumber = new EditText(this);
                        masterNumber.setHint(R.string.Phone_Number);
                        masterNumber.setFocusable(true);
                        masterNumber.setInputType(InputType.TYPE_CLASS_PHONE);
                        layout.addView(masterNumber);
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(menuItems.get(position)).setView(layout).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                			@Override
                			public void onClick(DialogInterface dialog, int which){
                				dialog.dismiss();
                			}
                		}).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
    	                    @Override
    	                    public void onClick(DialogInterface dialog, int which) {
    	                    	// S7101 carries the typed number as is, with no empty check and no
    	                    	// pre-fill.
    	                    	sendCommand("S7101", masterNumber.getText().toString(), 1);
    	                    	
    	                    }
    	                }); 
    	                builder.create();
    	        	    builder.show();
            		}
        	}
        	else if(menuItems.get(position).equals(getResources().getString(R.string.voice_monitoring))  || menuItems.get(position).equals(getResources().getString(R.string.makePhone))){
        		// Voice monitoring and make phone share one dialog; the model and the row text
        		// choose the command on confirm.
        		LinearLayout layout = new LinearLayout(this);
                layout.setOrientation(LinearLayout.VERTICAL);
                final EditText monitornumber = new EditText(this);
                monitornumber.setHint(this.getResources().getString(R.string.PhoneNumber));
                monitornumber.setFocusable(true);
                monitornumber.setInputType(InputType.TYPE_CLASS_PHONE);
                // Pre-filled with the monitor number saved in settings by the last confirm of this
                // dialog.
                monitornumber.setText(AppSettings.getInstance(this).getMonitorNumber());
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(menuItems.get(position));
                // Reads as (not 183 and not 185) or not voice monitoring: the number field is
                // shown unless this is voice monitoring on 183 or 185, which shows a confirmation
                // message instead.
                if(model != 183 && model != 185  || !menuItems.get(position).equals(getResources().getString(R.string.voice_monitoring))){
                	layout.addView(monitornumber);
                	builder.setView(layout);
                }
                else{
                	builder.setMessage(R.string.sure_send_command);
                }
                builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
        			@Override
        			public void onClick(DialogInterface dialog, int which){
        				dialog.dismiss();
        			}
        		}).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    	// The field text is saved before any check, even when nothing is sent
                    	// afterwards.
                    	AppSettings.getInstance(Setting.this).setMonitorNumber(monitornumber.getText().toString());
                    	// Nothing is sent for empty text. On 183 or 185 voice monitoring the
                    	// hidden field still holds the saved number, so an empty saved number
                    	// means MONITOR is never sent.
                    	if(monitornumber.getText().toString().length() > 0){
                    		// Model 182 sends JT with the number; 183 and 185 send CALL with the
                    		// number, or MONITOR with no parameter; any other model only saves the
                    		// number.
                    		if(model == 182){
                    			sendCommand("JT", monitornumber.getText().toString(), 1);//监听
                    		}
                    		else if(model == 183 || model == 185){
                    			if(menuItems.get(position).equals(getResources().getString(R.string.makePhone))){
                    				sendCommand("CALL", monitornumber.getText().toString(), 1);
                    			}
                    			else if(menuItems.get(position).equals(getResources().getString(R.string.voice_monitoring))){
                    				sendCommand("MONITOR", "", 1);//监听
                    			}
                    		}
                    	}
                    	
                    }
                }); 
                builder.create();
        	    builder.show();
        	}
        	else if(menuItems.get(position).equals(getResources().getString(R.string.device_reboot)) || menuItems.get(position).equals(getResources().getString(R.string.longReset))){
        		// Device reboot and long reset both send RESET with no parameter.
        		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    			builder.setMessage(R.string.sure_send_command).setTitle(menuItems.get(position)).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
    				@Override
    				public void onClick(DialogInterface dialog, int which){ 
    					dialog.dismiss();
    				}
    			}).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
    				@Override
    				public void onClick(DialogInterface dialog, int which){
    					// Callback type 10, so only a toast follows the reply.
    					sendCommand("RESET", "", 10);
    				}
    			});
    			builder.create();
    			builder.show();
        	}
        	else if(menuItems.get(position).equals(getResources().getString(R.string.centernumber)) || menuItems.get(position).equals(getResources().getString(R.string.note_monitoring_number))){
        		LinearLayout layout = new LinearLayout(this);
                layout.setOrientation(LinearLayout.VERTICAL); 
                final EditText centernumber = new EditText(this);
                centernumber.setHint(this.getResources().getString(R.string.centernumber));
                centernumber.setFocusable(true);
                // Pre-filled with centerPhone from the last settings reply.
                centernumber.setText(centerNumber);
                centernumber.setInputType(InputType.TYPE_CLASS_PHONE);
                layout.addView(centernumber); 
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(menuItems.get(position)).setView(layout).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
        			@Override
        			public void onClick(DialogInterface dialog, int which){
        				dialog.dismiss();
        			}
        		}).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    	String value = centernumber.getText().toString();
            		        // Empty text reopens the dialog; otherwise models 183 and 185 send
            		        // CENTER and all others S7101, both with the typed number.
            		        if(value.length() == 0){
            		        	showCommandDialog(position);
            		        }
            		        else{
            		        	if(model == 183 || model == 185){
            		        		sendCommand("CENTER",value, 1);
            		        	}
            		        	else{
            		        		sendCommand("S7101", value, 1);
            		        	}
            		        }
                    	
                    }
                }); 
                builder.create();
        	    builder.show();	
        	}
        	else if(menuItems.get(position).equals(getResources().getString(R.string.sosnumber)) || menuItems.get(position).equals(getResources().getString(R.string.sos_call_number))){
        		LinearLayout layout = new LinearLayout(this);
	        	layout.setOrientation(LinearLayout.VERTICAL);
	        	final EditText sos1 = new EditText(this);
	        	sos1.setHint(this.getResources().getString(R.string.PhoneNumber) + "1");
	        	sos1.setFocusable(true);
	        	sos1.setText(sosNumber1);
	        	sos1.setInputType(InputType.TYPE_CLASS_PHONE);
	        	layout.addView(sos1);
	        	final EditText sos2 = new EditText(this);
	        	sos2.setHint(this.getResources().getString(R.string.PhoneNumber) + "2");
	        	sos2.setFocusable(true);
	        	sos2.setText(sosNumber2);
	        	sos2.setInputType(InputType.TYPE_CLASS_PHONE);
	        	layout.addView(sos2);
	        	final EditText sos3 = new EditText(this);
	        	sos3.setHint(this.getResources().getString(R.string.PhoneNumber) + "3");
	        	sos3.setFocusable(true);
	        	sos3.setText(sosNumber3);
	        	sos3.setInputType(InputType.TYPE_CLASS_PHONE);
	        	// The third field is built for every model, but it is added to the layout only for
	        	// 183 and 185, so other models never show or send it.
	        	if(model == 183 || model == 185){
		        	layout.addView(sos3);
	        	}
	        	
	        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	            builder.setTitle(menuItems.get(position)).setView(layout).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
	    			@Override
	    			public void onClick(DialogInterface dialog, int which){
	    				dialog.dismiss();
	    			}
	    		}).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int which) {
	            		// Models 183 and 185 send all three numbers joined by commas with no empty
	            		// check: "111", "", "333" gives "111,,333". Other models need the first
	            		// number and send the first two joined by a dash, as "111-222" or "111-".
	            		if(model == 183 || model == 185){
	            			String value = sos3.getText().toString();
	            			sendCommand("SOS", sos1.getText().toString()+","+sos2.getText().toString()+","+value, 1);
	            		}
	                	else if(sos1.getText().toString().length() == 0){
	                		showCommandDialog(position);
	                	}
	                	else{
	                		sendCommand("S7102", sos1.getText().toString()+"-"+sos2.getText().toString(), 1);
	                	}
	                }
	            }); 
	            builder.create();
	    	    builder.show();
        	}
        	else if(menuItems.get(position).equals(getResources().getString(R.string.vibration_sensitivity))){
        		LinearLayout layout = new LinearLayout(this);
                layout.setOrientation(LinearLayout.VERTICAL);
                final EditText password = new EditText(this);
                password.setHint(this.getResources().getString(R.string.password));
                password.setFocusable(true); 
                layout.addView(password);
                final EditText sensitivity = new EditText(this);
                sensitivity.setHint(this.getResources().getString(R.string.vibration_sensitivity_des));
                sensitivity.setFocusable(true);
                sensitivity.setInputType(InputType.TYPE_CLASS_NUMBER);
                layout.addView(sensitivity);
                
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
			 	builder.setTitle(menuItems.get(position)).setView(layout).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    	String value1 = password.getText().toString();
                    	String value2 = sensitivity.getText().toString();
                    	// Both fields must be filled and the sensitivity must be 1 to 15; anything
                    	// else reopens the dialog with empty fields.
                    	if(value1.length()==0 || value2.length()==0 || numberOf(value2)>15 || numberOf(value2)<1){
                    		showCommandDialog(position);
                    	}
                    	else{
                    		// Sent through TOUCHUAN as VIBTIME, the password, a comma and the
                    		// level: password "x" and level 5 give "VIBTIMEx,5".
                    		sendCommand("TOUCHUAN", "VIBTIME" + value1+","+value2, 1);
                    	}
                    }
                }); 
			 	builder.create();
			 	builder.show();	
        	}
        	else if(menuItems.get(position).equals(getResources().getString(R.string.penetrate))){
        		LinearLayout layout = new LinearLayout(this);
                layout.setOrientation(LinearLayout.VERTICAL);
                final EditText penetrate = new EditText(this);
                penetrate.setHint(this.getResources().getString(R.string.penetrate));
                penetrate.setFocusable(true);
                penetrate.setInputType(InputType.TYPE_CLASS_TEXT);
                layout.addView(penetrate);
		        AlertDialog.Builder builder = new AlertDialog.Builder(this);
		        builder.setTitle(menuItems.get(position)).setView(layout).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    	String value = penetrate.getText().toString();
                    	// Empty text reopens the dialog; any other text is sent unchanged as the
                    	// TOUCHUAN parameter.
                    	if(value.length() == 0 ){
                    		showCommandDialog(position);
                    	}
                    	else{
                    		sendCommand("TOUCHUAN", value, 1);
                    	}
                    }
                }); 
		        builder.create();
            	builder.show();
        	}
        	else if(menuItems.get(position).equals(getResources().getString(R.string.real_time_tracking))){
        		
        		AlertDialog.Builder builder = new AlertDialog.Builder(this);
            	builder.setTitle(menuItems.get(position)).setMessage(R.string.sure_send_command).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
        			@Override
        			public void onClick(DialogInterface dialog, int which){
        				dialog.dismiss();
        			}
        		}).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    	sendCommand("S71S", "", 1);
                    }
                }); 
                builder.create();
                builder.show();
        	}
        	else if(menuItems.get(position).equals(getResources().getString(R.string.GPS_work_hours))){
        		LinearLayout layout = new LinearLayout(this);
                layout.setOrientation(LinearLayout.VERTICAL); 
                final EditText GPSWork = new EditText(this);
			 	GPSWork.setHint(R.string.time_5_4320_minute);
                GPSWork.setFocusable(true);
                GPSWork.setInputType(InputType.TYPE_CLASS_NUMBER);
                layout.addView(GPSWork); 
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(menuItems.get(position)).setView(layout).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    	
                    	String value = GPSWork.getText().toString();
                    	// Empty text reopens the dialog; a number outside 5 to 4320 shows a toast
                    	// and closes it, dropping the entry.
                    	if(value.length() == 0 ){
                    		showCommandDialog(position);
                    	}
                    	else{
                    		int minutes = numberOf(value);
			    			 // Non-numeric text gives -1 from numberOf and so lands in the
			    			 // out-of-range toast.
			    			 if (minutes < 5 || minutes > 4320) {
								    Toast.makeText(Setting.this, R.string.exceed_limit, 3000).show();
									return;
							 }
                    		// The raw text is sent, so "0010" passes the check as 10 but goes out
                    		// as "0010".
                    		sendCommand("330S711", GPSWork.getText().toString(), 1);
                    	}
                    	
                    	
                    }
                }); 
                builder.create();
            	builder.show();
        	}
        	else if(menuItems.get(position).equals(getResources().getString(R.string.upload_interval)) || menuItems.get(position).equals(getResources().getString(R.string.work_model_custom))){
        		// These models take any non-empty text, pre-filled from uploadTime, and send it
        		// with D1 without a range check.
        		if(model == 108 || model ==115 || model ==116 || model ==117 || model ==101){
        			LinearLayout layout = new LinearLayout(this);
			        layout.setOrientation(LinearLayout.VERTICAL); 
			        final EditText interval = new EditText(this);
			        interval.setHint(R.string.unit_second_5_3600);
			        interval.setFocusable(true); 
			        interval.setText(uploadTime);
			        interval.setInputType(InputType.TYPE_CLASS_NUMBER);
			        layout.addView(interval); 
			    AlertDialog.Builder builder = new AlertDialog.Builder(this);
			    builder.setTitle(menuItems.get(position)).setView(layout).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			         @Override
			         public void onClick(DialogInterface dialog, int which) {
			         dialog.dismiss();
			         }
			    }).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
			        @Override
			         public void onClick(DialogInterface dialog, int which) {
			        	String value = interval.getText().toString();
			    		        if(value.length() == 0 ){
			    		        	showCommandDialog(position);
			    		        }
			    		        else{
			    		        	sendCommand("D1", value, 1);
			    		        }
			         
			        }
			     }); 
			     builder.create();
			     builder.show();
        		}else{
        			LinearLayout layout = new LinearLayout(this);
			        layout.setOrientation(LinearLayout.VERTICAL); 
			        final EditText uploadInterval = new EditText(this);
			        // The hint and the range checked below both depend on the model: 127 takes 1
			        // to 240, 183 and 185 take 10 to 3600, all others 2 to 48.
			        if(model == 127){
			        	uploadInterval.setHint(R.string.time_1_240_hour);
			        }
			        else if(model == 183 || model == 185){
			        	uploadInterval.setHint(getResources().getString(R.string.Time10_3600seconds));
			        	uploadInterval.setText(uploadTime);
			        }
			        else{
			        	uploadInterval.setHint(R.string.time_2_48_hour);
			        }
			        uploadInterval.setFocusable(true);
			        uploadInterval.setInputType(InputType.TYPE_CLASS_NUMBER);
			        layout.addView(uploadInterval); 
			        AlertDialog.Builder builder = new AlertDialog.Builder(this);
			        builder.setTitle(menuItems.get(position)).setView(layout).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
	    			    @Override
	    			    public void onClick(DialogInterface dialog, int which) {
	                	    
	    					dialog.dismiss();
	    			    }
	    		    }).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
	                   @Override
	                   public void onClick(DialogInterface dialog, int which) {
	                	   String value = uploadInterval.getText().toString();
	    		           if(value.length() == 0 ){
	    		        	   showCommandDialog(position);
	    		           }
	    		           else{
	    		            	// Non-numeric text gives -1, which fails every range below and
	    		            	// shows the toast.
	    		            	int uploadIntervalInt = numberOf(value);
	    		            	if(model == 127){
	    		            		if(uploadIntervalInt < 1 || uploadIntervalInt > 240){
	    		            			Toast.makeText(Setting.this, R.string.exceed_limit, 3000).show();
	    	    		            	return;
	    		            		}
	    		            	}
	    		            	else if(model == 183 || model == 185){
	    		            		if(uploadIntervalInt < 10 || uploadIntervalInt > 3600){
	    		            			Toast.makeText(Setting.this, R.string.exceed_limit, 3000).show();
	    	    		            	return;
	    		            		}
	    		            	}
	    		            	else if(uploadIntervalInt < 2 || uploadIntervalInt > 48){
	    		            		Toast.makeText(Setting.this, R.string.exceed_limit, 3000).show();
	    		            		return;
	    		            	}
	    		            	// Models 183 and 185 send UPLOAD, all others 330S714, in both
	    		            	// cases with the typed text rather than the parsed number.
	    		            	if(model == 183 || model == 185){
	    		            		sendCommand("UPLOAD", uploadInterval.getText().toString(), 1);
	    		            	}
	    		            	else{
	    		            		sendCommand("330S714", uploadInterval.getText().toString(), 1);
	    		            	}
	    		           }
	                   }
	    		       }); 
			          builder.create();
			          builder.show();
        		}
        	}
        	else if(menuItems.get(position).equals(getResources().getString(R.string.Restore_factory_settings))){
        	
	        	LinearLayout layout = new LinearLayout(this);
	            layout.setOrientation(LinearLayout.VERTICAL); 
	            final EditText password = new EditText(this);
			 			password.setHint(R.string.Login_Password);
			             password.setFocusable(true);
			             layout.addView(password); 
			             AlertDialog.Builder builder = new AlertDialog.Builder(this);
			             builder.setTitle(menuItems.get(position)).setView(layout).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			                 @Override
			                 public void onClick(DialogInterface dialog, int which) {
			                 dialog.dismiss();
			                 }
			             }).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
			            	 @Override
			            	 public void onClick(DialogInterface dialog, int which) {
			            		 String value = password.getText().toString();
			            		 // An empty entry reopens the dialog before any password
			            		 // comparison.
			            		 if(value.length() == 0 ){
			            			 showCommandDialog(position);
			            		 }
			            		 else{
			            			 // With no stored password, a fixed default entry or the
			            			 // stored value is accepted; with a stored password, the entry
			            			 // must equal it. A wrong entry reopens the dialog.
			            			 if(AppSettings.getInstance(Setting.this).getPassword() == null || AppSettings.getInstance(Setting.this).getPassword().length() == 0 ){
			            				 if(value.equals("123456") || value.equals(AppSettings.getInstance(Setting.this).getPassword())){
			            					 // Model 183 alone sends FACTORY; every other model,
			            					 // 185 included, sends S7113.
			            					 if(model == 183){
			            						 sendCommand("FACTORY", "", 1); 
			            					 }
			            					 else{
			            						 sendCommand("S7113", "", 1); 
			            					 }
			            				 }
			            				 else{
			            					 
			            					 showCommandDialog(position);
			            				 }
			            			 }
			            			 else if(value.equals(AppSettings.getInstance(Setting.this).getPassword())){
			            					 if(model == 183){
			            						 sendCommand("FACTORY", "", 1); 
			            					 }
			            					 else{
			            						 sendCommand("S7113", "", 1); 
			            					 }
			            			 }
			            			 else{
		            					 showCommandDialog(position);
			            			 }
			            						 
			            		 }
			            	 }
			             }); 
			             builder.create();
			             builder.show(); 
		}	
		else if(menuItems.get(position).equals(getResources().getString(R.string.GPS_on))){
        		
        		// GPS on and off, timing GPS on and off and sentinel close are plain
        		// confirmations, each sending one fixed command with an empty parameter and
        		// callback type 1.
        		AlertDialog.Builder builder = new AlertDialog.Builder(this);
            	builder.setTitle(menuItems.get(position)).setMessage(R.string.sure_send_command).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
        			@Override
        			public void onClick(DialogInterface dialog, int which){
        				dialog.dismiss();
        			}
        		}).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    	sendCommand("330S712", "", 1);
                    }
                }); 
                builder.create();
                builder.show();
        	}
		else if(menuItems.get(position).equals(getResources().getString(R.string.GPS_off))){
        		
        		AlertDialog.Builder builder = new AlertDialog.Builder(this);
            	builder.setTitle(menuItems.get(position)).setMessage(R.string.sure_send_command).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
        			@Override
        			public void onClick(DialogInterface dialog, int which){
        				dialog.dismiss();
        			}
        		}).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    	sendCommand("330S713", "", 1);
                    }
                }); 
                builder.create();
                builder.show();
        	}
		else if(menuItems.get(position).equals(getResources().getString(R.string.timing_GPS_on))){
        		AlertDialog.Builder builder = new AlertDialog.Builder(this);
            	builder.setTitle(menuItems.get(position)).setMessage(R.string.sure_send_command).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
        			@Override
        			public void onClick(DialogInterface dialog, int which){
        				dialog.dismiss();
        			}
        		}).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    	sendCommand("S71330K", "", 1);
                    }
                }); 
                builder.create();
                builder.show();
        	}
		else if(menuItems.get(position).equals(getResources().getString(R.string.timing_GPS_off))){
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        	builder.setTitle(menuItems.get(position)).setMessage(R.string.sure_send_command).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
    			@Override
    			public void onClick(DialogInterface dialog, int which){
    				dialog.dismiss();
    			}
    		}).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                	sendCommand("S71330G", "", 1);
                }
            }); 
            builder.create();
            builder.show();
    	}
		else if(menuItems.get(position).equals(getResources().getString(R.string.timing_tracking))){
				// Model 104 sends S71D after a plain confirmation; other models collect an
				// interval and a start time.
				if(model == 104){
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
	            	builder.setTitle(menuItems.get(position)).setMessage(R.string.sure_send_command).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
	        			@Override
	        			public void onClick(DialogInterface dialog, int which){
	        				dialog.dismiss();
	        			}
	        		}).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog, int which) {
	                    	sendCommand("S71D", "", 1);
	                    }
	                }); 
	                builder.create();
	                builder.show();
				}
				else{

					// Opens a 24-hour time picker on the tapped field. The field's text, parsed as
					// HH:mm, sets the picker's start; empty or unparsable text starts it at 00:00.
					OnClickListener timeListener = new OnClickListener(){
						@Override
						public void onClick(View v) {
							final EditText et = (EditText)v;
							try {
								calendar.setTime(timeFormat.parse(et.getText().toString()));
							} catch (ParseException e1) {
								e1.printStackTrace();
								Date date = new Date();
								date.setHours(0);
								date.setMinutes(0);
								date.setSeconds(0);
								calendar.setTime(date);
							}
							TimePickerDialog tdd = new TimePickerDialog(Setting.this, new OnTimeSetListener(){
								@Override
								public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
									// Only hour and minute change; format then writes 7:05 as
									// "07:05" back into the tapped field.
									calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
									calendar.set(Calendar.MINUTE, minute);
									et.setText(timeFormat.format(calendar.getTime()));
								}
							}, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
						    tdd.show();
						}
			        };
			        
					LinearLayout layout = new LinearLayout(this);
			        layout.setOrientation(LinearLayout.VERTICAL);
			        final EditText interval = new EditText(this);
			        interval.setHint(R.string.time_2_24_hour);
			        interval.setFocusable(true);
			        interval.setInputType(InputType.TYPE_CLASS_NUMBER);
			        layout.addView(interval); 
			        final EditText timing = new EditText(this);
			        timing.setHint(R.string.timing_tracking);
			        // The time field takes no focus or cursor, so a tap reaches the click listener
			        // and opens the picker instead of the keyboard.
			        timing.setCursorVisible(false);// 不获取焦点
		        	timing.setFocusable(false);
		        	timing.setFocusableInTouchMode(false);
			        layout.addView(timing);
			        timing.setOnClickListener(timeListener);
			        AlertDialog.Builder builder = new AlertDialog.Builder(this);
			        builder.setTitle(menuItems.get(position)).setView(layout).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
	    			    @Override
	    			    public void onClick(DialogInterface dialog, int which) {
	        				dialog.dismiss();
	    			    }
	    		    }).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
	                   @Override
	                   public void onClick(DialogInterface dialog, int which) {
	                	   // Interval and time joined by a dash, as "6-08:30"; neither part is
	                	   // checked, so two empty fields send "-".
	                	   sendCommand("330S715", interval.getText().toString()+"-"+timing.getText().toString(), 1);
	                   }
	    		    }); 
			        builder.create();
			        builder.show();
				}
        	}
		else if(menuItems.get(position).equals(getResources().getString(R.string.sentinel_tracking))){
			// These model codes pick a start and a stop time; all other models send S71D after a
			// plain confirmation.
			if (model == 63 || model == 123 || model == 124 || model == 125 || model == 126 || model == 127 || model == 114) {// 看门狗模式
				
				String times[] = null;
				// A stored pair longer than one character is split on commas to pre-fill the start
				// and stop fields.
				if (sentinelTime != null && sentinelTime.length() > 1) {
					times = sentinelTime.split(",");
				}
				OnClickListener timeListener = new OnClickListener() {
					@Override
					public void onClick(View v) {
						final EditText et = (EditText) v;
						try {
							calendar.setTime(timeFormat.parse(et.getText().toString()));
						} catch (ParseException e) {
							e.printStackTrace();
							Date date = new Date();
							date.setHours(0);
							date.setMinutes(0);
							date.setSeconds(0);
							calendar.setTime(date);
						}
						TimePickerDialog tdd = new TimePickerDialog(Setting.this, new OnTimeSetListener() {
							@Override
							public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
								calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
								calendar.set(Calendar.MINUTE, minute);
								et.setText(timeFormat.format(calendar.getTime()));
							}
						}, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
						tdd.show();
					}
				};

				LinearLayout layout = new LinearLayout(this);
				layout.setOrientation(LinearLayout.VERTICAL);

				// Both time fields take no focus, so taps open the shared picker listener.
				final EditText startTime = new EditText(this);
				startTime.setCursorVisible(false);
				startTime.setFocusable(false);
				startTime.setFocusableInTouchMode(false);
				if (times != null && times.length >= 1) {
					startTime.setText(times[0]);
				}
				layout.addView(startTime);

				final EditText stopTime = new EditText(this);
				stopTime.setCursorVisible(false);
				stopTime.setFocusable(false);
				stopTime.setFocusableInTouchMode(false);
				if (times != null && times.length >= 2) {
					stopTime.setText(times[1]);
				}
				layout.addView(stopTime);

				startTime.setOnClickListener(timeListener);
				stopTime.setOnClickListener(timeListener);

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(menuItems.get(position)).setView(layout).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Stored before sending, so reopening this dialog shows the times just
						// chosen, even before any reply.
						sentinelTime = startTime.getText().toString() + "," + stopTime.getText().toString();
						// The parameter is the comma-joined pair, as "08:00,20:00", with no check
						// that either field was set.
						sendCommand("330S7133", sentinelTime, 1);
					}
				});
				builder.create();
				builder.show();
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
            	builder.setTitle(menuItems.get(position)).setMessage(R.string.sure_send_command).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
        			@Override
        			public void onClick(DialogInterface dialog, int which){
        				dialog.dismiss();
        			}
        		}).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    	sendCommand("S71D", "", 1);
                    }
                }); 
                builder.create();
                builder.show();
		 	}
			
        }
		else if(menuItems.get(position).equals(getResources().getString(R.string.sentinel_tracking_close))){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
        	builder.setTitle(menuItems.get(position)).setMessage(R.string.sure_send_command).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
    			@Override
    			public void onClick(DialogInterface dialog, int which){
    				dialog.dismiss();
    			}
    		}).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                	sendCommand("S71330DDG", "", 1);
                }
            }); 
            builder.create();
            builder.show();	 
        }
        else if(menuItems.get(position).equals(getResources().getString(R.string.tracking_once)) || menuItems.get(position).equals(getResources().getString(R.string.tracking_now))){
        	
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        	builder.setTitle(menuItems.get(position)).setMessage(R.string.sure_send_command).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
    			@Override
    			public void onClick(DialogInterface dialog, int which){
    				dialog.dismiss();
    			}
    		}).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                	// Models 183 and 185 send CR, all others S71DM, both with no parameter.
                	if(model == 183 || model == 185){
                		sendCommand("CR", "", 1);//定位一次
                	}
                	else{
                		sendCommand("S71DM", "", 1);
                	}
                	
                }
            }); 
            builder.create();
            builder.show();
        }
        else if(menuItems.get(position).equals(getResources().getString(R.string.gps_close))){
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        	builder.setTitle(menuItems.get(position)).setMessage(R.string.sure_send_command).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
    			@Override
    			public void onClick(DialogInterface dialog, int which){
    				dialog.dismiss();
    			}
    		}).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                	sendCommand("S71G", "", 1);
                }
            }); 
            builder.create();
            builder.show();
        }
        else if(menuItems.get(position).equals(getResources().getString(R.string.shutdown))){
        	
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        	builder.setTitle(menuItems.get(position)).setMessage(R.string.sure_send_command).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
    			@Override
    			public void onClick(DialogInterface dialog, int which){
    				dialog.dismiss();
    			}
    		}).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                	// Models 183 and 185 send POWEROFF, all others S71GJ; callback type 10 means
                	// only a toast follows.
                	if(model == 183 || model == 185){
                		sendCommand("POWEROFF", "", 10);
                	}
                	else{
                		sendCommand("S71GJ", "", 10);
                	}
                }
            }); 
            builder.create();
            builder.show();
        }
		else if(menuItems.get(position).equals(getResources().getString(R.string.led))){
			// Other models get three LED entries, 0 close, 1 open, 2 flicker, with no
			// preselection, sent as S71LED; 183 and 185 get close or open preselected from
			// ledState, sent as KLED.
			if(model != 183 && model != 185){
				LinearLayout layout = new LinearLayout(this);
		        layout.setOrientation(LinearLayout.VERTICAL);
		        String[] items = new String[]{getResources().getString(R.string.led_close), getResources().getString(R.string.led_open), getResources().getString(R.string.led_flicker)};
		        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items);
		        final Spinner spinner = new Spinner(this);
		        spinner.setAdapter(adapter);
			    layout.addView(spinner);
			    AlertDialog.Builder builder = new AlertDialog.Builder(this);
			    builder.setTitle(menuItems.get(position)).setView(layout).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int which){
					    dialog.dismiss();
				 }
			}).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	sendCommand("S71LED", String.valueOf(spinner.getSelectedItemPosition()), 1);
                }
            }); 
            builder.create();
    	    builder.show();
	    }else{
	    	LinearLayout layout = new LinearLayout(this);
	        layout.setOrientation(LinearLayout.VERTICAL);
	        String[] items = new String[]{getResources().getString(R.string.close), getResources().getString(R.string.open)};
	        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items);
	        final Spinner spinner = new Spinner(this);
	        spinner.setAdapter(adapter);
	        if(ledState < 2){
	        	spinner.setSelection(ledState);
	        }
	        layout.addView(spinner);
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    builder.setTitle(menuItems.get(position)).setView(layout).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which){
				    dialog.dismiss();
			 }
		}).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	sendCommand("KLED", String.valueOf(spinner.getSelectedItemPosition()), 1);
            }
        }); 
        builder.create();
	    builder.show();
	}
		}
			
			else if(menuItems.get(position).equals(getResources().getString(R.string.intelligent_mode))){
				LinearLayout layout = new LinearLayout(this);
		        layout.setOrientation(LinearLayout.VERTICAL);
		        final EditText interval = new EditText(this);
		        interval.setHint(R.string.intelligent_mode_hint);
		        interval.setFocusable(true);
		        interval.setInputType(InputType.TYPE_CLASS_NUMBER);
		        // Pre-filled with the TIM value from the last settings reply.
		        interval.setText(intelligentTime);
		        layout.addView(interval); 
		        AlertDialog.Builder builder = new AlertDialog.Builder(this);
		        builder.setTitle(menuItems.get(position)).setView(layout).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
    			    @Override
    			    public void onClick(DialogInterface dialog, int which) {
        				dialog.dismiss();
    			    }
    		    }).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int which) {
                	   String value = interval.getText().toString();
                	   if (TextUtils.isEmpty(value)) {
                		   showCommandDialog(position);
                	   }else{
                		   int time = numberOf(value);
                		   // 3 to 720 is accepted and sent as typed with TIM; any other number, or
                		   // non-numeric text, reopens the dialog.
                		   if (time >= 3 && time <= 720) {
                			   sendCommand("TIM", value, 1);
                		   }else{
                			   showCommandDialog(position);
                		   }
                	   }
                   }
    		    }); 
		        builder.create();
		        builder.show();
			}
			
			else if(menuItems.get(position).equals(getResources().getString(R.string.normal_mode))){
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
            	builder.setTitle(menuItems.get(position)).setMessage(R.string.sure_send_command).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
        			@Override
        			public void onClick(DialogInterface dialog, int which){
        				dialog.dismiss();
        			}
        		}).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    	sendCommand("NOR", "", 1);
                    }
                }); 
                builder.create();
                builder.show();	 
            }
		else if(menuItems.get(position).equals(getResources().getString(R.string.power_saving_mode))){
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
            	// Same confirmation as normal mode, but the message is the power saving notice
            	// text before SAV is sent.
            	builder.setTitle(menuItems.get(position)).setMessage(R.string.power_saving_ps).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
        			@Override
        			public void onClick(DialogInterface dialog, int which){
        				dialog.dismiss();
        			}
        		}).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    	sendCommand("SAV", "", 1);
                    }
                }); 
                builder.create();
                builder.show();	 
            }
			
			else if(menuItems.get(position).equals(getResources().getString(R.string.VOX))){
				LinearLayout layout = new LinearLayout(this);
		        layout.setOrientation(LinearLayout.VERTICAL); 
		        // Padding in pixels: 50 left and right, 20 on top, none below.
		        layout.setPadding(50, 20, 50, 0);
		        TextView description = new TextView(this);
				description.setText(R.string.vox_alert);
				layout.addView(description); 
		        String[] items = new String[]{getResources().getString(R.string.close), getResources().getString(R.string.open)};
		        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items);
		        final Spinner spinner = new Spinner(this);
		        spinner.setAdapter(adapter);
		        // With a stored VOX value, "1" selects open and anything else close; with none,
		        // close stays selected.
		        if(!TextUtils.isEmpty(voxState)){
		        	spinner.setSelection(voxState.equals("1")?1:0);
		        }
			    layout.addView(spinner);
			    AlertDialog.Builder builder = new AlertDialog.Builder(this);
			    builder.setTitle(menuItems.get(position)).setView(layout).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int which){
					    dialog.dismiss();
				 }
			}).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	// Model 101 sends "60" for open and "0" for close; other models send the
                	// spinner index itself.
                	if(model == 101){
                		String param = "0";
                		switch (spinner.getSelectedItemPosition()) {
						case 0://关闭
							param = "0";
							break;
						case 1://开启
							param = "60";
							break;
						}
                		sendCommand("VOX", param, 1);
                	
                	}
                	else{
                		sendCommand("VOX", String.valueOf(spinner.getSelectedItemPosition()), 1);
                	}
                }
            }); 
            builder.create();
    	    builder.show();
	    }
			else if(menuItems.get(position).equals(getResources().getString(R.string.timer_switch))){
				String times[] = null;
				// A stored value of two or more characters is split on dashes; the fields below
				// are filled only when it gives exactly two parts.
				if(spofTime != null && spofTime.length() >=2)
					times = spofTime.split("-");
				
				LinearLayout layout = new LinearLayout(this);
		        layout.setOrientation(LinearLayout.VERTICAL); 
		        // Each time field fills the layout's width and takes a weight of 1.
		        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,1.0f);
		        
		        OnClickListener timeListener = new OnClickListener(){
					@Override
					public void onClick(View v) {
						final EditText et = (EditText)v;
						try {
							calendar.setTime(timeFormat.parse(et.getText().toString()));
						} catch (ParseException e1) {
							e1.printStackTrace();
							Date date = new Date();
							date.setHours(0);
							date.setMinutes(0);
							date.setSeconds(0);
							calendar.setTime(date);
						}
						TimePickerDialog tdd = new TimePickerDialog(Setting.this, new OnTimeSetListener(){
							@Override
							public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
								calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
								calendar.set(Calendar.MINUTE, minute);
								et.setText(timeFormat.format(calendar.getTime()));
							}
						}, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
						// The picker's negative button becomes a clear button that empties the
						// field, so a boot or shutdown time can be left blank.
						tdd.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.clear),new DialogInterface.OnClickListener() {
			                @Override
			                public void onClick(DialogInterface dialog, int which) {
			                	if(which == DialogInterface.BUTTON_NEGATIVE)
			                	et.setText("");
			                }
			            });
					    tdd.show();
					}
		        };
		        
		        TextView description = new TextView(this);
		        description.setText(R.string.boot_time);
		        layout.addView(description);
		        final EditText boot = new EditText(this);
		        boot.setHint(this.getResources().getString(R.string.boot_time));
		        boot.setCursorVisible(false);// 不获取焦点
		        boot.setFocusable(false);
		        boot.setFocusableInTouchMode(false);
		        layout.addView(boot,lp); 
		        TextView description1 = new TextView(this);
		        description1.setText(R.string.shutdown_time);
		        layout.addView(description1);
		        final EditText shutdown = new EditText(this);
		        shutdown.setHint(this.getResources().getString(R.string.shutdown_time));
		        shutdown.setCursorVisible(false);// 不获取焦点
		        shutdown.setFocusable(false);
		        shutdown.setFocusableInTouchMode(false);
		        layout.addView(shutdown,lp); 
		        
		        
		        if(times != null && times.length == 2){
			        boot.setText(times[0]);
			        shutdown.setText(times[1]);
		        }
		        boot.setOnClickListener(timeListener);
		        shutdown.setOnClickListener(timeListener);
		        AlertDialog.Builder builder = new AlertDialog.Builder(this);
		        builder.setTitle(menuItems.get(position)).setView(layout).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
    			    @Override
    			    public void onClick(DialogInterface dialog, int which) {
        				dialog.dismiss();
    			    }
    		    }).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int which) {
                	   // Boot and shutdown times joined by a dash, as "07:00-22:00"; a cleared
                	   // boot time gives "-22:00".
                	   sendCommand("SPOF", boot.getText().toString()+"-"+shutdown.getText().toString(), 1);
                   }
    		    }); 
		        builder.create();
		        builder.show();
			}
		else if(menuItems.get(position).equals(getResources().getString(R.string.deviceinfo))){
        	Intent intent = new Intent();
			// Fully qualified because the imported DeviceInfo name refers to the model class, not
			// to this activity.
			intent.setClass(Setting.this, com.fw.whze.activity.DeviceInfo.class);
			startActivity(intent);
        }
        else if(menuItems.get(position).equals(getResources().getString(R.string.long_audio))){
        	Intent intent = new Intent();
			// The long audio row opens Audio for every model that lists it; no command is sent
			// from here.
			intent.setClass(Setting.this, Audio.class);
			startActivity(intent);
        }
        else if(menuItems.get(position).equals(getResources().getString(R.string.change_password))){
        	Intent intent = new Intent();
			// The change password row is present for every model and opens Password.
			intent.setClass(Setting.this, com.fw.whze.activity.Password.class);
			startActivity(intent);
        }
    }
}

    //向服务器发送指令
    private void sendCommand(String commandType, String param, int callbackType){
    	// callbackType decides how onResult treats the reply: 1 waits for the device's answer
    	// through polling, 10 only reports that the command was sent.
    	this.commandType = commandType;
    	WebServiceClient ws = new WebServiceClient(this, callbackType, true, "SendCommandByAPP");
    	HashMap<String, Object> values = new HashMap<String, Object>();
    	// SN goes empty and Model 0 for every command; the device is named only by DeviceID from
    	// settings.
    	values.put("SN", "");
    	values.put("DeviceID", AppSettings.getInstance(this).getDeviceId());
    	values.put("CommandType", commandType);
    	values.put("Model", 0);
    	values.put("Paramter", param);
    	ws.addListener(this);
    	ws.post(values);
    }

    	//指令发送成功，弹出等待Dialog
    private Handler showProgressHandler = new Handler(){
    	@Override
        public void handleMessage(Message msg){
            try{
            	super.handleMessage(msg);
            	// Created with the activity on its main thread, so a message sent from any thread
            	// runs this on the main thread.
            	progressDialog = new ProgressDialog(Setting.this);
            	progressDialog.setMessage(getResources().getString(R.string.commandsendwaitresponse));
            	// Not cancelable, so the wait ends only when dismissProgressHandler runs on an
            	// answer, an error or the timeout.
            	progressDialog.setCancelable(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.show();
            }
            catch(Exception e){
            	e.printStackTrace();
            }
        }
    };
    //关闭等待Dialog
    private Handler dismissProgressHandler = new Handler(){
    	// Nulling progressDialog tells a later timer task that no wait is left, so it skips the
    	// timeout toast.
    	public void handleMessage(Message msg){
    		try{
    			super.handleMessage(msg);
    			if(progressDialog != null){
    				progressDialog.dismiss();
            		progressDialog = null;
    			}
        	}
        	catch(Exception e){
        		e.printStackTrace();
        	}
    	}
    };

    	//获取异步返回的数据
	private Handler getResponseHandler = new Handler(){
		public void handleMessage(Message msg){
			try{
				super.handleMessage(msg);
				// Callback type 2 sends the reply to the polling branch of onResult, which may
				// send this handler another message to query again.
				WebServiceClient ws = new WebServiceClient(Setting.this, 2, false, "GetResponse");
				HashMap<String, Object> values = new HashMap<String, Object>();
				// commandId is read when the message is handled, so each query asks about the
				// latest type 1 command.
				values.put("CommandID", commandId);
				values.put("TimeZones", AppSettings.getInstance(Setting.this).getTimeZone());
				ws.addListener(Setting.this);
				ws.postWithCallback(values);
        	}
        	catch(Exception e){
        		e.printStackTrace();
        	}
        }
    };

    /**
     * Runs for every reply of every client created here. Types 0 and 100 store data, types 1 and
     * 10 report the result of a send, and type 2 handles one poll answer.
     */
    @Override
    public void onResult(String method, int callbackType, String result) {
        // Type 0, settings reply: sos1, sos2 and centerPhone must be present; a missing one ends
        // the parse there, leaving every later field unchanged.
        if (callbackType == 0) {
        	try {
				JSONObject obj = new JSONObject(result);
				int state = obj.getInt("state");
				if(state == 0){
					sosNumber1 = obj.getString("sos1");
					sosNumber2 = obj.getString("sos2");
					centerNumber = obj.getString("centerPhone");
					// WKMD has its own catch, so a value that is not an integer only skips the
					// work mode.
					try {
						if(obj.has("WKMD")){
							workMode = obj.getInt("WKMD");
						}
					} catch (JSONException e) {
					}
					
					if(obj.has("UR")){
						masterNumber = obj.getString("UR");
					}
					// Each state key is read only when present and non-empty; a non-integer value
					// throws to the outer catch, leaving this and every later field unchanged.
					if(obj.has("ZD") && !TextUtils.isEmpty(obj.getString("ZD"))){
						alarmVibrationState = obj.getInt("ZD");
					}
					if(obj.has("LA") && !TextUtils.isEmpty(obj.getString("LA"))){
						fallOffState = obj.getInt("LA");
					}
					if(obj.has("MC") && !TextUtils.isEmpty(obj.getString("MC"))){
						alarmTypeState = obj.getInt("MC");
					}
					if(obj.has("uploadTime") && !TextUtils.isEmpty(obj.getString("uploadTime"))){
						uploadTime = obj.getString("uploadTime");
					}
					if(obj.has("sos3")){
						sosNumber3 = obj.getString("sos3");
					}
					if(obj.has("SOSSMS") && !TextUtils.isEmpty(obj.getString("SOSSMS"))){
						sosSmsState = obj.getInt("SOSSMS");
					}
					if(obj.has("LOWBAT") && !TextUtils.isEmpty(obj.getString("LOWBAT"))){
						lowBatState = obj.getInt("LOWBAT");
					}
					if(obj.has("SHAVE") && !TextUtils.isEmpty(obj.getString("SHAVE"))){
						shaveState = obj.getInt("SHAVE");
					}
					if(obj.has("KSPK") && !TextUtils.isEmpty(obj.getString("KSPK"))){
						hornState = obj.getInt("KSPK");
					}
					if(obj.has("KLED") && !TextUtils.isEmpty(obj.getString("KLED"))){
						ledState = obj.getInt("KLED");
					}
					if(obj.has("TIM")){
						intelligentTime = obj.getString("TIM");
					}
					if(obj.has("VOX")){
						voxState = obj.getString("VOX");
					}
					if(obj.has("POW")){
						powState = obj.getString("POW");
					}
					if(obj.has("SPOF")){
						spofTime = obj.getString("SPOF");
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
        	
        } else if (callbackType == 1) {
        	// Type 1: replies -1 to -5 are error codes shown as toasts; any other reply is taken
        	// as the new command id.
        	if(result.equals("-1")){
        		Toast.makeText(this, R.string.device_notexist, 3000).show();
        	}
        	else if(result.equals("-2")){
        		Toast.makeText(this, R.string.device_offline, 3000).show();
        	}
        	else if(result.equals("-3")){
        		Toast.makeText(this, R.string.command_send_failed, 3000).show();
        	}
        	else if(result.equals("-4")){
        		Toast.makeText(this, R.string.command_invalid, 3000).show();
        	}   
        	else if(result.equals("-5")){
        		Toast.makeText(this, R.string.command_save, 3000).show();
        	}
        	else{
        		// Shows the wait dialog, replaces any running timer, arms a 50-second timeout and
        		// starts the first GetResponse query.
        		showProgressHandler.sendEmptyMessage(0);
        		// Cancels the timer of an earlier command still waiting, so only the newest
        		// command can time out.
        		if(timer != null){
        			timer.cancel();
    		    	timer.purge();
        		}
        		timer = new Timer();
        		timer.schedule(new TimerTask(){
					@Override
					public void run() {
						// Toast needs a Looper on the calling thread, and the timer thread has
						// none until this runs. The loop handles the messages already queued, then
						// returns, so the task ends.
						Looper.prepare();
			    		// The toast and dismissal happen only if the wait dialog is still up; an
			    		// answer or error within 50 seconds has already nulled it.
			    		if(progressDialog!= null){
			    			Toast.makeText(Setting.this, R.string.commandsendtimeout, 3000).show();
			    			dismissProgressHandler.sendEmptyMessage(0);
			    		}
			    		// Clears the reference once the timeout has run, so the next send finds no
			    		// timer to cancel.
			    		timer = null;
						Looper.myLooper().quitSafely();
						Looper.loop();
					}
            	}, 50000);
        		commandRetryCount = 1;
            	// commandId must be set before getResponseHandler handles its message, since that
            	// query sends it as CommandID.
            	commandId = Integer.parseInt(result);
            	getResponseHandler.sendEmptyMessage(0);
        	}
        } else if (callbackType == 10) {
        	// Type 10: same error codes, otherwise a sending toast; no wait dialog, timer or
        	// polling follow.
        	if(result.equals("-1")){
        		Toast.makeText(this, R.string.device_notexist, 3000).show();
        	}
        	else if(result.equals("-2")){
        		Toast.makeText(this, R.string.device_offline, 3000).show();
        	}
        	else if(result.equals("-3")){
        		Toast.makeText(this, R.string.command_send_failed, 3000).show();
        	}
        	else if(result.equals("-4")){
        		Toast.makeText(this, R.string.command_invalid, 3000).show();
        	}
        	else if(result.equals("-5")){
        		Toast.makeText(this, R.string.command_save, 3000).show();
        	}
        	else{
        		Toast.makeText(this, R.string.commandsending, 3000).show();
        	}
        	
        } else if (callbackType == 2) {//获取异步返回的数据
        	try {
				JSONObject json = new JSONObject(result);
				int state = json.getInt("state");
				if(state == 0){
					// isResponse 0 means no answer yet: the first two such replies wait five
					// seconds and query again, so at most three queries are made before the
					// timeout toast.
					if(json.getInt("isResponse") == 0){
						if(commandRetryCount < 3){
							commandRetryCount++;
							try {
								// The five-second wait runs on the thread that delivered this
								// reply, before the next query is queued.
								Thread.sleep(5000);
							}
							catch (InterruptedException e) {
								e.printStackTrace();
							}
						    getResponseHandler.sendEmptyMessage(0);
						}
						else{//超时
							Toast.makeText(this, R.string.commandsendtimeout, 3000).show();
							if(timer != null){
								timer.cancel();
								timer.purge();
							}
							dismissProgressHandler.sendEmptyMessage(0);
						}
					}
					else{//指令发送成功
						// Stops the timer and closes the wait dialog; for the settings models it
						// then refetches settings, so the dialogs pre-fill the new values.
						Toast.makeText(this, R.string.commandsendsuccess, 3000).show();
						if(timer != null){
							timer.cancel();
							timer.purge();
						}
						dismissProgressHandler.sendEmptyMessage(0);
						if(model == 73 || model == 107 || model == 108 || model == 182 || model == 183 || model == 185 || model == 115 ||model == 116 ||model == 117 ||model == 101){
				    		//重新获取设备设置信息
							requestDeviceSetInfo();
				    	}
					}
				}else if(state == 2002){//无数据
					// State 2002: no data for this command id, so polling stops and the wait
					// dialog closes.
					if(timer != null){
						timer.cancel();
						timer.purge();
					}
					dismissProgressHandler.sendEmptyMessage(0);
					Toast.makeText(this, R.string.no_result, 3000).show();
				}
				else{
					// Any other state ends polling with a data error toast.
					if(timer != null){
						timer.cancel();
						timer.purge();
					}
					dismissProgressHandler.sendEmptyMessage(0);
					Toast.makeText(this, R.string.getdataerror, 3000).show();
				}
			} catch (JSONException e) {
				// A malformed reply is only logged; the wait dialog stays until the timer fires
				// and closes it.
				e.printStackTrace();
			}
        } else if (callbackType == 100) {
        	
        	try {
				JSONObject obj = new JSONObject(result);
				// Type 100, device detail reply: only state 0 builds a new device.
				if(obj.getInt("state") == 0){
					
					// model arrives as a string and is parsed to an int before the devicetype
					// choice below.
					detailModel = Integer.parseInt(obj.getString("model"));
					device = new DeviceInfo();
					//区分各种型号的设备
		        	if(detailModel == 71){
		        		device.devicetype = 2;
		        	}
		        	else if(detailModel == 72){
		        		device.devicetype = 3;
		        	}
		        	else if(detailModel == 123){
		        		device.devicetype = 4;
		        	}
		        	else{
		        		device.devicetype = 1;
		        	} 
					// name, model, phone and sn fill the device; phone becomes mobile, which the
					// sms button checks for emptiness.
					device.name = obj.getString("name");
					device.model = obj.getString("model");
					device.mobile = obj.getString("phone");
					device.imei = obj.getString("sn");
					device.deviceId = Integer.parseInt(obj.getString("id"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

        }
    }
    
    /**
     * Draws one row per menuItems entry from setting_item, showing the row's text and the icon
     * iconMap gives for that text.
     */
    private class MenuAdapter extends BaseAdapter {
		private Context context;

		/**
		 * The context is used only to get a LayoutInflater when a new row is inflated.
		 */
		public MenuAdapter(Context context) {
			this.context = context;
		}

		public int getCount() {
			// Reads menuItems live; onCreate fills it completely before the adapter is attached to
			// the list.
			return menuItems.size();
		}

		/**
		 * Returns the position itself, not the row text; the click listener uses only the
		 * position.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			RelativeLayout layout;
			// A recycled row is reused as is; its icon and text are overwritten below, so no old
			// content remains.
			if (convertView == null) {
				LayoutInflater li = LayoutInflater.from(context);
				layout = (RelativeLayout) li.inflate(R.layout.setting_item, parent, false);
			} else {
				layout = (RelativeLayout) convertView;
			}
			ImageView icon = (ImageView)layout.findViewById(R.id.iv1);
			
			// 图标根据值替换
			System.out.println(menuItems.get(position) + "     " + iconMap.get(menuItems.get(position)));
			// The icon is looked up by the row's text, the same key initIconMap used when filling
			// the map.
			icon.setImageResource(iconMap.get(menuItems.get(position)));
			
			TextView name = (TextView) layout.findViewById(R.id.textView_name);
			// The row shows the same text showCommandDialog later compares to choose the dialog.
			name.setText(menuItems.get(position));
			return layout;
		}
	}
}
