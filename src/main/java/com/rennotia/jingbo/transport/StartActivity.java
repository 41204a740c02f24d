/*
 * Splash page that checks for an app update before sending the user on to the login page.
 * onConentViewLoad starts the check through UpdateManager, and the results come back through
 * updateCallback. If there is no update, or the user declines or gives up on retrying, goToLogin
 * is posted on handler to run 3.5 seconds later. Accepting the update shows a progress dialog fed
 * by download progress, and a finished download then either starts installation or offers a retry.
 */
package com.rennotia.jingbo.transport;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.ViewGroup;
import android.widget.Toast;

import com.rennotia.jingbo.transport.common.DialogHelper;
import com.rennotia.jingbo.transport.network.UpdateManager;
import com.rennotia.jingbo.transport.network.UpdateManager.UpdateCallback;

/**
 * 启动页，检查版本更新后进入登录页
 */
public class StartActivity extends BaseActivity {
    /**
     * Created in onCreate; each path that leads to login posts goToLogin on it with a delay.
     */
    private Handler handler;
    /**
     * Null until the user accepts the update, which is why the progress and completion callbacks
     * check it before using it.
     */
    private ProgressDialog updateProgressDialog;
    /**
     * Kept in a field so the dialog buttons can later start, retry and install the download.
     */
    private UpdateManager updateMan;

    /**
     * Goes to the login page and closes this one. The "source" extra is this class's toString,
     * e.g. "class com.rennotia.jingbo.transport.StartActivity".
     */
    Runnable goToLogin = new Runnable() {
        @Override
        public void run() {
            //从这里开始进入下一个界面
            Intent in = new Intent(StartActivity.this, LoginActivity.class);
            in.putExtra("source", StartActivity.class.toString());
            startActivity(in);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out); // 淡出
            // finish本页面
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();
    }

    @Override
    protected void onConentViewLoad(ViewGroup parent) {
        initLayoutMode(VIEW_MODE.NO_BOTH);
        parent.setBackgroundResource(R.drawable.start);

        updateMan = new UpdateManager(this, updateCallback);
        // From here on the page is driven by updateCallback; nothing leaves this page until that
        // callback reports back.
        updateMan.checkVersionUpdate();
    }

    private String getOperatorName() {
        return "";
    }


    UpdateCallback updateCallback = new UpdateCallback() {

        @Override
        public void checkUpdateCompleted(Boolean hasUpdate,
                                         CharSequence updateInfo) {
            if (hasUpdate) {
                DialogHelper.Confirm(StartActivity.this, "更新",
                        "发现新版本，版本号：" + updateInfo + "，是否立即更新", "更新",
                        // positive button
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // A new dialog is created each time the user accepts; setMax(100)
                                // makes progressVal read as a percentage, so 45 fills 45% of the
                                // bar.
                                updateProgressDialog = new ProgressDialog(
                                        StartActivity.this);
                                updateProgressDialog.setMessage("正在下载更新...");
                                updateProgressDialog.setIndeterminate(false);
                                updateProgressDialog
                                        .setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                                updateProgressDialog.setMax(100);
                                updateProgressDialog.setProgress(0);
                                updateProgressDialog.show();
                                updateMan.downloadLatestVersion();
                            }
                        },
                        // negative button
                        "下次再说", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // 前往登录页
                                handler.postDelayed(goToLogin, 3500); // 延时3.5秒

                            }
                        });

            } else {
                Toast.makeText(getApplicationContext(), "当前应用是最新版本",
                        Toast.LENGTH_SHORT).show();

                //设置回调时间
                handler.postDelayed(goToLogin, 3500); // 延时3.5秒
            }
        }

        @Override
        public void downloadProgressChanged(int progressVal) {
            // Progress is applied only while the dialog is showing; values that arrive when it is
            // absent or dismissed are dropped.
            if (updateProgressDialog != null && updateProgressDialog.isShowing()) {
                updateProgressDialog.setProgress(progressVal);
            }
        }

        @Override
        public void downloadCompleted(Boolean sucess, CharSequence errorMsg) {
            // The dialog is closed first in both outcomes.
            if (updateProgressDialog != null && updateProgressDialog.isShowing()) {
                updateProgressDialog.dismiss();
            }

            if (sucess) {
                // On success only installation is started; goToLogin is not posted on this path.
                updateMan.installLatestVersion();
            } else {
                DialogHelper.Confirm(StartActivity.this, "",
                        "下载更新失败，是否重试？", "重试",
                        // positive button
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Retry restarts the download without reopening the progress
                                // dialog, so progress values from this attempt find no dialog to
                                // update.
                                updateMan.downloadLatestVersion();
                            }
                        },
                        // negative button
                        "以后再说", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //设置回调时间
                                handler.postDelayed(goToLogin, 3500); // 延时3.5秒
                            }
                        });
            }
        }

        @Override
        public void downloadCanceled() {
        }

    };
}
