/*
 * Lists the user's devices from the array cached by Application, filtered by an all, online or
 * offline tab, and lets a tap choose the current device. refreshList rebuilds deviceItems from
 * that cache. When the cache is null it posts GetDeviceList instead, and onResult stores the reply
 * and sends a handler message that reruns refreshList with the remembered filterType. The adapter
 * reads deviceItems directly and highlights the device whose ID matches AppSettings, so both a
 * selection and onResume redraw the list. Back opens a dialog whose confirm stops the Alert
 * service and kills the process.
 */
package com.fw.whze.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.util.Application;
import com.fw.gps.util.AppSettings;
import com.fw.gps.util.WebServiceClient;
import com.fw.whze.R;
import com.fw.whze.service.Alert;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceList extends Activity implements OnClickListener, WebServiceClient.ResultListener{
	
	private ListView listView;
	
	private Button buttonAll;
	private Button buttonOnline;
	private Button buttonOffline;	
	private Button buttonRefresh;
	
	/**
	 * refreshList clears and refills this list, then calls notifyDataSetChanged so the ListView
	 * rereads its count and rows.
	 */
	private List<JSONObject> deviceItems;
	private DeviceListAdapter adapter;
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
        setContentView(R.layout.devicelist);
                   
		//刷新/////////////////////////////////////////////////
		buttonAll = (Button)findViewById(R.id.button_all);
		buttonOnline = (Button)findViewById(R.id.button_online);
		buttonOffline = (Button)findViewById(R.id.button_offline);		
		buttonRefresh = (Button)findViewById(R.id.button_refresh);
		// Refresh always fetches from the server, even when the cache is filled. The reply then
		// reapplies the current tab.
		buttonRefresh.setOnClickListener(new OnClickListener(){ 
			public void onClick(View arg0) {
				requestDeviceList();
			}		
		});
		//刷新/////////////////////////////////////////////////
		
		//分类选择/////////////////////////////////////////////
		buttonAll.setOnClickListener(this);
		buttonOnline.setOnClickListener(this);
		buttonOffline.setOnClickListener(this);
		//分类选择/////////////////////////////////////////////
		
		deviceItems = new LinkedList<JSONObject>();
		
		//填充数据/////////////////////////////////////////////
		listView = (ListView)findViewById(R.id.listView);
		adapter = new DeviceListAdapter(this);
		listView.setAdapter(adapter);
		// A zero cache color hint makes the scrolling cache transparent, so the row backgrounds
		// set in getView stay visible while scrolling.
		listView.setCacheColorHint(0);
		listView.setTextFilterEnabled(true);
		//填充数据/////////////////////////////////////////////
		
		//点击列表选择设备/////////////////////////////////////
		// 监听用户点击事件
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position indexes deviceItems, the same list the adapter counts, so it picks the
				// tapped filtered device. If a key is missing, JSONException skips the remaining
				// setters and the broadcast, and it is only logged. The redraw moves the orange
				// highlight to the tapped row.
				try {
					AppSettings.getInstance(DeviceList.this).
							setDeviceId(deviceItems.get(position).getInt("id"));
					AppSettings.getInstance(DeviceList.this).
							setDeviceName(deviceItems.get(position).getString("name"));
					AppSettings.getInstance(DeviceList.this).
							setSendCommand(deviceItems.get(position).getString("sendCommand"));
					AppSettings.getInstance(DeviceList.this).
							setModelName(deviceItems.get(position).getString("modelName"));
					Intent intent = new Intent();
					intent.setAction("com.fw.gps.device");
					intent.putExtra("deviceId", deviceItems.get(position).getInt("id"));
					DeviceList.this.sendBroadcast(intent);
					adapter.notifyDataSetChanged();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		//点击列表选择设备/////////////////////////////////////
		
		refreshList(0);
    }
    
    /**
     * 监听按钮点击事件
     */
    @Override
    public void onClick(View v) {
    	// The three tabs map to filter types 0, 1 and 2. The refresh button has its own listener.
    	if(v == buttonAll) {
    		refreshList(0);
    	}
    	else if(v == buttonOnline) {
    		refreshList(1);
    	}
    	else if(v == buttonOffline) {
    		refreshList(2);
    	}    	
    }
    
    /**
     * Remembered so the handler can rebuild the list with the same tab after a server reply.
     */
    private int filterType = 0;
    //根据按钮类别刷新设备列表数据
    private void refreshList(int type) {
    	// All three tabs are reset to the plain background and black text before the chosen one is
    	// highlighted. For types 0 to 2, exactly one tab then looks selected.
    	deviceItems.clear();
		filterType = type;
		
		buttonAll.setBackgroundResource(R.drawable.list_tab);
		buttonOnline.setBackgroundResource(R.drawable.list_tab);
		buttonOffline.setBackgroundResource(R.drawable.list_tab);
		
		buttonAll.setTextColor(Color.rgb(0, 0, 0));
		buttonOnline.setTextColor(Color.rgb(0, 0, 0));
		buttonOffline.setTextColor(Color.rgb(0, 0, 0));
		
		switch(filterType) {
		case 0:
			buttonAll.setBackgroundResource(R.drawable.list_tab2);
			buttonAll.setTextColor(Color.rgb(255, 255, 255));
			break;
		case 1:
			buttonOnline.setBackgroundResource(R.drawable.list_tab2);
			buttonOnline.setTextColor(Color.rgb(255, 255, 255));
			break;
		case 2:
			buttonOffline.setBackgroundResource(R.drawable.list_tab2);
			buttonOffline.setTextColor(Color.rgb(255, 255, 255));
			break;
		default:
			break;
		}
		
    	try {
			// A null cache means no list has been stored yet. The list stays empty here, and
			// requestDeviceList fills it later through onResult and the handler.
			if (Application.getArray() != null) {
				for (int i = 0; i < Application.getArray().length(); ++i) {
					JSONObject device = Application.getArray().getJSONObject(i);
					int status;
					// status is either a plain number or text such as "2-15", and only the part
					// before the first dash counts. For example, "2-15" gives 2, which passes the
					// online filter.
					if (device.getString("status").indexOf("-") >= 0)
						status = Integer.parseInt(device.getString("status").split("-")[0]);
					else
						status = device.getInt("status");
					switch (type) {
					case 0:
						deviceItems.add(device);
						break;
					// Online means status 1 or 2. The offline tab takes every other status,
					// including unknown ones, so the two tabs together hold the same devices as
					// the all tab.
					case 1:
						if (status == 1 || status == 2)
							deviceItems.add(device);
						break;
					case 2:
						if (status == 1 || status == 2) {
						} else
							deviceItems.add(device);
						break;
					}
				}
			} else
				requestDeviceList();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		adapter.notifyDataSetChanged();
	}
    
    private void requestDeviceList() {
		WebServiceClient client = new WebServiceClient(
					this, 1, (String) getResources().getText(R.string.loading), "GetDeviceList");
		HashMap<String, Object> metaData = new HashMap<String, Object>();
		// A single request for page 1 with page size 10000 asks for the whole list at once. Call
		// tag 1 is passed, but onResult does not check it.
		metaData.put("ID", AppSettings.getInstance(DeviceList.this).getUserId());
		metaData.put("PageNo", 1);
		metaData.put("PageCount", 10000);
		metaData.put("TypeID", 0);
		metaData.put("IsAll", true);
		metaData.put("Language", getResources().getConfiguration().locale.getLanguage());
		client.addListener(this);
		client.postWithCallback(metaData);
		
    }
    
    /**
     * Created while the activity is built, so handleMessage runs on that thread's looper when
     * onResult sends its message. Any exception during the rebuild is logged and swallowed.
     */
    private Handler handler = new Handler(){			
		@Override
		public void handleMessage(Message msg) {
			try {				
				super.handleMessage(msg);
				refreshList(filterType);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
    
	/**
	 * 设备列表适配器
	 */
	
	private class DeviceListAdapter extends BaseAdapter
	{
        //定义Context
        private Context mContext;

        public DeviceListAdapter(Context c)
        {
            mContext = c;
        }
        
        @Override
        public int getCount() {
            return deviceItems.size();
        }
        
        @Override
        public long getItemId(int position) {
            return position;
        }
        
        /**
         * Returns the position itself, not the device object. The click handler reads deviceItems
         * directly instead.
         */
        @Override
        public Object getItem(int position) {
            return position;
        }

       @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
    	   	RelativeLayout layout;
			// A row is inflated only when the ListView has no recycled one. A recycled row still
			// carries its old colors and text, so the code below sets the background, text and
			// colors again.
			if(convertView == null)
			{			
				layout = (RelativeLayout) LayoutInflater.from(this.mContext).inflate(R.layout.devicelist_item, parent, false);					
			}
			else {
				layout = (RelativeLayout)convertView;
			}
			
			try {
				// Orange marks the device currently stored in AppSettings, and every other row is
				// white.
				if(deviceItems.get(position).getInt("id") == AppSettings.getInstance(DeviceList.this).getDeviceId()) {
					layout.setBackgroundColor(Color.rgb(255, 117, 0));
				}
				else {
					layout.setBackgroundColor(Color.WHITE);
				}
				TextView textViewName = (TextView)layout.findViewById(R.id.devicelist_item_textView_name);
				textViewName.setText(deviceItems.get(position).getString("name"));
				
				TextView textViewStatus = (TextView)layout.findViewById(R.id.devicelist_item_textView_status);					
				
				int state;
                String extra = "";
                // For example, "3-2h" gives state 3 and extra "2h", shown as the offline label, a
                // space and "2h". Without a dash, extra stays empty and the label ends in a space.
                // A state outside 0 to 4 shows only the suffix.
                if (deviceItems.get(position).getString("status").indexOf("-") >= 0) {
                    String[] part = deviceItems.get(position).getString("status").split("-");
                    state = Integer.parseInt(part[0]);
                    if (part.length > 1)
                        extra = part[1];
                } else
                    state = deviceItems.get(position).getInt("status");
				switch(state) {
		        case 0:
		           extra = getResources().getString(R.string.notenabled) + " " + extra;
		           break;
		        case 1:
		           extra = getResources().getString(R.string.movement) + " " + extra;
		           break;
		        case 2:
		           extra = getResources().getString(R.string.stationary) + " " + extra;
		           break;
		        case 3:
		           extra = getResources().getString(R.string.offline) + " " + extra;
		           break;
		        case 4:
		           extra = getResources().getString(R.string.arrears) + " " + extra;
		           break;
		        }	
				textViewStatus.setText(extra);
								
				// Green matches the online filter's statuses 1 and 2, and every other status is
				// gray.
				if(state == 1 || state == 2 ) {  					
				    textViewName.setTextColor(Color.GREEN);
				    textViewStatus.setTextColor(Color.GREEN);
				}
				else {
				    textViewName.setTextColor(Color.GRAY);
				    textViewStatus.setTextColor(Color.GRAY);
				}	
								
			} catch (JSONException e) {
				e.printStackTrace();
			}
        	            
            return layout;
        }    

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back opens an exit dialog instead of leaving this screen. A held-down key opens it only
		// once. Every other key goes on to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (event.getRepeatCount() == 0) {
				showExitDialog();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	protected void showExitDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String msg = getString(R.string.sure_to_exit);
		String title = getString(R.string.notice);
		builder.setMessage(msg);
		builder.setTitle(title);
		builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Stops the Alert service first, then ends this process at once, so no further
				// activity callbacks run.
				Intent stopIntent = new Intent(DeviceList.this, Alert.class);
				stopService(stopIntent);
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

	@Override
	public void onResult(String method, int callTag, String result) {
		try {
			JSONObject json = new JSONObject(result);
			int state = json.getInt("state");				
			// Only state 0 updates the cache, and saveArray receives both the parsed array and the
			// raw reply text. Any other state shows an error and leaves the shown list unchanged.
			if(state == 0) {     	
				((Application)getApplication()).saveArray(json.getJSONArray("arr"), result);
				handler.sendEmptyMessage(0);
			}
			else {
				Toast.makeText(this, R.string.getdataerror, 3000).show(); 
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Redraws the rows on return so the orange highlight follows whatever device ID
		// AppSettings holds now.
		adapter.notifyDataSetChanged();
	}

}
