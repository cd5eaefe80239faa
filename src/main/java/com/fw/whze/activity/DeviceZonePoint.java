/*
 * Lets the user add or edit a circular geofence on a map. The map centre is the fence centre, and
 * a seek bar sets the radius in 100 m steps, drawn as a ring overlay whose pixel size follows the
 * zoom. onCreate reads any existing fence from the intent, adds the map fragment and the ring, and
 * requests the device's latest position. onResult parses that reply into trackingInfo and hands it
 * to the handler, which places the device marker and may recentre the map. Saving posts the name,
 * centre and radius, and finishes with result 1 on a positive reply. Both web calls share one
 * listener, told apart by request code: 0 for save, 1 for tracking.
 */
package com.fw.whze.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.model.Position;
import com.fw.gps.model.RingView;
import com.fw.gps.util.AppSettings;
import com.fw.gps.util.CourseUtils;
import com.fw.gps.util.WebServiceClient;
import com.fw.map.MapApi;
import com.fw.map.MapFragment2;
import com.fw.map.MapPoint;
import com.fw.map.MapViewState;
import com.fw.map.Marker2;
import com.fw.map.Overlay2;
import com.fw.map.util.DistanceUtil;
import com.fw.whze.R;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceZonePoint extends Activity implements View.OnClickListener,
		WebServiceClient.ResultListener {

	private EditText nameEdit;
	private MapFragment2 mapView = null;
	private CheckBox mapTypeCheckBox;
	/**
	 * Stays 0 when adding a fence, otherwise the id from the intent, and is posted as GeofenceID
	 * on save.
	 */
	private int geofenceId;
	private SeekBar radiusSeekBar;
	private TextView radiusText; 
	private RingView ringView;
	private RelativeLayout mapContainer;
	/**
	 * Zoom recorded by the last updateRadius, so the status listener redraws the ring only when
	 * the zoom has changed.
	 */
	private float zoomLevel;
	/**
	 * Filled from the intent when editing; when both coordinates are nonzero the map opens on that
	 * centre at zoom 12.
	 */
	private double latitude;
	private double longitude;
	/**
	 * Cleared after the first usable own-location fix, or up front when an existing centre is
	 * shown, so only a first fix in mode 0 can refit the view.
	 */
	boolean autoCenter = true;
	/**
	 * True until the first tracking reply is handled, so the zoom-16 centring in mode 2 and the
	 * fit in mode 0 happen once only.
	 */
	boolean firstLoad = true;
	private int mode = 0; // 0-All,1-Me,2-Tracked device;
	/**
	 * Both points stay null until a fix or tracking reply arrives; focusOnDevices and the locate
	 * buttons check for null.
	 */
	private MapPoint myLocation;
	private MapPoint deviceLocation;
	private Position trackingInfo;
	/**
	 * Created once with id "marker", then moved on each tracking reply through addOrUpdateMarker.
	 */
	private Marker2 deviceMarker;
	
	/**
	 * Runs after onResult posts message 0. If the reply's state was not 0, trackingInfo can still
	 * be null; that exception, like a non-numeric course, is caught and printed below.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				deviceLocation = MapFragment2.createLatLng(
						trackingInfo.latitude, trackingInfo.longitude);
				if (deviceMarker == null){
					deviceMarker = new Marker2();
					deviceMarker.setId("marker");
					deviceMarker.setType(Overlay2.TYPE_MARKER);
				}
				deviceMarker.setPosition(deviceLocation);
				deviceMarker.setIcon(CourseUtils.getCourseIconRes(
						Integer.parseInt(trackingInfo.course),
						trackingInfo.deviceStatus));
				mapView.addOrUpdateMarker(deviceMarker);
				// In mode 2 the map follows the device, but zoom 16 is applied only the first
				// time, so later updates keep the user's zoom.
				if (mode == 2) {
					MapViewState mapStatus = new MapViewState();
					mapStatus.setCenter(deviceLocation);
					if (firstLoad)
						mapStatus.setZoom(16);
					mapView.setMapStatus(mapStatus);
				} else if (mode == 0 && firstLoad) {
					focusOnDevices();
				}
				// Cleared in every mode, so later replies only move the marker.
				firstLoad = false;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.devicezonepoint);
		TextView txtTitle = (TextView) findViewById(R.id.textView_Title);
	    nameEdit = (EditText) findViewById(R.id.editText_name);		
		findViewById(R.id.button_back).setOnClickListener(this);
		findViewById(R.id.button_save).setOnClickListener(this);
		findViewById(R.id.button_zoomin).setOnClickListener(this);
		findViewById(R.id.button_zoomout).setOnClickListener(this);
		findViewById(R.id.btn_watchlocat).setOnClickListener(this);
		findViewById(R.id.btn_mlocat).setOnClickListener(this);

		Intent intent = this.getIntent();
		geofenceId = 0;
		// "New" defaults to true, so an intent without that extra opens in add mode.
		if (!intent.getBooleanExtra("New", true)) {
			if (intent.getStringExtra("lat") != null && intent.getStringExtra("lat").length()>0)
			latitude = Double.parseDouble(intent.getStringExtra("lat"));
			if (intent.getStringExtra("lng") != null && intent.getStringExtra("lng").length()>0)
			longitude = Double.parseDouble(intent.getStringExtra("lng"));
			geofenceId = intent.getIntExtra("id", 0);
			nameEdit.setText(intent.getStringExtra("name"));
			txtTitle.setText(this.getResources().getString(R.string.editelEctronic));
		}else {
			txtTitle.setText(this.getResources().getString(R.string.addElectronic));
		}
		this.radiusText = (TextView) findViewById(R.id.textView_radius);
		radiusSeekBar = (SeekBar) findViewById(R.id.seekBar_Radius);
		if (intent.getStringExtra("radius") != null && intent.getStringExtra("radius").length()>0)
			radiusSeekBar.setProgress((int) ((Double.parseDouble(intent.getStringExtra("radius")) / 100 - 1)));

		mapView = MapFragment2.newInstance();
		mapView.setLocationEnabled(true);
		// The ring needs the map's visible bounds to be sized, so the first updateRadius waits for
		// the map to finish loading.
		mapView.setOnFMapLoadedListener(new MapApi.OnMapLoadedListener() {
			@Override
			public void onMapLoaded() {
				updateRadius();
			}
		});
		this.getFragmentManager().beginTransaction()
				.replace(R.id.mapView, mapView).commit();
		
		
		// An existing centre clears autoCenter and firstLoad, so neither the first own-location
		// fix nor the tracking reply pans away from the fence being edited.
		if (this.latitude != 0 && this.longitude != 0) {
			this.autoCenter = false;
			this.firstLoad = false;
			MapPoint latLng = MapFragment2.createLatLng(this.latitude,
					this.longitude);
			MapViewState mapStatus = new MapViewState();
			mapStatus.setCenter(latLng);
			mapStatus.setZoom(12);
			mapView.setMapStatus(mapStatus);
		}

		mapView.setOnFMapStatusChangedListener(new MapApi.OnMapStatusChangedListener() {
			@Override
			public void onMapStatusChanged(MapViewState mapStatus) {
				MapPoint p = null;
				if (mode == 1) {
					p = myLocation;
				} else if (mode == 2) {
					p = deviceLocation;
				}
				// keep the followed location in the centre of the map
				if (p != null) {
					// Differences are compared in WGS84 degrees; 0.00001 degrees of latitude is
					// roughly a metre, so tiny drifts do not trigger a recentre. In mode 0 p stays
					// null and the map is never pulled back.
					double dis_lat = Math.abs(p.getWgs84Lat()
							- mapStatus.getCenter().getWgs84Lat());
					double dis_lng = Math.abs(p.getWgs84Lng()
							- mapStatus.getCenter().getWgs84Lng());
					final double diff = 0.00001;
					if (dis_lat > diff || dis_lng > diff) {
						mapStatus = new MapViewState();
						mapStatus.setCenter(p);
						mapView.setMapStatus(mapStatus);
					}
				}
				// The same radius in metres spans a different number of pixels at another zoom, so
				// the ring is resized after a zoom change.
				if (zoomLevel != mapStatus.getZoom())
					updateRadius();
			}
		});
		mapView.setOnFMyLocationListener(new MapApi.OnMyLocationListener() {
			@Override
			public void onMyLocationChanged(MapPoint p) {
				// Ignores a missing fix and any fix within 1e-8 degrees of 0,0 on both axes, which
				// also covers exact zero.
				if (p == null || (p.getWgs84Lat() == 0 && p.getWgs84Lng() == 0)
						|| (p.getWgs84Lat() < 0.00000001
								&& p.getWgs84Lng() < 0.00000001
								&& p.getWgs84Lat() > -0.00000001 && p
								.getWgs84Lng() > -0.00000001)) {
					return;
				}
				myLocation = p;
				if (mode == 0 && autoCenter) {
					focusOnDevices();
				} else if (mode == 1) {
					MapViewState mapstate = new MapViewState();
					mapstate.setCenter(myLocation);
					mapView.setMapStatus(mapstate);
				}
				// Cleared after the first usable fix whatever the mode, so later fixes in mode 0
				// only update myLocation.
				autoCenter = false;
			}
		});
		// The ring is centred in the map container, so it outlines the area around the map centre
		// that save uses as the fence centre.
		ringView = new RingView(this);
		mapContainer = (RelativeLayout) findViewById(R.id.relativeLayout_map);
		RelativeLayout.LayoutParams ring_lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		ring_lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		ring_lp.addRule(RelativeLayout.CENTER_VERTICAL,
				RelativeLayout.TRUE);
		mapContainer.addView(ringView, ring_lp);

		this.findViewById(R.id.button_increase).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The bound check keeps progress within 0..max; setProgress also fires the
						// seek bar listener below, which resizes the ring as well.
						if (radiusSeekBar.getProgress() < radiusSeekBar
								.getMax()) {
							radiusSeekBar.setProgress(radiusSeekBar
									.getProgress() + 1);
							updateRadius();
						}
					}
				});
		this.findViewById(R.id.button_reduce).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (radiusSeekBar.getProgress() > 0) {
							radiusSeekBar.setProgress(radiusSeekBar
									.getProgress() - 1);
							updateRadius();
						}
					}
				});

		this.mapTypeCheckBox = (CheckBox) this
				.findViewById(R.id.checkBox_maptype);
		this.mapTypeCheckBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						mapView.getMapStatus();
						if (((CheckBox) DeviceZonePoint.this
								.findViewById(R.id.checkBox_maptype))
								.isChecked()) {
							// Keeps the current map type and passes 2 when the box is checked, 1
							// when it is not.
							mapView.setMapType(mapView.getCurrentMapType(), 2);

						} else {
							mapView.setMapType(mapView.getCurrentMapType(), 1);
						}
					}
				});

		radiusSeekBar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						updateRadius();
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
		// Tracking is requested once per onCreate; its reply arrives in onResult with request code
		// 1.
		requestTracking();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_back:
			setResult(Activity.RESULT_CANCELED);
			finish();
			break;
		case R.id.button_save:
			if (nameEdit.getText().toString().trim() == null
					|| nameEdit.getText().toString().trim().length() == 0) {
				toast(R.string.name_empty);
				return;
			}

			// The fence centre is the current map centre in source coordinates, the point the
			// centred ring marks.
			double lat = mapView.getMapStatus().getCenter()
					.getSourceLat();
			double lng = mapView.getMapStatus().getCenter()
					.getSourceLng();
			double radius;
			try {
				// Progress 4 gives (4 + 1) * 100 = 500 m, and progress 0 gives the 100 m minimum.
				radius = (radiusSeekBar.getProgress() + 1) * 100;
				if (radius < 100) {
					toast(R.string.radius_error_100);
					return;
				}
			} catch (Exception e) {
				toast(R.string.radius_error);
				return;
			}

			// Request code 0 routes the reply to the save branch of onResult.
			WebServiceClient client = new WebServiceClient(this,
					0, true, "SaveGeofence");
			Map<String, Object> params = new HashMap<String, Object>();
			// Login type 0 sends the stored user id; any other login type sends -1.
			if (AppSettings.getInstance(this).getLoginType() == 0) {
				params.put("UserID", AppSettings.getInstance(this).getUserId());
			} else {
				params.put("UserID", -1);
			}
			params.put("DeviceID", AppSettings.getInstance(this)
					.getDeviceId());
			params.put("GeofenceName", nameEdit.getText().toString().trim());
			params.put("Remark", "");
			params.put("Lat", String.valueOf(lat));
			params.put("Lng", String.valueOf(lng));
			params.put("Radius", String.valueOf(radius));
			params.put("GeofenceID", geofenceId);
			params.put("MapType",  MapFragment2.getMapVendor());
			client.addListener(this);
			client.post(params);
			break;
		case R.id.button_zoomin:
			// Each zoom button disables itself at its limit and re-enables the opposite one.
			mapView.setZoom(mapView.getMapStatus().getZoom() + 1);
			if (mapView.getMapStatus().getZoom() >= mapView.getMaxZoom()) {
				findViewById(R.id.button_zoomin).setEnabled(false);
			}
			findViewById(R.id.button_zoomout).setEnabled(true);
			break;
		case R.id.button_zoomout:
			mapView.setZoom(mapView.getMapStatus().getZoom() - 1);
			if (mapView.getMapStatus().getZoom() <= mapView.getMinZoom())
				findViewById(R.id.button_zoomout).setEnabled(false);
			findViewById(R.id.button_zoomin).setEnabled(true);
			break;
		case R.id.btn_mlocat:
			if (myLocation != null) {
				MapViewState mapstate = new MapViewState();
				mapstate.setZoom(16);
				mapstate.setCenter(myLocation);
				mapView.setMapStatus(mapstate);
			}
			break;
		case R.id.btn_watchlocat:
			if (deviceLocation != null) {
				MapViewState mapstate = new MapViewState();
				mapstate.setZoom(16);
				mapstate.setCenter(deviceLocation);
				mapView.setMapStatus(mapstate);
			}
			break;
		}
	}

	/**
	 * Fits both points when both are known, otherwise centres on whichever is known at zoom 16,
	 * and does nothing when neither is.
	 */
	private void focusOnDevices() {
		if (myLocation != null && deviceLocation != null) {
			List<MapPoint> points = new LinkedList<MapPoint>();
			points.add(deviceLocation);
			points.add(myLocation);
			mapView.fitBounds(points);
		} else if (deviceLocation != null) {
			MapViewState mapstate = new MapViewState();
			mapstate.setZoom(16);
			mapstate.setCenter(deviceLocation);
			mapView.setMapStatus(mapstate);
		} else if (myLocation != null) {
			MapViewState mapstate = new MapViewState();
			mapstate.setZoom(16);
			mapstate.setCenter(myLocation);
			mapView.setMapStatus(mapstate);
		}

	}
	
	/**
	 * Converts the radius in metres to pixels using the width of the visible map, then sizes and
	 * centres the ring.
	 */
	private void updateRadius() {
		this.zoomLevel = mapView.getMapStatus().getZoom();
		int radiusInt = (radiusSeekBar.getProgress() + 1) * 100;
		radiusText.setText(getResources().getString(R.string.radius) + " " + radiusInt + " m");
		// metres covered by the visible map width
		double dis = DistanceUtil.getDistance(
				mapView.getMapStatus().getNorthEast().getWgs84Lat(),
				mapView.getMapStatus().getNorthEast().getWgs84Lng(),
				mapView.getMapStatus().getNorthEast().getWgs84Lat(),
				mapView.getMapStatus().getSouthWest().getWgs84Lng());
		// Metres are scaled by pixels per metre across the top edge: 500 m on a map spanning 2000
		// m over 1000 px gives 250 px, so the ring is 500 by 500 px.
		double radius = (double) radiusInt / dis
				* (mapContainer.getWidth());
		ringView.radius = radius;
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) ringView
				.getLayoutParams();
		lp.width = (int) radius * 2;
		lp.height = (int) radius * 2;
		// Equal margins on opposite sides keep the ring centred; they go negative when the ring is
		// larger than the container.
		lp.setMargins((mapContainer.getWidth() - lp.width) / 2,
				(mapContainer.getHeight() - lp.height) / 2,
				(mapContainer.getWidth() - lp.width) / 2,
				(mapContainer.getHeight() - lp.height) / 2);
		ringView.setLayoutParams(lp);
	}

	private void requestTracking() {
		// Request code 1 routes the reply to the tracking branch of onResult.
		WebServiceClient client = new WebServiceClient(this,
				1, false, "GetTracking");
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("DeviceID", AppSettings.getInstance(this)
				.getDeviceId());
		params.put("Model", 0);
		params.put("TimeZones", AppSettings.getInstance(this).getTimeZone());
		params.put("MapType", MapFragment2.getMapVendor());
		params.put("Language", Locale.getDefault().toString());
		client.addListener(this);
		client.post(params);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		mapView.onPause();
		super.onPause();		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
	}

	@Override
	public void onResult(String tag, int requestCode, String response) {
		try {
			if (requestCode == 0) {
				// The save reply is a bare integer. Any positive value is success, and
				// setResult(1) tells the caller to refresh. A non-numeric reply, or none when
				// the call failed, throws NumberFormatException and is reported as a failed save.
				if (Integer.parseInt(response) > 0) {
					toast(R.string.saveSucess);
					setResult(1);
					finish();
				} else {
					toast(R.string.savefailed);
				}
			}else if (requestCode == 1) {
				// A missing or mistyped field throws JSONException, which is printed, and the
				// handler is not messaged.
				JSONObject result = new JSONObject(response);
				if (result.getInt("state") == 0) {					
					trackingInfo = new Position();
					trackingInfo.deviceId = AppSettings.getInstance(this).getDeviceId();
					trackingInfo.name = AppSettings.getInstance(this).getDeviceName();
					trackingInfo.positionTime = result.getString("positionTime");
					trackingInfo.longitude = Double.parseDouble(result
							.getString("lng"));
					trackingInfo.latitude = Double.parseDouble(result.getString("lat"));
					// The course is kept as text and parsed back to an int
					// when the marker icon is chosen. A non-numeric value throws there and is
					// caught by the handler.
					trackingInfo.course = result.getString("course");
					trackingInfo.speed = Double.parseDouble(result
							.getString("speed"));
					trackingInfo.stopped = result.getInt("isStop")==1?true:false;
					trackingInfo.alarmType = "";
					// The status field may carry "status-alarm", for example "1-3". Without a
					// dash the whole value is the status.
					if (result.getString("status").indexOf("-") >= 0) {
						String[] arr = result.getString("status").split("-");
						trackingInfo.deviceStatus = Integer.parseInt(arr[0]);
						if (arr.length > 1) {
							trackingInfo.alarmType = arr[1];
						}
					} else {
						trackingInfo.deviceStatus = result.getInt("status");
					}				
				}
				// Posted even when state is not 0, so the handler then works with whatever
				// trackingInfo already holds.
				handler.sendEmptyMessage(0);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			// A bad number in a tracking reply (lat, lng, speed or status) is dropped without a
			// message, and the handler is not messaged.
			if (requestCode == 0) {
				toast(R.string.savefailed);
			}
		}
	}

	private void toast(int resid) {
		Toast.makeText(this, resid, 3000).show();
	}

	/**
	 * On each finger-down, hides the soft keyboard when an EditText has focus and the touch lands
	 * outside it, then dispatches normally; other actions go to the window first and then to
	 * onTouchEvent.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			if (shouldHideKeyboard(v, ev)) {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				if (imm != null)
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
			return super.dispatchTouchEvent(ev);
		}
		if (getWindow().superDispatchTouchEvent(ev)) {
			return true;
		}
		return onTouchEvent(ev);
	}

	/**
	 * Compares the touch point with the focused view's bounds in window coordinates. The
	 * comparisons are strict, so a touch exactly on an edge counts as outside; null or a
	 * non-EditText view returns false.
	 */
	public boolean shouldHideKeyboard(View v, MotionEvent ev) {
		if (v != null && (v instanceof EditText)) {
			int[] location = { 0, 0 };
			v.getLocationInWindow(location);
			int left = location[0];
			int top = location[1];
			int bottom = top + v.getHeight();
			int right = left + v.getWidth();
			if (ev.getX() > left && ev.getX() < right && ev.getY() > top
					&& ev.getY() < bottom) {

				return false;
			} else {
				return true;
			}
		}
		return false;
	}

}
