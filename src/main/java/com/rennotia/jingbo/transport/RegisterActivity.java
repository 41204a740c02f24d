/*
 * Builds a registration form from a list of SubmitModel rows, fills cascading province, city and
 * county spinners, and sends the form and verification-code requests to the server. Each row's
 * widget is found with findViewWithTag using its own model object, so the models in list both
 * define the form and serve as keys for reading values back. Saving checks, in order, the
 * agreement box, the ID length, required and numeric fields, and the password match. It then posts
 * the values as JSON and closes the page after a confirmed success. The code button is disabled on
 * any reply and re-enabled at once on failure, or by a delayed Handler message after a successful
 * send.
 */
package com.rennotia.jingbo.transport;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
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

/***
 * 注册界面
 */
public class RegisterActivity extends BaseActivity {

	 
	/**
	 * Hosts the form rows; its content view is searched for each row's widget by model tag.
	 */
	CustSubmitListView listView;
	
	/**
	 * Defines the form in display order; the save loop walks it in this order, so the first empty
	 * required row in this order is the one reported.
	 */
	List<SubmitModel> list;
	
	CheckBox checkbox;
	
	Spinner province_btn,city_btn,district_btn;
	
	/**
	 * Backs the city spinner's ArrayAdapter directly, so clearing and refilling it changes what
	 * the spinner shows once the adapter is notified.
	 */
	List<SCity> cityList = new ArrayList<SCity>();
	
	/**
	 * Backs the county spinner the same way and holds the area names of the chosen city.
	 */
	List<String> countryList = new ArrayList<String>();
	
	/**
	 * Kept so their widgets can be looked up by tag after the rows exist; confirmModel and
	 * passwordModel are compared before saving.
	 */
	SubmitModel mobileModel,confirmModel,passwordModel,bankModel,accountModel;
	
	/**
	 * Shared with mHandlerMaessage, which re-enables it when the delayed message arrives.
	 */
	Button regCodeButton;
	
	LinearLayout regCodeLayout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	/**
	 * The lookups below search getContentView for views tagged with the models passed to the
	 * adapter, so they come after setAdapter.
	 */
	@Override
	protected void onConentViewLoad(ViewGroup parentContainer) {

		initLayoutMode(BaseActivity.VIEW_MODE.NO_FOOTER);
		initLayoutMode(BaseActivity.VIEW_MODE.HEADER_WITH_TITLE);
		initLayoutMode(BaseActivity.VIEW_MODE.HEADER_WITH_SEARCH);
		initLayoutMode(BaseActivity.VIEW_MODE.HEADER_WITH_BACK);

		setTitle("免费注册");
		search_btn.setText("保存");
		inflater.inflate(R.layout.register_page, parentContainer);
		
		listView = (CustSubmitListView)findViewById(R.id.listview);		
		
		list = new ArrayList<SubmitModel>();
		
		list.add(new SubmitModel("用户名：", "userName", "", "", false));
		SubmitModel cgFprovince = new SubmitModel("省份：", "province", "北京", "", false,"select");
		list.add(cgFprovince);
		SubmitModel cgFcity = new SubmitModel("市区：", "city", "北京", "", false,"select");
		list.add(cgFcity);
		SubmitModel cgFcountry = new SubmitModel("县区：", "county", "东城区", "", false,"select");
		list.add(cgFcountry);
		list.add(new SubmitModel("详细地址：", "userAddr", "", "", true));
		SubmitModel idCard = new SubmitModel("身份证号：", "identiNO", "", "", false);
		list.add(idCard);
		list.add(new SubmitModel("注册人姓名：", "userRealName", "", "", false));
		mobileModel = new SubmitModel("注册人电话：", "mobile", "", "", false);
		list.add(mobileModel);
		
		bankModel= new SubmitModel("开户银行：", "bank", "", "", true);
		list.add(bankModel);
		accountModel= new SubmitModel("银行账号：", "account", "", "", true);
		list.add(accountModel);
		
		passwordModel = new SubmitModel("密码：", "password", "", "", false);
		list.add(passwordModel);
		// Read for validation and the password match, but its key is removed from the payload
		// before sending.
		confirmModel = new SubmitModel("确认密码：", "confirm", "", "", false);

		list.add(confirmModel);
		// Rows of type editbutton are cast below to a LinearLayout whose first child is the text
		// field and whose second child is the button.
		SubmitModel regCode = new SubmitModel("验证码：", "regCode", "", "", false,"editbutton");
		regCode.setButtonText("获取");
		list.add(regCode);

		SimpleSubmitAdapter submitAdpater = new SimpleSubmitAdapter(list,R.layout.simple_submit_item,inflater);
		listView.setAdapter(submitAdpater);
		
		checkbox = (CheckBox)findViewById(R.id.checkbox);
		
		TextView protocal_txt = (TextView)findViewById(R.id.protocal);
		
		protocal_txt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent in = new Intent(RegisterActivity.this, ShowProtocalActivity.class);
				startActivity(in);
				
			}
		});
		
		final EditText mobileEdit = (EditText) listView.getContentView().findViewWithTag(mobileModel);
		
		final EditText confirm = (EditText) listView.getContentView().findViewWithTag(confirmModel);
		
		final EditText password = (EditText) listView.getContentView().findViewWithTag(passwordModel);
		
		confirm.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
		password.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
		
		final EditText idCardEdit = (EditText) listView.getContentView().findViewWithTag(idCard);
		
		regCodeLayout = (LinearLayout) listView.getContentView().findViewWithTag(regCode);
		
		EditText regCodeEdit = (EditText) regCodeLayout.getChildAt(0);
		
		regCodeButton = (Button) regCodeLayout.getChildAt(1);
		
		province_btn = (Spinner) listView.getContentView().findViewWithTag(cgFprovince);
		city_btn = (Spinner) listView.getContentView().findViewWithTag(cgFcity);
		district_btn = (Spinner) listView.getContentView().findViewWithTag(cgFcountry);
		
		// The province listener indexes loadProvice() by the spinner position, so both calls must
		// return provinces in the same order.
		ArrayAdapter<SProvince> adapter = new ArrayAdapter<SProvince>(RegisterActivity.this,android.R.layout.simple_spinner_item, loadProvice());
		province_btn.setAdapter(adapter);

		final ArrayAdapter<SCity> adapter2 = new ArrayAdapter<SCity>(RegisterActivity.this,android.R.layout.simple_spinner_item, cityList);
		city_btn.setAdapter(adapter2);

		final ArrayAdapter<String> adapter3 = new ArrayAdapter<String>(RegisterActivity.this,android.R.layout.simple_spinner_item, countryList);
		district_btn.setAdapter(adapter3);

		// 省份选择事件
		province_btn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {

						SProvince province = loadProvice().get(position);
						if (province != null && province.cityList != null) {
							// The county list is emptied too, so it never shows areas of the old
							// province, and refilled for the city the city spinner now shows (a
							// kept position fires no city selection).
							countryList.clear();
							cityList.clear();
							cityList.addAll(province.cityList);
							if (!cityList.isEmpty()) {
								// Keeps the city spinner's current position inside the new list.
								// For example, position 5 with 3 new cities gives min(5, 2) = 2,
								// and position -1 with nothing selected gives max(0, -1) = 0.
								SCity city = adapter2.getItem(Math.max(0, Math.min(city_btn.getSelectedItemPosition(), cityList.size() - 1)));
								if (city != null && city.areaList != null)
									countryList.addAll(city.areaList);
							}
							adapter3.notifyDataSetChanged();
							adapter2.notifyDataSetChanged();
						}

					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {

					}
				});

		// 市区选择事件
		city_btn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {

						// The adapter wraps cityList, so position refers to the cities of the
						// currently chosen province.
						SCity city = adapter2.getItem(position);
						if (city != null && city.areaList != null) {
							countryList.clear();
							countryList.addAll(city.areaList);
							adapter3.notifyDataSetChanged();
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {

					}
				});
		
		search_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Checks run in a fixed order, and each failure shows one dialog and stops the
				// save.
				if(!checkbox.isChecked()){
					showAlertDialog("提示", "你需要同意示例货运平台使用条款与协议");
					return;
				}
				
				// Requires exactly 18 characters and checks no other format. This runs before the
				// field loop, so an empty ID gets this message rather than the empty-field one.
				if(idCardEdit.getText().toString().length()!=18) {
					showAlertDialog("提示", "身份证号码位数只能为18位");
					return;
					
				}
				
				String value=null;
				boolean submitEnable =true;
				Map<String,Object> submitData = new HashMap<String,Object>();
				// Reads each row's text by its type. A row of any other type leaves value null and
				// is treated as empty.
				for (SubmitModel model : list) {
					Log.e("click", model.getKey());
					if(TextUtils.equals(model.getType(), "edit")){
						EditText textView = (EditText)listView.getContentView().findViewWithTag(model);
						value = textView.getText().toString();
					}else if(TextUtils.equals(model.getType(), "select")){
						Spinner spinner = (Spinner)listView.getContentView().findViewWithTag(model);
						Object selected = spinner.getSelectedItem();
						if(selected!=null){
							value = selected.toString();
						}else{
							value =null;
						}
					}else if(TextUtils.equals(model.getType(), "date")){
						MyDatePicker textView = (MyDatePicker)listView.getContentView().findViewWithTag(model);
						value = textView.getText().toString();
					}else if(TextUtils.equals(model.getType(), "editbutton")){
						LinearLayout linearLayout = (LinearLayout)listView.getContentView().findViewWithTag(model);
						EditText textView = (EditText)linearLayout.getChildAt(0);
						value = textView.getText().toString();
					}
					

					// An empty required row stops the save. An empty optional row is skipped and
					// never put into submitData.
					if(TextUtils.isEmpty(value) ){
						if(!model.isNullable()){
							// 必须输入
							showAlertDialog("提示", model.getLabel()+"不能为空");
							return;
						}
					}else{
						// Rows whose jsonType is int are parsed as float. For example, "12" is
						// submitted as 12.0 in place of the text, while "12a" throws and stops the
						// save.
						if(TextUtils.equals("int",model.jsonType)){
							try{
								float number = Float.valueOf(value);
								model.setSubmitValue(number);
							}catch (Exception e) {
								showAlertDialog("提示", model.getLabel()+"必须为数字");
								return;
							}
						}
						
						if(!TextUtils.isEmpty(model.getKey())){
							// A submit value set on the model is preferred over the raw text. Rows
							// with an empty key are validated but not sent.
							submitData.put(model.getKey(), model.getSubmitValue()==null?value:model.getSubmitValue());
						}
					}
					// Resets value so each row starts from null and cannot carry over the previous
					// row's text.
					value=null;

				}
				
				// Compared after the loop, so an empty password is reported as a missing field
				// first.
				if(!TextUtils.equals(confirm.getText().toString(), password.getText().toString())){
					showAlertDialog("提示", "请确保两次密码输入一致");
					return;
				}
					
				if(submitEnable){
					
					// Fixed fields are added to every request, and confirm is dropped so only
					// password is sent.
					submitData.put("memberType",1);
					submitData.put("userType",4);
					submitData.remove("confirm");
					JSONObject job = new JSONObject(submitData);
					HttpUtils.RequestData data = new HttpUtils.RequestData();
					data.uri = ServerAddress.HOST+"user/register.shtml";
					Log.e("uri", data.uri);

					data.jsonStr = job.toString();
					
					startHttpTask(new HttpTask.TaskResultListener() {

						@Override
						public void result(HttpUtils.ResposneBundle b) {
							try{							
								String replaceStr = b.getContent();
								// Any reply containing "exception" shows the text after that word.
								// For example, "xxexceptionUser exists" shows "User exists".
								int exceptionIndex = replaceStr.indexOf("exception");
								if(exceptionIndex>=0){
									replaceStr = replaceStr.substring(exceptionIndex+"exception".length(),replaceStr.length());
									showAlertDialog("错误", replaceStr);
								}else{
									Gson gson = new Gson();
									
									Log.e("result", b.getContent());
									
									Type type = new TypeToken<JsonResult<Goods>>(){}.getType();
									// A null content or a null parse result raises
									// NullPointerException, which is caught below together with
									// Gson parse errors.
									JsonResult<Goods> jsonResult  = gson.fromJson(b.getContent(), type);
									
									Log.e("jsonResult", jsonResult.toString());
									
									if(jsonResult.isSuccess()){
										// 确认后关闭页面
										DialogInterface.OnClickListener event = new DialogInterface.OnClickListener() {
											
											@Override
											public void onClick(DialogInterface dialog, int which) {
												RegisterActivity.this.finish();
											}
										};
										// Only this dialog's button closes the page; on failure
										// the form stays filled in for another try.
										showAlertDialog("提示", jsonResult.getInfo(),event,"确定");
									}else{
										showAlertDialog("提示", jsonResult.getInfo());
									}
								}
							}catch(JsonParseException | NullPointerException e){
								showAlertDialog("错误", "数据解析出错");
							}
						}
						
					},data);
					
				}}
				
			
		});
		
		regCodeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The number is only checked for being non-empty. It is sent as a one-element list
				// under "phone" in body rather than as jsonStr.
				String mobile = mobileEdit.getText()==null?"":mobileEdit.getText().toString();
				
				if("".equals(mobile)){
					showAlertDialog("提示", "请输入注册人电话");
				}else{
					HashMap<String, ArrayList<String>> body = new HashMap<String, ArrayList<String>>();
					ArrayList<String> listNumbers = new ArrayList<String>();
					listNumbers.add(mobile);
					body.put("phone", listNumbers);
					HttpUtils.RequestData data = new HttpUtils.RequestData();
					data.uri = ServerAddress.HOST+"getregcode.shtml";
					data.body = body;
					
					startHttpTask(new HttpTask.TaskResultListener() {

						@Override
						public void result(HttpUtils.ResposneBundle b) {
							try{
								// The button is disabled as soon as any reply arrives. It is
								// re-enabled at once on an error, failure or a parse error, and
								// after the timer on success.
								regCodeButton.setEnabled(false);
								String replaceStr = b.getContent();
								int exceptionIndex = replaceStr.indexOf("exception");
								if(exceptionIndex>=0){
									replaceStr = replaceStr.substring(exceptionIndex+"exception".length(),replaceStr.length());
									showAlertDialog("错误", replaceStr);
									regCodeButton.setEnabled(true);
								}else{
									Gson gson = new Gson();
									
									Log.e("result", b.getContent());
									
									Type type = new TypeToken<JsonResult<String>>(){}.getType();
									JsonResult<String> jsonResult  = gson.fromJson(b.getContent(), type);
									
									Log.e("jsonResult", jsonResult.toString());
									
									if(jsonResult.isSuccess()){
										showAlertDialog("提示", "验证码已发送，有效期为5分钟，请注意查收，过期请重新获取");
										// 5分钟后重新启用获取按钮
										mHandlerMaessage.sendEmptyMessageDelayed(1, 1000*60*5);
									}else{
										showAlertDialog("提示", "验证码获取失败，请重新获取");
										regCodeButton.setEnabled(true);
									}
								}
								
							}catch(JsonParseException | NullPointerException e){
								e.printStackTrace();
								showAlertDialog("提示", "数据解析错误");
								regCodeButton.setEnabled(true);
							}
							
							
						}
						
					},data);
				}
				
			}
		});

	}
	
	/**
	 * Created while the activity is constructed, so it uses that thread's looper. It handles only
	 * message 1 and ignores any other message.
	 */
	Handler mHandlerMaessage = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) 
			{		
				case 1:
				{
					regCodeButton.setEnabled(true);
				}
				break;
			}
		}
	};
}
