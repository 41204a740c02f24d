/*
 * Builds and submits a vehicle registration form, shown as a list of SubmitModel rows whose model
 * objects are also the tags used to find each row's widget. onConentViewLoad creates the rows and
 * wires the spinners: a province, city and county cascade for the start and the destination, the
 * car type, the transport type and the company. onResume reloads the company list into the shared
 * logisticsCompanyList behind the company spinner each time the activity resumes. The save button
 * walks the rows in order, checks and converts each value into a map, adds compId from the chosen
 * company, and posts the map as JSON.
 */
package com.rennotia.jingbo.transport;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.rennotia.jingbo.transport.adapter.LogisticsCompanyAdapter;
import com.rennotia.jingbo.transport.adapter.SimpleSubmitAdapter;
import com.rennotia.jingbo.transport.model.Goods;
import com.rennotia.jingbo.transport.model.JsonResult;
import com.rennotia.jingbo.transport.model.SCity;
import com.rennotia.jingbo.transport.model.SProvince;
import com.rennotia.jingbo.transport.model.SubmitModel;
import com.rennotia.jingbo.transport.model.UserInfo;
import com.rennotia.jingbo.transport.network.HttpTask;
import com.rennotia.jingbo.transport.network.HttpUtils;
import com.rennotia.jingbo.transport.network.ServerAddress;
import com.rennotia.jingbo.transport.view.CustSubmitListView;
import com.rennotia.jingbo.transport.view.MyDatePicker;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class AddNewCarActivity extends BaseActivity{
	
	/**
	 * Holds the activity only through a WeakReference, so a queued message does not keep a
	 * finished activity reachable; get() returns null once it has been collected.
	 */
	static class MyHandler extends Handler
	{
		WeakReference<Activity> mActivityReference;
		
		MyHandler(Activity activity)
		{
			mActivityReference = new WeakReference<Activity>(activity);
		}

		@Override
		public void handleMessage(Message msg)
		{
			Activity activity = mActivityReference.get();
		}
	}
	
	/**
	 * Form rows in display order; the save loop visits them in this order and stops at the first
	 * row that fails, so only that row's alert is shown.
	 */
	private List<SubmitModel> list;
	/**
	 * Each spinner is found in onConentViewLoad by using its row's SubmitModel as the view tag.
	 */
	private Spinner from_province_btn, from_city_btn, from_district_btn, to_province_btn, to_city_btn, to_district_btn, transType_btn,logisticsCompany_btn;
	private LogisticsCompanyAdapter logisticsCompanyAdapter;
	/**
	 * The city and county adapters are built over these lists, which the listeners clear and
	 * refill in place before calling notifyDataSetChanged.
	 */
	private List<SCity> fromCityList = new ArrayList<SCity>();
	private List<String> fromCountyList = new ArrayList<String>();
	private List<SCity> toCityList = new ArrayList<SCity>();
	private List<String> toCountyList = new ArrayList<String>();
	/**
	 * Filled with a blank entry followed by two types; the selected index, not the text, is what
	 * gets submitted.
	 */
	private List<String> transTypeList = new ArrayList<String>();
	/**
	 * After each load, index 0 holds an empty UserInfo placeholder and the server rows follow it.
	 */
	private List<UserInfo> logisticsCompanyList = new ArrayList<UserInfo>();
	/**
	 * Kept as fields so the spinner listeners can set their submit values, which the save loop
	 * then sends in place of the shown text.
	 */
	private SubmitModel compName = null;
	private SubmitModel transType = null;
	/**
	 * Its id becomes compId in the save request.
	 */
	private UserInfo selectedLogisticsCompany = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Sent to the member list endpoint each time the activity resumes, with the parameter
		// values passed exactly as written.
		Map<String, String> map = new HashMap<String, String>();
		map.put("page", "0");
		map.put("limit", "0");
		map.put("memtype", "4");
		
		HttpUtils.RequestData data = new HttpUtils.RequestData();
		data.uri = ServerAddress.HOST + "member/getmemlist.shtml";
		data.body = HttpUtils.generateBody(map);
		
		startHttpTask(new HttpTask.TaskResultListener()
		{
			@Override
			public void result(HttpUtils.ResposneBundle b)
			{
				
				// The body is parsed as a JsonResult whose rows are UserInfo.
				String str = b.getContent();
				
				try
				{
					Gson gson = new Gson();
					// The anonymous TypeToken subclass captures the full generic type, so Gson
					// builds UserInfo rows rather than plain maps.
					Type type = new TypeToken<JsonResult<UserInfo>>()
					{
					}.getType();
					JsonResult<UserInfo> jsonResult = gson.fromJson(str, type);
					if (jsonResult.isSuccess())
					{
						// Rebuilds the list rather than appending to it, so repeated resumes do
						// not duplicate entries; with three companies returned it holds four, and
						// the blank one is at position 0.
						logisticsCompanyList.clear();
						logisticsCompanyList.add(new UserInfo());
						logisticsCompanyList.addAll(jsonResult.getRows());
						// The adapter is the one created in onConentViewLoad over this same list.
						logisticsCompanyAdapter.notifyDataSetChanged();
					} else
					{
						showAlertDialog("提示", jsonResult.getInfo());
					}
				} catch (JsonParseException | NullPointerException e)
				{
					// NullPointerException is caught together with parse errors because Gson
					// returns null for an empty body, and isSuccess() or addAll on null rows then
					// throws.
					e.printStackTrace();
					showAlertDialog("错误", "数据解析出错");
				}
				
			}
		}, data);
	}
	
	@Override
	protected void onConentViewLoad(ViewGroup parent)
	{
		initLayoutMode(VIEW_MODE.NO_FOOTER);
		initLayoutMode(VIEW_MODE.HEADER_WITH_TITLE);
		initLayoutMode(VIEW_MODE.HEADER_WITH_SEARCH);
		initLayoutMode(VIEW_MODE.HEADER_WITH_BACK);
		setTitle("发布车辆");
		// The header's search button is relabelled here and used as the save button below.
		search_btn.setText("保存");
		inflater.inflate(R.layout.activity_new_car, parent);
		final CustSubmitListView listView = (CustSubmitListView) findViewById(R.id.list_view);




		list = new ArrayList<SubmitModel>();
		// Arguments are label, key, a starting value and hint text; an optional trailing type such
		// as select or date picks which widget branch the save loop reads.
		SubmitModel carPlate = new SubmitModel("车牌号：", "carPlate", "", "");
		list.add(carPlate);
		list.add(new SubmitModel("车主姓名：", "carOwner", "", ""));
		list.add(new SubmitModel("车主电话：", "carOwnerTel", "", ""));
		list.add(new SubmitModel("身份证号：", "carOwnerNo", "", ""));
		list.add(new SubmitModel("车辆识别码：", "carNo", "", ""));

		list.add(new SubmitModel("年审日期 ：", "carVerifyDate", "", "格式  2015-1-16","date"));

		SubmitModel carFprovince = new SubmitModel("始发省：", "carFprovince","", "","select");
		list.add(carFprovince);
		SubmitModel carFcity = new SubmitModel("始发市：", "carFcity", "", "","select");
		list.add(carFcity);
		SubmitModel carFcounty = new SubmitModel("始发县区：", "carFcounty", "", "",true,"select");

		list.add(carFcounty);

		SubmitModel carTprovince = new SubmitModel("目的省：", "carTprovince", "", "","select");
		list.add(carTprovince);
		SubmitModel carTcity = new SubmitModel("目的市：", "carTcity", "", "","select");
		list.add(carTcity);
		SubmitModel carTcounty = new SubmitModel("目的县区：", "carTcounty", "", "",true,"select");
		list.add(carTcounty);

		SubmitModel carType = new SubmitModel("车辆类型：", "carType", "", "","select");
		list.add(carType);
		SubmitModel carLength = new SubmitModel("车辆长度：", "carLength", "", "单位 米");
		// With jsonType float, saving parses the text with Float.valueOf and sends the number, so
		// "4.2" is sent as 4.2 and "abc" stops the save with a must-be-number alert.
		carLength.jsonType = "float";
		list.add(carLength);
		SubmitModel carWidth = new SubmitModel("车辆宽度：", "carWidth", "", "单位 米",true);
		carWidth.jsonType = "float";
		list.add(carWidth);
		SubmitModel carHeight = new SubmitModel("车辆高度：", "carHeight", "", "单位 米",true);
		carHeight.jsonType = "float";
		list.add(carHeight);
		SubmitModel carWeight = new SubmitModel("车辆载重 ：", "carWeight", "", "单位 吨",true);
		carWeight.jsonType = "float";
		list.add(carWeight);
		list.add(new SubmitModel("随车联系电话：", "carTelNo", "", ""));
		list.add(new SubmitModel("驾驶员：", "driverName", "", ""));
		transType = new SubmitModel("运输类型：", "transType", "", "","select");
		list.add(transType);
		compName = new SubmitModel("挂靠公司名称：", "compName", "", "","select");
		list.add(compName);


		// The tag lookups that follow rely on the widgets this adapter builds for each row inside
		// the list's content view.
		SimpleSubmitAdapter submitAdpater = new SimpleSubmitAdapter(list,R.layout.simple_submit_item,inflater);

		listView.setAdapter(submitAdpater);

		//车辆类型
		Spinner carTypeSpinner = (Spinner)listView.getContentView().findViewWithTag(carType);
		// Choices come from the wanted_type array resource; since this row sets no submit value,
		// the selected item's text is sent as carType.
		ArrayAdapter<CharSequence> carTypeArray = ArrayAdapter.createFromResource(this, R.array.wanted_type,
				android.R.layout.simple_spinner_item);
		carTypeSpinner.setAdapter(carTypeArray);



		//始发地址
		from_province_btn = (Spinner)listView.getContentView().findViewWithTag(carFprovince);
		// The start cascade uses its own three adapters and lists, so changes here never touch the
		// destination spinners.
		from_city_btn = (Spinner)listView.getContentView().findViewWithTag(carFcity);
		from_district_btn = (Spinner)listView.getContentView().findViewWithTag(carFcounty);

		// The listener below calls loadProvice() again and indexes it by position, so it relies on
		// each call returning provinces in the same order.
		final ArrayAdapter<SProvince> fromProvinceAdapter = new ArrayAdapter<SProvince>(this,android.R.layout.simple_spinner_item,loadProvice());
		from_province_btn.setAdapter(fromProvinceAdapter);
		final ArrayAdapter<SCity> fromCityAdapter = new ArrayAdapter<SCity>(this,android.R.layout.simple_spinner_item,fromCityList);
		from_city_btn.setAdapter(fromCityAdapter);
		final ArrayAdapter<String> fromCountyAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,fromCountyList);
		from_district_btn.setAdapter(fromCountyAdapter);
		from_province_btn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				SProvince p = loadProvice().get(position);
				if(p != null && p.cityList != null){
					// The counties are cleared when the province changes so counties from the
					// previous province do not remain. They are refilled for the city the city
					// spinner now shows, which fires no selection when it keeps its position. If
					// p.cityList is null, both lists keep their old contents.
					fromCountyList.clear();
					fromCityList.clear();
					fromCityList.addAll(p.cityList);
					fromCountyAdapter.notifyDataSetChanged();
					fromCityAdapter.notifyDataSetChanged();
					// Clamps the city spinner's old position into the new list: a former position
					// 7 in a province with 3 cities gives min(7, 2) = 2, and a position of -1
					// gives 0.
					SCity c = fromCityAdapter.getItem(Math.max(0, Math.min(from_city_btn.getSelectedItemPosition(), fromCityList.size() - 1)));
					if(c != null && c.areaList != null){
						fromCountyList.addAll(c.areaList);
						fromCountyAdapter.notifyDataSetChanged();
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		// Picking a city replaces the counties; a city with a null areaList leaves the previous
		// counties in place.
		from_city_btn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				SCity c = fromCityAdapter.getItem(position);
				if(c != null && c.areaList != null){
					fromCountyList.clear();
					fromCountyList.addAll(c.areaList);
					fromCountyAdapter.notifyDataSetChanged();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});



		//目标地址
		to_province_btn = (Spinner)listView.getContentView().findViewWithTag(carTprovince);
		// Mirrors the start cascade, using the to* lists and adapters.
		to_city_btn = (Spinner)listView.getContentView().findViewWithTag(carTcity);
		to_district_btn = (Spinner)listView.getContentView().findViewWithTag(carTcounty);

		final ArrayAdapter<SProvince> toProvinceAdapter = new ArrayAdapter<SProvince>(this,android.R.layout.simple_spinner_item,loadProvice());
		to_province_btn.setAdapter(toProvinceAdapter);
		final ArrayAdapter<SCity> toCityAdapter = new ArrayAdapter<SCity>(this,android.R.layout.simple_spinner_item,toCityList);
		to_city_btn.setAdapter(toCityAdapter);
		final ArrayAdapter<String> toCountyAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,toCountyList);
		to_district_btn.setAdapter(toCountyAdapter);
		to_province_btn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				SProvince p = loadProvice().get(position);
				if(p != null && p.cityList != null){
					toCountyList.clear();
					toCityList.clear();
					toCityList.addAll(p.cityList);
					toCountyAdapter.notifyDataSetChanged();
					toCityAdapter.notifyDataSetChanged();
					// Same clamp as in the start cascade: an old position larger than the new city
					// list falls back to its last index.
					SCity c = toCityAdapter.getItem(Math.max(0, Math.min(to_city_btn.getSelectedItemPosition(), toCityList.size() - 1)));
					if(c != null && c.areaList != null){
						toCountyList.addAll(c.areaList);
						toCountyAdapter.notifyDataSetChanged();
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		// Picking a destination city replaces the destination counties only when that city has an
		// areaList.
		to_city_btn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				SCity c = toCityAdapter.getItem(position);
				if(c != null && c.areaList != null){
					toCountyList.clear();
					toCountyList.addAll(c.areaList);
					toCountyAdapter.notifyDataSetChanged();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});


		// The blank first entry has empty text, so saving with it selected is handled like an
		// empty field.
		transType_btn =  (Spinner)listView.getContentView().findViewWithTag(transType);
		//运输类型
		transTypeList.add("");
		// A selected index of 2 is sent as transType 2, because the save loop prefers a row's
		// submit value over its text.
		transTypeList.add("普货");
		transTypeList.add("危化品");
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.trans_type_item,transTypeList);
		transType_btn.setAdapter(adapter);
		transType_btn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				transType.setSubmitValue(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
				
			}
		});		
		
		logisticsCompany_btn = (Spinner)listView.getContentView().findViewWithTag(compName);
		// Shares logisticsCompanyList with the onResume request, which fills it and notifies this
		// adapter.
		logisticsCompanyAdapter = new LogisticsCompanyAdapter(logisticsCompanyList, R.layout.logistics_company_item, inflater);
		logisticsCompany_btn.setAdapter(logisticsCompanyAdapter);
		logisticsCompany_btn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				// Stores the chosen UserInfo for compId and sends its userRealName as compName;
				// position 0 selects the empty placeholder.
				if(logisticsCompanyList.size() > 0)
				{
					selectedLogisticsCompany = logisticsCompanyList.get(position);
					compName.setSubmitValue(selectedLogisticsCompany.userRealName);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
				
			}
		});

		search_btn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Keyed by each row's key; after the loop it is turned into the JSON request body.
				final Map<String, Object> submitData = new HashMap<String, Object>();
				String text = null;
				Object value = null;
				boolean submitEnable=true;
				// Each row's value is read from its widget, found by using the row model as the
				// tag, according to the row type.
				for (SubmitModel model:list){
					if (TextUtils.equals(model.getType(), "edit")){
						EditText widget = (EditText)listView.getContentView().findViewWithTag(model);
						// value and text both start as the widget text. A typed value or a submit
						// value set earlier may replace value before it is stored.
						value=text=widget.getText().toString();
					}else if (TextUtils.equals(model.getType(), "select")){
						// getSelectedItem() is null when the adapter is empty, leaving text null
						// so the row is treated as empty.
						Spinner widget = (Spinner)listView.getContentView().findViewWithTag(model);
						Object selected = widget.getSelectedItem();
						if(selected != null){
							value=text=selected.toString();
						}
					}else if (TextUtils.equals(model.getType(), "date")){
						MyDatePicker widget = (MyDatePicker)listView.getContentView().findViewWithTag(model);
						value=text=widget.getText().toString();
					}
				    // Only non-empty rows are stored; an empty row is skipped when nullable and
				    // otherwise stops the save.
				    if(!TextUtils.isEmpty(text)){
						// Integer.valueOf rejects text such as "12.5", which ends the loop with a
						// must-be-number alert.
						if(TextUtils.equals("int", model.jsonType)){
							try{
								int num = Integer.valueOf(text);
								model.setSubmitValue(num);
							}catch (Exception e){
								showAlertDialog("提示", model.getLabel()+"必须为数字");
								submitEnable=false;
								break;
							}
						} else if(TextUtils.equals("float", model.jsonType)){
								try{
									float num = Float.valueOf(text);
									model.setSubmitValue(num);
								}catch (Exception e){
									showAlertDialog("提示", model.getLabel()+"必须为数字");
									submitEnable=false;
									break;
								}
						}
						// A submit value replaces the text when one is set: the parsed number, the
						// transport type index or the company name.
						String key=model.getKey();
						if(model.getSubmitValue()!=null){
							value=model.getSubmitValue();
						}
						submitData.put(key,value);
						// These are reset only after a store. For an empty field, text is already
						// empty or null, so nothing from an earlier field is carried forward.
						value=null;
						text=null;
					}else if(!model.isNullable()){
						showAlertDialog("提示", model.getLabel()+"不能为空");
						submitEnable=false;
						break;
					}

				}
				// Still true only when the loop finished without a break, so every required row
				// had text and every number parsed.
				if(submitEnable){
					// Added after the loop because the company id is not one of the form rows.
					submitData.put("compId",selectedLogisticsCompany.id);
					// JSONObject built from the map keeps numeric submit values as numbers and
					// strings as strings.
					JSONObject job = new JSONObject(submitData);
					HttpUtils.RequestData data = new HttpUtils.RequestData();
					data.uri = ServerAddress.HOST + "carInfo/addCarInfo.shtml";
					// Sent as a JSON string, unlike the member list request, which sends a
					// generated body.
					data.jsonStr = job.toString();
					Log.e("添加车辆", data.jsonStr);
					startHttpTask(new HttpTask.TaskResultListener()
					{
						@Override
						public void result(HttpUtils.ResposneBundle b)
						{
							String str = b.getContent();
							// If "exception" appears anywhere in the reply, the text after its
							// first occurrence is shown: "...exception: bad date" shows ": bad
							// date".
							int exceptionIndex = str.indexOf("exception");
							if (exceptionIndex >= 0) {
								str = str.substring("exception".length() + exceptionIndex, str.length());
								showAlertDialog("错误", str);
							}else {
								try
								{
									Gson gson = new Gson();
									Log.e("result", b.getContent());
									// The reply is parsed as JsonResult<Goods>; only its success
									// flag and info message are used.
									Type type = new TypeToken<JsonResult<Goods>>()
									{
									}.getType();
									// As in the member list request, a body that is not JSON or is
									// empty ends in the parse error below.
									JsonResult<Goods> jsonResult = gson.fromJson(b.getContent(), type);
									Log.e("jsonResult", jsonResult.toString());
									if (jsonResult.isSuccess())
									{
										showAlertDialog("提示", jsonResult.getInfo());
									} else
									{
										showAlertDialog("提示", jsonResult.getInfo());
									}
								} catch (JsonParseException | NullPointerException e)
								{
									// Logged and reported with the same parse error alert as the
									// member list request.
									e.printStackTrace();
									showAlertDialog("错误", "数据解析出错");
								}
							}
						}
					}, data);}
				
			}
		});
	}
	
	
}
