/*
 * Runs one HTTPS request off the main thread through HttpUtils. It shows the activity's progress
 * indicator from start to finish and passes a non-null response to the listener on the main
 * thread.
 */
package com.rennotia.jingbo.transport.network;

import android.os.AsyncTask;

import com.rennotia.jingbo.transport.BaseActivity;

public class HttpTask extends AsyncTask<HttpUtils.RequestData, Integer, HttpUtils.ResposneBundle> {

	private BaseActivity mContext;

	TaskResultListener taskResult;

	public HttpTask(BaseActivity context, TaskResultListener taskResult) {
		mContext = context;
		this.taskResult = taskResult;
	}

	@Override
	protected void onPreExecute() {
		mContext.showProgress("加载中");
	}

	@Override
	protected HttpUtils.ResposneBundle doInBackground(HttpUtils.RequestData... params) {
		publishProgress(1);
		// Only the first RequestData is sent, so execute must receive at least one.
		return HttpUtils.excuteHTTPSRequest(params[0]);
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
	}

	@Override
	protected void onPostExecute(HttpUtils.ResposneBundle result) {
		mContext.dismissProgress();
		// A null response still dismisses the progress indicator but never reaches the listener.
		if (result != null) {
			taskResult.result(result);
		}
	}

	public interface TaskResultListener {
		void result(HttpUtils.ResposneBundle result);
	}

}
