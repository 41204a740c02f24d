/*
 * Builds a form for publishing a cargo listing (发布货源), checks it and posts it to the server as
 * JSON. onConentViewLoad describes each row as a SubmitModel in the list field and hands the list
 * to SimpleSubmitAdapter. It then finds each row's widget by using that row's model as the view
 * tag, so it can fill the spinners and attach listeners. Two province → city → district spinner
 * chains share their city and district lists with their adapters, so the listeners edit those
 * lists in place and then notify. On the header button click the rows are read in list order,
 * converted into a map and sent with startHttpTask; a successful reply finishes the activity from
 * its dialog.
 */
package com.rennotia.jingbo.transport;

import android.content.DialogInterface;
import android.os.Bundle;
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

public class PublishGoodsActivity extends BaseActivity {

	private Spinner from_province_btn;
	private Spinner from_city_btn;
	private Spinner from_district_btn;

	private Spinner to_province_btn;
	private Spinner to_city_btn;
	private Spinner to_district_btn;

	/**
	 * Rows in display and submission order; the click handler walks them in this order and stops
	 * at the first invalid one, so the earliest failing row is the one reported.
	 */
	private List<SubmitModel> list;
	/**
	 * These four lists are passed straight into ArrayAdapters, which keep the list reference, so
	 * clearing and refilling them changes what the city and district spinners show once
	 * notifyDataSetChanged runs.
	 */
	private List<SCity> fromCityList = new ArrayList<SCity>();
	private List<String> fromCountryList = new ArrayList<String>();

	private List<SCity> toCityList = new ArrayList<SCity>();
	private List<String> toCountryList = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
	}

	@Override
	protected void onConentViewLoad(ViewGroup container) {
		initLayoutMode(VIEW_MODE.NO_FOOTER);
		initLayoutMode(VIEW_MODE.HEADER_WITH_TITLE);
		initLayoutMode(VIEW_MODE.HEADER_WITH_SEARCH);
		initLayoutMode(VIEW_MODE.HEADER_WITH_BACK);
		  
		setTitle("发布货源");
		// The header search button is relabelled 发布 and becomes the submit button; its click
		// handler is set at the end of this method.
		search_btn.setText("发布");

		inflater.inflate(R.layout.activity_publish_goods, container);

		final CustSubmitListView listView = (CustSubmitListView) findViewById(R.id.list_view);
		list = new ArrayList<SubmitModel>();

		list.add(new SubmitModel("货物名称：", "cgName", "", ""));

		final SubmitModel cgType = new SubmitModel("货源类型：", "cgType", "", "","select");
		list.add(cgType);

		final SubmitModel cgTradeType = new SubmitModel("计价方式", "cgTradeType", "","","select");
		list.add(cgTradeType);

		final SubmitModel cgWeight = new SubmitModel("货物重量：", "cgWeight", "", "单位 吨");
		// jsonType "float" makes the click handler parse the text with Float.valueOf and submit
		// the number instead of the string, e.g. "12.5" becomes 12.5f; text that does not parse
		// stops submission with a 必须为数字 alert.
		cgWeight.jsonType = "float";
		list.add(cgWeight);

		final SubmitModel cgVolume = new SubmitModel("货物体积：", "cgVolume", "",
				"单位 方", true);
		cgVolume.jsonType = "float";
		list.add(cgVolume);

		list.add(new SubmitModel("货源详细地址：", "cgAddr", "", "",true));

		list.add(new SubmitModel("发货截止日期：", "cgDate", "", "格式  2015-1-16","date"));

		// 这里是选择输入
		final SubmitModel cgFprovince = new SubmitModel("始发省：", "cgFprovince","", "","select");
		list.add(cgFprovince);

		final SubmitModel cgFcity = new SubmitModel("始发市：", "cgFcity","", "","select");
		list.add(cgFcity);

		final SubmitModel cgFcountry = new SubmitModel("始发区县：", "cgFcountry","", "",true,"select");
		list.add(cgFcountry);

		final SubmitModel cgTprovince = new SubmitModel("目的省：", "cgTprovince","", "","select");
		list.add(cgTprovince);

		final SubmitModel cgTcity = new SubmitModel("目的市：", "cgTcity","", "","select");
		list.add(cgTcity);

		final SubmitModel cgTcountry = new SubmitModel("目的区县：", "cgTcountry","", "",true,"select");
		list.add(cgTcountry);

		final SubmitModel cgCarType = new SubmitModel("期望车辆类型：", "cgCarType","", "",true,"select");
		list.add(cgCarType);

		final SubmitModel cgCarLength = new SubmitModel("车辆长度：", "cgCarLength","", "单位 米",true);
		cgCarLength.jsonType = "float";
		list.add(cgCarLength);

		final SubmitModel cgTransCost = new SubmitModel("运输费用：", "cgTransCost", "","单位 元");
		cgTransCost.jsonType = "float";
		list.add(cgTransCost);


		list.add(new SubmitModel("联系人：", "cgLinkMan", "", ""));
		list.add(new SubmitModel("联系电话：", "cgPhone",  "", ""));
	
		final SubmitModel cgTradeMode =new SubmitModel("交易模式：", "cgTradeMode",  "", "","select");
		// Gives the trade mode a code before any selection event arrives; the listener below then
		// replaces it with 2, 3 or 1 according to the chosen label.
		cgTradeMode.setSubmitValue(1);
		list.add(cgTradeMode);

		list.add(new SubmitModel("注意事项：", "cgMatters",  "", "",true));
		list.add(new SubmitModel("备注说明：", "cgComment",  "", "",true));

		SimpleSubmitAdapter submitAdpater = new SimpleSubmitAdapter(list,R.layout.simple_submit_item, inflater);
		// The findViewWithTag lookups below rely on the content view already holding a widget
		// tagged with each model, so they must stay after setAdapter.
		listView.setAdapter(submitAdpater);

		{ // Set spinner
			// cgType gets no listener; its submitted value is set from the selected position only
			// when the submit button is clicked.
			final Spinner cgTypeSpinner = (Spinner) listView.getContentView()
					.findViewWithTag(cgType);
			ArrayAdapter<CharSequence> goodsTypeArray = ArrayAdapter
					.createFromResource(this, R.array.goods_type,
							android.R.layout.simple_spinner_item);
			cgTypeSpinner.setAdapter(goodsTypeArray);
		}

		{
			Spinner cgTradeTypeSpinner = (Spinner) listView.getContentView().findViewWithTag(cgTradeType);
			final ArrayAdapter tradeTypeArray = ArrayAdapter.createFromResource(this, R.array.trade_type,android.R.layout.simple_spinner_item);
			cgTradeTypeSpinner.setAdapter(tradeTypeArray);
			
			cgTradeTypeSpinner
					.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

						public void onItemSelected(AdapterView<?> parent,
								View view, int position, long id) {
							// 按重量计价 maps to 1 and 按体积计价 to 2; any other label leaves the row's
							// submit value as it was.
							String value = (String) tradeTypeArray.getItem(position);
							
							if(TextUtils.equals(value,"按重量计价" )){
								cgTradeType.setSubmitValue(1);
							}else if(TextUtils.equals(value,"按体积计价" )){
								cgTradeType.setSubmitValue(2);
							}
						}
						@Override
						public void onNothingSelected(
								AdapterView<?> parent) {
						}
					});
		}
		
		{ // Set spinner
			final Spinner cgCarTypeSpinner = (Spinner) listView
					.getContentView().findViewWithTag(cgCarType);
			ArrayAdapter<CharSequence> wanteTypeArray = ArrayAdapter
					.createFromResource(this, R.array.wanted_type,
							android.R.layout.simple_spinner_item);
			cgCarTypeSpinner.setAdapter(wanteTypeArray);
		}

		{
			Spinner cgTradeModeSpinner = (Spinner) listView.getContentView().findViewWithTag(cgTradeMode);
			final ArrayAdapter tradeModeArray = ArrayAdapter.createFromResource(this, R.array.trade_mode,android.R.layout.simple_spinner_item);
			cgTradeModeSpinner.setAdapter(tradeModeArray);
			
			cgTradeModeSpinner
					.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

						public void onItemSelected(AdapterView<?> parent,
								View view, int position, long id) {
							// 竞价货源 maps to 2, 分包货源 to 3 and every other label to 1, so this row
							// always carries a numeric code.
							String value = (String) tradeModeArray.getItem(position);
							
							if(TextUtils.equals(value,"竞价货源" )){
								cgTradeMode.setSubmitValue(2);
							}else if(TextUtils.equals(value,"分包货源" )){
								cgTradeMode.setSubmitValue(3);
							}else{
								cgTradeMode.setSubmitValue(1);
							}
						}
						@Override
						public void onNothingSelected(
								AdapterView<?> parent) {
						}
					});

		}

		{
			from_province_btn = (Spinner) listView.getContentView().findViewWithTag(cgFprovince);
			from_city_btn = (Spinner) listView.getContentView().findViewWithTag(cgFcity);
			from_district_btn = (Spinner) listView.getContentView().findViewWithTag(cgFcountry);

			// The province listeners look up the tapped province with loadProvice().get(position),
			// so loadProvice must return the same provinces in the same order each time it is
			// called.
			ArrayAdapter<SProvince> adapter = new ArrayAdapter<SProvince>(this, android.R.layout.simple_spinner_item,loadProvice());
			from_province_btn.setAdapter(adapter);
			
			final ArrayAdapter<SCity> adapter2 = new ArrayAdapter<SCity>(this, android.R.layout.simple_spinner_item, fromCityList);
			from_city_btn.setAdapter(adapter2);
			
			final ArrayAdapter<String> adapter3 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, fromCountryList);
			from_district_btn.setAdapter(adapter3);
			
			from_province_btn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						public void onItemSelected(AdapterView<?> parent,
								View view, int position, long id) {
							SProvince p = loadProvice().get(position);
							if (p != null && p.cityList != null) {
								// Districts are emptied so those of the previous province don't
								// stay listed. They are refilled here for the city the city spinner
								// now shows, as a kept position fires no city event.
								fromCountryList.clear();
								fromCityList.clear();
								fromCityList.addAll(p.cityList);
								// Clamps the city spinner's current position into the new city
								// list before reading it: position 5 with 3 cities becomes 2, and
								// -1 (no selection) becomes 0.
								SCity c = adapter2.getItem(Math.max(0, Math.min(from_city_btn.getSelectedItemPosition(), fromCityList.size() - 1)));
								if (c != null && c.areaList != null) {
									fromCountryList.addAll(c.areaList);
								}
								
								adapter3.notifyDataSetChanged();
								adapter2.notifyDataSetChanged();
							}
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {
						}
					});
			
			from_city_btn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						public void onItemSelected(AdapterView<?> parent,
								View view, int position, long id) {
							// Picking a city replaces the districts with that city's areaList; a
							// null city or null areaList keeps the districts already listed.
							SCity c = adapter2.getItem(position);
							if (c != null && c.areaList != null) {
								fromCountryList.clear();
								fromCountryList.addAll(c.areaList);
								
								adapter3.notifyDataSetChanged();
							}
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {
						}
					});
		}
		
		{
			to_province_btn = (Spinner) listView.getContentView().findViewWithTag(cgTprovince);
			to_city_btn = (Spinner) listView.getContentView().findViewWithTag(cgTcity);
			to_district_btn = (Spinner) listView.getContentView().findViewWithTag(cgTcountry);

			final ArrayAdapter<SProvince> t_adapter = new ArrayAdapter<SProvince>(this, android.R.layout.simple_spinner_item,loadProvice());
			to_province_btn.setAdapter(t_adapter);
			
			final ArrayAdapter<SCity> t_adapter2 = new ArrayAdapter<SCity>(this, android.R.layout.simple_spinner_item, toCityList);
			to_city_btn.setAdapter(t_adapter2);
			
			final ArrayAdapter<String> t_adapter3 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, toCountryList);
			to_district_btn.setAdapter(t_adapter3);
			
			// Same flow as the departure chain above, using the destination lists, adapters and
			// city spinner.
			to_province_btn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						public void onItemSelected(AdapterView<?> parent,
								View view, int position, long id) {
							SProvince p = loadProvice().get(position);
							if (p != null && p.cityList != null) {
								toCountryList.clear();
								toCityList.clear();
								toCityList.addAll(p.cityList);
								SCity c = t_adapter2.getItem(Math.max(0, Math.min(to_city_btn.getSelectedItemPosition(), toCityList.size() - 1)));
								if (c != null && c.areaList != null) {
									toCountryList.addAll(c.areaList);
								}
								
								t_adapter3.notifyDataSetChanged();
								t_adapter2.notifyDataSetChanged();
							}
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {
						}
					});

			to_city_btn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						public void onItemSelected(AdapterView<?> parent,
								View view, int position, long id) {
							SCity c = t_adapter2.getItem(position);
							if (c != null && c.areaList != null) {
								toCountryList.clear();
								toCountryList.addAll(c.areaList);
								
								t_adapter3.notifyDataSetChanged();
							}
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {
						}
					});

		}

		search_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Map<String, Object> submitData = new HashMap<String, Object>();
				// cgType is submitted as its 1-based position in text form, e.g. the third entry
				// gives "3". Because it is set as the submit value, the loop sends this code
				// instead of the label.
				cgType.setSubmitValue(String.valueOf(((Spinner) listView.getContentView().findViewWithTag(cgType)).getSelectedItemPosition() + 1));

				boolean submitEnable = true;
				// text and value live across iterations and are reset only after a row is added. This
				// keeps a select row with no selected item from reusing the previous row's value.
				String text = null;
				Object value = null;
				for (SubmitModel model : list) {
					// Each row is read according to its model type: edit and date rows give their
					// text, and select rows give the selected item's toString.
					if (TextUtils.equals(model.getType(), "edit")) {
						EditText widget = (EditText) listView.getContentView()
								.findViewWithTag(model);
						text = widget.getText().toString();
						value =text;
					} else if (TextUtils.equals(model.getType(), "select")) {
						Spinner widget = (Spinner) listView.getContentView()
								.findViewWithTag(model);
						Object selected = widget.getSelectedItem();
						if (selected != null)
						{
							text =selected.toString();
							value =text;
						}
					} else if (TextUtils.equals(model.getType(), "date")) {
						MyDatePicker widget = (MyDatePicker) listView
								.getContentView().findViewWithTag(model);
						text =widget.getText().toString();
						value =text;
					}

					// An empty row that may be empty is skipped and gets no key in the map; an
					// empty required row stops the loop with an alert naming its label.
					if (TextUtils.isEmpty(text)) { // Field should not be empty
						if (!model.isNullable()) {
							showAlertDialog("提示", model.getLabel() + "不能为空");
							submitEnable = false;
							break;
						}
					} else {// Field should be an number
						if (TextUtils.equals("int", model.jsonType)) {
							try {
								// Rows with jsonType "int" are parsed as whole numbers, e.g. "3"
								// becomes 3, while "3.5" fails and stops submission like the float
								// case.
								int num =Integer.valueOf(text);
								model.setSubmitValue(num);
							} catch (Exception e) {
								showAlertDialog("提示", model.getLabel() + "必须为数字");
								submitEnable = false;
								break;
							}
						} else if (TextUtils.equals("float", model.jsonType)) {
							try {
								float num = Float.valueOf(text);
								model.setSubmitValue(num);
							} catch (Exception e) {
								showAlertDialog("提示", model.getLabel() + "必须为数字");
								submitEnable = false;
								break;
							}
						}

						String key = model.getKey();
						// A submit value, when set, wins over the widget text. It can be a parsed
						// number, a code set by a spinner listener, or cgType's position.
						if (model.getSubmitValue() !=null)
						{
							value =model.getSubmitValue();
						}
						submitData.put(key, value);
						
						text=null;
						value=null;
					}
				}

				if (submitEnable) {
					// Keys are the model keys, and each value keeps its Java type (String, Integer
					// or Float). Key order follows the HashMap, not the list.
					JSONObject job = new JSONObject(submitData);
					HttpUtils.RequestData data = new HttpUtils.RequestData();
					// Requests cargo/addCargo.shtml under ServerAddress.HOST, carrying the JSON
					// text as jsonStr.
					data.uri = ServerAddress.HOST + "cargo/addCargo.shtml";
					data.jsonStr = job.toString();

					startHttpTask(new HttpTask.TaskResultListener() {
						@Override
						public void result(HttpUtils.ResposneBundle b) {
							try {
								String str=b.getContent();
								// Any reply containing "exception" is treated as an error message,
								// and the text after its first occurrence is shown: "x exception:
								// bad" shows ": bad".
								int idx =str.indexOf("exception");
								if(idx>=0){ //错误消息
									str =str.substring(idx+"exception".length(), str.length());
									showAlertDialog("错误",str);
								}else{
									Gson gson = new Gson();
									// TypeToken keeps the generic JsonResult<Goods> type for Gson.
									// Malformed JSON or an empty body ends in the handler below.
									Type type = new TypeToken<JsonResult<Goods>>() {
									}.getType();
									JsonResult<Goods> jsonResult = gson.fromJson(b
											.getContent(), type);
	
									// On success the dialog's 确定 button finishes the activity. On
									// failure the server's info is shown and the form stays open
									// for correction.
									if (jsonResult.isSuccess()) {
										DialogInterface.OnClickListener event =new DialogInterface.OnClickListener(){
											public void onClick(DialogInterface dialog,
													int which) {
												PublishGoodsActivity.this.finish();
											}
										};
										
										showAlertDialog("提示", jsonResult.getInfo(),event,"确定");
	
									} else {
										showAlertDialog("提示", jsonResult.getInfo());
									}
								}
							} catch (JsonParseException | NullPointerException ex) {
								// Covers JSON Gson cannot parse, and also a null body or null
								// result that reaches a method call.
								showAlertDialog("错误", "数据解析出错");
							}
						}
					}, data);

				}

			}
		});

	}

}
