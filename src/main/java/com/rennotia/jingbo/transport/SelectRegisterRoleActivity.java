/*
 * Lets the user pick a registration role from three image buttons. Each button opens
 * BasicRegisterInfoActivity with an int extra under the key
 * com.rennotia.jingbo.transport.membertype: che_zhu_btn sends 2, huo_zhu_btn 3 and
 * company_user_btn 4. The back header button's text is set to 注册.
 */
package com.rennotia.jingbo.transport;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

public class SelectRegisterRoleActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onConentViewLoad(ViewGroup container) {
		initLayoutMode(VIEW_MODE.NO_FOOTER);
		initLayoutMode(VIEW_MODE.HEADER_WITH_TITLE);
		initLayoutMode(VIEW_MODE.HEADER_WITH_BACK);
		
		setTitle("角色");
		back_btn.setText("注册");

		inflater.inflate(R.layout.select_register_role, container);

		ImageButton chezhuBtn = (ImageButton) findViewById(R.id.che_zhu_btn);
		chezhuBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent in =new Intent();
				in.setClass(SelectRegisterRoleActivity.this, BasicRegisterInfoActivity.class);
				// This number is the only thing that differs between the three handlers; the
				// target activity and transition are the same.
				in.putExtra("com.rennotia.jingbo.transport.membertype", 2);
				startActivity(in);
				// overridePendingTransition applies to the activity just started, so it has to
				// follow startActivity directly.
				overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
			}
		});
		
		ImageButton huozhuBtn = (ImageButton) findViewById(R.id.huo_zhu_btn);
		huozhuBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent in =new Intent();
				in.setClass(SelectRegisterRoleActivity.this, BasicRegisterInfoActivity.class);
				in.putExtra("com.rennotia.jingbo.transport.membertype", 3);
				startActivity(in);
				overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);

			}
		});
		
		ImageButton compuserBtn = (ImageButton) findViewById(R.id.company_user_btn);
		compuserBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent in =new Intent();
				in.setClass(SelectRegisterRoleActivity.this, BasicRegisterInfoActivity.class);
				in.putExtra("com.rennotia.jingbo.transport.membertype", 4);
				startActivity(in);
				 overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);

			}
		});
	}

}
