/*
 * Checks a vehicle's sign-off code with the server. The confirm button requires both the plate and
 * the code fields to be non-empty, posts them to the validate-code endpoint and reports the
 * outcome in a dialog. That dialog shows either the server's error text, the server's success
 * message, a fixed wrong-code message or a parse error.
 */
package com.rennotia.jingbo.transport;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.rennotia.jingbo.transport.model.JsonResult;
import com.rennotia.jingbo.transport.network.HttpTask;
import com.rennotia.jingbo.transport.network.HttpUtils;
import com.rennotia.jingbo.transport.network.ServerAddress;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

public class CarVerifyActivity extends BaseActivity {
	
	private EditText mCarNum;
	private EditText mVerifyCode;
	private Button mConfirmBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onConentViewLoad(ViewGroup container) {
		initLayoutMode(VIEW_MODE.HEADER_WITH_TITLE);
		initLayoutMode(VIEW_MODE.HEADER_WITH_BACK);
		setTitle("验证车辆签收码");
		inflater.inflate(R.layout.car_verify, container);
		
		mCarNum = (EditText)findViewById(R.id.mCarNum);
		mVerifyCode = (EditText)findViewById(R.id.mVerifyCode);
		mConfirmBtn = (Button)findViewById(R.id.mConfirmBtn);
		mConfirmBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Emptiness is checked without trimming, so a value of only spaces passes and is
				// sent as typed.
				if( TextUtils.isEmpty(mCarNum.getText().toString())){
					showAlertDialog("提示", "车牌号码不能为空");
					return;
				}
				
				if( TextUtils.isEmpty(mVerifyCode.getText().toString())){
					showAlertDialog("提示", "验证码不能为空");
					return;
				}
				
				String plate = mCarNum.getText().toString();
				// The body is built directly as a map of single-element lists, one for plate and
				// one for code, rather than through HttpUtils.generateBody.
				HashMap<String, ArrayList<String>> body = new HashMap<String, ArrayList<String>>();
				ArrayList<String> plate_body = new ArrayList<String>();
				plate_body.add(plate);
				body.put("plate", plate_body);
				ArrayList<String> code_body = new ArrayList<String>();
				code_body.add(mVerifyCode.getText().toString());
				body.put("code", code_body);
				
				HttpUtils.RequestData data = new HttpUtils.RequestData();
				data.uri = ServerAddress.HOST + "orderInfo/validatecode.shtml";
				data.body = body;
				startHttpTask(new HttpTask.TaskResultListener() {
					@Override
					public void result(HttpUtils.ResposneBundle bundle) {
						try {
							String str = bundle.getContent();
							// A body containing the word exception is an error, and only the text
							// after that word is shown.
							int errIndex = str.indexOf("exception");
							if( errIndex >= 0){
								str = str.substring(errIndex + "exception".length(), str.length());
								showAlertDialog("错误", str);
							} else{
								Gson gson = new Gson();
								Type listType = new TypeToken<JsonResult<String>>() {}.getType();
								JsonResult<String> result = gson.fromJson(bundle.getContent(), listType);
								// Only a successful result shows the server's info text; any
								// unsuccessful result is reported as a wrong code whatever the
								// server said.
								if( result.isSuccess()){
									showAlertDialog("提示", result.getInfo());
								} else {
									showAlertDialog("提示", "验证码错误");
								}
							}
						} catch (JsonParseException | NullPointerException e) {
							// A null parse result from an empty body also lands here, through the
							// NullPointerException from isSuccess.
							e.printStackTrace();
							showAlertDialog("提示", "数据解析错误");
						} 
					}
				}, data);
				
			}
		});
		
	}

}
