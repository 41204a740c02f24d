/*
 * Shows one pending member's profile and credential photos and lets the reviewer approve that
 * member. onConentViewLoad reads the UserInfo passed under the intent key "user", builds two tabs,
 * shows only the credential panels that fit the member type and fills the read-only field list.
 * The approve button posts the member id to the review endpoint and shows the server's reply in a
 * dialog. onResume starts one thread per credential: ImageServerPathRunnable asks the server for
 * the image record, then hands its URL to ImageRealPathRunnable, which downloads the picture
 * through a redirect and posts it to mainHandler.
 */
package com.rennotia.jingbo.transport;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.rennotia.jingbo.transport.adapter.SimpleSubmitAdapter;
import com.rennotia.jingbo.transport.model.ImageInfo;
import com.rennotia.jingbo.transport.model.JsonResult;
import com.rennotia.jingbo.transport.model.SubmitModel;
import com.rennotia.jingbo.transport.model.TruckInfo;
import com.rennotia.jingbo.transport.model.UserInfo;
import com.rennotia.jingbo.transport.network.HttpTask;
import com.rennotia.jingbo.transport.network.HttpUtils;
import com.rennotia.jingbo.transport.network.ServerAddress;
import com.rennotia.jingbo.transport.view.CustSubmitListView;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.SoftReference;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserVerificationDetailActivity extends BaseActivity{
	private final String TAG = UserVerificationDetailActivity.class.getSimpleName();
	
	private final int PHOTO_REQUEST_CODE = 9;
	private final int GALLERY_REQUEST_CODE = 25;
    /**
     * ImageRealPathRunnable puts this value in arg1, and mainHandler acts only on messages that
     * carry it.
     */
    private final int MESSAGE_SUCCESSFUL = 0x1;
	
	private LinearLayout identity_card_front_panel;
	private LinearLayout identity_card_back_panel;
	
	private LinearLayout organization_code_certificate_panel;
	private LinearLayout tax_registration_certificate_panel;
	private LinearLayout business_license_panel;
	private LinearLayout dangerous_transportation_license_panel;	
	
	private CustSubmitListView listView = null;
	private Button saveButton = null;
	
	private int uploadedImageType;
	private File imageFile;
	private File imageUpload;
	
	private List<SubmitModel> list;
	private AlertDialog selectFileDialog;
	
	private UserInfo user = null;
	
	private HashMap<String, ImageInfo> credential_images = new HashMap<String, ImageInfo>();

	private HandlerThread imageRealPathThread = null;
	
	/**
	 * Keyed by the redirect Location URL of each image; soft references let the garbage collector
	 * reclaim drawables under memory pressure, after which the entry holds an empty reference.
	 */
	public Map<String , SoftReference<Drawable>> imageCache = new HashMap<String , SoftReference<Drawable>>();
	
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
	
	@Override
	protected void onConentViewLoad(ViewGroup contentView) {
		initLayoutMode(VIEW_MODE.HEADER_WITH_TITLE);
		initLayoutMode(VIEW_MODE.HEADER_WITH_BACK);
		initLayoutMode(VIEW_MODE.NO_FOOTER);
		
		back_btn.setText("返回");
		
		this.setTitle("用户信息");
		inflater.inflate(R.layout.activity_user_verification_detail, contentView);
		
		// The list screen puts this Serializable extra; every panel choice, list row and request
		// below reads its fields.
		user = (UserInfo) getIntent().getSerializableExtra("user");

    	identity_card_front_panel = (LinearLayout) findViewById(R.id.identity_card_front_panel);
    	identity_card_back_panel = (LinearLayout) findViewById(R.id.identity_card_back_panel);
        
        organization_code_certificate_panel = (LinearLayout) findViewById(R.id.organization_code_certificate_panel);
        tax_registration_certificate_panel = (LinearLayout) findViewById(R.id.tax_registration_certificate_panel);
        business_license_panel = (LinearLayout) findViewById(R.id.business_license_panel);
        dangerous_transportation_license_panel = (LinearLayout) findViewById(R.id.dangerous_transportation_license_panel);
    	
        TabHost tabHost = (TabHost) findViewById(R.id.tabhost);
        // A TabHost obtained with findViewById must have setup() called before tabs are added. Tab
        // 0 holds the basic info and tab 1 the credential photos.
        tabHost.setup();
        tabHost.addTab(tabHost.newTabSpec("tab1").setIndicator("基本资料").setContent(R.id.user_basic_info));
        tabHost.addTab(tabHost.newTabSpec("tab2").setIndicator("证件信息").setContent(R.id.user_ident_photos));
        tabHost.setCurrentTab(0);
    	
        saveButton = (Button)findViewById(R.id.save_btn);
        saveButton.setVisibility(View.VISIBLE);
        saveButton.setText("审核通过");
        saveButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Map<String,String> map = new HashMap<String,String>();
				// The approval request carries only the member id, sent as form field "uid".
				map.put("uid", user.id);
				
				HttpUtils.RequestData data = new HttpUtils.RequestData();
				data.uri = ServerAddress.HOST + "member/appmemcheck.shtml";
				data.body = HttpUtils.generateBody(map);
				
				startHttpTask(new HttpTask.TaskResultListener() {

					@Override
					public void result(HttpUtils.ResposneBundle b) {
						String str = b.getContent();
		            	// A reply containing the word "exception" is treated as a server error,
		            	// and only the text after that word is shown. For "java.lang.Exception:
		            	// denied" this finds the lowercase word "exception" at index 15 and shows
		            	// ": denied".
		            	int index = str.indexOf("exception");
		            	if ( index >= 0 )
		            	{
		            		str = str.substring(index + "exception".length(), str.length());
		            		showAlertDialog("错误", str);
		            	}
		            	else
		            	{
				    		try
				    		{
				    			Gson gson = new Gson();
				    			// The reply is parsed only to read its success flag and info text;
				    			// either outcome shows the server's info in a dialog.
				    			Type jsonType = new TypeToken<JsonResult<TruckInfo>>(){}.getType();
				    			JsonResult<TruckInfo> result = gson.fromJson(b.getContent(), jsonType);
				    			
				    			if (result.isSuccess())
				    			{
				    				showAlertDialog("提示", result.getInfo());
				    			}
				    			else
				    			{
				    				showAlertDialog("提示", result.getInfo());
				    			}
				    		}
				    		catch(JsonParseException | NullPointerException e1)
				    		{
				    			e1.printStackTrace();
				    			showAlertDialog("错误", "数据解析出错");
				    		}
		            	}
					}
				}, data);
			}
		});
        
        TextView user_role = (TextView) findViewById(R.id.user_role);
        user_role.setText(user.getMemberTypeString());
        
        ImageView roleIcon = (ImageView) findViewById(R.id.role_icon);
        // Member type picks the credential panels, following the code's own comments: 2
        // (individual) shows the ID card front and back, 3 (company) shows the organization code,
        // tax registration and business license, 4 adds the dangerous goods transport license, and
        // any other type hides all six.
        if(user.memberType==2) {
       	 //个人
       	    identity_card_front_panel.setVisibility(View.VISIBLE);
       	    identity_card_back_panel.setVisibility(View.VISIBLE);
       	    organization_code_certificate_panel.setVisibility(View.GONE);
       	    tax_registration_certificate_panel.setVisibility(View.GONE);
       	    business_license_panel.setVisibility(View.GONE);
       	    dangerous_transportation_license_panel.setVisibility(View.GONE);
        } else if(user.memberType==3) {
       	 //公司
       	    identity_card_front_panel.setVisibility(View.GONE);
       	    identity_card_back_panel.setVisibility(View.GONE);
       	    organization_code_certificate_panel.setVisibility(View.VISIBLE);
       	    tax_registration_certificate_panel.setVisibility(View.VISIBLE);
       	    business_license_panel.setVisibility(View.VISIBLE);
       	    dangerous_transportation_license_panel.setVisibility(View.GONE);
        } else if (user.memberType == 4) {
       	 //重点危险货物运输公司
       	    identity_card_front_panel.setVisibility(View.GONE);
       	    identity_card_back_panel.setVisibility(View.GONE);
       	    organization_code_certificate_panel.setVisibility(View.VISIBLE);
       	    tax_registration_certificate_panel.setVisibility(View.VISIBLE);
       	    business_license_panel.setVisibility(View.VISIBLE);
       	    dangerous_transportation_license_panel.setVisibility(View.VISIBLE);
		} else {
       	    identity_card_front_panel.setVisibility(View.GONE);
       	    identity_card_back_panel.setVisibility(View.GONE);
       	    organization_code_certificate_panel.setVisibility(View.GONE);
       	    tax_registration_certificate_panel.setVisibility(View.GONE);
       	    business_license_panel.setVisibility(View.GONE);
       	    dangerous_transportation_license_panel.setVisibility(View.GONE);
		}
        listView = (CustSubmitListView)findViewById(R.id.list_view);

        list = new ArrayList<SubmitModel>();
        if ( user != null )
        {
    		list.add(new SubmitModel("用户名", "userName", user.userName, "", false, "edit", true));
    		list.add(new SubmitModel("姓名", "userRealName", user.userRealName, "", false, "edit", true));
            // The ID number row is added only for type 2, the type whose ID card panels are shown.
            if(user.memberType==2) {//个人
            	list.add(new SubmitModel("身份证号码", "identiNO", user.identiNO, "", false, "edit", false));
            }
    		list.add(new SubmitModel("所在地", "location", user.getLocation(), "", false, "edit", true));
    		list.add(new SubmitModel("详细地址", "userAddr", user.userAddr, "", false, "edit", true));
    		list.add(new SubmitModel("联系电话", "mobile", user.mobile, "", false, "date", true));
    		list.add(new SubmitModel("开户银行", "bank", user.bank, "", false, "edit", true));
    		list.add(new SubmitModel("银行账号", "account", user.account, "", false, "edit", true));
    		list.add(new SubmitModel("注册日期", "regDate", user.regDate, "", true, "date", true));

        }

        SimpleSubmitAdapter submitAdpater = new SimpleSubmitAdapter(list, R.layout.simple_submit_item, inflater);
        listView.setAdapter(submitAdpater);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
    	// Each type code sent to the server is paired with the ImageView that will show that
    	// image: 1 and 2 are the ID card sides, 10, 9 and 8 the organization code, tax and
    	// business license, and 11 the dangerous goods license. Because this runs in onResume, the
    	// images are fetched again every time the screen returns to the front.
    	if ( user.memberType == 2 /* 个人*/ )
    	{    		
    		(new Thread(new ImageServerPathRunnable(user.id, 1, R.id.identity_card_front_image))).start();
    		(new Thread(new ImageServerPathRunnable(user.id, 2, R.id.identity_card_back_image))).start();
    	}
    	else if ( user.memberType == 3 /* 公司*/)
    	{    		
    		(new Thread(new ImageServerPathRunnable(user.id, 10, R.id.organization_code_certificate_image))).start();
    		(new Thread(new ImageServerPathRunnable(user.id, 9, R.id.tax_registration_certificate_image))).start();
    		(new Thread(new ImageServerPathRunnable(user.id, 8, R.id.business_license_image))).start();    		
    	}
    	else  if (user.memberType == 4) /* 重点危险货物运输公司*/
    	{    		
    		(new Thread(new ImageServerPathRunnable(user.id, 10, R.id.organization_code_certificate_image))).start();
    		(new Thread(new ImageServerPathRunnable(user.id, 9, R.id.tax_registration_certificate_image))).start();
    		(new Thread(new ImageServerPathRunnable(user.id, 8, R.id.business_license_image))).start();    		
    		(new Thread(new ImageServerPathRunnable(user.id, 11, R.id.dangerous_transportation_license_image))).start();
    	}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
    /**
     * Created with the no-argument constructor while the activity is built on the UI thread, so it
     * is bound to the main looper and handleMessage runs where views may be touched. arg2 carries
     * the id of the ImageView to fill.
     */
    Handler mainHandler = new Handler() {

    	@Override
    	public void handleMessage(Message msg) {
    		if (msg.arg1 == MESSAGE_SUCCESSFUL) {
    			Drawable drawable = (Drawable) msg.obj;
    			int id = msg.arg2;
    			ImageView img = (ImageView)findViewById(id);
    			img.setImageDrawable(drawable);
    		}
    	}
    };

    /**
     * First stage of loading an image: it posts the member id and credential type to
     * img/detail.shtml and passes the first image record's URL on to ImageRealPathRunnable,
     * together with the target view id.
     */
    private class ImageServerPathRunnable implements Runnable{
    	
    	private String userid;
    	private int type;
    	private int id;

    	public ImageServerPathRunnable(String userid, int type, int id) {
    		this.userid = userid;
    		this.type = type;
    		this.id = id;
    	}
    	@Override
    	public void run() {
    		
			try { 
				String path = ServerAddress.HOST + "img/detail.shtml";
				URL postUrl = new URL(path);
				HttpURLConnection connection = (HttpURLConnection) postUrl.openConnection();
				connection.setRequestMethod("POST");
				connection.setUseCaches(false);
				// Sends the app's stored session id as a cookie, so the server handles the request
				// as part of the logged-in session.
				connection.setRequestProperty("Cookie", "JSESSIONID=" + ServerAddress.sessionId);
				connection.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded");
				connection.setRequestProperty("Connection", "keep-alive");
				
				connection.setDoOutput(true);
				connection.setDoInput(true);
				
				connection.connect();
				
				DataOutputStream out = new DataOutputStream(connection.getOutputStream());
				// Builds a form body. For userid "42" and type 10 it becomes "userid=42&type=10".
				String content = "userid=" + URLEncoder.encode(userid, "utf-8")
						+ "&type=" + URLEncoder.encode(new Integer(type).toString(), "utf-8");
				
				// writeBytes keeps only the low byte of each char. This is enough here because
				// URLEncoder output is plain ASCII.
				out.writeBytes(content);
	            out.flush();
	            out.close();
				
				// Any status other than 200 ends the work without an image or a message.
				if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
					
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(connection.getInputStream()));
					
					String line;
					// Each line of the reply is parsed as its own JSON result, so the server's
					// answer is expected on a single line.
					while ((line = reader.readLine()) != null) { 
						
						try
						{
							Gson gson = new Gson();
							Type jsonType = new TypeToken<JsonResult<ImageInfo>>(){}.getType();
							JsonResult<ImageInfo> result = gson.fromJson(line, jsonType);
							
							if (result.isSuccess())
							{
								List<ImageInfo> infos = result.getRows();
				
								if (infos != null && infos.size() > 0)
								{
									// Only the first record is used; a reply with no rows leaves
									// the ImageView unchanged.
									ImageInfo info = infos.get(0);
									(new Thread(new ImageRealPathRunnable(info.getImgUrl(), id))).start();
								}
							}
						}
						catch(JsonParseException e1)
						{
							e1.printStackTrace();
							showAlertDialog("错误", "数据解析出错");
						}
					}
					
					reader.close();
				}
				
				connection.disconnect();
				
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
    }
    
    /**
     * Renders any Drawable into a Bitmap of its intrinsic size. Opaque drawables get RGB_565 at 2
     * bytes per pixel, all others ARGB_8888 at 4, so a 100x50 opaque image takes 10,000 bytes
     * instead of 20,000.
     */
    private Bitmap drawableToBitmap(Drawable drawable){
    	int width = drawable.getIntrinsicWidth();
    	int height = drawable.getIntrinsicHeight();
    	Bitmap bitmap = Bitmap.createBitmap(width, height,
    			drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888:Bitmap.Config.RGB_565);
    	Canvas canvas =  new Canvas(bitmap);
    	drawable.setBounds(0,0,width,height);
    	drawable.draw(canvas);
    	return bitmap;
    }

    /**
     * Second stage: url is a path relative to ServerAddress.HOST, and id is the ImageView the
     * result is posted for.
     */
    private class ImageRealPathRunnable implements Runnable{

    	private String url="";
    	private int id;
    	public ImageRealPathRunnable(String path, int id){
    		url = path;
    		this.id = id;
    	}
    	@Override
    	public void run() {
    		
    		try {
    			
    			HttpURLConnection  connection = null;
    			String path = ServerAddress.HOST + url;
    			URL serverUrl = new URL(path);
    			connection = (HttpURLConnection)serverUrl.openConnection();

    			connection.setRequestMethod("GET");
    			connection.setRequestProperty("Cookie", "JSESSIONID=" + ServerAddress.sessionId);
    			connection.setRequestProperty("Accept", "image/webp,*/*;q=0.8");
    			connection.setRequestProperty("Accept-Encoding", "gzip, deflate, sdch");
    			connection.setRequestProperty("Accept-Language", "zh-CN,zh;q=0.8,en;q=0.6");
    			connection.setRequestProperty("Connection", "keep-alive");
    			connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 5.1; zh-CN; rv:1.9.2.8) Firefox/3.6.8");
    			
    			// the image itself is reached through the redirect target
    			connection.setInstanceFollowRedirects(false);
    			// getResponseCode sends the request and reads the status line. The Location header
    			// of the redirect response is available only after this.
    			connection.getResponseCode();
    			String location = connection.getHeaderField("Location");
    			Drawable image=null;

    			// A cache hit reuses the decoded drawable without downloading it again; a miss
    			// downloads the image and stores it under the same key.
    			if(imageCache.containsKey(location)){
    				SoftReference<Drawable> reference = imageCache.get(location);

    				if(reference.get() != null){
    					image = reference.get();
    				}
    			}else{
    				
    				// "image.png" is only the source name passed to createFromStream; the decoder
    				// reads whatever format the stream holds.
    				image = Drawable.createFromStream(new URL(location).openStream(), "image.png");
    				imageCache.put(location, new SoftReference<Drawable>(image));
    			}
    			
    			// obtainMessage takes a message from the shared pool. The drawable travels in obj
    			// and the view id in arg2, so one handler serves every image thread.
    			Message message = mainHandler.obtainMessage();
    			message.arg1 = MESSAGE_SUCCESSFUL;
    			message.arg2 = id;
    			message.obj = image;
    			mainHandler.sendMessage(message);
    		} catch (MalformedURLException e) {
    			e.printStackTrace();
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
    	}
    }

}
