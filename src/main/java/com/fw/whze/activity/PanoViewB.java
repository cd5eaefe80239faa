/*
 * Shows the latest reported position of the device whose id AppSettings holds as a Baidu street
 * panorama above a small Baidu map, and keeps it current by polling. onCreate and each countdown
 * expiry call requestTracking, which posts a GetTracking request whose reply arrives in onResult.
 * onResult stores course, status and position in fields and, only when one of them changed, posts
 * to updateMapHandler, which turns them into a panorama heading, a map marker and a re-centred
 * map. While the activity is resumed, a background thread ticks countdownHandler about once a
 * second, and onPause interrupts that thread to stop the ticks.
 */
package com.fw.whze.activity;

import android.app.Activity;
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

import com.baidu.lbsapi.panoramaview.PanoramaView;
import com.baidu.lbsapi.panoramaview.PanoramaView.ImageDefinition;
import com.baidu.lbsapi.panoramaview.PanoramaViewListener;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MapViewLayoutParams;
import com.baidu.mapapi.map.MapViewLayoutParams.ELayoutMode;
import com.baidu.mapapi.model.LatLng;
import com.fw.gps.util.AppSettings;
import com.fw.gps.util.CourseUtils;
import com.fw.gps.util.WebServiceClient;
import com.fw.gps.util.WebServiceClient.ResultListener;
import com.fw.whze.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PanoViewB extends Activity implements OnClickListener, ResultListener {

	private Activity activity;

	private TextView noPanoramaView;
	private PanoramaView panoramaView; // 界面Panorama控件 
	private ImageView markerView;

	private MapView mapView;
	private BaiduMap baiduMap;

	/**
	 * Kept as the raw reply string; updateMapHandler parses it with Integer.parseInt and compares
	 * it against bands from 0 to 360.
	 */
	private String course;        // 方向
	/**
	 * The last* fields hold the values last sent to updateMapHandler, so onResult can skip a
	 * redraw when nothing changed.
	 */
	private String lastCourse;    // 之前方向
	private int status;           // 状态
	private int lastStatus;       // 之前状态
	private LatLng position;      // 当前位置
	private LatLng lastPosition;  // 上一个位置

	/**
	 * A new thread is created in every onResume and interrupted in onPause; it is null only before
	 * the first resume.
	 */
	private Thread pollThread = null;

	// 失败显示文本
	private Handler showTextHandler = new Handler(){
		// The field is initialised while the activity is constructed on the main thread, so the
		// panorama error callback changes the view through this handler's looper instead of
		// touching it directly.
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
			// position, course and status are read when the message is handled, not when it was
			// sent, so if a newer onResult lands before this runs, the newer values are drawn.
			panoramaView.setPanorama(position.longitude, position.latitude); //根据经纬度设置全景

			// course must parse as an integer; the bands below snap it to the nearest of eight
			// 45-degree headings.
			int _course = Integer.parseInt(course);	 		 	     //获取方向
			float heading = 0;												
			
			// Each band is centred on its heading. A course of 100 lies in (67.5, 112.5] and gives
			// 90, and 340 is above 337.5 and gives 0. Any value that matches no band, such as a
			// negative one, reaches the final branch and gives 315.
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

			// 设置镜头方向
			panoramaView.setPanoramaHeading(heading);

			// 获取状态对应图标
			Drawable markerIcon = getResources().getDrawable(CourseUtils.getCourseIconRes(Integer.parseInt(course), status));

			// 设置覆盖物
			MapViewLayoutParams.Builder builder = new MapViewLayoutParams.Builder();
			// mapMode anchors the overlay to this LatLng rather than to screen pixels, so it
			// follows the point when the map moves.
			builder.position(position);
			builder.align(4, 32);
			builder.layoutMode(ELayoutMode.mapMode);

			// The marker view is created on the first update and reused afterwards, so this
			// activity adds only one overlay to the map.
			if (markerView == null) {
				markerView = new ImageView(PanoViewB.this);
				markerView.setImageDrawable(markerIcon);

				mapView.addView(markerView, builder.build());
			} else {
				// 如果已存在覆盖物
				markerView.setImageDrawable(markerIcon);
				mapView.updateViewLayout(markerView, builder.build());
			}

			// 设置地图显示到理想位置
			MapStatus mapStatus;
			MapStatus.Builder builder2 = new MapStatus.Builder();
			// The map is re-centred at zoom 18 on every update, even if the user has panned away.
			builder2.target(position).zoom(18.0f);

			mapStatus = builder2.build();	
			baiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(mapStatus));

			// 显示界面
			panoramaView.setVisibility(View.VISIBLE);

		}
	};

	/**
	 * Counted in ticks of countdownHandler; with the poll thread ticking each second, this is
	 * roughly the number of seconds between requests.
	 */
	private int refreshInterval = 15;           // 刷新间隔
	private int countdown = refreshInterval;    // 倒计时

	// 全景刷新
	private Handler countdownHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);

				// Each message is one tick. On resume two ticks arrive at once, one from onResume
				// and one from the thread's first pass. From a full count of 15, the first request
				// therefore comes about 13 seconds later, and then one comes every 15.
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

		setContentView(R.layout.pano_view);

		activity = PanoViewB.this;

		// 返回按钮
		findViewById(R.id.btn_left).setOnClickListener(this);

		// 该地点没有路景图片
		noPanoramaView = (TextView) findViewById(R.id.tv_no_panorama);

		// Panorama控件
		panoramaView = (PanoramaView) findViewById(R.id.panorama);
		panoramaView.setShowTopoLink(true);	// 移动显示
		// 设置解析度
		panoramaView.setPanoramaImageLevel(ImageDefinition.ImageDefinitionMiddle);
		// 监听
		panoramaView.setPanoramaViewListener(new PanoramaViewListener(){
			@Override
			public void onDescriptionLoadEnd(String arg0) {
			}

			@Override
			public void onLoadPanoramaBegin() {
			}

			@Override
			public void onLoadPanoramaEnd(String arg0) {
			}

			@Override
			public void onLoadPanoramaError(String arg0) {
				// 加载全景图失败
				Message message = new Message();
				// An empty message is enough because the handler only reveals the no-panorama
				// text; this activity never hides it again.
				showTextHandler.sendMessage(message);
			}

			@Override
			public void onCustomMarkerClick(String arg0) {
			}

			@Override
			public void onMessage(String arg0, int arg1) {
			}

			@Override
			public void onMoveEnd() {
			}

			@Override
			public void onMoveStart() {
			}
		});

		mapView = (MapView) findViewById(R.id.bmapsView);   //获得地图层
		baiduMap = mapView.getMap();

		mapView.showScaleControl(false);
		mapView.showZoomControls(false);


		// 请求轨迹
		requestTracking();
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

		// The reply is delivered to onResult through the listener registered below; Language is
		// only the language code, such as "en".
		WebServiceClient wsc = new WebServiceClient(PanoViewB.this, 0, false, "GetTracking");
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("DeviceID", AppSettings.getInstance(PanoViewB.this).getDeviceId());
		params.put("Model", 0);
		params.put("TimeZones", AppSettings.getInstance(PanoViewB.this).getTimeZone());
		params.put("MapType", "Baidu");
		params.put("Language", getResources().getConfiguration().locale.getLanguage());
		
		wsc.addListener(this);
		wsc.post(params);
	}

	@Override
	public void onResult(String url, int statusCode, String result) {
		// A non-zero status code or reply state leaves the view as it is, and a malformed or
		// incomplete reply throws JSONException and is dropped after logging.
		if (statusCode == 0) { 
			try {
				JSONObject jsonObject = new JSONObject(result);
				if (jsonObject.getInt("state") == 0) {
					course = jsonObject.getString("course");
					// A status such as "3-1" keeps only the part before the first dash, giving 3;
					// a plain value is read as an int.
					if(jsonObject.getString("status").indexOf("-")>=0)
					{
						status = Integer.parseInt(jsonObject.getString("status").split("-")[0]);
					}
					else
					{
						status = jsonObject.getInt("status");
					}

					position = new LatLng(jsonObject.getDouble("lat"), jsonObject.getDouble("lng"));  //经纬度

					// The doubles are compared exactly, so any change in latitude, longitude,
					// course text or status triggers a redraw; the first reply always does,
					// because lastPosition is still null.
					if (lastPosition == null ||     //利用轨迹判断加载画面
							 lastPosition.latitude != position.latitude ||
							 lastPosition.longitude != position.longitude ||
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
	
	@Override
	protected void onPause() {
		super.onPause();
		panoramaView.onPause();

		// Interrupting ends the poll loop: the sleep throws InterruptedException, or throws as
		// soon as it is next called if the interrupt arrived during the send.
		if (pollThread != null) {
			pollThread.interrupt();
		}
		mapView.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		panoramaView.onResume();
		mapView.onResume();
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
		// Releases the panorama and the map before the activity's own teardown.
		panoramaView.destroy();
		mapView.onDestroy();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Reacts only to the key-down action, finishes the activity and returns true to mark the
		// key as handled.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
