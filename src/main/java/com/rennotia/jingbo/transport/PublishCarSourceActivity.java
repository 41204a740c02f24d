/*
 * Screen for publishing a vehicle offer: it builds a form of SubmitModel rows, fills their
 * spinners, checks the entries and posts them to the server as JSON. onConentViewLoad creates the
 * rows, adapters and listeners, and onResume fetches plate numbers into carPlateList, which
 * carPlateAdapter displays. Two separate province, city and county cascades, one for the origin
 * and one for the destination, each keep their own city and county lists. The lists are refilled
 * in place, so their adapters only need notifyDataSetChanged. The publish button walks the rows in
 * list order, collects key-value pairs and sends them; on a success reply the screen closes once
 * the dialog is confirmed.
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

/**
 * The list fields are assigned once at declaration and only cleared and refilled afterwards,
 * because each ArrayAdapter was built over that same list instance and would stop tracking a
 * replaced one.
 */
public class PublishCarSourceActivity extends BaseActivity{
	private ArrayAdapter<String> carPlateAdapter;
	private List<String> carPlateList = new ArrayList<String>();
	private Spinner carPlateSpinner;
	private Spinner province_btn;
	private Spinner city_btn;
	private Spinner district_btn;
	private List<SCity> cityList = new ArrayList<SCity>();
	private List<String> countyList = new ArrayList<String>();
	private Spinner t_province_btn;
	private Spinner t_city_btn;
	private Spinner t_district_btn;
	private List<SCity> cityList2 = new ArrayList<SCity>();
	private List<String> countyList2 = new ArrayList<String>();
	/**
	 * Form rows in display order; set in onConentViewLoad and read by the publish handler through
	 * a local alias of the same object.
	 */
	private List<SubmitModel> list;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		HttpUtils.RequestData data = new HttpUtils.RequestData();
		data.uri = ServerAddress.HOST + "carInfoQuery/findusercarplates.shtml";
		startHttpTask(new HttpTask.TaskResultListener() {
			@Override
			public void result(HttpUtils.ResposneBundle b) {
				String str = b.getContent();
				// Response looks like ["plate1","plate2"]: strip brackets and quotes
				if(str.length() > 2){
					// For ["A1","B2"] the brackets are removed, the split yields "A1" and "B2"
					// with their quotes, and each item loses its first and last character.
					String[] platesArray = str.substring(1, str.length()-1).split(",");
					// Clearing happens only after the length check, so a body of two characters or
					// fewer, such as [], keeps the previous plates.
					carPlateList.clear();
					for(String s : platesArray){
						carPlateList.add(s.substring(1, s.length() - 1));
					}
					// This relies on carPlateAdapter, which onConentViewLoad creates, already
					// existing when the reply arrives.
					carPlateAdapter.notifyDataSetChanged();
				}
			}
		}, data);
	}
	
	@Override
	protected void onConentViewLoad(ViewGroup container){
		initLayoutMode(VIEW_MODE.NO_FOOTER);
		initLayoutMode(VIEW_MODE.HEADER_WITH_TITLE);
		initLayoutMode(VIEW_MODE.HEADER_WITH_SEARCH);
		initLayoutMode(VIEW_MODE.HEADER_WITH_BACK);
		setTitle("发布车源");
		// The header's search button is relabelled and used as the publish button.
		search_btn.setText("发布");
		inflater.inflate(R.layout.activity_publish_cars, container);
		final CustSubmitListView listView = (CustSubmitListView)findViewById(R.id.list_view);
		// The order of the adds below is both the form order and the order in which the publish
		// loop checks fields and stops at the first failure.
		final List<SubmitModel> list = this.list = new ArrayList<SubmitModel>();
		final SubmitModel carFprovince = new SubmitModel("始发省：","carFprovince", "", "", "select");
		list.add(carFprovince);
		final SubmitModel carFcity = new SubmitModel("始发市：","carFcity","","","select");
		list.add(carFcity);
		final SubmitModel carFcounty = new SubmitModel("始发县区：","carFcounty","","",true,"select");
		list.add(carFcounty);
		final SubmitModel carTprovince = new SubmitModel("目的省：","carTprovince","","","select");
		list.add(carTprovince);
		final SubmitModel carTcity = new SubmitModel("目的市：","carTcity","","","select");
		list.add(carTcity);
		final SubmitModel carTcounty = new SubmitModel("目的县区：","carTcounty","","",true,"select");
		list.add(carTcounty);
		final SubmitModel carPlate = new SubmitModel("车牌号：","carPlate","","","select");
		list.add(carPlate);
		final SubmitModel carDriveType = new SubmitModel("行驶类型：", "carDriveType", "","","select");
		list.add(carDriveType);
		final SubmitModel carSrcType = new SubmitModel("车源类型：","carSrcType","","",true,"select");
		list.add(carSrcType);
		SubmitModel carTime = new SubmitModel("发车时间：", "carTime", "", "格式  2015-1-16","date");
		list.add(carTime);
		SubmitModel carComment = new SubmitModel("说明：", "carComment", "","",true);
		list.add(carComment);
		SimpleSubmitAdapter submitAdpater = new SimpleSubmitAdapter(list, R.layout.simple_submit_item,inflater);
		listView.setAdapter(submitAdpater);
		final Spinner carDriveTypeSpinner = (Spinner)listView.getContentView().findViewWithTag(carDriveType);
		ArrayAdapter<CharSequence> driveTypeArray = ArrayAdapter.createFromResource(
		        this, R.array.drive_type, android.R.layout.simple_spinner_item);
		carDriveTypeSpinner.setAdapter(driveTypeArray);
		carDriveTypeSpinner.setSelection(0);
		carDriveTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Spinner positions start at 0 but the submitted code starts at 1: the first
				// drive_type entry submits 1, the second submits 2. This number replaces the item
				// text when the form is sent.
				carDriveType.setSubmitValue(position + 1);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
			
		});
		final Spinner carSrcTypeSpinner = (Spinner)listView.getContentView().findViewWithTag(carSrcType);
		ArrayAdapter<CharSequence> carSrcTypeArray = ArrayAdapter.createFromResource(
		        this, R.array.car_type, android.R.layout.simple_spinner_item);
		carSrcTypeSpinner.setAdapter(carSrcTypeArray);
		carSrcTypeSpinner.setSelection(0);
		carSrcTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Same 1-based mapping for the car_type entries.
				carSrcType.setSubmitValue(position + 1);
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
			
		});
		carPlateSpinner = (Spinner)listView.getContentView().findViewWithTag(carPlate);
		// Backed by carPlateList, which stays empty until the onResume request returns.
		carPlateAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, carPlateList);
		carPlateSpinner.setAdapter(carPlateAdapter);
		province_btn = (Spinner)listView.getContentView().findViewWithTag(carFprovince);
		city_btn = (Spinner)listView.getContentView().findViewWithTag(carFcity);
		district_btn = (Spinner)listView.getContentView().findViewWithTag(carFcounty);
		// The listeners look provinces up by position in a fresh loadProvice() call, so each call
		// must return the same provinces in the same order as this adapter.
		final ArrayAdapter<SProvince> adapter = new ArrayAdapter<SProvince>(this, android.R.layout.simple_spinner_item, loadProvice());  
		province_btn.setAdapter(adapter);
		// The city and county adapters wrap cityList and countyList, which the listeners below
		// refill in place.
		final ArrayAdapter<SCity>  adapter2 = new ArrayAdapter<SCity>(this, android.R.layout.simple_spinner_item, cityList);
		city_btn.setAdapter(adapter2);
		final ArrayAdapter<String> adapter3 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, countyList);
		district_btn.setAdapter(adapter3);
		province_btn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				SProvince p= loadProvice().get(position);  
		        if(p != null && p.cityList != null){
		            // Counties are cleared together with the cities because they belonged to the
		            // old province. They refill for the city the city spinner now shows, which
		            // fires no selection when it keeps its position.
		            countyList.clear();
		            cityList.clear();
		            cityList.addAll(p.cityList);
		            adapter3.notifyDataSetChanged();
		            adapter2.notifyDataSetChanged();
		            // The city spinner's old position is clamped into the new list. With position
		            // 5 and three cities, min(5, 2) gives index 2; with nothing selected, min(-1,
		            // 2) is -1 and max(0, -1) gives 0.
		            SCity c= adapter2.getItem(Math.max(0, Math.min(city_btn.getSelectedItemPosition(), cityList.size() - 1)));
		            if(c != null && c.areaList != null){
		                countyList.addAll(c.areaList);
		                adapter3.notifyDataSetChanged();
		            }
		        } 
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
			
		});
		city_btn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// The city comes from adapter2, which holds the list the origin province listener
				// filled. A city with a null areaList leaves the previous counties on screen.
				SCity c= adapter2.getItem(position);  
		        if(c != null && c.areaList != null){
		            countyList.clear();  
		            countyList.addAll(c.areaList);  
		            adapter3.notifyDataSetChanged();  
		        }   
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
			
		});
		// The destination cascade mirrors the origin one with its own lists and adapters, so
		// changing one end of the route never alters the other.
		t_province_btn = (Spinner)listView.getContentView().findViewWithTag(carTprovince);
		t_city_btn = (Spinner)listView.getContentView().findViewWithTag(carTcity);
		t_district_btn = (Spinner)listView.getContentView().findViewWithTag(carTcounty);
		final ArrayAdapter<SProvince> t_adapter = new ArrayAdapter<SProvince>(this, android.R.layout.simple_spinner_item, loadProvice());  
		t_province_btn.setAdapter(t_adapter);
		final ArrayAdapter<SCity>  t_adapter2 = new ArrayAdapter<SCity>(this, android.R.layout.simple_spinner_item, cityList2);
		t_city_btn.setAdapter(t_adapter2);
		final ArrayAdapter<String> t_adapter3 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, countyList2);
		t_district_btn.setAdapter(t_adapter3);
		t_province_btn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				SProvince p= loadProvice().get(position);  
		        if(p != null && p.cityList != null){
		            countyList2.clear();
		            cityList2.clear();
		            cityList2.addAll(p.cityList);
		            t_adapter3.notifyDataSetChanged();
		            t_adapter2.notifyDataSetChanged();
		            // Same clamping as the origin cascade, applied to cityList2 and t_city_btn.
		            SCity c= t_adapter2.getItem(Math.max(0, Math.min(t_city_btn.getSelectedItemPosition(), cityList2.size() - 1)));
		            if(c != null && c.areaList != null){
		                countyList2.addAll(c.areaList);
		                t_adapter3.notifyDataSetChanged();
		            }
		        } 
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
			
		});
		t_city_btn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Reads from t_adapter2 so the county list follows the destination cities only.
				SCity c= t_adapter2.getItem(position);  
		        if(c != null && c.areaList != null){
		            countyList2.clear();  
		            countyList2.addAll(c.areaList);  
		            t_adapter3.notifyDataSetChanged();  
		        }   
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
			
		});
		search_btn.setOnClickListener(new View.OnClickListener() {
			@SuppressWarnings("unchecked")
			@Override
			public void onClick(View v) {
				Map<String, Object> submitData = new HashMap<String, Object>();
				String text = null;
				Object value = null;
				boolean submitEnable = true;
				// text and value carry across iterations and are reset only after a value is
				// stored. The loop stops at the first invalid field, so only one alert is shown.
				for(SubmitModel model : list){
					if(TextUtils.equals(model.getType(), "edit")){
						// The row type decides which widget class is cast to, so the type of each
						// SubmitModel must match the widget built for its row.
						EditText widget = (EditText)listView.getContentView().findViewWithTag(model);
						text = widget.getText().toString();
						value = text;
					}
					else if(TextUtils.equals(model.getType(), "select")){
						Spinner widget = (Spinner)listView.getContentView().findViewWithTag(model);
						Object selected = widget.getSelectedItem();
						// With nothing selected, text stays null and the field counts as empty below.
						if(selected != null){
							value = text = selected.toString();
						}
					}
					else if(TextUtils.equals(model.getType(), "date")){
						MyDatePicker widget = (MyDatePicker)listView.getContentView().findViewWithTag(model);
						// Date rows send the picker's text as shown; no format check is made here.
						value = text = widget.getText().toString();
					}
					if(!TextUtils.isEmpty(text)){
						if(TextUtils.equals("int", model.jsonType)){
							try{
								// For "12" this stores 12 as the submit value; for "12a" it
								// throws, shows the must-be-a-number alert and ends the loop
								// without sending.
								int num = Integer.valueOf(text);
								model.setSubmitValue(num);
							}
							catch(Exception e){
								showAlertDialog("提示",model.getLabel() + "必须为数字");
								submitEnable = false;
								break;
							}
						}
						String key = model.getKey();
						// A submit value, such as a spinner's 1-based code or a parsed int,
						// replaces the display text under the row's key.
						if(model.getSubmitValue() != null){
							value = model.getSubmitValue();
						}
						submitData.put(key, value);
						value = text = null;
					}
					else if(!model.isNullable()){
						showAlertDialog("提示",model.getLabel() + "不能为空");
						submitEnable = false;
						break;
					}
				}
				if(submitEnable){
					// The body is built from a HashMap, so the order of keys in the JSON is not
					// fixed.
					JSONObject job = new JSONObject(submitData);
					HttpUtils.RequestData data = new HttpUtils.RequestData();
					data.uri = ServerAddress.HOST + "carSourceInfo/addCarSourceInfo.shtml";
					data.jsonStr = job.toString();
					startHttpTask(new HttpTask.TaskResultListener() {
						@Override
						public void result(HttpUtils.ResposneBundle b) {
							try{
								String str = b.getContent();
								// If the word exception appears anywhere in the body, everything
								// after its first occurrence is shown as the error, and no JSON
								// parsing is tried. For example, "...exception: timeout" shows ":
								// timeout".
								int idx = str.indexOf("exception");
								if(idx >= 0){
									str = str.substring(idx + "exception".length(), str.length());
									showAlertDialog("错误", str);
								}
								else{
									Gson gson = new Gson();
									// TypeToken keeps the generic JsonResult<Goods> type, which a
									// plain class literal would lose.
									Type type = new TypeToken<JsonResult<Goods>>(){}.getType();
									// A body that is not JSON, or an empty one, is caught below. A
									// successful parse relies on isSuccess() and getInfo().
									JsonResult<Goods> jsonResult = gson.fromJson(b.getContent(), type);
									if(jsonResult.isSuccess()){
										// The screen closes only when the dialog's button is
										// pressed, so the server's message is seen first.
										DialogInterface.OnClickListener event = new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												finish();
											}
										};
										showAlertDialog("提示", jsonResult.getInfo(), event, "确定");
									}
									else{
										showAlertDialog("提示", jsonResult.getInfo());
									}
								}
							}
							catch(JsonParseException | NullPointerException e){
								// Both kinds of failure share one generic alert, so the raw reply
								// is not shown in this case.
								showAlertDialog("错误", "数据解析出错");
							}
						}
					}, data);
				}
			}
		});
	}
}
