/*
 * Lists offline map cities from the Baidu offline map service and lets the user download, pause,
 * resume, update or delete them. onCreate initialises MKOfflineMap with this activity as its
 * listener, then setupLists fills two lists: every available city, and the cities already stored
 * or downloading. Two tab buttons switch which list is visible. Progress comes back through
 * onGetOfflineMapState, which calls refreshUpdateInfo to reload the local list from the service,
 * while button clicks only send commands and redraw. onDestroy releases the service.
 */
package com.fw.whze.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mapapi.map.offline.MKOLSearchRecord;
import com.baidu.mapapi.map.offline.MKOLUpdateElement;
import com.baidu.mapapi.map.offline.MKOfflineMap;
import com.baidu.mapapi.map.offline.MKOfflineMapListener;
import com.fw.whze.R;

import java.util.ArrayList;
import java.util.HashMap;

public class OfflineMap extends Activity implements MKOfflineMapListener{

	private MKOfflineMap offlineMap = null;
	/**
	 * Cities stored or being downloaded, in the order the service returns them; it is never null
	 * after setupLists and is replaced on each refresh.
	 */
	private ArrayList<MKOLUpdateElement> updateElements = null;
	/**
	 * The same elements keyed by their city ID as text, cleared and refilled whenever
	 * updateElements is reloaded.
	 */
	private HashMap<String, MKOLUpdateElement> updateElementMap = null;
	private ArrayList<MKOLSearchRecord> cityRecords = null;
	private CityAdapter cityAdapter;
	private UpdateAdapter updateAdapter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.offlinemap);
		// init must run before setupLists, which reads both city lists from this instance.
		offlineMap = new MKOfflineMap();
		offlineMap.init(this);
		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		setupLists();
	}

	private void setupLists() {
		ListView listView = (ListView) findViewById(R.id.allcitylist);
		cityRecords = offlineMap.getOfflineCityList();
		// A null list from the service is replaced by an empty one so that CityAdapter's size call
		// works.
		if (cityRecords == null) {
			cityRecords = new ArrayList<>();
		}
		cityAdapter = new CityAdapter(this);
		listView.setAdapter(cityAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, final int position, long l) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(OfflineMap.this);
				dialog.setMessage("确定要下载" + cityRecords.get(position).cityName + "的离线地图吗");
				dialog.setTitle("提示");
				dialog.setPositiveButton("确定",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						offlineMap.start(cityRecords.get(position).cityID);
					}
				});
				dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				dialog.create().show();
			}
		});

		updateElementMap = new HashMap<>();
		updateElements = offlineMap.getAllUpdateInfo();
		if (updateElements == null) {
			updateElements = new ArrayList<>();
		}
		for (MKOLUpdateElement e : updateElements) {
			updateElementMap.put(String.valueOf(e.cityID), e);
		}
		ListView localMapList = (ListView) findViewById(R.id.localmaplist);
		updateAdapter = new UpdateAdapter();
		localMapList.setAdapter(updateAdapter);
		LinearLayout citylist_layout = (LinearLayout) findViewById(R.id.citylist_layout);
		LinearLayout localmap_layout = (LinearLayout) findViewById(R.id.localmap_layout);
		// The screen opens on the full city list.
		localmap_layout.setVisibility(View.GONE);
		citylist_layout.setVisibility(View.VISIBLE);
	}

	/**
	 * Has the View-parameter signature Android needs for a layout onClick handler. Shows the city
	 * list and swaps backgrounds and text colours so the chosen tab gets list_tab2 with white
	 * text.
	 */
	public void clickCityListButton(View view) {
		LinearLayout citylist_layout = (LinearLayout) findViewById(R.id.citylist_layout);
		LinearLayout localmap_layout = (LinearLayout) findViewById(R.id.localmap_layout);
		localmap_layout.setVisibility(View.GONE);
		citylist_layout.setVisibility(View.VISIBLE);

		findViewById(R.id.clButton).setBackgroundResource(R.drawable.list_tab2);
		findViewById(R.id.localButton).setBackgroundResource(R.drawable.list_tab);
		((Button) findViewById(R.id.clButton)).setTextColor(Color.rgb(255, 255, 255));
		((Button) findViewById(R.id.localButton)).setTextColor(Color.rgb(0, 0, 0));
	}

	/**
	 * Mirror of clickCityListButton, for the local list.
	 */
	public void clickLocalMapListButton(View view) {
		LinearLayout citylist_layout = (LinearLayout) findViewById(R.id.citylist_layout);
		LinearLayout localmap_layout = (LinearLayout) findViewById(R.id.localmap_layout);
		localmap_layout.setVisibility(View.VISIBLE);
		citylist_layout.setVisibility(View.GONE);

		findViewById(R.id.clButton).setBackgroundResource(R.drawable.list_tab);
		findViewById(R.id.localButton).setBackgroundResource(R.drawable.list_tab2);
		((Button) findViewById(R.id.clButton)).setTextColor(Color.rgb(0, 0, 0));
		((Button) findViewById(R.id.localButton)).setTextColor(Color.rgb(255, 255, 255));
	}

	/**
	 * Reloads only the local list from the service and redraws it; the city list is not refreshed.
	 */
	public void refreshUpdateInfo() {
		updateElements = offlineMap.getAllUpdateInfo();
		if (updateElements == null) {
			updateElements = new ArrayList<>();
		}
		updateElementMap.clear();
		for (MKOLUpdateElement e : updateElements) {
			updateElementMap.put(String.valueOf(e.cityID), e);
		}
		updateAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Integer division gives whole kilobytes below 1 MiB and one decimal of mebibytes above it, so
	 * 1500 becomes 1K, 524288 becomes 512K and 3145728 becomes 3.0M.
	 */
	public String formatSize(int size) {		
		String str = "";
		if (size < (1024 * 1024)) {
			str = String.format("%dK", size / 1024);
		} else {
			str = String.format("%.1fM", (double)size / (1024 * 1024));
		}
		return str;
	}

	/**
	 * Reads cityRecords directly, so that list must be set before this adapter is attached.
	 */
	private class CityAdapter extends BaseAdapter {

		private Context context;

		public CityAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return cityRecords.size();
		}

		@Override
		public Object getItem(int i) {
			return i;
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		/**
		 * Reuses a recycled row when given one; each row shows the city name and its size through
		 * formatSize.
		 */
		@Override
		public View getView(int i, View convertView, ViewGroup viewGroup) {
			RelativeLayout view;
			if (convertView == null) {
				view = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.offlinemap_all_item, viewGroup, false);
			} else {
				view = (RelativeLayout) convertView;
			}
			((TextView)view.findViewById(R.id.textView_title)).setText(cityRecords.get(i).cityName);
			((TextView)view.findViewById(R.id.textView_size)).setText(formatSize(cityRecords.get(i).size));
			return view;
		}
	}

	public class UpdateAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return updateElements.size();
		}

		@Override
		public Object getItem(int position) {
			return updateElements.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			MKOLUpdateElement item = (MKOLUpdateElement) getItem(position);
			if (convertView == null) {
				convertView = View.inflate(OfflineMap.this, R.layout.offlinemap_loc_item, null);
			}
			bindItem(convertView, item);
			return convertView;
		}

		/**
		 * Fills one row and rewires both buttons for element e; because rows are recycled, the
		 * listeners are set again on every bind.
		 */
		void bindItem(View view, final MKOLUpdateElement e) {
			Button startButton = (Button) view.findViewById(R.id.start);
			Button removeButton = (Button) view.findViewById(R.id.remove);
			TextView title = (TextView) view.findViewById(R.id.title);
			TextView update = (TextView) view.findViewById(R.id.update);
			TextView ratio = (TextView) view.findViewById(R.id.ratio);
			ratio.setText(e.ratio + "%");
			title.setText(e.cityName);
			if (e.update) {
				update.setText("可更新");
			} else {
				update.setText("最新");
			}
			// SUSPENDED and DOWNLOADING get their own labels. Any other status falls back to the
			// update flag and the ratio.
			if (e.status == MKOLUpdateElement.SUSPENDED) {
				startButton.setText("开始");
				startButton.setEnabled(true);
			} else if (e.status == MKOLUpdateElement.DOWNLOADING) {
				startButton.setText("暂停");
				startButton.setEnabled(true);
			} else {
				if (e.update) {
					startButton.setText("更新");		
					startButton.setEnabled(true);
				} else {
					// Not updatable: below 100 percent the download can be started, and at 100 the
					// button reads as an update but is disabled. For example, another status with
					// update false and ratio 100 gives a disabled button.
					if (e.ratio < 100) {
						startButton.setText("开始");
						startButton.setEnabled(true);
					} else {
						startButton.setText("更新");
						startButton.setEnabled(false);
					}
				}

			}
			removeButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					// Removes the city from the service and reloads the local list at once.
					offlineMap.remove(e.cityID);
					refreshUpdateInfo();
				}
			});
			startButton.setOnClickListener(new View.OnClickListener() {

				// Acts on the status stored in e when the row was bound: suspended starts,
				// downloading pauses, and otherwise an unfinished download resumes while a
				// finished, updatable one is removed and started again. A finished city with no
				// update does nothing.
				public void onClick(View v) {
					if (e.status == MKOLUpdateElement.SUSPENDED) {
						offlineMap.start(e.cityID);
					} else if (e.status == MKOLUpdateElement.DOWNLOADING) {
						offlineMap.pause(e.cityID);
					} else {
						if (e.ratio < 100) {
							offlineMap.start(e.cityID);
						} else if (e.update) {
							offlineMap.remove(e.cityID);
							offlineMap.start(e.cityID);
						}
					}
					// This only redraws from the current updateElements; new statuses appear once
					// onGetOfflineMapState calls refreshUpdateInfo.
					updateAdapter.notifyDataSetChanged();
				}
			});
		}
	}

	@Override
	protected void onDestroy() {
		// Releases the offline map service before the activity is torn down.
		offlineMap.destroy();
		super.onDestroy();
	}

	@Override
	public void onGetOfflineMapState(int type, int state) {
		switch (type) {
			case MKOfflineMap.TYPE_DOWNLOAD_UPDATE: {
				// For this type, state is a city ID, and the list is reloaded only when the
				// service knows that city.
				MKOLUpdateElement update = offlineMap.getUpdateInfo(state);
				if (update != null) {
					refreshUpdateInfo();
				}
			}
			break;
			// Only logs the state value.
			case 6:
				Log.d("OfflineDemo", String.format("add offlinemap num:%d", state));
				break;
		}
	}
}
