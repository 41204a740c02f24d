/*
 * Collects account search filters (carrier name, start and end dates, payment status) and returns
 * them to the calling activity as Intent extras, then closes. Only non-empty fields are put into
 * the result Bundle, so the caller must treat a missing key as no filter.
 */
package com.rennotia.jingbo.transport;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.rennotia.jingbo.transport.view.MyDatePicker;

/**
 * @description 账户查询页面 
 */
public class AccountSearchActivity extends BaseActivity {
	/**
	 * Passed to setResult unchanged, so the caller must match on 1 rather than RESULT_OK.
	 */
	private int resultCode = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onConentViewLoad(ViewGroup parent) {
		initLayoutMode(VIEW_MODE.NO_FOOTER);
		initLayoutMode(VIEW_MODE.HEADER_WITH_TITLE);
		initLayoutMode(VIEW_MODE.HEADER_WITH_BACK);
		back_btn.setText("返回");
		setTitle("账户查询");

		inflater.inflate(R.layout.activity_account_search, parent);

		final EditText car_user_edit = (EditText) findViewById(R.id.car_user_edit);
		final MyDatePicker start_date_edit = (MyDatePicker) findViewById(R.id.start_date_edit);
		final MyDatePicker end_date_edit = (MyDatePicker) findViewById(R.id.end_date_edit);
		final Spinner balance_status_edit = (Spinner) findViewById(R.id.balance_status_edit);

		Button account_search_btn = (Button) findViewById(R.id.account_search_btn);
		account_search_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent in = new Intent();
				Bundle bundle = new Bundle();

				// The spinner must hold at least one item, since its selection is read before any
				// check.
				String balance_status = balance_status_edit.getSelectedItem().toString();
				String name = car_user_edit.getText().toString();
				String startDate = start_date_edit.getText().toString();
				String endDate = end_date_edit.getText().toString();
				if (!TextUtils.isEmpty(startDate)) {
					bundle.putString("begin", startDate);
				}
				if (!TextUtils.isEmpty(endDate)) {
					bundle.putString("end", endDate);
				}
				if (!TextUtils.isEmpty(name)) {
					bundle.putString("uname", name);
				}
				if (!TextUtils.isEmpty(balance_status)) {
					// Only the unpaid entry sends status "0"; any other non-empty selection sends
					// "1".
					if(TextUtils.equals(balance_status,"未支付")) {
						bundle.putString("status", "0");
					} else {
						bundle.putString("status", "1");
					}
				}

				in.putExtras(bundle);
				// The result is set before finish() so the caller receives these extras.
				setResult(resultCode, in);
				AccountSearchActivity.this.finish();
			}
		});

	}
}
