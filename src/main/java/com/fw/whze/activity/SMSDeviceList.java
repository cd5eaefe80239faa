/*
 * Lists the devices stored through DeviceDao, opens one on tap and deletes one after confirmation
 * on long press. The devices field is replaced, not modified, whenever the store is reread: on
 * each resume and after a delete. The adapter reads that field on every call, so
 * notifyDataSetChanged after reassignment is enough to redraw. Devices are added in SMSDeviceAdd,
 * and the reload on resume shows them on return.
 */
package com.fw.whze.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fw.gps.db.DeviceDao;
import com.fw.gps.model.DeviceInfo;
import com.fw.whze.R;

import java.util.ArrayList;
import java.util.List;

public class SMSDeviceList extends Activity {
	private ListView listView;
	private List<DeviceInfo> devices;
	private DeviceListAdapter adapter;
	DeviceDao deviceStore;
	/**
	 * Holds the long-pressed row so the delete dialog's confirm handler, which runs later, knows
	 * which device to remove.
	 */
	private int selectedPosition;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.smsdevicelist);
	    deviceStore = new DeviceDao(SMSDeviceList.this);
	    
	    findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					finish();
				}       	
	        });
	    
	    // Started without expecting a result; onResume picks up any added device instead.
	    findViewById(R.id.button_new).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(SMSDeviceList.this, SMSDeviceAdd.class);
				SMSDeviceList.this.startActivity(intent);
			}       	
        });
        
        listView = (ListView) findViewById(R.id.listView);
        // Starts empty so the adapter reports zero rows until onResume fills it from the store.
        devices = new ArrayList<DeviceInfo>();
		adapter = new DeviceListAdapter(this);
		listView.setAdapter(adapter);
		listView.setCacheColorHint(0);
		listView.setTextFilterEnabled(true);
		
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
			public boolean onItemLongClick(AdapterView<?> parent, View view,  
					int position, long id){
				AlertDialog.Builder builder = new AlertDialog.Builder(SMSDeviceList.this);
				builder.setTitle(R.string.notice).setMessage(R.string.sure_to_delete);
				selectedPosition = position;
				AlertDialog dialog = builder.create();
				dialog.setButton(getResources().getString(R.string.confirm),new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Deletes the DeviceInfo at the saved position, then rereads the whole list so
					// positions stay aligned with the store's order.
					deviceStore.deleteDevice(devices.get(selectedPosition));
					devices = deviceStore.getDevices();
					adapter.notifyDataSetChanged();
					dialog.dismiss();
				}});  
				dialog.setButton2(getResources().getString(R.string.cancel),new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}});  
				dialog.show(); 
			// Returning true keeps the long press from also opening the device on release.
			return true;  
			}});
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				Intent intent = new Intent();
				intent.setClass(SMSDeviceList.this, SMSDevice.class);
				// The whole DeviceInfo is passed serialized, so SMSDevice receives its own copy.
				intent.putExtra("device", devices.get(position));
				SMSDeviceList.this.startActivity(intent);
			}
		});
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		// Runs after onCreate and again on return from the add or detail screens, so changes made
		// there appear.
		devices = deviceStore.getDevices();
		adapter.notifyDataSetChanged();
	}
	
	private class DeviceListAdapter extends BaseAdapter {
		private Context context;
		
		public DeviceListAdapter(Context context){
			this.context = context;
		}

	       public int getCount() {     
	        // Reads the current devices field each time, so it follows each reassignment.
	        return devices.size();     
	       }     

	       public Object getItem(int position) {     
	        return position;     
	       }     

	       public long getItemId(int position) {     
	        return position;     
	       }     

	       public View getView(final int position, View convertView, ViewGroup parent) {
	    	   RelativeLayout item;
	    	   if(convertView == null){
	    		   // Reuses the message list row layout; its status line shows the device's phone
	    		   // number.
	    		   item = (RelativeLayout) LayoutInflater.from(this.context).inflate(R.layout.message_list_item, parent, false);
	    	   }else{
	    		   item = (RelativeLayout) convertView;
	    	   }
			((TextView)item.findViewById(R.id.list_item_textView_Name)).setText(devices.get(position).name);
			((TextView)item.findViewById(R.id.list_item_textView_Status)).setText(devices.get(position).mobile);
			return item;
	       }    
	} 
}
