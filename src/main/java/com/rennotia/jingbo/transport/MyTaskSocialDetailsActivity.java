/*
 * Shows one transport task passed in the launching intent and lets the driver upload a receipt
 * photo with an SMS code and the current location. onConentViewLoad builds the read-only task rows
 * and status label, then getReceipts asks the server for the receipt count and hands it to the
 * handler, which writes it to the screen. The pick dialog leads to pickGallery or prepareCamera,
 * and onActivityResult compresses the chosen image into savePath. changeTaskShatus refuses to
 * upload until savePath holds a file, and after a successful upload the activity closes once the
 * message is confirmed.
 */
package com.rennotia.jingbo.transport;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.rennotia.jingbo.transport.adapter.SimpleReadOnlyAdapter;
import com.rennotia.jingbo.transport.adapter.SimpleSubmitAdapter;
import com.rennotia.jingbo.transport.model.Goods;
import com.rennotia.jingbo.transport.model.JsonResult;
import com.rennotia.jingbo.transport.model.MyTask;
import com.rennotia.jingbo.transport.model.SubmitModel;
import com.rennotia.jingbo.transport.network.HttpTask;
import com.rennotia.jingbo.transport.network.HttpUtils;
import com.rennotia.jingbo.transport.network.ServerAddress;
import com.rennotia.jingbo.transport.utils.GraphUtils;
import com.rennotia.jingbo.transport.view.CustSubmitListView;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

/**
 * 我的任务详情 
 */
public class MyTaskSocialDetailsActivity extends BaseActivity {

	/**
	 * Task read from the "task" extra; every later step reads its fields, so the activity finishes
	 * when it is missing.
	 */
	MyTask task;
	List<SubmitModel> list;
	CustSubmitListView listView;
	SimpleSubmitAdapter submitAdpater;
	

	/**
	 * Row for the SMS code; the same object is later the tag used to find its EditText.
	 */
	SubmitModel code;
	AlertDialog selectFileDialog;
	
	/**
	 * Holds the photo folder first, then the timestamped jpg path the camera writes to;
	 * onActivityResult checks that file.
	 */
	File createPath;
	/**
	 * Compressed image to upload; stays null until a camera or gallery pick succeeds.
	 */
	File savePath;
	/**
	 * Request codes only tell camera and gallery results apart in onActivityResult.
	 */
	int PHOTO_REQUEST_CODE = 9;
	int GALLERY_REQUEST_CODE = 25;

	Button handle_btn;
	TextView mReceiptTotal;

	/**
	 * Gives photo file names to the second, e.g. 20240101093005.jpg, so two shots in the same
	 * second share one path.
	 */
	private SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	@Override
	protected void onConentViewLoad(ViewGroup container) {
		task = (MyTask) getIntent().getSerializableExtra("task");
		// Returning here stops the rest of the setup from reading fields of a null task.
		if(task == null){finish();return;}
		initLayoutMode(VIEW_MODE.NO_FOOTER);
		initLayoutMode(VIEW_MODE.HEADER_WITH_TITLE);
		initLayoutMode(VIEW_MODE.HEADER_WITH_SEARCH);
		initLayoutMode(VIEW_MODE.HEADER_WITH_BACK);
		setTitle("社会驾驶员任务");
		// The header search button is reused as the save button that starts the upload.
		search_btn.setText("保存");
		search_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				try {
					changeTaskShatus();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		});
		
		inflater.inflate(R.layout.task_social_details_page, container);
		
		// The dialog must exist before handle_btn can be clicked, since its listener calls
		// selectFileDialog.show().
		initDialog();
	
		
		LinearLayout attach_panel = (LinearLayout) findViewById(R.id.attach_panel);
		TextView status_txt = (TextView) findViewById(R.id.status_txt);
		handle_btn = (Button) findViewById(R.id.handle_btn);
		handle_btn.setVisibility(View.VISIBLE);
		handle_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				selectFileDialog.show();
			}
		});

		mReceiptTotal = (TextView)findViewById(R.id.mReceiptTotal);
		
		list = new ArrayList<SubmitModel>();
		// Each task field becomes one row; weight gets the ton unit appended, e.g. 12 becomes
		// "12吨".
		SubmitModel cgType = new SubmitModel("货物类型：", "", task.cgType, "","text"); list.add(cgType);
		SubmitModel cgFlocation = new SubmitModel("出发地:", "", task.cgFLocation, "","text"); list.add(cgFlocation);
		SubmitModel cgTlocation = new SubmitModel("目的地:", "", task.cgTLocation, "","text"); list.add(cgTlocation);
		SubmitModel cgWeight = new SubmitModel("货物重量：", "", task.cgWeight+"吨", "","text"); list.add(cgWeight);
		SubmitModel cgTime = new SubmitModel("发货日期：", "", task.cgTime, "","text"); list.add(cgTime);
		SubmitModel cgDriver = new SubmitModel("驾驶员编号：", "", task.cgDriver, "","text"); list.add(cgDriver);
		
		// Uses the four-argument constructor, unlike the task rows, which pass the extra "text"
		// argument.
		code = new SubmitModel("短信验证码：", "code","","");list.add(code);
		
		String status = "任务状态";
		// Status codes 3 and 5 hide the attach panel and save button and show the history list;
		// values outside 1–5 keep the default label.
		switch (task.mStatus) {
		case 1:status = "待执行";break;
		case 2:status = "执行中";break;
		case 3:
			status = "已完成";
			attach_panel.setVisibility(View.GONE);
			search_btn.setVisibility(View.GONE);

			showHistoryPanel(container,task);
			break;
		case 4:status = "已装车";break;
		case 5:
			status = "已取消";
			attach_panel.setVisibility(View.GONE);
			search_btn.setVisibility(View.GONE);

			showHistoryPanel(container,task);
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
		submitAdpater = new SimpleSubmitAdapter(list, R.layout.simple_submit_item,this.inflater);
		listView.setAdapter(submitAdpater);

		
		// Runs for every status, including finished and cancelled tasks.
		getReceipts();
	}
	
	/**
	 * Fills the history ListView with the task fields through a read-only adapter; a null task
	 * leaves the list visible but empty.
	 */
	void showHistoryPanel(ViewGroup parent,MyTask task){
		ListView listView = (ListView) findViewById(R.id.historyListView);
		listView.setVisibility(View.VISIBLE);
		
		if(task != null){
			List<SubmitModel> list = new ArrayList<SubmitModel>();

			list.add(new SubmitModel("驾驶员编号：","key",task.cgDriver,"")); 
			list.add(new SubmitModel("出发地：","key",task.cgFLocation,"")); 
			list.add(new SubmitModel("货物名称：","key",task.cgName,"")); 
			list.add(new SubmitModel("目的地：","key",task.cgTLocation,"")); 
			list.add(new SubmitModel("发货日期：","key",task.cgTime,"")); 
			list.add(new SubmitModel("货物类型：","key",task.cgType,"")); 
			list.add(new SubmitModel("货物重量：","key",task.cgWeight + "吨","")); 
			
			SimpleReadOnlyAdapter readAdpater = new SimpleReadOnlyAdapter(list, R.layout.simple_readonly_item,this.inflater);
			listView.setAdapter(readAdpater);
		}
	}

	void changeTaskShatus() throws UnsupportedEncodingException {
		
		// The file check comes before the code check, so a driver with neither sees only the file
		// prompt.
		if(savePath == null || !savePath.exists()){
			showAlertDialog("提示", "请先选择文件再进行保存");
			return;
		}
		// Finds the code input by its tag, so the list must already be rendered with the code row
		// in it.
		EditText widget = (EditText) listView.getContentView().findViewWithTag(code);
		final String value = widget.getText().toString();
		if(TextUtils.isEmpty(value) ) {
			showAlertDialog("提示", "请填写验证码");
			return ;
		}
		
		MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.STRICT);
		multipartEntity.addPart("code", new StringBody(value, Charset.forName("UTF-8")));
		multipartEntity.addPart("oid", new StringBody(this.task.missionId,Charset.forName("UTF-8")));
		
		// Longitude goes in "x" and latitude in "y", taken from the shared location in
		// ServerAddress.
		multipartEntity.addPart("x", new StringBody(ServerAddress.baiduLocation.getLongitude() + "", Charset.forName("UTF-8")));
		multipartEntity.addPart("y", new StringBody(ServerAddress.baiduLocation.getLatitude() + "", Charset.forName("UTF-8")));

		// The image is sent under "pic" with its file name and a generic binary content type.
		FileBody fileBody =new FileBody(savePath,savePath.getName(),"application/octet-stream","UTF-8");  
        multipartEntity.addPart("pic",  fileBody); 
		
		HttpUtils.RequestData data = new HttpUtils.RequestData();
		data.entity = multipartEntity;
		data.uri = ServerAddress.HOST + "driver/uploadpic.shtml";
		
		startHttpTask(new HttpTask.TaskResultListener(){

			@Override
			public void result(HttpUtils.ResposneBundle bundle) {
				try{
				    String str = bundle.getContent();
				    // Any response containing "exception" counts as an error, and the text after
				    // its first occurrence is shown; for "server exception: timeout" the dialog
				    // shows ": timeout".
				    int idx = str.indexOf("exception");
				    if(idx >= 0){
				    	str = str.substring("exception".length() + idx,str.length());
				    	showAlertDialog("错误", str);
				    	return;
				    }
				    
					Gson gson = new Gson();
					Type type = new TypeToken<JsonResult<Goods>>(){}.getType();
					// Only the success flag and info message of the parsed result are used;
					// malformed JSON or a null body ends in the parse-error dialog.
					JsonResult<Goods> jsonResult = gson.fromJson(bundle.getContent(), type);
					
					if(jsonResult.isSuccess()){
						success(jsonResult.getInfo());
					}else{
						showAlertDialog("提示", jsonResult.getInfo());
					}
					
				}catch(JsonParseException | NullPointerException e){
					showAlertDialog("错误", "数据解析出错");
				}
			}}, data);
	}
	
	/**
	 * Closes the activity only after the user confirms the server's message.
	 */
	void success(String message){
		DialogInterface.OnClickListener event = new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	        	dialog.dismiss();
	        	finish();
	        }
	    };
		showAlertDialog("提示", message , event,"确定");
	}
	
	/**
	 * Builds the cancellable file-choice dialog once; each button dismisses it before starting its
	 * pick.
	 */
	private void initDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View view = inflater.inflate(R.layout.file_menu, null);
		Button takeFile = (Button) view.findViewById(R.id.file);
		Button takePhoto = (Button) view.findViewById(R.id.photo);
		takeFile.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				selectFileDialog.dismiss();
				pickGallery(); 
			}
		});

		
		takePhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectFileDialog.dismiss();
				prepareCamera();
			}
		});
		
		builder.setCancelable(true).setView(view);
		selectFileDialog = builder.create();
		
	}
	
	/**
	 * An exception while starting the pick, such as no gallery app, turns into an alert instead of
	 * a crash.
	 */
	private void pickGallery(){ 
		  try{ 
		   Intent pickIntent = new Intent(Intent.ACTION_PICK,android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI); 
		   startActivityForResult(pickIntent, GALLERY_REQUEST_CODE); 
		  }catch(Exception e){ 
		   showAlertDialog("提示", "为找到系统图库");
		  } 
	} 
	
	private void prepareCamera(){
			// Creates the photo folder when it is missing, then starts the camera.
			createPath = new File(getExternalFilesDir(null) + "/photo");
			if (!createPath.exists()) {
				if (!createPath.mkdirs()) {
					Toast.makeText(this, "对不起，需要保存照片的文件夹路径错误，请检查", Toast.LENGTH_LONG).show();
				}
				if (!createPath.canWrite()) {
					Toast.makeText(this, "没有找到SD卡或您的SD卡无法保存文件，请检查系统设置", Toast.LENGTH_SHORT).show();
				}
			}
				// Folder errors only show toasts; the camera still starts with a path inside the
				// folder.
				createPath = new File(createPath, df.format(new Date()) + ".jpg");
				Uri photoUri = Uri.fromFile(createPath);
				// EXTRA_OUTPUT makes the camera write the full image to createPath, so the result
				// handler reads that file, not the returned intent.
				Intent start_camera = new Intent("android.media.action.IMAGE_CAPTURE");
				start_camera.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
				try {
					startActivityForResult(start_camera, PHOTO_REQUEST_CODE);
				} catch (Exception e) {
					Toast.makeText(this, "对不起， 未您当前的系统中找到没有合适拍照程序", Toast.LENGTH_LONG).show();
				}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// For the camera, a non-OK result shows nothing, and an OK result without the file shows
		// the no-photo alert.
		if (requestCode == PHOTO_REQUEST_CODE) {
			if (resultCode == RESULT_OK) {
				if (createPath != null && createPath.exists()) {
					String path = createPath.getAbsolutePath();
					// Compresses at quality 75 into a new file; if that returns null, no message
					// appears.
					savePath = GraphUtils.compressImage(this, path, 75);
					if (savePath != null) {
						showAlertDialog("提示", "拍照成功，请点击保存上传信息！");
					}
				} else {
					showAlertDialog("提示", "尚未选择任何照片");
					
			    }
			}
		}else if (requestCode == GALLERY_REQUEST_CODE){ 
		   if (resultCode == RESULT_OK) { 
		   if (intent != null){
		    // The chosen content URI is resolved to a file path through the MediaStore DATA
		    // column.
		    Uri selectedImage = intent.getData(); 
		    String[] filePathColumn = {MediaStore.Images.Media.DATA}; 

		    Cursor cursor = getContentResolver().query( 
		      selectedImage, filePathColumn, null, null, null); 
		    // No cursor, no row or no path column leaves no path, and no photo is chosen.
		    String picturePath = null;
		    if (cursor != null && cursor.moveToFirst()) {
		    	int columnIndex = cursor.getColumnIndex(filePathColumn[0]); 
		    	picturePath = columnIndex < 0 ? null : cursor.getString(columnIndex); 
		    }
		    if (cursor != null) {
		    	cursor.close(); 
		    }

			// A failed gallery pick also clears savePath, so an earlier photo can no longer be
			// uploaded.
			savePath = picturePath == null ? null : GraphUtils.compressImage(this, picturePath, 75);
			if (savePath != null) {
				showAlertDialog("提示", "照片选择成功，请点击保存上传信息！");
			}else{
				showAlertDialog("提示", "尚未选择任何照片");
			}
		  }else
			  showAlertDialog("提示", "尚未选择任何照片");
		  }else
			  showAlertDialog("提示", "尚未选择任何照片");
		 }
		} 
	

	/**
	 * Created with the activity, so it runs on the main thread and can touch views; only what 1
	 * updates the receipt count text.
	 */
	Handler mHandlerMaessage = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			int receipts = msg.arg1;
			int what = msg.what;

			switch (what) {
				case 1:{

					mReceiptTotal.setText("已上传回单数 " + receipts + " 张");
					break;
				}
				default:
					break;
			}
		}
	};

	private void getReceipts() {
		// The request body maps "misid" to a list holding just this task's mission id.
		HashMap<String, ArrayList<String>> body = new HashMap<String, ArrayList<String>>();
		ArrayList<String> missionIds = new ArrayList<String>();
		missionIds.add(this.task.missionId);
		body.put("misid", missionIds);
		
		HttpUtils.RequestData data = new HttpUtils.RequestData();
		data.uri = ServerAddress.HOST + "driver/getpicnum.shtml";
		data.body = body;
		
		startHttpTask(new HttpTask.TaskResultListener(){
			@Override
			public void result(HttpUtils.ResposneBundle bundle) {
				try{
				    String str = bundle.getContent();
				    // Same "exception" check as the upload; on that path the count is left
				    // unchanged.
				    int idx = str.indexOf("exception");
				    if(idx >= 0){
				    	str = str.substring("exception".length() + idx,str.length());
				    	showAlertDialog("错误", str);
				    }else{
						Gson gson = new Gson();
						Type type = new TypeToken<JsonResult<String>>(){}.getType();
						JsonResult<String> jsonResult = gson.fromJson(bundle.getContent(), type);
					
						if(jsonResult.isSuccess()){
							// The receipt count comes from the result's total, not its info, and
							// reaches the view through the handler.
							int receiptTotal = jsonResult.getTotal();
							Message msg = new Message();
							msg.arg1 = receiptTotal;
							msg.what = 1;
							mHandlerMaessage.sendMessage(msg);
						} else {
							showAlertDialog("提示", "获取上传回单数失败!");
						}
					}
					
				}catch(JsonParseException | NullPointerException e){
					e.printStackTrace();
					showAlertDialog("提示", "数据解析错误");
				}
			}
			
		}, data);
	}

}
