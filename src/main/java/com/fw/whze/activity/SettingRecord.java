/*
 * Shows the pages of commands sent to the current device and lets the user send four fixed
 * commands, whose buttons are enabled from a dash-separated settings string, or open SMSDevice for
 * other commands. Every server reply arrives in onResult, and the flag given to each
 * WebServiceClient picks the branch: 0 is a list page, 1 is the reply to a sent command, 2 is a
 * response poll and 100 is the device detail. After a command is accepted, a spinner is shown, a
 * 50 s timer is armed as a backstop, and GetResponse is polled up to three times, 5 s apart. The
 * Handler fields run the dialog and polling steps on the thread that created them, and a confirmed
 * response reloads the list from page 1.
 */
package com.fw.whze.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.model.DeviceInfo;
import com.fw.gps.util.AppSettings;
import com.fw.gps.util.WebServiceClient;
import com.fw.whze.R;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingRecord extends Activity implements WebServiceClient.ResultListener{
	/**
	 * One-based number of the page last requested; the scroll listener advances it and the refresh
	 * paths reset it to 1.
	 */
	private int pageNo = 1;
	/**
	 * Rounded-up page count from the last list reply; it stays 0 until the first page arrives, so
	 * scrolling cannot request more pages before then.
	 */
	private int totalPages;
	/**
	 * Position just past the last visible row; it equals the adapter count when the bottom row is
	 * on screen.
	 */
	private int lastVisibleItem;
	private ListView listView;
	private RecordAdapter adapter;
	/**
	 * Rows from all loaded pages, appended in arrival order; only the refresh paths clear it.
	 */
	private List<JSONObject> records;
	private int selectedIndex = -1;
	/**
	 * The four command buttons start disabled, and only the settings string can enable them.
	 */
	private Button setFenceButton;
	private Button removeFenceButton;
	private Button oilOnButton;
	private Button oilOffButton;
	/**
	 * Built from the GetDeviceDetail reply and handed to SMSDevice; null until that reply
	 * succeeds.
	 */
	DeviceInfo device;
	private int modelCode;
	/**
	 * Set when a page request goes out and cleared at the start of every onResult, whatever the
	 * flag.
	 */
	private boolean loading = false;
	
	/**
	 * Non-null only while a sent command waits for its response; the timeout task checks it to
	 * decide whether the command timed out.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Id returned by the server for the last sent command; each GetResponse poll asks about this
	 * id.
	 */
	private int commandId;
	/**
	 * Number of GetResponse polls made for the current command; it starts at 1 for the first poll.
	 */
	private int pollCount;
	
	/**
	 * Timeout timer for the current command; a new send cancels the previous one first.
	 */
	Timer timer;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.settingrecord);
		records = new LinkedList<JSONObject>();
		
		listView = (ListView)this.findViewById(R.id.listView);
		adapter = new RecordAdapter(this);
		listView.setAdapter(adapter);
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setTextFilterEnabled(true);
		
		listView.setOnScrollListener(new OnScrollListener() {
	        @Override
	        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	        	// Example: firstVisibleItem 20 with 10 visible rows gives 30, which matches an
	        	// adapter holding two pages of 15 or one page of 30 when the last row is showing.
	        	lastVisibleItem = firstVisibleItem + visibleItemCount;
	        }
	        @Override
	        public void onScrollStateChanged(AbsListView view, int scrollState) {
	        	switch (scrollState) {
	            case OnScrollListener.SCROLL_STATE_IDLE:
	            	// A new page loads only when scrolling stops at the bottom, more pages exist
	            	// and no page request is pending. With resSize 75 there are 3 pages, so pages
	            	// 2 and 3 load on two such stops.
	            	if(lastVisibleItem == adapter.getCount() && pageNo < totalPages && !loading){
	            		pageNo++;
	            		loadCommandList();
	            	}
	            break;
	            }
	        }
	    });
		
		this.findViewById(R.id.button_refresh).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Clearing the rows before the request makes the reply fill the list from scratch
				// instead of appending to the old rows.
				records.clear();
				adapter.notifyDataSetChanged();
				pageNo=1;
				loadCommandList();
			}
		});
		
		this.findViewById(R.id.button_back).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				SettingRecord.this.finish();
			}
		});
		
		setFenceButton = (Button)this.findViewById(R.id.button_setfence);
		removeFenceButton = (Button)this.findViewById(R.id.button_removefence);
		oilOnButton = (Button)this.findViewById(R.id.button_oilon);
		oilOffButton = (Button)this.findViewById(R.id.button_oiloff);
		
		setFenceButton.setEnabled(false);
		removeFenceButton.setEnabled(false);
		oilOnButton.setEnabled(false);
		oilOffButton.setEnabled(false);
		// The setting holds four flags split on "-": index 0 is oil off, 1 is oil on, 2 is set
		// fence and 3 is remove fence. A value of 1 enables its button, so "1-0-1-0" enables oil
		// off and set fence; fewer than four parts leaves all four disabled.
		if(AppSettings.getInstance(this).getSendCommand().length() > 0){
			String[] arr = AppSettings.getInstance(this).getSendCommand().split("-");
			if(arr.length >= 4){
				if(Integer.parseInt(arr[0]) == 1){//Disconnect oil circuit
					oilOffButton.setEnabled(true);
				}
				if(Integer.parseInt(arr[1]) == 1){//Open oil circuit
					oilOnButton.setEnabled(true);
				}
				if(Integer.parseInt(arr[2]) == 1){
		            setFenceButton.setEnabled(true);
				}
				if(Integer.parseInt(arr[3]) == 1){
					removeFenceButton.setEnabled(true);
				}
			}
		}
		
		setFenceButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Flag 1 sends the reply to the send-command branch of onResult. The four command
				// buttons build the same request and differ only in CommandType.
				WebServiceClient client = new WebServiceClient(SettingRecord.this, 1, getResources().getString(R.string.command_sending), "SendCommandByAPP");
				HashMap<String, Object> data = new HashMap<String, Object>();
				data.put("SN", "");
				data.put("Paramter", "");
				data.put("DeviceID", AppSettings.getInstance(SettingRecord.this).getDeviceId());
				data.put("Model", 0);
				data.put("CommandType", "SF");
				client.addListener(SettingRecord.this);
				client.postWithCallback(data);
			}
		});
		
		removeFenceButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				WebServiceClient client = new WebServiceClient(SettingRecord.this, 1, getResources().getString(R.string.command_sending), "SendCommandByAPP");
				HashMap<String, Object> data = new HashMap<String, Object>();
				data.put("SN", "");
				data.put("Paramter", "");
				data.put("DeviceID", AppSettings.getInstance(SettingRecord.this).getDeviceId());
				data.put("CommandType", "CF");
				data.put("Model", 0);
				client.addListener(SettingRecord.this);
				client.postWithCallback(data);
			}
		});
		
		oilOnButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				WebServiceClient client = new WebServiceClient(SettingRecord.this, 1, getResources().getString(R.string.command_sending), "SendCommandByAPP");
				HashMap<String, Object> data = new HashMap<String, Object>();
				data.put("SN", "");
				data.put("Paramter", "");
				data.put("DeviceID", AppSettings.getInstance(SettingRecord.this).getDeviceId());
				data.put("CommandType", "HFY");
				data.put("Model", 0);
				client.addListener(SettingRecord.this);
				client.postWithCallback(data);
			}
		});
		
		oilOffButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				WebServiceClient client = new WebServiceClient(SettingRecord.this, 1, getResources().getString(R.string.command_sending), "SendCommandByAPP");
				HashMap<String, Object> data = new HashMap<String, Object>();
				data.put("SN", "");
				data.put("Paramter", "");
				data.put("DeviceID", AppSettings.getInstance(SettingRecord.this).getDeviceId());
				data.put("CommandType", "DY");
				data.put("Model", 0);
				client.addListener(SettingRecord.this);
				client.postWithCallback(data);
			}
		});
		
		// Fills the device field. Until this reply arrives, device is null, so both "other
		// command" buttons show the data error if tapped too early.
		WebServiceClient client = new WebServiceClient(this, 100, (String)getResources().getText(R.string.loading), "GetDeviceDetail");
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("DeviceID", AppSettings.getInstance(this).getDeviceId());
		data.put("TimeZones", AppSettings.getInstance(this).getTimeZone());
		client.addListener(this);
		client.post(data);
		
		// The list request runs while the device detail request is still open; each reply is
		// matched to its branch by its flag.
		loadCommandList();
		
		this.findViewById(R.id.button_other_command_http).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				if(device == null){
					Toast.makeText(SettingRecord.this, R.string.getdataerror, 3000).show();
					return;
				}
				// The HTTP button sets sendtype 1 and the SMS button sets sendtype 0 on the same
				// shared device object before it is put into the intent.
				device.sendtype = 1;
				Intent intent = new Intent();
				intent.setClass(SettingRecord.this, SMSDevice.class);
				intent.putExtra("device", device);
				SettingRecord.this.startActivity(intent);
			}
		});
		
		this.findViewById(R.id.button_other_command_sms).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				if(device == null){
					Toast.makeText(SettingRecord.this, R.string.getdataerror, 3000).show();
				}else if(device.mobile.length() == 0){
					Toast.makeText(SettingRecord.this, R.string.Phone_Number_Null, 3000).show();
				}else{
					device.sendtype = 0;
					Intent intent = new Intent();
					intent.setClass(SettingRecord.this, SMSDevice.class);
					intent.putExtra("device", device);
					SettingRecord.this.startActivity(intent);
				}
			}
		});
	}
	
	/**
	 * Requests page pageNo with 30 rows per page under flag 0. The 30 must match the divisor used
	 * in onResult, or totalPages would be wrong.
	 */
	private void loadCommandList(){
    	loading = true;
    	WebServiceClient client = new WebServiceClient(this, 0, true, "GetCommandList");
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("SN", "");
        data.put("DeviceID", AppSettings.getInstance(this).getDeviceId());
        data.put("PageNo", pageNo);
        data.put("PageCount", 30);
        data.put("TimeZones", AppSettings.getInstance(this).getTimeZone());
        data.put("Language", getResources().getConfiguration().locale.getLanguage());
        client.addListener(this);
        client.post(data);
    }
	
	@Override
	public void onResult(String webmethod, int flag, String result) {
		loading = false;
		if(flag == 0){
			try {
				JSONObject json = new JSONObject(result);
				int state = json.getInt("state");
				if(state == 0){
					JSONArray array = json.getJSONArray("commandArr");
					int resultCount = json.getInt("resSize");
					// Rounded-up division: resSize 61 gives (61 + 29) / 30 = 3 pages, and resSize
					// 0 gives 0, which blocks further paging.
					totalPages = (resultCount + 30 - 1) / 30;
					int size = array.length();
					// Rows are appended, so page 2 lands after page 1 rather than replacing it.
					for(int i=0; i<size; i++){
						JSONObject item = array.getJSONObject(i);
						records.add(item);
					}
					adapter.notifyDataSetChanged();
				}else if(state == 2002){
					Toast.makeText(this, R.string.no_result, 3000).show();
				}else{
					Toast.makeText(this, R.string.getdataerror, 3000).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else if(flag == 1){
			// The negative codes -1 to -5 each map to their own toast; any other reply is taken as
			// the new command's numeric id.
			if(result.equals("-1")){
				Toast.makeText(this, R.string.device_notexist, 3000).show();
			}else if(result.equals("-2")){
				Toast.makeText(this, R.string.device_offline, 3000).show();
			}else if(result.equals("-3")){
				Toast.makeText(this, R.string.command_send_failed, 3000).show();
			}else if(result.equals("-4")){
				Toast.makeText(this, R.string.command_invalid, 3000).show();
			}else if(result.equals("-5")){
				Toast.makeText(this, R.string.command_save, 3000).show();
			}else{
				// The spinner goes up through showProgressHandler, which also sets progressDialog,
				// the value later checked by the timeout task.
				showProgressHandler.sendEmptyMessage(0);
				
				// Cancelling the previous timer keeps one timeout per command, so an older timer
				// cannot dismiss the dialog of a newer command.
				if(timer != null){
					timer.cancel();
					timer.purge();
				}
				
				timer = new Timer();
				// After 50 s the task acts only if the dialog is still up; every other end of the
				// command dismisses the dialog and cancels this timer first.
				timer.schedule(new TimerTask(){
					@Override
					public void run() {
						// The timer thread has no Looper, and Toast needs one. The loop handles the
						// messages already queued, then returns, so the task ends.
						Looper.prepare();
						//If the progress dialog is still showing, treat the command as timed out
						if(progressDialog != null){
							Toast.makeText(SettingRecord.this, R.string.commandsendtimeout, 3000).show();
							// The dismissal goes through the handler, so the dialog is closed on
							// the handler's thread rather than on the timer thread.
							dismissProgressHandler.sendEmptyMessage(0);
						}
						timer = null;
						Looper.myLooper().quitSafely();
						Looper.loop();
					}
				}, 50000);

				try {
					// The first GetResponse goes out 5 s after the send reply, and the call blocks
					// the current thread for that time.
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				pollCount = 1;
				// A reply that is not a number throws NumberFormatException here, which the code
				// does not catch.
				commandId = Integer.parseInt(result);
				getResponseHandler.sendEmptyMessage(0);
			}
		}else if(flag == 2){
			try {
				JSONObject json = new JSONObject(result);
				int state = json.getInt("state");
				if(state == 0){
					// Zero means the device has not answered yet; any other value is treated as an
					// answer.
					int isResponse = json.getInt("isResponse");
					if(isResponse == 0){
						// While isResponse stays 0 the next poll follows 5 s later, until the count
						// reaches 3.
						if(pollCount < 3){
							try {
								Thread.sleep(5000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							pollCount++;
							getResponseHandler.sendEmptyMessage(0);
						}else{
							// Reached after the third unanswered poll, about 15 s plus request
							// time after the send reply, so this path usually ends the wait before
							// the 50 s timer.
							Toast.makeText(this, R.string.commandsendtimeout, 3000).show();
							if(timer != null){
								timer.cancel();
								timer.purge();
							}
							dismissProgressHandler.sendEmptyMessage(0);
						}
					}else{
						Toast.makeText(this, R.string.commandsendsuccess, 3000).show();
						if(timer != null){
							timer.cancel();
							timer.purge();
						}
						dismissProgressHandler.sendEmptyMessage(0);
						// Reloading from page 1 shows the command's new status in the list.
						refreshHandler.sendEmptyMessage(0);
					}
				}else if(state == 2002){
					// Every end state cancels the timer and dismisses the dialog, so the timeout
					// task finds nothing left to do.
					if(timer != null){
						timer.cancel();
						timer.purge();
					}
					dismissProgressHandler.sendEmptyMessage(0);
					Toast.makeText(this, R.string.no_result, 3000).show();
				}else{
					if(timer != null){
						timer.cancel();
						timer.purge();
					}
					dismissProgressHandler.sendEmptyMessage(0);
					Toast.makeText(this, R.string.getdataerror, 3000).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else if(flag == 100){
			try {
				JSONObject json =  new JSONObject(result);
				int state = json.getInt("state");
				if(state == 0){
					// Models 71, 72 and 123 map to device types 2, 3 and 4, and any other model
					// maps to 1; for example model "123" gives type 4. A non-zero state leaves
					// device null with no message.
					this.modelCode = Integer.parseInt(json.getString("model"));
					
					device = new DeviceInfo();
					if(modelCode == 71){
						device.devicetype = 2;
					}else if(modelCode == 72){
						device.devicetype = 3;
					}else if(modelCode == 123){
						device.devicetype = 4;
					}else{
						device.devicetype = 1;
					}
					device.name = json.getString("name");
					device.model = json.getString("model");
					device.mobile = json.getString("phone");
					device.imei = json.getString("sn");
					// The id arrives as a string and is parsed to the int field.
					device.deviceId = Integer.parseInt(json.getString("id"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Builds a spinner that cannot be dismissed by the user and stores it in progressDialog, which
	 * marks the command as waiting.
	 */
	private Handler showProgressHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				progressDialog = new ProgressDialog(SettingRecord.this);
				progressDialog.setMessage(getResources().getString(R.string.commandsendwaitresponse));
				progressDialog.setCancelable(false);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		};
	};

	/**
	 * Nulling progressDialog makes a second dismissal, and the timeout task's check, do nothing.
	 */
	private Handler dismissProgressHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				if(progressDialog != null){
					progressDialog.dismiss();
					progressDialog = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		};
	};
	
	/**
	 * Sends one GetResponse for commandId under flag 2; the reply returns to onResult, which may
	 * post to this handler again until pollCount reaches 3.
	 */
	private Handler getResponseHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				WebServiceClient client = new WebServiceClient(SettingRecord.this, 2, false, "GetResponse");
				HashMap<String, Object> data = new HashMap<String, Object>();
			    data.put("CommandID", commandId);
			    data.put("TimeZones", AppSettings.getInstance(SettingRecord.this).getTimeZone());
			    client.addListener(SettingRecord.this);
			    client.postWithCallback(data);
			} catch (Exception e) {
				e.printStackTrace();
			}
		};
	};
	
	/**
	 * Does the same work as the refresh button: clears the rows, resets pageNo to 1 and reloads.
	 */
	private Handler refreshHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				records.clear();
				adapter.notifyDataSetChanged();
				pageNo=1;
				loadCommandList();
			} catch (Exception e) {
				e.printStackTrace();
			}
		};
	};
	
	/**
	 * Builds list rows straight from records; getItem and getItemId return the position, not the
	 * row data.
	 */
	private class RecordAdapter extends BaseAdapter{
		private Context context;
		public RecordAdapter(Context context) {
			this.context = context;
		}
		@Override
		public int getCount() {
			return records.size();
		}
		@Override
		public Object getItem(int arg0) {
			return arg0;
		}
		@Override
		public long getItemId(int arg0) {
			return arg0;
		}
		@Override
		public View getView(int arg0, View arg1, ViewGroup arg2) {
			RelativeLayout layout;  
			if (arg1 == null) {
				// A new row is inflated only when no recycled view is given; otherwise the
				// passed-in layout is reused.
				layout = (RelativeLayout)LayoutInflater.from(context).inflate(R.layout.settingrecord_list_item, arg2, false);
			} else {
				layout = (RelativeLayout)arg1;
			}
			TextView nameTextView = (TextView)layout.findViewById(R.id.list_item_textView_Name);
			TextView statusTextView = (TextView)layout.findViewById(R.id.list_item_textView_Status);
			TextView sendTimeTextView = (TextView)layout.findViewById(R.id.list_item_textView_SendTime);
			TextView reTimeTextView = (TextView)layout.findViewById(R.id.list_item_textView_ReTime);
			TextView commandTextView = (TextView)layout.findViewById(R.id.list_item_textView_Command);
			try {
				nameTextView.setText(records.get(arg0).getString("commandName"));
				sendTimeTextView.setText(getResources().getString(R.string.sendtime) + ":" + records.get(arg0).getString("sendDate"));
				// The empty branch matters because rows are reused: without it, a recycled row
				// would keep another command's response time.
				if(records.get(arg0).getString("responseDate").length() > 0){
					reTimeTextView.setText(getResources().getString(R.string.responsetime) + ":" + records.get(arg0).getString("responseDate"));
				}else{
					reTimeTextView.setText("");
				}
				int isResponse = records.get(arg0).getInt("isResponse");
				// Status order: a response means success; otherwise a sent flag means sending;
				// otherwise the command is still waiting to be sent.
				if(isResponse == 1){
					statusTextView.setText(R.string.commandsendsuccess);
				}else{
					int isSend = records.get(arg0).getInt("isSend");
					if(isSend == 1){
						statusTextView.setText(R.string.commandsending);
					}else{
						statusTextView.setText(R.string.commandwaitsend);
					}
				}
				// The response line is hidden when it is empty, so a reused row does not show
				// stale text or leave a blank gap.
				if(records.get(arg0).getString("responseText").length() > 0){
					commandTextView.setVisibility(View.VISIBLE);
					commandTextView.setText(records.get(arg0).getString("responseText"));
				}else{
					commandTextView.setVisibility(View.GONE);
				}
				
			}catch (JSONException e) {
				e.printStackTrace();
			}
			return layout;
		}
	}
}
