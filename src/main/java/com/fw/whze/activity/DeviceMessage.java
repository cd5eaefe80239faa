/*
 * Shows a paged list of warning messages for the current device, fetched from a web service and
 * extended when the user scrolls to the bottom. onCreate wires the list, back, refresh and
 * long-press-delete handlers, then requests page 1. loadMessages posts page requests under
 * callback id 0, and onResult appends the parsed entries. A delete is posted under callback id 2,
 * and its reply removes the row by id. The scroll listener and the result handler share pageNo,
 * totalPages and loading so that a new page is requested only when the previous reply has arrived,
 * and messages backs the adapter that draws each row.
 */
package com.fw.whze.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.model.WarnMessage;
import com.fw.gps.util.AppSettings;
import com.fw.gps.util.SoundQueuePlayer;
import com.fw.gps.util.WebServiceClient;
import com.fw.gps.util.WebServiceClient.ResultListener;
import com.fw.whze.R;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceMessage extends Activity implements ResultListener{
	private ListView listView;
	private MessageAdapter adapter;
	/**
	 * Page index starting at 1, sent as PageNo; refresh resets it to 1.
	 */
	private int pageNo = 1;
	/**
	 * Set from resSize by each page reply. It stays 0 until the first reply, so pageNo <
	 * totalPages is false and scrolling requests nothing more.
	 */
	private int totalPages;
	private List<WarnMessage> messages;
	/**
	 * Position of the long-pressed row whose delete is being confirmed, or -1 when none is.
	 */
	private int selectedPosition = -1;
	/**
	 * Id sent in the latest delete request; the delete reply removes the row holding this id.
	 */
	private int deletingId;
   	/**
   	 * One past the index of the last visible row, kept by onScroll; it equals the adapter count
   	 * only when the bottom row is on screen.
   	 */
   	private int lastVisibleItem;
   	/**
   	 * True from a page request until its reply, so an idle scroll cannot post a second page
   	 * request.
   	 */
   	private boolean loading = false;
   	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, since Android rejects window features requested after
		// the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.devicemessage);
		// Created before the adapter is attached, because getCount reads this list.
		messages = new LinkedList<WarnMessage>();
		listView = (ListView)findViewById(R.id.listView);
		adapter = new MessageAdapter(this);
		findViewById(R.id.button_back).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		listView.setAdapter(adapter);
		// A zero cache hint lets the list draw over the layout background instead of a solid
		// colour while scrolling.
		listView.setCacheColorHint(0);
		listView.setTextFilterEnabled(true);
		listView.setOnScrollListener(new OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch(scrollState) {
				case OnScrollListener.SCROLL_STATE_IDLE:
					// load the next page once the end of the list is reached
					if(lastVisibleItem == adapter.getCount()) {
						// pageNo only advances while another page exists; with resSize 61 and
						// pageNo 3, totalPages is 3 and nothing is sent.
						if(pageNo < totalPages && !loading) {
							pageNo ++;
							loadMessages();
						}
					}
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleIndex,
					int visibleCount, int totalCount) {
				// Example: rows 25 to 29 visible gives 25 + 5 = 30, which equals the count after
				// one 30-row page and so triggers the next page.
				lastVisibleItem = firstVisibleIndex + visibleCount;
			}
		});
		findViewById(R.id.button_refresh).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The list is emptied and redrawn before the request, because page replies only
				// ever append.
				messages.clear();
				adapter.notifyDataSetChanged();
				pageNo = 1;
				loadMessages();
			}
		});
		listView.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView, View v,
					int pos, long id) {
				// The confirm handler reads this position; the delete result looks the row up
				// again by its id, since a refresh may have moved it in between.
				selectedPosition = pos;
				AlertDialog deleteDialog = new AlertDialog.Builder(DeviceMessage.this).setTitle(R.string.notice).setMessage(R.string.sure_to_delete)
						.setOnCancelListener(new OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								dialog.dismiss();
							}
						}).create();
				deleteDialog.setButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Callback id 2 routes the reply to the delete branch of onResult.
						WebServiceClient client = new WebServiceClient(DeviceMessage.this, 2, true, "ClearExceptionMessageByID");
						HashMap<String, Object> params = new HashMap<String, Object>();
						// Login type 0 sends the user id, any other type the device id, and TypeID
						// tells the server which one was sent.
						if(AppSettings.getInstance(DeviceMessage.this).getLoginType() == 0)
							params.put("ID", AppSettings.getInstance(DeviceMessage.this).getUserId());
						else
							params.put("ID", AppSettings.getInstance(DeviceMessage.this).getDeviceId());
						params.put("TypeID", AppSettings.getInstance(DeviceMessage.this).getLoginType());
						// Captured before posting, so the reply can find the row by id even if the
						// list has changed meanwhile.
						deletingId = messages.get(selectedPosition).id;
						params.put("ExceptionID", deletingId);
						client.addListener(DeviceMessage.this);
						client.post(params);
						dialog.dismiss();
					}
				});
				deleteDialog.setButton2(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						
					}
				});
				deleteDialog.show();
				return false;
			}
		});
		loadMessages();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Stops any queued alert sound each time this screen comes to the front.
		SoundQueuePlayer.getInstance(this).stop();
	}

	private void loadMessages() {
		loading = true;
		// Callback id 0 marks this as a page request in onResult.
		WebServiceClient client = new WebServiceClient(this, 0, true, "GetWarnList");
		HashMap<String, Object> params = new HashMap<String, Object>();
		
		params.put("ID", AppSettings.getInstance(this).getDeviceId());
		params.put("PageNo", pageNo);
		// PageCount 30 matches the divisor used to compute totalPages from resSize.
		params.put("PageCount", 30);
		params.put("TypeID", 1);
		params.put("TimeZones",AppSettings.getInstance(this).getTimeZone());
		// Sends the two-letter language code of the current locale, such as "en".
		params.put("Language", getResources().getConfiguration().locale.getLanguage());
		
		client.addListener(this);
		client.post(params);
	}

	@Override
	public void onResult(String methodName, int callbackId, String response) {
		if(callbackId == 0) {
			// Cleared only by a page reply, so a delete reply does not open the way to a second
			// page request while one is pending.
			loading = false;
			try {
				JSONObject result = new JSONObject(response);
				int state = result.getInt("state");
				if(state == 0) {
					JSONArray array = result.getJSONArray("arr");
					int resSize = result.getInt("resSize");
					// Ceiling division by the page size: resSize 61 gives (61 + 29) / 30 = 3
					// pages, resSize 60 gives 2, and resSize 0 gives 0.
					totalPages = (resSize + 29) / 30;
					int count = array.length();
					for(int index = 0; index < count; index ++) {
						JSONObject obj = array.getJSONObject(index);
						WarnMessage message = new WarnMessage();
						message.id = obj.getInt("id");
						message.createDate = obj.getString("createDate");
						message.deviceDate = obj.getString("deviceDate");
						message.name = obj.getString("name");
						message.warn = obj.getString("warn");
						// Appended at the end, so pages stay in the order they were requested.
						messages.add(message);
					}
					adapter.notifyDataSetChanged();
				}
				else if(state == 2002) {
					Toast.makeText(this, R.string.no_result, 3000).show();
				}
				else {
					Toast.makeText(this, R.string.getdataerror, 3000).show();
				}			
			} catch (JSONException e) {
				// A malformed reply is only logged; loading is already cleared, so the next idle
				// scroll can retry.
				e.printStackTrace();
			}
		}
		else if(callbackId == 2) {
			// The row goes only when the server answers 1, found by the id that was sent.
			if("1".equals(response)) {
				for(WarnMessage message : messages) {
					if(message.id == deletingId) {
						messages.remove(message);
						break;
					}
				}
			}
			else {
				Toast.makeText(this, R.string.deleteFailed, 3000).show();
			}
			// The selection is cleared and the list redrawn whether or not the delete succeeded.
			selectedPosition = -1;
			adapter.notifyDataSetChanged();
		}
	}
	/**
	 * Reads the activity's messages list directly; getItem and getItemId both return the position
	 * itself.
	 */
	private class MessageAdapter extends BaseAdapter {
		private Context context;
		public MessageAdapter(Context c) {
			context = c;
		}
		@Override
		public int getCount() {
			return messages.size();
		}

		@Override
		public Object getItem(int pos) {
			return pos;
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public View getView(int pos, View view, ViewGroup parent) {
			RelativeLayout itemView = null;
			LayoutInflater inflater = null;
			// A recycled row is reused, and a new one is inflated only when the list supplies
			// none.
			if (view == null) {
				inflater = LayoutInflater.from(context);
				itemView = (RelativeLayout) inflater.inflate(
						R.layout.message_list_item, parent, false);
			} else {
				itemView = (RelativeLayout) view;
			}
			TextView textView = (TextView) itemView
					.findViewById(R.id.list_item_textView_Name);
			textView.setText(messages.get(pos).name);
			// Read messages are shown in grey (96, 96, 96) and unread ones in black; the same rule
			// colours all three text fields of the row.
			if(messages.get(pos).read) {
				textView.setTextColor(Color.rgb(96, 96, 96));
			}
			else {
				textView.setTextColor(Color.rgb(0, 0, 0));
			}
			textView = (TextView) itemView
					.findViewById(R.id.list_item_textView_Status);
			textView.setText(messages.get(pos).warn);
			if(messages.get(pos).read) {
				textView.setTextColor(Color.rgb(96, 96, 96));
			}
			else {
				textView.setTextColor(Color.rgb(0, 0, 0));
			}
			textView = (TextView) itemView
					.findViewById(R.id.list_item_textView_SendTime);
			textView.setText(messages.get(pos).createDate);
			if(messages.get(pos).read) {
				textView.setTextColor(Color.rgb(96, 96, 96));
			}
			else {
				textView.setTextColor(Color.rgb(0, 0, 0));
			}
			return itemView;
		}

	}
}
