/*
 * Second registration screen: builds a form of SubmitModel rows that differs by the member type
 * passed in the intent, wires cascading province, city and county spinners, sends a request for an
 * SMS code, and on register reads each row's value by its row type, checks it, and posts
 * everything as JSON. The username and password come from the intent and are added to the
 * submitted data. Both server replies are first scanned for the text "exception", whose tail is
 * shown as an error; otherwise they are parsed with Gson into a JsonResult. After a code is sent,
 * the code button stays disabled until a delayed handler message re-enables it.
 */
package com.rennotia.jingbo.transport;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.rennotia.jingbo.transport.adapter.SimpleSubmitAdapter;
import com.rennotia.jingbo.transport.model.DangerousType;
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

public class DetailRegisterInfoActivity extends BaseActivity {
	
	/**
	 * Created in both member-type branches and used to find the phone EditText, by tag, that the
	 * code request reads.
	 */
	SubmitModel mobileModel;
	SubmitModel confirmModel;
	SubmitModel passwordModel;
	SubmitModel accountModel;
	SubmitModel bankModel;
	CustSubmitListView listView;
	List<SubmitModel> list;
	CheckBox checkbox;
	
	/**
	 * Read from the intent, defaulting to 2. Type 2 gets ID-card and transport-type rows, 3 gets
	 * the three registration-number rows, and 4 gets those plus transport type. Any other value
	 * only logs and keeps the common rows.
	 */
	int memberType;
	
	Spinner dangerous_btn;
	Spinner province_btn,city_btn,district_btn;
	
	/**
	 * Backing lists of the city and county adapters. They are cleared and refilled in place, then
	 * notifyDataSetChanged is called, so the adapters must keep these same list instances.
	 */
	List<SCity> cityList=new ArrayList<SCity>();
	List<String> countryList=new ArrayList<String>();
	
	LinearLayout regCodeLayout;
	Button regCodeButton;
	
	/**
	 * Passed in by the previous screen and added to the register payload under the keys "userName"
	 * and "password".
	 */
	String userName;
	String password;
	
	/**
	 * Only created for types 2 and 4. Its value string holds the numeric code of the chosen
	 * DangerousType, and its "int" jsonType makes submit read that value rather than the spinner
	 * text.
	 */
	SubmitModel cgDangerous;
	
	private final String TAG="RegisterActivity";
	
	@Override
	protected void onConentViewLoad(ViewGroup container) {
		initLayoutMode(VIEW_MODE.NO_FOOTER);
		initLayoutMode(VIEW_MODE.HEADER_WITH_TITLE);
		initLayoutMode(VIEW_MODE.HEADER_WITH_BACK);
		
		setTitle("详细信息");
		back_btn.setText("注册");
		inflater.inflate(R.layout.register_page,container);
		
		Intent intent=getIntent();
		// The default of 2 applies when the extra is absent.
		memberType=intent.getIntExtra("com.rennotia.jingbo.transport.membertype", 2);
		userName=intent.getStringExtra("com.rennotia.jingbo.transport.username");
		password=intent.getStringExtra("com.rennotia.jingbo.transport.password");
		
		listView = (CustSubmitListView)findViewById(R.id.listview);
		
		list = new ArrayList<SubmitModel>();
		
		// These rows use the "select" type and are later looked up and cast to Spinner by tag. The
		// third field is their default value.
		SubmitModel cgFprovince = new SubmitModel("省份：", "province", "北京", "", false,"select");
		list.add(cgFprovince);
		
		SubmitModel cgFcity = new SubmitModel("市区：", "city", "北京", "", false,"select");
		list.add(cgFcity);
		
		SubmitModel cgFcountry = new SubmitModel("县区：", "county", "东城区", "", false,"select");
		list.add(cgFcountry);
		
		list.add(new SubmitModel("详细地址：","userAddr","","",true));
		
		// Built for every type but only added to the form for type 2. The matching EditText is
		// only read when memberType is 2.
		SubmitModel idCard = new SubmitModel("身份证号：", "identiNO", "", "", false);
		if(memberType==2){
			list.add(idCard);
			list.add(new SubmitModel("注册人姓名：","userRealName","","",false));
			mobileModel = new SubmitModel("注册人电话：", "mobile", "", "", false);
			list.add(mobileModel);
			
		}else{
			list.add(new SubmitModel("联系人：","userRealName","","",false));
			mobileModel = new SubmitModel("联系电话：", "mobile", "", "", false);
			list.add(mobileModel);
		}
		
		// An "editbutton" row whose view is a LinearLayout: child 0 is the code EditText and child
		// 1 the "获取" button, as read below and in submit.
		SubmitModel regCode = new SubmitModel("验证码：", "regCode", "", "", false,"editbutton");
		regCode.setButtonText("获取");
		list.add(regCode);
		
		if(memberType==2){
			// The starting value "0" matches the blank spinner entry whose code is 0.
			cgDangerous = new SubmitModel("运输类型：", "Dangerous", "0", "", false,"select"); 
			cgDangerous.jsonType="int";
			list.add(cgDangerous);
		}else if(memberType==3){
			SubmitModel instiFrameModel = new SubmitModel("组织机构代码：", "instiFrame", "", "", false);
			list.add(instiFrameModel);
			
			SubmitModel taxRegistModel = new SubmitModel("税务登记证号码：", "taxRegist", "", "", false);
			list.add(taxRegistModel);
			
			SubmitModel busiLicenseModel = new SubmitModel("营业执照号码：", "busiLicense", "", "", false);
			list.add(busiLicenseModel);
		}else if(memberType==4){
			SubmitModel instiFrameModel = new SubmitModel("组织机构代码：", "instiFrame", "", "", false);
			list.add(instiFrameModel);
			
			SubmitModel taxRegistModel = new SubmitModel("税务登记证号码：", "taxRegist", "", "", false);
			list.add(taxRegistModel);
			
			SubmitModel busiLicenseModel = new SubmitModel("营业执照号码：", "busiLicense", "", "", false);
			list.add(busiLicenseModel);
			
			cgDangerous = new SubmitModel("运输类型：", "Dangerous", "0", "", false,"select"); 
			cgDangerous.jsonType="int";
			list.add(cgDangerous);
		}else{
			Log.i(TAG, "用户类型不对");
		}
		
		SimpleSubmitAdapter submitAdpater = new SimpleSubmitAdapter(list, R.layout.simple_submit_item,inflater);
		listView.setAdapter(submitAdpater);
		
		TextView protocal_txt = (TextView) findViewById(R.id.protocal);
		protocal_txt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent in = new Intent(DetailRegisterInfoActivity.this,ShowProtocalActivity.class);
				startActivity(in);
			}
		});
		
		// Row views are found by using the SubmitModel object itself as the view tag within the
		// list's content view.
		final EditText mobileEdit = (EditText)listView.getContentView().findViewWithTag(mobileModel);
		final EditText idCardEdit = (EditText)listView.getContentView().findViewWithTag(idCard);
		
		regCodeLayout = (LinearLayout)listView.getContentView().findViewWithTag(regCode);
		EditText regCodeEdit = (EditText)regCodeLayout.getChildAt(0);
		regCodeButton = (Button)regCodeLayout.getChildAt(1);
		
		province_btn = (Spinner)listView.getContentView().findViewWithTag(cgFprovince);
		city_btn = (Spinner)listView.getContentView().findViewWithTag(cgFcity);
		district_btn = (Spinner)listView.getContentView().findViewWithTag(cgFcountry);
		
		// The city and county spinners start empty. They are filled when the province spinner
		// reports its first selection.
		final ArrayAdapter<SProvince> adapter = new ArrayAdapter<SProvince>(this, android.R.layout.simple_spinner_item,loadProvice());
		province_btn.setAdapter(adapter);
		final ArrayAdapter<SCity> adapter2 = new ArrayAdapter<SCity>(this, android.R.layout.simple_spinner_item,cityList);
		city_btn.setAdapter(adapter2);
		final ArrayAdapter<String> adapter3 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,countryList);
		district_btn.setAdapter(adapter3);
		
		province_btn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// The position is mapped back through a fresh loadProvice() call, so that call
				// must return provinces in the same order as the list given to the adapter.
				SProvince p = loadProvice().get(position);
				if(p!=null&&p.cityList!=null){
					// Counties are cleared as well and refilled for the city the city spinner now
					// shows, as a city spinner keeping its position fires no selection.
					countryList.clear();
					cityList.clear();
					cityList.addAll(p.cityList);
					if(!cityList.isEmpty()){
						// Clamps the city spinner's old position into the new list. For example,
						// position 5 with a 3-city province gives min(5, 2) = 2, and an invalid
						// position of -1 gives max(0, -1) = 0.
						SCity c = adapter2.getItem(Math.max(0, Math.min(city_btn.getSelectedItemPosition(), cityList.size() - 1)));
						if(c!=null&&c.areaList!=null)
							countryList.addAll(c.areaList);
					}
					adapter3.notifyDataSetChanged();
					adapter2.notifyDataSetChanged();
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
				// Picking a city refills the counties from that city's areaList. A city with a
				// null areaList leaves the county list unchanged.
				SCity c = adapter2.getItem(position);
				if(c!=null&&c.areaList!=null){
					countryList.clear();
					countryList.addAll(c.areaList);
					adapter3.notifyDataSetChanged();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		// The transport-type spinner only exists for types 2 and 4, which are the ones that create
		// cgDangerous.
		if(memberType==2||memberType==4){
			dangerous_btn = (Spinner)listView.getContentView().findViewWithTag(cgDangerous);
			
			final List<DangerousType> dangerousArray=new ArrayList<DangerousType>();
			// The blank first entry has code 0, so leaving it selected still submits 0, because
			// "0" is a non-empty value.
			dangerousArray.add(new DangerousType("",0));
			dangerousArray.add(new DangerousType("普货",1));
			dangerousArray.add(new DangerousType("危化品",2));
			dangerousArray.add(new DangerousType("普货&危化品",3));
			
			ArrayAdapter<DangerousType> dangerousAdapter=new ArrayAdapter<DangerousType>(this, android.R.layout.simple_spinner_item, dangerousArray);
			dangerous_btn.setAdapter(dangerousAdapter);

			dangerous_btn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					DangerousType dangerousType=dangerousArray.get(position);
					// The code is stored as a string and parsed back to a number at submit,
					// because the row's jsonType is "int".
					cgDangerous.setValue(dangerousType.value+"");					
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
		}
		
		Button registerBtn = (Button)findViewById(R.id.registerBtn);
		registerBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only type 2 checks the ID card, by exact length 18, before any other row is
				// read.
				if(memberType==2&&  idCardEdit.getText().toString().length()!=18){
					showAlertDialog("提示", "身份证号码位数只能为18位");
					return;
				}
				
				Spinner spinner;
				String infoStr = null;
				String infoValue = null;
				Object selected = null;
				boolean submitEnable = true;
				
				Map<String, Object> submitData = new HashMap<String, Object>();
				
				// Each row's text is taken from the view that matches its type. The values are
				// reset after every stored row, so a select row with no selected item is seen as
				// empty.
				for(SubmitModel model : list){
					if(TextUtils.equals(model.getType(), "edit")){
						EditText editText = (EditText)listView.getContentView().findViewWithTag(model);
						infoStr = editText.getText().toString();
						infoValue = infoStr;
					}else if(TextUtils.equals(model.getType(), "select")){
						spinner = (Spinner)listView.getContentView().findViewWithTag(model);
						selected = spinner.getSelectedItem();
						if(selected != null){
							// For "int" select rows the model's stored code is used instead of the
							// spinner's display text.
							if(TextUtils.equals("int", model.jsonType)){
								infoStr = model.getValue();
								infoValue = infoStr;
							}else{
								infoStr = selected.toString();
								infoValue = infoStr;
							}
						}
					}else if(TextUtils.equals(model.getType(), "date")){
						MyDatePicker datePicker = (MyDatePicker)listView.getContentView().findViewWithTag(model);
						infoStr = datePicker.getText().toString();
						infoValue = infoStr;
					}else if(TextUtils.equals(model.getType(), "editbutton")){
						LinearLayout editButtonLayout = (LinearLayout)listView.getContentView().findViewWithTag(model);
						EditText editText = (EditText)editButtonLayout.getChildAt(0);
						infoStr = editText.getText().toString();
						infoValue = infoStr;
					}
					// An empty non-nullable row stops the submit with a dialog. An empty nullable
					// row, such as the address, is left out of the map.
					if(TextUtils.isEmpty(infoStr)){
						if(!model.isNullable()){
							showAlertDialog("提示", model.getLabel()+"不能为空");
							return;
						}
					}else{
						// "int" rows must parse as a float. For example, "2" is stored as the
						// Float 2.0, and any text that fails to parse aborts the submit with a
						// "must be a number" dialog.
						if(TextUtils.equals("int", model.jsonType)){
							try {
								float value = Float.valueOf(infoStr);
								model.setSubmitValue(value);
							} catch (Exception e) {
								showAlertDialog("提示", model.getLabel()+"必须为数字");
								return;
							}
						}
						if(!TextUtils.isEmpty(model.getKey())){
							// A stored submit value, the parsed Float for int rows, wins over the
							// raw text. Rows without a key are not sent.
							submitData.put(model.getKey(), model.getSubmitValue()!=null?model.getSubmitValue():infoValue);
						}
						infoStr = null;
						infoValue = null;
						selected = null;
					}
				}
				
				if(submitEnable){
					// The member type and the intent credentials are put into the map after the
					// rows, so they replace any row that uses the same key.
					submitData.put("memberType", memberType);
					submitData.put("userName",userName);
					submitData.put("password", password);
					submitData.remove("confirm");
					
					// The map becomes the JSON request body sent as jsonStr to the register
					// endpoint.
					JSONObject job = new JSONObject(submitData);
					
					HttpUtils.RequestData data = new HttpUtils.RequestData();
					data.uri = ServerAddress.HOST+"user/register.shtml";
					data.jsonStr = job.toString();
					
					startHttpTask(new HttpTask.TaskResultListener() {
						
						@Override
						public void result(HttpUtils.ResposneBundle b) {
							try {
								String str = b.getContent();
								// Any occurrence of "exception" marks an error, and only the text
								// after it is shown. For "x exception: bad", the dialog shows ":
								// bad".
								int index = str.indexOf("exception");
								if(index>=0){
									str = str.substring("exception".length()+index, str.length());
									showAlertDialog("错误", str);
								}else{
									Gson gson = new Gson();
									Type type = new TypeToken<JsonResult<Goods>>(){}.getType();
									// If the content is null, indexOf throws a
									// NullPointerException, which is caught below and reported as
									// a parse error.
									JsonResult<Goods> jsonResult = gson.fromJson(b.getContent(), type);
									if(jsonResult.isSuccess()){
										// Only after the user confirms the success dialog does the
										// login screen open and this activity finish.
										DialogInterface.OnClickListener event = new DialogInterface.OnClickListener() {
											
											@Override
											public void onClick(DialogInterface dialog, int which) {
												Intent in = new Intent(DetailRegisterInfoActivity.this,LoginActivity.class);
												// the login screen opens the main menu for this source
												in.putExtra("source", StartActivity.class.toString());
												startActivity(in);
												finish();
											}
										};
										showAlertDialog("提示", jsonResult.getInfo(), event, "确定");
									}else{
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
		
		regCodeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String mobile;
				// A null Editable is treated as an empty number, which shows the prompt instead of
				// sending a request.
				if(mobileEdit.getText() == null){
					mobile = "";
				}else{
					mobile = mobileEdit.getText().toString();
				}
				if("".equals(mobile)){
					showAlertDialog("提示", "请输入注册人电话");
				}else{
					// The code request sends a form-style body mapping "phone" to a one-element
					// list, not a JSON string.
					HashMap<String, ArrayList<String>> body = new HashMap<String, ArrayList<String>>();
					ArrayList<String> phones = new ArrayList<String>();
					phones.add(mobile);
					body.put("phone", phones);
					
					HttpUtils.RequestData data = new HttpUtils.RequestData();
					data.uri = ServerAddress.HOST+"getregcode.shtml";
					data.body = body;
					
					startHttpTask(new HttpTask.TaskResultListener(){

						@Override
						public void result(HttpUtils.ResposneBundle b) {
							try {
								// Disabled as soon as a response arrives; the error, failure and
								// parse-error branches re-enable it right away.
								regCodeButton.setEnabled(false);
								String str = b.getContent();
								int index = str.indexOf("exception");
								if(index>=0){
									str = str.substring("exception".length()+index, str.length());
									showAlertDialog("错误", str);
									regCodeButton.setEnabled(true);
								}else{
									Gson gson = new Gson();
									Type type = new TypeToken<JsonResult<String>>(){}.getType();
									JsonResult<String> jsonResult = gson.fromJson(b.getContent(), type);
									if(jsonResult.isSuccess()){
										showAlertDialog("提示", "验证码已发送，有效期为5分钟，请注意查收，过期请重新获取");
										// re-enable the button once the code has expired
										mHandlerMaessage.sendEmptyMessageDelayed(1, 300000);
									}else{
										showAlertDialog("提示", "验证码获取失败，请重新获取");
										regCodeButton.setEnabled(true);
									}
								}
							} catch (JsonParseException | NullPointerException e) {
								e.printStackTrace();
								showAlertDialog("提示", "数据解析错误");
								regCodeButton.setEnabled(true);
							}
						}
						
					}, data);
				}
			}
		});
	}

	/**
	 * A Handler built at field initialisation with the no-argument constructor, bound to the
	 * looper of the thread that constructs the activity. Only what == 1 has an effect: it
	 * re-enables the code button.
	 */
	Handler mHandlerMaessage = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int what = msg.what;
			switch (what) {
			case 1:
				regCodeButton.setEnabled(true);
				break;

			default:
				break;
			}
		}
	};
}
