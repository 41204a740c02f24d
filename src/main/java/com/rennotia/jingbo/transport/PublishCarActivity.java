/*
 * Builds and submits a form for publishing a car source, with departure and destination regions, a
 * plate, a drive type, a source type, a departure time and a note. onConentViewLoad fills the
 * field list, binds a spinner to each select row and links the province, city and county spinners
 * so that each one refills the next. onResume fetches the user's plates into the list behind the
 * plate spinner. The save button reads every row in list order, checks required and numeric
 * fields, and posts the collected map as JSON. On a successful reply the activity finishes once
 * the user confirms.
 */
package com.rennotia.jingbo.transport;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.rennotia.jingbo.transport.adapter.SimpleSubmitAdapter;
import com.rennotia.jingbo.transport.model.CarInfo;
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

public class PublishCarActivity extends BaseActivity {
	Spinner province_btn;
	Spinner city_btn;
	Spinner district_btn;
	
	/**
	 * Created in onConentViewLoad around carPlateList, so the plate request in onResume refreshes
	 * this adapter once its reply arrives.
	 */
	ArrayAdapter<String> carPlateAdapter;
	Spinner carPlateSpinner;
	/**
	 * Changed in place and never replaced, because carPlateAdapter holds this exact list instance.
	 */
	List<String> carPlateList=new ArrayList<String>();
	
	Spinner t_province_btn;
	Spinner t_city_btn;
	Spinner t_district_btn;
	
	/**
	 * Departure city and county lists backing adapter2 and adapter3; they are cleared and refilled
	 * in place so those adapters only need notifyDataSetChanged.
	 */
	List<SCity>cityList=new ArrayList<SCity>();
	List<String>countyList=new ArrayList<String>();
	/**
	 * The same pair for the destination spinners, backing t_adapter2 and t_adapter3.
	 */
	List<SCity>cityList2=new ArrayList<SCity>();
	List<String>countyList2=new ArrayList<String>();
	
	/**
	 * Row order sets both the display order and the check order on save; the first row that fails
	 * stops the submit.
	 */
	List<SubmitModel>list;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Asks for the first page with a limit of 100 plates.
		Map<String, String> map = new HashMap<String, String>();
		map.put("page", "1");
		map.put("limit", "100");
		
		HttpUtils.RequestData data = new HttpUtils.RequestData();
		data.uri = ServerAddress.HOST
				+ "carInfoQuery/findByUserIDList.shtml";
		data.body = HttpUtils.generateBody(map);
		Log.e("uri", data.uri);
		startHttpTask(new HttpTask.TaskResultListener() {

			@Override
			public void result(HttpUtils.ResposneBundle b) {
				Log.e("result", b.getContent());
				
				// the server reports errors as text following "exception"
				String str = b.getContent();
				int idx = str.indexOf("exception");
				if (idx >= 0) {
					// For example a body "...exception: timeout" shows ": timeout", the text after
					// the marker.
					str = str.substring(idx + "exception".length(), str.length());
					showAlertDialog("错误", str);
				} else {
					try {
						Gson gson=new Gson();
						Type type=new TypeToken<JsonResult<CarInfo>>(){}.getType();
						JsonResult<CarInfo> jsonResult=gson.fromJson(b.getContent(), type);
						if(jsonResult.isSuccess()){
							// Cleared before refilling, so repeated resumes replace the plates
							// instead of adding duplicates.
							carPlateList.clear();
							for (CarInfo m : jsonResult.getRows()) {							
								carPlateList.add(m.carPlate);
							}
							carPlateAdapter.notifyDataSetChanged();						
						}else{
							showAlertDialog("提示", jsonResult.getInfo());
						}
					} catch (JsonParseException | NullPointerException e) {
						showAlertDialog("错误", "数据解析出错");
					}
				}
			
			}

		}, data);
	}
	
	@Override
	protected void onConentViewLoad(ViewGroup container) {
		// Sets the layout modes: no footer, and a header with a title, a search button and a back
		// button.
		initLayoutMode(VIEW_MODE.NO_FOOTER);
		initLayoutMode(VIEW_MODE.HEADER_WITH_TITLE);
		initLayoutMode(VIEW_MODE.HEADER_WITH_SEARCH);
		initLayoutMode(VIEW_MODE.HEADER_WITH_BACK);
		
		setTitle("发布车源");
		// The header's search button is reused as the save button; its click handler is set at the
		// end of this method.
		search_btn.setText("保存");
		inflater.inflate(R.layout.publish_goods_page, container);
		
		CustSubmitListView listView = (CustSubmitListView) findViewById(R.id.listview);
		list = new ArrayList<SubmitModel>();
		
		// Select rows take the value of their spinner on save; rows built with an extra true
		// argument are allowed to be empty, as shown by isNullable in the save handler.
		SubmitModel carFprovince = new SubmitModel("始发省：", "carFprovince", "","","select");
		list.add(carFprovince);
		
		SubmitModel carFcity = new SubmitModel("始发市：", "carFcity", "","","select");
		list.add(carFcity);
		
		SubmitModel carFcounty = new SubmitModel("始发县区：", "carFcounty", "","",true,"select");
		list.add(carFcounty);
		
		SubmitModel carTprovince = new SubmitModel("目的省：", "carTprovince", "","","select");
		list.add(carTprovince);
		
		SubmitModel carTcity = new SubmitModel("目的市：", "carTcity", "","","select");
		list.add(carTcity);
		
		SubmitModel carTcounty = new SubmitModel("目的县区：", "carTcounty", "","",true,"select");
		list.add(carTcounty);
		
		SubmitModel carPlate = new SubmitModel("车牌号：", "carPlate", "","","select");
		list.add(carPlate);	

		SubmitModel carDriveType = new SubmitModel("行驶类型：", "carDriveType", "","","select");
		list.add(carDriveType);
		
		SubmitModel carSrcType = new SubmitModel("车源类型：", "carSrcType", "","",true,"select");
		list.add(carSrcType);
		
		// Date rows are read from a MyDatePicker; the hint shows the expected format.
		SubmitModel carTime = new SubmitModel("发车时间：", "carTime", "","格式  2015-1-16","date");
		list.add(carTime);
		
		SubmitModel carComment = new SubmitModel("说明：", "carComment", "","",true);
		list.add(carComment);
		
		SimpleSubmitAdapter submitAdpater = new SimpleSubmitAdapter(list,
				R.layout.simple_submit_item2,inflater);
		listView.setAdapter(submitAdpater);
		
		// Each widget is found by using its SubmitModel as the view tag, so this lookup needs the
		// adapter to have laid out the rows already.
		Spinner carDriveTypeSpinner = (Spinner) listView.getContentView().findViewWithTag(carDriveType);
		ArrayAdapter<CharSequence> driveTypeArray = ArrayAdapter.createFromResource(
		         this, R.array.drive_type, android.R.layout.simple_spinner_item);
		carDriveTypeSpinner.setAdapter(driveTypeArray);
		carDriveTypeSpinner.setSelection(0);
		carDriveTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {


			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Stores a 1-based code: picking the second entry sends 2. On save this code
				// replaces the displayed text, because a non-null submit value takes priority.
				carDriveType.setSubmitValue(position+1);			
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
			
		});
		
		
		Spinner carSrcTypeSpinner = (Spinner) listView.getContentView().findViewWithTag(carSrcType);
		ArrayAdapter<CharSequence> carSrcTypeArray = ArrayAdapter.createFromResource(
		         this, R.array.car_type, android.R.layout.simple_spinner_item);
		carSrcTypeSpinner.setAdapter(carSrcTypeArray);
		carSrcTypeSpinner.setSelection(0);
		carSrcTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {


			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Same 1-based mapping as the drive type: the first source type is sent as 1.
				carSrcType.setSubmitValue(position+1);			
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
			
		});
		
		carPlateSpinner = (Spinner) listView.getContentView().findViewWithTag(carPlate);
		// Backed by carPlateList, which is empty until the onResume request returns.
		carPlateAdapter=new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,carPlateList);
		carPlateSpinner.setAdapter(carPlateAdapter);
		
		province_btn = (Spinner) listView.getContentView().findViewWithTag(carFprovince);
		city_btn= (Spinner) listView.getContentView().findViewWithTag(carFcity);
		district_btn = (Spinner) listView.getContentView().findViewWithTag(carFcounty);
		
		final ArrayAdapter<SProvince> adapter = new ArrayAdapter<SProvince>(this,
				android.R.layout.simple_spinner_item,
				loadProvice());
		province_btn.setAdapter(adapter);
		
		final ArrayAdapter<SCity> adapter2 = new ArrayAdapter<SCity>(this,
				android.R.layout.simple_spinner_item,
				cityList);
		city_btn.setAdapter(adapter2);
		
		final ArrayAdapter<String> adapter3 = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item,
				countyList);
		district_btn.setAdapter(adapter3);
		
		province_btn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// The position is used as an index into loadProvice(), which works only while it
				// lists provinces in the same order as the adapter built from it.
				SProvince p = loadProvice().get(position);
				if (p!=null&&p.cityList!=null) {
					// The county list is emptied here and refilled for the city the city spinner
					// now shows, which fires no selection when it keeps its position.
					countyList.clear();
					cityList.clear();
					cityList.addAll(p.cityList);
									
					adapter3.notifyDataSetChanged();						
					adapter2.notifyDataSetChanged();
					// Keeps the city spinner's current position but clamps it to the new list. If
					// it showed city 5 and the new province has 3 cities, index 2 is used; an
					// invalid position of -1 becomes 0.
					SCity c = adapter2.getItem(Math.max(0, Math.min(city_btn.getSelectedItemPosition(), cityList.size() - 1)));
					if (c!=null&&c.areaList!=null) {
						countyList.addAll(c.areaList);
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
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Fires when the user picks a city, and also when the spinner's position changes
				// after a province refill; it swaps in that city's counties.
				SCity c = adapter2.getItem(position);
				// A city with no area list leaves the county spinner unchanged.
				if (c!=null&&c.areaList!=null) {					
					countyList.clear();
					countyList.addAll(c.areaList);
					adapter3.notifyDataSetChanged();					
				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}

		});
		
		
		// The destination spinners repeat the departure cascade, using cityList2 and countyList2
		// so the two regions never share state.
		t_province_btn = (Spinner) listView.getContentView().findViewWithTag(carTprovince);
		t_city_btn= (Spinner) listView.getContentView().findViewWithTag(carTcity);
		t_district_btn = (Spinner) listView.getContentView().findViewWithTag(carTcounty);
		
		final ArrayAdapter<SProvince> t_adapter = new ArrayAdapter<SProvince>(this,
				android.R.layout.simple_spinner_item,
				loadProvice());
		t_province_btn.setAdapter(t_adapter);
		
		final ArrayAdapter<SCity> t_adapter2 = new ArrayAdapter<SCity>(this,
				android.R.layout.simple_spinner_item,
				cityList2);
		t_city_btn.setAdapter(t_adapter2);
		
		final ArrayAdapter<String> t_adapter3 = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item,
				countyList2);
		t_district_btn.setAdapter(t_adapter3);
		
		t_province_btn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				SProvince p = loadProvice().get(position);
				if (p!=null&&p.cityList!=null) {
					countyList2.clear();
					cityList2.clear();
					cityList2.addAll(p.cityList);
									
					t_adapter3.notifyDataSetChanged();						
					t_adapter2.notifyDataSetChanged();
					// Same clamping as for the departure city, here against cityList2.
					SCity c = t_adapter2.getItem(Math.max(0, Math.min(t_city_btn.getSelectedItemPosition(), cityList2.size() - 1)));
					if (c!=null&&c.areaList!=null) {
						countyList2.addAll(c.areaList);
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
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				SCity c = t_adapter2.getItem(position);
				if (c!=null&&c.areaList!=null) {					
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

			@Override
			public void onClick(View v) {			
				
				Map<String, Object> submitData = new HashMap<String, Object>();
				// Holds the current row's reading. It is reset to null only after a value has been
				// stored, so a select row with no selected item stays null and is treated as
				// empty.
				String value = null;
				boolean submitEnable = true;
				for (SubmitModel s : list) {
					Log.e("click", s.getKey());
					// The reader is chosen by row type: edit reads an EditText, select reads the
					// selected spinner item as text, and date reads the picker's text. Any other
					// type leaves value null.
					if (TextUtils.equals(s.getType(), "edit")) {
						EditText widget=(EditText)listView.getContentView().findViewWithTag(s);
						value = widget.getText().toString();
					} else if (TextUtils.equals(s.getType(), "select")) {
						Spinner widget=(Spinner) listView.getContentView().findViewWithTag(s);
						Object selected=widget.getSelectedItem();
						if (selected!=null) {
							value=selected.toString();
						}
					} else if(TextUtils.equals(s.getType(), "date")){
						MyDatePicker widget=(MyDatePicker) listView.getContentView().findViewWithTag(s);
						value=widget.getText().toString();
					}
					if (!TextUtils.isEmpty(value)) {
						// Rows with jsonType int must parse as an integer: "12" is sent as 12,
						// while "12a" shows an alert and cancels the whole submit.
						if (TextUtils.equals("int", s.jsonType)) {
							try {
								int num = Integer.valueOf(value);
								s.setSubmitValue(num);
							} catch (Exception e) {
								showAlertDialog("提示", s.getLabel()+"必须为数字");
								submitEnable = false;
								break;
							}
						}
						
						// For spinners with a code, such as drive type, the stored code is sent;
						// otherwise the raw text is sent.
						submitData.put(s.getKey(),
								s.getSubmitValue() == null ? value : s
										.getSubmitValue());
						Log.e("s.getKey()", s.getSubmitValue()+"|"+value);
						value = null;
					} else {
						// An empty required row stops the loop at the first failure with one
						// alert, so later rows are not checked.
						if (!s.isNullable()) {
							showAlertDialog("提示", s.getLabel()+"不能为空");
							submitEnable = false;
							break;
						}
					}

				}

				if (submitEnable) {
					Log.e("submitData", submitData.toString());
					// The map becomes a JSON object. Keys are the SubmitModel keys, and values
					// keep their types, so codes stay numbers.
					JSONObject job = new JSONObject(submitData);
					HttpUtils.RequestData data = new HttpUtils.RequestData();
					data.uri = ServerAddress.HOST + "carSourceInfo/addCarSourceInfo.shtml";
					// Sent as a JSON body, while the plate query in onResume used a form body
					// built by generateBody.
					data.jsonStr = job.toString();
					Log.e("jsonStr", data.jsonStr);
					startHttpTask(new HttpTask.TaskResultListener() {
						@Override
						public void result(HttpUtils.ResposneBundle b) {
							// A body that is not JSON, or an empty one, is caught here as a parse
							// failure.
							try {
								String str = b.getContent();
								// Uses the same "exception" marker check as the plate query,
								// before any JSON parsing.
								int idx = str.indexOf("exception");
								if (idx >= 0) {
									str = str.substring(idx + "exception".length(),
											str.length());
									showAlertDialog("错误", str);
								} else {

									Gson gson = new Gson();
									Log.e("result", b.getContent());
									Type type = new TypeToken<JsonResult<Goods>>() {
									}.getType();
									JsonResult<Goods> jsonResult = gson.fromJson(
											b.getContent(), type);
									Log.e("jsonResult", jsonResult.toString());
									if (jsonResult.isSuccess()) {
										// On success the dialog's confirm button closes the
										// activity, so the form stays open until the user
										// confirms.
										DialogInterface.OnClickListener event = new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												finish();
											}

										};
										showAlertDialog("提示",
												jsonResult.getInfo(), event, "确定");
									} else {
										// A failed reply shows the server's info text and keeps
										// the form open for correction.
										showAlertDialog("提示", jsonResult.getInfo());
									}
								}
							} catch (JsonParseException | NullPointerException e) {
								showAlertDialog("错误", "数据解析出错");
							}

						}
					}, data);
				}

			}

		});
	}
}
