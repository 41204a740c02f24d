/*
 * Shows the signed-in user's tasks as two paged lists, current and history, fetched from the
 * server ten rows at a time. The field which selects the tab; each tab keeps its own list bound to
 * its own adapter, and both share one ListView and one footer button. loadMore works out the next
 * page from the selected list's size and appends the reply's rows. Tapping a row opens a detail
 * screen, either after fetching more fields for the task or straight away, depending on the user's
 * type. onResume notifies both adapters, so onConentViewLoad must have created them before the
 * first onResume.
 */
package com.rennotia.jingbo.transport;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.rennotia.jingbo.transport.adapter.MyTaskListAdapter;
import com.rennotia.jingbo.transport.model.JsonResult;
import com.rennotia.jingbo.transport.model.JsonResult2;
import com.rennotia.jingbo.transport.model.MyTask;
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

/**
 * 我的任务界面
 */
public class MyTaskListActivity extends BaseActivity {
	MyTaskListAdapter adapter;
	ListView listView;
	Button loadMore;
	
	/**
	 * Server-reported row total for the current tab, compared with the list size to decide whether
	 * the footer stays visible.
	 */
	int totalTask = 0;
	
	int totalHistoryTask = 0;
	
	/**0 表示到当前任务 1表示到历史任务**/
	int which = 0;
	
	List<MyTask> taskList = new ArrayList<MyTask>();
	
	List<MyTask> historyTaskList = new ArrayList<MyTask>();
	
	MyTaskListAdapter adapter2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Both lists are emptied so loadMore asks for page 1 of the selected tab, and each return
		// to this screen shows fresh data.
		taskList.clear();
		historyTaskList.clear();
		adapter.notifyDataSetChanged();
		adapter2.notifyDataSetChanged();
		loadMore();
	}

	@Override
	protected void onConentViewLoad(ViewGroup viewGroup) {
		initLayoutMode(VIEW_MODE.HEADER_WITH_SWITCHER);
		initLayoutMode(VIEW_MODE.HEADER_WITH_BACK);
		// The left button is the current-tasks tab and the right button is the history tab; each
		// handler disables itself and re-enables the other.
		final Button left_btn = setSwicherLeft("当前任务");
		final Button right_btn = setSwicherRight("历史任务");
		
		left_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchLeft();
				// which is set and the list cleared before loadMore runs, so the request goes to
				// the newly chosen tab's address and starts at page 1.
				which = 0;				
				taskList.clear();
				loadMore();
				listView.setAdapter(adapter);
				adapter.notifyDataSetChanged();				
				v.setEnabled(false);
				right_btn.setEnabled(true);
			}
		});
		
		right_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchRight();
				which = 1;
				historyTaskList.clear();
				loadMore();
				listView.setAdapter(adapter2);
				adapter2.notifyDataSetChanged();				
				v.setEnabled(false);
				left_btn.setEnabled(true);
			}
		});
		
		// The footer is added before the first setAdapter call; the same footer is shown under
		// both adapters.
		listView = new ListView(this);	
		listView.setVerticalScrollBarEnabled(false);		
		loadMore = new Button(this);
		loadMore.setText("加载更多");
		listView.addFooterView(loadMore);
		viewGroup.addView(listView);
		adapter = new MyTaskListAdapter(taskList, R.layout.my_order_item, inflater);
		adapter2 = new MyTaskListAdapter(historyTaskList, R.layout.my_order_item, inflater);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// 获取任务详情
				if(which == 0){
					if (adapter != null) {
						MyTask task = (MyTask)adapter.getItem(position);
						getTaskDetails(task);
					}
				} else {
					if(adapter2 != null){
						MyTask task = (MyTask)adapter2.getItem(position);
						getTaskDetails(task);
					}
				}
				
			}
		});
		loadMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadMore();
			}
		});
		
	}
	
	/**
	 * <pre>
		page	请求的页码
		limit	每页数据条数
	 * </pre>
	 */
	private void loadMore(){
		String address = "driver/milist.shtml";
		// The page number comes from the selected list's size: with 0 rows, rest is 0 and page is
		// 1; with 10 rows, rest is 0 and page is 2.
		int rest = taskList.size() % 10 > 0 ? 1 : 0;
		int page = taskList.size() / 10 + 1 + rest;
		// History uses its own address and derives its page from historyTaskList instead of
		// taskList.
		if(which == 1){
			address = "driver/hismilist.shtml";
			rest = historyTaskList.size() % 10 > 0 ? 1 : 0;
			page = historyTaskList.size() / 10 + 1 + rest;
		}
		Map<String, String> map = new HashMap<String, String>();
		map.put("page", "" + page);
		map.put("limit", "10");
		HttpUtils.RequestData data = new HttpUtils.RequestData();
		data.uri = ServerAddress.HOST + address;
		data.body = HttpUtils.generateBody(map);
		// The reply belongs to the tab it was asked for; after a switch it is dropped.
		final int asked = which;
		
		startHttpTask(new HttpTask.TaskResultListener() {
			
			@Override
			public void result(HttpUtils.ResposneBundle b) {
				if (asked != which) {
					return;
				}
				try{
					String str = b.getContent();
					// Any reply containing "exception" is treated as an error, and the text after
					// that word is shown: "...exception: x" shows ": x".
					int idx = str.indexOf("exception");
					if(idx >= 0){
						str = str.substring("exception".length() + idx, str.length());
						showAlertDialog("错误", str);
						return;
					}
					Gson gson = new Gson();
					Type type = new TypeToken<JsonResult<MyTask>>(){}.getType();
					JsonResult<MyTask> jsonResult = gson.fromJson(b.getContent(), type);
					if(jsonResult.isSuccess()){
						// A reply reaching here was asked for the tab still selected.
						if (which == 0) {
							totalTask = jsonResult.getTotal();
							// Rows are appended, not replaced, so the pages build up into one list
							// until the tab is switched or the screen resumes.
							taskList.addAll(jsonResult.getRows());
							// The footer is hidden once the list holds as many rows as the
							// reported total.
							if(taskList.size() < totalTask){
								loadMore.setVisibility(View.VISIBLE);
							} else {
								loadMore.setVisibility(View.GONE);
							}
							adapter.notifyDataSetChanged();
						} else {
							totalHistoryTask = jsonResult.getTotal();
							historyTaskList.addAll(jsonResult.getRows());
							if(historyTaskList.size() < totalHistoryTask){
								loadMore.setVisibility(View.VISIBLE);
							} else {
								loadMore.setVisibility(View.GONE);
							}
							adapter2.notifyDataSetChanged();
						}
					}else{
						showAlertDialog("提示", jsonResult.getInfo());
					}
				}catch (JsonParseException | NullPointerException e) {
					// not JSON, or an empty body, which parses to null
					showAlertDialog("提示", "数据解析错误");
				}
			}
		}, data);
	}
	/**
	 * Kept as a field so the detail reply's callback can read the intent chosen before the request
	 * was sent.
	 */
	Intent in = null;
	/**
	 * 获取任务详情
	 */
	private void getTaskDetails(final MyTask task){
		// User type 1 fetches fresh task data before opening the detail screen; types 2 and 3 open
		// the social detail screen at once with the row's own data; any other type gets a
		// no-permission alert.
		if(ServerAddress.user.type == 1){
			in = new Intent(MyTaskListActivity.this, MyTaskDetailsActivity.class);
		} else if(ServerAddress.user.type == 3 || ServerAddress.user.type == 2){
			in = new Intent(MyTaskListActivity.this, MyTaskSocialDetailsActivity.class);
			in.putExtra("task", task);
			startActivity(in);
			overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
			return;
		} else {
			in = null;
		}
		if(in == null){
			showAlertDialog("提示", "你无权限查看该任务");
		} else {
			String address = "driver/getmissiondata.shtml";
			Map<String, String> map = new HashMap<String, String>();
			// The request names the task only by missionId.
			map.put("mid", task.missionId);
			HttpUtils.RequestData data = new HttpUtils.RequestData();
			data.uri = ServerAddress.HOST + address;
			data.body = HttpUtils.generateBody(map);
			
			startHttpTask(new HttpTask.TaskResultListener() {
				
				@Override
				public void result(HttpUtils.ResposneBundle b) {
					try{
						String str = b.getContent();
						int idx = str.indexOf("exception");
						if(idx >= 0){
							str = str.substring("exception".length() + idx, str.length());
							showAlertDialog("错误", str);
							return;
						}
						Gson gson = new Gson();
						Type type = new TypeToken<JsonResult2<MyTask,MyTask>>(){}.getType();
						JsonResult2<MyTask,MyTask> jsonResult = gson.fromJson(b.getContent(), type);
						if(jsonResult.isSuccess()){
							MyTask freshTask = jsonResult.getRow();
							// Only these five fields are copied from the reply onto the tapped
							// task, so its other fields keep their list values when it is passed
							// to the detail screen.
							task.begin = freshTask.begin;
							task.end = freshTask.end;
							task.cgweight = freshTask.cgweight;
							task.cost = freshTask.cost;
							task.other = freshTask.other;
							
							in.putExtra("task", task);
							startActivity(in);
							overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
						}else{
							showAlertDialog("提示", jsonResult.getInfo());
						}
						
					}catch (JsonParseException | NullPointerException e) {
						showAlertDialog("提示", "数据解析错误");
					}
				}
			}, data);
		}
	}
 
}
