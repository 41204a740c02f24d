/*
 * Builds a screen for editing an existing goods listing that arrives as a serialized Goods extra.
 * Each field is a SubmitModel row shown by a custom list view, and each row's widget is found
 * again by using that model as its view tag. The spinners are filled with resource arrays and set
 * to the listing's stored values. The origin and the destination each have a province, city and
 * county spinner, whose listeners refill shared backing lists so that each level follows the one
 * above it. Pressing the header button walks the models in list order, checks empty and numeric
 * input, and posts the collected values as JSON to an update endpoint, then reports the server's
 * reply in a dialog.
 */
package com.rennotia.jingbo.transport;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.rennotia.jingbo.transport.adapter.SimpleSubmitAdapter;
import com.rennotia.jingbo.transport.model.Goods;
import com.rennotia.jingbo.transport.model.JsonResult;
import com.rennotia.jingbo.transport.model.SCity;
import com.rennotia.jingbo.transport.model.SProvince;
import com.rennotia.jingbo.transport.model.SubmitModel;
import com.rennotia.jingbo.transport.network.HttpTask;
import com.rennotia.jingbo.transport.network.HttpUtils;
import com.rennotia.jingbo.transport.network.ServerAddress;
import com.rennotia.jingbo.transport.view.CustSubmitListView;
import com.rennotia.jingbo.transport.view.MyDatePicker;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 编辑货源
 */
public class MyGoodsEditorActivity extends BaseActivity {
	/**
	 * The listing's type spinner; its position plus one is the type code that gets submitted.
	 */
	private Spinner type_btn;  //货源类型
	private String[] goodsType;
	private Spinner carType_btn;//期望车辆类型
	private String[] carTypeList;
	private Spinner tradeType_btn;//计价方式
	
	private Spinner from_province_btn;
	private Spinner from_city_btn;
	private Spinner from_district_btn;
	private Spinner to_province_btn;
	private Spinner to_city_btn;
	private Spinner to_district_btn;
	/**
	 * Holds the province data loaded once during setup; the origin and destination province
	 * adapters both wrap this same list.
	 */
	private List<SProvince> provinceList = null;
	/**
	 * The four city and county lists below are changed in place and never replaced, because the
	 * adapters hold these exact list objects and only see changes through notifyDataSetChanged.
	 */
	private List<SCity> fromCityList = new ArrayList<>();          //起始市
	private List<String> fromCountyList = new ArrayList<>();      //起始县/区
	private List<SCity> toCityList = new ArrayList<>();           //目地市
	private List<String> toCountyList = new ArrayList<>();      //目地县/区
	private ArrayAdapter<SProvince> fromProvinceAdapter = null;
	private ArrayAdapter<SProvince> toProvinceAdapter = null;
	private ArrayAdapter<SCity> fromCityAdapter = null;
	private ArrayAdapter<SCity> toCityAdapter = null;
	private ArrayAdapter<String> fromCountyAdapter = null;
	private ArrayAdapter<String> toCountyAdapter = null;
	
	/**
	 * These location models are the view tags used to find the six address spinners inside the
	 * list view.
	 */
	private SubmitModel goodsFprovince = null;
	private SubmitModel goodsFcity = null;
	private SubmitModel goodsFcounty = null;
	private SubmitModel goodsTprovince = null;
	private SubmitModel goodsTcity = null;
	private SubmitModel goodsTcounty = null;
	private List<String> transTypeList = new ArrayList<>();
	
	
	
	/**
	 * The rows in display order; the save handler walks them in this same order, so the first
	 * empty or invalid field it meets stops validation.
	 */
	private List<SubmitModel> list;
	private SubmitModel cgType = null;
	private SubmitModel carType = null;
	private SubmitModel tradeType = null;
	private SubmitModel tradeMode = null;
	
	/**
	 * Sets up the editor from the Goods extra: edit rows start with the listing's values, and
	 * select rows get their positions after their adapters are attached. The header search button
	 * is reused as the save button.
	 */
	@Override
	protected void onConentViewLoad(ViewGroup conentLayout) {
		initLayoutMode(VIEW_MODE.HEADER_WITH_TITLE);
		initLayoutMode(VIEW_MODE.HEADER_WITH_BACK);
		initLayoutMode(VIEW_MODE.HEADER_WITH_SEARCH);
		initLayoutMode(VIEW_MODE.NO_FOOTER);
		// The whole form depends on this extra; every text field and spinner choice is read from
		// it, and the save handler reads its cgID.
		final Goods goods = (Goods)getIntent().getSerializableExtra("goods");
		inflater.inflate(R.layout.activity_my_goods_editor, conentLayout);
		setTitle("编辑货源");
		search_btn.setText("保存");
		final CustSubmitListView listView = (CustSubmitListView)findViewById(R.id.list_view);
		
		list = new ArrayList<>();
		list.add(new SubmitModel("货物名称：", "cgName", goods.cgName, "", false, "edit", false));
		cgType = new SubmitModel("货源类型：", "cgType", "", "", false, "select", false);
		list.add(cgType);
		
		tradeType = new SubmitModel("计价方式", "cgTradeType", "", "", false, "select", false);
		list.add(tradeType);
		
		SubmitModel md = new SubmitModel("货物重量：", "cgWeight", goods.cgWeight + "", "单位 吨", true, "edit", false);
		md.jsonType = "float";
		list.add(md);
		md = new SubmitModel("货物体积：", "cgVolume", goods.cgVolume + "", "单位 方", true, "edit", false);
		md.jsonType = "float";
		list.add(md);
		
		md = new SubmitModel("货源详细地址：", "cgAddr", goods.cgAddr, "", true, "edit", false);
		list.add(md);
		
		md = new SubmitModel("发货截止日期：", "cgDate", goods.cgDate, "格式  2015-1-16", false, "date", false);
		list.add(md);
		
		goodsFprovince = new SubmitModel("始发省：", "cgFprovince", "", "", false, "select", false);
		list.add(goodsFprovince);
		
		goodsFcity = new SubmitModel("始发市：", "cgFcity", "", "", false, "select", false);
		list.add(goodsFcity);
		
		goodsFcounty = new SubmitModel("始发县区：", "cgFcountry", "", "", true, "select", false);
		list.add(goodsFcounty);
		
		goodsTprovince = new SubmitModel("目的省：", "cgTprovince", "", "", false, "select", false);
		list.add(goodsTprovince);
		
		goodsTcity = new SubmitModel("目的市：", "cgTcity", "", "", false, "select", false);
		list.add(goodsTcity);
		
		goodsTcounty = new SubmitModel("目的县区：", "cgTcountry", "", "", true, "select", false);
		list.add(goodsTcounty);
		
		carType = new SubmitModel("期望车辆类型：", "cgCarType", "", "", true, "select", false);
		list.add(carType);
        
        md = new SubmitModel("车辆长度：", "cgCarLength", goods.cgCarLength + "", "单位 米", true, "edit", false);
		md.jsonType = "float";
		list.add(md);
		
		md = new SubmitModel("运输费用：", "cgTransCost", goods.cgTransCost + "", "单位 元", false, "edit", false);
		md.jsonType = "float";
		list.add(md);
		
		md = new SubmitModel("联系人：", "cgLinkMan", goods.cgLinkMan, "", false, "edit", false);
		list.add(md);
		
		md = new SubmitModel("联系电话：", "cgPhone", goods.cgPhone, "", false, "edit", false);
		list.add(md);
		
		final SubmitModel cgTradeMode = new SubmitModel("交易模式：", "cgTradeMode", "", "", false, "select", false);
		// Trade mode starts with code 1 so it has a value before its spinner listener has run.
		cgTradeMode.setSubmitValue(1);
		list.add(cgTradeMode);
		
		md = new SubmitModel("注意事项：", "cgMatters", goods.cgMatters, "", true, "edit", false);
		list.add(md);
		
		md = new SubmitModel("备注说明：", "cgComment", goods.cgComment, "", true, "edit", false);
		list.add(md);
		// The adapter must be attached before any findViewWithTag call below, since the widgets
		// are only found through the rows it creates.
		SimpleSubmitAdapter submitAdpater = new SimpleSubmitAdapter(list, R.layout.simple_submit_item, inflater);
		listView.setAdapter(submitAdpater);
		
		// Finding the widget by tag depends on each row's widget having been tagged with its
		// SubmitModel instance.
		type_btn = (Spinner)listView.getContentView().findViewWithTag(cgType);
		
		ArrayAdapter<CharSequence> goodsTypeArray = ArrayAdapter.createFromResource(
        		this, R.array.goods_type, android.R.layout.simple_spinner_item);  
        type_btn.setAdapter(goodsTypeArray); 
		goodsType = getResources().getStringArray(R.array.goods_type);
		// A stored type of "1" selects position 0, and any other value, including null, selects
		// position 1.
		type_btn.setSelection(TextUtils.equals(goods.cgType, "1") ? 0 : 1, true);
		
		tradeType_btn = (Spinner)listView.getContentView().findViewWithTag(tradeType);
		final ArrayAdapter tradeTypeArray = ArrayAdapter.createFromResource(
        		this, R.array.trade_type, android.R.layout.simple_spinner_item);  
        tradeType_btn.setAdapter(tradeTypeArray);
        // Maps the shown label to a numeric code. A label that matches neither case leaves the
        // model's submit value as it was.
        tradeType_btn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				String value = (String)tradeTypeArray.getItem(position);
				if(TextUtils.equals(value, "按重量计价")) {
					tradeType.setSubmitValue(1);
				}
				else if(TextUtils.equals(value, "按体积计价")) {
					tradeType.setSubmitValue(2);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}

		});
        // Stored trade type codes start at 1 while spinner positions start at 0.
        tradeType_btn.setSelection(goods.cgTradeType - 1, true);
        

        // The wanted car type is matched by its text against the wanted_type array. Text that is
        // not in the array selects position 0.
        carType_btn = (Spinner)listView.getContentView().findViewWithTag(carType);
        ArrayAdapter<CharSequence> wanteTypeArray = ArrayAdapter.createFromResource(
        		this, R.array.wanted_type, android.R.layout.simple_spinner_item);  
		carType_btn.setAdapter(wanteTypeArray);
		String[] wantedType = getResources().getStringArray(R.array.wanted_type);
		carType_btn.setSelection(getPositionFromArray(wantedType, goods.cgCarType), true);
  
        final Spinner cgTradeModeSpinner = (Spinner)listView.getContentView().findViewWithTag(cgTradeMode);
		final ArrayAdapter tradeModeArray = ArrayAdapter.createFromResource(
        		this, R.array.trade_mode, android.R.layout.simple_spinner_item);  
		cgTradeModeSpinner.setAdapter(tradeModeArray);
		// "竞价货源" maps to 2 and "分包货源" to 3. Every other label maps to 1, so the model always holds
		// some code.
		cgTradeModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				String value = (String)tradeModeArray.getItem(position);
				if(TextUtils.equals(value, "竞价货源")) {
					cgTradeMode.setSubmitValue(2);
				}
				else if(TextUtils.equals(value, "分包货源")) {
					cgTradeMode.setSubmitValue(3);
				}
				else {
					cgTradeMode.setSubmitValue(1);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
		// As with the trade type, codes start at 1. A stored mode of 3 selects position 2.
		cgTradeModeSpinner.setSelection(goods.cgTradeMode - 1, true);
		
		provinceList = loadProvice();
		from_province_btn = (Spinner)listView.getContentView().findViewWithTag(goodsFprovince);
		from_city_btn = (Spinner)listView.getContentView().findViewWithTag(goodsFcity);
		from_district_btn = (Spinner)listView.getContentView().findViewWithTag(goodsFcounty);
		
		fromProvinceAdapter = new ArrayAdapter<SProvince>(this,
                android.R.layout.simple_spinner_item, provinceList);
		from_province_btn.setAdapter(fromProvinceAdapter);
		
		fromCityAdapter = new ArrayAdapter<SCity>(this,
                android.R.layout.simple_spinner_item, fromCityList);
		from_city_btn.setAdapter(fromCityAdapter);

		fromCountyAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, fromCountyList);
		from_district_btn.setAdapter(fromCountyAdapter);
		
		// Handles the origin province: it puts the province's cities in the list, selects the
		// listing's city, and then fills the counties for the city that is shown.
		from_province_btn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The province is taken by position from the list that loadProvice returns here,
				// not from the provinceList field.
				SProvince p = loadProvice().get(position);
				if(p != null && p.cityList != null) {
					// Counties are cleared before the cities are refilled so the old province's
					// counties do not stay visible; they are filled again below for the city shown.
					fromCountyList.clear();
					fromCityList.clear();
					fromCityList.addAll(p.cityList);
					fromCountyAdapter.notifyDataSetChanged();
					fromCityAdapter.notifyDataSetChanged();
					// Selects the listing's origin city if this province has it; otherwise the
					// first city is selected.
					from_city_btn.setSelection(getCityPosition(fromCityList, goods.cgFcity), true);
					// A city kept at the same position fires no city event, so the counties of the
					// city now shown are filled here as the city listener does.
					SCity c = fromCityAdapter.getItem(Math.max(0, Math.min(from_city_btn.getSelectedItemPosition(), fromCityList.size() - 1)));
					if(c != null && c.areaList != null) {
						fromCountyList.addAll(c.areaList);
						fromCountyAdapter.notifyDataSetChanged();
						from_district_btn.setSelection(getDistrictPosition(fromCountyList, goods.cgFcountry), true);
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
			
		});
		
		// Handles a change of origin city on its own: it swaps in that city's counties and selects
		// the listing's county, or the first county if that one is not found.
		from_city_btn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				SCity c = fromCityAdapter.getItem(position);
				if(c != null && c.areaList != null) {
					fromCountyList.clear();
					fromCountyList.addAll(c.areaList);
					fromCountyAdapter.notifyDataSetChanged();
					from_district_btn.setSelection(getDistrictPosition(fromCountyList, goods.cgFcountry), true);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
			
		});
		
		// Set only after both listeners are attached, so that the selection event can run the
		// province, city and county chain.
		from_province_btn.setSelection(getProvincePosition(provinceList, goods.cgFprovince), true);
		
		
		to_province_btn = (Spinner)listView.getContentView().findViewWithTag(goodsTprovince);
		to_city_btn = (Spinner)listView.getContentView().findViewWithTag(goodsTcity);
		to_district_btn = (Spinner)listView.getContentView().findViewWithTag(goodsTcounty);
		
		toProvinceAdapter = new ArrayAdapter<SProvince>(this,
                android.R.layout.simple_spinner_item, provinceList);
		to_province_btn.setAdapter(toProvinceAdapter);
		
		toCityAdapter = new ArrayAdapter<SCity>(this,
                android.R.layout.simple_spinner_item, toCityList);
		to_city_btn.setAdapter(toCityAdapter);

		toCountyAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, toCountyList);
		to_district_btn.setAdapter(toCountyAdapter);
		
		// Works the same way as the origin province listener, but this one reads from the
		// provinceList field and writes to the destination lists and spinners.
		to_province_btn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				SProvince p = provinceList.get(position);
				if(p != null && p.cityList != null) {
					toCountyList.clear();
					toCityList.clear();
					toCityList.addAll(p.cityList);
					toCountyAdapter.notifyDataSetChanged();
					toCityAdapter.notifyDataSetChanged();
					to_city_btn.setSelection(getCityPosition(toCityList, goods.cgTcity), true);
					SCity c = toCityAdapter.getItem(Math.max(0, Math.min(to_city_btn.getSelectedItemPosition(), toCityList.size() - 1)));
					if(c != null && c.areaList != null) {
						toCountyList.addAll(c.areaList);
						toCountyAdapter.notifyDataSetChanged();
						to_district_btn.setSelection(getDistrictPosition(toCountyList, goods.cgTcountry), true);
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
			
		});
		
		// This is the destination version of the origin city listener, and it matches counties
		// against cgTcountry.
		to_city_btn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				SCity c = toCityAdapter.getItem(position);
				if(c != null && c.areaList != null) {
					toCountyList.clear();
					toCountyList.addAll(c.areaList);
					toCountyAdapter.notifyDataSetChanged();
					to_district_btn.setSelection(getDistrictPosition(toCountyList, goods.cgTcountry), true);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
			
		});
		
		// As with the origin, the selection is made after the listeners are in place so that the
		// destination cities and counties get filled.
		to_province_btn.setSelection(getProvincePosition(provinceList, goods.cgTprovince), true);
		
		search_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Map<String, Object> submitData = new HashMap<String, Object>();
				// Uses the same mapping as at load time but in reverse: position 0 gives "1" and
				// position 1 gives "2".
				cgType.setSubmitValue(String.valueOf(type_btn.getSelectedItemPosition() + 1));
				String text = null;
				Object value = null;
				boolean submitEnable = true;
				// Reads each row's text according to its widget kind. If the text is non-empty,
				// the value is stored under the model's key. If it is empty, the row is accepted
				// only when the model is nullable.
				for(SubmitModel model : list) {
					if(TextUtils.equals(model.getType(), "edit")) {
						EditText widget = (EditText)listView.getContentView().findViewWithTag(model);
						text = widget.getText().toString();
						value = text;
					}
					else if(TextUtils.equals(model.getType(), "select")) {
						Spinner widget = (Spinner)listView.getContentView().findViewWithTag(model);
						// A spinner with no items returns null here, so text keeps its earlier
						// value, which is null after the reset below or an empty string left by a
						// skipped nullable row.
						Object selected =  widget.getSelectedItem();
						if(selected != null) {
							text = selected.toString();
							value = text;
						}
					}
					else if(TextUtils.equals(model.getType(), "date")) {
						MyDatePicker widget = (MyDatePicker)listView.getContentView().findViewWithTag(model);
						text = widget.getText().toString();
						value = text;
					}
					// Numeric rows are parsed before they are stored. For example, "12.5" in a
					// float row becomes the Float 12.5, while "abc" shows the "必须为数字" alert and
					// stops the loop.
					if(!TextUtils.isEmpty(text)){
						/**对数字类型做检测**/
						if(TextUtils.equals("int", model.jsonType)) {
                             try {
     							 Integer num = Integer.valueOf(text);
     							 model.setSubmitValue(num);
                             }
                             catch(Exception e) {
                            	 showAlertDialog("提示",  model.getLabel() + "必须为数字");
                            	 submitEnable = false;
                            	 break;
                             }
						}
						else if(TextUtils.equals("float", model.jsonType)) {
							try {
								Float num = Float.valueOf(text);
								model.setSubmitValue(num);
							}
							catch(Exception e) {
								showAlertDialog("提示",  model.getLabel() + "必须为数字");
								submitEnable = false;
								break;
							}
						}
					    String key = model.getKey();
					    // A model that holds a submit value sends it, such as a trade code or a
					    // parsed number. Otherwise the shown text is sent, which for the location
					    // spinners is the chosen item's toString.
					    Object submitValue = (model.getSubmitValue() != null ? model.getSubmitValue() : value);
					    submitData.put(key, submitValue);
					    // Reset so the next model starts clean: a select with no chosen item
					    // leaves text null and lands in the empty check instead of reusing the
					    // previous field's text.
					    text = null;
					    value = null;
					}
					else {
						// The first required row that is empty shows a "不能为空" alert and stops, and
						// submitEnable blocks the request.
						if(!model.isNullable()) {
							showAlertDialog("提示",  model.getLabel() + "不能为空");
							submitEnable = false;
							break;
						}
					}
				}
				
				if(submitEnable) {
					// The listing's identifier is added after the loop, so it goes with every
					// request whatever the rows contain.
					submitData.put("cgID", goods.cgID);
					// JSONObject turns the map into a JSON object whose members are the field
					// keys.
					JSONObject job = new JSONObject(submitData);
					HttpUtils.RequestData data = new HttpUtils.RequestData();
					data.uri = ServerAddress.HOST + "cargo/updateCargo.shtml";
					data.jsonStr = job.toString();
					startHttpTask(new HttpTask.TaskResultListener() {
						@Override
						public void result(HttpUtils.ResposneBundle b) {
							try {
								String str = b.getContent();
								// Any reply that contains "exception" is treated as an error, and
								// only the text after the word is shown. For example,
								// "xxexception: bad" shows ": bad".
								int idx = str.indexOf("exception");
								if(idx >= 0) {
									str =  str.substring("exception".length() + idx, str.length());
									showAlertDialog("错误", str);
								}
								else {
									Gson gson = new Gson();
									Type type = new TypeToken<JsonResult<Goods>>() {}.getType();
	                                // Only replies without that marker are parsed as
	                                // JsonResult<Goods>. The success flag decides which dialog is
	                                // shown.
	                                JsonResult<Goods> jsonResult = gson.fromJson(b.getContent(), type);
	                                if(jsonResult.isSuccess()) {
	    								DialogInterface.OnClickListener event = new DialogInterface.OnClickListener() {
	    									@Override
	    									public void onClick(DialogInterface dialog, int which) {
	    										finish();
	    									}
	    								};
	    								// On success the dialog's confirm button closes the
	    								// activity, so the editor stays open until the user
	    								// accepts the message.
	    								showAlertDialog("提示", jsonResult.getInfo(), event, "确定");
	    							}
	    							else {
	    								showAlertDialog("提示", jsonResult.getInfo());
	    							}
								}
                                
							}
							catch(JsonParseException | NullPointerException e) {
								showAlertDialog("错误", "数据解析出错");
							}
						}
					}, data);
				}
			}
		});
    }
	
	/**
	 * Returns the index of the first array entry that equals type, using the null-aware
	 * TextUtils.equals. When nothing matches it returns 0, so the spinner falls back to its first
	 * entry.
	 */
	private int getPositionFromArray(String [] array, String type) {
		for(int i = 0; i < array.length; i++) {
			if(TextUtils.equals(array[i], type)) {
				return i;
			}
		}
		return 0;
	}
	
	/**
	 * Finds the first province whose name equals provinceName by scanning the list in order. It
	 * returns 0 when none matches, and also for an empty list.
	 */
	private int getProvincePosition(List<SProvince> province_list, String provinceName) {
		for(int i = 0; i < province_list.size(); i++) {
			SProvince province = province_list.get(i);
			if(TextUtils.equals(province.name, provinceName)) {
				return i;
			}
		}
		return 0;
	}
	
	/**
	 * Works like the province lookup but on city names. An unknown or null city name gives 0,
	 * which selects the first city of the province.
	 */
	private int getCityPosition(List<SCity> city_list, String cityName) {
		for(int i = 0; i < city_list.size(); i++) {
			SCity city = city_list.get(i);
			if(TextUtils.equals(city.name, cityName)) {
				return i;
			}
		}
		return 0;
	}
	
	/**
	 * Matches county strings directly. If the stored county is missing from the current city's
	 * list, the result is 0, the first county.
	 */
	private int getDistrictPosition(List<String> district_list, String districtName) {
		for(int i = 0; i < district_list.size(); i++) {
			String county = district_list.get(i);
			if(TextUtils.equals(county, districtName)) {
				return i;
			}
		}
		return 0;
	}
}
