/*
 * Plots a car's track points as markers on a Baidu map and shows the plate and the point's time in
 * a pop-up when a marker is tapped. onConentViewLoad sets up the header and starts a location
 * client through initMapView. It then parses the "json" intent extra into posList and calls
 * initOverlay, which places the markers and centres the map on the first one. markerMap ties each
 * marker to its index in posList so the click listener can find that point's time. The lifecycle
 * overrides pause, resume and release the map view and the location client inherited from the base
 * class.
 */
package com.rennotia.jingbo.transport;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.rennotia.jingbo.transport.model.JsonResult;
import com.rennotia.jingbo.transport.model.UserTrackInfo;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CarLocationActivity extends BaseActivity {
	private MapView mMapView;
	private BaiduMap mBaiduMap;
	private BitmapDescriptor mCurrentMarker;
	/**
	 * Track points from the intent's JSON. The value stored in markerMap for a marker is its index
	 * in this list.
	 */
	private List<UserTrackInfo> posList = new ArrayList<UserTrackInfo>();

	@Override
	protected void onConentViewLoad(ViewGroup container) {
		initLayoutMode(VIEW_MODE.HEADER_WITH_BACK);
		initLayoutMode(VIEW_MODE.HEADER_WITH_TITLE);
		initLayoutMode(VIEW_MODE.NO_FOOTER);
		setTitle("车辆位置");
		back_btn.setText("");
		back_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		inflater.inflate(R.layout.activity_car_location, container);
		initMapView();

		// The caller passes an already fetched track result as the "json" extra and the plate as
		// "plate". The plate is shown above the map and in every info window.
		String json = this.getIntent().getStringExtra("json");
		carPlate = this.getIntent().getStringExtra("plate");
		TextView car_plate = (TextView) this.findViewById(R.id.car_plate);
		car_plate.setText(carPlate);
		try {
			Gson gson = new Gson();
			Type type = new TypeToken<JsonResult<UserTrackInfo>>() {
			}.getType();
			JsonResult<UserTrackInfo> jsonResult = gson.fromJson(json, type);
			// On success the rows replace the contents of posList before plotting. Otherwise the
			// server's info text is shown and no markers are placed.
			if (jsonResult.isSuccess()) {
				posList.clear();
				posList.addAll(jsonResult.getRows());
				initOverlay();
			} else {
				showAlertDialog("提示", jsonResult.getInfo());
			}
		} catch (JsonParseException e) {
			showAlertDialog("错误", "数据解析出错");
		}
	}

	private void initMapView() {
		mMapView = (MapView) findViewById(R.id.bmapView);
		mBaiduMap = mMapView.getMap();
		mBaiduMap.setMyLocationEnabled(true);
		// mLocClient and myListener are inherited fields and are only created when the client is
		// absent. An existing client is reused, and after onDestroy nulls it a later call builds a
		// new one.
		if (mLocClient == null) {
			mLocClient = new LocationClient(this);
			myListener = new MyLocationListenner();
		}
		mLocClient.registerLocationListener(myListener);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);// 打开gps
		option.setCoorType("bd09ll"); // 设置坐标类型
		// A scan span of 1000 ms asks the client for a fix every second.
		option.setScanSpan(1000);
		mLocClient.setLocOption(option);
		mLocClient.start();
	}

	/**
	 * 停止定位并重置首次定位标记
	 */
	void clearBaiduMap() {
		// With the flag reset, the next initOverlay pans the map to its first point again.
		isFirstLoc = true;
		if (mLocClient != null && myListener != null) {
			mLocClient.stop();
			mLocClient.unRegisterLocationListener(myListener);
		}
	}

	@Override
	protected void onPause() {
		if (mMapView != null)
			mMapView.onPause();
		// Location updates stop while the screen is paused; onResume starts them again.
		if (mLocClient != null) {
			mLocClient.stop();
		}

		super.onPause();
	}

	@Override
	protected void onResume() {
		// The client is only started when it is not already running. On the first resume after
		// initMapView it is already started and is left alone.
		if (mLocClient != null && !mLocClient.isStarted())
			mLocClient.start();
		if (mMapView != null)
			mMapView.onResume();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// 取消定位服务
		if (mMapView != null) {
			// The my-location layer is switched off before the map view is destroyed, while
			// mBaiduMap is still usable.
			mBaiduMap.setMyLocationEnabled(false);
			mMapView.onDestroy();
			mMapView = null;
		}
		if (mLocClient != null) {
			// Unregistering and nulling both fields lets a later initMapView build a fresh client
			// and listener.
			mLocClient.unRegisterLocationListener(myListener);
			myListener = null;
			mLocClient = null;
		}
		super.onDestroy();
	}

	/**
	 * Left empty, so no received location changes the map or the markers on this screen.
	 */
	@Override
	protected void onBaiduReceiveLocation(BDLocation location) {

	}

	/**
	 * Maps each placed marker to the index of its point in posList.
	 */
	private Map<Marker, Integer> markerMap = new HashMap<Marker, Integer>();
	/**
	 * Set to false by the first plotted point so that only that point pans the map.
	 */
	private boolean isFirstLoc = true; // 是否首次定位
	private String nearbyCarJson;
	private String carPlate;

	public void initOverlay() {
		BitmapDescriptor bitmapDesc = BitmapDescriptorFactory
				.fromResource(R.drawable.icon_gcoding);

		// count starts at -1 and is incremented before the try in every iteration. It therefore
		// equals the point's index in posList even when an earlier point threw and got no marker.
		int count = -1;
		for (UserTrackInfo location : posList) {
			count++;
			try {
				// coordx is used as longitude and coordy as latitude. LatLng takes latitude first.
				double longti = location.getCoordx();
				double lanti = location.getCoordy();
				if (isFirstLoc) {
					isFirstLoc = false;
					LatLng ll = new LatLng(lanti, longti);
					MapStatusUpdate update = MapStatusUpdateFactory
							.newLatLng(ll);
					mBaiduMap.animateMapStatus(update);
				}
				LatLng point = new LatLng(lanti, longti);
				// Every marker shares one icon descriptor and is drawn at z-index 9.
				OverlayOptions options = new MarkerOptions().position(point)
						.icon(bitmapDesc).zIndex(9).draggable(true);
				// 往地图上添加marker
				Marker overlayMarker = (Marker) mBaiduMap.addOverlay(options);
				markerMap.put(overlayMarker, count);
			} catch (Exception e) {

			}
		}

		// Registered once after all markers exist, replacing any earlier marker listener on this
		// map.
		mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
			public boolean onMarkerClick(final Marker marker) {
				final int position = markerMap.get(marker);
				LinearLayout win = (LinearLayout) inflater.inflate(
						R.layout.baidu_map_window, null);
				TextView plate = (TextView) win.findViewById(R.id.text1);
				TextView type = (TextView) win.findViewById(R.id.text2);

				plate.setText(carPlate);
				type.setText(posList.get(position).getTime());
				InfoWindow.OnInfoWindowClickListener listener = new InfoWindow.OnInfoWindowClickListener() {
					public void onInfoWindowClick() {
						mBaiduMap.hideInfoWindow();
					}
				};
				LatLng ll = marker.getPosition();
				// The window is drawn from the inflated layout at the marker's position, offset
				// vertically by -47. Tapping the window hides it.
				InfoWindow mInfoWindow = new InfoWindow(
						BitmapDescriptorFactory.fromView(win), ll, -47,
						listener);
				mBaiduMap.showInfoWindow(mInfoWindow);
				// Returning true marks the marker click as handled.
				return true;
			}
		});
	}
}
