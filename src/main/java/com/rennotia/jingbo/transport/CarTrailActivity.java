/*
 * Plots a car's reported positions from the "json" intent extra as markers on a Baidu map and
 * shows the plate and time of a tapped point. onConentViewLoad starts location through
 * initMapView, parses the extra into carList and calls initOverlay. initOverlay converts the
 * string coordinates, pans to the first plotted point and records each marker's index in markerMap
 * for the click listener. Entries with empty or unparsable coordinates get no marker. The
 * lifecycle overrides pause, resume and release the map view and the inherited location client.
 */
package com.rennotia.jingbo.transport;

import android.os.Bundle;
import android.text.TextUtils;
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
import com.rennotia.jingbo.transport.model.CarRelateLocation;
import com.rennotia.jingbo.transport.model.JsonResult;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CarTrailActivity extends BaseActivity {
	MapView mMapView;
	BaiduMap mBaiduMap;
	BitmapDescriptor mCurrentMarker;
	/**
	 * Positions parsed from the intent. The value stored in markerMap for a marker is its index
	 * here.
	 */
	List<CarRelateLocation> carList = new ArrayList<CarRelateLocation>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onConentViewLoad(ViewGroup container) {
		initLayoutMode(VIEW_MODE.HEADER_WITH_BACK);
		initLayoutMode(VIEW_MODE.HEADER_WITH_TITLE);
		setTitle("车辆位置信息");
		inflater.inflate(R.layout.activity_location, container);
		initMapView();

		// The caller supplies an already fetched result as "json" and the plate as "plate". The
		// plate is only shown in the info windows.
		String json = this.getIntent().getStringExtra("json");
		carPlate = this.getIntent().getStringExtra("plate");

		try {
			Gson gson = new Gson();
			Type type = new TypeToken<JsonResult<CarRelateLocation>>() {
			}.getType();
			JsonResult<CarRelateLocation> jsonResult = gson
					.fromJson(json, type);
			if (jsonResult.isSuccess()) {
				// Rows are appended to carList without clearing it first, then all of carList is
				// plotted.
				carList.addAll(jsonResult.getRows());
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
		// The inherited client and listener are only created when the client is absent. Otherwise
		// the existing client is reused with a newly set option.
		if (mLocClient == null) {
			mLocClient = new LocationClient(this);
			myListener = new MyLocationListenner();
		}
		mLocClient.registerLocationListener(myListener);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);// 打开gps
		option.setCoorType("bd09ll"); // 设置坐标类型
		// A fix is requested every 1000 ms.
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
		// The client is only started if it is not running, so the first resume after initMapView
		// does not start it twice.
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
			// The my-location layer is switched off before the map view is destroyed.
			mBaiduMap.setMyLocationEnabled(false);
			mMapView.onDestroy();
			mMapView = null;
		}
		if (mLocClient != null) {
			// With both fields nulled, a later initMapView creates a new client and listener.
			mLocClient.unRegisterLocationListener(myListener);
			myListener = null;
			mLocClient = null;
		}
		super.onDestroy();
	}

	/**
	 * Left empty, so received locations do not change this map.
	 */
	@Override
	protected void onBaiduReceiveLocation(BDLocation location) {

	}

	/**
	 * Maps each placed marker to the index of its entry in carList.
	 */
	Map<Marker, Integer> markerMap = new HashMap<Marker, Integer>();
	/**
	 * Cleared by the first plotted point, so only that point pans the map.
	 */
	boolean isFirstLoc = true; // 是否首次定位
	String nearbyCarJson;
	String carPlate;

	public void initOverlay() {
		BitmapDescriptor bitmapDesc = BitmapDescriptorFactory
				.fromResource(R.drawable.icon_gcoding);

		// count is incremented at the top of every iteration, before the empty check. A skipped
		// entry still uses up its index, so markerMap values always match positions in carList.
		int count = -1;
		for (CarRelateLocation location : carList) {
			count ++;
			// Only entries with both coordinates present are plotted.
			if (!TextUtils.isEmpty(location.coordx)
					&& !TextUtils.isEmpty(location.coordy)) {
				try {
					// The coordinates arrive as strings. A value Double.parseDouble cannot read
					// throws, and that entry gets no marker.
					double longti = Double.parseDouble(location.coordx);
					double lanti = Double.parseDouble(location.coordy);
					// Only the first successfully parsed point pans the map. coordy is used as
					// latitude, coordx as longitude.
					if (isFirstLoc) {
						isFirstLoc = false;
						LatLng ll = new LatLng(lanti, longti);
						MapStatusUpdate update = MapStatusUpdateFactory
								.newLatLng(ll);
						mBaiduMap.animateMapStatus(update);
					}
					LatLng point = new LatLng(lanti, longti);
					// All markers share one icon and are drawn at z-index 9.
					OverlayOptions options = new MarkerOptions().position(point)
							.icon(bitmapDesc).zIndex(9).draggable(true);
					// 往地图上添加marker
					Marker overlayMarker = (Marker) mBaiduMap
							.addOverlay(options);
					markerMap.put(overlayMarker, count);
				} catch (Exception e) {

				}
			}
		}

		// Registered once after the loop, replacing any previous marker listener on this map.
		mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
			public boolean onMarkerClick(final Marker marker) {
				// The marker's stored index selects its entry in carList.
				final int position = markerMap.get(marker);
				LinearLayout win = (LinearLayout) inflater.inflate(
						R.layout.baidu_map_window, null);
				TextView plate = (TextView) win.findViewById(R.id.text1);
				TextView type = (TextView) win.findViewById(R.id.text2);

				plate.setText(carPlate);
				// The second line of the window shows the time reported with that position.
				type.setText(carList.get(position).time);
				InfoWindow.OnInfoWindowClickListener listener = new InfoWindow.OnInfoWindowClickListener() {
					public void onInfoWindowClick() {
						mBaiduMap.hideInfoWindow();
					}
				};
				LatLng ll = marker.getPosition();
				// The info window sits at the marker, offset vertically by -47. Tapping it hides
				// it again.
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
