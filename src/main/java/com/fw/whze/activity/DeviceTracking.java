/*
 * Shows one tracked device on a map beside the phone's own position and refreshes the device
 * position on a countdown. A background thread messages countdownHandler once a second; when the
 * countdown runs out, requestTracking posts a request, and onResult with type 0 fills
 * devicePosition and messages positionHandler, which draws the marker, route line and distance.
 * The location button cycles trackingMode through fitting both points, following the phone and
 * following the car. sendCommand starts a command exchange: onResult type 1 shows a spinner, arms
 * a 50-second timer and starts polling through requestHandler, and type 2 replies advance stage
 * until a reply or a timeout is reported.
 */
package com.fw.whze.activity;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.map.MapViewState;
import com.fw.map.MapFragment2;
import com.fw.map.Marker2;
import com.fw.map.Marker2.OnMarkerClickListener;
import com.fw.map.Overlay2;
import com.fw.map.Polyline2;
import com.fw.map.MapApi.OnGeocodeListener;
import com.fw.map.MapApi.OnMapStatusChangedListener;
import com.fw.map.MapApi.OnMyLocationListener;
import com.fw.map.MapPoint;
import com.fw.map.util.DistanceUtil;
import com.fw.gps.util.Application;
import com.fw.gps.util.AppSettings;
import com.fw.gps.util.CourseUtils;
import com.fw.gps.util.WebServiceClient;
import com.fw.gps.util.WebServiceClient.ResultListener;
import com.fw.gps.model.Position;
import com.fw.whze.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceTracking extends Activity implements OnClickListener, OnMarkerClickListener, ResultListener {
	/**
	 * Reloaded from AppSettings in each onResume, then sent with every tracking request and used
	 * in the marker id; it is 0 until the first resume.
	 */
	private int deviceId = 0;
	private MapFragment2 mapFragment = null;
	/**
	 * Seconds between tracking requests; countdown is reset to this after each request.
	 */
	private int refreshInterval = 15;
	/**
	 * Seconds left before the next request, lowered by one on each countdownHandler message.
	 */
	private int countdown = 15;
	/**
	 * Set on create and on manual refresh. The next position update then opens the info window and
	 * reframes the map, and clears the flag.
	 */
	boolean needFollow = false;
	/**
	 * True until the first phone fix accepted while resumed; in mode 0 that fix calls
	 * fitMapToPoints.
	 */
	boolean firstLocate = false;
	/**
	 * Ticking thread created in onResume and interrupted in onPause.
	 */
	private Thread refreshThread = null;

	Polyline2 routeLine;
	/**
	 * 0 fits car and phone together, 1 keeps the map centred on myLocation, 2 keeps it centred on
	 * carLocation.
	 */
	private int trackingMode = 0;
	/**
	 * Last phone fix that passed the near-zero check in the location listener.
	 */
	private MapPoint myLocation;
	/**
	 * Last device position; it stays null until the first position has been handled.
	 */
	private MapPoint carLocation;
	/**
	 * True between onResume and onPause. Phone fixes that arrive outside that span are stored but
	 * do not move the map.
	 */
	boolean resumed;
	/**
	 * Each message counts down one second. When the count reaches 0 or below, a request is posted
	 * and the count restarts at refreshInterval. For example, with countdown set to 1, one message
	 * lowers it to 0, requests at once and resets it to 15.
	 */
	private Handler countdownHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			try {
				super.handleMessage(msg);
				countdown--;
				if (countdown <= 0) {
					requestTracking();
					countdown = refreshInterval;

				}
				// The #n placeholder in the label text is replaced with the seconds remaining.
				timeoutText.setText(getResources().getString(R.string.refresh_timeout).replace("#n", String.valueOf(countdown)));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	private Button locationButton;
	/**
	 * Passed to the first request and to the first request after a manual refresh; requestTracking
	 * clears it.
	 */
	private boolean firstRefresh = true;
	/**
	 * Shows the loading text in the address label once per refresh; only the web address path
	 * clears it.
	 */
	private boolean needAddress = true;
	private TextView timeoutText;
	private int deviceModel;
	private Position devicePosition;
	/**
	 * Messages sent here only reach super.handleMessage.
	 */
	private Handler refreshHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			try {
				super.handleMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	/**
	 * Created on the first position update and reused by later ones.
	 */
	Marker2 carMarker;
	/**
	 * Runs on the main thread after onResult has stored devicePosition and workInfo, and turns
	 * them into the marker, snippet, map framing, route and distance.
	 */
	private Handler positionHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			try {
				super.handleMessage(msg);
				// carLocation is replaced first, so the address request and the later drawRoute
				// and updateDistance calls all use the new point.
				carLocation = MapFragment2.createLatLng(devicePosition.latitude, devicePosition.longitude);
				requestAddress(carLocation);
				if (carMarker == null) {
					carMarker = new Marker2();
					carMarker.setId("marker_" + deviceId);
					carMarker.setType(Overlay2.TYPE_MARKER);
					carMarker.setOnMarkerClickListener(DeviceTracking.this);
				}
				carMarker.setPosition(carLocation);
				// The course number arrives as text (see onResult), so it must parse
				// as an int. If it does not, the marker keeps its old position and snippet.
				carMarker.setIcon(CourseUtils.getCourseIconRes(Integer.parseInt(devicePosition.course), devicePosition.deviceStatus));
				String workStatus = "";
				// Status codes 0 to 4 select a status string; any other code leaves workStatus
				// empty.
				switch (devicePosition.deviceStatus) {
				case 0:
					workStatus = getResources().getString(R.string.notenabled);
					break;

				case 1:
					workStatus = getResources().getString(R.string.movement);
					break;
				case 2:
					workStatus = getResources().getString(R.string.stationary);
					break;
				case 3:
					workStatus = getResources().getString(R.string.offline);
					break;
				case 4:
					workStatus = getResources().getString(R.string.arrears);
					break;

				default:
					break;
				}
				// The alarm text split off the status in onResult is added on its own line.
				if (devicePosition.alarmType != null && devicePosition.alarmType.length() > 0) {
					workStatus += "\n" + devicePosition.alarmType;
				}
				String positionType = "";
				// Codes 0, 1, 2, 4 and 5 name the positioning source; 3 and any other code leave
				// it empty.
				switch (devicePosition.positionType) {
				case 0:
					positionType = "LBS";
					break;

				case 1:
					positionType = getResources().getString(R.string.beidou_gps);
					break;
				case 2:
					positionType = "WIFI";
					break;
				case 4:
					positionType = "北斗";
					break;
				case 5:
					positionType = "GLONASS";
					break;
				default:
					break;
				}

				// The snippet has one line for name, source and status, one for the time, and one
				// for speed and course text, followed by the optional work info and parking time
				// lines.
				String snippet = devicePosition.name + " " + positionType + " " + workStatus + "\n" + devicePosition.positionTime + "\n" + getResources().getString(R.string.speed) + ":"
						+ devicePosition.speed + "Km/h  " + getResources().getString(R.string.course) + ":"
						+ getResources().getString(CourseUtils.getCourseTextRes(Integer.parseInt(devicePosition.course)));
				if (workInfo != null && workInfo.length() > 0)
					snippet += "\n" + workInfo;
				// the parking time is given in minutes
				if (devicePosition.stopped && devicePosition.stopMinutes != null && devicePosition.stopMinutes.length() > 0) {
					// stopMinutes holds minutes and is split into days, hours and minutes. For
					// example, 1500 gives day 1, hour (1500-1440)/60 = 1 and minute 0. The hour
					// part is shown whenever a day part is shown, even if it is 0. A non-numeric
					// value throws here and the whole marker update is skipped by the catch below.
					int day = Integer.parseInt(devicePosition.stopMinutes) / 1440;
					int hour = (Integer.parseInt(devicePosition.stopMinutes) - day * 24 * 60) / 60;
					int minute = Integer.parseInt(devicePosition.stopMinutes) - day * 24 * 60 - hour * 60;
					snippet += "\n" + getResources().getString(R.string.parkingTime) + ":" + (day > 0 ? (day + getResources().getString(R.string.day)) : "")
							+ ((hour) > 0 || day > 0 ? (hour + getResources().getString(R.string.hour)) : "") + minute
							+ getResources().getString(R.string.minute);
				}
				carMarker.setSnippet(snippet);
				mapFragment.addOrUpdateMarker(carMarker);
				if (needFollow) {
					mapFragment.showInfoWindow(carMarker);
				}
				// Mode 2 recentres on the car on every update and zooms to 16 only when following.
				// Mode 0 reframes only when following. In mode 1 the phone listener moves the map
				// instead.
				if (trackingMode == 2) {
					MapViewState ms = new MapViewState();
					ms.setCenter(carLocation);
					if (needFollow)
						ms.setZoom(16);
					mapFragment.setMapStatus(ms);
				} else if (trackingMode == 0) {
					if (needFollow) {
						fitMapToPoints();
					}
				}
				// Cleared so that later timed refreshes leave the user's view alone until the next
				// manual refresh.
				needFollow = false;
				drawRoute();
				updateDistance();
			} catch (Exception e) {

				e.printStackTrace();
			}
		}
	};

	/**
	 * Builds the screen, resolves deviceModel, attaches the map fragment and wires its listeners.
	 * Polling starts in onResume, not here.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Both flags start true so the first car position and the first phone fix frame the map.
		needFollow = true;
		firstLocate = true;
		setContentView(R.layout.devicetracking);
		this.findViewById(R.id.button_back).setOnClickListener(this);
		this.findViewById(R.id.button_refresh).setOnClickListener(this);
		this.findViewById(R.id.btn_panoview).setOnClickListener(this);
		this.findViewById(R.id.btn_tracking_now).setOnClickListener(this);
		this.findViewById(R.id.btn_nav).setOnClickListener(this);
		Application app = (Application) this.getApplication();
		// With login type 0, the model is taken from the first entry of the application's device
		// array whose id matches; entries that fail to parse are skipped. If nothing matches,
		// deviceModel stays 0. Otherwise the stored model is used.
		if (AppSettings.getInstance(this).getLoginType() == 0) {
			JSONObject jsonObj;
			for (int i = 0; i < Application.getArray().length(); i++) {
				try {
					jsonObj = Application.getArray().getJSONObject(i);
					if (AppSettings.getInstance(this).getDeviceId() == jsonObj.getInt("id")) {
						deviceModel = jsonObj.getInt("model");
						break;
					}
				} catch (JSONException e) {

					e.printStackTrace();
				}
			}
		} else
			deviceModel = AppSettings.getInstance(this).getModel();
		addressText = (TextView) findViewById(R.id.textView_address);
		addressText.setText((AppSettings.getInstance(this).getDeviceName()) + ":" + getResources().getString(R.string.loading));
		timeoutText = (TextView) findViewById(R.id.textView_timeout);
		// Model 165 is sent a CR command as soon as the screen opens.
		if (deviceModel == 165)
			sendCommand("CR", "", 1);
		mapFragment = MapFragment2.newInstance();
		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.replace(R.id.mapView, mapFragment);
		fragmentTransaction.commit();
		// The tracking-now button is shown only for the six models that onClick has a command for.
		if (deviceModel == 183 || deviceModel == 185 || deviceModel == 108 || deviceModel == 115 || deviceModel == 116 || deviceModel == 117)
			findViewById(R.id.btn_tracking_now).setVisibility(View.VISIBLE);
		else
			findViewById(R.id.btn_tracking_now).setVisibility(View.GONE);

		mapFragment.setLocationEnabled(true);
		// In modes 1 and 2, any map move that leaves the centre more than 0.00001 degrees from the
		// target in latitude or longitude is pulled back onto the target, so panning away does not
		// stick.
		mapFragment.setOnFMapStatusChangedListener(new OnMapStatusChangedListener() {

			@Override
			public void onMapStatusChanged(MapViewState mapStatus) {
				MapPoint locationTarget = null;
				if (trackingMode == 1)
					locationTarget = myLocation;
				else if (trackingMode == 2)
					locationTarget = carLocation;
				if (locationTarget != null
						&& (Math.abs(locationTarget.getWgs84Lat() - mapStatus.getCenter().getWgs84Lat()) > 0.00001 || Math.abs(locationTarget.getWgs84Lng()
								- mapStatus.getCenter().getWgs84Lng()) > 0.00001)) {
					MapViewState ms = new MapViewState();
					ms.setCenter(locationTarget);
					mapFragment.setMapStatus(ms);
				}
			}
		});
		mapFragment.setOnFMyLocationListener(new OnMyLocationListener() {

			@Override
			public void onMyLocationChanged(MapPoint location) {
				// Fixes that are null or have both coordinates within 1e-8 of zero are dropped and
				// never become myLocation.
				if (location == null
						|| (location.getWgs84Lat() == 0 && location.getWgs84Lng() == 0)
						|| (location.getWgs84Lat() < 1e-8 && location.getWgs84Lng() < 1e-8 && location
								.getWgs84Lat() > -1e-8 && location.getWgs84Lng() > -1e-8)) {
					return;
				}
				myLocation = location;

				if (resumed) {
					if (trackingMode == 0) {
						if (firstLocate) {
							fitMapToPoints();
						}
					} else if (trackingMode == 1) {
						MapViewState ms = new MapViewState();
						ms.setCenter(myLocation);
						mapFragment.setMapStatus(ms);
					}
					firstLocate = false;
					drawRoute();
					updateDistance();
				}
			}
		});
		mapFragment.setOnGeocodeListener(new OnGeocodeListener() {

			@Override
			public void onGeocode(String result) {
				// An empty geocode result hides the address label instead of showing only the
				// device name.
				if (result.length() > 0) {
					addressText.setVisibility(View.VISIBLE);
					addressText.setText((AppSettings.getInstance(DeviceTracking.this).getDeviceName()) + ":" + result);
				} else
					addressText.setVisibility(View.GONE);
			}
		});
		findViewById(R.id.button_zoomin).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Zoom changes by one level. The zoom-in button is disabled at the maximum, and
				// zooming in always re-enables zoom-out; the zoom-out button mirrors this.
				mapFragment.setZoom(mapFragment.getMapStatus().getZoom()
						+ 1f);
				if (mapFragment.getMapStatus().getZoom() >= mapFragment.getMaxZoom())
					findViewById(R.id.button_zoomin).setEnabled(false);
				findViewById(R.id.button_zoomout).setEnabled(true);
			}
		});
		findViewById(R.id.button_zoomout).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mapFragment.setZoom(mapFragment.getMapStatus().getZoom()
						- 1f);
				if (mapFragment.getMapStatus().getZoom() <= mapFragment.getMinZoom())
					findViewById(R.id.button_zoomout).setEnabled(false);
				findViewById(R.id.button_zoomin).setEnabled(true);
			}
		});
		((CheckBox) findViewById(R.id.checkBox_maptype)).setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mapFragment.getMapStatus();
				// The current map type is kept, and the second argument is 2 when the box is
				// checked and 1 when it is not.
				if (((CheckBox) DeviceTracking.this.findViewById(R.id.checkBox_maptype)).isChecked())
					mapFragment.setMapType(mapFragment.getCurrentMapType(), 2);
				else
					mapFragment.setMapType(mapFragment.getCurrentMapType(), 1);
			}
		});
		locationButton = (Button) this.findViewById(R.id.button_location);
		locationButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each press moves 0 to 1 to 2 and back to 0, swapping the button image. Entering
				// mode 1 or 2 centres the known point at zoom 16; returning to 0 reframes both
				// points.
				if (trackingMode == 0) {
					if (myLocation != null) {
						MapViewState ms = new MapViewState();
						ms.setZoom(16);
						ms.setCenter(myLocation);
						mapFragment.setMapStatus(ms);
					}
					trackingMode = 1;
					locationButton.setBackgroundResource(R.drawable.location_person);
				} else if (trackingMode == 1) {
					if (carLocation != null) {
						MapViewState ms = new MapViewState();
						ms.setZoom(16);
						ms.setCenter(carLocation);
						mapFragment.setMapStatus(ms);
					}
					trackingMode = 2;
					locationButton.setBackgroundResource(R.drawable.location_car);
				} else if (trackingMode == 2) {
					trackingMode = 0;

					locationButton.setBackgroundResource(R.drawable.location_normal);
					fitMapToPoints();
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		Intent it;
		switch (v.getId()) {
		case R.id.button_back:
			finish();
			break;
		case R.id.btn_nav:
			// Navigation does nothing until a car position is known.
			if (carLocation == null)
				break;
			try {
				Uri uri;
				// Only a locale containing both zh and hk, combined with the google map vendor,
				// sends GCJ-02 coordinates; every other case sends WGS-84. The geo URI is opened
				// by any installed app that handles ACTION_VIEW, and a toast appears if none does.
				if (Locale.getDefault().toString().toLowerCase().contains("zh") && Locale.getDefault().toString().toLowerCase().contains("hk")) {
					if (MapFragment2.getMapVendor().toLowerCase().equals("google"))
						uri = Uri.parse("geo:" + carLocation.getGcj02Lat() + "," + carLocation.getGcj02Lng());
					else
						uri = Uri.parse("geo:" + carLocation.getWgs84Lat() + "," + carLocation.getWgs84Lng());
				} else
					uri = Uri.parse("geo:" + carLocation.getWgs84Lat() + "," + carLocation.getWgs84Lng());
				it = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(it);
			} catch (ActivityNotFoundException ex) {
				Toast.makeText(DeviceTracking.this, "要实现人车导航，请先安装导航软件", 3000).show();
				Log.e("GasStation", "没有安装百度地图客户端");
			}
			break;
		case R.id.btn_panoview:
			// Map type 2 opens PanoViewG; any other type opens PanoViewB.
			if (mapFragment.getCurrentMapType() == 2)
				startActivity(new Intent(this, PanoViewG.class));
			else
				startActivity(new Intent(this, PanoViewB.class));
			break;
		case R.id.btn_tracking_now:
			// Models 183 and 185 get CR, and 108, 115, 116 and 117 get TOUCHUAN with the DMSC#
			// parameter; other models send nothing.
			if (deviceModel == 183 || deviceModel == 185)
				sendCommand("CR", "", 1);
			else if (deviceModel == 108 || deviceModel == 115 || deviceModel == 116 || deviceModel == 117)
				sendCommand("TOUCHUAN", "DMSC#", 1);
			break;
		case R.id.button_refresh:
			// Manual refresh sets countdown to 1 and sends a tick at once, so that tick lowers it
			// to 0 and requests straight away with firstRefresh, needFollow and needAddress all
			// set again.
			firstRefresh = true;
			needFollow = true;
			needAddress = true;
			countdown = 1;
			countdownHandler.sendEmptyMessage(0);

			refreshHandler.sendEmptyMessage(0);
			break;
		default:
			break;
		}
	}

	/**
	 * The distance row is hidden unless both points are known and neither phone coordinate is
	 * exactly 0 or -1.
	 */
	private void updateDistance() {
		if (carLocation == null || myLocation == null || myLocation.getWgs84Lat() == 0 || myLocation.getWgs84Lng() == 0
				|| myLocation.getWgs84Lat() == -1 || myLocation.getWgs84Lng() == -1) {
			findViewById(R.id.linearLayout_distance).setVisibility(View.GONE);
			return;
		}
		findViewById(R.id.linearLayout_distance).setVisibility(View.VISIBLE);
		double distance = DistanceUtil.getDistance(carLocation.getWgs84Lat(), carLocation.getWgs84Lng(), myLocation.getWgs84Lat(),
				myLocation.getWgs84Lng());
		// The distance is in metres and is truncated, not rounded. For example, 999.9 shows 999m,
		// 2500 shows 2km, and anything over 3,000,000 hides the row.
		if (distance <= 3000000) {
			if (distance < 1000)
				((TextView) findViewById(R.id.textView_distance)).setText("" + getResources().getString(R.string.distance_between_you_and_car)
						+ " " + ((int) distance) + "m");
			else
				((TextView) findViewById(R.id.textView_distance)).setText("" + getResources().getString(R.string.distance_between_you_and_car)
						+ " " + ((int) (distance / 1000)) + "km");
		} else {
			findViewById(R.id.linearLayout_distance).setVisibility(View.GONE);
		}

	}

	/**
	 * Keeps a single green two-point line from the car to the phone; it is created once, and later
	 * calls only replace its points.
	 */
	public void drawRoute() {
		if (carLocation == null || myLocation == null)
			return;
		if (routeLine == null) {
			routeLine = new Polyline2();
			routeLine.setColor(Color.rgb(0, 255, 51));
			routeLine.setWidth(5);
		}
		List<MapPoint> points = new ArrayList<MapPoint>();
		points.add(carLocation);
		points.add(myLocation);
		routeLine.setPoints(points);
		mapFragment.addOrUpdatePolyline(routeLine);
	}

	private void fitMapToPoints() {

		// With both points known, the map fits them together; with one, it centres that point at
		// zoom 16; with neither, the view is left unchanged.
		if (myLocation != null && carLocation != null) {
			List<MapPoint> points = new LinkedList<MapPoint>();
			points.add(carLocation);
			points.add(myLocation);
			mapFragment.fitBounds(points);
		} else if (carLocation != null) {
			MapViewState ms = new MapViewState();
			ms.setZoom(16);
			ms.setCenter(carLocation);
			mapFragment.setMapStatus(ms);
		} else if (myLocation != null) {
			MapViewState ms = new MapViewState();
			ms.setZoom(16);
			ms.setCenter(myLocation);
			mapFragment.setMapStatus(ms);
		}
	}

	private void requestTracking() {
		// Result type 0 sends the reply to the position branch of onResult. Model is always 0.
		// firstRefresh is passed and then cleared, so only the first request of a series carries
		// true.
		WebServiceClient httpResend = new WebServiceClient(this, 0, firstRefresh, "GetTracking");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("DeviceID", deviceId);
		params.put("Model", 0);
		params.put("TimeZones", AppSettings.getInstance(this).getTimeZone());
		params.put("MapType", MapFragment2.getMapVendor());
		params.put("Language", Locale.getDefault().toString());
		httpResend.addListener(this);
		httpResend.post(params);
		firstRefresh = false;
	}

	private TextView addressText;

	/**
	 * A locale containing zh and cn asks the web service for the address with the point's source
	 * coordinates and result type 200. Any other locale uses the map's reverse geocoder, whose
	 * result reaches the geocode listener set up in onCreate.
	 */
	private void requestAddress(MapPoint l) {
		if (needAddress) {
			addressText.setText((AppSettings.getInstance(this).getDeviceName()) + ":" + getResources().getString(R.string.loading));
		}
		if (Locale.getDefault().toString().toLowerCase().contains("zh") && Locale.getDefault().toString().toLowerCase().contains("cn")) {
			WebServiceClient reqAddress = new WebServiceClient(this, 200, false,
					"GetAddressByLatlng");
			HashMap<String, Object> params2 = new HashMap<String, Object>();
			params2.put("Lat", String.valueOf(l.getSourceLat()));
			params2.put("Lng", String.valueOf(l.getSourceLng()));
			params2.put("MapType", MapFragment2.getMapVendor());
			params2.put("Language", Locale.getDefault().toString());
			reqAddress.addListener(this);
			reqAddress.post(params2);
			// Cleared only here, so on the reverse-geocode path the loading text reappears on
			// every position update.
			needAddress = false;
		} else {
			mapFragment.reverseGeocode(l);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// Interrupting the ticking thread ends its loop through InterruptedException, which stops
		// the countdown while paused.
		resumed = false;
		if (refreshThread != null)
			refreshThread.interrupt();
		mapFragment.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		resumed = true;
		// The device id is read again on every resume, so a change made elsewhere applies to the
		// next request.
		deviceId = AppSettings.getInstance(this).getDeviceId();
		// Setting countdown to 1 and sending a tick at once makes the first request on resume
		// immediate rather than after a full interval.
		countdown = 1;
		countdownHandler.sendEmptyMessage(0);
		// A new ticking thread is made on each resume, and it messages countdownHandler every 1000
		// ms until onPause interrupts it.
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

		mapFragment.onResume();
		super.onResume();
	}

	/**
	 * 50-second watchdog for the current command, replaced each time a command ID arrives.
	 */
	Timer commandTimer;
	/**
	 * Non-null while the spinner is showing; the watchdog and dismissHandler both test this.
	 */
	private ProgressDialog progressDialog;
	private String commandType;
	/**
	 * The model argument is not sent; Model is always 0 and SN is empty. The result comes back as
	 * type 1, which waits for the device's reply.
	 */
	private void sendCommand(String commandType, String commandContent, int model) {
		// The reply arrives in onResult as type 1.
		this.commandType = commandType;
		WebServiceClient client = new WebServiceClient(this, 1, false, "SendCommandByAPP");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("SN", "");
		params.put("DeviceID", AppSettings.getInstance(this).getDeviceId());
		params.put("CommandType", commandType);
		params.put("Model", 0);
		params.put("Paramter", commandContent);
		client.addListener(this);
		client.post(params);
	}

	@Override
	public void onResult(String methodName, int type, String response) {
		// Result types: 0 is the tracking position, 1 is the reply to sendCommand (a command ID to
		// poll), 2 is the poll reply, and anything else (200) is an address string.
		if (type == 0) {
			try {
				JSONObject jsonObj = new JSONObject(response);
				// Only state 0 builds a new position. For any other state devicePosition is left
				// as it was, yet positionHandler is still messaged and redraws it.
				switch (jsonObj.getInt("state")) {
				case 0:
					devicePosition = new Position();
					devicePosition.deviceId = AppSettings.getInstance(this).getDeviceId();
					devicePosition.name = AppSettings.getInstance(this).getDeviceName();
					devicePosition.positionTime = jsonObj.getString("positionTime");
					devicePosition.longitude = Double.parseDouble(jsonObj.getString("lng"));
					devicePosition.latitude = Double.parseDouble(jsonObj.getString("lat"));
					// Stored in a field, not in the position, and added to the snippet by
					// positionHandler.
					workInfo = jsonObj.getString("work");
					devicePosition.course = jsonObj.getString("course");
					devicePosition.speed = Double.parseDouble(jsonObj.getString("speed"));
					devicePosition.stopped = jsonObj.getInt("isStop") == 1;
					// stm may be absent. Then stopMinutes stays unset and the parking time line is
					// left out.
					try {
						devicePosition.stopMinutes = jsonObj.getString("stm");
					} catch (Exception e) {

					}
					// The isGPS value is the positioning source code that positionHandler turns
					// into text.
					devicePosition.positionType = jsonObj.getInt("isGPS");
					devicePosition.alarmType = "";
					// A status such as "2-text" is split at the dash: deviceStatus becomes 2 and
					// alarmType becomes "text". A status without a dash must be a plain integer or
					// getInt throws and no position is shown.
					if (jsonObj.getString("status").indexOf("-") >= 0) {
						String[] alarm = jsonObj.getString("status").split("-");
						devicePosition.deviceStatus = Integer.parseInt(alarm[0]);
						if (alarm.length > 1)
							devicePosition.alarmType = alarm[1];
					} else
						devicePosition.deviceStatus = (jsonObj.getInt("status"));
					break;
				}
				positionHandler.sendEmptyMessage(0);
			}

			catch (JSONException e) {
				e.printStackTrace();
			}

		} else if (type == 1) {
			// -1 to -5 are status codes. Any other number is taken as the command ID; a reply that
			// is no number, or none when the call failed, means the command was not sent.
			if (response == null || !response.matches("-?\\d+")) {
				Toast.makeText(this, R.string.command_send_failed, 3000).show();
			} else if (response.equals("-1")) {
				Toast.makeText(this, R.string.device_notexist, 3000).show();
			} else if (response.equals("-2")) {
				Toast.makeText(this, R.string.device_offline, 3000).show();
			} else if (response.equals("-3")) {
				Toast.makeText(this, R.string.command_send_failed, 3000).show();
			} else if (response.equals("-4")) {
				Toast.makeText(this, R.string.command_invalid, 3000).show();
			} else if (response.equals("-5")) {
				Toast.makeText(this, R.string.command_save, 3000).show();
			} else {
				// A new spinner is shown, and any earlier watchdog is cancelled before the new one
				// is armed, so only one timer can fire.
				progressHandler.sendEmptyMessage(0);

				if (commandTimer != null) {
					commandTimer.cancel();
					commandTimer.purge();
				}
				commandTimer = new Timer();
				commandTimer.schedule(new TimerTask() {

					@Override
					public void run() {
						// The timer thread gets its own Looper so a Toast can be made there. The
						// timeout is reported only if the spinner is still showing, and quitSafely
						// before loop makes loop return without blocking.
						Looper.prepare();
						if (progressDialog != null) {
							Toast.makeText(DeviceTracking.this, R.string.commandsendtimeout, 3000).show();
							dismissHandler.sendEmptyMessage(0);
						}
						commandTimer = null;
						Looper.myLooper().quitSafely();
						Looper.loop();
					}
				}, 50000);
				// Polling starts at stage 1. With replies that keep saying there is no answer,
				// stage goes from 1 to 2 to 3 across three polls with two 5-second sleeps between
				// them, and the third such reply reports a timeout.
				stage = 1;
				commandId = Integer.parseInt(response);
				requestHandler.sendEmptyMessage(0);
			}

		} else if (type == 2) {
			try {
				JSONObject jsonObj = new JSONObject(response);
				int state = jsonObj.getInt("state");
				if (state == 0) {
					// 未收到指令回复
					if (jsonObj.getInt("isResponse") == 0) {
						// While stage is below 3, it is counted up and polling repeats after a 5 s
						// sleep on the thread delivering this result. Otherwise the command is
						// reported as timed out.
						if (stage < 3) {
							stage++;
							try {
								Thread.sleep(5000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							requestHandler.sendEmptyMessage(0);
						} else {
							resultHandler.sendEmptyMessage(0);
						}
					} else {
						// 收到指令回复
						resultHandler.sendEmptyMessage(1);

					}
				} else if (state == 2002) {
					// State 2002 ends the wait with a no-result message; any other non-zero state
					// ends it with a data error. Both cancel the watchdog and dismiss the spinner.
					if (commandTimer != null) {
						commandTimer.cancel();
						commandTimer.purge();
					}
					dismissHandler.sendEmptyMessage(0);
					Toast.makeText(this, R.string.no_result, 3000).show();
				} else {
					if (commandTimer != null) {
						commandTimer.cancel();
						commandTimer.purge();
					}
					dismissHandler.sendEmptyMessage(0);
					Toast.makeText(this, R.string.getdataerror, 3000).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			// Address replies from requestAddress land here; an empty one hides the label.
			if (response.length() > 0) {
				addressText.setVisibility(View.VISIBLE);
				addressText.setText((AppSettings.getInstance(DeviceTracking.this).getDeviceName()) + ":" + response);
			} else
				addressText.setVisibility(View.GONE);
		}

	}

	/**
	 * Work text from the last tracking reply, shared between onResult and positionHandler.
	 */
	private String workInfo;
	/**
	 * Number of polls made for the current command; see the note in onResult.
	 */
	private int stage;
	/**
	 * Command ID from the type 1 reply, sent by requestHandler with every poll.
	 */
	private int commandId;

	/**
	 * Builds and shows a spinner that cannot be cancelled; it stays up until dismissHandler runs.
	 */
	private Handler progressHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			try {
				super.handleMessage(msg);
				progressDialog = new ProgressDialog(DeviceTracking.this);
				progressDialog.setMessage(getResources().getString(R.string.commandsendwaitresponse));
				progressDialog.setCancelable(false);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Dismisses the spinner and nulls the field, so a second dismiss message does nothing.
	 */
	private Handler dismissHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			try {
				super.handleMessage(msg);
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * what 1 reports that the device replied, and any other value reports a timeout. Both dismiss
	 * the spinner and cancel the watchdog.
	 */
	private Handler resultHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			try {
				super.handleMessage(msg);
				dismissHandler.sendEmptyMessage(0);
				if (msg.what == 1) {
					Toast.makeText(DeviceTracking.this, R.string.commandsendsuccess, 3000).show();
					if (commandTimer != null) {
						commandTimer.cancel();
						commandTimer.purge();
					}
				} else {
					Toast.makeText(DeviceTracking.this, R.string.commandsendtimeout, 3000).show();
					if (commandTimer != null) {
						commandTimer.cancel();
						commandTimer.purge();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Posts one poll for commandId; its reply comes back to onResult as type 2.
	 */
	private Handler requestHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			try {
				super.handleMessage(msg);
				WebServiceClient httpResend = new WebServiceClient(DeviceTracking.this, 2, false, "GetResponse");
				HashMap<String, Object> params2 = new HashMap<String, Object>();
				params2.put("CommandID", commandId);
				params2.put("TimeZones", AppSettings.getInstance(DeviceTracking.this).getTimeZone());
				httpResend.addListener(DeviceTracking.this);
				// postWithCallback is used here, while the other requests use post.
				httpResend.postWithCallback(params2);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Tapping any marker opens that marker's info window.
	 */
	@Override
	public void onMarkerClick(Marker2 marker) {
		mapFragment.showInfoWindow(marker);


	}
}
