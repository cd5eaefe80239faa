/*
 * Shows the commands sent by SMS to one device, reread from SendDao on each resume. onCreate
 * builds a map from raw command text to a localized label and reads the device from the "device"
 * extra. It also attaches an adapter to an initially empty list. onResume then loads the records
 * for that device's IMEI, and each row shows the label found for the record's command plus the
 * record's time.
 */
package com.fw.whze.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fw.gps.db.SendDao;
import com.fw.gps.model.DeviceInfo;
import com.fw.gps.model.SendRecord;
import com.fw.whze.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SMSDeviceRecords extends Activity {
	private ListView listView;
	private List<SendRecord> records;
	private RecordListAdapter adapter;
	SendDao recordStore;
	/**
	 * Keys are the exact command strings stored in send records and values are display labels;
	 * lookup is case sensitive and includes punctuation.
	 */
	private HashMap<String, String> commandNames;
	private DeviceInfo device;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.smsdevicerecords);
		recordStore = new SendDao(this);
		
		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}       	
		});
		
		// Every key below is distinct, so no entry overwrites another; "sos,", "sos,," and "SOS",
		// or "SLP" and "SLP,", are separate commands with separate labels. A record whose command
		// is not one of these keys finds no label in the map.
		commandNames = new HashMap<String, String>();
		this.addCommand(R.string.Set_Master_number, "adm");
		this.addCommand(R.string.Delete_Master_number, "adm%@,");
		this.addCommand(R.string.Set_SOS_number, "sos,");
		this.addCommand(R.string.Delete_SOS_number, "sos,,");
		this.addCommand(R.string.Search_SOS_number, "SOS");
		this.addCommand(R.string.Revise_password, "pwd");
		this.addCommand(R.string.ARM, "111");
		this.addCommand(R.string.DimARM, "000");
		this.addCommand(R.string.Oil_on, "666");
		this.addCommand(R.string.Oil_off, "555");
		this.addCommand(R.string.Set_APN, "apn");
		this.addCommand(R.string.Set_Auto_ARM_after_open_and_rest_10_mins, "auto1");
		this.addCommand(R.string.Auto_DisARM_after_closed_and_rest_10_mins, "auto0");
		this.addCommand(R.string.Start_engine_cut_ARM_by_external_power, "pwr1");
		this.addCommand(R.string.Close_engine_cut_ARM_by_external_power, "pwr0");
		this.addCommand(R.string.Shake_alarm_timespan, "tim");
		this.addCommand(R.string.Shake_alarm, "vib");
		this.addCommand(R.string.SOS_alarm, "sos%@");
		this.addCommand(R.string.Set_Move_Alarm, "move");
		this.addCommand(R.string.Disable_Move_Alarm, "move0");
		this.addCommand(R.string.Set_OverSpeed_alarm, "spd");
		this.addCommand(R.string.Disable_OverSpeed_alarm, "spd0");
		this.addCommand(R.string.SMS_GPRS_mode, "gprs");
		this.addCommand(R.string.Real_time_location_query, "123");
		this.addCommand(R.string.Lat_lon_positioning_and_web_links, "where");
		this.addCommand(R.string.Set_auto_continuous_positioningSMS_mode, "t");
		this.addCommand(R.string.Disable_auto_continuous_positioningSMS_mode, "notn");
		this.addCommand(R.string.Set_GEO_Fence, "stockade");
		this.addCommand(R.string.Delete_GEO_Fence, "nostockade");
		this.addCommand(R.string.Listen_and_talk, "222");
		this.addCommand(R.string.Server_setting, "DOMAIN");
		this.addCommand(R.string.Restart, "RST");
		this.addCommand(R.string.Restore_factory_settings, "format");
		this.addCommand(R.string.Language, "LAG");
		this.addCommand(R.string.Timezone, "time");
		this.addCommand(R.string.Set_Sleep_mode, "SLP");
		this.addCommand(R.string.Disable_sleep, "SLP,");
		this.addCommand(R.string.Set_shake_alarm_times, "almcall");
		this.addCommand(R.string.Set_monitor_mode, "201");
		this.addCommand(R.string.Set_positioning_mode, "301");
		this.addCommand(R.string.Check_Current_Status, "STATUS");
		this.addCommand(R.string.Check_network_parameter, "PARAM1");
		this.addCommand(R.string.Check_other_parameter, "PARAM2");
		this.addCommand(R.string.Auto_ARM_time, "acclt");
		this.addCommand(R.string.Auto_DisARM_time, "accrt");
		this.addCommand(R.string.Move_upload_frequency, "run");
		this.addCommand(R.string.Rest_upload_frequency, "stop");
		this.addCommand(R.string.ACC_ON, "accon");
		this.addCommand(R.string.ACC_OFF, "accoff");
		this.addCommand(R.string.close_door, "DC");
		this.addCommand(R.string.open_door, "DO");
		this.addCommand(R.string.GPS_work_hours, "gpswh");
		this.addCommand(R.string.GPS_on, "gpson");
		this.addCommand(R.string.GPS_off, "gpsoff");
		this.addCommand(R.string.upload_interval, "uploadi");
		this.addCommand(R.string.timing_upload, "timingup");
		this.addCommand(R.string.Sleep_Model, "sleep");
		this.addCommand(R.string.vibration_sensitivity, "vibxyz");
		
		
		// Must be set before onResume, which reads its IMEI; onCreate always runs first.
		device = (DeviceInfo)getIntent().getSerializableExtra("device");
		
        listView = (ListView) findViewById(R.id.listView);
        // Empty until onResume, so getCount is 0 for the first layout.
        records = new ArrayList<SendRecord>();

		adapter = new RecordListAdapter(this);
		listView.setAdapter(adapter);
		listView.setCacheColorHint(0);
		listView.setTextFilterEnabled(true);
	}
	
	/**
	 * The label is resolved once here, when the screen is created. The command is the map key, so
	 * the argument order is the reverse of the map's.
	 */
	private void addCommand(int resId, String command){
		commandNames.put(command, getResources().getString(resId));
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		// Records are filtered by IMEI, not deviceId. The list is replaced, and the adapter picks
		// that up because it reads the field on every call.
		records = recordStore.getSendsByImei(device.imei);
		adapter.notifyDataSetChanged();
	}
	
	private class RecordListAdapter extends BaseAdapter {
		private Context context;
		
		public RecordListAdapter(Context context){
			this.context = context;
		}

	       public int getCount() {     
	        // Reads the records field each time, so it follows the reassignment in onResume.
	        return records.size();     
	       }     

	       public Object getItem(int position) {     
	        // Returns the index, not the record; code that needs the record must look it up in
	        // records by this index.
	        return position;     
	       }     

	       public long getItemId(int position) {     
	        return position;     
	       }     

	       public View getView(final int position, View convertView, ViewGroup parent) {
	    	   RelativeLayout item;
	    	   if(convertView == null){
	    		   item = (RelativeLayout) LayoutInflater.from(this.context).inflate(R.layout.message_list_item, parent, false);
	    	   }else{
	    		   item = (RelativeLayout) convertView;
	    	   }
			((TextView)item.findViewById(R.id.list_item_textView_Name)).setText(commandNames.get(records.get(position).command));
			((TextView)item.findViewById(R.id.list_item_textView_Status)).setText(records.get(position).time);
			return item;
	       }    
	} 
}
