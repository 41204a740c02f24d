/*
 * Shows one driver task passed in through the intent and lets the driver fill in and upload its
 * figures. onConentViewLoad reads the task, builds a list of SubmitModel rows whose fields depend
 * on the task status, and hands them to the list view. Pressing the header button while it reads
 * "编辑" unlocks the editable rows and shows the action button. That button runs handleFlow and then
 * submitTask, which validates each row through checkInput and posts a JSON array. A successful
 * reply shows a dialog that closes the screen; changeTaskShatus posts a status change and handles
 * the reply the same way.
 */
package com.rennotia.jingbo.transport;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.rennotia.jingbo.transport.adapter.SimpleSubmitAdapter;
import com.rennotia.jingbo.transport.model.Goods;
import com.rennotia.jingbo.transport.model.JsonResult;
import com.rennotia.jingbo.transport.model.MyTask;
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

import org.json.JSONArray;
import org.json.JSONObject;

public class MyTaskDetailsActivity extends BaseActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Set only in onConentViewLoad from the "task" extra; every other method reads it, so none may
	 * run before the view has loaded.
	 */
	MyTask task;
	
	/**
	 * the main content view
	 */
	CustSubmitListView listView;
	SimpleSubmitAdapter submitAdpater;
	Button handle_btn;

	/**
	 * Rows shown by the adapter and walked by submitTask; the order in which rows are added is
	 * both the display order and the order of the submitted array.
	 */
	List<SubmitModel> list;
	/**
	 * Appends three display rows after the mission id. Their second argument is empty, while in
	 * the keyed rows below that position holds the submit key, so submitTask skips these rows.
	 */
	private void addItem(){
		SubmitModel cgType = new SubmitModel("货物类型：","",task.cgType,"","text");
		list.add(cgType);
		
		SubmitModel cgTime = new SubmitModel("发货日期：","",task.cgTime,"","text");
		list.add(cgTime);
		
		SubmitModel cgDriver = new SubmitModel("驾驶员编号：","",task.cgDriver,"","text");
		list.add(cgDriver);
	}
	
	@Override
	protected void onConentViewLoad(ViewGroup parent) {

		// Without the extra there is nothing to show, so the activity closes before any view or
		// field is touched.
		task = (MyTask) getIntent().getSerializableExtra("task");
		if(task == null){
			finish();
			return;
		}
		
		initLayoutMode(VIEW_MODE.NO_FOOTER);
		initLayoutMode(VIEW_MODE.HEADER_WITH_TITLE);
		initLayoutMode(VIEW_MODE.HEADER_WITH_SEARCH);
		initLayoutMode(VIEW_MODE.HEADER_WITH_BACK);
		setTitle("自有驾驶员任务");
		// The header search button is reused as an edit toggle; its click listener compares
		// against this exact text, so both must change together.
		search_btn.setText("编辑");
		
		inflater.inflate(R.layout.task_details_page, parent);
		TextView status_txt = (TextView) findViewById(R.id.status_txt);
		handle_btn = (Button) findViewById(R.id.handle_btn);
		handle_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				handleFlow();
			}
		});

		
		list = new ArrayList<SubmitModel>();
		SubmitModel missionId = new SubmitModel("任务ID：","",task.missionId,"","text");
		list.add(missionId);
		
		addItem();
		
		
		String status = "任务状态";
		// Each status adds its own input rows. A stored value is filled in only when it is above
		// zero, so a zero amount shows as an empty field rather than "0".
		switch(task.mStatus){
			// 1待执行，2执行中，3已完成，4已装车，5已取消
			case 1:
				status = "待执行";
				SubmitModel begin = new SubmitModel("起始里程数：", "begin", "", "单位 km");
				// "int" makes checkInput parse the value with Integer.valueOf and makes submitTask
				// send it as a float.
				begin.jsonType = "int";
				begin.readonly = true;
				if(task.begin > 0)
					begin.setValue(task.begin + "");
				list.add(begin);
				break;
			case 2:
				status = "执行中";
				begin = new SubmitModel("起始里程数：", "begin", "", "单位 km");
				begin.readonly = true;
				// While executing, the start mileage stays locked even in edit mode and is left
				// out of the upload, so only the loading weight is sent.
				begin.disallowSubmit = true;
				begin.jsonType = "int";
				if(task.begin > 0)
					begin.setValue(task.begin + "");
				list.add(begin);
				
				SubmitModel cgWeight = new SubmitModel("装车重量：","cgweight","", "单位 吨" );
				cgWeight.readonly = true;
				cgWeight.jsonType = "double";
				if(task.cgweight > 0)
					cgWeight.setValue(task.cgweight + "");
				list.add(cgWeight);
				break;
			case 3:
				status = "已完成";
				// Hiding the edit button means rows never unlock and the action button is never
				// shown for finished tasks.
				search_btn.setVisibility(View.GONE);
				break;
			case 4:
				status = "已装车";
				begin = new SubmitModel("起始里程数：", "begin", "", "单位 km");
				begin.disallowSubmit = true;
				begin.jsonType = "int";
				if(task.begin > 0)
					begin.setValue(task.begin + "");
				list.add(begin);
				
				SubmitModel end = new SubmitModel("终止里程数：", "end", "", "单位 km");
				end.jsonType = "int";
				if(task.end > 0)
					end.setValue(task.end + "");
				list.add(end);
				
				cgWeight = new SubmitModel("装车重量：","cgweight","", "单位 吨" );
				begin.disallowSubmit = true;
				begin.readonly = true;
				cgWeight.jsonType = "double";
				if(task.cgweight > 0)
					cgWeight.setValue(task.cgweight + "");
				list.add(cgWeight);
				
				SubmitModel unloadWeight = new SubmitModel("卸货重量：","unloadWeight","", "单位 吨" );
				unloadWeight.jsonType = "double";
				if(task.unloadWeight > 0)
					unloadWeight.setValue(task.unloadWeight + "");
				list.add(unloadWeight);
				
				SubmitModel parking = new SubmitModel("停车费：","parking", "", "单位 元" );
				parking.jsonType = "double";
				if(task.parking > 0)
					parking.setValue((task.parking + ""));
				list.add(parking);
				
				SubmitModel weighing = new SubmitModel("过磅费：","weighing", "", "单位 元" );
				weighing.jsonType = "double";
				if(task.weighing > 0)
					weighing.setValue((task.weighing + ""));
				list.add(weighing);
				
				SubmitModel repairs = new SubmitModel("维修费：","repairs", "", "单位 元" );
				repairs.jsonType = "double";
				if(task.repairs > 0)
					repairs.setValue((task.repairs + ""));
				list.add(repairs);
				
				SubmitModel fuelCosts = new SubmitModel("加油费：","fuelCosts", "", "单位 元" );
				fuelCosts.jsonType = "double";
				if(task.fuelCosts > 0)
					fuelCosts.setValue((task.fuelCosts + ""));
				list.add(fuelCosts);
				
				SubmitModel sealFee = new SubmitModel("铅封费：","sealFee", "", "单位 元" );
				sealFee.jsonType = "double";
				if(task.sealFee > 0)
					sealFee.setValue((task.sealFee + ""));
				list.add(sealFee);
				
				SubmitModel cost = new SubmitModel("路途费用：","cost", "", "单位 元" );
				cost.jsonType = "double";
				if(task.cost > 0)
					cost.setValue((task.cost + ""));
				list.add(cost);
				
				SubmitModel other = new SubmitModel("其它费用：","other", "", "单位 元" );
				other.jsonType = "double";
				if(task.other > 0)
					other.setValue((task.other + ""));
				list.add(other);
				
				
				// Locks every row, including the id and display rows, until the driver presses
				// edit; rows marked disallowSubmit stay locked after that.
				for(SubmitModel m:list){
					m.readonly = true;
				}
				
				break;
			case 5:
				status = "已取消";
				search_btn.setVisibility(View.GONE);
				break;
		}
		status_txt.setText(status);
		
		
		TextView task_name_txt = (TextView) findViewById(R.id.task_name_txt);
		TextView to_txt = (TextView) findViewById(R.id.to_txt);
		TextView from_txt = (TextView) findViewById(R.id.from_txt);
		
		task_name_txt.setText(task.cgName);
		from_txt.setText(task.cgFLocation);
		to_txt.setText(task.cgTLocation);
		
		listView = (CustSubmitListView) findViewById(R.id.listview);
		submitAdpater = new SimpleSubmitAdapter(list, R.layout.simple_submit_item, inflater);
		listView.setAdapter(submitAdpater);
		
		search_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String action = search_btn.getText().toString();
				// Acts only while the text is "编辑"; the button then hides itself, so rows are
				// unlocked at most once per screen.
				if(TextUtils.equals("编辑", action)){
					for(SubmitModel s:list){
						if(!s.disallowSubmit)
							s.readonly = false;
					}
					search_btn.setVisibility(View.GONE);
					listView.update(submitAdpater);
					// Picks the action button image by status; statuses 3 and 5 never reach here
					// because their edit button is hidden.
					switch(task.mStatus){
					case 1:
						handle_btn.setBackgroundResource(R.drawable.btn_depart);
						handle_btn.setVisibility(View.VISIBLE);
						break;
					case 2:
						handle_btn.setBackgroundResource(R.drawable.btn_packing);
						handle_btn.setVisibility(View.VISIBLE);
						break;
					case 4:
						handle_btn.setVisibility(View.VISIBLE);
						handle_btn.setBackgroundResource(R.drawable.btn_finish);
						break;
					default:
						break;
					}
					
				}
				
			}
		});
	}
	
	/**
	 * Statuses 1, 2 and 4 all upload the current rows; any other status does nothing.
	 */
	void handleFlow(){
		switch(task.mStatus){
		case 1:
			// depart
			submitTask();
			break;
		case 2:
			// packing
			submitTask();
			break;
		case 4:
			// finish
			submitTask();
			break;
		}
	}
	
	/**
	 * Aborts on the first failing row with an alert and sends nothing; otherwise posts every
	 * keyed, submittable row in one request.
	 */
	void submitTask(){
		boolean submitEnable = true;
		JSONArray jarray = new JSONArray();
		
		for(SubmitModel s:list){
			if(TextUtils.isEmpty(s.getKey()) || s.disallowSubmit)
				continue;
			Map<String, Object> submitData = new HashMap<String,Object>();
	
			// Stays null unless the row is of type "edit", and a null value stops the whole upload
			// at the emptiness check below.
			String value = null;
			// get the result from edit text
			if(TextUtils.equals(s.getType(), "edit")){
				// Finds the input by the model object used as its view tag, so the adapter must
				// tag each EditText with its SubmitModel.
				EditText widget = (EditText) listView.getContentView().findViewWithTag(s);
				value = widget.getText().toString();
				
				// A blank numeric field becomes "0". For required fields this then fails
				// checkInput; for example, a blank start mileage in status 1 gives the "必须大于0"
				// alert.
				if( (TextUtils.isEmpty(value) || TextUtils.equals("", value.trim())) &&
						(TextUtils.equals("int", s.jsonType)||TextUtils.equals("double", s.jsonType))){
					value = "0";
				}
			}
			
			if(task.mStatus == 1){
				// 起始里程数必须大于0
				if(TextUtils.equals("begin", s.getKey()) && !checkInput(s,value)){
					return;
				}
			}else if(task.mStatus == 2){
				// 装车重量必须大于0
				if(TextUtils.equals("cgweight", s.getKey()) && !checkInput(s,value)){
					return;
				}
			}else if(task.mStatus == 4){
				// 结束里程数必须大于0
				// 装车重量必须大于0
				if((TextUtils.equals("end", s.getKey()) || TextUtils.equals("cgweight", s.getKey()) || TextUtils.equals("unloadWeight", s.getKey()) )&& !checkInput(s,value)){
					return;
				}
				
				// 结束里程数必须大于起始里程数
				if(TextUtils.equals("end", s.getKey()) && Integer.valueOf(value) <= task.begin){
					showAlertDialog("提示", "终止里程必须大于起始里程");
					return ;
				}
				
			}
			// Breaking here rather than returning still skips the request, because submitEnable is
			// false.
			if(TextUtils.isEmpty(value)){	
				submitEnable = false;
				showAlertDialog("提示", "请将任务信息填写完整");
				break;
			}else{
				if(TextUtils.equals("int",  s.jsonType)){
					try{
						// Whole-number rows are sent as floats, so "35" is uploaded as 35.0.
						float num = Float.valueOf(value);
						s.setSubmitValue(num);
					}catch (Exception e) {
						showAlertDialog("提示", s.getLabel() +"必须为数字");
						submitEnable = false;
						break;
					}
				}else if(TextUtils.equals("double", s.jsonType)){
					try{
						double num = Double.valueOf(value);
						s.setSubmitValue(num);
					}catch (Exception e) {
						showAlertDialog("提示", s.getLabel() +"必须为浮点型数字");
						submitEnable = false;
						break;
					}
				}
			}
			
			// Each row becomes an object holding its key, parsed value and mission id; the array
			// is sent as the raw JSON body.
			submitData.put("key", s.getKey());
			submitData.put("value", s.getSubmitValue());
			submitData.put("misId", task.missionId);
			
			value = null;
			jarray.put(new JSONObject(submitData));
		}
		
		if (submitEnable) {
			HttpUtils.RequestData data = new HttpUtils.RequestData();
			data.uri = ServerAddress.HOST + "driver/updatemisdata.shtml";
			data.jsonStr = jarray.toString();
			startHttpTask(new HttpTask.TaskResultListener() {

				@Override
				public void result(HttpUtils.ResposneBundle bundle) {
					try {
						String str = bundle.getContent();
						// Any body containing "exception" is treated as a server error, and the
						// text after its first occurrence is shown as is.
						int exceptionIndex = str.indexOf("exception"); 
						if (exceptionIndex >= 0) {
							str = str.substring(exceptionIndex + "exception".length(), str.length());
							showAlertDialog("错误",str);
						} else {
							Gson gson = new Gson();
							Type type = new TypeToken<JsonResult<Object>>() {}.getType();

							JsonResult<Object> jsonResult = gson.fromJson(bundle.getContent(),type);
							if (jsonResult.isSuccess()) {
								success(jsonResult.getInfo());
							} else {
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

	/**
	 * Posts the mission id with status "4" as a form body. The reply is handled like an upload
	 * reply, with the same success dialog that closes the screen.
	 */
	void changeTaskShatus(){
		// post
		Map<String, String> map = new HashMap<String, String>();
		map.put("mid", task.missionId);
		map.put("status", "4");
		
		HttpUtils.RequestData data = new HttpUtils.RequestData();
		data.uri = ServerAddress.HOST + "driver/setmissionstatus.shtml";
		data.body = HttpUtils.generateBody(map);
		
		startHttpTask(new HttpTask.TaskResultListener() {

			@Override
			public void result(HttpUtils.ResposneBundle bundle) {
				try {
					String str = bundle.getContent();
					int exceptionIndex = str.indexOf("exception"); 
					if (exceptionIndex >= 0) {
						str = str.substring(exceptionIndex + "exception".length(), str.length());
						showAlertDialog("错误",str);
					} else {
						Gson gson = new Gson();
						Type type = new TypeToken<JsonResult<Goods>>() {}.getType();

						JsonResult<Goods> jsonResult = gson.fromJson(bundle.getContent(),type);
						if (jsonResult.isSuccess()) {
							success(jsonResult.getInfo());
						} else {
							showAlertDialog("提示", jsonResult.getInfo());
						}
					}
				} catch (JsonParseException | NullPointerException e) {
					showAlertDialog("错误", "数据解析出错");
				}
				
			}
		}, data);
	}
	
	/**
	 * Shows exactly one alert and returns false when the value is empty, does not parse, or is
	 * zero or less. Example: an "int" row with "12.5" fails Integer.valueOf and gets "必须为数字"; a
	 * "double" row with "0.0" gets "必须大于0".
	 */
	private boolean checkInput(SubmitModel item,String value){
		boolean valid = true;
		if(TextUtils.isEmpty(value)){
			showAlertDialog("提示", item.getLabel() + "必须输入");
			valid = false;
		}else if(TextUtils.equals("int", item.jsonType)){
			try{
				int num = Integer.valueOf(value);
				if(num <= 0){
					showAlertDialog("提示", item.getLabel() + "必须大于0");
					valid = false;
				}
			} catch(Exception e){
				showAlertDialog("提示", item.getLabel() + "必须为数字");
				valid = false;
			}
		}else if(TextUtils.equals("double", item.jsonType)){
			try{
				double num = Double.valueOf(value);
				if(num <= 0){
					showAlertDialog("提示", item.getLabel() + "必须大于0");
					valid = false;
				}
			} catch(Exception e){
				showAlertDialog("提示", item.getLabel() + "必须为浮点型数字");
				valid = false;
			}
		}
		return valid;
	}
	
	/**
	 * Closing happens only after the driver confirms, so the server message stays visible until
	 * the dialog is dismissed.
	 */
	void success(String message){
		DialogInterface.OnClickListener event = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finish();
			}
		};
		showAlertDialog("提示", message, event, "确定");
	}

}
