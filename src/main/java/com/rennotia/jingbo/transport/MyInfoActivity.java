/*
 * Shows and edits the signed-in user's profile on two tabs: a list of basic fields and a set of
 * credential images. loadData posts to the server, updateListview parses the reply into userinfo,
 * and mainHandler then builds base_list, binds the cascading province, city and county spinners,
 * and applies the checkStatus lock. The save button reads each row's widget by its SubmitModel
 * tag, checks and converts it, and posts the map as JSON. Opening the second tab starts worker
 * threads that look up each image record and fetch its picture into credential_images, imageCache
 * and the ImageViews through mainHandler. Picking an image from the gallery or the camera uploads
 * it under the type code stored in uploadedImageType.
 */
package com.rennotia.jingbo.transport;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.Toast;

import com.rennotia.jingbo.transport.adapter.SimpleSubmitAdapter;
import com.rennotia.jingbo.transport.model.ImageHolder;
import com.rennotia.jingbo.transport.model.ImageInfo;
import com.rennotia.jingbo.transport.model.JsonResult;
import com.rennotia.jingbo.transport.model.JsonResult2;
import com.rennotia.jingbo.transport.model.SCity;
import com.rennotia.jingbo.transport.model.SProvince;
import com.rennotia.jingbo.transport.model.SubmitModel;
import com.rennotia.jingbo.transport.model.UserInfo;
import com.rennotia.jingbo.transport.network.HttpTask;
import com.rennotia.jingbo.transport.network.HttpUtils;
import com.rennotia.jingbo.transport.network.ServerAddress;
import com.rennotia.jingbo.transport.utils.GraphUtils;
import com.rennotia.jingbo.transport.view.CustSubmitListView;
import com.rennotia.jingbo.transport.view.MyDatePicker;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.ref.SoftReference;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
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
 * Builds on the inherited inflater, initLayoutMode, setTitle, showAlertDialog, startHttpTask and
 * loadProvice, none of which this class defines.
 */
public class MyInfoActivity extends BaseActivity{
	private final String TAG = "MyInfoActivity";
	
	/**
	 * Values placed in Message.arg1 so that mainHandler can tell a finished profile load from a
	 * finished image download.
	 */
	private final int LOAD_INFO_SUCCESS = 1;
	/**
	 * For this kind of message, arg2 carries the resource id of the ImageView that should receive
	 * the drawable in obj.
	 */
	private final int LOAD_IMAGE_SUCCESSFUL = 2;
	
	/**
	 * Request codes that onActivityResult compares against to tell a camera result from a gallery
	 * result.
	 */
	private final int PHOTO_REQUEST_CODE = 9;
	private final int GALLERY_REQUEST_CODE = 25;
	
	/**
	 * Stays null until the first successful load, and the tab and save handlers do nothing until
	 * then; each reload replaces it.
	 */
	private UserInfo userinfo = null;
	
	private CustSubmitListView listView;
	/**
	 * These six panels are shown or hidden by the tab listener, depending on userinfo.memberType.
	 */
	private LinearLayout identity_card_front_panel;
	private LinearLayout identity_card_back_panel;
	
	private LinearLayout organization_code_certificate_panel;
	private LinearLayout tax_registration_certificate_panel;
	private LinearLayout business_license_panel;
	private LinearLayout dangerous_transportation_license_panel;
	
	/**
	 * Rebuilt on each load. Its order is the order of the rows on screen and the order in which
	 * the save handler checks them; each model also serves as the tag of its own widget.
	 */
	private List<SubmitModel> base_list;
	
	private String[] dangerous_transport = null;
	
	/**
	 * The city and county lists are the backing lists of their adapters and are cleared and
	 * refilled in place, so notifyDataSetChanged picks up the change; assigning new lists would
	 * leave the adapters pointing at the old ones.
	 */
	private List<SProvince> provinceList = null;
	private List<SCity> fromCityList = new ArrayList<SCity>();
	private List<String> fromCountyList = new ArrayList<String>();
	
	private Spinner from_province_btn;
	private ArrayAdapter<SProvince> fromProvinceAdapter = null;
	private Spinner from_city_btn;
	private ArrayAdapter<SCity> fromCityAdapter = null;
	private Spinner from_district_btn;
	private ArrayAdapter<String> fromCountyAdapter = null;
	
	private ArrayAdapter<CharSequence> dangerous_adapter = null;
	private Spinner dangerous_btn;
	
	private SimpleSubmitAdapter baseSubmitAdpater;
	
	/**
	 * Keeping these models lets mainHandler find their spinners with findViewWithTag after the
	 * list adapter is set.
	 */
	private SubmitModel userProvince = null;
	private SubmitModel userCity = null;
	private SubmitModel userCounty = null;	
	private SubmitModel dangerous = null;
	
	/**
	 * imageFile is the file the camera writes to, and onActivityResult reads it back. imageUpload
	 * is the compressed copy that uploadImage sends.
	 */
	private File imageFile;
	private File imageUpload;
	private AlertDialog selectFileDialog;
	/**
	 * Set by each image's click handler just before the source dialog opens, and read when the
	 * picked image is uploaded, so the most recent click decides which credential is replaced.
	 */
	private int uploadedImageType;
	/**
	 * Keyed by the resolved image location. Soft references let the garbage collector free the
	 * drawables; the map is synchronized because worker threads read and write it.
	 */
	private Map<String, SoftReference<Drawable>> imageCache = Collections.synchronizedMap(new HashMap<String, SoftReference<Drawable>>());
	
	/**
	 * Maps a credential key such as "identity_card_front" to the record the server returned for
	 * it. Worker threads and upload callbacks write it, and deleteImage reads the imgid from it.
	 */
	private Map<String, ImageInfo> credential_images = Collections.synchronizedMap(new HashMap<String, ImageInfo>());
	/**
	 * Produces a 14-digit timestamp at one-second resolution for camera file names, so two photos
	 * taken in the same second get the same name.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
	
    /**
     * Sets up the header and the tabs, wires every button, then starts the profile load and builds
     * the image source dialog. The load finishes asynchronously, so the list rows appear later,
     * through mainHandler.
     */
    @Override
    protected void onConentViewLoad(ViewGroup container) {
    	this.initLayoutMode(VIEW_MODE.HEADER_WITH_TITLE);
		this.initLayoutMode(VIEW_MODE.HEADER_WITH_BACK);
		this.initLayoutMode(VIEW_MODE.NO_FOOTER);
		this.setTitle("个人信息");
		
    	inflater.inflate(R.layout.activity_my_info, container);
    	
    	this.listView = (CustSubmitListView) findViewById(R.id.my_info_base);
    	this.identity_card_front_panel = (LinearLayout) findViewById(R.id.identity_card_front_panel);
    	this.identity_card_back_panel = (LinearLayout) findViewById(R.id.identity_card_back_panel);
    	
    	this.organization_code_certificate_panel = (LinearLayout) findViewById(R.id.organization_code_certificate_panel);
    	this.tax_registration_certificate_panel = (LinearLayout) findViewById(R.id.tax_registration_certificate_panel);
    	this.business_license_panel = (LinearLayout) findViewById(R.id.business_license_panel);
    	this.dangerous_transportation_license_panel = (LinearLayout) findViewById(R.id.dangerous_transportation_license_panel);
    	
    	
    	// A TabHost found with findViewById has to have setup() called before addTab works.
    	TabHost tabHost = (TabHost) this.findViewById(android.R.id.tabhost);
    	tabHost.setup();
    	
    	TabHost.TabSpec tab1 = tabHost.newTabSpec("tab1");
    	tab1.setIndicator("基本资料").setContent(R.id.basic_info_tab);
    	tabHost.addTab(tab1);
    	
    	TabHost.TabSpec tab2 = tabHost.newTabSpec("tab2");
    	tab2.setIndicator("认证信息").setContent(R.id.ident_info_tab);
    	tabHost.addTab(tab2);
    	
    	tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener(){

			@Override
			public void onTabChanged(String tabId) {
				// Runs only when the second tab is chosen and the profile has loaded. Each time it
				// runs it starts new threads, so the images are fetched again on every return to
				// the tab.
				if(TextUtils.equals("tab2", tabId) && userinfo != null){
    				// memberType 2 shows both identity card panels and requests image types 1 and
    				// 2. Type 3 requests 10, 9 and 8, and type 4 adds 11; any other value hides
    				// every panel.
    				if(userinfo.memberType == 2){
    					Log.e(userinfo.getMemberTypeString(), "user id" + userinfo.id);
    					identity_card_front_panel.setVisibility(View.VISIBLE);
            			identity_card_back_panel.setVisibility(View.VISIBLE);
            			organization_code_certificate_panel.setVisibility(View.GONE);
            			tax_registration_certificate_panel.setVisibility(View.GONE);
            			business_license_panel.setVisibility(View.GONE);
            			dangerous_transportation_license_panel.setVisibility(View.GONE);
            			
            			// Each thread looks up the record for one type code and later passes the
            			// given ImageView id on to mainHandler, so the pairing of code and view
            			// here decides where each picture lands.
            			new Thread(new ImageServerPathRunnable(userinfo.id, 1, R.id.identity_card_front_image)).start();
            			new Thread(new ImageServerPathRunnable(userinfo.id, 2, R.id.identity_card_back_image)).start();
            			
        			}else if(userinfo.memberType == 3){
        				Log.e(userinfo.getMemberTypeString(), "user id" + userinfo.id);
        				identity_card_front_panel.setVisibility(View.GONE);
            			identity_card_back_panel.setVisibility(View.GONE);
        				organization_code_certificate_panel.setVisibility(View.VISIBLE);
            			tax_registration_certificate_panel.setVisibility(View.VISIBLE);
            			business_license_panel.setVisibility(View.VISIBLE);
            			dangerous_transportation_license_panel.setVisibility(View.GONE);
            			
            			new Thread(new ImageServerPathRunnable(userinfo.id, 10, R.id.organization_code_certificate_image)).start();
            			new Thread(new ImageServerPathRunnable(userinfo.id, 9, R.id.tax_registration_certificate_image)).start();
            			new Thread(new ImageServerPathRunnable(userinfo.id, 8, R.id.business_license_image)).start();
        			}else if(userinfo.memberType == 4){
        				Log.e(userinfo.getMemberTypeString(), "user id" + userinfo.id);
        				identity_card_front_panel.setVisibility(View.GONE);
            			identity_card_back_panel.setVisibility(View.GONE);
        				organization_code_certificate_panel.setVisibility(View.VISIBLE);
            			tax_registration_certificate_panel.setVisibility(View.VISIBLE);
            			business_license_panel.setVisibility(View.VISIBLE);
            			dangerous_transportation_license_panel.setVisibility(View.VISIBLE);
            			
            			new Thread(new ImageServerPathRunnable(userinfo.id, 10, R.id.organization_code_certificate_image)).start();
            			new Thread(new ImageServerPathRunnable(userinfo.id, 9, R.id.tax_registration_certificate_image)).start();
            			new Thread(new ImageServerPathRunnable(userinfo.id, 8, R.id.business_license_image)).start();
            			new Thread(new ImageServerPathRunnable(userinfo.id, 11, R.id.dangerous_transportation_license_image)).start();
        			}else{
        				identity_card_front_panel.setVisibility(View.GONE);
            			identity_card_back_panel.setVisibility(View.GONE);
        				organization_code_certificate_panel.setVisibility(View.GONE);
            			tax_registration_certificate_panel.setVisibility(View.GONE);
            			business_license_panel.setVisibility(View.GONE);
            			dangerous_transportation_license_panel.setVisibility(View.GONE);
        			}
    			}
			}
    		
    	});
    	
    	// The listener is registered first, but tab 0 is not "tab2", so selecting it here starts
    	// no image requests.
    	tabHost.setCurrentTab(0);
    	
    	Button save_btn = (Button) findViewById(R.id.save_btn);
    	save_btn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Reads each row's widget by its model tag. An edit row gives its text, a select
				// row gives the toString of the selected item, and a date row gives the picker
				// text. An empty non-nullable row, or a number that will not parse, shows an alert
				// and stops the whole save.
				Map<String, Object> submitData = new HashMap<String, Object>();
				String text = null;
				Object value = null;
				boolean submitEnable = true;
				if(userinfo != null){
					for(SubmitModel model: base_list){
						if(TextUtils.equals(model.getType(), "edit")){
							EditText widget = (EditText)listView.getContentView().findViewWithTag(model);
							text = widget.getText().toString();
							value = text;
						}else if(TextUtils.equals(model.getType(), "select")){
							Spinner widget = (Spinner)listView.getContentView().findViewWithTag(model);
							Object selected = widget.getSelectedItem();
							if(selected != null){
								text = selected.toString();
								value = text;
							}
						}else if(TextUtils.equals(model.getType(), "date")){
							MyDatePicker widget = (MyDatePicker)listView.getContentView().findViewWithTag(model);
							text = widget.getText().toString();
							value = text;
						}
						if(TextUtils.isEmpty(text)){
							if(!model.isNullable()){
								showAlertDialog("提示", model.getLabel() + "不能为空");
								submitEnable = false;
								break;
							}
						}else{
							// For jsonType "int" the text is parsed and kept on the model, so "12"
							// is sent as the number 12 rather than the string; "12a" fails and
							// stops the save.
							if(TextUtils.equals("int", model.jsonType)){
								try{
									int num = Integer.valueOf(text);
									model.setSubmitValue(num);
								}catch(Exception e){
									showAlertDialog("提示", model.getLabel() + "必须为数字");
									submitEnable = false;
									break;
								}
							}else if(TextUtils.equals("float", model.jsonType)){
								try{
									float num = Float.valueOf(text);
									model.setSubmitValue(num);
								}catch(Exception e){
									showAlertDialog("提示", model.getLabel() + "必须为数字");
									submitEnable = false;
									break;
								}
							}
							String key = model.getKey();
							// A submit value already on the model wins over the text. For the
							// transport row this sends the spinner position set by its listener,
							// not the label that is shown.
							value = model.getSubmitValue() != null? model.getSubmitValue(): value;
							submitData.put(key, value);
							// Cleared only after a value is stored, so that the next row starts
							// with no leftover text.
							text = null;
							value = null;
						}
						
					}
					
					if(submitEnable){
						// The memberType row holds the display string from getMemberTypeString, so
						// it is replaced with the numeric member type before sending.
						submitData.put("id", userinfo.id);
						submitData.remove("memberType");
						submitData.put("memberType", userinfo.memberType);
						
						// JSONObject serialises the map with boxed numbers as JSON numbers, and
						// the result is posted as the request's JSON string.
						JSONObject job = new JSONObject(submitData);
						HttpUtils.RequestData data = new HttpUtils.RequestData();
						data.uri = ServerAddress.HOST + "user/updateuser.shtml";
						data.jsonStr = job.toString();
					
						startHttpTask(new HttpTask.TaskResultListener(){

							@Override
							public void result(HttpUtils.ResposneBundle b) {
								try{
									String str = b.getContent();
									// A reply that contains the word "exception" is treated as a
									// server error: only the text after the word is shown. For
									// example, "x exception: bad" shows ": bad".
									int idx = str.indexOf("exception");
									if(idx >= 0){
										str = str.substring("exception".length() + idx, str.length());
										showAlertDialog("错误", str);
									}else{
										Gson gson = new Gson();
										Type type = new TypeToken<JsonResult>(){}.getType();
										JsonResult jsonResult = gson.fromJson(b.getContent(), type);
										Log.e("jsonResult", jsonResult.toString());
										if(jsonResult.isSuccess()){
											showAlertDialog("提示", jsonResult.getInfo());
											// On success the profile is reloaded, so the list
											// shows the values as the server stored them.
											loadData();
										}else{
											showAlertDialog("提示", jsonResult.getInfo());
										}
									}
								}catch(JsonParseException | NullPointerException e){
									showAlertDialog("错误", "数据解析出错");
								}
							}
							
						}, data);
					}
				}
			}
    		
    	});
    	
    	loadData();
    	
    	// The dialog must exist before any image click calls show() on it.
    	initImageSelectionDialog();
    	
    	ImageView identity_card_front_image = (ImageView) findViewById(R.id.identity_card_front_image);
    	// Each image click records its credential type code, the same codes that
    	// ImageServerPathRunnable and deleteImage use, and then opens the source dialog.
    	identity_card_front_image.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				uploadedImageType = 1;
				selectFileDialog.show();
			}
    		
    	});
    	
    	ImageView identity_card_back_image = (ImageView) findViewById(R.id.identity_card_back_image);
    	identity_card_back_image.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				uploadedImageType = 2;
				selectFileDialog.show();
			}
    		
    	});
    	
    	ImageView organization_code_certificate_image = (ImageView) findViewById(R.id.organization_code_certificate_image);
    	organization_code_certificate_image.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				uploadedImageType = 10;
				selectFileDialog.show();
			}
    		
    	});
    	
    	ImageView tax_registration_certificate_image = (ImageView) findViewById(R.id.tax_registration_certificate_image);
    	tax_registration_certificate_image.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				uploadedImageType = 9;
				selectFileDialog.show();
			}
    		
    	});
    	
    	ImageView business_license_image = (ImageView) findViewById(R.id.business_license_image);
    	business_license_image.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				uploadedImageType = 8;
				selectFileDialog.show();
			}
    		
    	});
    	
    	ImageView dangerous_transportation_license_image = (ImageView) findViewById(R.id.dangerous_transportation_license_image);
    	dangerous_transportation_license_image.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				uploadedImageType = 11;
				selectFileDialog.show();
			}
    		
    	});

    	
    	Button zoom_in_identity_card_front_imge = (Button) findViewById(R.id.zoom_in_identity_card_front_imge);
    	// Hands the shown drawable over through the ImageHolder singleton instead of Intent
    	// extras, then opens the detail screen. Whatever the view currently shows is passed,
    	// including the placeholder.
    	zoom_in_identity_card_front_imge.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				ImageView imageView = (ImageView) findViewById(R.id.identity_card_front_image);
				Drawable image = imageView.getDrawable();
				ImageHolder.getInstance().setImage(image);
				
				Intent in = new Intent(MyInfoActivity.this, ImageDetailActivity.class);
				MyInfoActivity.this.startActivity(in);
			}
    		
    	});
    	
    	Button zoom_in_identity_card_back_imge = (Button) findViewById(R.id.zoom_in_identity_card_back_imge);
    	zoom_in_identity_card_back_imge.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				ImageView imageView = (ImageView) findViewById(R.id.identity_card_back_image);
				Drawable image = imageView.getDrawable();
				ImageHolder.getInstance().setImage(image);
				
				Intent in = new Intent(MyInfoActivity.this, ImageDetailActivity.class);
				MyInfoActivity.this.startActivity(in);
			}
    		
    	});
    	
    	Button zoom_in_organization_code_certificate_image = (Button) findViewById(R.id.zoom_in_organization_code_certificate_image);
    	zoom_in_organization_code_certificate_image.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				ImageView imageView = (ImageView) findViewById(R.id.organization_code_certificate_image);
				Drawable image = imageView.getDrawable();
				ImageHolder.getInstance().setImage(image);
				
				Intent in = new Intent(MyInfoActivity.this, ImageDetailActivity.class);
				MyInfoActivity.this.startActivity(in);
			}
    		
    	});
    	
    	Button zoom_in_tax_registration_certificate_image = (Button) findViewById(R.id.zoom_in_tax_registration_certificate_image);
    	zoom_in_tax_registration_certificate_image.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				ImageView imageView = (ImageView) findViewById(R.id.tax_registration_certificate_image);
				Drawable image = imageView.getDrawable();
				ImageHolder.getInstance().setImage(image);
				
				Intent in = new Intent(MyInfoActivity.this, ImageDetailActivity.class);
				MyInfoActivity.this.startActivity(in);
			}
    		
    	});
    	
    	Button zoom_in_business_license_image = (Button) findViewById(R.id.zoom_in_business_license_image);
    	zoom_in_business_license_image.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				ImageView imageView = (ImageView) findViewById(R.id.business_license_image);
				Drawable image = imageView.getDrawable();
				ImageHolder.getInstance().setImage(image);
				
				Intent in = new Intent(MyInfoActivity.this, ImageDetailActivity.class);
				MyInfoActivity.this.startActivity(in);
			}
    	});
    	
    	Button zoom_in_dangerous_transportation_license_image = (Button) findViewById(R.id.zoom_in_dangerous_transportation_license_image);
    	zoom_in_dangerous_transportation_license_image.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				ImageView imageView = (ImageView) findViewById(R.id.dangerous_transportation_license_image);
				Drawable image = imageView.getDrawable();
				ImageHolder.getInstance().setImage(image);
				
				Intent in = new Intent(MyInfoActivity.this, ImageDetailActivity.class);
				MyInfoActivity.this.startActivity(in);
			}
    		
    	});
    	
    	Button delete_identity_card_front_imge = (Button) findViewById(R.id.delete_identity_card_front_imge);
    	// Each delete button passes the type code of its own credential; the lookup and the server
    	// call happen in deleteImage.
    	delete_identity_card_front_imge.setOnClickListener(new View.OnClickListener(){
    		
			@Override
			public void onClick(View v) {
				deleteImage(1);
			}
    		
    	});
    	
    	Button delete_identity_card_back_imge = (Button) findViewById(R.id.delete_identity_card_back_imge);
    	delete_identity_card_back_imge.setOnClickListener(new View.OnClickListener(){
    		
			@Override
			public void onClick(View v) {
				deleteImage(2);
			}
    		
    	});
    	
    	Button delete_organization_code_certificate_image = (Button) findViewById(R.id.delete_organization_code_certificate_image);
    	delete_organization_code_certificate_image.setOnClickListener(new View.OnClickListener(){
    		
			@Override
			public void onClick(View v) {
				deleteImage(10);
			}
    		
    	});
    	
    	Button delete_tax_registration_certificate_image = (Button) findViewById(R.id.delete_tax_registration_certificate_image);
    	delete_tax_registration_certificate_image.setOnClickListener(new View.OnClickListener(){
    		
			@Override
			public void onClick(View v) {
				deleteImage(9);
			}
    		
    	});
    	
    	Button delete_business_license_image = (Button) findViewById(R.id.delete_business_license_image);
    	delete_business_license_image.setOnClickListener(new View.OnClickListener(){
    		
			@Override
			public void onClick(View v) {
				deleteImage(8);
			}
    		
    	});
    	
    	Button delete_dangerous_transportation_license_image = (Button) findViewById(R.id.delete_dangerous_transportation_license_image);
    	delete_dangerous_transportation_license_image.setOnClickListener(new View.OnClickListener(){
    		
			@Override
			public void onClick(View v) {
				deleteImage(11);
			}
    		
    	});
    	
    	// This applies only if userinfo is already set when it runs. Then checkStatus 2 disables
    	// every image and delete button; mainHandler does the same once the user has loaded.
    	if(userinfo != null && userinfo.checkStatus == 2){
    		identity_card_front_image.setEnabled(false);
    		identity_card_back_image.setEnabled(false);
    		organization_code_certificate_image.setEnabled(false);
    		tax_registration_certificate_image.setEnabled(false);
    		business_license_image.setEnabled(false);
    		dangerous_transportation_license_image.setEnabled(false);
    		delete_identity_card_front_imge.setEnabled(false);
    		delete_identity_card_back_imge.setEnabled(false);
    		delete_organization_code_certificate_image.setEnabled(false);
    		delete_tax_registration_certificate_image.setEnabled(false);
    		delete_business_license_image.setEnabled(false);
    		delete_dangerous_transportation_license_image.setEnabled(false);
    	}
    	
    }

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause(){
		super.onPause();
	}
	
	/**
	 * Posts an empty form body to the user info endpoint and always returns null at once; the
	 * profile arrives later through updateListview. It is called at start-up and after every
	 * successful save.
	 */
	public UserInfo  loadData(){
		Map<String, String> map = new HashMap<String, String>();
		HttpUtils.RequestData data = new HttpUtils.RequestData();
		data.uri = ServerAddress.HOST + "user/uinfo.shtml";
		data.body = HttpUtils.generateBody(map);
		
		startHttpTask(new HttpTask.TaskResultListener(){

			@Override
			public void result(HttpUtils.ResposneBundle b) {
				String str = b.getContent();
				// Uses the same "exception" marker rule as the save reply; any other reply is
				// handed to updateListview as JSON.
				int idx = str.indexOf("exception");
				if(idx >= 0){
					str = str.substring("exception".length() + idx, str.length());
					showAlertDialog("错误", str);
				}else{
					Log.e("加载数据", str);
					updateListview(str);
				}
			}
			
		}, data);
		
		return null;
	}
	
	
	/**
	 * Parses the reply as a JsonResult2 and takes its single row as the user. A non-null row goes
	 * to mainHandler as a LOAD_INFO_SUCCESS message; a failure shows the server's info text, and a
	 * reply that will not parse shows a parse error.
	 */
	private void updateListview(String json){
		try{
			Gson gson = new Gson();
			Type type = new TypeToken<JsonResult2<UserInfo, UserInfo>>(){}.getType();
			JsonResult2<UserInfo, UserInfo> jsonResult = 
					gson.fromJson(json, type);
			
			if(jsonResult.isSuccess()){
				// userinfo is assigned here and assigned again from the message in mainHandler,
				// both times to the same object.
				userinfo = jsonResult.getRow();
				
				if(userinfo != null){
					Message message = mainHandler.obtainMessage();
					message.arg1 = LOAD_INFO_SUCCESS;
					message.obj = userinfo;
					
					mainHandler.sendMessage(message);
				}
			}else{
				showAlertDialog("提示", jsonResult.getInfo());
			}
		}catch(JsonParseException | NullPointerException e){
			e.printStackTrace();
			showAlertDialog("错误", "数据解析出错");
		}
	}
	
	/**
	 * Created with the no-argument constructor while the activity is being built, so it is bound
	 * to that thread's Looper. Messages sent from the worker threads are therefore handled on the
	 * thread that owns the views.
	 */
	Handler mainHandler = new Handler(){

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			if(msg.arg1 == LOAD_INFO_SUCCESS){
				userinfo = (UserInfo)msg.obj;
				if(userinfo != null){
					// Each load builds a new list, so rows never pile up across reloads.
					base_list = new ArrayList<SubmitModel>();
					//姓名
					base_list.add(new SubmitModel("姓名","userRealName", userinfo.userRealName, "", false, "edit", true));
					//用户名
					base_list.add(new SubmitModel("用户名","userName", userinfo.userName, "", false, "edit", true));
					//身份证号
					if(userinfo.memberType == 2){
						base_list.add(new SubmitModel("身份证号", "identiNO", userinfo.identiNO, "", false, "edit", true));
					}
					//联系电话
					base_list.add(new SubmitModel("联系电话", "mobile", userinfo.mobile, "", false, "edit", false));
					//用户类型
					base_list.add(new SubmitModel("用户类型", "memberType", userinfo.getMemberTypeString() + "", "", false, "edit", true));
					//注册日期
					base_list.add(new SubmitModel("注册日期", "regDate", userinfo.regDate + "", "", false, "edit", true));
					//所在省市地址
					if((userinfo.memberType == 2) ||((userinfo.memberType == 3 || userinfo.memberType == 4) && userinfo.checkStatus == 1)){
						userProvince = new SubmitModel("所在省：", "province", userinfo.province, "", false, "select", false);
						base_list.add(userProvince);
						userCity = new SubmitModel("所在市：", "city", userinfo.city, "", false, "select", false);
						base_list.add(userCity);
						userCounty = new SubmitModel("所在县区：", "county", userinfo.county, "", true, "select", false);
						base_list.add(userCounty);
					}else{
						userProvince = new SubmitModel("所在省：", "province", userinfo.province, "", false, "select", true);
						base_list.add(userProvince);
						userCity = new SubmitModel("所在市：", "city", userinfo.city, "", false, "select", true);
						base_list.add(userCity);
						userCounty = new SubmitModel("所在县区：", "county", userinfo.county, "", true, "select", true);
						base_list.add(userCounty);
					}
					//详细地址
					base_list.add(new SubmitModel("详细地址", "userAddr", userinfo.userAddr, "", false, "edit", false));
					//开户银行
					base_list.add(new SubmitModel("开户银行", "bank", userinfo.bank, "", false, "edit", false));
					//银行账号
					base_list.add(new SubmitModel("银行账号", "account", userinfo.account, "", false, "edit", false));
					// The tax, organisation and licence number rows exist only for memberType 3
					// and 4, and their last argument is false only when checkStatus is 1.
					if(userinfo.memberType == 3 || userinfo.memberType == 4){
						//税务登记证号码
						if(userinfo.checkStatus == 1){
							base_list.add(new SubmitModel("税务登记证号码", "taxRegist", userinfo.taxRegist, "", false, "edit", false));
							//组织机构代码
							base_list.add(new SubmitModel("组织机构代码", "instiFrame", userinfo.instiFrame, "", false, "edit", false));
							//营业执照号码
							base_list.add(new SubmitModel("营业执照号码", "busiLicense", userinfo.busiLicense, "", false, "edit", false));
						}else{
							base_list.add(new SubmitModel("税务登记证号码", "taxRegist", userinfo.taxRegist, "", false, "edit", true));
							//组织机构代码
							base_list.add(new SubmitModel("组织机构代码", "instiFrame", userinfo.instiFrame, "", false, "edit", true));
							//营业执照号码
							base_list.add(new SubmitModel("营业执照号码", "busiLicense", userinfo.busiLicense, "", false, "edit", true));
						}
					}
					
					// Only memberType 4 gets the transport row. Its initial value is empty, and
					// its submit value comes from the spinner listener set up further down.
					if(userinfo.memberType == 4){
						//运输类别
						if(userinfo.checkStatus == 1){
							dangerous = new SubmitModel("运输类别", "dangerous", "", "", true, "select", false);
							base_list.add(dangerous);
						}else{
							dangerous = new SubmitModel("运输类别", "dangerous", "", "", true, "select", true);
							base_list.add(dangerous);
						}
					}
					
					// The widgets are looked up by their model tag only after the adapter is set
					// on the list, because the lookups rely on the list having created its row
					// views.
					baseSubmitAdpater = new SimpleSubmitAdapter(base_list, R.layout.simple_submit_item, inflater);
					listView.setAdapter(baseSubmitAdpater);
					
					// The province listener calls loadProvice again and indexes the result by
					// spinner position, so both calls have to return provinces in the same order.
					provinceList = loadProvice();
					from_province_btn = (Spinner) listView.getContentView().findViewWithTag(userProvince);
			    	from_city_btn = (Spinner) listView.getContentView().findViewWithTag(userCity);
			    	from_district_btn= (Spinner) listView.getContentView().findViewWithTag(userCounty);
			    	
					fromProvinceAdapter = new ArrayAdapter<SProvince>(MyInfoActivity.this, 
							android.R.layout.simple_spinner_item, provinceList);
					from_province_btn.setAdapter(fromProvinceAdapter);
					
					fromCityAdapter = new ArrayAdapter<SCity>(MyInfoActivity.this, 
							android.R.layout.simple_spinner_item, fromCityList);
					from_city_btn.setAdapter(fromCityAdapter);
					fromCountyAdapter = new ArrayAdapter<String>(MyInfoActivity.this, 
							android.R.layout.simple_spinner_item, fromCountyList);
					from_district_btn.setAdapter(fromCountyAdapter);
					
					from_province_btn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

						@Override
						public void onItemSelected(AdapterView<?> parent,
								View view, int position, long id) {
							// position comes from the province spinner, whose adapter wraps
							// provinceList; indexing a fresh loadProvice result with it is correct
							// only while the two lists match.
							SProvince p = loadProvice().get(position);
							if(p != null && p.cityList != null){
								fromCountyList.clear();
								fromCityList.clear();
								fromCityList.addAll(p.cityList);
								// the counties of the city shown, as a city spinner that keeps its
								// position below fires no city selection
								if(!fromCityList.isEmpty()){
									// Clamps the city spinner's current position to the new list.
									// With the spinner at 5 and only 3 cities, it reads index 2;
									// an invalid position of -1 reads index 0.
									SCity c = fromCityAdapter.getItem(Math.max(0, Math.min(from_city_btn.getSelectedItemPosition(), fromCityList.size() - 1)));
									if(c != null && c.areaList != null)
										fromCountyList.addAll(c.areaList);
								}
								fromCountyAdapter.notifyDataSetChanged();
								fromCityAdapter.notifyDataSetChanged();
								
								// Picking a province refills the cities and counties in place, then
								// reselects the saved city, which in turn drives the city listener
								// below when the city spinner moves.
								from_city_btn.setSelection(getCityPosition(fromCityList, userinfo.city), true);
								
								
							}
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {
							
						}
						
					});	
					
					from_city_btn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

						@Override
						public void onItemSelected(AdapterView<?> parent,
								View view, int position, long id) {
							// The position indexes fromCityList through the adapter, which the
							// province listener has just refilled.
							SCity c = fromCityAdapter.getItem(position);
							
							if(c != null && c.areaList != null){
								fromCountyList.clear();
								fromCountyList.addAll(c.areaList);
								fromCountyAdapter.notifyDataSetChanged();
								
								// Selects the saved county, or the first one if it is not in this
								// city's list.
								from_district_btn.setSelection(getDistrictPosition(fromCountyList, userinfo.county), true);
							}
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {
							
						}
						
					});
					baseSubmitAdpater.notifyDataSetChanged();
					
					// Starts the cascade. Selecting the province runs its listener, which selects
					// the saved city, whose listener selects the saved county; at each level a
					// name that is not found falls back to position 0.
					from_province_btn.setSelection(getProvincePosition(provinceList, userinfo.province), true);
					
					if(userinfo.memberType == 4){
						dangerous_btn = (Spinner) listView.getContentView().findViewWithTag(dangerous);
						
						// This string array and the adapter below are both loaded from the same
						// resource, R.array.dangerous_transport.
						dangerous_transport = MyInfoActivity.this.getResources().getStringArray(R.array.dangerous_transport);

				    	dangerous_btn = (Spinner) listView.getContentView().findViewWithTag(dangerous);
						dangerous_adapter = ArrayAdapter.createFromResource(MyInfoActivity.this, R.array.dangerous_transport, android.R.layout.simple_spinner_item);
						dangerous_btn.setAdapter(dangerous_adapter);
						
						dangerous_btn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

							@Override
							public void onItemSelected(AdapterView<?> parent, View view,
									int position, long id) {
								// Keeps the zero-based position as the submit value, and the save
								// handler sends it instead of the label.
								dangerous.setSubmitValue(position);
							}

							@Override
							public void onNothingSelected(AdapterView<?> parent) {
								dangerous.setSubmitValue(userinfo.dangerous);
							}
							
						});
						
						// userinfo.dangerous is used directly as a position, so it has to fall
						// within the resource array's range.
						dangerous_btn.setSelection(userinfo.dangerous, true);
					}
					// With checkStatus 2 the six image views and six delete buttons are disabled
					// by id once the profile has loaded.
					if(userinfo.checkStatus == 2){
						for(int id : new int[]{R.id.identity_card_front_image, R.id.identity_card_back_image, R.id.organization_code_certificate_image,
								R.id.tax_registration_certificate_image, R.id.business_license_image, R.id.dangerous_transportation_license_image,
								R.id.delete_identity_card_front_imge, R.id.delete_identity_card_back_imge, R.id.delete_organization_code_certificate_image,
								R.id.delete_tax_registration_certificate_image, R.id.delete_business_license_image, R.id.delete_dangerous_transportation_license_image}){
							findViewById(id).setEnabled(false);
						}
					}
				}
			}else if(msg.arg1 == LOAD_IMAGE_SUCCESSFUL){
				// obj can be null when a cached reference had been cleared; setImageDrawable(null)
				// then leaves the view empty.
				Drawable drawable = (Drawable) msg.obj;
				int id = msg.arg2;
				ImageView imageView = (ImageView)findViewById(id);
				imageView.setImageDrawable(drawable);
			}
		}
		
	};
	
	/**
	 * Finds the index of the first province whose name equals provinceName, using
	 * TextUtils.equals, which also treats two nulls as equal. It returns 0 when nothing matches or
	 * the list is empty, so a missing name selects the first entry.
	 */
	private int getProvincePosition(List<SProvince> province_list, String provinceName){
		for(int i = 0; i < province_list.size(); i++){
			SProvince province = province_list.get(i);
			if(TextUtils.equals(province.name, provinceName)){
				return i;
			}
		}
		return 0;
	}
	
	/**
	 * Works the same way for cities: looking for "B" in [A, B] returns 1, and looking for "C"
	 * returns 0.
	 */
	private int getCityPosition(List<SCity> city_list, String cityName){
		for(int i = 0; i < city_list.size(); i++){
			SCity city = city_list.get(i);
			if(TextUtils.equals(city.name, cityName)){
				return i;
			}
		}
		
		return 0;
	}
	
	/**
	 * Works the same way for county names, which are plain strings here.
	 */
	private int getDistrictPosition(List<String> district_list, String districtName){
		for(int i = 0; i < district_list.size(); i++){
			String county = district_list.get(i);
			if(TextUtils.equals(county, districtName)){
				return i;
			}
		}
		
		return 0;
	}
	
	/**
	 * Maps the type code to its credential_images key and ImageView id. An unknown code, or a type
	 * with no record loaded yet, leaves image null and only shows the "image does not exist"
	 * prompt.
	 */
	private void deleteImage(int type){
		//1 身份证正面
		//2 身份证背面
		//8 营业执照
		//9 税务登记
		//10 组织机构代码
		//11 危险品运输资质
		ImageInfo image = null;
		int image_id = 0;
		switch(type){
			case 1:
				image = credential_images.get("identity_card_front");
				image_id = R.id.identity_card_front_image;
				break;
			case 2:
				image = credential_images.get("identity_card_back");
				image_id = R.id.identity_card_back_image;
				break;
			case 8:
				image = credential_images.get("business_license");
				image_id = R.id.business_license_image;
				break;
			case 9:
				image = credential_images.get("tax_registration_certificate");
				image_id = R.id.tax_registration_certificate_image;
				break;
			case 10:
				image = credential_images.get("organization_code_certificate");
				image_id = R.id.organization_code_certificate_image;
				break;
			case 11:
				image = credential_images.get("dangerous_transportation_license");
				image_id = R.id.dangerous_transportation_license_image;
				break;
		}
		
		if(image == null){
			showAlertDialog("提示", "图片不存在");
		}else{
			if(image_id != 0){
				Map<String, String> map = new HashMap<String, String>();
				// The server identifies the image by the imgid stored when its record was loaded
				// or uploaded.
				map.put("imgid", image.getImgId());
				HttpUtils.RequestData data = new HttpUtils.RequestData();
				data.uri = ServerAddress.HOST + "img/delimg.shtml";
				data.body = HttpUtils.generateBody(map);
				
				// Copied to final locals so that the callback can reach the view id and the record.
				final int viewId = image_id;
				final ImageInfo deleted = image;
				startHttpTask(new HttpTask.TaskResultListener(){

					@Override
					public void result(HttpUtils.ResposneBundle b) {
						String str = b.getContent();
						try{
							Gson gson = new Gson();
							Type type = new TypeToken<JsonResult>(){}.getType();
							JsonResult jsonResult = 
									gson.fromJson(str, type);
							
							if(jsonResult.isSuccess()){
								showAlertDialog("提示", jsonResult.getInfo());
								// The key is not kept, so the entry is removed by matching its
								// value; the view then shows the add placeholder again.
								credential_images.values().remove(deleted);
								ImageView imageView = (ImageView) findViewById(viewId);
								imageView.setImageResource(R.drawable.btn_add);
							}else{
								showAlertDialog("提示", jsonResult.getInfo());
							}
						}catch(JsonParseException | NullPointerException e){
							e.printStackTrace();
							showAlertDialog("错误", "数据解析出错");
						}
					}
					
				}, data);
			}
		}
		
	}
	
	/**
	 * Runs on its own thread. It asks the server for the image path with the session cookie, reads
	 * the redirect target, takes the drawable from imageCache or downloads it, and posts it to
	 * mainHandler with the target view id in arg2.
	 */
	private class ImageRealPathRunnable implements Runnable{
		private String url = "";
		private int id;
		public ImageRealPathRunnable(String path, int id){
			this.url = path;
			this.id = id;
		}
		
		@Override
		public void run() {
			try {
				// The stored image URL is relative and is joined onto the server host.
				String url = ServerAddress.HOST + this.url;
				
				URL serverUrl = new URL(url);
				HttpURLConnection conn = (HttpURLConnection) serverUrl.openConnection();
				conn.setRequestMethod("GET");
				conn.setRequestProperty("Cookie", "JSESSIONID=" + ServerAddress.sessionId);
				conn.setRequestProperty("Accept", "image/webp,*/*;q=0.8");
				conn.setRequestProperty("Accept-Encoding", "gzip, deflate, sdch");
				conn.setRequestProperty("Accept-Language", "zh-CN,zh;q=0.8,en;q=0.6");
				conn.setRequestProperty("Connection", "keep-alive");
				conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 5.1; zh-CN; rv:1.9.2.8) Firefox/3.6.8");
				// Redirects are not followed, so a redirect's target shows up as the Location
				// header instead of being fetched here.
				conn.setInstanceFollowRedirects(false);
				int code = conn.getResponseCode();
				Log.e("返回码：", "return code is: " + code);
				String location =conn.getHeaderField("Location");
				// a server that answers with the image itself sends no Location: it is at url
				if(location == null) location = url;
				Log.e("real path", location);
			    Drawable image = null;
				// A key that is present but whose reference has been cleared leaves image null,
				// because the download branch runs only for locations never stored.
				if(imageCache.containsKey(location)){
					SoftReference<Drawable> softReference = imageCache.get(location);
					if(softReference.get() != null){
						Log.e("图片", "从缓存获取");
						image = softReference.get();
					}
				}else{
					Log.e("图片", "从网络获取");
					// The download opens a new connection to the resolved location; the name
					// passed to createFromStream is only a label for the drawable.
					image = Drawable.createFromStream(new URL(location).openStream(), "image.png");
					imageCache.put(location, new SoftReference<Drawable>(image));
				}
				Message message = mainHandler.obtainMessage();
				message.arg1 = LOAD_IMAGE_SUCCESSFUL;
				message.arg2 = id;
				message.obj = image;
				mainHandler.sendMessage(message);	
			} catch (MalformedURLException e) {
				// Failures are only logged, no message is sent, and the view keeps whatever it
				// showed before.
				Log.e("ImageRealPathHandler", e.getMessage());
				e.printStackTrace();
			} catch (IOException e) {
				Log.e("ImageRealPathHandler", e.getMessage());
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Runs on its own thread. It posts the user id and a type code to the image detail endpoint,
	 * stores the first returned record under that type's credential key, and starts an
	 * ImageRealPathRunnable for the same view id.
	 */
	private class ImageServerPathRunnable implements Runnable{
		private int type;
		private int id;
		private String userid;
		
		public ImageServerPathRunnable(String userid, int type, int id){
			this.userid = userid;
			this.type = type;
			this.id = id;
		}
		
		@Override
		public void run() {
			Log.e("loadImageForType", "loadImageForType: " + type);
			try{
				String path = ServerAddress.HOST + "img/detail.shtml";
				URL postUrl = new URL(path);
				HttpURLConnection connection = (HttpURLConnection) postUrl
						.openConnection();
				connection.setRequestMethod("POST");
				connection.setUseCaches(false);
				connection.setRequestProperty("Cookie", "JSESSIONID=" + ServerAddress.sessionId);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				connection.setRequestProperty("Connection", "keep-alive");
				connection.setDoOutput(true);
				connection.setDoInput(true);
				connection.connect();
				// DataOutputStream流
				DataOutputStream out = new DataOutputStream(connection.getOutputStream());
				
				// Builds a form-encoded body; user id "42" with type 10 gives "userid=42&type=10".
				// writeBytes keeps only the low byte of each char, which is enough because URL
				// encoding leaves only ASCII characters.
				String content = "userid=" + URLEncoder.encode(userid, "utf-8") + "&type=" + URLEncoder.encode(new Integer(type).toString(), "utf-8");
				
				// 将要上传的内容写入流中
				out.writeBytes(content);
				// 刷新、关闭
				out.flush();
				out.close();
				
				// 获取返回信息
				if(connection.getResponseCode() == 200){
					// 读取返回内容
					BufferedReader reader = new BufferedReader(new InputStreamReader(
							connection.getInputStream()));
					String response = "";
					// Each line of the reply is parsed as its own JSON document, so the server's
					// answer is expected on a single line.
					while ((response = reader.readLine()) != null) {
						Log.e("TAG服务器地址", response);
						try{
							Gson gson = new Gson();
							Type typeToken = new TypeToken<JsonResult<ImageInfo>>(){}.getType();
							JsonResult<ImageInfo> jsonResult = 
									gson.fromJson(response, typeToken);
							
							// A success with no rows only logs the server's info, and the view
							// keeps its placeholder.
							if(jsonResult.isSuccess() && jsonResult.getRows().size() > 0){
								ImageInfo image = jsonResult.getRows().get(0);
								switch(type){
									case 1:
										credential_images.put("identity_card_front", image);
										break;
									case 2:
										credential_images.put("identity_card_back", image);
										break;
									case 8:
										credential_images.put("business_license", image);
										break;
									case 9:
										credential_images.put("tax_registration_certificate", image);
										break;
									case 10:
										credential_images.put("organization_code_certificate", image);
										break;
									case 11:
										credential_images.put("dangerous_transportation_license", image);
										break;
								}
								// The record holds a relative URL, which the second lookup
								// resolves and downloads.
								new Thread(new ImageRealPathRunnable(image.getImgUrl(), id)).start();
							}else{
								Log.e("MyInfoActivity", jsonResult.getInfo());
							}
						}catch(JsonParseException e){
							e.printStackTrace();
							showAlertDialog("错误", "数据解析出错");
						}
					}
					
					reader.close();
				}
				connection.disconnect();
				
			}catch(MalformedURLException e){
				e.printStackTrace();
			}catch(IOException e){
				e.printStackTrace();
			}
			
		}
		
	}
	
	/**
	 * Built once and reused for every image. Each button dismisses the dialog before starting its
	 * picker, and uploadedImageType has already been set by the image click.
	 */
	private void initImageSelectionDialog(){
    	AlertDialog.Builder ab = new AlertDialog.Builder(MyInfoActivity.this);
    	View view = inflater.inflate(R.layout.file_menu, null);
    	Button takeFile = (Button)view.findViewById(R.id.file);
    	Button takePhoto = (Button)view.findViewById(R.id.photo);
    	
    	takeFile.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				selectFileDialog.dismiss();
				pickImageFromGallery();
			}
    		
    	});
    	
    	takePhoto.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				selectFileDialog.dismiss();
				prepareCameraForImage();
			}
    		
    	});
    	
    	ab.setCancelable(true).setView(view);
    	selectFileDialog = ab.create();
	}
	
	private void pickImageFromGallery(){
		try{
            // ACTION_PICK on the external images collection returns a content or file URI in the
            // result's data, which onActivityResult handles.
            Intent pickIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);  
            startActivityForResult(pickIntent, GALLERY_REQUEST_CODE);
        }catch(Exception e){
            showAlertDialog("提示", "为找到系统图库");
        }
	}
	
	/**
	 * Creates the photo folder under the app's external files directory, names the file by
	 * timestamp, and asks the camera app to write the full image there through EXTRA_OUTPUT.
	 */
	private void prepareCameraForImage(){
		imageFile = new File(this.getExternalFilesDir(null) + "/photo");

		// A folder that cannot be made or written shows a message, and the camera does not start.
		if(!imageFile.exists()){
			if (!imageFile.mkdirs()){
				Toast.makeText(MyInfoActivity.this, "对不起，需要保存照片的文件夹路径错误，请检查",  
						Toast.LENGTH_LONG).show();
				return;
			}
			if(!imageFile.canWrite()){
				Toast.makeText(MyInfoActivity.this, "没有找到SD卡或您的SD卡无法保存文件，请检查系统设置", 
						Toast.LENGTH_SHORT).show();
				return;
			}
		}
			// The file gets a name such as "<timestamp>.jpg" inside the photo folder;
			// onActivityResult later reads it through the same field.
			imageFile = new File(imageFile, dateFormat.format(new Date()) + ".jpg");
			
			Uri photoUri = Uri.fromFile(imageFile);
			
			Intent start_camera = new Intent(
					MediaStore.ACTION_IMAGE_CAPTURE);
			start_camera.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
			
			try{
				// Starting the activity throws when no app can handle ACTION_IMAGE_CAPTURE, and
				// that case shows a toast instead.
				startActivityForResult(start_camera, PHOTO_REQUEST_CODE);
			}catch(Exception e){
				Toast.makeText(MyInfoActivity.this, "对不起， 未您当前的系统中找到没有合适拍照程序",
						Toast.LENGTH_LONG).show();
			}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		// A camera result that is not RESULT_OK is ignored without a message. For an OK result,
		// the file the camera was told to write has to exist before it is compressed and uploaded.
		if(requestCode == PHOTO_REQUEST_CODE){
			if(resultCode == RESULT_OK){
				if(imageFile != null && imageFile.exists()){
					String path = imageFile.getAbsolutePath();
					// Compresses the photo with 75 as the third argument; a null result means
					// nothing is uploaded.
					imageUpload = GraphUtils.compressImage(this, path, 75);
					if(imageUpload != null){
						uploadImage(userinfo.id, uploadedImageType, "", imageUpload);
					}
				}else{
					showAlertDialog("提示", "尚未选择任何照片");
				}
			}
		}else if(requestCode == GALLERY_REQUEST_CODE){
			if(resultCode == RESULT_OK){
				if(intent != null){
					Uri selectedImage = intent.getData();
					Log.e("image selected", selectedImage.toString());
					
					String picturePath = "";
					if(selectedImage.toString().startsWith("file://")){
						picturePath = selectedImage.toString().replace("file://", "");
					}else{
						String [] filePathColumn = {MediaStore.Images.Media.DATA};
				        Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
				        if(cursor == null || !cursor.moveToFirst()){
				        	return; 
				        }
				        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				        picturePath = cursor.getString(columnIndex);
				        Log.e("选择图片", picturePath);
				        cursor.close();
					}
					
					// Gallery and camera images both go through the same compression and upload,
					// under the type chosen by the last image click.
					imageUpload = GraphUtils.compressImage(this, picturePath, 75);
					if(imageUpload != null){
						uploadImage(userinfo.id, uploadedImageType, "", imageUpload);
					}else{
						showAlertDialog("提示", "尚未选择任何照片");
					}
				}else{
					showAlertDialog("提示", "尚未选择任何照片");
				}
			}else{
				showAlertDialog("提示", "尚未选择任何照片");
			}
		}
	}
	
	/**
	 * Checks the imageUpload field rather than the parameter; both are the same file at every call
	 * site. It sends a strict multipart form with the type code, user id, carPlate (always empty
	 * here) and the file.
	 */
	private void uploadImage(String userid, final int type, String plate, File image){
		try {
			if(imageUpload != null && imageUpload.exists()){
				MultipartEntity multipartEntity = new MultipartEntity(  
						HttpMultipartMode.STRICT);
				multipartEntity.addPart("type", new StringBody(new Integer(type).toString(), Charset.forName("UTF-8")));
				multipartEntity.addPart("id", new StringBody(userid, Charset.forName("UTF-8")));
				multipartEntity.addPart("carPlate", new StringBody(plate, Charset.forName("UTF-8")));
				
				FileBody fileBody = new FileBody(image,image.getName(),
						"application/octet-stream", "UTF-8");
				multipartEntity.addPart("file", fileBody);
		
				final HttpUtils.RequestData data = new HttpUtils.RequestData();
				data.entity = multipartEntity;
				data.uri = ServerAddress.HOST + "img/newupload.shtml";
				
				startHttpTask(new HttpTask.TaskResultListener(){

					@Override
					public void result(HttpUtils.ResposneBundle b) {
						Log.e("上传图片结果", b.getContent());
						try{
							String str = b.getContent();
							int idx = str.indexOf("exception");
							if(idx >= 0){
								str = str.substring("exception".length() + idx, str.length());
								showAlertDialog("错误", str);
							}else{
								Gson gson = new Gson();
								Type imageInfoType = new TypeToken<JsonResult2<ImageInfo, ImageInfo>>(){}.getType();
								JsonResult2<ImageInfo, ImageInfo> jsonResult = 
										gson.fromJson(b.getContent(), imageInfoType);
								// On success the returned row is the new image record, and
								// fileDidUploaded stores it under its type and shows it.
								if(jsonResult.isSuccess()){
									showAlertDialog("提示", "上传图片成功");
									ImageInfo image = jsonResult.getRow();
									fileDidUploaded(image, type);
									Log.e("车辆图片", "上传成功");
								}else{
									showAlertDialog("提示", jsonResult.getInfo());
								}
							}
						}catch(JsonParseException | NullPointerException e){
							showAlertDialog("错误", "数据解析出错");
						}
					}
					
				}, data);
			}else{
				showAlertDialog("提示", "请先选择文件再进行保存");
			}
		} catch (UnsupportedEncodingException e) {
			
		}
	}
	
	/**
	 * Stores the uploaded record under its credential key, so a delete can find its imgid, and
	 * starts a fetch that shows the new picture in the matching view. A type code outside the six
	 * handled here is ignored.
	 */
	private void fileDidUploaded(ImageInfo image, int type){
		//1 身份证正面
		//2 身份证背面
		//8 营业执照
		//9 税务登记
		//10 组织机构代码
		//11 危险品运输资质
		switch(type){
			case 1:
				credential_images.put("identity_card_front", image);
				new Thread(new ImageRealPathRunnable(image.getImgUrl(), R.id.identity_card_front_image)).start();
				break;
			case 2:
				credential_images.put("identity_card_back", image);
				new Thread(new ImageRealPathRunnable(image.getImgUrl(), R.id.identity_card_back_image)).start();
				break;
			case 8:
				credential_images.put("business_license", image);
				new Thread(new ImageRealPathRunnable(image.getImgUrl(), R.id.business_license_image)).start();
				break;
			case 9:
				credential_images.put("tax_registration_certificate", image);
				new Thread(new ImageRealPathRunnable(image.getImgUrl(), R.id.tax_registration_certificate_image)).start();
				break;
			case 10:
				credential_images.put("organization_code_certificate", image);
				new Thread(new ImageRealPathRunnable(image.getImgUrl(), R.id.organization_code_certificate_image)).start();
				break;
			case 11:
				credential_images.put("dangerous_transportation_license", image);
				new Thread(new ImageRealPathRunnable(image.getImgUrl(), R.id.dangerous_transportation_license_image)).start();
				break;
		}
	}
	
	
}
