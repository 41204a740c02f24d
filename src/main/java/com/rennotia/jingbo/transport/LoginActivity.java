/*
 * Shows the login screen and drives sign-in. It checks the two fields, posts them to the server's
 * login endpoint and, on success, copies the session id, user attributes and permission list into
 * static fields of ServerAddress that MainActivity reads to build its menu. A "remember password"
 * check box keeps a "1"/"0" flag in the "Transport" preferences file. That flag decides whether
 * saved credentials are filled in at start and whether the password is written after a successful
 * login. The other buttons open the forgot-password and registration screens, or skip login with
 * browse-only permissions.
 */
package com.rennotia.jingbo.transport;

import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.rennotia.jingbo.transport.model.JsonResult;
import com.rennotia.jingbo.transport.network.HttpTask;
import com.rennotia.jingbo.transport.network.HttpUtils;
import com.rennotia.jingbo.transport.network.ServerAddress;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

public class LoginActivity extends BaseActivity {

    public static final String LOGIN_NAME = "login_name";
    public static final String LOGIN_PASSWORD = "login_password";

    /**
     * Preference key for the "1"/"0" remember-password flag. The key text is used exactly as
     * written, so changing it makes previously saved flags unreadable.
     */
    public static final String LOGIN_STORE_NAME_PSWD = "stroePswd";

    /**
     * Mirrors the stored flag in memory as "1" or "0". It is loaded from preferences in
     * onConentViewLoad, updated by the check box listener, and read after a successful login to
     * decide whether the password is saved.
     */
    private String isStorePswd;

    /**
     * Launching intent, kept so the login result handler can read its "source" extra and choose
     * where to go next.
     */
    private Intent intent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Captured here because the login callback runs later and needs the extra that named the
        // calling screen.
        intent = getIntent();

    }

    @Override
    protected void onConentViewLoad(ViewGroup container) {
        initLayoutMode(VIEW_MODE.NO_FOOTER);
        initLayoutMode(VIEW_MODE.NO_HEADER);
        inflater.inflate(R.layout.activity_login, container);


        final EditText username_edit = (EditText) findViewById(R.id.username_edit);
        final EditText password_edit = (EditText) findViewById(R.id.password_edit);
        Button forget_btn = (Button) findViewById(R.id.forget_btn);


        CheckBox mStorePswdCheckBox = (CheckBox) findViewById(R.id.mStorePswdCheckBox);
        /**
         * 设置是否保存密码被切换时进行监听
         */
        mStorePswdCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each toggle writes the flag to preferences at once and updates the field, so the
                // stored value and the in-memory value never differ.
                if (isChecked) {
                    setPreferences(LOGIN_STORE_NAME_PSWD, "1");
                    isStorePswd = "1";
                } else {
                    setPreferences(LOGIN_STORE_NAME_PSWD, "0");
                    isStorePswd = "0";
                }
            }
        });

        // Defaults to "0" when nothing was stored, so a first launch starts unchecked with empty
        // fields. The listener is attached before this restore, so if setChecked changes the box's
        // state, the listener fires and writes the same value back.
        isStorePswd = getPreferences(LOGIN_STORE_NAME_PSWD, "0");
        if (isStorePswd.equals("1")) {
            mStorePswdCheckBox.setChecked(true);
            // Missing keys default to "", leaving the fields empty. The username is prefilled only
            // when the flag is "1", even though it is saved after every successful login.
            username_edit.setText(getPreferences(LOGIN_NAME, ""));
            password_edit.setText(getPreferences(LOGIN_PASSWORD, ""));
        } else {
            mStorePswdCheckBox.setChecked(false);
        }


        forget_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent in = new Intent(LoginActivity.this, ForgetPasswordActivity.class);
                startActivity(in);
                LoginActivity.this.overridePendingTransition(android.R.anim.slide_in_left,
                        android.R.anim.slide_out_right);

            }
        });

        Button reg_btn = (Button) findViewById(R.id.reg_btn);
        reg_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent in = new Intent(LoginActivity.this, SelectRegisterRoleActivity.class);
                startActivity(in);
                LoginActivity.this.overridePendingTransition(android.R.anim.slide_in_left,
                        android.R.anim.slide_out_right);

            }
        });

        Button login_btn = (Button) findViewById(R.id.login_btn);
        login_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Both empty checks show the same message, so the user is not told which field was
                // missing.
                if (TextUtils.isEmpty(username_edit.getText().toString())) {
                    showAlertDialog("提示", "用户名或密码不能为空");
                } else if (TextUtils.isEmpty(password_edit.getText().toString())) {
                    showAlertDialog("提示", "用户名或密码不能为空");
                } else {
                    // Each form field becomes a one-element list keyed by its parameter name, the
                    // body shape given to HttpUtils.RequestData here.
                    HashMap<String, ArrayList<String>> body = new HashMap<String, ArrayList<String>>();
                    ArrayList<String> usernameValues = new ArrayList<String>();
                    usernameValues.add(username_edit.getText().toString());
                    body.put("username", usernameValues);

                    ArrayList<String> passwordValues = new ArrayList<String>();
                    passwordValues.add(password_edit.getText().toString());
                    body.put("password", passwordValues);

                    HttpUtils.RequestData data = new HttpUtils.RequestData();
                    data.uri = ServerAddress.HOST + "applogin.shtml";
                    data.body = body;
                    startHttpTask(new HttpTask.TaskResultListener() {

                        @Override
                        public void result(HttpUtils.ResposneBundle response) {
                            // 数据处理
                            try {
                                // getContent may return null, which makes indexOf throw the
                                // NullPointerException caught below.
                                String str = response.getContent();

                                // Any response containing "exception" is treated as a server
                                // error, and only the text after its first occurrence is shown.
                                // For "xxexception: timeout", idx is 2, so the substring starts at
                                // 2 + 9 = 11 and the dialog shows ": timeout".
                                int idx = str.indexOf("exception");
                                if (idx >= 0) {
                                    str = str.substring("exception".length() + idx, str.length());

                                    showAlertDialog("错误", str);
                                } else {
                                    Gson gson = new Gson();
                                    Type type = new TypeToken<JsonResult<String>>() {
                                    }.getType();
                                    // Gson returns null for empty content, so the isSuccess call
                                    // then throws the caught NullPointerException and the
                                    // parse-error dialog appears.
                                    JsonResult<String> jsonResult = gson.fromJson(response
                                            .getContent(), type);
                                    if (jsonResult.isSuccess()) {
                                        // These static fields hold the shared login state.
                                        // MainActivity adds only the menu items whose key appears
                                        // in permission, so a reply with an empty rows list yields
                                        // an empty menu.
                                        ServerAddress.sessionId = jsonResult.getRow();
                                        ServerAddress.user = jsonResult.getAttributes();
                                        ServerAddress.permission = jsonResult.getRows();
                                        if (intent != null) {
                                            // StartActivity.class.toString() yields "class "
                                            // followed by the full class name. A caller must put
                                            // exactly that string in "source" to be sent on to
                                            // MainActivity.
                                            String source = intent.getStringExtra("source");
                                            if (TextUtils.equals(source, StartActivity.class
                                                    .toString())) {
                                                startActivity(new Intent(LoginActivity.this,
                                                        MainActivity.class));
                                            } else {
                                                // Any other source is used as a class name in this
                                                // app. The component is set as this activity's
                                                // result with code 2, which reaches the caller only
                                                // if it started this screen for a result.
                                                ComponentName componentName = new ComponentName(
                                                        LoginActivity.this, source);
                                                Intent in = new Intent();
                                                in.setComponent(componentName);
                                                LoginActivity.this.setResult(2, in);
                                            }
                                        }
                                        // The username is saved on every successful login,
                                        // whatever the check box says.
                                        setPreferences(LOGIN_NAME, username_edit.getText()
                                                .toString());
                                        // the password is kept only when the user asked for it
                                        setPreferences(LOGIN_PASSWORD, isStorePswd.equals("1")
                                                ? password_edit.getText().toString() : "");

                                        // The transition is set before finish so the closing
                                        // animation slides the same way as the other screens.
                                        LoginActivity.this.overridePendingTransition(
                                                android.R.anim.slide_in_left,
                                                android.R.anim.slide_out_right);
                                        finish();

                                    } else {
                                        // A parsed reply with success false is always reported as
                                        // a wrong username or password, whatever its info says.
                                        showAlertDialog("提示", "用户名或密码不正确");
                                    }
                                }
                            } catch (JsonParseException | NullPointerException e) {
                                e.printStackTrace();
                                showAlertDialog("提示", "数据解析错误");
                            }

                        }
                    }, data);
                }
            }
        });

        Button go_through = (Button) findViewById(R.id.go_through);
        go_through.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // 跳过登录，仅开放浏览货源和车源
                ServerAddress.permission = new ArrayList<String>();
                // Skipping login grants only the two browse keys that MainActivity maps to the
                // goods and car-source lists; sessionId and user are left as they were.
                ServerAddress.permission.add("cargoinfo");
                ServerAddress.permission.add("carsourceinfo");

                Intent in = new Intent();
                in.setClass(LoginActivity.this, MainActivity.class);
                startActivity(in);

                LoginActivity.this.overridePendingTransition(android.R.anim.slide_in_left,
                        android.R.anim.slide_out_right);

                // Finishing after starting MainActivity takes the login screen off the back stack.
                finish();
            }
        });

    }

    /**
     * 将key value对保存在手机存储
     */
    private void setPreferences(String key, String val) {
        // All preferences of this screen share the private "Transport" file. commit writes
        // synchronously, and its boolean result is ignored here.
        final SharedPreferences settings = getSharedPreferences("Transport", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, val);
        editor.commit();
    }

    /**
     * 获取已经保存的key value对
     */
    private String getPreferences(String key, String defaultVal) {

        final SharedPreferences settings = getSharedPreferences("Transport", MODE_PRIVATE);
        // Returns defaultVal when the key was never written.
        return settings.getString(key, defaultVal);
    }

}
