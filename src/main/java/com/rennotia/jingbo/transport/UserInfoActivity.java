/*
 * Shows and edits the signed-in user's profile cached in ServerAddress.user, and changes the
 * password; the switch buttons toggle between two panels. Text fields and the province, city and
 * county spinners are filled from the cached user. The spinners cascade through selection
 * listeners that refill cityList and countryList in place, and those lists back adapter2 and
 * adapter3. Saving posts the form as JSON and, on success, writes the values back into
 * ServerAddress.user and closes the screen when the dialog is confirmed. Both requests treat a
 * response containing "exception" as an error message; any other response is parsed as a
 * JsonResult.
 */
package com.rennotia.jingbo.transport;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.rennotia.jingbo.transport.model.CarInfo;
import com.rennotia.jingbo.transport.model.JsonResult;
import com.rennotia.jingbo.transport.model.SCity;
import com.rennotia.jingbo.transport.model.SProvince;
import com.rennotia.jingbo.transport.network.HttpTask;
import com.rennotia.jingbo.transport.network.HttpUtils;
import com.rennotia.jingbo.transport.network.ServerAddress;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class UserInfoActivity extends BaseActivity {

	ArrayAdapter<SProvince> adapter;
	ArrayAdapter<SCity> adapter2;
	ArrayAdapter<String> adapter3;
	Spinner province_btn;
	Spinner city_btn;
	Spinner district_btn;
	/**
	 * Backs adapter2 directly, so the listeners change this list's contents and never replace the
	 * list.
	 */
	List<SCity> cityList = new ArrayList<SCity>();
	/**
	 * Backs adapter3 in the same way: it holds county names for the city currently shown.
	 */
	List<String> countryList = new ArrayList<String>();
	/**
	 * A scratch index shared by the delayed initial-selection steps; it is overwritten by each
	 * step.
	 */
	int pos;
	LinearLayout password_panel;
	LinearLayout info_panel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onConentViewLoad(ViewGroup container) {
		initLayoutMode(VIEW_MODE.HEADER_WITH_TITLE);
		initLayoutMode(VIEW_MODE.HEADER_WITH_BACK);

		setTitle("个人信息");
		inflater.inflate(R.layout.user_info_page, container);

		LinearLayout go2goods_btn = (LinearLayout) findViewById(R.id.go2goods_btn);
		go2goods_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent in = new Intent(UserInfoActivity.this,
						GoodsListActivity.class);
				in.putExtra("cgtrademode", 1);
				in.putExtra("mode", 1);
				startActivity(in);
				overridePendingTransition(android.R.anim.slide_in_left,
						android.R.anim.slide_out_right);
			}
		});

		LinearLayout go2car_btn = (LinearLayout) findViewById(R.id.go2car_btn);
		go2car_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent in = new Intent(UserInfoActivity.this,
						CarListActivity.class);
				in.putExtra("mode", 1);
				startActivity(in);
				overridePendingTransition(android.R.anim.slide_in_left,
						android.R.anim.slide_out_right);
			}
		});
		
		// When permission is null, both shortcuts stay visible; otherwise each one is hidden when
		// its code is missing.
		if(ServerAddress.permission != null){
			if(!ServerAddress.permission.contains("my_cargos")){
				go2goods_btn.setVisibility(View.GONE);
			}
			if(!ServerAddress.permission.contains("my_carsource")){
				go2car_btn.setVisibility(View.GONE);
			}
		}

		password_panel = (LinearLayout) findViewById(R.id.password_panel);
		info_panel = (LinearLayout) findViewById(R.id.info_panel);
		LinearLayout switch_btn_1 = (LinearLayout) findViewById(R.id.switch_btn_1);
		switch_btn_1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switchPanel(2);
			}
		});

		final EditText confirm_edit = (EditText) findViewById(R.id.confirm_edit);
		final EditText new_psw_edit = (EditText) findViewById(R.id.new_psw_edit);
		final EditText old_psw_edit = (EditText) findViewById(R.id.old_psw_edit);

		Button change_btn = (Button) findViewById(R.id.change_btn);
		change_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String newPsw = new_psw_edit.getText().toString();
				String oldPsw = old_psw_edit.getText().toString();
				String confirm = confirm_edit.getText().toString();

				// All three fields are checked for content first, and only then is the new
				// password compared with the confirmation. For example, new "abc" with confirm
				// "abd" shows the mismatch alert and sends nothing. The old password is not
				// checked here; that is left to the server.
				if (TextUtils.isEmpty(newPsw) || TextUtils.isEmpty(oldPsw)
						|| TextUtils.isEmpty(confirm))
					showAlertDialog("错误", "请将原密码、新密码、确认密码各项填写完整！");
				else {
					if (!TextUtils.equals(newPsw, confirm))
						showAlertDialog("错误", "请确保两次输入的密码一致");
					else
						changePsw(oldPsw, newPsw);
				}
			}
		});

		LinearLayout switch_btn_2 = (LinearLayout) findViewById(R.id.switch_btn_2);
		switch_btn_2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switchPanel(1);
			}
		});

		handleUserInfo();
	}

	// 1 shows the info panel, 2 shows the password panel
	private void switchPanel(int which) {
		switch (which) {
		case 1:
			info_panel.setVisibility(View.VISIBLE);
			password_panel.setVisibility(View.GONE);
			break;
		case 2:
			info_panel.setVisibility(View.GONE);
			password_panel.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}

	/**
	 * Sends the old and new passwords as a form body built by generateBody, unlike the profile
	 * update, which sends JSON.
	 */
	private void changePsw(String oldPsw, String newPsw) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("oldpass", oldPsw);
		map.put("newpass", newPsw);

		HttpUtils.RequestData data = new HttpUtils.RequestData();
		data.uri = ServerAddress.HOST + "user/changepwd.shtml";
		data.body = HttpUtils.generateBody(map);
		startHttpTask(new HttpTask.TaskResultListener() {

			@Override
			public void result(HttpUtils.ResposneBundle b) {
				try {
					String str = b.getContent();

					// For a body such as "xxexception: wrong password", the alert shows ": wrong
					// password", which is the text after the first "exception".
					int idx = str.indexOf("exception");

					if (idx >= 0) {
						str = str.substring("exception".length() + idx,
								str.length());
						showAlertDialog("错误", str);
					} else {
						Gson gson = new Gson();
						Type type = new TypeToken<JsonResult<CarInfo>>() {
						}.getType();

						// Only isSuccess and getInfo are read from the result, so the server's
						// info text is shown either way.
						JsonResult<Object> jsonResult = gson.fromJson(
								b.getContent(), type);

						if (jsonResult.isSuccess()) {
							showAlertDialog("提示", jsonResult.getInfo());
						} else
							showAlertDialog("提示", jsonResult.getInfo());
					}
				} catch (JsonParseException | NullPointerException e) {
					showAlertDialog("错误", "数据解析出错");
				}

			}
		}, data);
	}

	private void updateUser(String json) {
	}

	private void handleUserInfo() {
		final EditText phone_edit = (EditText) findViewById(R.id.phone_edit);
		final EditText addr_edit = (EditText) findViewById(R.id.addr_edit);
		final EditText bank_edit = (EditText) findViewById(R.id.bankname_edit);
		final EditText account_edit = (EditText) findViewById(R.id.accountname_edit);

		// With no cached user, the fields keep whatever text the layout gives them.
		if (ServerAddress.user != null) {
			addr_edit.setText(ServerAddress.user.addr);
			phone_edit.setText(ServerAddress.user.mobile);
			bank_edit.setText(ServerAddress.user.bank);
			account_edit.setText(ServerAddress.user.account);
		}

		Button update_user_btn = (Button) findViewById(R.id.update_user_btn);
		update_user_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final String addr = addr_edit.getText().toString();

				final String mobile = phone_edit.getText().toString();
				// These spinner fields are assigned further down in this method, before any click
				// can reach this listener.
				final Object province = province_btn.getSelectedItem();
				final Object city = city_btn.getSelectedItem();
				// The cast holds because adapter3 holds plain strings.
				final String county = (String) district_btn.getSelectedItem();

				final String bank = bank_edit.getText().toString();
				final String account = account_edit.getText().toString();

				Map<String, String> map = new HashMap<String, String>();
				map.put("mobile", mobile);
				map.put("userAddr", addr);
				map.put("bank", bank);
				map.put("account", account);

				// Placeholder entries are not sent
				if (province != null
						&& !TextUtils.equals("省份", province.toString()))
					map.put("province", province.toString());

				if (city != null && !TextUtils.equals("市区", city.toString()))
					map.put("city", city.toString());

				if (county != null && !TextUtils.equals("县区", county))
					map.put("county", county);

				// JSONObject serializes the map as a flat object, which is sent as jsonStr rather
				// than as a form body.
				JSONObject job = new JSONObject(map);

				HttpUtils.RequestData data = new HttpUtils.RequestData();
				data.uri = ServerAddress.HOST + "user/updateuser.shtml";
				data.jsonStr = job.toString();

				startHttpTask(new HttpTask.TaskResultListener() {

					@Override
					public void result(HttpUtils.ResposneBundle b) {
						try {
							String str = b.getContent();

							int idx = str.indexOf("exception");

							if (idx >= 0) {
								str = str.substring("exception".length() + idx,
										str.length());
								showAlertDialog("错误", str);
							} else {
								Gson gson = new Gson();
								Type type = new TypeToken<JsonResult<CarInfo>>() {
								}.getType();

								JsonResult<Object> jsonResult = gson.fromJson(
										b.getContent(), type);

								if (jsonResult.isSuccess()) {
									// The cache is updated from the values that were sent, not
									// read back from the server. Here only null is skipped, so the
									// selected text is stored even when a placeholder was left out
									// of the request.
									ServerAddress.user.addr = addr;
									ServerAddress.user.mobile = mobile;
									if (province != null)
										ServerAddress.user.province = province
												.toString();
									if (city != null)
										ServerAddress.user.city = city.toString();
									ServerAddress.user.county = county;

									ServerAddress.user.bank = bank;
									ServerAddress.user.account = account;

									// Confirming the success dialog closes this screen.
									DialogInterface.OnClickListener event = new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											UserInfoActivity.this.finish();
										}
									};
									showAlertDialog("提示",
											jsonResult.getInfo(), event, "确定");
								} else
									showAlertDialog("提示", jsonResult.getInfo());
							}
						} catch (JsonParseException | NullPointerException e) {
							showAlertDialog("错误", "数据解析出错");
						}

					}
				}, data);

			}
		});

		province_btn = (Spinner) findViewById(R.id.province_btn);
		city_btn = (Spinner) findViewById(R.id.city_btn);
		district_btn = (Spinner) findViewById(R.id.district_btn);
		// The province listener and the initial selection both index a fresh loadProvice() result.
		// Their positions match this adapter's only while loadProvice returns provinces in the
		// same order every time.
		adapter = new ArrayAdapter<SProvince>(this,
				android.R.layout.simple_dropdown_item_1line, loadProvice());
		province_btn.setAdapter(adapter);
		adapter2 = new ArrayAdapter<SCity>(this,
				android.R.layout.simple_dropdown_item_1line, cityList);
		city_btn.setAdapter(adapter2);

		adapter3 = new ArrayAdapter<String>(this,
				android.R.layout.simple_dropdown_item_1line, countryList);
		district_btn.setAdapter(adapter3);

		province_btn
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						// The position is mapped through loadProvice() again rather than through
						// the adapter.
						SProvince p = loadProvice().get(position);
						if (p != null && p.cityList != null) {
							// The county list is emptied so no county from the previous province
							// remains, and refilled for the city the city spinner now shows (a
							// kept position fires no city selection).
							countryList.clear();
							cityList.clear();
							cityList.addAll(p.cityList);
							if (!cityList.isEmpty()) {
								// The kept city position is clamped into the new list. If the city
								// spinner was at position 5 and the new province has 3 cities,
								// min(5, 2) gives 2, the third city; with no selection (-1),
								// max(0, -1) gives 0. adapter2.getItem already reads the refilled
								// cityList.
								SCity c = adapter2.getItem(Math.max(0, Math.min(city_btn.getSelectedItemPosition(), cityList.size() - 1)));
								if (c != null && c.areaList != null)
									countryList.addAll(c.areaList);
							}
							// Both adapters are notified only after their lists have been
							// refilled, so neither spinner draws a half-updated list.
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
				// The county list is replaced only when the city has an area list; otherwise the
				// previous counties stay.
				SCity c = adapter2.getItem(position);
				if (c != null && c.areaList != null) {
					countryList.clear();
					countryList.addAll(c.areaList);
					adapter3.notifyDataSetChanged();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		if (ServerAddress.user != null && !TextUtils.isEmpty(ServerAddress.user.province)) {
			// A match is found only if SProvince equality compares the name passed to this
			// constructor. Selecting the province fires the province listener, which fills
			// cityList for the later steps.
			pos = loadProvice().indexOf(new SProvince(ServerAddress.user.province));
			if(pos != -1)
				province_btn.setSelection(pos,true);
		}
		
		// City and county lists are filled by the selection listeners, so select them later
		city_btn.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if (ServerAddress.user != null && !TextUtils.isEmpty(ServerAddress.user.city)) {
					pos = cityList.indexOf(new SCity(ServerAddress.user.city));
					if(pos != -1)
						city_btn.setSelection(pos,true);
				}				
			}
		}, 300);
		
		district_btn.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if (ServerAddress.user != null && !TextUtils.isEmpty(ServerAddress.user.county)) {
					// Counties are plain strings, so this lookup uses string equality.
					pos = countryList.indexOf(ServerAddress.user.county);
					if(pos != -1){
						// The adapter is refreshed before setSelection so that the spinner's item
						// count already covers pos.
						adapter3.notifyDataSetChanged();
						district_btn.setSelection(pos,true);
					}
				}
			}
		}, 500);
		
		
	}

}
