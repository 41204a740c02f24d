/*
 * Builds a password-reset form from a list of SubmitModel rows shown through SimpleSubmitAdapter,
 * then wires two network actions onto it. The code button sends username and phone to
 * getcode.shtml and, on success, starts a five-minute CountDownTimer. The static
 * ServerAddress.isStart flag keeps the button grey and disabled while that timer runs, even across
 * new instances of this screen. The header button gathers each keyed row, checks that the
 * passwords match and that required rows are filled, and posts to resetpwd.shtml. On success it
 * closes the screen once the dialog is confirmed. Both responses are first scanned for "exception"
 * text and only then parsed with Gson as JsonResult<Goods>.
 */
package com.rennotia.jingbo.transport;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.rennotia.jingbo.transport.adapter.SimpleSubmitAdapter;
import com.rennotia.jingbo.transport.model.Goods;
import com.rennotia.jingbo.transport.model.JsonResult;
import com.rennotia.jingbo.transport.model.SubmitModel;
import com.rennotia.jingbo.transport.network.HttpTask;
import com.rennotia.jingbo.transport.network.HttpUtils;
import com.rennotia.jingbo.transport.network.ServerAddress;
import com.rennotia.jingbo.transport.view.CustSubmitListView;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ForgetPasswordActivity extends BaseActivity {
	/**
	 * Rows in display order. Each SubmitModel object is also the tag of its input view, so the
	 * lookups below depend on these exact instances.
	 */
	List<SubmitModel> list;
	EditText phoneInput;
	EditText codeInput;
	EditText pswInput;
	EditText confirmInput;
	EditText usernameInput;
	TextView codeBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onConentViewLoad(ViewGroup container) {
		initLayoutMode(VIEW_MODE.NO_FOOTER);
		initLayoutMode(VIEW_MODE.HEADER_WITH_TITLE);
		initLayoutMode(VIEW_MODE.HEADER_WITH_SEARCH);
		initLayoutMode(VIEW_MODE.HEADER_WITH_BACK);
		setTitle("忘记密码");
		search_btn.setText("确 定");
		inflater.inflate(R.layout.forget_password_page, container);
		final CustSubmitListView listView = (CustSubmitListView) findViewById(R.id.listview);
		list = new ArrayList<SubmitModel>();
		SubmitModel username = new SubmitModel("用户名：","username","","",false);
		list.add(username);
		SubmitModel phone = new SubmitModel("手机号码：","phone","","");
		list.add(phone);
		SubmitModel code = new SubmitModel("验证码：","code","","");
		code.needButton = true;
		list.add(code);
		SubmitModel psw = new SubmitModel("新密码：","pwd","","",false);
		psw.showType = "password";
		list.add(psw);
		// The empty key makes the submit loop skip this row, so the confirmation value is only
		// compared and never sent.
		SubmitModel confirm = new SubmitModel("确认密码：","","","");
		confirm.showType = "password";
		confirm.disallowSubmit = true;
		list.add(confirm);
		SimpleSubmitAdapter submitAdpater = new SimpleSubmitAdapter(list,R.layout.simple_submit_item2,inflater);
		listView.setAdapter(submitAdpater);
		// These lookups return null unless the adapter tagged each EditText with its model. The
		// code button is the exception: it is tagged with the key string "code", not the model.
		usernameInput = (EditText) listView.getContentView().findViewWithTag(username);
		phoneInput = (EditText) listView.getContentView().findViewWithTag(phone);
		pswInput = (EditText) listView.getContentView().findViewWithTag(psw);
		confirmInput = (EditText) listView.getContentView().findViewWithTag(confirm);
		codeInput = (EditText) listView.getContentView().findViewWithTag(code);
		codeBtn = (TextView) listView.getContentView().findViewWithTag(code.getKey());
		codeBtn.setText("点击获取");
		// isStart is static, so reopening the screen during a running countdown shows a grey,
		// disabled button. Red marks the enabled state.
		if(ServerAddress.isStart){
			codeBtn.setEnabled(false);
			codeBtn.setClickable(false);
			codeBtn.setTextColor(Color.GRAY);
		}else{
			codeBtn.setEnabled(true);
			codeBtn.setClickable(true);
			codeBtn.setTextColor(Color.RED);
		}
		codeBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String username = usernameInput.getText().toString();
				String phone = phoneInput.getText().toString();
				// Only the first missing field is reported, with username checked before phone.
				if(TextUtils.isEmpty(username)){
					showAlertDialog("提示","请输入用户名");
				}else if(TextUtils.isEmpty(phone)){
					showAlertDialog("提示","请输入电话号码");
				}else{
					Map<String, String> map = new HashMap<String, String>();
					map.put("username", username+"");
					map.put("phone", phone+"");
					HttpUtils.RequestData data = new HttpUtils.RequestData();
					data.uri = ServerAddress.HOST + "getcode.shtml";
					data.body = HttpUtils.generateBody(map);
					startHttpTask(new HttpTask.TaskResultListener() {
						@Override
						public void result(HttpUtils.ResposneBundle response) {
							// If the reply contains "exception", only the text after its first
							// occurrence is shown. For example, "xexceptionBad" shows "Bad".
							try{
								String errMsg = response.getContent();
								int index = errMsg.indexOf("exception");
								if (index >= 0) {
									errMsg = errMsg.substring(index+"exception".length(), errMsg.length());
									showAlertDialog("错误", errMsg);
								}else{
									Gson gson = new Gson();
									Type type = new TypeToken<JsonResult<Goods>>() {
									}.getType();
									// Gson returns null for empty content, so isSuccess then
									// throws NullPointerException and lands in the parse-error
									// dialog.
									JsonResult<Goods> jo = gson.fromJson(response.getContent(), type);
									if(jo.isSuccess()){
										codeInput.setFocusable(true);
										codeInput.requestFocus();
										// The countdown lasts 5 minutes (5*60*1000 = 300000 ms)
										// and ticks every second. It is kept in a static field so
										// onDestroy, or a later instance, can cancel it. One still
										// running is cancelled first, so none is left orphaned.
										if(ServerAddress.timer!=null){
											ServerAddress.timer.cancel();
										}
										ServerAddress.timer = new CountDownTimer(5*60*1000, 1000) {

											@Override
											public void onTick(long millisUntilFinished) {
												// The timer updates the button of the activity that
												// created it. The flag is set again on every tick,
												// starting with the first tick at start().
												ServerAddress.isStart = true;
												if(codeBtn!=null){
													codeBtn.setEnabled(false);
													codeBtn.setClickable(false);
													codeBtn.setTextColor(Color.GRAY);
												}
											}

											@Override
											public void onFinish() {
												ServerAddress.isStart = false;
												if(codeBtn!=null){
													codeBtn.setEnabled(true);
													codeBtn.setClickable(true);
													codeBtn.setTextColor(Color.RED);
												}
											}
										};
										ServerAddress.timer.start();
										showAlertDialog("提示", jo.getInfo());
									}else{
										showAlertDialog("提示", jo.getInfo());
									}
								}
							}catch (JsonParseException | NullPointerException e) {
								showAlertDialog("错误", "数据解析出错");
							}
						}
					}, data);
				}
				
			}
		});
		
		// The header search button, relabelled 确 定, acts as the submit button.
		search_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Map<String, String> submitData = new HashMap<String, String>();
				String value = null;
				boolean submitEnable = true;
				for (SubmitModel model : list) {
					// Only rows with a key are sent. Here that drops the confirm row.
					if (TextUtils.isEmpty(model.getKey())) {
						continue;
					}
					// The mismatch check runs inside the loop, so it fires on the first keyed row,
					// before any empty-field check. Two empty passwords count as equal and pass
					// this check.
					if(!TextUtils.equals(pswInput.getText().toString(), confirmInput.getText().toString())){
						showAlertDialog("提示","两次密码输入必须一致");
						submitEnable = false;
						break;
					}
					// Only "edit" rows are read from their views. value is reset after each put so
					// that a later row cannot reuse the previous row's text.
					if (TextUtils.equals(model.getType(), "edit")) {
						EditText editText = (EditText) listView
								.getContentView().findViewWithTag(model);
						value = editText.getText().toString();
					}
					if (!TextUtils.isEmpty(value)) {
						submitData.put(model.getKey(), value);
						value = null;
					} else {
						// Empty nullable rows are left out of the request. An empty required row
						// stops the loop with its label plus 不能为空.
						if (!model.isNullable()) {
							showAlertDialog("提示", model.getLabel() + "不能为空");
							submitEnable = false;
							break;
						}
					}
				}
				if (submitEnable) {
					HttpUtils.RequestData data = new HttpUtils.RequestData();
					data.uri = ServerAddress.HOST + "resetpwd.shtml";
					data.body = HttpUtils.generateBody(submitData);
					startHttpTask(new HttpTask.TaskResultListener() {
						@Override
						public void result(HttpUtils.ResposneBundle response) {
							try{
								String errMsg = response.getContent();
								int index = errMsg.indexOf("exception");
								if (index >= 0) {
									errMsg = errMsg.substring(index+"exception".length(), errMsg.length());
									showAlertDialog("错误", errMsg);
								}else{
									Gson gson = new Gson();
									Type type = new TypeToken<JsonResult<Goods>>() {
									}.getType();
									JsonResult<Goods> jo = gson.fromJson(response.getContent(), type);
									if(jo.isSuccess()){
										// Confirming the success dialog finishes the activity,
										// returning to the previous screen.
										DialogInterface.OnClickListener event = new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog,
													int which) {
												finish();
											}
										};
										showAlertDialog("提示", jo.getInfo(), event, "确定");
									}else{
										showAlertDialog("提示", jo.getInfo());
									}
								}
							}catch (JsonParseException | NullPointerException e) {
								showAlertDialog("错误", "数据解析出错");
							}
						}
					}, data);
				}
				
			}
		});
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling here ends the wait when the screen closes. Clearing isStart lets the next
		// instance start with an enabled button.
		if(ServerAddress.timer!=null){
			ServerAddress.timer.cancel();
			codeBtn.setEnabled(true);
			codeBtn.setClickable(true);
			ServerAddress.isStart = false;
		}
	}

}
