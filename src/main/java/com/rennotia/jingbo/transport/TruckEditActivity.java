/*
 * Edits one truck record, passed in the intent under "car", on two tabs: a form of SubmitModel
 * rows and four credential photos. onConentViewLoad builds the rows from the car and binds the
 * spinners: car type, cascading province, city and county lists for origin and destination,
 * transport type and affiliated company. It also wires the save button to check every row and post
 * the values as JSON. onResume loads the company list and starts a HandlerThread that looks up
 * each photo's server path, follows the redirect to the image, and downloads it on a plain thread;
 * mainHandler then sets the Drawable on its ImageView. Photos chosen from the gallery or camera
 * are compressed, uploaded as multipart, and stored in credential_images, which deleteImage reads
 * to find the image id, while onPause quits the lookup thread.
 */
package com.rennotia.jingbo.transport;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.Toast;

import com.rennotia.jingbo.transport.adapter.LogisticsCompanyAdapter;
import com.rennotia.jingbo.transport.adapter.SimpleSubmitAdapter;
import com.rennotia.jingbo.transport.model.Goods;
import com.rennotia.jingbo.transport.model.ImageHolder;
import com.rennotia.jingbo.transport.model.ImageInfo;
import com.rennotia.jingbo.transport.model.JsonResult;
import com.rennotia.jingbo.transport.model.JsonResult2;
import com.rennotia.jingbo.transport.model.SCity;
import com.rennotia.jingbo.transport.model.SProvince;
import com.rennotia.jingbo.transport.model.SubmitModel;
import com.rennotia.jingbo.transport.model.TruckInfo;
import com.rennotia.jingbo.transport.model.UserInfo;
import com.rennotia.jingbo.transport.network.HttpTask;
import com.rennotia.jingbo.transport.network.HttpTask.TaskResultListener;
import com.rennotia.jingbo.transport.network.HttpUtils;
import com.rennotia.jingbo.transport.network.HttpUtils.RequestData;
import com.rennotia.jingbo.transport.network.HttpUtils.ResposneBundle;
import com.rennotia.jingbo.transport.network.ServerAddress;
import com.rennotia.jingbo.transport.utils.GraphUtils;
import com.rennotia.jingbo.transport.view.CustSubmitListView;
import com.rennotia.jingbo.transport.view.MyDatePicker;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.SoftReference;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONObject;

public class TruckEditActivity extends BaseActivity {
	/**
	 * Used only as the log tag when an image-detail lookup does not succeed.
	 */
	private final String TAG = "GoodsTabHostActivity";
	/**
	 * The camera and gallery request codes let onActivityResult tell which picker returned; they
	 * only need to differ from each other.
	 */
	private final int PHOTO_REQUEST_CODE = 9;
	private final int GALLERY_REQUEST_CODE = 25;
	private CustSubmitListView listView = null;
	private Button saveButton = null;
	private TruckInfo car = null;
	/**
	 * Form rows in display order. Each row's widget is found with findViewWithTag(model), so the
	 * same SubmitModel instance must be kept to reach its view later.
	 */
	private List<SubmitModel> list;
	
	private Spinner from_province_btn;
	private Spinner from_city_btn;
	private Spinner from_district_btn;
	private Spinner to_province_btn;
	private Spinner to_city_btn;
	private Spinner to_district_btn;
	private Spinner transType_btn;
	private Spinner logisticsCompany_btn;

	// 省份列表数据
    private List<SProvince> provinceList = null;
    /**
     * These lists back the spinner adapters built below. Listeners clear and refill them in place
     * and then call notifyDataSetChanged, so an adapter must not be handed a new list.
     */
    private List<SCity> fromCityList = new ArrayList<SCity>();
    private List<String> fromCountyList = new ArrayList<String>();
    private List<SCity> toCityList = new ArrayList<SCity>();
    private List<String> toCountyList = new ArrayList<String>();
    private List<String> transTypeList = new ArrayList<String>();
    /**
     * Filled in onResume, with a blank UserInfo at index 0 ahead of the server rows, so spinner
     * positions index straight into this list.
     */
    private List<UserInfo> logisticsCompanyList = new ArrayList<UserInfo>();
    private LogisticsCompanyAdapter logisticsCompanyAdapter = null;

	// 下拉框适配器
	private ArrayAdapter<SProvince> fromProvinceAdapter = null;
	private ArrayAdapter<SProvince> toProvinceAdapter = null;
	private ArrayAdapter<SCity> fromCityAdapter = null;
	private ArrayAdapter<SCity> toCityAdapter = null;
	private ArrayAdapter<String> fromCountyAdapter = null;
	private ArrayAdapter<String> toCountyAdapter = null;

	/**
	 * Row models kept as fields because their spinners are looked up by tag after the adapter is
	 * attached, and the listeners write submit values into transType and compName.
	 */
	private SubmitModel carFprovince = null;
	private SubmitModel carFcity = null;
	private SubmitModel carFcounty = null;
	private SubmitModel carTprovince = null;
	private SubmitModel carTcity = null;
	private SubmitModel carTcounty = null;
	private SubmitModel carType = null;
	private SubmitModel transType = null;
	private SubmitModel compName = null;

	/**
	 * Set only by the company spinner listener; the save handler falls back to car.compId while it
	 * is null.
	 */
	private UserInfo selectedLogisticsCompany = null;

	// 车辆类型列表
	private String[] carTypeList;

	@Override
	protected void onConentViewLoad(ViewGroup container) {
		this.initLayoutMode(VIEW_MODE.HEADER_WITH_TITLE);
		this.initLayoutMode(VIEW_MODE.HEADER_WITH_BACK);
		this.initLayoutMode(VIEW_MODE.NO_FOOTER);

		back_btn.setText("返回");
		this.setTitle("编辑车辆信息");
		inflater.inflate(R.layout.activity_truck_edit, container);

		// A TruckInfo must be supplied under "car". Its fields are read below outside the null
		// check, for example car.carType and car.transType.
		car = (TruckInfo) this.getIntent().getSerializableExtra("car");

		// 添加tab页
		TabHost tabHost = (TabHost) findViewById(R.id.tabhost);
		// setup() must run before addTab when the TabHost is found by id rather than hosted by a
		// TabActivity.
		tabHost.setup();
		tabHost.addTab(tabHost.newTabSpec("tab1").setIndicator("基本信息")
				.setContent(R.id.truck_basic_info));
		tabHost.addTab(tabHost.newTabSpec("tab2").setIndicator("证件照")
				.setContent(R.id.truck_ident_photos));
		tabHost.setCurrentTab(0);

		// 设置保存按钮
		saveButton = (Button) findViewById(R.id.save_btn);
		saveButton.setVisibility(View.VISIBLE);
		saveButton.setText("保存");
		saveButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Walks the rows in order, reads each widget by its tag, converts numeric rows,
				// and stops at the first row that fails, showing one alert for it.
				Map<String, Object> submitData = new HashMap<String, Object>();
				String text = null;
				Object value = null;
				boolean submitEnable = true;
				for (SubmitModel model : list) {
					if (TextUtils.equals(model.getType(), "edit")) {
						EditText widget = (EditText) listView.getContentView()
								.findViewWithTag(model);
						text = widget.getText().toString();
						value = text;
					} else if (TextUtils.equals(model.getType(), "select")) {
						Spinner widget = (Spinner) listView.getContentView()
								.findViewWithTag(model);
						// getSelectedItem returns null when the spinner's adapter is empty, for
						// example a county list with no entries, and text is then left unchanged.
						Object selected = widget.getSelectedItem();
						if (selected != null) {
							text = selected.toString();
							value = text;
						}
					} else if (TextUtils.equals(model.getType(), "date")) {
						MyDatePicker widget = (MyDatePicker) listView
								.getContentView().findViewWithTag(model);
						text = widget.getText().toString();
						value = text;
					}
					// text and value carry over between rows and are reset only after a successful
					// put. An empty value is allowed only for nullable rows. A select row with the
					// blank entry selected counts as empty, even if a submit value was set by its
					// listener.
					if (!TextUtils.isEmpty(text)) {
						// Int rows are parsed with Integer.valueOf: "12" is stored as the submit
						// value 12, while "12.5" throws, so the loop stops with a "must be a
						// number" alert.
						if (TextUtils.equals("int", model.jsonType)) {
							try {
								int num = Integer.valueOf(text);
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
						// A submit value wins over the raw text. The transType row sends its
						// spinner position, the compName row sends the chosen company's
						// userRealName, and float rows send the parsed number.
						submitData.put(model.getKey(),
								model.getSubmitValue() != null ? model
										.getSubmitValue() : value);
						text = null;
						value = null;
					} else {
						if (!model.isNullable()) {
							showAlertDialog("提示", model.getLabel() + "不能为空");
							submitEnable = false;
							break;
						}
					}
				}

				// carID and compId are added after the field loop. selectedLogisticsCompany is
				// assigned only by the company spinner listener; until then the car keeps its own.
				if (submitEnable) {
					submitData.put("carID", car.carID);
					submitData.put("compId", selectedLogisticsCompany != null ? selectedLogisticsCompany.id : car.compId);
					// JSONObject(Map) serializes each entry, so numbers stay numbers and strings
					// stay quoted in jsonStr.
					JSONObject job = new JSONObject(submitData);
					RequestData data = new RequestData();
					data.uri = ServerAddress.HOST + "carInfo/updateCarInfo.shtml";
					data.jsonStr = job.toString();
					startHttpTask(new TaskResultListener() {
						@Override
						public void result(ResposneBundle b) {
							String str = b.getContent();
							// Any reply that contains "exception" is shown as an error, using the
							// text after the first occurrence: "xx exception: bad" displays ":
							// bad".
							int idx = str.indexOf("exception");
							if (idx >= 0) {
								str = str.substring("exception".length() + idx,
										str.length());
								showAlertDialog("错误", str);
							} else {
								try {
									Gson gson = new Gson();
									Log.e("result", b.getContent());
									Type type = new TypeToken<JsonResult<Goods>>() {
									}.getType();
									// Gson returns null for empty content, so the toString call
									// below then throws NullPointerException, which the catch
									// turns into a parse-error alert.
									JsonResult<Goods> jsonResult = gson.fromJson(
											b.getContent(), type);
									Log.e("jsonResult", jsonResult.toString());
									if (jsonResult.isSuccess()) {
										showAlertDialog("提示", jsonResult.getInfo());
									} else {
										showAlertDialog("提示", jsonResult.getInfo());
									}
								} catch (JsonParseException | NullPointerException e) {
									e.printStackTrace();
									showAlertDialog("错误", "数据解析出错");
								}
							}
						}
					}, data);
				}
			}
		});

		listView = (CustSubmitListView) findViewById(R.id.list_view);
		list = new ArrayList<SubmitModel>();
		if (car != null) {

			// When carCheck is 2, the origin and destination rows start with empty values instead
			// of the car's, and most rows get true as the last constructor argument. The photo
			// controls are also disabled further down.
			if (car.carCheck == 2) {

				list.add(new SubmitModel("车牌号：", "carPlate", car.carPlate, "", false,
						"edit", true));

				list.add(new SubmitModel("车主姓名：", "carOwner", car.carOwner, "",
						false, "edit", true));

				list.add(new SubmitModel("车主电话：", "carOwnerTel", car.carOwnerTel, "",
						false, "edit", true));

				list.add(new SubmitModel("身份证号：", "carOwnerNo", car.carOwnerNo, "",
						false, "edit", true));

				list.add(new SubmitModel("车辆识别码：", "carNo", car.carNo, "", false,
						"edit", true));

				list.add(new SubmitModel("年审日期 ：", "carVerifyDate", car.carVerifyDate,
						"格式  2015-1-16", false, "date", true));

				carFprovince = new SubmitModel("始发省：", "carFprovince", "", "", false,
						"select", false);
				list.add(carFprovince);

				carFcity = new SubmitModel("始发市：", "carFcity", "", "", false,
						"select", false);
				list.add(carFcity);

				carFcounty = new SubmitModel("始发县区：", "carFcounty", "", "", true,
						"select", false);
				list.add(carFcounty);

				carTprovince = new SubmitModel("目的省：", "carTprovince", "", "",
						false, "select", false);
				list.add(carTprovince);

				carTcity = new SubmitModel("目的市：", "carTcity", "", "", false,
						"select", false);
				list.add(carTcity);

				carTcounty = new SubmitModel("目的县区：", "carTcounty", "", "", true,
						"select", false);
				list.add(carTcounty);

				carType = new SubmitModel("车辆类型：", "carType", car.carType, "",
						false, "select", true);
				list.add(carType);

				// The numeric dimension is turned into text for its edit row, and jsonType "float"
				// makes the save handler parse it back before sending.
				SubmitModel carLength = new SubmitModel("车辆长度：", "carLength",
						car.carLength + "", "单位 米", false, "edit", true);
				carLength.jsonType = "float";
				list.add(carLength);

				SubmitModel carWidth = new SubmitModel("车辆宽度：", "carWidth",
						car.carWidth + "", "单位 米", false, "edit", true);
				carWidth.jsonType = "float";
				list.add(carWidth);

				SubmitModel carHeight = new SubmitModel("车辆高度：", "carHeight",
						car.carHeight + "", "单位 米", false, "edit", true);
				carHeight.jsonType = "float";
				list.add(carHeight);

				SubmitModel carWeight = new SubmitModel("车辆载重 ：", "carWeight",
						car.carWeight + "", "单位 吨", false, "edit", true);
				carWeight.jsonType = "float";
				list.add(carWeight);

				list.add(new SubmitModel("随车联系电话：", "carTelNo", car.carTelNo, "",
						false, "edit", false));

				list.add(new SubmitModel("驾驶员：", "driverName", car.driverName, "",
						true, "edit", false));

				// In both branches the transport type row starts empty; its spinner is later set
				// from car.transType and its listener supplies the submit value.
				transType = new SubmitModel("运输类型：", "transType", "", "", false,
						"select", true);
				list.add(transType);

				compName = new SubmitModel("挂靠公司名称：", "compName", car.compName, "", true,
						"select", true);
				list.add(compName);
				
			} else {

				list.add(new SubmitModel("车牌号：", "carPlate", car.carPlate, "", false, "edit",
						false));

				list.add(new SubmitModel("车主姓名：", "carOwner", car.carOwner, "", false, "edit",
						false));

				list.add(new SubmitModel("车主电话：", "carOwnerTel", car.carOwnerTel, "", false,
						"edit", false));

				list.add(new SubmitModel("身份证号：", "carOwnerNo", car.carOwnerNo, "", false,
						"edit", false));

				list.add(new SubmitModel("车辆识别码：", "carNo", car.carNo, "", false, "edit",
						false));

				list.add(new SubmitModel("年审日期 ：", "carVerifyDate", car.carVerifyDate, "格式  2015-1-16",
						false, "date", false));

				carFprovince = new SubmitModel("始发省：", "carFprovince", car.carFprovince, "", false,
						"select", false);
				list.add(carFprovince);

				carFcity = new SubmitModel("始发市：", "carFcity", car.carFcity, "", false,
						"select", false);
				list.add(carFcity);

				carFcounty = new SubmitModel("始发县区：", "carFcounty", car.carFcounty, "", true,
						"select", false);
				list.add(carFcounty);

				carTprovince = new SubmitModel("目的省：", "carTprovince", car.carTprovince, "",
						false, "select", false);
				list.add(carTprovince);

				carTcity = new SubmitModel("目的市：", "carTcity", car.carTcity, "", false,
						"select", false);
				list.add(carTcity);

				carTcounty = new SubmitModel("目的县区：", "carTcounty", car.carTcounty, "", true,
						"select", false);
				list.add(carTcounty);

				carType = new SubmitModel("车辆类型：", "carType", car.carType, "", false,
						"select", false);
				list.add(carType);

				SubmitModel carLength = new SubmitModel("车辆长度：", "carLength",
						car.carLength + "", "单位 米", false, "edit", false);
				carLength.jsonType = "float";
				list.add(carLength);

				SubmitModel carWidth = new SubmitModel("车辆宽度：", "carWidth",
						car.carWidth + "", "单位 米", false, "edit", false);
				carWidth.jsonType = "float";
				list.add(carWidth);

				SubmitModel carHeight = new SubmitModel("车辆高度：", "carHeight",
						car.carHeight + "", "单位 米", false, "edit", false);
				carHeight.jsonType = "float";
				list.add(carHeight);

				SubmitModel carWeight = new SubmitModel("车辆载重 ：", "carWeight",
						car.carWeight + "", "单位 吨", false, "edit", false);
				carWeight.jsonType = "float";
				list.add(carWeight);

				list.add(new SubmitModel("随车联系电话：", "carTelNo", car.carTelNo, "",
						false, "edit", false));

				list.add(new SubmitModel("驾驶员：", "driverName", car.driverName, "",
						true, "edit", false));

				transType = new SubmitModel("运输类型：", "transType", "", "", false,
						"select", false);
				list.add(transType);

				compName = new SubmitModel("挂靠公司名称：", "compName", car.compName, "", true,
						"select", false);
				list.add(compName);
			}

		}

		// Every findViewWithTag lookup below runs after this setAdapter call, so the row widgets
		// are fetched only once the adapter is attached.
		SimpleSubmitAdapter submitAdpater = new SimpleSubmitAdapter(list,
				R.layout.simple_submit_item, inflater);
		listView.setAdapter(submitAdpater);

		carTypeList = getResources().getStringArray(R.array.wanted_type);
		Spinner carTypeSpinner = (Spinner) listView.getContentView()
				.findViewWithTag(carType);

		ArrayAdapter<CharSequence> carTypeArray = ArrayAdapter
				.createFromResource(this, R.array.wanted_type,
						android.R.layout.simple_spinner_item);
		carTypeSpinner.setAdapter(carTypeArray);
		// getCarTypePosition returns 0 when car.carType is not in the array, so an unknown type
		// selects the first entry.
		carTypeSpinner.setSelection(
				getCarTypePosition(carTypeList, car.carType), true);

		// provinceList backs the origin spinner, and the destination listener indexes into it by
		// position.
		provinceList = loadProvice();
		from_province_btn = (Spinner) listView.getContentView().findViewWithTag(carFprovince);
		from_city_btn = (Spinner) listView.getContentView().findViewWithTag(carFcity);
		from_district_btn = (Spinner) listView.getContentView().findViewWithTag(carFcounty);

		fromProvinceAdapter = new ArrayAdapter<SProvince>(this, android.R.layout.simple_spinner_item, provinceList);
		from_province_btn.setAdapter(fromProvinceAdapter);

		fromCityAdapter = new ArrayAdapter<SCity>(this, android.R.layout.simple_spinner_item, fromCityList);
		from_city_btn.setAdapter(fromCityAdapter);

		fromCountyAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, fromCountyList);
		from_district_btn.setAdapter(fromCountyAdapter);

		from_province_btn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Selecting a province clears the county list before refilling cities. A stale
				// county list from the previous province is never shown, and it is refilled
				// for the city selected below, whose listener fires only if the position moves.
				SProvince p = loadProvice().get(position);
				if (p != null && p.cityList != null) {
					fromCountyList.clear();
					fromCityList.clear();
					fromCityList.addAll(p.cityList);
					fromCountyAdapter.notifyDataSetChanged();
					fromCityAdapter.notifyDataSetChanged();
					from_city_btn.setSelection(getCityPosition(fromCityList, car.carFcity), true);
					// Clamps the selected city position into 0..size-1 before fetching it. With 5
					// cities, a stale position 7 becomes 4, and INVALID_POSITION (-1) becomes 0.
					SCity c = fromCityAdapter.getItem(Math.max(0, Math.min(from_city_btn.getSelectedItemPosition(), fromCityList.size() - 1)));
					if (c != null && c.areaList != null) {
						fromCountyList.addAll(c.areaList);
						fromCountyAdapter.notifyDataSetChanged();
						from_district_btn.setSelection(
								getDistrictPosition(fromCountyList, car.carFcounty), true);
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});


		// When the user changes city, the counties are replaced with that city's area list and
		// car.carFcounty is preselected if present, else index 0.
		from_city_btn.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				SCity c = fromCityAdapter.getItem(position);
				if (c != null && c.areaList != null) {
					fromCountyList.clear();
					fromCountyList.addAll(c.areaList);
					fromCountyAdapter.notifyDataSetChanged();
					from_district_btn.setSelection(
							getDistrictPosition(fromCountyList, car.carFcounty), true);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}

		});
		// The selection is set after both listeners are attached, so the cascade that fills cities
		// and counties runs from the car's origin province, or from index 0 when no name matches.
		from_province_btn.setSelection(getProvincePosition(provinceList, car.carFprovince), true);


		to_province_btn = (Spinner) listView.getContentView().findViewWithTag(carTprovince);
		to_city_btn = (Spinner) listView.getContentView().findViewWithTag(carTcity);
		to_district_btn = (Spinner) listView.getContentView().findViewWithTag(carTcounty);

		// The destination adapter is given its own loadProvice() list, while its listener reads
		// provinceList; positions agree as long as both lists come back in the same order.
		toProvinceAdapter = new ArrayAdapter<SProvince>(this, android.R.layout.simple_spinner_item, loadProvice());
		to_province_btn.setAdapter(toProvinceAdapter);

		toCityAdapter = new ArrayAdapter<SCity>(this, android.R.layout.simple_spinner_item, toCityList);
		to_city_btn.setAdapter(toCityAdapter);

		toCountyAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, toCountyList);
		to_district_btn.setAdapter(toCountyAdapter);

		// Mirrors the origin province listener for the destination spinners, matching against
		// carTcity and carTcounty.
		to_province_btn.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				SProvince p = provinceList.get(position);
				if (p != null && p.cityList != null) {
					toCountyList.clear();
					toCityList.clear();
					toCityList.addAll(p.cityList);
					toCountyAdapter.notifyDataSetChanged();
					toCityAdapter.notifyDataSetChanged();
					to_city_btn.setSelection(getCityPosition(toCityList, car.carTcity), true);
					SCity c = toCityAdapter.getItem(Math.max(0, Math.min(to_city_btn.getSelectedItemPosition(), toCityList.size() - 1)));
					if (c != null && c.areaList != null) {
						toCountyList.addAll(c.areaList);
						toCountyAdapter.notifyDataSetChanged();
						to_district_btn.setSelection(
								getDistrictPosition(toCountyList, car.carTcounty), true);
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}

		});
		to_city_btn.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				SCity c = toCityAdapter.getItem(position);
				if (c != null && c.areaList != null) {
					toCountyList.clear();
					toCountyList.addAll(c.areaList);
					toCountyAdapter.notifyDataSetChanged();
					to_district_btn.setSelection(
							getDistrictPosition(toCountyList, car.carTcounty), true);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}

		});
		to_province_btn.setSelection(getProvincePosition(provinceList, car.carTprovince), true);
		

		transType_btn = (Spinner) listView.getContentView().findViewWithTag(transType);
		// The blank first entry makes positions line up with the submit value: "" is 0, "普货" is 1
		// and "危化品" is 2. Picking the blank fails the non-nullable check on save.
		transTypeList.add("");
		transTypeList.add("普货");
		transTypeList.add("危化品");
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, 
				R.layout.trans_type_item, transTypeList);
		transType_btn.setAdapter(adapter);
		transType_btn.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				transType.setSubmitValue(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
	
		});
		// car.transType is used directly as the spinner position, so it is expected to be 0, 1 or
		// 2.
		transType_btn.setSelection(car.transType, true);

		logisticsCompany_btn = (Spinner) listView.getContentView().findViewWithTag(compName);
		logisticsCompanyAdapter = new LogisticsCompanyAdapter(
				logisticsCompanyList, R.layout.logistics_company_item, inflater);
		logisticsCompany_btn.setAdapter(logisticsCompanyAdapter);
		// The company list is empty until onResume's request returns, so the size check ignores
		// selections made before then. Position 0 picks the blank placeholder.
		logisticsCompany_btn.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				if (logisticsCompanyList.size() > 0) {
					selectedLogisticsCompany = logisticsCompanyList.get(position);
					compName.setSubmitValue(selectedLogisticsCompany.userRealName);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		// The dialog must exist before the photo click handlers below call
		// selectFileDialog.show().
		initImageSelectionDialog();

		ImageView car_photo_image = (ImageView) this
				.findViewById(R.id.car_photo_image);
		car_photo_image.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// uploadedImageType records which slot the picker was opened for; onActivityResult
				// passes it to uploadImage. It uses the same codes 6, 3, 5 and 4 that deleteImage
				// maps to views.
				uploadedImageType = 6;
				selectFileDialog.show();
			}
		});

		ImageView operation_photo_image = (ImageView) this
				.findViewById(R.id.operation_photo_image);
		operation_photo_image.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				uploadedImageType = 3;
				selectFileDialog.show();
			}
		});

		ImageView drive_photo_image = (ImageView) this
				.findViewById(R.id.drive_photo_image);
		drive_photo_image.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				uploadedImageType = 5;
				selectFileDialog.show();
			}
		});

		ImageView travel_photo_image = (ImageView) this
				.findViewById(R.id.travel_photo_image);
		travel_photo_image.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				uploadedImageType = 4;
				selectFileDialog.show();
			}
		});

		Button zoom_in_car_photo = (Button) this.findViewById(R.id.zoom_in_car_photo);
		zoom_in_car_photo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hands the current drawable to the ImageHolder singleton before starting
				// ImageDetailActivity, so the detail screen shows the image that is on screen.
				ImageView imageView = (ImageView) TruckEditActivity.this
						.findViewById(R.id.car_photo_image);
				Drawable image = imageView.getDrawable();
				ImageHolder.getInstance().setImage(image);
				Intent in = new Intent(TruckEditActivity.this,
						ImageDetailActivity.class);
				TruckEditActivity.this.startActivity(in);
			}
		});

		Button zoom_in_operation_photo = (Button) this
				.findViewById(R.id.zoom_in_operation_photo);
		zoom_in_operation_photo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ImageView imageView = (ImageView) TruckEditActivity.this
						.findViewById(R.id.operation_photo_image);
				Drawable image = imageView.getDrawable();
				ImageHolder.getInstance().setImage(image);
				Intent in = new Intent(TruckEditActivity.this,
						ImageDetailActivity.class);
				TruckEditActivity.this.startActivity(in);
			}
		});

		Button zoom_in_drive_photo = (Button) this
				.findViewById(R.id.zoom_in_drive_photo);
		zoom_in_drive_photo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ImageView imageView = (ImageView) TruckEditActivity.this
						.findViewById(R.id.drive_photo_image);
				Drawable image = imageView.getDrawable();
				ImageHolder.getInstance().setImage(image);
				Intent in = new Intent(TruckEditActivity.this,
						ImageDetailActivity.class);
				TruckEditActivity.this.startActivity(in);
			}
		});

		Button zoom_in_travel_photo = (Button) this
				.findViewById(R.id.zoom_in_travel_photo);
		zoom_in_travel_photo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ImageView imageView = (ImageView) TruckEditActivity.this
						.findViewById(R.id.travel_photo_image);
				Drawable image = imageView.getDrawable();
				ImageHolder.getInstance().setImage(image);
				Intent in = new Intent(TruckEditActivity.this,
						ImageDetailActivity.class);
				TruckEditActivity.this.startActivity(in);
			}
		});

		Button delete_car_photo = (Button) this.findViewById(R.id.delete_car_photo);
		delete_car_photo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Deletes by type code; deleteImage looks the slot up in credential_images and
				// alerts when nothing is recorded there.
				deleteImage(6);
			}
		});

		Button delete_operation_photo = (Button) this
				.findViewById(R.id.delete_operation_photo);
		delete_operation_photo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteImage(3);
			}
		});

		Button delete_drive_photo = (Button) this
				.findViewById(R.id.delete_drive_photo);
		delete_drive_photo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteImage(5);
			}
		});

		Button delete_travel_photo = (Button) this
				.findViewById(R.id.delete_travel_photo);
		delete_travel_photo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteImage(4);
			}
		});

		// Photo picking and deleting are turned off for carCheck 2, while the zoom buttons stay
		// usable.
		if (car != null && car.carCheck == 2) {
			car_photo_image.setEnabled(false);
			operation_photo_image.setEnabled(false);
			drive_photo_image.setEnabled(false);
			travel_photo_image.setEnabled(false);
			delete_car_photo.setEnabled(false);
			delete_operation_photo.setEnabled(false);
			delete_drive_photo.setEnabled(false);
			delete_travel_photo.setEnabled(false);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();

		// Requests the member list with the fixed page, limit and memtype parameters below to fill
		// the company spinner.
		Map<String, String> map = new HashMap<String, String>();
		map.put("page", "0");
		map.put("limit", "0");
		map.put("memtype", "4");
		RequestData data = new RequestData();
		data.uri = ServerAddress.HOST + "member/getmemlist.shtml";
		data.body = HttpUtils.generateBody(map);
		startHttpTask(new TaskResultListener() {

			@Override
			public void result(ResposneBundle b) {
				String str = b.getContent();
				try {
					Gson gson = new Gson();
					Type type = new TypeToken<JsonResult<UserInfo>>() {
					}.getType();
					JsonResult<UserInfo> jsonResult = gson
							.fromJson(str, type);
					if (jsonResult.isSuccess()) {
						logisticsCompanyList.clear();
						// The blank UserInfo goes first so that an unmatched car.compName falls
						// back to index 0, the blank entry. With server rows [A, B] and compName
						// "B", the index is 2.
						logisticsCompanyList.add(new UserInfo());
						logisticsCompanyList.addAll(jsonResult
								.getRows());
						logisticsCompanyAdapter.notifyDataSetChanged();
						
						// Matches on userRealName, which is the same field the listener sends as
						// the compName submit value.
						int index = getLogisticsCompanyPosition(logisticsCompanyList, car.compName);
						logisticsCompany_btn.setSelection(index,
								true);
					} else {
						showAlertDialog("提示", jsonResult.getInfo());
					}
				} catch (JsonParseException | NullPointerException e) {
					e.printStackTrace();
					showAlertDialog("错误", "数据解析出错");
				}
			}
		}, data);
		
		// A new lookup thread is started on every resume and quit in onPause. The four photo
		// lookups are queued on it in the order 6, 3, 5, 4.
		imageRealPathThread = new HandlerThread(
				"image_path");
		imageRealPathThread.start();

		imageRealPathHandler = new ImageRealPathHandler(imageRealPathThread.getLooper());
		// Each runnable first asks img/detail for its slot and then hands the returned path to
		// imageRealPathHandler on this thread.
		imageRealPathHandler.post(new ImageServerPathRunnable(
				car.userID, 6, car.carPlate, R.id.car_photo_image));
		imageRealPathHandler.post(new ImageServerPathRunnable(
				car.userID, 3, car.carPlate, R.id.operation_photo_image));
		imageRealPathHandler.post(new ImageServerPathRunnable(
				car.userID, 5, car.carPlate, R.id.drive_photo_image));
		imageRealPathHandler.post(new ImageServerPathRunnable(
				car.userID, 4, car.carPlate, R.id.travel_photo_image));
	}

	@Override
	protected void onPause() {
		super.onPause();
		// quit() stops the looper, and messages still queued on it are dropped. onResume builds a
		// new thread and handler the next time.
		imageRealPathThread.quit();
		imageRealPathThread = null;
	}

	/**
	 * Returns the index of the first name match, or 0 when there is none, so a missing or unknown
	 * province selects the first entry.
	 */
	private int getProvincePosition(List<SProvince> province_list,
			String provinceName) {
		for (int i = 0; i < province_list.size(); i++) {
			SProvince province = province_list.get(i);
			if (TextUtils.equals(province.name, provinceName)) {
				return i;
			}
		}

		return 0;
	}

	/**
	 * Same first-match rule as getProvincePosition, applied to the current city list; returns 0
	 * when nothing matches.
	 */
	private int getCityPosition(List<SCity> city_list, String cityName) {
		for (int i = 0; i < city_list.size(); i++) {
			SCity city = city_list.get(i);
			if (TextUtils.equals(city.name, cityName)) {
				return i;
			}
		}

		return 0;
	}

	/**
	 * Same first-match rule for county names; returns 0 when nothing matches.
	 */
	private int getDistrictPosition(List<String> district_list,
			String districtName) {
		for (int i = 0; i < district_list.size(); i++) {
			String county = district_list.get(i);
			if (TextUtils.equals(county, districtName)) {
				return i;
			}
		}

		return 0;
	}
	
	/**
	 * Returns 0 when no userRealName matches, which is the blank placeholder once onResume has
	 * filled the list.
	 */
	private int getLogisticsCompanyPosition(List<UserInfo> company_list, String company_name) {
		for (int i = 0; i < company_list.size(); i++) {
			UserInfo user = company_list.get(i);
			if (TextUtils.equals(user.userRealName, company_name)) {
				return i;
			}
		}
		
		return 0;
	}

	/**
	 * Same first-match rule over the car type array; returns 0 when nothing matches.
	 */
	private int getCarTypePosition(String[] type_list, String carTypeName) {
		for (int i = 0; i < type_list.length; i++) {
			String carType = type_list[i];
			if (TextUtils.equals(carType, carTypeName)) {
				return i;
			}
		}

		return 0;
	}

	/**
	 * Downloads and decodes the image on a new thread so the network read stays off the main
	 * thread. The result goes back to mainHandler with the view id in arg1.
	 */
	private void loadImage(final String url, final int id) {
			Thread thread = new Thread() {
				@Override
				public void run() {
					Drawable drawable = null;
					try {
						drawable = Drawable.createFromStream(new URL(url)
								.openStream(), "image.png");
					} catch (IOException e) {
						Log.d("test", e.getMessage());
					}

					// The message is sent even when decoding failed, so the view receives whatever
					// drawable was produced.
					Message message = mainHandler.obtainMessage();
					message.arg1 = id;
					message.obj = drawable;
					mainHandler.sendMessage(message);
				}
			};

			thread.start();
	}

	/**
	 * Created while the activity's fields are initialized, so it is bound to the main looper, and
	 * handleMessage can touch views there.
	 */
	Handler mainHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Log.e("Main thread", "更新UI");
			Drawable drawable = (Drawable) msg.obj;
			int id = msg.arg1;
			ImageView imageView = (ImageView) TruckEditActivity.this
					.findViewById(id);
			imageView.setImageDrawable(drawable);
		}
	};

	public Map<String, SoftReference<Drawable>> imageCache = new HashMap<String, SoftReference<Drawable>>();

	/**
	 * Maps a slot key such as "car_photo" to its ImageInfo. It is filled by detail lookups and by
	 * uploads, and deleteImage reads it for the imgid to delete.
	 */
	private HashMap<String, ImageInfo> credential_images = new HashMap<String, ImageInfo>();

	private void deleteImage(int type) {
		ImageInfo image = null;
		int image_id = 0;
		// Maps a type code to its slot key and view id. Any other code leaves image null and shows
		// the "image does not exist" alert.
		switch (type) {
		case 6: // 车辆照片
			image = credential_images.get("car_photo");
			image_id = R.id.car_photo_image;
			break;
		case 3: // 营运证
			image = credential_images.get("operation_photo");
			image_id = R.id.operation_photo_image;
			break;
		case 5: // 司机驾驶证
			image = credential_images.get("drive_photo");
			image_id = R.id.drive_photo_image;
			break;
		case 4: // 行驶证
			image = credential_images.get("travel_photo");
			image_id = R.id.travel_photo_image;
			break;
		}

		if (image == null) {
			showAlertDialog("提示", "图片不存在");
		} else {
			if (image_id != 0) {
				Map<String, String> map = new HashMap<String, String>();
				map.put("imgid", image.getImgId());
				RequestData data = new RequestData();
				data.uri = ServerAddress.HOST + "img/delimg.shtml";
				data.body = HttpUtils.generateBody(map);
				final int viewId = image_id;
				startHttpTask(new TaskResultListener() {
					@Override
					public void result(ResposneBundle b) {
						String str = b.getContent();
						try {
							Gson gson = new Gson();
							Type type = new TypeToken<JsonResult>() {
							}.getType();
							JsonResult jsonResult = gson.fromJson(
									str, type);
							if (jsonResult.isSuccess()) {
								showAlertDialog("提示", jsonResult
										.getInfo());
								ImageView imageView = (ImageView) TruckEditActivity.this
										.findViewById(viewId);
								// On a successful delete the slot shows the add icon again.
								imageView
										.setImageResource(R.drawable.btn_add);
							} else {
								showAlertDialog("提示", jsonResult
										.getInfo());
							}
						} catch (JsonParseException | NullPointerException e) {
							e.printStackTrace();
							showAlertDialog("错误", "数据解析出错");
						}
					}
				}, data);
			}
		}
	}

	private AlertDialog selectFileDialog;

	/**
	 * Builds the gallery/camera dialog once. Each button dismisses it first and then starts its
	 * picker.
	 */
	private void initImageSelectionDialog() {
		AlertDialog.Builder ab = new AlertDialog.Builder(this);

		View view = this.inflater.inflate(R.layout.file_menu, null);
		Button takeFile = (Button) view.findViewById(R.id.file);
		Button takePhoto = (Button) view.findViewById(R.id.photo);

		takeFile.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				selectFileDialog.dismiss();
				pickImageFromGallery();
			}
		});

		takePhoto.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				selectFileDialog.dismiss();
				prepareCameraForImage();
			}
		});

		ab.setCancelable(true).setView(view);
		selectFileDialog = ab.create();
	}

	/**
	 * startActivityForResult throws when nothing handles ACTION_PICK; the catch turns that into an
	 * alert.
	 */
	private void pickImageFromGallery() {
		try {
			Intent pickIntent = new Intent(Intent.ACTION_PICK,
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(pickIntent, GALLERY_REQUEST_CODE);
		} catch (Exception e) {
			showAlertDialog("提示", "为找到系统图库");
		}
	}

	private File imageFile;
	private SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyyMMddHHmmss");

	/**
	 * Creates the photo folder when it is missing, then starts the camera.
	 */
	private void prepareCameraForImage() {
		// Photos go in a "photo" folder under the app's external files directory. The mkdirs and
		// canWrite checks only raise toasts and do not stop the camera from starting.
		imageFile = new File(getExternalFilesDir(null) + "/photo");
		if (!imageFile.exists()) {
			if (!imageFile.mkdirs()) {
				Toast.makeText(this, "对不起，需要保存照片的文件夹路径错误，请检查",
						Toast.LENGTH_LONG).show();
			}
			if (!imageFile.canWrite()) {
				Toast.makeText(this, "没有找到SD卡或您的SD卡无法保存文件，请检查系统设置",
						Toast.LENGTH_SHORT).show();
			}
		}
			// Names the file after the current time, e.g. 20150116093005.jpg. The path stays in
			// the imageFile field so onActivityResult can find what the camera wrote.
			imageFile = new File(imageFile, dateFormat.format(new Date())
					+ ".jpg");
			Uri photoUri = Uri.fromFile(imageFile);
			Intent start_camera = new Intent(
					MediaStore.ACTION_IMAGE_CAPTURE);
			start_camera.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
			try {
				startActivityForResult(start_camera, PHOTO_REQUEST_CODE);
			} catch (Exception e) {
				Toast.makeText(this, "对不起， 未您当前的系统中找到没有合适拍照程序",
						Toast.LENGTH_LONG).show();
			}
	}

	private int uploadedImageType;
	private File imageUpload;

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		if (requestCode == PHOTO_REQUEST_CODE) {
			if (resultCode == Activity.RESULT_OK) {
				// The camera writes to EXTRA_OUTPUT, so success is judged by whether imageFile now
				// exists, not by the returned intent.
				if (imageFile != null && imageFile.exists()) {
					String path = imageFile.getAbsolutePath();
					this.imageUpload = GraphUtils.compressImage(this, path,
							75);
					if (this.imageUpload != null) {
						uploadImage(car.userID, uploadedImageType,
								car.carPlate, this.imageUpload);
					}
				} else {
					showAlertDialog("提示", "尚未选择任何照片");
				}
			}
		} else if (requestCode == GALLERY_REQUEST_CODE) {
			if (resultCode == Activity.RESULT_OK) {
				String picturePath;
				if (intent != null) {
					Uri selectedImage = intent.getData();
					Log.e("image selected", selectedImage.toString());
					if( selectedImage.toString().startsWith("file://") )
						picturePath = selectedImage.toString().replace("file://", "");
					else {
						String[] filePathColumn = { MediaStore.Images.Media.DATA };
	
						Cursor cursor = getContentResolver().query(
								selectedImage, filePathColumn, null, null, null);
						if (cursor != null && cursor.moveToFirst()) {
							int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
							picturePath = cursor.getString(columnIndex);
							Log.e("选择图片", picturePath);
							cursor.close();
						} else {
							// If the cursor is null or empty, the result is dropped without an
							// alert.
							return;
						}
					}

					this.imageUpload = GraphUtils
							.compressImage(this, picturePath, 75);
					if (this.imageUpload != null) {
						uploadImage(car.userID, uploadedImageType,
								car.carPlate, this.imageUpload);
					} else {
						showAlertDialog("提示", "尚未选择任何照片");
					}
				} else {
					showAlertDialog("提示", "尚未选择任何照片");
				}
			} else {
				showAlertDialog("提示", "尚未选择任何照片");
			}
		}
	}

	/**
	 * Existence is checked on the imageUpload field, while the part is built from the image
	 * parameter. Both callers pass this.imageUpload, so these are the same file.
	 */
	private void uploadImage(String userid, int type, String plate,
			File image) {
		try {
			if (this.imageUpload != null && imageUpload.exists()) {
				MultipartEntity multipartEntity = new MultipartEntity(
						HttpMultipartMode.STRICT);
				// 文件类型
				multipartEntity.addPart("type", new StringBody(new Integer(type)
						.toString(), Charset.forName("UTF-8")));
				// 所属用户
				multipartEntity.addPart("id", new StringBody(userid,
						Charset.forName("UTF-8")));
				// 车牌号
				multipartEntity.addPart("carPlate", new StringBody(plate,
						Charset.forName("UTF-8")));
				// 图片本身
				final FileBody fileBody = new FileBody(image, image.getName(),
						"application/octet-stream", "UTF-8");
				multipartEntity.addPart("file", fileBody);
				RequestData data = new RequestData();
				data.entity = multipartEntity;
				data.uri = ServerAddress.HOST + "img/newupload.shtml";
				final int finalType = type;
				startHttpTask(new TaskResultListener() {
					@Override
					public void result(ResposneBundle b) {
						Log.e("上传图片结果", b.getContent());
						try {
							String str = b.getContent();
							int idx = str.indexOf("exception");
							// Uses the same rule as the save reply: text after the first
							// "exception" is shown as the error.
							if (idx >= 0) {
								str = str.substring("exception".length() + idx,
										str.length());
								showAlertDialog("错误", str);
							} else {
								Gson gson = new Gson();
								Type imageInfoType = new TypeToken<JsonResult2<ImageInfo, ImageInfo>>() {
								}.getType();
								JsonResult2<ImageInfo, ImageInfo> jsonResult = gson
										.fromJson(b.getContent(),
												imageInfoType);
								if (jsonResult.isSuccess()) {
									showAlertDialog("提示", "上传图片成功");
									ImageInfo image = jsonResult.getRow();
									// On success the returned row is recorded for its slot, and
									// the slot is reloaded from the server so the view shows the
									// uploaded copy.
									fileDidUploaded(image, finalType);
									Log.e("车辆图片", "上传成功");
								} else {
									showAlertDialog("提示", jsonResult.getInfo());
								}
							}
						} catch (JsonParseException | NullPointerException e) {
							showAlertDialog("错误", "数据解析出错");
						}
					}
				}, data);
			} else {
				showAlertDialog("提示", "请先选择文件再进行保存");
			}
		} catch (UnsupportedEncodingException ex) {
		}
	}

	private HandlerThread imageRealPathThread = null;
	private ImageRealPathHandler imageRealPathHandler = null;

	/**
	 * Records the uploaded image under its slot key and queues a detail lookup for the matching
	 * view on the lookup thread. Codes other than 3 to 6 are ignored.
	 */
	private void fileDidUploaded(ImageInfo image, int type) {
		switch (type) {
		case 3:
			this.credential_images.put("operation_photo", image);
			imageRealPathHandler.post(new ImageServerPathRunnable(
					car.userID, 3, car.carPlate, R.id.operation_photo_image));
			break;
		case 4:
			this.credential_images.put("travel_photo", image);
			imageRealPathHandler.post(new ImageServerPathRunnable(
					car.userID, 4, car.carPlate, R.id.travel_photo_image));
			break;
		case 5:
			this.credential_images.put("drive_photo", image);
			imageRealPathHandler.post(new ImageServerPathRunnable(
					car.userID, 5, car.carPlate, R.id.drive_photo_image));
			break;
		case 6:
			this.credential_images.put("car_photo", image);
			imageRealPathHandler.post(new ImageServerPathRunnable(
					car.userID, 6, car.carPlate, R.id.car_photo_image));
			break;
		}
	}

	/**
	 * Runs on the lookup thread. It asks img/detail for the image of one user, type and plate,
	 * then forwards its URL path to imageRealPathHandler along with the view id.
	 */
	private class ImageServerPathRunnable implements Runnable {
		private String userid;
		private int type;
		private String plate;
		private int id;

		public ImageServerPathRunnable(String userid, int type, String plate,
				int id) {
			this.userid = userid;
			this.type = type;
			this.plate = plate;
			this.id = id;
		}

		@Override
		public void run() {
			Log.e("loadImageForType", "loadImageForType: " + type);
			Map<String, String> submitData = new HashMap<String, String>();
			submitData.put("userid", userid);
			submitData.put("type", new Integer(type).toString());
			submitData.put("plate", plate);
			new JSONObject(submitData);
			RequestData data = new RequestData();
			data.uri = ServerAddress.HOST + "img/detail.shtml";
			data.body = HttpUtils.generateBody(submitData);
			HttpTask task = new HttpTask(TruckEditActivity.this,
					new TaskResultListener() {

						@Override
						public void result(ResposneBundle b) {
							String str = b.getContent();
							try {
								Gson gson = new Gson();
								Type typeToken = new TypeToken<JsonResult<ImageInfo>>() {
								}.getType();
								JsonResult<ImageInfo> jsonResult = gson
										.fromJson(str, typeToken);
								// Only the first row is used. A success reply with no rows just
								// logs the info text.
								if (jsonResult.isSuccess() && jsonResult.getRows().size() > 0) {
									ImageInfo image = jsonResult.getRows()
											.get(0);
									// Keeps credential_images in step with the server, so
									// deleteImage works for images that were loaded rather than
									// uploaded here.
									switch (type) {
									case 3:
										credential_images.put(
												"operation_photo", image);
										break;
									case 4:
										credential_images.put(
												"travel_photo", image);
										break;
									case 5:
										credential_images.put(
												"drive_photo", image);
										break;
									case 6:
										credential_images.put("car_photo",
												image);
										break;
									}
									Message message = imageRealPathHandler
											.obtainMessage();
									message.obj = image.getImgUrl();
									message.arg1 = id;
									imageRealPathHandler.sendMessage(message);
								} else {
									Log.e(TAG, jsonResult.getInfo());
								}
							} catch (JsonParseException | NullPointerException e) {
								e.printStackTrace();
								showAlertDialog("错误", "数据解析出错");
							}
						}
					});
			task.execute(data);
		}
	}

	/**
	 * Bound to the lookup thread's looper, so the blocking connection below runs off the main
	 * thread and one message at a time, in queue order.
	 */
	private class ImageRealPathHandler extends Handler {
		public ImageRealPathHandler() {
		}

		public ImageRealPathHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			try {
				// msg.obj holds a server-relative path, which is joined to HOST to form the
				// request URL.
				String url = ServerAddress.HOST + msg.obj.toString();
				final int id = msg.arg1;
				URL serverUrl = new URL(url);
				HttpURLConnection conn = (HttpURLConnection) serverUrl
						.openConnection();
				conn.setRequestMethod("GET");
				// Sends the current session id as JSESSIONID so the request is tied to the
				// logged-in session.
				conn.setRequestProperty("Cookie", "JSESSIONID=" + ServerAddress.sessionId);
				conn.setRequestProperty("Accept", "image/webp,*/*;q=0.8");
				conn.setRequestProperty("Accept-Encoding",
						"gzip, deflate, sdch");
				conn.setRequestProperty("Accept-Language",
						"zh-CN,zh;q=0.8,en;q=0.6");
				conn.setRequestProperty("Connection", "keep-alive");
				conn.setRequestProperty("User-Agent",
								"Mozilla/5.0 (Windows; U; Windows NT 5.1; zh-CN; rv:1.9.2.8) Firefox/3.6.8");
				// Redirects are not followed so the Location header stays readable;
				// getResponseCode forces the request to be sent before that header is read.
				conn.setInstanceFollowRedirects(false);
				conn.getResponseCode();
				// 服务器以重定向返回图片的真实地址
				String location = conn.getHeaderField("Location");
				loadImage(location, id);
			} catch (MalformedURLException e) {
				Log.e("ImageRealPathHandler", e.getMessage());
				e.printStackTrace();
			} catch (IOException e) {
				Log.e("ImageRealPathHandler", e.getMessage());
				e.printStackTrace();
			}
			super.handleMessage(msg);
		}
	}
}
