/*
 * Shows one truck record, passed in as the "car" intent extra, on two tabs: a form of fields and
 * four credential photos. A reviewer can approve the record through the audit endpoint. Form rows
 * are SubmitModel objects drawn by SimpleSubmitAdapter, and each spinner is found by using its
 * SubmitModel as the view tag. The province, city and county spinners cascade and start on the
 * names stored in car. For photos, onResume posts ImageServerPathRunnable jobs to a HandlerThread;
 * each fetches the image record, caches it in credential_images and sends its URL to
 * ImageRealPathHandler, which hands the final URL to loadImage for download and display through
 * mainHandler. Picking or shooting a photo runs through onActivityResult, compression, uploadImage
 * and fileDidUploaded, which queues a fresh lookup.
 */
package com.rennotia.jingbo.transport;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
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
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.Toast;

import com.rennotia.jingbo.transport.adapter.LogisticsCompanyAdapter;
import com.rennotia.jingbo.transport.adapter.SimpleSubmitAdapter;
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
import com.rennotia.jingbo.transport.network.HttpUtils;
import com.rennotia.jingbo.transport.network.ServerAddress;
import com.rennotia.jingbo.transport.utils.GraphUtils;
import com.rennotia.jingbo.transport.view.CustSubmitListView;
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

/**
 * The fields inflater and back_btn and the methods startHttpTask, showAlertDialog and
 * initLayoutMode are not declared here, so they are inherited from BaseActivity or its ancestors.
 */
public class CarVerificationDetailActivity extends BaseActivity {
	private final String TAG = "CarVerificationDetailActivity";
	/**
	 * The two request codes let onActivityResult tell a camera result from a gallery result.
	 */
	private final int PHOTO_REQUEST_CODE = 9;
	private final int GALLERY_REQUEST_CODE = 25;
	private CustSubmitListView listView = null;
	/**
	 * The rows show in the form in the order they are added; the list stays empty when the extra
	 * holds no car.
	 */
	private List<SubmitModel> list;
	private Button saveButton = null;
	private TruckInfo car = null;
	private List<SProvince> provinceList = null;
	/**
	 * These backing lists are handed to the city and county adapters and then changed in place
	 * followed by notifyDataSetChanged, so they must keep the same instances and never be
	 * reassigned.
	 */
	private List<SCity> fromCityList = new ArrayList<SCity>();
	private List<String> fromCountyList = new ArrayList<String>();
	private List<SCity> toCityList = new ArrayList<SCity>();
	private List<String> toCountyList = new ArrayList<String>();
	/**
	 * A row's index here is the value submitted for transType: index 0 is the empty entry and
	 * indexes 1 and 2 are the two named types.
	 */
	private List<String> transTypeList = new ArrayList<String>();
	/**
	 * Filled in onResume from the server, with a blank UserInfo at index 0 ahead of the returned
	 * rows.
	 */
	private List<UserInfo> logisticsCompanyList = new ArrayList<UserInfo>();
	private ArrayAdapter<SProvince> fromProvinceAdapter = null;
	private ArrayAdapter<SProvince> toProvinceAdapter = null;
	private ArrayAdapter<SCity> fromCityAdapter = null;
	private ArrayAdapter<SCity> toCityAdapter = null;
	private ArrayAdapter<String> fromCountyAdapter = null;
	private ArrayAdapter<String> toCountyAdapter = null;
	
	private Spinner from_province_btn;
	private Spinner from_city_btn;
	private Spinner from_district_btn;
	
	private Spinner to_province_btn;
	private Spinner to_city_btn;
	private Spinner to_district_btn;
	
	private Spinner transType_btn;
	private Spinner logisticsCompany_btn;
	
	/**
	 * Each SubmitModel is added to the form and also serves as the tag of its rendered view, which
	 * is how the spinners below are found with findViewWithTag.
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
	private UserInfo selectedLogisticsCompany = null;
	/**
	 * Keyed by car_photo, operation_photo, drive_photo and travel_photo. Lookups and uploads fill
	 * it; deleteImage reads the image id from it.
	 */
	private HashMap<String, ImageInfo> credential_images = new HashMap<String, ImageInfo>();
	private String[] carTypeList;
	
	/**
	 * The thread and its handler are created in onResume and the thread is quit in onPause, so
	 * every lookup posted to the handler needs the activity to be resumed.
	 */
	private HandlerThread imageRealPathThread = null;
	private ImageRealPathHandler imageRealPathHandler = null;
	
	private AlertDialog selectFileDialog;
    /**
     * Holds first the photo folder and then the timestamped file the camera app is told to write
     * into; onActivityResult reads it back.
     */
    private File imageFile;
    /**
     * The compressed file produced from the camera or gallery image; uploadImage checks that this
     * field exists before it sends anything.
     */
    private File imageUpload;
    /**
     * Gives camera files a 14-digit timestamp name, year down to seconds, followed by .jpg.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
    /**
     * Set by the photo click that opened the chooser and read when the picked image comes back, so
     * the upload goes to the slot that was tapped.
     */
    private int uploadedImageType;
    
    public Map<String, SoftReference<Drawable>> imageCache = new HashMap<String, SoftReference<Drawable>>();
    
    /**
     * Created as a field while the activity is built on the main thread, so handleMessage runs
     * there. arg1 carries the target ImageView id and obj the Drawable; a failed download sends
     * null and clears the image.
     */
    Handler mainHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            Log.e("Main thread", "更新UI");
            Drawable drawable=(Drawable) msg.obj;
            int id = msg.arg1;
            ImageView img=(ImageView) findViewById(id);
            img.setImageDrawable(drawable);
        }       
    }; 
	
	@Override
	protected void onConentViewLoad(ViewGroup conent) {
		initLayoutMode(VIEW_MODE.HEADER_WITH_TITLE);
		initLayoutMode(VIEW_MODE.HEADER_WITH_BACK);
		initLayoutMode(VIEW_MODE.NO_FOOTER);
		back_btn.setText("返回");
		setTitle("车辆信息");
		inflater.inflate(R.layout.activity_car_verification_detail, conent);
		
		Intent carIntent = getIntent();
		// Later steps read car's fields outside the null check, so the extra is needed for the
		// screen to build.
		car = (TruckInfo) carIntent.getSerializableExtra("car");
		TabHost tabHost = (TabHost) findViewById(R.id.tabhost);
		tabHost.setup();
		tabHost.addTab(tabHost.newTabSpec("tab1").setIndicator("基本信息").setContent(R.id.truck_basic_info));
		tabHost.addTab(tabHost.newTabSpec("tab2").setIndicator("证件照").setContent(R.id.truck_ident_photos));
		tabHost.setCurrentTab(0);
		
		saveButton = (Button) findViewById(R.id.save_btn);
		saveButton.setVisibility(View.VISIBLE);
		saveButton.setText("审核通过");
		// Sends only the car id to the audit endpoint and reports the server's reply in a dialog.
		saveButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Map<String, String> map = new HashMap<String, String>();
				map.put("carid", car.carID);
				final HttpUtils.RequestData requestData = new HttpUtils.RequestData();
				requestData.uri = ServerAddress.HOST + "carInfo/auditCarInfo.shtml";
				requestData.body = HttpUtils.generateBody(map);
				startHttpTask(new HttpTask.TaskResultListener() {

					@Override
					public void result(HttpUtils.ResposneBundle b) {
						String json_result = b.getContent();
						
						// A reply that contains "exception" counts as a server error, and only the
						// text after the first match is shown. For example, "x exception: bad id"
						// shows ": bad id".
						int position = json_result.indexOf("exception");
						if (position >= 0) {
							json_result = json_result.substring(position + "exception".length(), json_result.length());
							showAlertDialog("错误", json_result);
							
						} else {
							try {
								Gson json = new Gson();
								Type type = new TypeToken<JsonResult<TruckInfo>>() {}.getType();
								// The body is parsed only to read its info text, which appears in
								// both branches; the catch also covers a null reply or result.
								JsonResult<TruckInfo> jsonResult = json.fromJson(b.getContent(), type);
								
								if (jsonResult.isSuccess()) {
									showAlertDialog("提示", jsonResult.getInfo());
								} else {
									showAlertDialog("提示", jsonResult.getInfo());
								}
							} catch(JsonParseException | NullPointerException e) {
								e.printStackTrace();
								showAlertDialog("错误", "数据解析出错");
							}
						}
					}
					
				}, requestData);
			}
		});
		
		listView = (CustSubmitListView) findViewById(R.id.list_view);
		list = new ArrayList<SubmitModel>();
		
		if (car != null) {
			list.add(new SubmitModel("车牌号：", "carPlate", car.carPlate, "", false, "edit", true));
			list.add(new SubmitModel("车主姓名：", "carOwner", car.carOwner, "", false, "edit", true));
			list.add(new SubmitModel("车主电话：", "carOwnerTel", car.carOwnerTel, "", false, "edit", true));
			list.add(new SubmitModel("身份证号：", "carOwnerNo", car.carOwnerNo, "", false, "edit", true));
			
			list.add(new SubmitModel("车辆识别码：", "carNo", car.carNo, "", false, "edit", true));
			list.add(new SubmitModel("年审日期 ：", "carVerifyDate", car.carVerifyDate, "格式  2015-1-16", false, "date", true));
			
			// The select rows start with empty values; the spinners wired below show the choices.
			carFprovince =  new SubmitModel("始发省：", "carFprovince", "", "", false, "select", true);
			list.add(carFprovince);
			carFcity =  new SubmitModel("始发市：", "carFcity", "", "", false, "select", true);
			list.add(carFcity);
			carFcounty =  new SubmitModel("始发县区：", "carFcounty", "", "", true, "select", true);
			list.add(carFcounty);
			
			carTprovince = new SubmitModel("目的省：", "carTprovince", "", "", false, "select", true);
			list.add(carTprovince);
			carTcity = new SubmitModel("目的市：", "carTcity", "", "", false, "select", true);
			list.add(carTcity);
			carTcounty = new SubmitModel("目的县区：", "carTcounty", "", "", true, "select", true);
			list.add(carTcounty);
			
			carType = new SubmitModel("车辆类型：", "carType", car.carType, "", false, "select", true);
			list.add(carType);
			
			// The numeric car fields become strings through concatenation, so the edit rows
			// receive text such as "4.2".
			SubmitModel carLength = new SubmitModel("车辆长度：", "carLength", car.carLength +"", "单位 米", false, "edit", true);
			carLength.jsonType = "float";
			list.add(carLength);
			
			SubmitModel carWidth = new SubmitModel("车辆宽度：", "carWidth", car.carWidth +"", "单位 米", false, "edit", true);
			carWidth.jsonType = "float";
			list.add(carWidth);
			
			SubmitModel carHeight = new SubmitModel("车辆高度：", "carHeight", car.carHeight +"", "单位 米", false, "edit", true);
			carHeight.jsonType = "float";
			list.add(carHeight);
			
			SubmitModel carWeight = new SubmitModel("车辆载重 ：", "carWeight", car.carWeight +"", "单位 吨", false, "edit", true);
			carWeight.jsonType = "float";
			list.add(carWeight);
			
			list.add(new SubmitModel("随车联系电话：", "carTelNo", car.carTelNo, "", false, "edit", true));

			list.add(new SubmitModel("驾驶员：", "driverName", car.driverName, "", true, "edit", true));
			
			transType = new SubmitModel("运输类型：", "transType", "", "", false, "select", true);
			list.add(transType);
			
			compName = new SubmitModel("挂靠公司名称：", "compName", car.compName, "", true, "select", true);
			list.add(compName);
		}
		
		// The adapter must be attached before any findViewWithTag lookup below, because the tagged
		// spinners exist only once the rows are rendered.
		SimpleSubmitAdapter submitAdpater = new SimpleSubmitAdapter(list, R.layout.simple_submit_item, inflater);
		listView.setAdapter(submitAdpater);
		
		carTypeList = getResources().getStringArray(R.array.wanted_type);
		Spinner carTypeSpinner = (Spinner) listView.getContentView().findViewWithTag(carType);
		ArrayAdapter<CharSequence> carTypeArray = ArrayAdapter.createFromResource(this, R.array.wanted_type, android.R.layout.simple_spinner_item);
		carTypeSpinner.setAdapter(carTypeArray);
		// getCarTypePosition returns 0 when the stored type is not in the resource array, so an
		// unknown type shows the first entry.
		carTypeSpinner.setSelection(getCarTypePosition(carTypeList, car.carType), true);
		
		provinceList = loadProvice();
		//from province
		from_province_btn = (Spinner) listView.getContentView().findViewWithTag(carFprovince);
		from_city_btn = (Spinner) listView.getContentView().findViewWithTag(carFcity);
		from_district_btn = (Spinner) listView.getContentView().findViewWithTag(carFcounty);
		
		fromProvinceAdapter = new ArrayAdapter<SProvince>(this, android.R.layout.simple_spinner_item, provinceList);
		from_province_btn.setAdapter(fromProvinceAdapter);
		fromCityAdapter = new ArrayAdapter<SCity>(this, android.R.layout.simple_spinner_item, fromCityList);
		from_city_btn.setAdapter(fromCityAdapter);
		fromCountyAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, fromCountyList);
		from_district_btn.setAdapter(fromCountyAdapter);
		
		// Province changes cascade: the city list is replaced, the county list emptied, and the
		// city spinner moved, which in turn fires the city listener.
		from_province_btn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
				// Uses a fresh loadProvice result rather than provinceList, indexed by the adapter
				// position; this relies on both lists having the same order.
				SProvince p = loadProvice().get(position);
				if (p != null && p.cityList != null) {
					// Counties are cleared first so the old province's counties are not shown
					// before the city listener refills them.
					fromCountyList.clear();
					fromCityList.clear();
					fromCityList.addAll(p.cityList);
					
					fromCountyAdapter.notifyDataSetChanged();
					fromCityAdapter.notifyDataSetChanged();
					
					// Picks the car's stored city in the new list, or index 0 when it is absent.
					from_city_btn.setSelection(getCityPosition(fromCityList, car.carFcity), true);
				}
			}
			public void onNothingSelected(AdapterView<?> adapterView) {}
			});
		from_city_btn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
				SCity c = fromCityAdapter.getItem(position);
				// A city with no areaList leaves the county spinner as it was after the province
				// listener emptied it.
				if (c != null && c.areaList != null) {
					fromCountyList.clear();
					fromCountyList.addAll(c.areaList);
					
					fromCountyAdapter.notifyDataSetChanged();
					from_district_btn.setSelection(getDistrictPosition(fromCountyList, car.carFcounty), true);
				}
			}
			public void onNothingSelected(AdapterView<?> adapterView) {
				return;
			}
		});
		// Set after both listeners are attached, so this one call runs the whole province, city
		// and county cascade to the stored values.
		from_province_btn.setSelection(getProvincePosition(provinceList, car.carFprovince), true);
		
		//to province
		to_province_btn = (Spinner) listView.getContentView().findViewWithTag(carTprovince);
		to_city_btn = (Spinner) listView.getContentView().findViewWithTag(carTcity);
		to_district_btn = (Spinner) listView.getContentView().findViewWithTag(carTcounty);
		
		// This adapter gets its own loadProvice list, while the listener below indexes
		// provinceList, so the two must keep the same order.
		toProvinceAdapter = new ArrayAdapter<SProvince>(this, android.R.layout.simple_spinner_item, loadProvice());
		to_province_btn.setAdapter(toProvinceAdapter);
		toCityAdapter = new ArrayAdapter<SCity>(this, android.R.layout.simple_spinner_item, toCityList);
		to_city_btn.setAdapter(toCityAdapter);
		toCountyAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, toCountyList);
		to_district_btn.setAdapter(toCountyAdapter);
		
		to_province_btn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {  
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
				SProvince p = provinceList.get(position);
				if (p != null && p.cityList != null) {
					toCountyList.clear();
					toCityList.clear();
					toCityList.addAll(p.cityList);
					
					toCountyAdapter.notifyDataSetChanged();
					toCityAdapter.notifyDataSetChanged();
					
					to_city_btn.setSelection(getCityPosition(toCityList, car.carTcity), true);
				}
			}
			public void onNothingSelected(AdapterView<?> adapterView) {
				
			}
		});
		to_city_btn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {  

			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
				SCity c = toCityAdapter.getItem(position);
				if (c != null && c.areaList != null) {
					toCountyList.clear();
					toCountyList.addAll(c.areaList);
					
					toCountyAdapter.notifyDataSetChanged();
					
					to_district_btn.setSelection(getDistrictPosition(toCountyList, car.carTcounty), true);
				}
			}
	
			public void onNothingSelected(AdapterView<?> adapterView) {
				return;
			}
		});
		// Same cascade as the origin spinners, driven by the destination names stored in car.
		to_province_btn.setSelection(getProvincePosition(provinceList, car.carTprovince), true);
		
		//transport type
		transType_btn = (Spinner) listView.getContentView().findViewWithTag(transType);
		transTypeList.add("");
		transTypeList.add("普货");
		transTypeList.add("危化品");
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.trans_type_item, transTypeList);
		transType_btn.setAdapter(adapter);
		transType_btn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {  
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
				// Submits the spinner position itself, so reordering transTypeList would change
				// the submitted codes.
				transType.setSubmitValue(position);
			}
			public void onNothingSelected(AdapterView<?> adapterView) {
				return;
			}
		});
		// car.transType is used directly as a list index and has to be 0, 1 or 2.
		transType_btn.setSelection(car.transType, true);
		
		//logistics company
		logisticsCompany_btn = (Spinner) listView.getContentView().findViewWithTag(compName);
		// The company list is empty until the onResume request fills it.
		logisticsCompanyAdapter = new LogisticsCompanyAdapter(logisticsCompanyList, R.layout.logistics_company_item, inflater);	
		logisticsCompany_btn.setAdapter(logisticsCompanyAdapter);
		logisticsCompany_btn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {  
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
				// Guards the first selection event, which can arrive while the list is still
				// empty.
				if (logisticsCompanyList.size() > 0) {
					selectedLogisticsCompany = logisticsCompanyList.get(position);
					compName.setSubmitValue(selectedLogisticsCompany.userRealName);
				}
			}
			public void onNothingSelected(AdapterView<?> adapterView) {
				return;
			}
		});

		// The chooser dialog has to exist before any photo click below can show it.
		initImageSelectionDialog();
		
		ImageView car_photo_image = (ImageView) findViewById(R.id.car_photo_image);
		car_photo_image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The integer codes 6, 3, 5 and 4 name the photo slots; deleteImage,
				// fileDidUploaded and ImageServerPathRunnable use the same code-to-key-to-view
				// mapping.
				uploadedImageType = 6;
				selectFileDialog.show();
			}
		});
		ImageView operation_photo_image = (ImageView) findViewById(R.id.operation_photo_image);
		operation_photo_image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				uploadedImageType = 3;
				selectFileDialog.show();
			}
		});
		ImageView drive_photo_image = (ImageView) findViewById(R.id.drive_photo_image);
		drive_photo_image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				uploadedImageType = 5;
				selectFileDialog.show();
			}
		});
		ImageView travel_photo_image = (ImageView) findViewById(R.id.travel_photo_image);
		travel_photo_image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				uploadedImageType = 4;
				selectFileDialog.show();
			}
		});
		
		Button zoom_in_car_photo = (Button) findViewById(R.id.zoom_in_car_photo);
		zoom_in_car_photo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ImageView imageView = (ImageView) findViewById(R.id.car_photo_image);
				Drawable image = imageView.getDrawable();
				// The zoom screen gets no extras; it receives the drawable through the ImageHolder
				// singleton, which is set just before the start.
				ImageHolder.getInstance().setImage(image);
				Intent in = new Intent(CarVerificationDetailActivity.this, ImageDetailActivity.class);
				CarVerificationDetailActivity.this.startActivity(in);
			}
		});
		
		Button zoom_in_operation_photo = (Button) findViewById(R.id.zoom_in_operation_photo);
		zoom_in_operation_photo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ImageView imageView = (ImageView) findViewById(R.id.operation_photo_image);
				Drawable image = imageView.getDrawable();
				ImageHolder.getInstance().setImage(image);
				Intent in = new Intent(CarVerificationDetailActivity.this, ImageDetailActivity.class);
				CarVerificationDetailActivity.this.startActivity(in);
			}
		});

		Button zoom_in_drive_photo = (Button) findViewById(R.id.zoom_in_drive_photo);
		zoom_in_drive_photo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ImageView imageView = (ImageView) findViewById(R.id.drive_photo_image);
				Drawable image = imageView.getDrawable();
				ImageHolder.getInstance().setImage(image);
				Intent in = new Intent(CarVerificationDetailActivity.this, ImageDetailActivity.class);
				CarVerificationDetailActivity.this.startActivity(in);
			}
		});
		
		Button zoom_in_travel_photo = (Button) findViewById(R.id.zoom_in_travel_photo);
		zoom_in_travel_photo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ImageView imageView = (ImageView) findViewById(R.id.travel_photo_image);
				Drawable image = imageView.getDrawable();
				ImageHolder.getInstance().setImage(image);				
				Intent in = new Intent(CarVerificationDetailActivity.this, ImageDetailActivity.class);
				CarVerificationDetailActivity.this.startActivity(in);
			}
		});
		
		Button delete_car_photo = (Button) findViewById(R.id.delete_car_photo);
		delete_car_photo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Deletes whatever record is cached under this slot's key; it fails with a dialog
				// if that slot has never been loaded or uploaded.
				deleteImage(6);
			}
		});
		
		Button delete_operation_photo = (Button) findViewById(R.id.delete_operation_photo);
		delete_operation_photo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteImage(3);
			}
		});
		
		Button delete_drive_photo = (Button) findViewById(R.id.delete_drive_photo);
		delete_drive_photo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteImage(5);
			}
		});
		
		Button delete_travel_photo = (Button) findViewById(R.id.delete_travel_photo);
		delete_travel_photo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteImage(4);
			}
		});
		
	}
	
	private LogisticsCompanyAdapter logisticsCompanyAdapter = null;
	
	@Override
	protected void onResume() {
		super.onResume();
		
		Map<String, String> map = new HashMap<String, String>();
		map.put("page", "0");
		map.put("limit", "0");
		// Filters the member list by these fixed page, limit and member type values.
		map.put("memtype", "4");

		HttpUtils.RequestData requestData = new HttpUtils.RequestData();
		requestData.uri = ServerAddress.HOST + "member/getmemlist.shtml";
		requestData.body = HttpUtils.generateBody(map);
		
		this.startHttpTask(new HttpTask.TaskResultListener() {
			public void result(HttpUtils.ResposneBundle b) {
				String json_result = b.getContent();
				try {
					Gson json = new Gson();
					Type type = new TypeToken<JsonResult<UserInfo>>(){}.getType();
					JsonResult<UserInfo> jsonResult = json.fromJson(json_result, type);
					if (jsonResult.isSuccess()) {
						logisticsCompanyList.clear();
						// The blank placeholder at index 0 is the fallback position. When
						// car.compName is null it also matches, because TextUtils.equals treats
						// two nulls as equal.
						logisticsCompanyList.add(new UserInfo());
						logisticsCompanyList.addAll(jsonResult.getRows());
						logisticsCompanyAdapter.notifyDataSetChanged();
						int index = getLogisticsCompanyPosition(logisticsCompanyList, car.compName);
						// Selecting the stored company fires the listener above, which copies that
						// company's userRealName into compName.
						logisticsCompany_btn.setSelection(index, true);
					} else {
						showAlertDialog("提示", jsonResult.getInfo());
					}
				} catch(JsonParseException | NullPointerException e) {
					e.printStackTrace();
					showAlertDialog("错误", "数据解析出错");
				}
			}

		}, requestData);
		
		// A new thread is started on each resume, and its looper runs the four lookups one at a
		// time in posting order.
		imageRealPathThread = new HandlerThread("image_path");
		imageRealPathThread.start();
		imageRealPathHandler = new ImageRealPathHandler(imageRealPathThread.getLooper());

		imageRealPathHandler.post(new ImageServerPathRunnable(car.userID, 6, car.carPlate, R.id.car_photo_image));
		imageRealPathHandler.post(new ImageServerPathRunnable(car.userID, 3, car.carPlate, R.id.operation_photo_image));
		imageRealPathHandler.post(new ImageServerPathRunnable(car.userID, 5, car.carPlate, R.id.drive_photo_image));
		imageRealPathHandler.post(new ImageServerPathRunnable(car.userID, 4, car.carPlate, R.id.travel_photo_image));
		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// After quit the looper takes no more work. Posts made after this point and before the
		// next onResume do not run.
		imageRealPathThread.quit();
		imageRealPathThread = null;
	}
	
	/**
	 * Linear search for the first name match; it returns 0 when nothing matches or the list is
	 * empty.
	 */
	private int getProvincePosition(List<SProvince> province_list, String provinceName) {
		for (int i = 0; i < province_list.size(); i++) {
			SProvince province = province_list.get(i);
			if (TextUtils.equals(province.name, provinceName)) {
				return i;
			}
		}
		return 0;
	}
	
	/**
	 * Same first-match search over city names, with 0 as the fallback.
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
	 * Same first-match search over county strings, with 0 as the fallback.
	 */
	private int getDistrictPosition(List<String> district_list, String districtName) {
		for (int i = 0; i < district_list.size(); i++) {
			String county = district_list.get(i);
			if (TextUtils.equals(county, districtName)) {
				return i;
			}
		}
		return 0;
	}
	
	/**
	 * Matches on userRealName; index 0 is the placeholder, so a miss lands on the blank entry.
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
	 * Matches car.carType against the resource array and falls back to 0.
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
     * Runs the blocking download off both the main and the lookup threads. A null or unreachable
     * URL throws an IOException, which leaves drawable null, and the message is still sent.
     */
    private void loadImage(final String url, final int id) {

        //下载图片需要长时间, 我们采用独立的线程来处理
        Thread thread = new Thread() {
            @Override
            public void run() {
                Drawable drawable = null;
                try {
                    drawable = Drawable.createFromStream(new URL(url).openStream(), "image.png");
                } catch (IOException e) {
                    Log.d("test", e.getMessage());
                }

                // Hands the result to mainHandler, since only the main thread may touch the
                // ImageView.
                Message message = mainHandler.obtainMessage();
                message.arg1 = id;
                message.obj = drawable;
                mainHandler .sendMessage(message);
            }
        };

        thread.start();
    }
	
	/**
	 * Maps the slot code to its cache key and view id. An unknown code leaves image null and ends
	 * at the alert.
	 */
	private void deleteImage(int type) {
		ImageInfo image = null;
		int image_id = 0;
		switch(type) {
		case 6:
			image = credential_images.get("car_photo");
			image_id = R.id.car_photo_image;
			break;
		case 3:
			image = credential_images.get("operation_photo");
			image_id = R.id.operation_photo_image;
			break;
		case 5:
			image = credential_images.get("drive_photo");
			image_id = R.id.drive_photo_image;
			break;
		case 4:
			image = credential_images.get("travel_photo");
			image_id = R.id.travel_photo_image;
			break;
			}
		
		if (image == null) {
			this.showAlertDialog("提示", "图片不存在");
			return;
		}
		
		if (image_id != 0) {
			Map<String, String> map = new HashMap<String, String>();
			// The server deletes by the image id from the cached record, not by slot or plate.
			map.put("imgid", image.getImgId());

			HttpUtils.RequestData requestData = new HttpUtils.RequestData();
			requestData.uri = ServerAddress.HOST + "img/delimg.shtml";
			requestData.body = HttpUtils.generateBody(map);
			
			// Copied into a final local so the anonymous listener can use it.
			final int viewId = image_id;
			this.startHttpTask(new HttpTask.TaskResultListener() {
				public void result(HttpUtils.ResposneBundle b) {
					String json_result = b.getContent();
					try {
						Gson json = new Gson();
						Type type = new TypeToken<JsonResult>(){}.getType();
						JsonResult jsonResult = json.fromJson(json_result, type);
						if (jsonResult.isSuccess()) {
							showAlertDialog("提示", jsonResult.getInfo());
							ImageView imageView = (ImageView) findViewById(viewId);
							// Shows the add placeholder again once the server confirms.
							imageView.setImageResource(R.drawable.btn_add);
						} else {
							showAlertDialog("提示", jsonResult.getInfo());
						}
					} catch(JsonParseException | NullPointerException e) {
						e.printStackTrace();
						showAlertDialog("错误", "数据解析出错");
					}
				}
			}, requestData);
		}
	}
	
	/**
	 * Builds the chooser once. Each button dismisses the dialog before launching its intent, so
	 * the dialog does not stay over the returning activity.
	 */
	private void initImageSelectionDialog() {
		AlertDialog.Builder ab = new AlertDialog.Builder(this);
		View view = inflater.inflate(R.layout.file_menu, null);
		Button takeFile = (Button) view.findViewById(R.id.file);
		Button takePhoto = (Button) view.findViewById(R.id.photo);
		
		takeFile.setOnClickListener(new View.OnClickListener() {
           public void onClick(View v) {
        	   selectFileDialog.dismiss();
        	   pickImageFromGallery();
           }
        });
		takePhoto.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	selectFileDialog.dismiss();
             	prepareCameraForImage();
            }
         });
		
		ab.setCancelable(true).setView(view);
        selectFileDialog = ab.create();
	}
	
	private void pickImageFromGallery() {
		try {
		    Intent pickIntent = new Intent(
		    Intent.ACTION_PICK,
		    android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

		    startActivityForResult(pickIntent, GALLERY_REQUEST_CODE);
		} catch (Exception e) {
			this.showAlertDialog("提示", "为找到系统图库");
		}
	  }

   private void prepareCameraForImage() {
	   // Photos go in a photo folder under the app's external files directory. A failed mkdirs or
	   // an unwritable folder only shows a toast, and the capture still goes ahead.
	   imageFile = new File(this.getExternalFilesDir(null) + "/photo");
       if (!imageFile.exists()) {
           if (!imageFile.mkdirs()) {
        	   Toast.makeText(this, "对不起，需要保存照片的文件夹路径错误，请检查", Toast.LENGTH_LONG).show();
           }

           if (!imageFile.canWrite()) {
        	   Toast.makeText(this, "没有找到SD卡或您的SD卡无法保存文件，请检查系统设置", Toast.LENGTH_SHORT).show();
           }
       }
    	   // The target file name is fixed before the camera starts, because the camera app writes
    	   // straight to the EXTRA_OUTPUT uri and returns no path.
    	   imageFile = new File(
    			   imageFile,  dateFormat.format(new Date())+".jpg");
           Uri photoUri = Uri.fromFile(imageFile);
           Intent start_camera = new Intent(
        		   MediaStore.ACTION_IMAGE_CAPTURE);
           start_camera.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
           try {
               startActivityForResult(start_camera, PHOTO_REQUEST_CODE);
           } catch (Exception e) {
        	   Toast.makeText(this, "对不起， 未您当前的系统中找到没有合适拍照程序", Toast.LENGTH_LONG).show(); 
           }
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
      // For the camera, success is judged by whether the promised file exists; the intent data is
      // not read.
      if (requestCode == PHOTO_REQUEST_CODE) {
          if (resultCode == RESULT_OK) {
              if (imageFile == null || !imageFile.exists()) {
            	  this.showAlertDialog("提示", "尚未选择任何照片");
                  return;
              }
              
              String path = imageFile.getAbsolutePath();
              // GraphUtils.compressImage is given 75; a null result skips the upload without a
              // message.
              imageUpload = GraphUtils.compressImage(this, path, 75);
              
              if (imageUpload != null) {
            	  uploadImage(car.userID, uploadedImageType, car.carPlate, imageUpload);
              }
          }
      }
      
      // A gallery result may be a content uri or a file uri, and both are turned into a filesystem
      // path for compression.
      if (requestCode == GALLERY_REQUEST_CODE) {
          if (resultCode == RESULT_OK) {
    		  if (intent == null) {
    			  this.showAlertDialog("提示", "尚未选择任何照片");
    			  return;
    		  }
    		  
			  String picturePath = "";
    		  Uri selectedImage = intent.getData();
    		  Log.e("image selected", selectedImage.toString());
    		  // Content uris are resolved through the MediaStore DATA column. A cursor with no row
    		  // ends silently, with no alert.
    		  if (!selectedImage.toString().startsWith("file://")) {
    	          String[] filePathColumn = { MediaStore.Images.Media.DATA };
    	          Cursor cursor = this.getContentResolver().query(selectedImage, filePathColumn, null, null, null);
    	          if (cursor != null && cursor.moveToFirst()) {
    	        	 
    	              int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
    	              picturePath = cursor.getString(columnIndex);
    	              Log.e("选择图片", picturePath);
    	              cursor.close();
    	          } else {
    	        	  return;
    	          }
    		  } else {
    			  picturePath = selectedImage.toString().replace("file://", "");
    		  }

              imageUpload = GraphUtils.compressImage(this, picturePath, 75);
              if (imageUpload != null) {
            	  uploadImage(car.userID, uploadedImageType, car.carPlate, imageUpload);
              } else {
            	  this.showAlertDialog("提示", "尚未选择任何照片");
              }
          } else {
        	  this.showAlertDialog("提示", "尚未选择任何照片");
          }
      }
  }
    

  /**
   * Sends a multipart POST with the slot code, user id, plate and file. On success the returned
   * record goes to fileDidUploaded with the same slot code captured in type.
   */
  private void uploadImage(String userid, final int type, String plate, File image){
		try {
			if (imageUpload != null && imageUpload.exists()) { 
				MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.STRICT);
				multipartEntity.addPart("type", new StringBody(new Integer(type).toString(), Charset.forName("UTF-8")));
				multipartEntity.addPart("id", new StringBody(userid, Charset.forName("UTF-8")));
				multipartEntity.addPart("carPlate", new StringBody(plate, Charset.forName("UTF-8")));
				
				FileBody fileBody = new FileBody(image, image.getName(), "application/octet-stream", "UTF-8");
				multipartEntity.addPart("file", fileBody);
				
				HttpUtils.RequestData requestData = new HttpUtils.RequestData();
				requestData.entity = multipartEntity;
				requestData.uri = ServerAddress.HOST + "img/newupload.shtml";
				
				this.startHttpTask(new HttpTask.TaskResultListener() {
					@Override
					public void result(HttpUtils.ResposneBundle b) {
	                    Log.e("上传图片结果", b.getContent());
	                    try {	
							String json_result = b.getContent();
							// Uses the same "exception" marker check as the audit reply.
							int position = json_result.indexOf("exception");
							if (position >= 0) {
								json_result = json_result.substring(position + "exception".length(), json_result.length());
								showAlertDialog("错误", json_result);
								
							} else {
			                    Gson json = new Gson();
			                    // Upload replies use JsonResult2, and the new record is read from
			                    // getRow rather than getRows.
			                    Type imageInfoType = new TypeToken<JsonResult2<ImageInfo, ImageInfo>>(){}.getType();
			                    JsonResult2<ImageInfo, ImageInfo> jsonResult = json.fromJson(b.getContent(), imageInfoType);
								if (jsonResult.isSuccess()) {
									showAlertDialog("提示", "上传图片成功");
									ImageInfo image = jsonResult.getRow();
									fileDidUploaded(image, type);
									Log.e("车辆图片", "上传成功");
								} else {
									showAlertDialog("提示", jsonResult.getInfo());
								}
							}
	                    } catch(JsonParseException | NullPointerException e) {
	                    	showAlertDialog("错误", "数据解析出错");
	                    }
					}
				}, requestData);
	
			} else {
				this.showAlertDialog("提示", "请先选择文件再进行保存");
			}
		} catch (UnsupportedEncodingException e) {}
  }
  
  /**
   * Caches the returned record under the slot's key and queues a fresh lookup, so the view shows
   * the copy stored on the server. Unknown codes do nothing.
   */
  private void fileDidUploaded(ImageInfo image, int type) {
	  switch(type) {
	  	case 6:
	  		credential_images.put("car_photo", image);
	  		imageRealPathHandler.post(new ImageServerPathRunnable(car.userID, 6, car.carPlate, R.id.car_photo_image));
	  		break;
	  	case 3:
	  		credential_images.put("operation_photo", image);
	  		imageRealPathHandler.post(new ImageServerPathRunnable(car.userID, 3, car.carPlate, R.id.operation_photo_image));
	  		break;
	  	case 5:
	  		credential_images.put("drive_photo", image);
	  		imageRealPathHandler.post(new ImageServerPathRunnable(car.userID, 5, car.carPlate, R.id.drive_photo_image));
	  		break;
	  	case 4:
	  		credential_images.put("travel_photo", image);
	  		imageRealPathHandler.post(new ImageServerPathRunnable(car.userID, 4, car.carPlate, R.id.travel_photo_image));
	  		break;
  		default:
	  }
  }
	
  /**
   * Draws the drawable at its intrinsic size onto a new bitmap, using ARGB_8888 unless the
   * drawable reports itself as opaque, in which case it uses the smaller RGB_565.
   */
  private Bitmap drawableToBitmap(Drawable drawable) {
	  int width = drawable.getIntrinsicWidth();
	  int height = drawable.getIntrinsicHeight();
	  Bitmap bitmap = Bitmap.createBitmap(
	    width,
	    height,
	    drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
	  Canvas canvas = new Canvas(bitmap);
	  drawable.setBounds(0, 0, width, height);
	  drawable.draw(canvas);
	  
	  return bitmap;
  }
      
  /**
   * Posted to imageRealPathHandler, so run executes on the lookup thread. Each instance fetches
   * the record for one slot code and plate and targets one ImageView id.
   */
  private class ImageServerPathRunnable implements Runnable {
		private String userid;
		private int type;
		private String plate;
		private int id;
		
		public ImageServerPathRunnable(String userid, int type, String plate, int id) {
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
			
			HttpUtils.RequestData requestData = new HttpUtils.RequestData();
			requestData.uri = ServerAddress.HOST + "img/detail.shtml";
			requestData.body = HttpUtils.generateBody(submitData);
			
			// The HttpTask is built with this activity and executed from the lookup thread; its
			// callback fills the cache and passes the image URL on.
			HttpTask task = new HttpTask(CarVerificationDetailActivity.this, new HttpTask.TaskResultListener() {
				public void result(HttpUtils.ResposneBundle b) {
					String json_result = b.getContent();

					try {
						Gson json = new Gson();
						Type typeToken = new TypeToken<JsonResult<ImageInfo>>() {}.getType();
						JsonResult<ImageInfo> jsonResult = json.fromJson(json_result, typeToken);
						// Only the first returned row is used; an empty or failed result just logs
						// the server info.
						if (jsonResult.isSuccess() && jsonResult.getRows().size() > 0) {
							ImageInfo image = jsonResult.getRows().get(0);
							switch(type) {
								case 6:
									credential_images.put("car_photo", image);
									break;
								case 3:
									credential_images.put("operation_photo", image);
									break;
								case 5:
									credential_images.put("drive_photo", image);
									break;
								case 4:
									credential_images.put("travel_photo", image);
									break;
								default:
								}
							
							// Sent as a message, not posted, so it reaches
							// ImageRealPathHandler.handleMessage with the relative URL in obj and
							// the ImageView id in arg1.
							Message message = imageRealPathHandler.obtainMessage();
							message.obj = image.getImgUrl();
							message.arg1 = id;
							imageRealPathHandler.sendMessage(message);
						} else {
							Log.e("CarVerificationDetailActivity", jsonResult.getInfo());
						}
					} catch(JsonParseException | NullPointerException e) {
						e.printStackTrace();
						showAlertDialog("错误", "数据解析出错");
					}
				}
			});
			task.execute(requestData);
		}
	}
  
  // Resolves the redirect target of an image URL and loads the image from there
  private class ImageRealPathHandler extends Handler {
	  public ImageRealPathHandler(){
		  
	  }
	  /**
	   * Binds the handler to the lookup thread's looper, so handleMessage makes its network call
	   * off the main thread.
	   */
	  public ImageRealPathHandler(Looper looper) {
	        super(looper);
	  }
	  @Override
	  public void handleMessage(Message msg) {
		  try {
			// The image record holds a path relative to the server, so the host is put in front of
			// it.
			String url = ServerAddress.HOST + msg.obj.toString();
			
			int id = msg.arg1;
			URL serverUrl = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) serverUrl.openConnection();
			conn.setRequestMethod("GET");

			// Sends the stored session id as a cookie so the image request belongs to the
			// logged-in session.
			conn.setRequestProperty("Cookie", "JSESSIONID=" + ServerAddress.sessionId);
			conn.setRequestProperty("Accept", "image/webp,*/*;q=0.8");
			conn.setRequestProperty("Accept-Encoding", "gzip, deflate, sdch");
			conn.setRequestProperty("Accept-Language", "zh-CN,zh;q=0.8,en;q=0.6");
			conn.setRequestProperty("Connection", "keep-alive");
			conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 5.1; zh-CN; rv:1.9.2.8) Firefox/3.6.8");
			// Redirects are not followed and getResponseCode sends the request, so the Location
			// header of the redirect can be read. A reply with no redirect gives null, which
			// loadImage treats as a failed download.
			conn.setInstanceFollowRedirects(false);
			conn.getResponseCode();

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
