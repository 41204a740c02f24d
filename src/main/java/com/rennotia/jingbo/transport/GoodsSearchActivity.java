/*
 * Search form for goods listings, with cascading origin and destination province, city and
 * district spinners, plus goods type, wanted vehicle type, goods name and two dates. Choosing a
 * province refills that side's cities and the districts of the city shown, and choosing a city
 * refills its districts. Each spinner reads from a list that is changed in place and then
 * announced with notifyDataSetChanged. On search, only filled-in fields go into a Bundle under
 * request keys (cgf… for origin, cgt… for destination), which is returned as the activity result
 * with code 1 before the screen closes.
 */
package com.rennotia.jingbo.transport;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.rennotia.jingbo.transport.model.SCity;
import com.rennotia.jingbo.transport.model.SProvince;
import com.rennotia.jingbo.transport.view.MyDatePicker;

import java.util.ArrayList;
import java.util.List;

public class GoodsSearchActivity extends BaseActivity {

	private Spinner from_province_btn;
	private Spinner from_city_btn;
	private Spinner from_district_btn;
	private Spinner to_province_btn;
	private Spinner to_city_btn;
	private Spinner to_district_btn;

	/**
	 * Backing list of the origin city adapter. It is cleared and refilled on each province choice
	 * but never replaced, so the ArrayAdapter keeps showing it.
	 */
	private List<SCity> fromCityList = new ArrayList<SCity>();
	/**
	 * District names for the origin city shown, changed in place like the city list.
	 */
	private List<String> fromDistrictList = new ArrayList<String>();

	/**
	 * Destination counterparts of the two origin lists, handled the same way.
	 */
	private List<SCity> toCityList = new ArrayList<SCity>();
	private List<String> toDistrictList = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onConentViewLoad(ViewGroup container) {
		initLayoutMode(VIEW_MODE.NO_FOOTER);
		initLayoutMode(VIEW_MODE.HEADER_WITH_TITLE);
		initLayoutMode(VIEW_MODE.HEADER_WITH_BACK);
		back_btn.setText("返回");
		setTitle("货源查询");
		inflater.inflate(R.layout.activity_goods_search, container);
		// The clear buttons move every spinner on one side back to its first entry rather than
		// emptying it.
		Button clear_start_btn = (Button) findViewById(R.id.clear_start_btn);
		Button clear_target_btn = (Button) findViewById(R.id.clear_target_btn);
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

		from_province_btn = (Spinner) findViewById(R.id.from_province_btn);
		from_city_btn = (Spinner) findViewById(R.id.from_city_btn);
		from_district_btn = (Spinner) findViewById(R.id.from_district_btn);
		// loadProvice() is called here and again inside the listener, so a spinner position maps
		// to the right province only if it returns the same order each time.
		final ArrayAdapter<SProvince> fromProvinceAdapter = new ArrayAdapter<SProvince>(this,
				android.R.layout.simple_dropdown_item_1line, loadProvice());
		from_province_btn.setAdapter(fromProvinceAdapter);
		final ArrayAdapter<SCity> fromCityAdapter = new ArrayAdapter<SCity>(this,
				android.R.layout.simple_dropdown_item_1line, fromCityList);
		from_city_btn.setAdapter(fromCityAdapter);
		final ArrayAdapter<String> fromDistrictAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_dropdown_item_1line, fromDistrictList);
		from_district_btn.setAdapter(fromDistrictAdapter);
		from_province_btn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				SProvince p = loadProvice().get(position);
				if (p != null && p.cityList != null) {
					// Districts belong to the old city, so they are cleared together with the city
					// list before the new province's cities are shown. They are refilled here for the
					// city the city spinner now shows, as a kept position fires no city event.
					fromDistrictList.clear();
					fromCityList.clear();
					fromCityList.addAll(p.cityList);
					// The old city position is clamped into the new list: position 5 in a
					// three-city province gives min(5, 2) = 2, and -1 when nothing is selected
					// gives max(0, -1) = 0.
					SCity c = fromCityAdapter.getItem(Math.max(0, Math.min(from_city_btn.getSelectedItemPosition(), fromCityList.size() - 1)));
					if (c != null && c.areaList != null) {
						fromDistrictList.addAll(c.areaList);
					}
					fromDistrictAdapter.notifyDataSetChanged();
					fromCityAdapter.notifyDataSetChanged();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		from_city_btn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// A city whose area list is null leaves the previous districts in place.
				SCity c = fromCityAdapter.getItem(position);
				if (c != null && c.areaList != null) {
					fromDistrictList.clear();
					fromDistrictList.addAll(c.areaList);
					fromDistrictAdapter.notifyDataSetChanged();
				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		to_province_btn = (Spinner) findViewById(R.id.to_province_btn);
		to_city_btn = (Spinner) findViewById(R.id.to_city_btn);
		to_district_btn = (Spinner) findViewById(R.id.to_district_btn);
		final ArrayAdapter<SProvince> toProvinceAdapter = new ArrayAdapter<SProvince>(this,
				android.R.layout.simple_dropdown_item_1line, loadProvice());
		to_province_btn.setAdapter(toProvinceAdapter);
		final ArrayAdapter<SCity> toCityAdapter = new ArrayAdapter<SCity>(this,
				android.R.layout.simple_dropdown_item_1line, toCityList);
		to_city_btn.setAdapter(toCityAdapter);
		final ArrayAdapter<String> toDistrictAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_dropdown_item_1line, toDistrictList);
		to_district_btn.setAdapter(toDistrictAdapter);
		to_province_btn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Looked up by position in a fresh loadProvice() result, as on the origin side.
				SProvince p = loadProvice().get(position);
				// Same rules as the origin side: a null city list changes nothing, and districts
				// are cleared with the cities and refilled for the city now shown.
				if (p != null && p.cityList != null) {
					toDistrictList.clear();
					toCityList.clear();
					toCityList.addAll(p.cityList);
					// Same clamping as the origin side; for example position 4 in a two-city
					// province gives min(4, 1) = 1.
					SCity c = toCityAdapter.getItem(Math.max(0, Math.min(to_city_btn.getSelectedItemPosition(), toCityList.size() - 1)));
					if (c != null && c.areaList != null) {
						toDistrictList.addAll(c.areaList);
					}
					toDistrictAdapter.notifyDataSetChanged();
					toCityAdapter.notifyDataSetChanged();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		to_city_btn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// As on the origin side, a city with a null area list keeps the old districts.
				SCity c = toCityAdapter.getItem(position);
				if (c != null && c.areaList != null) {
					toDistrictList.clear();
					toDistrictList.addAll(c.areaList);
					toDistrictAdapter.notifyDataSetChanged();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		final Spinner goods_type_value_edit = (Spinner) findViewById(R.id.goods_type_value_edit);
		final EditText goods_name_value_edit = (EditText) findViewById(R.id.goods_name_value_edit);

		final MyDatePicker publish_date_value_edit = (MyDatePicker) findViewById(R.id.publish_date_value_edit);
		final MyDatePicker start_date_value_edit = (MyDatePicker) findViewById(R.id.start_date_value_edit);
		final Spinner want_car_type_value_edit = (Spinner) findViewById(R.id.want_car_type_value_edit);

		Button goods_search_btn = (Button) findViewById(R.id.goods_search_btn);
		goods_search_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// This Intent is never started; it only carries the filters back as the result.
				Intent in = new Intent(GoodsSearchActivity.this, GoodsTabHostActivity.class);
				Bundle searchBundle = new Bundle();
				// cgtrademode 1:找货源 2：货源竞价
				SProvince province = (SProvince) from_province_btn.getSelectedItem();
				// Provinces and cities are checked by their toString text but stored by name, so
				// an entry that shows empty text adds no filter.
				if (province != null && !TextUtils.equals("", province.toString())) {
					searchBundle.putString("cgfprovince", province.name);
				}
				SCity city = (SCity) from_city_btn.getSelectedItem();
				if (city != null && !TextUtils.equals("", city.toString())) {
					searchBundle.putString("cgfcity", city.name);
				}

				// District spinners hold plain strings, so the selected item is checked and stored
				// as it is.
				String country = (String) from_district_btn.getSelectedItem();
				if (country != null && !TextUtils.equals("", country)) {
					searchBundle.putString("cgfcountry", country);
				}
				province = (SProvince) to_province_btn.getSelectedItem();
				if (province != null && !TextUtils.equals("", province.toString())) {
					searchBundle.putString("cgtprovince", province.name);
				}
				city = (SCity) to_city_btn.getSelectedItem();
				if (city != null && !TextUtils.equals("", city.toString())) {
					searchBundle.putString("cgtcity", city.name);
				}

				country = (String) to_district_btn.getSelectedItem();
				if (country != null && !TextUtils.equals("", country)) {
					searchBundle.putString("cgtcountry", country);
				}
				// Both type spinners are read on every search, but their text is stored only when
				// it is non-empty, like the text fields below.
				String goodsType = goods_type_value_edit.getSelectedItem().toString();
				String wantType = want_car_type_value_edit.getSelectedItem().toString();
				String name = goods_name_value_edit.getText().toString();
				String publishDate = publish_date_value_edit.getText().toString();
				String startDate = start_date_value_edit.getText().toString();
				// Empty fields are left out entirely, so they add no filter to the request.
				if (!TextUtils.isEmpty(startDate)) {
					searchBundle.putString("cgdate", startDate);
				}
				if (!TextUtils.isEmpty(publishDate)) {
					searchBundle.putString("cgpubtime", publishDate);
				}
				if (!TextUtils.isEmpty(name)) {
					searchBundle.putString("cgname", name);
				}
				if (!TextUtils.isEmpty(wantType)) {
					searchBundle.putString("cgcartype", wantType);
				}
				if (!TextUtils.isEmpty(goodsType)) {
					searchBundle.putString("cgtype", goodsType);
				}
				in.putExtras(searchBundle);
				// Result code 1 with the filters as extras; the screen closes right after, so the
				// caller sees them through its activity result.
				GoodsSearchActivity.this.setResult(1, in);
				GoodsSearchActivity.this.finish();
			}
		});

		// Both sides start at their first entries; once the province spinners report that
		// selection, their listeners fill the city and district lists.
		initStartArea();
		initTargetArea();
	}

	/**
	 * Resets the origin side; a province change then runs the province listener, which refills
	 * cities and districts for the first province.
	 */
	private void initStartArea() {
		from_province_btn.setSelection(0);
		from_city_btn.setSelection(0);
		from_district_btn.setSelection(0);
	}

	/**
	 * Destination counterpart of initStartArea, resetting the three destination spinners to their
	 * first entries.
	 */
	private void initTargetArea() {
		to_province_btn.setSelection(0);
		to_city_btn.setSelection(0);
		to_district_btn.setSelection(0);
	}

	@Override
	protected void onContentViewReLoad(ViewGroup container) {
		super.onContentViewReLoad(container);
	}
}
