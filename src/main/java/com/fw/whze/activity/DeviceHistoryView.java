/*
 * Replays the track held in AppSettings.historyResult on a map. Once the map fragment reports
 * loaded, the JSON is parsed into the records list and drawn as a route line with start, end and
 * stop markers, and the first point is focused. The play seek bar holds the index of the shown
 * point, and every change to it goes through showPoint, which moves the single moving marker and
 * rebuilds its info text. Playback runs a background thread that only posts ticks to playHandler;
 * the handler advances the seek bar on the main thread and unticks play at the last point, which
 * stops the thread. Tapping a start, end or stop marker jumps the seek bar to that marker's index.
 */
package com.fw.whze.activity;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Toast;

import com.fw.map.MapFragment2;
import com.fw.map.MapPoint;
import com.fw.map.MapViewState;
import com.fw.map.Marker2;
import com.fw.map.Overlay2;
import com.fw.map.Polyline2;
import com.fw.map.MapApi;
import com.fw.gps.model.Position;
import com.fw.gps.util.AppSettings;
import com.fw.gps.util.CourseUtils;
import com.fw.whze.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also handles taps on every marker it adds.
 */
public class DeviceHistoryView extends Activity implements Marker2.OnMarkerClickListener {

	private MapFragment2 mapView = null;

	/**
	 * Set before a jump so the next shown point zooms to 16 and opens its info window; showPoint
	 * clears it after each point it shows.
	 */
	boolean focusPending = false;

	private SeekBar playSeek;
	private SeekBar speedSeek;
	private CheckBox playCheck;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Created before the map can report loaded, because loadHistory fills it.
		records = new LinkedList<Position>();
		setContentView(R.layout.devicehistoryview);

		backButton = (Button) findViewById(R.id.mylocation_button_back);
		backButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(final View v) {
				finish();
			}
		});

		mapView = MapFragment2.newInstance();
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.replace(R.id.mapView, mapView);
		transaction.commit();
		// The history is parsed and drawn only after the map is ready, and the shared result is
		// read once and then cleared.
		mapView.setOnFMapLoadedListener(new MapApi.OnMapLoadedListener() {

			@Override
			public void onMapLoaded() {
				loadHistory(AppSettings.getInstance(DeviceHistoryView.this).historyResult);
				AppSettings.getInstance(DeviceHistoryView.this).historyResult = null;
			}
		});

		playCheck = (CheckBox) findViewById(R.id.checkBox_play);

		playCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(final CompoundButton arg0, final boolean arg1) {

				// Starting at the end rewinds to 0 first; otherwise the first tick would find the
				// progress at max and stop playback at once. The seek bar is disabled during play
				// so only the ticks move it.
				if (playCheck.isChecked()) {
					if (playSeek.getProgress() >= playSeek.getMax()) {
						playSeek.setProgress(0);
					}
					playSeek.setEnabled(false);
					startPlayback();
				}
				else {
					playSeek.setEnabled(true);
					stopPlayback();
				}
			}
		});
		playSeek = (SeekBar) findViewById(R.id.seekBar_play);
		speedSeek = (SeekBar) findViewById(R.id.seekBar_Speed);

		// Every progress change, whether dragged, set by playback or set by a marker tap, shows
		// that record; the progress is the index because the max is size - 1.
		playSeek.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(final SeekBar arg0, final int arg1, final boolean arg2) {
				showPoint(arg1);
			}

			@Override
			public void onStartTrackingTouch(final SeekBar arg0) {
			}

			@Override
			public void onStopTrackingTouch(final SeekBar arg0) {
			}
		});

		findViewById(R.id.button_zoomin).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(final View v) {
				// Zoom steps by one level, and each button turns off at the map's limit and back
				// on after a step the other way.
				mapView.setZoom(mapView.getMapStatus().getZoom() + 1f);

				if (mapView.getMapStatus().getZoom() >= mapView.getMaxZoom()) {
					findViewById(R.id.button_zoomin).setEnabled(false);
				}
				findViewById(R.id.button_zoomout).setEnabled(true);
			}
		});

		findViewById(R.id.button_zoomout).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(final View v) {
				mapView.setZoom(mapView.getMapStatus().getZoom() - 1f);

				if (mapView.getMapStatus().getZoom() <= mapView.getMinZoom()) {
					findViewById(R.id.button_zoomout).setEnabled(false);
				}
				findViewById(R.id.button_zoomin).setEnabled(true);
			}
		});

		((CheckBox) findViewById(R.id.checkBox_maptype)).setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(final CompoundButton arg0, final boolean arg1) {
				MapViewState state = mapView.getMapStatus();

				if (((CheckBox) findViewById(R.id.checkBox_maptype)).isChecked()) {
					// Keeps the current map type and passes 2 when ticked and 1 otherwise.
					mapView.setMapType(mapView.getCurrentMapType(), 2);
				}
				else {
					mapView.setMapType(mapView.getCurrentMapType(), 1);
				}

			}
		});

	}

	/**
	 * Only one playback thread is tracked; stopPlayback interrupts it and drops the reference.
	 */
	private Thread playThread = null;

	private void startPlayback() {
		playThread = new Thread(new Runnable() {

			@Override
			public void run() {

				try {
					while (true) {

						// The speed bar is read on every tick, so moving it during play changes
						// the next delay.
						int speed = speedSeek.getProgress();

						// delay ranges from 20 ms at full speed to 640 ms at zero speed
						double s = ((double) (100 - speed) / 100.0) * 5;

						// The delay is 20 ms times 2 to the power s: speed 50 gives s = 2.5, and
						// 20 x 5.66 truncates to 113 ms.
						long sleep = (long) (20.0 * Math.pow(2, s));

						// The thread never touches views itself; it only posts an empty message so
						// the handler moves the seek bar on the main thread.
						playHandler.sendEmptyMessage(0);
						Thread.sleep(sleep);
					}
				}
				catch (InterruptedException e) {
					// Interrupt is the normal way out of the loop; sleep throws at once if the
					// interrupt flag is already set, so the thread ends within one tick.
					e.printStackTrace();
				}

			}
		});

		playThread.start();
	}

	private void stopPlayback() {
		if (playThread != null) {
			playThread.interrupt();
		}
		playThread = null;
	}

	private List<Position> records;

	private void loadHistory(final String result) {
		try {
			JSONObject jsonObject = new JSONObject(result);
			// Cleared before parsing so a reload does not append to the old track; a state other
			// than 0 leaves it empty and the activity closes.
			records.clear();
			if (jsonObject.getInt("state") == 0) {
				JSONArray array = jsonObject.getJSONArray("devices");
				int count = array.length();

				for (int i = 0; i < count; i++) {
					JSONObject jo = array.getJSONObject(i);
					Position pos = new Position();
					pos.deviceId = AppSettings.getInstance(this).getDeviceId();
					pos.name = AppSettings.getInstance(this).getDeviceName();
					// Coordinates and speed arrive as strings and are parsed here, while course
					// and stop minutes stay strings and are parsed each time a point is shown.
					pos.positionTime = jo.getString("pt");
					pos.longitude = Double.parseDouble(jo.getString("lng"));
					pos.latitude = Double.parseDouble(jo.getString("lat"));
					pos.course = jo.getString("c");
					pos.speed = Double.parseDouble(jo.getString("s"));
					pos.stopped = jo.getInt("stop") == 1;
					pos.positionType = jo.getInt("g");
					pos.stopMinutes = jo.getString("stm");
					// A stopped point gets status 2 and a moving point gets status 1; this value
					// picks the icon in CourseUtils.
					if (pos.stopped) {
						pos.deviceStatus = 2;
					}
					else {
						pos.deviceStatus = 1;
					}
					records.add(pos);
				}

			}
			// With no points the activity shows the no-result toast and closes itself; a parse
			// error does the same with an error toast.
			if (records.size() == 0) {
				Toast.makeText(this, R.string.no_result, 3000).show();
				finish();
			}
			else {
				// drawMarkers must run before showPoint(0) because it clears the stopped flag of
				// the first and last records, so the first point shows speed and course instead of
				// a parking time.
				drawRoute();

				drawMarkers();

				// focusPending makes the first point shown zoom to 16 and open its info window.
				// The seek bar is already at 0, so the first point is shown directly, and the seek
				// bar range covers indices 0 to size - 1.
				focusPending = true;
				showPoint(0);
				playSeek.setMax(records.size() - 1);

			}

		}
		catch (JSONException e) {
			e.printStackTrace();
			Toast.makeText(this, R.string.getdataerror, 3000).show();
			finish();
		}
	}

	/**
	 * A route needs two records and, after consecutive points with equal WGS84 coordinates are
	 * dropped, still two points: A, A, B becomes A, B, while A, A draws nothing. Only neighbours
	 * are compared, so A, B, A keeps all three.
	 */
	public void drawRoute() {
		if (records.size() < 2) {
			return;
		}
		// The line is created once and then updated in place through addOrUpdatePolyline.
		if (routeLine == null) {
			routeLine = new Polyline2();
			routeLine.setColor(Color.rgb(0, 255, 51));
			routeLine.setWidth(5);
		}

		List<MapPoint> points = new ArrayList<MapPoint>();
		for (int i = 0; i < records.size(); i++) {
			MapPoint point = MapFragment2.createLatLng(records.get(i).latitude, records.get(i).longitude);
			if (points.size() <= 0
					|| (points.get(points.size() - 1).getWgs84Lat() != point.getWgs84Lat() || points.get(points.size() - 1).getWgs84Lng() != point
							.getWgs84Lng())) {
				points.add(point);
			}
		}

		if (points.size() < 2) {
			return;
		}

		routeLine.setPoints(points);

		mapView.addOrUpdatePolyline(routeLine);
	}

	/**
	 * Adds start and end markers for the first and last record and a stop marker for each stopped
	 * record between them, each titled with the record index that onMarkerClick jumps to. Start
	 * and end replace earlier markers, stop markers use the id parking_ plus the index, and a
	 * one-record track gets none.
	 */
	private void drawMarkers() {
		if (records.size() < 2) {
			return;
		}
		for (int i = 0; i < records.size(); i++) {
			if (i == 0) {
				if (startMarker != null) {
					mapView.removeMarker(startMarker);
				}
				// Clearing stopped makes the start point show speed and course instead of parking
				// time; the deviceStatus set while loading is unchanged, so its icon still follows
				// the stop state.
				records.get(i).stopped = false;
				startMarker = new Marker2();
				startMarker.setId("start");
				startMarker.setTitle(String.valueOf(i));
				startMarker.setType(Overlay2.TYPE_CIRCLE);
				startMarker.setOnMarkerClickListener(this);
				startMarker.setPosition(MapFragment2.createLatLng(records.get(i).latitude, records.get(i).longitude));
				startMarker.setIcon(R.drawable.start_point);
				mapView.addOrUpdateMarker(startMarker);
			}
			else if (i == records.size() - 1) {
				if (endMarker != null) {
					mapView.removeMarker(endMarker);
				}
				records.get(i).stopped = false;
				endMarker = new Marker2();
				endMarker.setId("end");
				endMarker.setTitle(String.valueOf(i));
				endMarker.setType(Overlay2.TYPE_CIRCLE);
				endMarker.setOnMarkerClickListener(this);
				endMarker.setPosition(MapFragment2.createLatLng(records.get(i).latitude, records.get(i).longitude));
				endMarker.setIcon(R.drawable.end_point);
				mapView.addOrUpdateMarker(endMarker);

			}
			else if (records.get(i).stopped) {
				Marker2 poiMarker = new Marker2();
				poiMarker.setId("parking_" + i);
				poiMarker.setTitle(String.valueOf(i));
				poiMarker.setType(Overlay2.TYPE_CIRCLE);
				poiMarker.setOnMarkerClickListener(this);
				poiMarker.setPosition(MapFragment2.createLatLng(records.get(i).latitude, records.get(i).longitude));
				poiMarker.setIcon(R.drawable.midd_point);
				mapView.addOrUpdateMarker(poiMarker);
			}
		}
	}

	private Button backButton;

	Polyline2 routeLine;
	Marker2 currentMarker;
	Marker2 startMarker;
	Marker2 endMarker;

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// 关闭回放
		playCheck.setChecked(false);
		// Unticking play above already runs the checkbox listener, which stops playback and
		// re-enables the seek bar if play was on.
		if (playThread != null) {
			playThread.interrupt();
		}
		mapView.onPause();

		super.onPause();
	}

	@Override
	protected void onResume() {
		mapView.onResume();
		super.onResume();
	}

	/**
	 * Ignores any index outside the records. The one moving marker is created on first use and
	 * then only moved; its title keeps the first index shown, which onMarkerClick does not read
	 * because it matches this marker by id.
	 */
	private void showPoint(final int index) {
		if (records.size() > 0 && index >= 0 && index < records.size()) {
			MapPoint point = MapFragment2.createLatLng(records.get(index).latitude, records.get(index).longitude);

			if (currentMarker == null) {
				currentMarker = new Marker2();
				currentMarker.setId("marker");
				currentMarker.setTitle(String.valueOf(index));
				currentMarker.setType(Overlay2.TYPE_MARKER);
				currentMarker.setOnMarkerClickListener(this);
			}

			currentMarker.setPosition(point);
			// The course string must hold an integer; together with deviceStatus it picks the
			// icon.
			currentMarker.setIcon(
					CourseUtils.getCourseIconRes(Integer.parseInt(records.get(index).course), records.get(index).deviceStatus));

			String snippet = "";

			String gpsstatus = "";
			// Codes 4, 1, 5, 2 and 0 get a source label; any other code leaves the label empty.
			switch (records.get(index).positionType) {
				case 4:
					gpsstatus = "北斗";
					break;
				case 1:
					gpsstatus = "GPS";
					break;
				case 5:
					gpsstatus = "GLONASS";
					break;
				case 2:
					gpsstatus = "WIFI";
					break;
				case 0:
					gpsstatus = "LBS";
					break;
			}
			snippet += records.get(index).name + " " + gpsstatus + "\n" + records.get(index).positionTime;
			// Hours appear when non-zero or when days are shown, and minutes always appear: 45
			// gives only 45 minutes, and 60 gives 1 hour and 0 minutes.
			if (records.get(index).stopped) {
				// stopMinutes holds a stop duration in minutes. For example, 1565 becomes 1 day
				// (1440), 2 hours (120) and 5 minutes. Hours are still shown as 0 when days are
				// present.
				int dayS = Integer.parseInt(records.get(index).stopMinutes) / (24 * 60);
				int hourS = (Integer.parseInt(records.get(index).stopMinutes) - dayS * 24 * 60) / 60;
				int minS = Integer.parseInt(records.get(index).stopMinutes) - dayS * 24 * 60 - hourS * 60;
				snippet += "\n" + getResources().getString(R.string.parkingTime) + ":" + (dayS > 0 ? dayS + getResources().getString(
						R.string.day) : "") + (hourS > 0 || dayS > 0 ? hourS + getResources().getString(R.string.hour) : "")
						+ minS + getResources().getString(R.string.minute);
			}
			else {
				snippet += "\n" + getResources().getString(R.string.speed) + ":" + records.get(index).speed + "Km/h  "
						+ getResources().getString(R.string.course) + ":" + getResources().getString(
								CourseUtils.getCourseTextRes(Integer.parseInt(records.get(index).course)));
			}

			currentMarker.setSnippet(snippet);

			// A fresh state carrying only the center is sent for each point, and zoom 16 is added
			// only while focusPending is set.
			MapViewState state = new MapViewState();
			state.setCenter(point);
			if (focusPending) {
				state.setZoom(16f);
			}
			mapView.setMapStatus(state);

			mapView.addOrUpdateMarker(currentMarker);
			if (focusPending) {
				mapView.showInfoWindow(currentMarker);
			}
			// Cleared after one use so that later ticks only recentre the map.
			focusPending = false;
		}
	}

	/**
	 * Built without a looper argument while the activity is constructed, so it runs on the main
	 * thread, where views may be changed.
	 */
	private Handler playHandler = new Handler() {

		@Override
		public void handleMessage(final Message msg) {
			try {
				// Ticks that arrive after play is unticked are ignored. At the last index play is
				// unticked, which stops the thread and re-enables the seek bar through the
				// checkbox listener.
				if (playCheck.isChecked()) {
					if (playSeek.getProgress() < playSeek.getMax()) {
						playSeek.setProgress(playSeek.getProgress() + 1);
					}
					else {
						playCheck.setChecked(false);
					}
				}
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}

	};

	@Override
	public void onMarkerClick(final Marker2 mark) {
		if (mark.getId().equals("marker")) {
			mapView.showInfoWindow(mark);
		}
		else {
			// The flag is set before the seek bar moves so that the showPoint call the change
			// triggers zooms and opens the info window; that call clears the flag, which stops the
			// check below from showing the point twice.
			focusPending = true;
			playSeek.setProgress(Integer.parseInt(mark.getTitle()));
			// The seek bar fires no change when it is already at that index, so the point is
			// shown here.
			if (focusPending) {
				showPoint(playSeek.getProgress());
			}
		}
	}

}
