/*
 * Runs the vehicle-source search screen, which has two tabs sharing one content container: a form
 * tab that queries by start and target area or by vehicle type, drive type and departure date, and
 * a map tab that shows nearby vehicles around the device's location. The form view is inflated
 * once and kept, while the map tab reinflates its layout and restarts the location client on each
 * visit. Both form searches post to the same list endpoint and, on a successful JSON result, open
 * CarListActivity with the raw response and the query parameters in a bundle. Location fixes are
 * stored in the shared ServerAddress.baiduLocation, trigger the nearby request and place markers
 * whose clicks open an info window.
 */
package com.rennotia.jingbo.transport;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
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
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.rennotia.jingbo.transport.model.CarInfo;
import com.rennotia.jingbo.transport.model.JsonResult;
import com.rennotia.jingbo.transport.model.SCity;
import com.rennotia.jingbo.transport.model.SProvince;
import com.rennotia.jingbo.transport.network.HttpTask;
import com.rennotia.jingbo.transport.network.HttpUtils;
import com.rennotia.jingbo.transport.network.ServerAddress;
import com.rennotia.jingbo.transport.view.MyDatePicker;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CarSearchActivity extends BaseActivity{

	MapView mMapView;
	BaiduMap mBaiduMap;
	/**
	 * Rows of the latest nearby response; markers and info windows refer to entries by their index
	 * in this list.
	 */
	List<CarInfo> carList = new ArrayList<CarInfo>();
	/**
	 * Maps each placed marker to the index of its vehicle in carList, so a marker click can find
	 * the plate and type to show.
	 */
	Map<Marker,Integer> markerMap = new HashMap<Marker, Integer>();
	Spinner province_btn,city_btn,district_btn;
	
	BitmapDescriptor mCurrentMarker;
	/**
	 * Reset to true by clearBaiduMap, so each new visit to the map tab recentres the camera on its
	 * first fix.
	 */
	boolean isFirstLoc = true;// 是否首次定位
	
	View leftContentView;
	View rightContentView;
	
	LinearLayout show_address_btn,address_panel,show_condition_btn,condition_panel;
	
	/**
	 * Read by onContentViewReLoad to choose between the kept search form (0) and a fresh map
	 * layout (1).
	 */
	int mode= 0;//0==左边   1==右边
	
	/**
	 * Backing lists for the start-area city and county spinners; the adapters hold these same
	 * instances, so they are changed in place and followed by notifyDataSetChanged rather than
	 * replaced.
	 */
	List<SCity> cityList = new ArrayList<SCity>();
	List<String> countryList = new ArrayList<String>();
	/**
	 * Same role as cityList and countryList, but for the target-area spinners.
	 */
	List<SCity> cityList2 = new ArrayList<SCity>();
	List<String> countryList2 = new ArrayList<String>();
	
	Spinner t_city_btn,t_district_btn;
	Spinner t_province_btn;
	
	/**
	 * Raw JSON of the last successful nearby request; it stays null until one succeeds, which the
	 * list button checks.
	 */
	String nearbyCarJson;
	Spinner want_car_type_spinner;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onConentViewLoad(ViewGroup container) {
		
		initLayoutMode(VIEW_MODE.HEADER_WITH_SWITCHER);
		initLayoutMode(VIEW_MODE.HEADER_WITH_BACK);
		Button left_btn = setSwicherLeft("找车源");
		Button right_btn = setSwicherRight("附近车源");
		search_btn.setText("列表");
		
		search_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The list button only forwards data already fetched for the map, so nothing can
				// be shown before a nearby request has succeeded.
				if(TextUtils.isEmpty(nearbyCarJson)){
					showAlertDialog("提示","暂未获取附近车源信息");
				}
				else{
					Intent in = new Intent(CarSearchActivity.this,CarListActivity.class);
					Bundle searchBundle = new Bundle();
					searchBundle.putBoolean("search", true);
					searchBundle.putString("list", nearbyCarJson);
					in.putExtra("searchBundle", searchBundle);
					startActivity(in);
					overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
				}
			}
		});
		
		
		left_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The mode is set before switching because onContentViewReLoad picks the content
				// to show from it.
				mode = 0;
				switchLeft();
			}
		});
		
		right_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mode = 1;
				switchRight();
				initLayoutMode(VIEW_MODE.HEADER_WITH_SEARCH);
			}
		});
		

		// Inflated once and kept in a field, so onContentViewReLoad can reattach this same view
		// with its inputs intact.
		leftContentView = inflater.inflate(R.layout.car_search_page1, null);
		container.addView(leftContentView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		
		show_address_btn = (LinearLayout)findViewById(R.id.show_address_btn);
		address_panel = (LinearLayout)findViewById(R.id.address_panel);
		show_condition_btn = (LinearLayout)findViewById(R.id.show_condition_btn);
		condition_panel = (LinearLayout)findViewById(R.id.condition_panel);
		
		show_address_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				switchPanel(1);
			}
		});
		
		show_condition_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				switchPanel(2);
			}
		});
		
		Button clear_start_btn = (Button)findViewById(R.id.clear_start_btn);
		Button clear_target_btn = (Button)findViewById(R.id.clear_target_btn);
		
		clear_start_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				initStartArea();	
			}
		});
		clear_target_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				initTargetArea();
			}
		});
		
		province_btn = (Spinner)findViewById(R.id.province_btn);
		city_btn = (Spinner)findViewById(R.id.city_btn);
		district_btn = (Spinner)findViewById(R.id.district_btn);
		
		// loadProvice() is called here and again in the listener, where the position selected in
		// this adapter is used to index the second result.
		ArrayAdapter<SProvince> adapter = new ArrayAdapter<SProvince>(this, android.R.layout.simple_dropdown_item_1line, loadProvice());
		province_btn.setAdapter(adapter);
		
		ArrayAdapter<SCity> adapter2 = new ArrayAdapter<SCity>(this, android.R.layout.simple_dropdown_item_1line, cityList);
		city_btn.setAdapter(adapter2);
		
		ArrayAdapter<String> adapter3 = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, countryList);
		district_btn.setAdapter(adapter3);
		
		
		province_btn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				SProvince p = loadProvice().get(position);
				if(p != null && p.cityList != null ){
					// Counties are cleared along with cities so no county from the previous
					// province stays selectable, then refilled for the city the city spinner
					// now shows, which fires no selection when it keeps its position.
					countryList.clear();
					cityList.clear();
					cityList.addAll(p.cityList);
					adapter3.notifyDataSetChanged();
					adapter2.notifyDataSetChanged();
					// The city spinner's old position is clamped to the new list, so a stale index
					// from a larger province still picks a real city; for example, position 5 with
					// 3 new cities gives index 2.
					SCity c = adapter2.getItem(Math.max(0, Math.min(city_btn.getSelectedItemPosition(), cityList.size() - 1)));
					if(c != null && c.areaList != null ){
						countryList.addAll(c.areaList);
						adapter3.notifyDataSetChanged();
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
		city_btn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Reads the city from the adapter, which is backed by cityList, so the lookup
				// always matches the list the spinner is showing.
				SCity c = adapter2.getItem(position);
				if(c != null && c.areaList != null ){
					countryList.clear();
					countryList.addAll(c.areaList);
					adapter3.notifyDataSetChanged();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
		
		//////////////////////////终点////////////////////////////////////////////////
		
		t_province_btn = (Spinner)findViewById(R.id.t_province_btn);
		t_city_btn = (Spinner)findViewById(R.id.t_city_btn);
		t_district_btn = (Spinner)findViewById(R.id.t_district_btn);
		
		ArrayAdapter<SProvince> t_adapter = new ArrayAdapter<SProvince>(this, android.R.layout.simple_dropdown_item_1line, loadProvice());
		t_province_btn.setAdapter(t_adapter);
		
		ArrayAdapter<SCity> t_adapter2 = new ArrayAdapter<SCity>(this, android.R.layout.simple_dropdown_item_1line, cityList2);
		t_city_btn.setAdapter(t_adapter2);
		
		ArrayAdapter<String> t_adapter3 = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, countryList2);
		t_district_btn.setAdapter(t_adapter3);
		
		
		// Mirrors the start-area province listener, using the target lists and adapters so the two
		// area choices stay independent.
		t_province_btn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				SProvince p = loadProvice().get(position);
				if(p != null && p.cityList != null ){
					countryList2.clear();
					cityList2.clear();
					cityList2.addAll(p.cityList);
					t_adapter3.notifyDataSetChanged();
					t_adapter2.notifyDataSetChanged();
					SCity c = t_adapter2.getItem(Math.max(0, Math.min(t_city_btn.getSelectedItemPosition(), cityList2.size() - 1)));
					if(c != null && c.areaList != null ){
						countryList2.addAll(c.areaList);
						t_adapter3.notifyDataSetChanged();
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
		
		t_city_btn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				SCity c = t_adapter2.getItem(position);
				if(c != null && c.areaList != null ){
					countryList2.clear();
					countryList2.addAll(c.areaList);
					t_adapter3.notifyDataSetChanged();
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
	
		// Both calls only attach click listeners; no request is sent until the user presses a
		// search button.
		searchByCondition();
		searchByAddress();
		
		// Runs after all spinners have adapters and listeners, so resetting to the first entries
		// also fills the dependent city and county lists.
		initStartArea();
		initTargetArea();
	}

	
	/**
	 * 按条件查询车源
	 */
	private void searchByCondition(){
		
		// These views live inside leftContentView, which was added to the container above, so
		// findViewById can reach them.
		Spinner car_type = (Spinner)findViewById(R.id.car_type);
		Spinner drive_type = (Spinner)findViewById(R.id.drive_type_spinner);
		MyDatePicker start_date_edit = (MyDatePicker)findViewById(R.id.start_date_edit);
		Button condition_search_btn = (Button)findViewById(R.id.condition_search_btn);
		condition_search_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				Map<String, String> map = new HashMap<String, String>();
				map.put("page", "1");
				// Page 1 with up to 50 rows; these values also go into the bundle passed to the
				// list screen.
				map.put("limit", "50");
				
				String date = start_date_edit.getText().toString();
				
				// Server type codes are 1-based spinner positions: the first entry, at position 0,
				// is sent as "1".
				map.put("carSrcType", (car_type.getSelectedItemPosition()+1)+"");
				map.put("carDriveType", (drive_type.getSelectedItemPosition()+1)+"");
				
				// An empty departure date stops the search with a dialog before any request is
				// built.
				if(!TextUtils.isEmpty(date)){
					map.put("carTime", date);
				}
				else{
					showAlertDialog("提示", "发车时间不能为空");
					return;
				}
				
				HttpUtils.RequestData data = new HttpUtils.RequestData();
				data.uri = ServerAddress.HOST + "carSourceInfoQuery/getList.shtml";
				data.body = HttpUtils.generateBody(map);
				startHttpTask(new HttpTask.TaskResultListener() {
					@Override
					public void result(HttpUtils.ResposneBundle b) {
						
						String str = b.getContent();
						// Any response containing "exception" is treated as a server error, and
						// the text after that word is shown; for example "...exception: timeout"
						// displays ": timeout".
						int idx = str.indexOf("exception");
						if(idx>=0){
							str = str.substring("exception".length() + idx, str.length());
							showAlertDialog("错误", str);
						}
						else{
							try{
								Gson gson = new Gson();
								Type type = new TypeToken<JsonResult<CarInfo>>(){}.getType();
								JsonResult<CarInfo> jsonResult = gson.fromJson(b.getContent(), type);
								if(jsonResult.isSuccess()){
									Intent in = new Intent(CarSearchActivity.this,CarListActivity.class);
									Bundle searchBundle = new Bundle();
									searchBundle.putBoolean("search", true);
									searchBundle.putString("list", b.getContent());
									// Every query parameter is copied into the bundle next to the
									// raw result, so the list screen receives both the rows and
									// the criteria that produced them.
									Set<String> keys = map.keySet();
									for(String key:keys){
										searchBundle.putString(key, map.get(key));
									}
									in.putExtra("searchBundle", searchBundle);
									startActivity(in);
									overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
								}
								else{
									showAlertDialog("提示", jsonResult.getInfo());
								}
							}
							catch(JsonParseException | NullPointerException e){
								showAlertDialog("错误","数据解析出错");
							}
						}
					}
				}, data);
			}
		});
		
	}
	
	
	private void searchByAddress(){
		
		Button address_search_btn = (Button)findViewById(R.id.address_search_btn);
		
		address_search_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				Map<String, String> map = new HashMap<String, String>();
				// This search asks for page "0" with 10 rows, unlike the condition search, which
				// starts at page "1" with 50 rows.
				map.put("page", "0");
				map.put("limit", "10");
				
				SProvince province = (SProvince)province_btn.getSelectedItem();
				// Spinner entries whose text equals the placeholder literal mean no choice was
				// made, so that field is left out of the request and does not narrow the search.
				if(province != null && !TextUtils.equals("省份", province.toString())){
					map.put("carFprovince", province.name);
				}
				
				SCity city = (SCity)city_btn.getSelectedItem();
				if(city != null && !TextUtils.equals("市区", city.toString())){
					map.put("carFcity", city.name);
				}
				
				String country = (String)district_btn.getSelectedItem();
				if(country != null && !TextUtils.equals("县区", country)){
					map.put("carFcounty", country);
				}
				
				// Target-area fields use the carT prefix where the start area used carF; each one
				// is sent only if a real choice was made.
				SProvince province1= (SProvince)t_province_btn.getSelectedItem();
				if(province1 != null && !TextUtils.equals("省份", province1.toString())){
					map.put("carTprovince", province1.name);
				}
				
				
				SCity city1 = (SCity)t_city_btn.getSelectedItem();
				if(city1 != null && !TextUtils.equals("市区", city1.toString())){
					map.put("carTcity", city1.name);
				}
				
				String country1 = (String)t_district_btn.getSelectedItem();
				if(country1 != null && !TextUtils.equals("县区", country1)){
					map.put("carTcounty", country1);
				}
				
				HttpUtils.RequestData data = new HttpUtils.RequestData();
				data.uri = ServerAddress.HOST + "carSourceInfoQuery/getList.shtml";
				data.body = HttpUtils.generateBody(map);
				
				startHttpTask(new HttpTask.TaskResultListener() {
					@Override
					public void result(HttpUtils.ResposneBundle b) {
						
						
						try{
							String str = b.getContent();
							int idx = str.indexOf("exception");
							if(idx>=0){
								str = str.substring("exception".length() + idx, str.length());
								showAlertDialog("错误", str);
							}
							else{
								Gson gson = new Gson();
								Type type = new TypeToken<JsonResult<CarInfo>>(){}.getType();
								JsonResult<CarInfo> jsonResult = gson.fromJson(b.getContent(), type);
								if(jsonResult.isSuccess()){
									Intent in = new Intent(CarSearchActivity.this,CarListActivity.class);
									Bundle searchBundle = new Bundle();
									searchBundle.putBoolean("search", true);
									searchBundle.putString("list", b.getContent());
									Set<String> keys = map.keySet();
									for(String key:keys){
										searchBundle.putString(key, map.get(key));
									}
									in.putExtra("searchBundle", searchBundle);
									startActivity(in);
									overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
								}
								else{
									showAlertDialog("提示", jsonResult.getInfo());
								}
							}
						}
						catch(JsonParseException | NullPointerException e){
							// A body that is not JSON or is empty lands here; the error branch
							// above shows raw server text instead.
							showAlertDialog("错误","数据解析出错");
						}
					}
				}, data);
			}
		});
		
	}
	
	/**
	 * 1 shows the address form and 2 shows the condition form; any other value leaves both panels
	 * as they are.
	 */
	private void switchPanel(int which){
		
		switch(which){
			case 1:
				address_panel.setVisibility(View.VISIBLE);
				condition_panel.setVisibility(View.GONE);
				break;
			case 2:
				address_panel.setVisibility(View.GONE);
				condition_panel.setVisibility(View.VISIBLE);
				break;
			
			default:
				break;
		}
		
	}
	
	private void initStartArea(){
		// Selecting the first province fires its listener, which refills the city list and the
		// counties of the city shown.
		province_btn.setSelection(0);
		city_btn.setSelection(0);
		district_btn.setSelection(0);
	}
	
	/**
	 * Resets the target spinners just as initStartArea does for the start spinners, letting the
	 * target province listener refill the target city and county lists.
	 */
	private void initTargetArea(){
		t_province_btn.setSelection(0);
		t_city_btn.setSelection(0);
		t_district_btn.setSelection(0);
	}
	
	/**
	 * Rebuilds the content area for the current mode. The search form is the same view inflated
	 * once in onConentViewLoad, so its inputs survive switching. The map layout is inflated anew
	 * on every switch to mode 1, which is why initMapView runs each time; the map view shown
	 * before is destroyed on every switch.
	 */
	@Override
	protected void onContentViewReLoad(ViewGroup container) {
	
		super.onContentViewReLoad(container);
		
		container.removeAllViews();
		// The map view shown before is taken down with the views, so it is destroyed here.
		if (mMapView != null) {
			mMapView.onDestroy();
			mMapView = null;
		}
		switch(mode){
		case 0:
			// Reattaches the kept form view and stops location updates, since the map is no longer
			// on screen.
			container.addView(leftContentView);
			clearBaiduMap();
			break;
		case 1:
			// Inflating into the container attaches the new map layout at once, so initMapView can
			// find bmapView by id.
			inflater.inflate(R.layout.activity_location, container);			
			initMapView();
			// Uses the last fix stored by onBaiduReceiveLocation. Before any fix has arrived, no
			// nearby request is made here; the first fix makes it when it arrives.
			if(ServerAddress.baiduLocation!=null){
				getNearbyCarList(ServerAddress.baiduLocation.getLongitude(),ServerAddress.baiduLocation.getLatitude());
			}
			break;
		}
	}
	
	/***
	 * 百度地图相关
	 */
	private void initMapView() {
		
		// Each new layout brings a new MapView, so the map and its my-location layer are set up
		// again on every visit.
		mMapView = (MapView) findViewById(R.id.bmapView);
		mBaiduMap = mMapView.getMap();
		mBaiduMap.setMyLocationEnabled(true);
		// The location client and listener are created once and then reused; clearBaiduMap
		// unregisters the listener, which is why it is registered again on each call.
		if(mLocClient == null){
			mLocClient = new LocationClient(this);
			myListener = new MyLocationListenner();
		}
		mLocClient.registerLocationListener(myListener);
		
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		// Asks for bd09ll coordinates with a 1000 ms scan span, so fixes keep arriving about once
		// a second while the client runs.
		option.setCoorType("bd09ll");
		option.setScanSpan(1000);
		mLocClient.setLocOption(option);
		mLocClient.start();
	}
	
	/**
	 * Stops updates and detaches the listener so no fixes reach a map that has been removed; a
	 * later initMapView registers and starts it again.
	 */
	void clearBaiduMap(){
		isFirstLoc = true;
		if (mLocClient != null && myListener != null){
			mLocClient.stop();
			mLocClient.unRegisterLocationListener(myListener);
		}
	}
	
	@Override
	protected void onPause() {
		// The map view follows the activity lifecycle, and location updates are halted while the
		// screen is not in the foreground.
		if (mMapView != null) {
			mMapView.onPause();
		}
		if (mLocClient != null) {
			mLocClient.stop();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		// Restarts only a client that exists and is stopped, so returning to the form tab does not
		// start location updates there.
		if (mLocClient != null && !mLocClient.isStarted()) {
			mLocClient.start();
		}
		if (mMapView != null) {
			mMapView.onResume();
		}
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {

		if (mMapView != null) {
			// The my-location layer is turned off before the map view is destroyed, and the field
			// is cleared so later fixes are ignored.
			mBaiduMap.setMyLocationEnabled(false);
			mMapView.onDestroy();
			mMapView = null;
		}

		if (mLocClient != null) {
			// The listener is detached before the references are dropped, so no further fixes
			// reach this activity.
			mLocClient.unRegisterLocationListener(myListener);
			myListener = null;
			mLocClient = null;
		}
		super.onDestroy();
	}
	

	@Override
	protected void onBaiduReceiveLocation(BDLocation location) {
		// map view销毁后不在处理新接收的位置
		if (location == null || mMapView == null)
			return;
		// The map was opened before any fix was stored, so no nearby request was made then.
		if (ServerAddress.baiduLocation == null) {
			// Checked before the stored fix is overwritten, so only the first fix without an
			// earlier one triggers the request here; later fixes just move the location marker.
			getNearbyCarList(location.getLongitude(), location.getLatitude());
		}
		// Stored in a static field shared with other code, so a later visit to the map tab can
		// request nearby vehicles at once without waiting for a fix.
		ServerAddress.baiduLocation = location;
		
		// Accuracy comes from the fix radius; the direction is a fixed 100 rather than a measured
		// heading.
		MyLocationData locData = new MyLocationData.Builder()
				.accuracy(location.getRadius())
				// 此处设置开发者获取到的方向信息，顺时针0-360
				.direction(100).latitude(location.getLatitude())
				.longitude(location.getLongitude()).build();
		mBaiduMap.setMyLocationData(locData);

		// Only the first fix of a visit moves the camera, so later fixes update the location
		// marker without pulling the view back.
		if (isFirstLoc) {
			isFirstLoc = false;
			LatLng ll = new LatLng(location.getLatitude(), location.getLongitude());
			MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(ll);
			mBaiduMap.animateMapStatus(u);
		}
	}

	void getNearbyCarList(double longitude,double latitude){
		
		// Cleared before the request, so the rows appended on success replace those of any earlier
		// request in this list.
		carList.clear();
		Map<String, String> map = new HashMap<String, String>();
		// The server takes longitude as coordx and latitude as coordy.
		map.put("coordx", longitude+"");
		map.put("coordy", latitude+"");
		map.put("page", "1");
		map.put("limit", "10");
		
		HttpUtils.RequestData data = new HttpUtils.RequestData();
		data.uri = ServerAddress.HOST + "carSourceInfoQuery/nearcarsource.shtml";
		data.body = HttpUtils.generateBody(map);
		
		startHttpTask(new HttpTask.TaskResultListener() {
			@Override
			public void result(HttpUtils.ResposneBundle b) {
				Log.e("result", b.getContent());
				try{
					String str = b.getContent();
					int idx = str.indexOf("exception");
					if(idx>=0){
						str = str.substring("exception".length() + idx, str.length());
						showAlertDialog("错误", str);
					}
					else{
						Gson gson = new Gson();
						Type type = new TypeToken<JsonResult<CarInfo>>(){}.getType();
						JsonResult<CarInfo> jsonResult = gson.fromJson(b.getContent(), type);
						if(jsonResult.isSuccess()){
							// Saved only on success, which enables the list button for the
							// response the map shows.
							nearbyCarJson = b.getContent();
							carList.addAll(jsonResult.getRows());
							initOverlay();
						}
						else{
							showAlertDialog("提示", jsonResult.getInfo());
						}
						Log.e("jsonResult", jsonResult.toString());
					}
				}
				catch(JsonParseException | NullPointerException e){
					showAlertDialog("错误","数据解析出错");
				}
			}
		}, data);
	}
	
	public void initOverlay() {
		
		BitmapDescriptor bdD = BitmapDescriptorFactory.fromResource(R.drawable.icon_gcoding);
		// The counter starts at -1 and moves for every car, including those skipped, so each
		// marker keeps its car's true index in carList. For example, if car 0 has no coordinates
		// and car 1 has "116.4|39.9", the marker placed is mapped to 1.
		int count = -1;
		for(CarInfo car:carList){
			count++;
			if(!TextUtils.isEmpty(car.carCoord)){
				// carCoord holds "longitude|latitude"; the pipe is escaped because split takes a
				// regular expression, and LatLng wants latitude first.
				String[] coordParts = car.carCoord.split("\\|");
				if(coordParts.length==2){
					// A part that fails to parse skips only that car; the remaining cars still get
					// markers.
					try{
						double longitude = Double.parseDouble(coordParts[0]);
						double latitude = Double.parseDouble(coordParts[1]);
						LatLng ll0 = new LatLng(latitude, longitude);
						OverlayOptions ooA = new MarkerOptions().position(ll0).icon(bdD).zIndex(9).draggable(true);
						Marker mMarker = (Marker) (mBaiduMap.addOverlay(ooA));
						markerMap.put(mMarker,count);
					}
					catch(Exception e){
					}
				}
			}
		}
		
		mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
			
			@Override
			public boolean onMarkerClick(Marker marker) {
				
				// Looks up the clicked marker's index to find its vehicle in carList.
				int position = markerMap.get(marker);
			
				LinearLayout win = (LinearLayout) inflater.inflate(R.layout.baidu_map_window, null);
				TextView plate = (TextView)win.findViewById(R.id.text1);
				TextView type = (TextView)win.findViewById(R.id.text2);
				plate.setText(carList.get(position).carPlate);
				type.setText(carList.get(position).carType);
				
				InfoWindow.OnInfoWindowClickListener listener = new InfoWindow.OnInfoWindowClickListener() {
					public void onInfoWindowClick() { mBaiduMap.hideInfoWindow();
					}
				};
				LatLng ll = marker.getPosition();
				// The window is drawn from the inflated view and placed 47 pixels above the marker
				// point; clicking it hides it again.
				InfoWindow mInfoWindow = new InfoWindow(BitmapDescriptorFactory.fromView(win), ll, -47, listener);
				mBaiduMap.showInfoWindow(mInfoWindow);
				
				// Returning true marks the click as handled by this listener.
				return true;
			}
		});
		
	}
	
	
	
}
