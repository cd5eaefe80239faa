/*
 * Shows the user's tracked devices as markers on a map, refreshes them from the web service on a
 * countdown, and lets the user switch between viewing all devices, their own location, and one
 * selected device with its address. A background thread sends countdownHandler one tick per second
 * while the activity is resumed. When the countdown reaches zero, requestDevices posts
 * GetMonitorByUserID, onResult parses the reply into devices, and deviceHandler redraws changed
 * markers and moves the camera according to mode. A marker click or the location button goes
 * through selectDevice, which stores the device in AppSettings and calls reverseGeocode. The
 * address comes back either through onResult with a non-zero request code or through the map's
 * geocode listener.
 */
package com.fw.whze.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fw.gps.model.Position;
import com.fw.gps.util.AppSettings;
import com.fw.gps.util.Application;
import com.fw.gps.util.CourseUtils;
import com.fw.gps.util.WebServiceClient;
import com.fw.map.MapApi;
import com.fw.map.MapFragment2;
import com.fw.map.MapPoint;
import com.fw.map.MapViewState;
import com.fw.map.Marker2;
import com.fw.map.Overlay2;
import com.fw.whze.R;
import com.fw.whze.service.Alert;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Monitoring extends Activity implements Marker2.OnMarkerClickListener, WebServiceClient.ResultListener {
	private MapFragment2 mapView = null;
	/**
	 * Set in onCreate and cleared at the end of every deviceHandler pass, so only the first pass
	 * zooms to the selected device, fits all markers in mode 0 and sets selectedMarker from
	 * AppSettings.
	 */
	boolean trackingCar = false;
	/**
	 * Stays true until the first usable own-location fix arrives while resumed, so that fix fits
	 * all markers once in mode 0.
	 */
	boolean firstFix = false;
	/**
	 * Latest device list from the server, cleared and refilled on each reply; its order is the
	 * order the location button steps through.
	 */
	private List<Position> devices;
	/**
	 * One marker per device id, created on first sight and reused afterwards; entries are never
	 * removed here.
	 */
	private HashMap<Integer, Marker2> markerMap;
	/**
	 * Last Position drawn for each device id, compared against new data to decide whether a marker
	 * needs redrawing.
	 */
	private HashMap<Integer, Position> deviceMap;

	/**
	 * Seconds between automatic refreshes, since each countdown tick is one second of
	 * refreshThread.
	 */
	private int refreshInterval = 15;
	private int countdown = refreshInterval;
	/**
	 * Created and started in onResume, interrupted in onPause.
	 */
	private Thread refreshThread = null;

	/**
	 * Last own location that passed the non-zero check in the location listener.
	 */
	private MapPoint myLocation;
	/**
	 * Position of the selected device, followed by the camera in mode 2.
	 */
	private MapPoint selectedLocation;
	private Marker2 selectedMarker;
	private TextView timeoutView;
	private LinearLayout addressLayout;
	private TextView addressView;
	private Button locationButton;
	private boolean resumed;

	/**
	 * Index into devices for the location button's cycling; -1 means the next step starts at index
	 * 0.
	 */
	private int selectedIndex = -1;
	private int mode = 0;// 0: all, 1: myself, 2: selected car

	/**
	 * Each message is one tick. For example, onResume sets countdown to 1 and sends a message: the
	 * tick lowers it to 0, requests devices at once and resets it to 15, and the label then shows
	 * 15 in place of "#n".
	 */
	private Handler countdownHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			try {
				super.handleMessage(msg);
				countdown--;
				if (countdown <= 0) {
					requestDevices();
					countdown = refreshInterval;
				}

				timeoutView.setText(getResources().getString(R.string.refresh_timeout).replace("#n", String.valueOf(countdown)));

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Passed to WebServiceClient as its third argument; true for the first request and after the
	 * refresh button, and requestDevices clears it after each post.
	 */
	private boolean firstLoad = true;
	/**
	 * While true, reverseGeocode shows a loading text before the address arrives; it is cleared
	 * after a server address request and set again by the refresh button.
	 */
	private boolean addressPending = true;

	/**
	 * Runs after onResult has refilled devices, turning the new data into markers and then
	 * positioning the camera.
	 */
	private Handler deviceHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			try {
				super.handleMessage(msg);

				// devices, deviceMap and markerMap are keyed by the device id, so one marker per
				// device is reused across refreshes.
				for (int i = 0; i < devices.size(); i++) {
					int deviceId = devices.get(i).deviceId;
					// Only new devices or ones whose deviceStatus, course, latitude or longitude
					// changed are redrawn; all others keep their marker unchanged.
					if (!deviceMap.containsKey(deviceId)
							|| deviceMap.get(deviceId).deviceStatus != devices.get(i).deviceStatus
							|| deviceMap.get(deviceId).course != devices.get(i).course
							|| deviceMap.get(deviceId).latitude != devices.get(i).latitude
							|| deviceMap.get(deviceId).longitude != devices.get(i).longitude) {
						MapPoint pt = MapFragment2.createLatLng(devices.get(i).latitude, devices.get(i).longitude);
						Marker2 marker = markerMap.get(deviceId);

						if (marker == null) {
							marker = new Marker2();
							marker.setId(String.valueOf(deviceId));
							marker.setType(Overlay2.TYPE_POLYGON);
							marker.setOnMarkerClickListener(Monitoring.this);
							marker.setTitle(devices.get(i).name);
							markerMap.put(deviceId, marker);
						}

						marker.setPosition(pt);

						// course holds the numeric "course" string, so a non-numeric value
						// throws and ends this pass through the outer catch.
						marker.setIcon(CourseUtils.getCourseIconRes(
								Integer.parseInt(devices.get(i).course), devices.get(i).deviceStatus));
						// The device last saved in AppSettings becomes selectedLocation on every
						// redraw, so mode 2 keeps following it across refreshes.
						if (AppSettings.getInstance(Monitoring.this).getDeviceId() == devices.get(i).deviceId) {
							selectedLocation = pt;
							if (trackingCar) {
								selectedMarker = marker;
							}
						}

						// deviceStatus 0 to 4 each pick a string resource; any other value leaves
						// the state text empty.
						String state = "";
						switch (devices.get(i).deviceStatus) {
						case 0:
							state = getResources().getString(R.string.notenabled);
							break;
						case 1:
							state = getResources().getString(R.string.movement);
							break;
						case 2:
							state = getResources().getString(R.string.stationary);
							break;
						case 3:
							state = getResources().getString(R.string.offline);
							break;
						case 4:
							state = getResources().getString(R.string.arrears);
							break;

						}
						if (devices.get(i).alarmType != null && devices.get(i).alarmType.length() > 0) {
							state += "\n" + devices.get(i).alarmType;
						}

						// Unlisted positionType values, such as 3, give an empty label.
						String satellite = "";
						switch (devices.get(i).positionType) {
						case 0:
							satellite = "LBS";
							break;
						case 1:
							satellite = "GPS";
							break;
						case 2:
							satellite = "WIFI";
							break;
						case 4:
							satellite = "北斗";
							break;
						case 5:
							satellite = "GLONASS";
							break;
						default:
							break;
						}

						String snippet = devices.get(i).name + " " + satellite + " " + state + "\n"
								+ devices.get(i).positionTime + "\n" + getResources().getString(R.string.speed) + ":"
								+ devices.get(i).speed + "Km/h  "
								+ getResources().getString(R.string.course) + ":"
								+ getResources().getString(CourseUtils.getCourseTextRes(Integer.parseInt(devices.get(i).course)));
						if (devices.get(i).stopped && devices.get(i).stopMinutes != null
								&& devices.get(i).stopMinutes.length() > 0) {
							// stopMinutes is a count of minutes, for example 1565 gives 1 day, 2
							// hours and 5 minutes.
							int day = Integer.parseInt(devices.get(i).stopMinutes) / (24 * 60);
							int hour = (Integer.parseInt(devices.get(i).stopMinutes) - day * 24 * 60) / 60;
							int minute = Integer.parseInt(devices.get(i).stopMinutes) - day * 24 * 60 - hour * 60;

							// Days appear only when above zero, hours when hours or days are above
							// zero, and minutes always: 1565 gives 1 day 2 hours 5 minutes, 45
							// gives only 45 minutes.
							snippet += "\n" + getResources().getString(R.string.parkingTime)
									+ ":"
									+ (day > 0 ? day + getResources().getString(R.string.day) : "")
									+ ((hour > 0 || day > 0) ? hour + getResources().getString(R.string.hour) : "") + minute
									+ getResources().getString(R.string.minute);
						}
						marker.setSnippet(snippet);

						// deviceMap is updated only after the marker is drawn, so an exception
						// earlier in this pass makes the same device count as changed on the next
						// refresh.
						mapView.addOrUpdateMarker(marker);
						deviceMap.put(devices.get(i).deviceId, devices.get(i));
					}
				}

				// Mode 2 recenters on the selected device after every refresh but zooms only on
				// the first pass; mode 0 fits all markers only on the first pass; mode 1 leaves
				// the camera alone.
				if (mode == 2 && selectedLocation != null) {
					MapViewState state = new MapViewState();
					state.setCenter(selectedLocation);
					if (trackingCar) {
						state.setZoom(16);
					}
					mapView.setMapStatus(state);
				} else if (mode == 0 && trackingCar) {
					fitMarkers();
				}

				// Reopens the info window so the refreshed snippet of the selected marker is
				// shown.
				if (selectedMarker != null) {
					mapView.showInfoWindow(selectedMarker);
				}

				trackingCar = false;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Both flags start true so the first fix and the first device pass each move the camera
		// once.
		firstFix = true;
		trackingCar = true;

		devices = new LinkedList<Position>();
		deviceMap = new HashMap<Integer, Position>();
		markerMap = new HashMap<Integer, Marker2>();

		setContentView(R.layout.monitoring);

		// Setting countdown to 1 and sending one tick makes that tick request devices immediately,
		// with firstLoad and addressPending set again.
		findViewById(R.id.button_refresh).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				firstLoad = true;
				addressPending = true;
				countdown = 1;
				countdownHandler.sendEmptyMessage(0);
			}
		});

		timeoutView = (TextView) findViewById(R.id.textView_timeout);
		addressLayout = (LinearLayout) findViewById(R.id.linearLayout_address);
		addressLayout.setVisibility(View.GONE);
		addressView = (TextView) findViewById(R.id.textView_address);
		addressView.setText("");

		mapView = MapFragment2.newInstance();
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.replace(R.id.mapView, mapView);
		ft.commit();

		mapView.isLocationAvailable(true);
		// In modes 1 and 2 the camera snaps back to the followed point whenever its center drifts
		// more than 0.00001 degrees in latitude or longitude; mode 0 lets the user pan freely.
		mapView.setOnFMapStatusChangedListener(new MapApi.OnMapStatusChangedListener() {

			@Override
			public void onMapStatusChanged(MapViewState mapStatus) {
				MapPoint location = null;
				if (mode == 1) {
					location = myLocation;
				} else if (mode == 2) {
					location = selectedLocation;
				}

				if (location != null
						&& (Math.abs(location.getWgs84Lat() - mapStatus.getCenter().getWgs84Lat()) > 0.00001 || Math
								.abs(location.getWgs84Lng() - mapStatus.getCenter().getWgs84Lng()) > 0.00001)) {
					MapViewState state = new MapViewState();
					state.setCenter(location);
					mapView.setMapStatus(state);

				}
			}
		});

		mapView.setOnFMyLocationListener(new MapApi.OnMyLocationListener() {

			@Override
			public void onMyLocationChanged(MapPoint location) {
				// Null and any point within 1e-8 degrees of 0,0 are taken as having no fix and
				// ignored.
				if (location == null
						|| (location.getWgs84Lat() == 0 && location.getWgs84Lng() == 0)
						|| (location.getWgs84Lat() < 0.00000001 && location.getWgs84Lng() < 0.00000001
								&& location.getWgs84Lat() > -0.00000001 && location.getWgs84Lng() > -0.00000001)) {
					return;
				}

				myLocation = location;

				// While paused, fixes only update myLocation and firstFix stays true, so the first
				// fix after resuming still fits the markers.
				if (resumed) {
					if (mode == 0 && firstFix) {
						fitMarkers();
					} else if (mode == 1) {
						MapViewState state = new MapViewState();
						state.setCenter(myLocation);
						mapView.setMapStatus(state);
					}

					firstFix = false;

				}
			}
		});

		// Closing the info window returns to mode 0 and hides the address panel.
		mapView.setOnPopClickListener(new MapApi.OnPopClickListener() {
			@Override
			public void onPopClick(Marker2 marker) {
				selectedIndex = -1;
				mode = 0;
				locationButton.setBackgroundResource(R.drawable.location_normal);
				addressLayout.setVisibility(View.GONE);
			}
		});

		// Receives addresses from the map's own geocoder, which reverseGeocode uses outside zh-CN
		// locales.
		mapView.setOnGeocodeListener(new MapApi.OnGeocodeListener() {
			@Override
			public void onGeocode(String address) {
				if (address.length() > 0) {
					addressLayout.setVisibility(View.VISIBLE);
					addressView.setText(AppSettings.getInstance(Monitoring.this).getDeviceName() + ":" + address);
				} else {
					addressLayout.setVisibility(View.GONE);
				}
			}
		});

		// Each zoom button disables itself at the map's limit and re-enables the opposite button.
		findViewById(R.id.button_zoomin).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mapView.setZoom(mapView.getMapStatus().getZoom() + 1);
				if (mapView.getMapStatus().getZoom() >= mapView.getMaxZoom()) {
					findViewById(R.id.button_zoomin).setEnabled(false);
				}
				findViewById(R.id.button_zoomout).setEnabled(true);
			}
		});

		findViewById(R.id.button_zoomout).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mapView.setZoom(mapView.getMapStatus().getZoom() - 1);
				if (mapView.getMapStatus().getZoom() <= mapView.getMinZoom()) {
					findViewById(R.id.button_zoomout).setEnabled(false);
				}
				findViewById(R.id.button_zoomin).setEnabled(true);
			}
		});

		// Switches the current map type's second setMapType argument between 2 when checked and 1
		// when unchecked.
		CheckBox checkBox = (CheckBox) findViewById(R.id.checkBox_maptype);
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mapView.getMapStatus();

				if (((CheckBox) findViewById(R.id.checkBox_maptype)).isChecked())
					mapView.setMapType(mapView.getCurrentMapType(), 2);

				else
					mapView.setMapType(mapView.getCurrentMapType(), 1);
			}
		});

		locationButton = (Button) findViewById(R.id.button_location);
		// Cycles the view. With three devices, clicks go: own location (mode 1), device 0, device
		// 1, device 2 (mode 2), and then back to all (mode 0), because selectedIndex 2 is no
		// longer below size minus 1.
		locationButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mode == 0) {
					mapView.hideInfoWindow();
					if (null != myLocation) {
						MapViewState state = new MapViewState();
						state.setCenter(myLocation);
						state.setZoom(16);
						mapView.setMapStatus(state);
					}

					mode = 1;
					selectedIndex = -1;
					addressLayout.setVisibility(View.GONE);
				} else if ((mode == 1 && devices.size() > 0) || (mode == 2 && selectedIndex < devices.size() - 1)) {
					selectedIndex++;

					selectDevice(devices.get(selectedIndex).deviceId);

					if (null != selectedLocation) {
						MapViewState state = new MapViewState();
						state.setCenter(selectedLocation);
						state.setZoom(16);
						mapView.setMapStatus(state);

					}

					mode = 2;

					locationButton.setBackgroundResource(R.drawable.location_car);
				} else if (mode == 2 || devices.size() <= 0) {
					selectedIndex = -1;
					mapView.hideInfoWindow();
					mode = 0;

					fitMarkers();
					locationButton.setBackgroundResource(R.drawable.location_normal);
					addressLayout.setVisibility(View.GONE);

					fitMarkers();
				}
			}
		});

	}

	/**
	 * Collects every marker position plus myLocation. Two or more points fit the bounds; own
	 * location alone is centered at zoom 16; a single marker without an own location leaves the
	 * camera as it is.
	 */
	private void fitMarkers() {
		List<MapPoint> points = new LinkedList<MapPoint>();

		Iterator<Map.Entry<Integer, Marker2>> iter = markerMap.entrySet().iterator();
		while (iter.hasNext()) {
			points.add(iter.next().getValue().getPosition());
		}

		if (myLocation != null) {
			points.add(myLocation);
		}

		if (points.size() > 1) {

			mapView.fitBounds(points);

		} else if (myLocation != null) {
			MapViewState state = new MapViewState();
			state.setZoom(16);
			state.setCenter(myLocation);
			mapView.setMapStatus(state);
		}
	}

	/**
	 * Uses request code 0, which onResult treats as the device list reply.
	 */
	private void requestDevices() {
		String service = "GetMonitorByUserID";

		WebServiceClient client = new WebServiceClient(this, 0, firstLoad, service);

		final HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("UserID", AppSettings.getInstance(this).getUserId());
		data.put("TimeZones", AppSettings.getInstance(this).getTimeZone());
		data.put("MapType", MapFragment2.getMapVendor());
		data.put("Language", Locale.getDefault().toString());

		client.addListener(this);
		client.post(data);

		firstLoad = false;
	}

	/**
	 * Works only while the address panel is visible, which selectDevice ensures just before
	 * calling it.
	 */
	private void reverseGeocode(MapPoint location) {
		if (addressLayout.getVisibility() == View.VISIBLE) {

			if (addressPending) {
				addressView.setText(AppSettings.getInstance(this).getDeviceName() + ":"
						+ getResources().getString(R.string.loading));
			}

			// For locales containing both "zh" and "cn", the address comes from the server with
			// request code 1 and the source coordinates; otherwise the map's geocoder answers
			// through the OnGeocodeListener.
			if (Locale.getDefault().toString().toLowerCase().contains("zh") && Locale.getDefault().toString().toLowerCase().contains("cn")) {
				String service = "GetAddressByLatlng";
				WebServiceClient client = new WebServiceClient(this, 1, false, service);

				final HashMap<String, Object> data = new HashMap<String, Object>();
				data.put("Lat", String.valueOf(location.getSourceLat()));
				data.put("Lng", String.valueOf(location.getSourceLng()));
				data.put("MapType", MapFragment2.getMapVendor());
				data.put("Language", Locale.getDefault().toString());

				client.addListener(this);
				client.post(data);

				addressPending = false;
			} else {
				mapView.reverseGeocode(location);
			}

		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Interrupting refreshThread makes its next sleep throw InterruptedException, which ends the
	 * tick loop.
	 */
	@Override
	protected void onPause() {
		resumed = false;
		if (null != refreshThread) {
			refreshThread.interrupt();
		}

		mapView.onPause();

		super.onPause();
	}

	/**
	 * Each resume forces an immediate refresh and starts a fresh one-second tick thread.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;

		countdown = 1;
		countdownHandler.sendEmptyMessage(0);
		refreshThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (true) {
						countdownHandler.sendEmptyMessage(0);
						Thread.sleep(1000);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});

		refreshThread.start();

		mapView.onResume();
	}

	/**
	 * Takes a device id that keys markerMap; an id without a marker does nothing.
	 */
	public void selectDevice(int device) {
		Marker2 marker = markerMap.get(device);

		if (marker != null) {
			selectedMarker = marker;
			selectedLocation = selectedMarker.getPosition();

			mapView.showInfoWindow(selectedMarker);

			addressView.setText("");
			addressLayout.setVisibility(View.VISIBLE);

			// Looks the device up by the marker id; if none is found the selection is not stored
			// and no address is requested.
			Position dev = deviceMap.get(Integer.parseInt(marker.getId()));
			if (dev == null) {
				return;
			}

			AppSettings.getInstance(this).setDeviceId(dev.deviceId);
			AppSettings.getInstance(this).setDeviceName(dev.name);

			AppSettings.getInstance(this).setModelName(dev.modelName);

			// Copies the device's sendCommand from the first Application.getArray() entry whose
			// "id" matches; entries that fail to parse are skipped, and "0-0-0-0-0" is stored when
			// none matches.
			boolean hasCommand = false;
			for (int i = 0; i < Application.getArray().length(); i++) {
				try {
					JSONObject obj = Application.getArray().getJSONObject(i);
					if (AppSettings.getInstance(this).getDeviceId() == obj.getInt("id")) {
						AppSettings.getInstance(this).setSendCommand(obj.getString("sendCommand"));
						hasCommand = true;
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			if (!hasCommand) {
				AppSettings.getInstance(this).setSendCommand("0-0-0-0-0");
			}

			reverseGeocode(selectedLocation);
		}
	}

	@Override
	public void onResult(String method, int requestCode, String result) {
		// Any non-zero requestCode is taken as the address reply from reverseGeocode, and result is
		// shown as the address text.
		if (requestCode == 0) {
			try {
				JSONObject json = new JSONObject(result);

				// The list is cleared before parsing, so a JSON error partway through leaves only
				// the devices read so far and sends no redraw message.
				devices.clear();
				JSONArray devList = json.getJSONArray("devices");
				int num = devList.length();
				for (int i = 0; i < num; i++) {
					JSONObject info = devList.getJSONObject(i);

					Position dev = new Position();
					// positionType holds "isGPS", deviceStatus the leading part of "status".
					dev.deviceId = info.getInt("id");
					dev.name = info.getString("name");
					dev.positionTime = info.getString("positionTime");
					dev.longitude = Double.parseDouble(info.getString("lng"));
					dev.latitude = Double.parseDouble(info.getString("lat"));
					dev.course = info.getString("course");
					dev.speed = Double.parseDouble(info.getString("speed"));
					dev.positionType = info.getInt("isGPS");
					dev.stopped = info.getInt("isStop") == 1;
					dev.stopMinutes = info.getString("stm");
					dev.modelName = info.getString("modelName");
					dev.alarmType = "";
					// A "status" such as "1-overspeed" gives deviceStatus 1 and alarmType "overspeed"; a
					// plain "2" gives deviceStatus 2 and an empty alarmType.
					if (info.getString("status").indexOf("-") >= 0) {
						String[] parts = info.getString("status").split("-");
						dev.deviceStatus = Integer.parseInt(parts[0]);
						if (parts.length > 1) {
							dev.alarmType = parts[1];
						}
					} else {
						dev.deviceStatus = info.getInt("status");
					}
					devices.add(dev);
				}

				// Drawing is deferred to deviceHandler, so marker and camera work happens in its
				// handleMessage.
				deviceHandler.sendEmptyMessage(0);

			} catch (JSONException e) {
				e.printStackTrace();
			}

		} else {

			if (result.length() > 0) {
				addressLayout.setVisibility(View.VISIBLE);
				addressView.setText(AppSettings.getInstance(this).getDeviceName() + ":" + result);
			} else {
				addressLayout.setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back opens the exit dialog and is always reported as handled; other keys go on to the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			showExitDialog();
			return true;
		}
		// A repeated Back event, with a repeat count above zero, is consumed without opening a
		// second dialog.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	/**
	 * On confirm, stops the Alert service and then ends the whole process; cancel only closes the
	 * dialog.
	 */
	protected void showExitDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.sure_to_exit);
		builder.setTitle(R.string.notice);
		builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface di, int which) {
				di.dismiss();

				Intent intent = new Intent();
				intent.setClass(Monitoring.this, Alert.class);
				stopService(intent);

				android.os.Process.killProcess(android.os.Process.myPid());

				System.exit(0);
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface di, int which) {
				di.dismiss();
			}
		});
		builder.create().show();
	}

	/**
	 * Resets selectedIndex so the next location button click starts again from the first device in
	 * the list.
	 */
	@Override
	public void onMarkerClick(Marker2 marker) {
		selectedIndex = -1;
		mode = 2;
		locationButton.setBackgroundResource(R.drawable.location_car);

		selectDevice(Integer.parseInt(marker.getId()));

		MapViewState state = new MapViewState();
		state.setCenter(marker.getPosition());
		mapView.setMapStatus(state);
	}
}
