/*
 * Shows a paged list of vehicles awaiting review, fetched ten rows at a time from the audit list
 * endpoint. The spinner picks which field the search term filters on (plate, ID number or real
 * name). The search button restarts from page 1, and the footer button appends the next page; both
 * go through loadMore. loadMore either shows the server's error text or hands the body to
 * updateListview, which appends rows to carList. carList is shared by the adapter, the page
 * computation and the row click, which opens the detail screen for that vehicle.
 */
package com.rennotia.jingbo.transport;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;

import com.rennotia.jingbo.transport.adapter.CarVarificationAdapter;
import com.rennotia.jingbo.transport.model.JsonResult;
import com.rennotia.jingbo.transport.model.TruckInfo;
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

public class CarVerificationListActivity extends BaseActivity {
	private List<TruckInfo> carList = new ArrayList<TruckInfo>();
	private CarVarificationAdapter adapter;
	private ListView listView;
	private EditText search_text;
	private Button loadMoreButton;
	private ImageButton search_btn;
	/**
	 * Request parameter name the search term is sent under; empty means an unfiltered request, and
	 * only the spinner listener changes it.
	 */
	private String condition = "";
	
	@Override
	protected void onConentViewLoad(ViewGroup container) {
		initLayoutMode(VIEW_MODE.HEADER_WITH_BACK);
		initLayoutMode(VIEW_MODE.HEADER_WITH_TITLE);
		initLayoutMode(VIEW_MODE.NO_FOOTER);
		
		inflater.inflate(R.layout.activity_car_verification, container);
		setTitle("待审核车辆");
		back_btn.setText("返回");
		
		final Spinner search_condition = (Spinner)findViewById(R.id.search_condition);
		search_condition.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				Spinner spinner = (Spinner) parent;
				String selectItem = spinner.getItemAtPosition(position).toString();
				// Maps the spinner's display label to the server parameter name; any other label
				// gives an empty condition, which loadMore treats as no filter.
				if( TextUtils.equals(selectItem, "车牌号")){
					condition = "plate";
				} else if( TextUtils.equals(selectItem, "身份证号")){
					condition = "identino";
				} else if( TextUtils.equals(selectItem, "用户姓名")){
					condition = "realname";
				} else {
					condition = "";
				}
				// Clears the old term so a term typed for one field is not sent under another.
				search_text.setText("");
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				condition = "plate";
			}
			
		});
		
		search_text = (EditText)findViewById(R.id.search_text);
		search_btn = (ImageButton)findViewById(R.id.search_button);
		search_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only a filtered search needs a term. With no condition it reloads the unfiltered
				// list from page 1.
				if( !TextUtils.isEmpty(condition)){
					if( TextUtils.isEmpty( search_text.getText().toString().trim())){
						showAlertDialog("提示", "请输入查询条件");
					} else {
						loadMore(true);
					}
				} else {
					loadMore(true);
				}
			}
		});
		

		// The footer button is built in code and attached as the list footer; updateListview shows
		// or hides it after each page.
		loadMoreButton = new Button(this);
		loadMoreButton.setText("加载更多");
		loadMoreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadMore(false);
			}
		});

		// The adapter reads carList directly, so clearing or appending to carList only appears
		// after notifyDataSetChanged.
		adapter = new CarVarificationAdapter(carList, R.layout.car_verification_item, inflater, condition);
		listView = (ListView) findViewById(R.id.listView);
		listView.addFooterView(loadMoreButton);
		listView.setVerticalScrollBarEnabled(false);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent in = new Intent(CarVerificationListActivity.this, CarVerificationDetailActivity.class);
				in.putExtra("car", carList.get(position));
				startActivity(in);
			}
		});

		// Initial load: carList is empty, so this requests page 1 with whatever condition the
		// spinner has set by then.
		loadMore(false);
	}

	private void loadMore(boolean search) {
		Map<String, String> map = new HashMap<String, String>();
		// A search restarts from page 1; the footer button asks for the next page of the same
		// search.
		if( search){
			carList.clear();
			adapter.notifyDataSetChanged();
		}
	    // The next page number comes from how many rows are held: 0 rows gives 0+1+0 = 1, 10 rows
	    // gives 1+1+0 = 2, and 7 rows (a partial page) gives 0+1+1 = 2.
	    int restPage =carList.size() % 10 > 0 ? 1 : 0;
		int page = carList.size() / 10 + 1 + restPage;
		map.put("page", "" + page);
		map.put("limit", "10");
		
		// With a condition, the trimmed term is sent under that parameter name, e.g. plate=<term>;
		// the footer button reuses whatever term is in the box at that moment.
		if(!TextUtils.isEmpty(condition)){
			Log.e(condition, search_text.getText().toString().trim());
			map.put(condition, search_text.getText().toString().trim());
		}
		
		HttpUtils.RequestData data = new HttpUtils.RequestData();
		data.uri = ServerAddress.HOST + "carInfoQuery/auditCarInfoList.shtml";
		data.body = HttpUtils.generateBody(map);

		startHttpTask(new HttpTask.TaskResultListener() {
			@Override
			public void result(HttpUtils.ResposneBundle b) {
				String str = b.getContent();
				// Any body containing the word exception is treated as a server error, and the
				// text after that word is shown, e.g. "...exception: x" shows ": x".
				int errIndex = str.indexOf("exception");
				if( errIndex >= 0){
					str = str.substring(errIndex + "exception".length(), str.length());
					showAlertDialog("错误", str);
				} else{
					updateListview(b.getContent());
				}
			}
		}, data);
	}

	private void updateListview(String json) {
		try {
			Gson gson = new Gson();
			Type listType = new TypeToken<JsonResult<TruckInfo>>() {}.getType();

			JsonResult<TruckInfo> result;
			// Gson yields null for an empty body, so a null result, like a malformed body, ends in
			// the NullPointerException or JsonParseException handler below.
			result = gson.fromJson(json, listType);
			if (result.isSuccess()) {
				carList.addAll(result.getRows());
				// Fewer than ten rows means there is no further page, so the footer is hidden; a
				// full page keeps it visible even when it was the last one.
				if( result.getRows().size() < 10){
					loadMoreButton.setVisibility(View.GONE);
				} else{
					loadMoreButton.setVisibility(View.VISIBLE);
				}
				adapter.notifyDataSetChanged();
			} else {
				showAlertDialog("提示", result.getInfo());
			}
		} catch (JsonParseException | NullPointerException e) {
			e.printStackTrace();
			showAlertDialog("错误", "数据解析出错");
		}
	}
}
