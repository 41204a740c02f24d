/*
 * checkVersionUpdate fetches the offered version on a new thread, keeps it in latest and reports
 * through the callback. downloadLatestVersion then streams that version's package into
 * transport.apk and reports progress, and installLatestVersion opens the same file with the
 * package installer. Calls must follow that order, since latest is set only by a check whose reply
 * parsed and succeeded.
 */
package com.rennotia.jingbo.transport.network;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.rennotia.jingbo.transport.model.JsonResult2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks the server for the latest version (verinfo.shtml), downloads its package and hands it to
 * the installer. Every callback runs on the main thread.
 */
public class UpdateManager {

	/** The version the server offers: its code, name and the path of the package. */
	static class Version {
		int versionCode;
		String versionName;
		String url;
	}

	private final Context context;
	private final UpdateCallback callback;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private Version latest;

	public UpdateManager(Context context, UpdateCallback callback) {
		this.context = context;
		this.callback = callback;
	}

	private File apkFile() {
		// One fixed file in the app's external files directory: each download overwrites it and
		// install reads it.
		return new File(context.getExternalFilesDir(null), "transport.apk");
	}

	/** A failed check counts as no update, so the app goes on. */
	public void checkVersionUpdate() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean hasUpdate = false;
				String name = "";
				HttpUtils.RequestData data = new HttpUtils.RequestData();
				data.uri = ServerAddress.HOST + ServerAddress.CHECK_APP_UPDATE;
				HttpUtils.ResposneBundle reply = HttpUtils.excuteHTTPSRequest(data);
				try {
					JsonResult2<Object, Version> result = reply == null ? null : new Gson().<JsonResult2<Object, Version>>fromJson(
							reply.getContent(), new TypeToken<JsonResult2<Object, Version>>() {
							}.getType());
					// A null reply, a failed result or a missing row all leave hasUpdate false and
					// the name empty.
					if (result != null && result.isSuccess() && result.getRow() != null) {
						int current = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
						latest = result.getRow();
						// Example: a server versionCode of 12 against an installed 11 reports an
						// update; an equal or lower code does not.
						hasUpdate = latest.versionCode > current;
						name = latest.versionName;
					}
				} catch (JsonParseException e) {
					e.printStackTrace();
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				final boolean update = hasUpdate;
				final String info = name;
				handler.post(new Runnable() {
					@Override
					public void run() {
						callback.checkUpdateCompleted(update, info);
					}
				});
			}
		}).start();
	}

	public void downloadLatestVersion() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String error = null;
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(ServerAddress.HOST + latest.url).openConnection();
					int length = conn.getContentLength();
					InputStream in = conn.getInputStream();
					OutputStream out = new FileOutputStream(apkFile());
					byte[] buf = new byte[8192];
					int done = 0;
					int shown = -1;
					for (int n; (n = in.read(buf)) != -1;) {
						out.write(buf, 0, n);
						done += n;
						// done is widened to long before multiplying: 30,000,000 bytes times 100
						// would overflow int. Example: 2,600,000 of 5,000,000 bytes gives 52. An
						// unknown length of -1 keeps it at 0.
						final int percent = length > 0 ? (int) (done * 100L / length) : 0;
						// Posts only when the whole percent changes, so the callback sees at most
						// about 101 updates however many reads there are.
						if (percent != shown) {
							shown = percent;
							handler.post(new Runnable() {
								@Override
								public void run() {
									callback.downloadProgressChanged(percent);
								}
							});
						}
					}
					out.close();
					in.close();
					conn.disconnect();
				} catch (IOException e) {
					// The exception's text goes to downloadCompleted with success false; with no
					// exception it gets true and null.
					error = e.toString();
				}
				final String errorMsg = error;
				handler.post(new Runnable() {
					@Override
					public void run() {
						callback.downloadCompleted(errorMsg == null, errorMsg);
					}
				});
			}
		}).start();
	}

	public void installLatestVersion() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apkFile()), "application/vnd.android.package-archive");
		// Starting an activity from a context that may not be an Activity requires a new task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public interface UpdateCallback {
		void checkUpdateCompleted(Boolean hasUpdate, CharSequence updateInfo);

		void downloadProgressChanged(int progressVal);

		void downloadCompleted(Boolean sucess, CharSequence errorMsg);

		void downloadCanceled();
	}
}
