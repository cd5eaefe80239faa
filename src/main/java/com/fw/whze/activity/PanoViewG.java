/*
 * Shows the latest reported position of the device whose id AppSettings holds in a Google Street
 * View panorama above a Google map, and keeps it current by polling. The panorama and the map both
 * arrive through asynchronous ready callbacks. requestTracking sends GetTracking only once both
 * are set, so each callback calls it and whichever finishes second makes the first real request.
 * onResult stores course, status and position and, when any of them changed, posts to
 * updateMapHandler. That handler turns the panorama to the nearest of eight headings, redraws a
 * single marker rendered from a layout and moves the map camera. While the activity is resumed, a
 * background thread ticks countdownHandler each second to trigger later requests.
 */
package com.fw.whze.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.fw.gps.util.AppSettings;
import com.fw.gps.util.CourseUtils;
import com.fw.gps.util.WebServiceClient;
import com.fw.gps.util.WebServiceClient.ResultListener;
import com.fw.whze.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.OnStreetViewPanoramaReadyCallback;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.StreetViewPanoramaFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.StreetViewPanoramaCamera;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PanoViewG extends Activity implements OnClickListener, ResultListener{

	private Activity activity;
	private TextView noPanoramaView;

	private GoogleMap googleMap;
	/**
	 * The panorama stays null until onStreetViewPanoramaReady, and every use of it below checks
	 * for that first.
	 */
	StreetViewPanoramaFragment streetViewFragment;
	StreetViewPanorama streetViewPanorama;
	private static LatLng defaultPosition = new LatLng(37.765927,-122.449972);

	/**
	 * Holds the most recently added marker; googleMap.clear() removes the previous one before a
	 * new one is added.
	 */
	Marker marker;

	private String course;			// 方向
	private String lastCourse;		// 之前方向
	private int status;				// 状态
	private int lastStatus;			// 之前状态
	private LatLng position;		// 当前位置
	private LatLng lastPosition;	// 上一个位置

	private Thread pollThread = null;

	// 失败显示文本
	private Handler showTextHandler = new Handler(){
		@Override
		public void handleMessage(Message msg)
		{	
			try {
				super.handleMessage(msg);
				noPanoramaView.setVisibility(View.VISIBLE);

			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	};

	final int zero = 0;

	// 更新地图方法
	private Handler updateMapHandler = new Handler(){ 
		@Override
		public void handleMessage(Message msg)
		{	

			// googleMap is set by the time this runs, because only replies to requestTracking lead
			// here and it sends only after onMapReady. Fields are read at handling time, and
			// without a panorama only the heading math and the map are updated.
			if (streetViewPanorama != null) 
				streetViewPanorama.setPosition(position); //根据经纬度设置全景
			// course must be an integer string. The bands snap it to the nearest 45 degrees: 200
			// lies in (157.5, 202.5] and gives 180, while a value that matches no band, such as a
			// negative one, gives 315.
			int _course = Integer.parseInt(course);	 		 	     //获取方向
			float heading = 0;											

			if ((_course >= 0 && _course <= 22.5) || _course > 337.5){
				heading = 0;
			}else if(_course > 22.5 && _course <= 67.5){
				heading = 45;
			}else if(_course > 67.5 && _course <= 112.5){
				heading = 90;
			}else if(_course > 112.5 && _course <= 157.5){
				heading = 135;
			}else if(_course > 157.5 && _course <= 202.5){
				heading = 180;
			}else if(_course > 202.5 && _course <= 247.5){
				heading = 225;
			}else if(_course > 247.5 && _course <= 292.5){
				heading = 270;
			}else{
				heading = 315;
			}

			if (streetViewPanorama != null) {  
			 // Keeps the user's current panorama zoom, levels the tilt to 0 and turns to the
			 // snapped bearing over 500 ms.
			 StreetViewPanoramaCamera camera = new StreetViewPanoramaCamera.Builder()
					 .zoom(streetViewPanorama.getPanoramaCamera().zoom)
					 .bearing(heading)
					 .tilt(0)
					 .build();

			 streetViewPanorama.animateTo(camera, 500);
			}

			// 清除旧覆盖物
			googleMap.clear(); 

			// 获取状态对应图标
			Drawable markerIcon = getResources().getDrawable(CourseUtils.getCourseIconRes(Integer.parseInt(course), status));

			// The marker is a layout inflated without a parent and filled with the status icon and
			// the device name from AppSettings. It is then drawn to a bitmap, because a marker
			// icon is a BitmapDescriptor, not a view.
			final View markerView = getLayoutInflater().inflate(R.layout.fmapview_google_marker, null);
			TextView nameView = (TextView) markerView.findViewById(R.id.textView_map_item);
			ImageView iconView = (ImageView) markerView.findViewById(R.id.imageView_map_item);
			iconView.setImageDrawable(markerIcon);    // 更换图标
			nameView.setText(AppSettings.getInstance(PanoViewG.this).getDeviceName());

			// flat(true) lays the marker on the map surface, so it turns and tilts with the map
			// instead of facing the screen.
			MarkerOptions mo = new MarkerOptions().position(position)
					.icon(BitmapDescriptorFactory.fromBitmap(renderToBitmap(markerView)))
					.flat(true);

			marker = googleMap.addMarker(mo);

			// The CameraPosition arguments are target, zoom, tilt and bearing: zoom 18, a
			// 30-degree tilt and north up, animated over 1000 ms with no completion callback.
			googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(
					new CameraPosition(position, 18f, 30, 0)), 1000, null); 
		}
	};

	/**
	 * The number of countdownHandler ticks between requests; the poll thread ticks about once a
	 * second.
	 */
	private int refreshInterval = 15;			// 刷新间隔
	private int countdown = refreshInterval;	// 倒计时

	// 全景刷新
	private Handler countdownHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);

				// Reaching zero calls requestTracking, which sends nothing until both the map and
				// the panorama are ready, and the count restarts from 15 in either case.
				countdown--;

				// 当倒计数小于等于0时，请求轨迹数据
				if (countdown <= 0) {
					requestTracking();
					countdown = refreshInterval;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.pano_viewg);

		activity = PanoViewG.this;

		// 返回按钮
		findViewById(R.id.btn_left).setOnClickListener(this);

		// 该地点没有路景图片
		noPanoramaView = (TextView) findViewById(R.id.tv_no_panorama);

		// Panorama控件
		streetViewFragment = (StreetViewPanoramaFragment) getFragmentManager().findFragmentById(R.id.panorama);
		streetViewFragment.getStreetViewPanoramaAsync(new OnStreetViewPanoramaReadyCallback(){
			@Override
			public void onStreetViewPanoramaReady(StreetViewPanorama panorama) {
				PanoViewG.this.streetViewPanorama = panorama;
				streetViewPanorama.setPanningGesturesEnabled(true);
				streetViewPanorama.setUserNavigationEnabled(true);
				streetViewPanorama.setZoomGesturesEnabled(true);
				streetViewPanorama.setStreetNamesEnabled(true);
				// Tries the first request now that the panorama is set; it goes out only if the
				// map is already ready too.
				requestTracking();

			}});

		initMap();
	}

	/**
	 * Skipped if the map is already set. Otherwise onMapReady stores the map, configures it and
	 * tries the first request.
	 */
	private void initMap() {
		if (googleMap == null) {
			((MapFragment) getFragmentManager().findFragmentById(R.id.mapView))
			.getMapAsync(new OnMapReadyCallback() {
				@Override
				public void onMapReady(GoogleMap m) {
					googleMap = m;
					configureMap();
					requestTracking();
				}
			});
		}
	}

	/**
	 * Runs only from onMapReady, after googleMap has been assigned.
	 */
	private void configureMap() {
		googleMap.getUiSettings().setMyLocationButtonEnabled(false);
		googleMap.getUiSettings().setZoomControlsEnabled(false);
	}

	// 点击事件
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			finish();
		}

	}

	// 请求最后轨迹
	private void requestTracking() {

		// Both ready callbacks must have fired. Calls made before that, including countdown ticks,
		// send nothing.
		if (googleMap != null && streetViewPanorama != null) {

			WebServiceClient wsc = new WebServiceClient(PanoViewG.this, 0, false, "GetTracking");
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("DeviceID", AppSettings.getInstance(PanoViewG.this).getDeviceId());
			params.put("Model", 0);
			params.put("TimeZones", AppSettings.getInstance(PanoViewG.this).getTimeZone());
			params.put("MapType", "Google");
			// Sends the full locale string, such as "en_US", not just the language code.
			params.put("Language", Locale.getDefault().toString());
			wsc.addListener(this);
			
			wsc.post(params);
		} 
	}

	@Override
	public void onResult(String url, int statusCode, String result) {
		if (statusCode == 0) { 
			try {
				JSONObject jsonObject = new JSONObject(result);
				if (jsonObject.getInt("state") == 0) {
					course = jsonObject.getString("course");
					// A status such as "2-5" keeps the part before the first dash, giving 2;
					// otherwise it is read as an int.
					if (jsonObject.getString("status").indexOf("-") >= 0) {
						status = Integer.parseInt(jsonObject.getString("status").split("-")[0]);
					} else {
						status = jsonObject.getInt("status");
					}

					position = new LatLng(jsonObject.getDouble("lat"), jsonObject.getDouble("lng"));  //经纬度

					// The doubles are compared exactly, so any change redraws; the first reply
					// always does, because lastPosition is still null.
					if (lastPosition == null || lastPosition.latitude != position.latitude || lastPosition.longitude != position.longitude ||
							!course.equals(lastCourse) || status != lastStatus) {
						updateMapHandler.sendEmptyMessage(0);

						lastPosition = position;
						lastCourse = course;
						lastStatus = status;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/** 
	 * Renders a view to a bitmap. 
	 */  
	public static Bitmap renderToBitmap(View view) {  
		// UNSPECIFIED specs let the view take its natural content size. The view is then laid out
		// at the origin at that size, and its drawing cache is returned as the bitmap.
		int measuredWidth = View.MeasureSpec.makeMeasureSpec(0,    
				View.MeasureSpec.UNSPECIFIED);  
		int measuredHeight = View.MeasureSpec.makeMeasureSpec(0,   
				View.MeasureSpec.UNSPECIFIED);  
		view.measure(measuredWidth, measuredHeight);  
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());  
		view.buildDrawingCache();  
		return view.getDrawingCache(); 
	}

	
	@Override
	protected void onPause() {
		super.onPause();
		streetViewFragment.onPause();

		// Interrupting makes the sleep in the poll loop throw, which ends the thread.
		if (pollThread != null) {
			pollThread.interrupt();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		streetViewFragment.onResume();
		// This tick and the thread's first one both land on resume, so from a full count of 15 the
		// first later request comes about 13 seconds afterwards.
		countdownHandler.sendEmptyMessage(0);

		// 启动线程
		pollThread = new Thread(new Runnable() {
			public void run() {
				try{
					while (true) {
						countdownHandler.sendEmptyMessage(0);
						Thread.sleep(1000);
					}
				}catch(InterruptedException e){
					e.printStackTrace();
				}
			}
		});
		pollThread.start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
