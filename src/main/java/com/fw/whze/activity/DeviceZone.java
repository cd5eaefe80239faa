/*
 * Lists the geofences of the current device and lets the user add, open, edit or delete them.
 * Editing happens in DeviceZonePoint, which is started for a result. loadGeofences posts a request
 * under callback id 0, and onResult rebuilds zones from the reply. A delete is posted under
 * callback id 1, and a successful reply reloads the list. A result code of 1 from the editor also
 * reloads it, and while the screen is resumed a "com.fw.gps.refresh" broadcast opens the editor
 * for a new zone. selectedPosition tells the click handlers and dialogs which zone to act on, and
 * every reload resets it to -1.
 */
package com.fw.whze.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.model.Geofence;
import com.fw.gps.util.AppSettings;
import com.fw.gps.util.WebServiceClient;
import com.fw.gps.util.WebServiceClient.ResultListener;
import com.fw.map.MapFragment2;
import com.fw.whze.R;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceZone extends Activity implements ResultListener{
	private ListView listView;
	private ZoneAdapter adapter;
	private List<Geofence> zones;
	private int selectedPosition = -1;
	/**
	 * Registered in onResume and unregistered in onPause, so it only receives broadcasts while
	 * this screen is in the foreground.
	 */
	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("com.fw.gps.refresh")) {
				Intent result = new Intent();
				// "New" set to true opens the editor in create mode with no zone fields.
				result.putExtra("New", true);
				result.setClass(DeviceZone.this, DeviceZonePoint.class);
				DeviceZone.this.startActivityForResult(result, 0);
				 
			}
			
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.devicezone);
		// When the launcher starts this activity into a task that already holds other activities,
		// it finishes at once so that the existing task is shown rather than a second copy.
		if (!isTaskRoot()) {
		    Intent intent = getIntent();
		    String action = intent.getAction();
		    if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && action.equals(Intent.ACTION_MAIN)) {
		      finish();
		      return;
		    }
		}
		zones = new LinkedList<Geofence>();
		listView = (ListView) findViewById(R.id.devicezone_listView);
		adapter = new ZoneAdapter(this);
		listView.setAdapter(adapter);
		listView.setCacheColorHint(0);
		listView.setTextFilterEnabled(true);
		listView.setClickable(true);
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> pView, View view, int position,
					long id) {
				// The tapped zone's id, name and its lat, lng and radius strings are passed to the
				// editor as extras.
				selectedPosition = position;
				adapter.notifyDataSetChanged();
				Intent intent = new Intent();
				intent.putExtra("id", zones.get(selectedPosition).id);
				intent.putExtra("New", false);
				intent.putExtra("name", zones.get(selectedPosition).name);
				intent.putExtra("lat", zones.get(selectedPosition).lat);
				intent.putExtra("lng", zones.get(selectedPosition).lng);
				intent.putExtra("radius", zones.get(selectedPosition).radius);
				intent.setClass(DeviceZone.this, DeviceZonePoint.class);
				startActivityForResult(intent, 0);
			}
		});
		listView.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Stored for the dialog handlers below, which run after this method returns.
				selectedPosition = position;
				// Only views currently attached are returned by getChildAt, so indices past the
				// visible rows give null and are skipped. Child index i holds adapter position
				// getFirstVisiblePosition() + i.
				for (int i=0; i<parent.getCount(); i++) {
					View item = parent.getChildAt(i);
					if (item != null) {
						if (position == parent.getFirstVisiblePosition() + i) {
							// Example: with the first visible position at 10 and a long press on
							// position 12, child 2 turns orange and the other attached rows turn
							// white.
							item.setBackgroundColor(Color.rgb(0xFF, 0x75, 0x00));
						} else {
							item.setBackgroundColor(Color.WHITE);
						}
					}
				}
				// Option 0 opens the editor for the selected zone, and option 1 asks for delete
				// confirmation.
				new AlertDialog.Builder(DeviceZone.this).setTitle(R.string.Options)
						.setItems(
								new String[] {
										getResources().getString(
												R.string.editelEctronic),
										getResources().getString(
												R.string.deleteElectronic) },
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										if (which == 0) {
											Intent intent = new Intent();
											intent.putExtra("id", zones.get(selectedPosition).id);
											intent.putExtra("New", false);
											intent.putExtra("name", zones.get(selectedPosition).name);
											intent.putExtra("lat", zones.get(selectedPosition).lat);
											intent.putExtra("lng", zones.get(selectedPosition).lng);
											intent.putExtra("radius", zones.get(selectedPosition).radius);
											intent.setClass(DeviceZone.this, DeviceZonePoint.class);
											startActivityForResult(intent, 0);
										} else if (which == 1) {
											// The options list is closed before the confirmation
											// dialog opens, so only one dialog is on screen.
											dialog.dismiss();
											AlertDialog deleteDialog = new AlertDialog.Builder(DeviceZone.this).setTitle(R.string.notice).setMessage(R.string.sure_to_delete)
													.setOnCancelListener(new OnCancelListener() {
														@Override
														public void onCancel(DialogInterface dialog) {
															dialog.dismiss();
														}
													}).create();
											deleteDialog.setButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {

												@Override
												public void onClick(DialogInterface dialog, int which) {
													// Callback id 1 sends the reply to the else branch
													// of onResult.
													WebServiceClient client = new WebServiceClient(DeviceZone.this, 1, true, "DelGeofence");
													HashMap<String, Object> params = new HashMap<String, Object>();
													// The zone is looked up from selectedPosition when
													// the user confirms, not when the dialog was built.
													params.put("GeofenceID", zones.get(selectedPosition).id);
													params.put("DeviceID", AppSettings.getInstance(DeviceZone.this).getDeviceId());
													client.addListener(DeviceZone.this);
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
										}
									}
								}).setNegativeButton(
								getResources().getString(R.string.cancel), null).create()
						.show();
				// Returning true consumes the long press, so the item click handler does not also
				// open the editor.
				return true;
			}
		});
		findViewById(R.id.button_back).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.button_add).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent result = new Intent();
				result.putExtra("New", true);
				result.setClass(DeviceZone.this, DeviceZonePoint.class);
				DeviceZone.this.startActivityForResult(result, 0);
			}
		});
		loadGeofences();
	}

	private void loadGeofences() {
		// Positions may change after a reload, so any earlier selection is dropped.
		selectedPosition = -1;
		WebServiceClient client = new WebServiceClient(this, 0, true, "GetGeofence");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("DeviceID", AppSettings.getInstance(this).getDeviceId());
		params.put("TimeZones", AppSettings.getInstance(this).getTimeZone());
		params.put("MapType", MapFragment2.getMapVendor());
		client.addListener(this);
		client.post(params);
	}

	@Override
	public void onResult(String methodName, int callbackId, String response) {
		if(callbackId == 0) {
			try {
				JSONObject result = new JSONObject(response);
				// The list is cleared before the state check, so any reply that parses, even one
				// with an error state, empties it; a reply that fails to parse throws first and
				// keeps the old list.
				zones.clear();
				int state = result.getInt("state");
				
				if(state == 0) {
					JSONArray array = result.getJSONArray("geofences");
					int count = array.length();
					
					for(int index = 0; index < count; index ++) {
						JSONObject obj = array.getJSONObject(index);
						Geofence zone = new Geofence();
						zone.id = obj.getInt("geofenceID");
						zone.name = obj.getString("fenceName");
						zone.lng = obj.getString("lng");
						zone.lat = obj.getString("lat");
						// Coordinates and radius are kept as the reply's strings and shown
						// unchanged by the adapter.
						zone.radius = obj.getString("radius");
						zone.createTime = obj.getString("createTime");
						zones.add(zone);
					}
				}
				else if(state == 2002) {
					// no geofence yet: open the editor to create one
					Intent intent = new Intent();
					intent.putExtra("New", true);
					intent.setClass(DeviceZone.this, DeviceZonePoint.class);
					DeviceZone.this.startActivityForResult(intent, 0);
				}
				
				// Runs for every state, so an emptied list is redrawn too.
				adapter.notifyDataSetChanged();
			} catch (JSONException e) {
				e.printStackTrace();
				// Redraws after a parse failure as well, so the list matches zones.
				adapter.notifyDataSetChanged();
			}
		}
		else {
			// The delete reply must be a plain integer. 1 means success and triggers a reload, and
			// anything else reports a failure, as does a non-numeric body or none (a failed call).
			int result;
			try {
				result = Integer.parseInt(response);
			} catch (NumberFormatException e) {
				result = 0;
			}
			if(result == 1) {
				loadGeofences();
				Toast.makeText(this, R.string.deleteSuccess,  3000).show();
			}
			else
				Toast.makeText(this, R.string.deleteFailed,  3000).show();
		}
	}
	/**
	 * Reads the activity's zones list directly; getItem and getItemId both return the position
	 * itself.
	 */
	private class ZoneAdapter extends BaseAdapter {
		private Context context;
		public ZoneAdapter(Context c) {
			context = c;
		}
		@Override
		public int getCount() {
			return zones.size();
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
			// A fresh row is inflated on every call, so a background set by a long press is lost
			// whenever that row is redrawn.
			LayoutInflater inflater = LayoutInflater.from(context);
			itemView = (RelativeLayout) inflater.inflate(
					R.layout.devicezone_list_item, parent, false);
			TextView textView = (TextView) itemView.findViewById(R.id.myzone_list_item_textView_name);
			textView.setText(zones.get(pos).name);
			textView = (TextView) itemView.findViewById(R.id.myzone_list_item_textView_lat);
			textView.setText(zones.get(pos).lat);
			textView = (TextView) itemView.findViewById(R.id.myzone_list_item_textView_lng);
			textView.setText(zones.get(pos).lng);
			textView = (TextView) itemView.findViewById(R.id.myzone_list_item_textView_radius);
			textView.setText(zones.get(pos).radius);
			return itemView;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only result code 1 reloads; any other code, including a cancelled editor, leaves the
		// list as it is.
		if (1 == resultCode) {
			loadGeofences();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with the registration in onResume; each pause undoes the registration made by the
		// resume before it.
		unregisterReceiver(refreshReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction("com.fw.gps.refresh");
		registerReceiver(refreshReceiver, iFilter);
	}

}
