/*
 * Shows one vehicle's receipt for an order: a grid of receipt photos loaded from the server, an
 * upload button that sends a camera or gallery picture, and a form for the delivered and shipped
 * amounts. onConentViewLoad reads the car and order from the intent, builds the views, requests
 * the image paths and then builds the picker dialog. Each image path runs on its own thread, which
 * follows a redirect, downloads the image, caches it by soft reference and appends it to the
 * shared images list. When the count of finished threads reaches the number of paths, mainHandler
 * refreshes the grid. A successful upload reloads the paths, and a successful confirmation
 * broadcasts CONFIRM_RECEIPT_ACTION with the server's order and closes the screen once the dialog
 * is dismissed.
 */
package com.rennotia.jingbo.transport;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.rennotia.jingbo.transport.adapter.OrderReceiptAdapter;
import com.rennotia.jingbo.transport.adapter.SimpleSubmitAdapter;
import com.rennotia.jingbo.transport.model.ImageHolder;
import com.rennotia.jingbo.transport.model.ImageInfo;
import com.rennotia.jingbo.transport.model.JsonResult;
import com.rennotia.jingbo.transport.model.JsonResult2;
import com.rennotia.jingbo.transport.model.OrderCarRel;
import com.rennotia.jingbo.transport.model.OrderInfo;
import com.rennotia.jingbo.transport.model.SubmitModel;
import com.rennotia.jingbo.transport.network.HttpTask;
import com.rennotia.jingbo.transport.network.HttpUtils;
import com.rennotia.jingbo.transport.network.ServerAddress;
import com.rennotia.jingbo.transport.utils.GraphUtils;
import com.rennotia.jingbo.transport.view.CustSubmitListView;
import com.rennotia.jingbo.transport.view.MyDatePicker;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.SoftReference;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONObject;

public class OrderReceiptActivity extends BaseActivity {

	/**
	 * Action of the broadcast sent after a confirmation succeeds; its "order" extra carries the
	 * OrderInfo the server returned.
	 */
	public static final String CONFIRM_RECEIPT_ACTION = "com.rennotia.jingbo.transport.confirm_receipt";
	
	private final String TAG = "OrderReceiptActivity";

	/**
	 * Request codes that onActivityResult uses to tell camera results from gallery results.
	 */
	private final int PHOTO_REQUEST_CODE = 9;
	private final int GALLERY_REQUEST_CODE = 25;

	/**
	 * arg1 value by which the download threads tell mainHandler that every path has finished.
	 */
	private final int MESSAGE_SUCCESSFUL = 1;

	// Filled by the download threads while the grid reads it, hence synchronized.
	private List<Drawable> images = Collections.synchronizedList(new ArrayList<Drawable>());

	/**
	 * Image records from the last successful path request; its size is the count the download
	 * counter must reach before the grid refreshes.
	 */
	private List<ImageInfo> server_paths = new ArrayList<ImageInfo>();

	private AlertDialog selectFileDialog;

	/**
	 * Both come from the "car" and "order" intent extras and are dereferenced throughout, so the
	 * launching intent must supply both.
	 */
	private OrderCarRel car = null;
	private OrderInfo order = null;

	/**
	 * First the photo folder, then the timestamped jpg passed to the camera as EXTRA_OUTPUT;
	 * onActivityResult reads it when the camera returns.
	 */
	private File imageFile;
	private File imageUpload;
	private HandlerThread imageRealPathThread = null;

	/**
	 * Keyed by the redirected image URL, so a reload reuses drawables the garbage collector has
	 * not reclaimed.
	 */
	private Map<String, SoftReference<Drawable>> imageCache = Collections.synchronizedMap(new HashMap<String, SoftReference<Drawable>>());
	private OrderReceiptAdapter adapter = null;

	/**
	 * Each SubmitModel in list is also the tag of its row view, which is how the confirm handler
	 * finds the input for each row.
	 */
	private CustSubmitListView listView;
	private List<SubmitModel> list;

	@Override
	protected void onConentViewLoad(ViewGroup contentView) {
		initLayoutMode(VIEW_MODE.NO_FOOTER);
		initLayoutMode(VIEW_MODE.HEADER_WITH_TITLE);
		initLayoutMode(VIEW_MODE.HEADER_WITH_BACK);
		initLayoutMode(VIEW_MODE.HEADER_WITH_SEARCH);

		setTitle("订单回单");
		search_btn.setText("确认回单");

		inflater.inflate(R.layout.activity_order_receipt, contentView);

		car = (OrderCarRel) getIntent().getSerializableExtra("car");
		order = (OrderInfo) getIntent().getSerializableExtra("order");

		back_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(android.R.anim.slide_in_left,
						android.R.anim.slide_out_right);
			}
		});

		Log.e(TAG, "货主："+order.userId+" 当前用户："+ServerAddress.user.userID);
		// The confirm button is shown only to a user who is not the order's owner, and only while
		// orderStatus is 2.
		if (!TextUtils.equals(order.userId,
				ServerAddress.user.userID)
				&& order.orderStatus == 2) {
			search_btn.setVisibility(View.VISIBLE);
		} else {
			search_btn.setVisibility(View.INVISIBLE);
		}

		search_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Map<String, Object> submitData = new HashMap<String, Object>();
				String key = null;
				Object value = null;

				boolean submitEnable = true;

				// Rows are read in order and the first invalid row stops the loop, so only that
				// row's alert is shown.
				for (SubmitModel item : list) {
					if (TextUtils.equals(item.getType(), "edit")) {
						EditText editText = (EditText) listView
								.getContentView().findViewWithTag(item);
						value = editText.getText().toString();

					} else if (TextUtils.equals(item.getType(), "select")) {
						Spinner sp = (Spinner) listView.getContentView()
								.findViewWithTag(item);
						Object selObj = sp.getSelectedItem();
						if (selObj != null) {
							value = selObj.toString();
						}
					} else if (TextUtils.equals(item.getType(), "date")) {
						MyDatePicker dp = (MyDatePicker) listView
								.getContentView().findViewWithTag(item);
						value = dp.getText().toString();
					}

					// 输入不合法弹出警告
					if (TextUtils.isEmpty((String) value)) {
						// 数值为空且不允许为空
						if (!item.isNullable()) {
							// An empty non-nullable row aborts the whole submit; an empty nullable
							// row is just left out of submitData.
							showAlertDialog("提示",
									item.getLabel() + "不能为空");
							submitEnable = false;
							break;
						}

					} else {

						// For jsonType "int" the text is parsed and stored as the submit value, so
						// "12" goes out as the JSON number 12; "12.5" throws and aborts with a
						// must-be-numeric alert.
						if (TextUtils.equals("int", item.jsonType)) {
							try {
								int val = Integer.valueOf((String) value);
								item.setSubmitValue(val);
							} catch (Exception e) {
								showAlertDialog("提示", item.getLabel() + "必须为数字");
								submitEnable = false;
								break;
							}
						}

						key = item.getKey();
						// A submit value already set on the model replaces the raw text.
						if (item.getSubmitValue() != null) {
							value = item.getSubmitValue();
						}

						submitData.put(key, value);
						// Resetting matters for select rows: with no selection value stays null
						// and the row counts as empty rather than inheriting the previous row's
						// text.
						key = null;
						value = null;
					}
				}

				if (submitEnable) {
					// The car's identity keys go in after the rows, so they overwrite any row that
					// uses the same key.
					submitData.put("relPK", car.getRelPK());
					submitData.put("orderId", car.getOrderId());
					submitData.put("carPlate", car.getCarPlate());
					JSONObject job = new JSONObject(submitData);

					HttpUtils.RequestData data = new HttpUtils.RequestData();
					data.uri = ServerAddress.HOST
							+ "orderInfo/auditordercar.shtml";
					data.jsonStr = job.toString();

					Log.e("确认回单", job.toString());
					startHttpTask(new HttpTask.TaskResultListener() {
						@Override
						public void result(HttpUtils.ResposneBundle b) {

							try {
								String str = b.getContent();
								// Any response containing "exception" is shown as an error, as the
								// text after its first occurrence; for example "...exception:
								// timeout" shows ": timeout".
								int pos = str.indexOf("exception");
								if (pos >= 0) {
									str = str.substring("exception".length()
											+ pos, str.length());
									showAlertDialog("错误", str);
								} else {
									Gson gson = new Gson();
									Type type = new TypeToken<JsonResult2<OrderInfo, OrderInfo>>() {}
											.getType();
									JsonResult2<OrderInfo, OrderInfo> result = null;
									// A null result makes isSuccess throw NullPointerException,
									// which the catch below reports as a parse error.
									result = gson.fromJson(b.getContent(), type);

									if(result.isSuccess()){
										// The order is replaced by the server's row so the
										// broadcast carries the updated state.
										order = result.getRow();
										
										Intent action = new Intent();
										action.setAction(CONFIRM_RECEIPT_ACTION);
										action.putExtra("order", order);
										sendBroadcast(action);
										
										DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												finish();
											}
										};
										
										// finish runs only when the user presses the dialog
										// button.
										showAlertDialog("提示", result.getInfo(),
												click, "确定");	
										
									}else{
										showAlertDialog("提示", result.getInfo());
									}
										

								}
							} catch (JsonParseException | NullPointerException e) {
								showAlertDialog("错误", "数据解析出错");
							}
						}
					}, data);
				}
			}
		});

		TextView car_plate = (TextView) findViewById(R.id.car_plate);
		car_plate.setText(car.getCarPlate());

		// The adapter shares the images list, so download threads append to it directly and
		// notifyDataSetChanged makes the additions visible.
		adapter = new OrderReceiptAdapter(this, images,
				R.layout.order_receipt_item, inflater);
		GridView gridView = (GridView) findViewById(R.id.grid_view);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The drawable is handed to ImageDetailActivity through the ImageHolder singleton,
				// not as an intent extra.
				ImageView imageView = (ImageView) view;
				Drawable drawable = imageView.getDrawable();

				ImageHolder holder = ImageHolder.getInstance();
				holder.setImage(drawable);

				Intent in = new Intent(OrderReceiptActivity.this,
						ImageDetailActivity.class);
				startActivity(in);
			}
		});

		Button upload_receipt = (Button) findViewById(R.id.upload_receipt);

		// Upload is hidden for order statuses 3, 5 and 6 and shown for any other status.
		if (order.orderStatus == 3
				|| order.orderStatus == 5
				|| order.orderStatus == 6) {
			upload_receipt.setVisibility(View.INVISIBLE);
		} else {
			upload_receipt.setVisibility(View.VISIBLE);
		}
		upload_receipt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// selectFileDialog is created at the end of onConentViewLoad, before any click can
				// reach this listener.
				selectFileDialog.show();
			}
		});

		listView = (CustSubmitListView) findViewById(R.id.confirm_details);
		list = new ArrayList<SubmitModel>();
		
		
		// 是当前用户的货主
		if (TextUtils.equals(order.userId,
				ServerAddress.user.userID)) {
			// The owner sees the car's stored amounts; a non-owner at status 2 gets empty required
			// fields to fill in; any other non-owner sees the stored amounts.
			list.add(new SubmitModel("实际交付量：", "carPayNum", Double.toString(car
					.getCarPayNum()), "", true, "edit", true));
			list.add(new SubmitModel("实际发货量：", "carShipment", Double.toString(car
					.getCarShipment()), "", true, "edit", true));
		} else {
			// 是承运商（当前用户）
			if (order.orderStatus == 2) {
				list.add(new SubmitModel("实际交付量：", "carPayNum", "", "", true,
						"edit", false));
				list.add(new SubmitModel("实际发货量：", "carShipment", "", "", true,
						"edit", false));
			} else {
				list.add(new SubmitModel("实际交付量：", "carPayNum", Double.toString(car
						.getCarPayNum()), "", true, "edit", true));
				list.add(new SubmitModel("实际发货量：", "carShipment", Double.toString(car
						.getCarShipment()), "", true, "edit", true));
			}
		}

		SimpleSubmitAdapter submitAdpater = new SimpleSubmitAdapter(list,
				R.layout.simple_submit_item, inflater);
		listView.setAdapter(submitAdpater);

		// The path request is started before the dialog is built, but its result arrives
		// asynchronously through HttpTask.
		getReceiptImageServerPaths();

		initImageSelectionDialog();
	}

	/**
	 * 通过服务器获取实际图片地址
	 */
	private void getReceiptImageServerPaths() {
		// Cleared first so a reload after an upload replaces the images rather than appending a
		// second copy.
		images.clear();
		Log.e(TAG, "OrderReceiptActivity");

		Map<String, String> data = new HashMap<String, String>();
		// The form body names the image set by owner, order, relation key and plate.
		data.put("type", "7");
		data.put("userid", order.userId);
		data.put("orderid", car.getOrderId());
		data.put("relpk", car.getRelPK());
		data.put("plate", car.getCarPlate());

		HttpUtils.RequestData request_data = new HttpUtils.RequestData();

		request_data.uri = ServerAddress.HOST + "img/detail.shtml";

		request_data.body = HttpUtils.generateBody(data);

		HttpTask task = new HttpTask(this, new HttpTask.TaskResultListener() {

			@Override
			public void result(HttpUtils.ResposneBundle b) {
				String str = b.getContent();

				try {
					Gson gson = new Gson();
					Type type = new TypeToken<JsonResult<ImageInfo>>() {
					}.getType();
					JsonResult<ImageInfo> result = null;
					result = gson.fromJson(str, type);
					// server_paths is replaced only on success, and one thread is started per path
					// with no limit on their number.
					if(result.isSuccess())
					{
						server_paths.clear();
						server_paths.addAll(result.getRows());
	
						for (int i = 0; i < server_paths.size(); ++i) {
							new Thread(
									new ImageRealPathRunnable(server_paths.get(i)
											.getImgUrl())).start();
						}
					}

				} catch (JsonParseException | NullPointerException e) {
					e.printStackTrace();
					showAlertDialog("错误", "数据解析出错");
				} 

			}
		});
		task.execute(request_data);

	}

	/**
	 * 选择图片文件
	 */
	private void initImageSelectionDialog() {

		// A cancelable dialog with two buttons; each dismisses the dialog before starting its
		// picker.
		AlertDialog.Builder ab = new AlertDialog.Builder(this);
		View view = inflater.inflate(R.layout.file_menu, null);

		Button takeFile = (Button) view.findViewById(R.id.file);
		Button takePhoto = (Button) view.findViewById(R.id.photo);

		takeFile.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				selectFileDialog.dismiss();
				pickImageFromGallery();
			}
		});

		takePhoto.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				selectFileDialog.dismiss();
				prepareCameraForImage();
			}
		});

		ab.setCancelable(true).setView(view);

		selectFileDialog = ab.create();
	}

	private void pickImageFromGallery() {
		try {

			// Picks from the external image store; the result returns to onActivityResult with
			// GALLERY_REQUEST_CODE.
			Intent pickIntent = new Intent(Intent.ACTION_PICK,
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(pickIntent, GALLERY_REQUEST_CODE);
		} catch (Exception e) {
			showAlertDialog("提示", "为找到系统图库");
		}
	}

	/**
	 * Second resolution, so two photos taken within the same second get the same file name.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

	/**
	 * 调用相机拍照模块拍照
	 */
	private void prepareCameraForImage() {
		// A missing photo folder is made first, with warnings if that fails; the camera starts
		// once the folder exists.
		imageFile = new File(getExternalFilesDir(null) + "/photo");
		if (!imageFile.exists()) {
			if (!imageFile.mkdirs()) {
				Toast.makeText(this, "对不起，需要保存照片的文件夹路径错误，请检查",
						Toast.LENGTH_LONG).show();
			}

			if (!imageFile.canWrite()) {
				Toast.makeText(this, "没有找到SD卡或您的SD卡无法保存文件，请检查系统设置",
						Toast.LENGTH_SHORT).show();
			}
		}
		// Checked again because the folder may still be missing after a failed mkdirs; in that
		// case no camera is started.
		if (imageFile.exists()) {
			// The photo is named from the current time, as yyyyMMddHHmmss.jpg, inside the photo
			// folder.
			imageFile = new File(imageFile, dateFormat.format(new Date())
					+ ".jpg");
			Uri photoUri = Uri.fromFile(imageFile);

			// Next, start the camera
			Intent start_camera = new Intent(
					MediaStore.ACTION_IMAGE_CAPTURE);
			start_camera.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
			try {
				startActivityForResult(start_camera, PHOTO_REQUEST_CODE);
			} catch (Exception e) {
				Toast.makeText(this, "对不起， 未您当前的系统中找到没有合适拍照程序",
						Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

		if (requestCode == PHOTO_REQUEST_CODE) {
			if (resultCode == RESULT_OK) {
				// The camera writes to the EXTRA_OUTPUT file, so success is judged by that file
				// existing, not by the returned intent.
				if (imageFile != null && imageFile.exists()) {
					String path = imageFile.getAbsolutePath();

					// 对选择的图片进行压缩处理
					imageUpload = GraphUtils.compressImage(this, path, 75);
					// A null result from GraphUtils.compressImage ends the camera path with no
					// upload and no message.
					if (imageUpload != null) {
						uploadImage(imageUpload);
					}
				} else {
					showAlertDialog("提示", "尚未选择任何照片");
				}

			}
		} else if (requestCode == GALLERY_REQUEST_CODE) {
			if (resultCode == RESULT_OK) {
				if (intent != null) {
					Uri selectedImage = intent.getData();
					String picturePath = null;

					if (selectedImage.toString().startsWith("file://")) {
						picturePath = selectedImage.toString().replace(
								"file://", "");
					} else {
						String[] filePathColumn = { MediaStore.Images.Media.DATA };
						Cursor cursor = getContentResolver().query(
								selectedImage, filePathColumn, null, null, null);
						// A null or empty cursor returns without a message, closing the cursor if
						// there is one.
						if (cursor == null || cursor.moveToFirst() == false) {
							if (cursor != null) {
								cursor.close();
							}
							return;
						}
						int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
						picturePath = cursor.getString(columnIndex);
						cursor.close();

					}

					// 对选择的图片进行压缩处理
					imageUpload = GraphUtils.compressImage(this, picturePath, 75);
					if (imageUpload != null) {
						uploadImage(imageUpload);
					} else {
						showAlertDialog("提示", "尚未选择任何照片");
					}

				} else {
					showAlertDialog("提示", "尚未选择任何照片");
				}
			} else {
				showAlertDialog("提示", "尚未选择任何照片");
			}
		}

	}

	@SuppressWarnings("resource")
	private void uploadImage(File img) {
		try {
			if (img != null && img.exists()) {
				// The multipart body carries the file as "pic" plus the order id, relation key,
				// location and code as UTF-8 string parts.
				MultipartEntity entity = new MultipartEntity(
						HttpMultipartMode.STRICT);

				FileBody binFile = new FileBody(img, img.getName(),
						"application/octet-stream", "UTF-8");

				entity.addPart("pic", binFile);
				entity.addPart("oid",
						new StringBody(car.getOrderId(), Charset
								.forName("UTF-8")));
				entity.addPart("relpk",
						new StringBody(car.getRelPK(), Charset
								.forName("UTF-8")));

				// Longitude goes in "x" and latitude in "y", read from ServerAddress.baiduLocation
				// at upload time.
				entity.addPart("x", new StringBody(ServerAddress.baiduLocation
						.getLongitude() + "", Charset.forName("UTF-8")));
				entity.addPart("y", new StringBody(ServerAddress.baiduLocation
						.getLatitude() + "", Charset.forName("UTF-8")));

				entity.addPart("code", new StringBody("12345", Charset
						.forName("UTF-8")));

				HttpUtils.RequestData data = new HttpUtils.RequestData();
				data.entity = entity;
				data.uri = ServerAddress.HOST
						+ "orderInfo/uploadpic.shtml";

				startHttpTask(new HttpTask.TaskResultListener() {

					@Override
					public void result(HttpUtils.ResposneBundle b) {
						try {

							String str = b.getContent();
							int pos = str.indexOf("exception");
							// Same "exception" marker check as the confirm handler: the text after
							// the marker is shown as the error.
							if (pos >= 0) {
								str = str.substring("exception".length() + pos,
										str.length());
								showAlertDialog("错误", str);
							} else {
								Gson gson = new Gson();
								Type type = new TypeToken<JsonResult2<ImageInfo, ImageInfo>>() {}
										.getType();
								JsonResult2<ImageInfo, ImageInfo> result = null;
								result = gson.fromJson(b.getContent(), type);

								if(result.isSuccess()){
									Log.e("车辆图片", "上传成功");
									// On success the whole image list is reloaded, so the new
									// picture appears with the others.
									getReceiptImageServerPaths();
								}else{
									showAlertDialog("提示", result.getInfo());
								}
							}

						} catch (JsonParseException | NullPointerException e) {
							showAlertDialog("错误", "数据解析出错");
						} 

					}
				}, data);
			} else {
				// Reached when the compressed file is missing on disk.
				showAlertDialog("提示", "请先选择文件再进行保存");
			}
		} catch (UnsupportedEncodingException e) {
		}
	}

	@SuppressWarnings("unused")
	private void fileDidUploaded() {
		AlertDialog.Builder ab = new AlertDialog.Builder(this);
		ab.setTitle("提示").setMessage("回单上传成功").setCancelable(false)
				.setPositiveButton("确  定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						getReceiptImageServerPaths();
					}
				});

		ab.create().show();
	}

	/**
	 * Resolves one server image path to its real address and appends the drawable to images on a
	 * background thread.
	 */
	private class ImageRealPathRunnable implements Runnable {

		private String url = "";

		public ImageRealPathRunnable(String path) {
			url = path;
		}

		@Override
		public void run() {
			try {

				// The stored path is relative and is joined to ServerAddress.HOST.
				URL serverUrl = new URL(ServerAddress.HOST + url);

				HttpURLConnection conn = (HttpURLConnection) serverUrl
						.openConnection();
				conn.setRequestMethod("GET");
				// The session cookie is sent so the server accepts the request as the logged-in
				// user.
				conn.setRequestProperty("Cookie", "JSESSIONID="
						+ ServerAddress.sessionId);
				conn.setRequestProperty("Accept",
						"image/webp,*/*;q=0.8");
				conn.setRequestProperty("Accept-Encoding",
						"gzip, deflate, sdch");
				conn.setRequestProperty("Accept-Language",
						"zh-CN,zh;q=0.8,en;q=0.6");
				conn.setRequestProperty("Connection", "keep-alive");
				conn.setRequestProperty(
						"User-Agent",
						"Mozilla/5.0 (Windows; U; Windows NT 5.1; zh-CN; rv:1.9.2.8) Firefox/3.6.8");
				// Redirects are not followed, so the Location header stays readable;
				// getResponseCode below is what sends the request.
				conn.setInstanceFollowRedirects(false);
				conn.getResponseCode();

				// 服务器通过重定向返回图片的实际地址
				String realPath = conn.getHeaderField("Location");

				// A cached entry whose drawable has been reclaimed adds nothing for this path.
				if (imageCache.containsKey(realPath)) {
					SoftReference<Drawable> ref = imageCache.get(realPath);
					if(ref.get() != null){
						images.add(ref.get());
					}
				} else {

					// If the response had no Location header, realPath is null and this throws
					// MalformedURLException, which is logged below.
					URL downloadUrl = new URL(realPath);

					Drawable drawable = Drawable.createFromStream(
							downloadUrl.openStream(), "image.png");

					// Cached by soft reference so memory pressure can reclaim it while the grid
					// still holds its own strong reference through images.
					imageCache.put(realPath, new SoftReference<Drawable>(drawable));
					images.add(drawable);

				}

			} catch (MalformedURLException e) {
				Log.e("ImageRealPathHandler", e.getMessage());
				e.printStackTrace();
			} catch (IOException e) {
				Log.e("ImageRealPathHandler", e.getMessage());
				e.printStackTrace();
			} finally {
				// The counter is shared by all download threads and counts a failed download too.
				// When it reaches the number of server paths the grid is refreshed with the
				// images that came.
				if (numberOfImages.incrementAndGet() == server_paths.size()) {
					Message message = mainHandler.obtainMessage();
					message.arg1 = MESSAGE_SUCCESSFUL;
					mainHandler.sendMessage(message);
				}
			}

		}
	}

	/**
	 * Shared by all download threads of one load; mainHandler sets it back to zero after each
	 * refresh.
	 */
	private final AtomicInteger numberOfImages = new AtomicInteger();

	/**
	 * Created during activity construction, so it binds to the main thread's looper and
	 * handleMessage runs on the UI thread.
	 */
	Handler mainHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			Log.e("Main thread", "更新UI");
			if (msg.arg1 == MESSAGE_SUCCESSFUL) {
				// Runs on the main thread, so the grid reads images only after every thread has
				// counted itself.
				adapter.notifyDataSetChanged();
				// Reset so the next load, for example after an upload, counts its threads from
				// zero.
				numberOfImages.set(0);
			}
		}

	};

}
