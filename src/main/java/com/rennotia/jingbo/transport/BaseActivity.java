/*
 * Every screen extends this class. onCreate inflates activity_base, binds the header, switcher and
 * footer views and wires both close buttons to finish, and only then calls onConentViewLoad, so a
 * subclass's hook can already use initLayoutMode, setTitle and the switcher methods. The dialog
 * and progress methods post their work to the UI thread, so code on worker threads may call them.
 * Progress is counted across overlapping requests. The last location received is written to the
 * shared ServerAddress.baiduLocation.
 */
package com.rennotia.jingbo.transport;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.rennotia.jingbo.transport.model.SProvince;
import com.rennotia.jingbo.transport.network.HttpTask;
import com.rennotia.jingbo.transport.network.HttpUtils;
import com.rennotia.jingbo.transport.network.ServerAddress;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Page frame of every screen: a header (back, title or two-button switcher, search), the content
 * container the subclass fills in onConentViewLoad, and a footer. Also holds the dialogs, the
 * progress shown while requests run, the province list and the location hooks.
 */
public abstract class BaseActivity extends Activity {

	/**
	 * initLayoutMode applies one constant per call, and no constant hides anything it does not
	 * name, so modes combine by calling it several times.
	 */
	protected enum VIEW_MODE {
		NO_HEADER, NO_FOOTER, NO_BOTH, HEADER_WITH_TITLE, HEADER_WITH_BACK, HEADER_WITH_SEARCH, HEADER_WITH_SWITCHER
	}

	protected LayoutInflater inflater;
	protected Button back_btn;
	protected Button search_btn;
	protected Button left_btn;
	protected Button right_btn;

	protected LocationClient mLocClient;
	protected BDLocationListener myListener;

	private View header;
	private View footer;
	private TextView title_txt;
	private View btn_parent;
	private ViewGroup container;
	private ProgressDialog progress;
	/**
	 * Counts showProgress calls not yet matched by dismissProgress; it is read and written only
	 * inside Runnables run on the UI thread, so it needs no lock.
	 */
	private int progressCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		inflater = getLayoutInflater();
		setContentView(R.layout.activity_base);
		header = findViewById(R.id.top_panel);
		footer = findViewById(R.id.bottom_panel);
		title_txt = (TextView) findViewById(R.id.title_txt);
		btn_parent = findViewById(R.id.btn_parent);
		back_btn = (Button) findViewById(R.id.back_btn);
		search_btn = (Button) findViewById(R.id.search_btn);
		left_btn = (Button) findViewById(R.id.left_btn);
		right_btn = (Button) findViewById(R.id.right_btn);
		container = (ViewGroup) findViewById(R.id.container);
		View.OnClickListener close = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		};
		back_btn.setOnClickListener(close);
		findViewById(R.id.return_btn).setOnClickListener(close);
		// Called last so every field above is bound before the subclass fills the container;
		// called earlier, the header views would still be null inside the hook.
		onConentViewLoad(container);
	}

	/** Fills the content container with the page. */
	protected abstract void onConentViewLoad(ViewGroup container);

	/** Called by switchLeft and switchRight after the switcher changes side. */
	protected void onContentViewReLoad(ViewGroup container) {
	}

	/** Each call turns one part of the header or footer on or off. */
	protected void initLayoutMode(VIEW_MODE mode) {
		// Example: HEADER_WITH_BACK then HEADER_WITH_SEARCH leaves the header, back and search all
		// visible; only HEADER_WITH_SWITCHER hides anything, swapping the title for the two
		// buttons.
		switch (mode) {
		case NO_HEADER:
			header.setVisibility(View.GONE);
			break;
		case NO_FOOTER:
			footer.setVisibility(View.GONE);
			break;
		case NO_BOTH:
			header.setVisibility(View.GONE);
			footer.setVisibility(View.GONE);
			break;
		case HEADER_WITH_TITLE:
			header.setVisibility(View.VISIBLE);
			title_txt.setVisibility(View.VISIBLE);
			break;
		case HEADER_WITH_BACK:
			header.setVisibility(View.VISIBLE);
			back_btn.setVisibility(View.VISIBLE);
			break;
		case HEADER_WITH_SEARCH:
			header.setVisibility(View.VISIBLE);
			search_btn.setVisibility(View.VISIBLE);
			break;
		case HEADER_WITH_SWITCHER:
			header.setVisibility(View.VISIBLE);
			title_txt.setVisibility(View.GONE);
			btn_parent.setVisibility(View.VISIBLE);
			break;
		}
	}

	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
		// title_txt stays null until onCreate has bound it, so a title set before that reaches
		// only the window title.
		if (title_txt != null) {
			title_txt.setText(title);
		}
	}

	protected Button setSwicherLeft(String text) {
		left_btn.setText(text);
		return left_btn;
	}

	protected Button setSwicherRight(String text) {
		right_btn.setText(text);
		return right_btn;
	}

	protected void switchLeft() {
		left_btn.setSelected(true);
		right_btn.setSelected(false);
		onContentViewReLoad(container);
	}

	protected void switchRight() {
		left_btn.setSelected(false);
		right_btn.setSelected(true);
		onContentViewReLoad(container);
	}

	public void showAlertDialog(String title, String message) {
		// A single button with no listener, so tapping it only closes the dialog.
		showAlertDialog(title, message, null, "确定");
	}

	public void showAlertDialog(final String title, final String message,
			final DialogInterface.OnClickListener listener, final String buttonText) {
		// Also called from worker threads, so the dialog is built on the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The check runs when the posted task executes, so a screen that began finishing
				// after the call shows nothing instead of attaching a dialog to a closing window.
				if (!isFinishing()) {
					new AlertDialog.Builder(BaseActivity.this).setTitle(title).setMessage(message)
							.setPositiveButton(buttonText, listener).show();
				}
			}
		});
	}

	protected void showAlertDialogWithCancel(String title, String message,
			DialogInterface.OnClickListener confirm, String confirmText) {
		// Unlike showAlertDialog this builds the dialog directly, so it must be called on the UI
		// thread; the cancel button has no listener and just closes it.
		new AlertDialog.Builder(this).setTitle(title).setMessage(message)
				.setPositiveButton(confirmText, confirm).setNegativeButton("取消", null).show();
	}

	/** Requests can overlap: the dialog stays until the last one has ended. */
	public void showProgress(final String message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Example: two requests call showProgress, giving a count of 2 and one dialog; the
				// first dismissProgress drops it to 1 and the dialog stays; the second reaches 0
				// and closes it. A later message is ignored while a dialog is up.
				progressCount++;
				// On a finishing screen the count still rises but no dialog is made, so the
				// matching dismiss only lowers the count.
				if (progress == null && !isFinishing()) {
					progress = ProgressDialog.show(BaseActivity.this, null, message);
				}
			}
		});
	}

	public void dismissProgress() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Clamped at zero: an extra dismiss would otherwise leave -1, and a later show and
				// dismiss pair would then never reach 0 to close its dialog.
				progressCount = Math.max(0, progressCount - 1);
				if (progressCount == 0 && progress != null) {
					if (progress.isShowing()) {
						progress.dismiss();
					}
					progress = null;
				}
			}
		});
	}

	public void startHttpTask(HttpTask.TaskResultListener listener, HttpUtils.RequestData data) {
		new HttpTask(this, listener).execute(data);
	}

	/**
	 * Province → city → county list from assets/provinces.json. Each call parses a new list with
	 * the same entries in the same order, so a position taken from one list indexes another.
	 */
	protected List<SProvince> loadProvice() {
		// The reader is closed by try-with-resources; a missing or unreadable asset becomes an
		// IllegalStateException rather than an empty list.
		try (Reader reader = new InputStreamReader(getAssets().open("provinces.json"), "UTF-8")) {
			return new Gson().fromJson(reader, new TypeToken<List<SProvince>>() {
			}.getType());
		} catch (IOException e) {
			throw new IllegalStateException("provinces.json", e);
		}
	}

	/**
	 * Forwards to onBaiduReceiveLocation, so a subclass changes location handling by overriding
	 * that method, not this listener.
	 */
	protected class MyLocationListenner implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			onBaiduReceiveLocation(location);
		}
	}

	protected void onBaiduReceiveLocation(BDLocation location) {
		// A null fix is ignored, so the shared value keeps the last good location.
		if (location != null) {
			ServerAddress.baiduLocation = location;
		}
	}

	/** Reports the user's position; after, if given, runs once the reply has come. */
	protected void submitLocation(double longitude, double latitude, final Runnable after) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("coordx", String.valueOf(longitude));
		params.put("coordy", String.valueOf(latitude));
		HttpUtils.RequestData data = new HttpUtils.RequestData();
		data.uri = ServerAddress.HOST + ServerAddress.USER_LOCATION;
		data.body = HttpUtils.generateBody(params);
		startHttpTask(new HttpTask.TaskResultListener() {
			@Override
			public void result(HttpUtils.ResposneBundle result) {
				// Runs whatever the reply holds, since result is never inspected; with a null
				// after, the call only sends the position.
				if (after != null) {
					after.run();
				}
			}
		}, data);
	}
}
