/*
 * Lets the user pick a start area and a target area and sends the pair to the server as a new
 * subscription. Each area is a chain of three spinners for province, city and county, and both
 * chains work the same way. The province listener refills the city and county lists, the city
 * listener refills the county list, and the adapters are notified so the spinners redraw from
 * those lists. On the search button the selections are checked in the order start province, start
 * city, target province, target city. The first one missing stops the request with an alert;
 * otherwise the chosen names go out as one JSON object and the reply is shown in a dialog.
 */
package com.rennotia.jingbo.transport;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.rennotia.jingbo.transport.model.Goods;
import com.rennotia.jingbo.transport.model.JsonResult;
import com.rennotia.jingbo.transport.model.SCity;
import com.rennotia.jingbo.transport.model.SProvince;
import com.rennotia.jingbo.transport.network.HttpTask;
import com.rennotia.jingbo.transport.network.HttpUtils;
import com.rennotia.jingbo.transport.network.ServerAddress;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class AddSubscribeActivity extends BaseActivity {

	Spinner province_btn;
	Spinner city_btn;
	Spinner district_btn;
	Spinner t_province_btn;
	Spinner t_city_btn;
	Spinner t_district_btn;
	
	/**
	 * Backing lists of the start city and county adapters. The listeners change them in place and
	 * then notify the adapters, since an ArrayAdapter built on a list reads that same list.
	 */
	List<SCity> cityList = new ArrayList<SCity>();
	List<String> countryList = new ArrayList<String>();
	
	/**
	 * Same role for the target city and county spinners, kept apart so the two chains never
	 * overwrite each other's contents.
	 */
	List<SCity> cityList2 = new ArrayList<SCity>();
	List<String> countryList2 = new ArrayList<String>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onConentViewLoad(ViewGroup container) {
		
		initLayoutMode(VIEW_MODE.HEADER_WITH_BACK);
		setTitle("添加订阅");
		
		inflater.inflate(R.layout.add_subscribe_page, container);
	
		
		province_btn = (Spinner) findViewById(R.id.province_btn);
		city_btn = (Spinner) findViewById(R.id.city_btn);
		district_btn = (Spinner) findViewById(R.id.district_btn);

		final ArrayAdapter<SProvince> adapter = new ArrayAdapter<SProvince>(
						this, android.R.layout.simple_dropdown_item_1line,
						loadProvice());
		province_btn.setAdapter(adapter);
		final ArrayAdapter<SCity> adapter2 = new ArrayAdapter<SCity>(this, android.R.layout.simple_dropdown_item_1line, cityList);
		city_btn.setAdapter(adapter2);
		final ArrayAdapter<String> adapter3 = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, countryList);
		district_btn.setAdapter(adapter3);
		province_btn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// The position indexes the list from loadProvice(), the same source the province
				// adapter was built from, so both must list provinces in the same order.
				SProvince p = loadProvice().get(position);
				if(p==null||p.cityList==null)
					return;
				// Counties are cleared before the cities are replaced, so the county spinner never
				// keeps areas of a city from the previous province; they are refilled for the city
				// the city spinner now shows, as a kept position fires no city selection.
				countryList.clear();
				cityList.clear();
				cityList.addAll(p.cityList);
				if(!cityList.isEmpty()){
					// Picks the city whose counties to load from the city spinner's current
					// position, clamped into the new list. For example, a kept position of 5 with
					// a new province of 3 cities gives min(5, 2) = 2, and an invalid position of
					// -1 gives max(0, -1) = 0.
					SCity c = adapter2.getItem(Math.max(0, Math.min(city_btn.getSelectedItemPosition(), cityList.size() - 1)));
					if(c!=null&&c.areaList!=null)
						countryList.addAll(c.areaList);
				}
				adapter3.notifyDataSetChanged();
				adapter2.notifyDataSetChanged();
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		
		});
		city_btn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Reads through the adapter, which is backed by cityList, so the item matches what
				// the spinner shows. A city without an area list leaves the county list as it was.
				SCity c = adapter2.getItem(position);
				if(c==null||c.areaList==null)
					return;
				countryList.clear();
				countryList.addAll(c.areaList);
				adapter3.notifyDataSetChanged();
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
			
		});

		t_province_btn = (Spinner) findViewById(R.id.t_province_btn);
		t_city_btn = (Spinner) findViewById(R.id.t_city_btn);
		t_district_btn = (Spinner) findViewById(R.id.t_district_btn);

		final ArrayAdapter<SProvince> t_adapter = new ArrayAdapter<SProvince>(
						this, android.R.layout.simple_dropdown_item_1line,
						loadProvice());
		t_province_btn.setAdapter(t_adapter);
		final ArrayAdapter<SCity> t_adapter2 = new ArrayAdapter<SCity>(this, android.R.layout.simple_dropdown_item_1line, cityList2);
		t_city_btn.setAdapter(t_adapter2);
		final ArrayAdapter<String> t_adapter3 = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, countryList2);
		t_district_btn.setAdapter(t_adapter3);
		t_province_btn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				SProvince p = loadProvice().get(position);
				if(p==null||p.cityList==null)
					return;
				// Same order as the start area: clear the counties, then refill the cities, and the
				// counties of the city shown.
				countryList2.clear();
				cityList2.clear();
				cityList2.addAll(p.cityList);
				if(!cityList2.isEmpty()){
					// Same clamp as in the start area, applied to the target city spinner's
					// position.
					SCity c = t_adapter2.getItem(Math.max(0, Math.min(t_city_btn.getSelectedItemPosition(), cityList2.size() - 1)));
					if(c!=null&&c.areaList!=null)
						countryList2.addAll(c.areaList);
				}
				t_adapter3.notifyDataSetChanged();
				t_adapter2.notifyDataSetChanged();
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		
		});
		t_city_btn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				SCity c = t_adapter2.getItem(position);
				if(c==null||c.areaList==null)
					return;
				countryList2.clear();
				countryList2.addAll(c.areaList);
				t_adapter3.notifyDataSetChanged();
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
			
		});
		

		
		Button address_search_btn = (Button) findViewById(R.id.address_search_btn);
		address_search_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				Map<String, String> map = new HashMap<String, String>();
				
				SProvince province = (SProvince) province_btn
						.getSelectedItem();
				// A missing selection and an item whose text equals this label both count as no
				// province chosen; the same pattern guards each city below.
				if (province == null || TextUtils.equals("省份", province.toString())) {
					showAlertDialog("提示", "请填写起始省份");
					return;
				}
				// The server receives the name field, not the displayed text.
				map.put("fromProv", province.name);
				
				SCity city = (SCity) city_btn.getSelectedItem();
				
				if(city == null || TextUtils.equals("市区", city.toString())) {
					showAlertDialog("提示", "请填写起始市区");
					return;
				}
				map.put("fromCity", city.name);
				
				String country = (String) district_btn.getSelectedItem();
				
				// The county is optional; an empty value is sent when none is chosen
				if (country != null && !TextUtils.equals("县区", country)) {
					map.put("fromCounty", country);
				} else {
					map.put("fromCounty", "");
				}
				    
				
				// The target side is checked only after the whole start side has passed, so at
				// most one alert shows per click.
				SProvince province1 = (SProvince) t_province_btn
						.getSelectedItem();
				if (province1 == null || TextUtils.equals("省份", province1.toString())) {
					showAlertDialog("提示", "请填写目的省份");
					return;
				}
				map.put("toProv", province1.name);
				
				SCity city1 = (SCity) t_city_btn.getSelectedItem();
				
				if (city1 == null || TextUtils.equals("市区", city1.toString())) {
					showAlertDialog("提示", "请填写目的市区");
					return;
				}
				
				map.put("toCity", city1.name);
				
				Log.e("city", city1.name);

				String country1 = (String) t_district_btn.getSelectedItem();
				
				if (country1 != null && !TextUtils.equals("县区", country1)) {
					map.put("toCounty", country1);
				} else {
					map.put("toCounty", "");
				}

				HttpUtils.RequestData data = new HttpUtils.RequestData();
				// The request carries a JSON string with the six keys fromProv, fromCity,
				// fromCounty, toProv, toCity and toCounty, and every value is a string.
				data.uri = ServerAddress.HOST + "usersc/addus.shtml";
				data.jsonStr = new JSONObject(map).toString();
				Log.e("uri", data.uri);
				Log.e("jsonStr", data.jsonStr);
				startHttpTask(new HttpTask.TaskResultListener() {
					
					@Override
					public void result(HttpUtils.ResposneBundle b) {
						try {
							String str = b.getContent();
							// A reply containing the word exception is shown as an error, using
							// only the text after its first occurrence. For example, a reply of
							// "xexception: bad" shows ": bad".
							int idx = str.indexOf("exception");
						    if(idx>=0) {
						    	str = str.substring("exception".length() + idx, str.length());
						    	showAlertDialog("错误", str);
						    } else {
						    	Gson gson = new Gson();
						    	JsonResult<Goods> jsonResult;
						    	Log.e("result", b.getContent());
								// The TypeToken keeps the generic Goods argument, which a plain
								// class literal would lose, so Gson can build the typed result.
								Type type = new TypeToken<JsonResult<Goods>>(){}.getType();
								jsonResult = gson.fromJson(b.getContent(), type);
								Log.e("jsonResult", jsonResult.toString());
								if(jsonResult.isSuccess()) {
									showAlertDialog("提示", jsonResult.getInfo());
								} else {
									showAlertDialog("提示", jsonResult.getInfo());
								}
						    }
						} catch (JsonParseException | NullPointerException e) {
							// an empty body parses to null
							showAlertDialog("错误", "数据解析出错");
						}
					}
				 }, data);

			}
		});

		// Both areas are reset only after every spinner field has been assigned, because the
		// helpers touch all six spinners.
		initStartArea();
		initTargetArea();
	}

	/**
	 * Points each start spinner at its first entry; the target helper below does the same for the
	 * target spinners.
	 */
	private void initStartArea() {
		province_btn.setSelection(0);
		city_btn.setSelection(0);
		district_btn.setSelection(0);
	}

	private void initTargetArea() {
		t_province_btn.setSelection(0);
		t_city_btn.setSelection(0);
		t_district_btn.setSelection(0);
	}
}
