/*
 * First step of registration: shows rows for user name, password and confirmation, checks them on
 * Next, and hands them on with the member type to the detail step. Each row is a SubmitModel
 * rendered by a list adapter. The input fields are found afterwards by using the model objects as
 * view tags.
 */
package com.rennotia.jingbo.transport;

import android.content.Intent;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.rennotia.jingbo.transport.adapter.SimpleSubmitAdapter;
import com.rennotia.jingbo.transport.model.SubmitModel;
import com.rennotia.jingbo.transport.view.CustSubmitListView;

import java.util.ArrayList;
import java.util.List;

public class BasicRegisterInfoActivity extends BaseActivity {
	
	private final String TAG = "BasicRegisterInfoActivity";
	
	CustSubmitListView listView;
	List<SubmitModel> list;
	
	SubmitModel nameModel;
	SubmitModel passwordModel;
	SubmitModel confirmModel;
	
	/**
	 * Member type forwarded unchanged to the next step; it is 2 when the starting intent carries
	 * none.
	 */
	int memberType;
	
	@Override
	protected void onConentViewLoad(ViewGroup container) {
		initLayoutMode(VIEW_MODE.NO_FOOTER);
		initLayoutMode(VIEW_MODE.HEADER_WITH_TITLE);
		initLayoutMode(VIEW_MODE.HEADER_WITH_BACK);
		setTitle("基本信息");
		back_btn.setText("注册");
		inflater.inflate(R.layout.basic_register_info, container);
		memberType = getIntent().getIntExtra("com.rennotia.jingbo.transport.membertype", 2);
		list = new ArrayList<SubmitModel>();
		nameModel = new SubmitModel("用户名：", "userName", "", "", false);
		list.add(nameModel);
		passwordModel = new SubmitModel("密码：", "password" , "", "", false);
		list.add(passwordModel);
		confirmModel = new SubmitModel("确认密码：", "confirm", "", "", false);
		list.add(confirmModel);
		
		listView = (CustSubmitListView) findViewById(R.id.listview);
		SimpleSubmitAdapter submitAdpater = new SimpleSubmitAdapter(list, R.layout.simple_submit_item, inflater);
		listView.setAdapter(submitAdpater);
		// findViewWithTag matches by equals on the tag. These lookups therefore find the fields
		// only if the adapter has already created the rows and tagged each field with its model.
		// They run right after setAdapter.
		final EditText name = (EditText) listView.getContentView().findViewWithTag(nameModel);
		final EditText confirm = (EditText) listView.getContentView().findViewWithTag(confirmModel);
		final EditText password = (EditText) listView.getContentView().findViewWithTag(passwordModel);
		// Masks the two password fields; the name field keeps whatever input type the adapter gave
		// it.
		confirm.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
		password.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
		
		Button previousBtn = (Button) findViewById(R.id.previousBtn);
		previousBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Going back finishes this step with a slide to the right, returning to whatever
				// started it.
				finish();
				overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
			}
		});
		Button nextBtn = (Button) findViewById(R.id.nextBtn);
		nextBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				String userNameValue = name.getText().toString();
				String passwordValue = password.getText().toString();
				// Only the name is checked for emptiness, and only when its model is not nullable.
				// The alert text is built from the model's label.
				if(TextUtils.isEmpty(userNameValue) && !nameModel.isNullable()) {
					showAlertDialog("提示", nameModel.getLabel() + "不能为空");
				} else {
					// The confirmation must equal the password exactly, compared as plain strings.
					if(!TextUtils.equals(confirm.getText().toString(), passwordValue))
						showAlertDialog("提示", "请确保两次密码输入一致");
					else {
						Intent in = new Intent();
						in.setClass(BasicRegisterInfoActivity.this,
								DetailRegisterInfoActivity.class);
						// Three extras, all under the app's package prefix, carry the type, name
						// and password forward.
						in.putExtra("com.rennotia.jingbo.transport.membertype", memberType);
						in.putExtra("com.rennotia.jingbo.transport.username", userNameValue);
						in.putExtra("com.rennotia.jingbo.transport.password", passwordValue);
						startActivity(in);
					}
				}
			}
		});
	}

}
