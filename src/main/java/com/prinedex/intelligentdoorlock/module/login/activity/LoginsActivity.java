/*
 * Logs in by phone with either an SMS code or a password. The two toggle links switch loginmode
 * and swap the visibility of the code and password rows together. login() validates the phone,
 * checks the field of whichever row is visible, and posts to loginByCode or loginByPhone according
 * to loginmode. On a server code of 0 the response is parsed into a UserBean, stored through
 * UserBean.saveUserBean, and MainActivity replaces this screen.
 */
package com.prinedex.intelligentdoorlock.module.login.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.blankj.utilcode.util.ToastUtils;
import com.prinedex.intelligentdoorlock.R;
import com.prinedex.intelligentdoorlock.base.BaseActivity;
import com.prinedex.intelligentdoorlock.bean.UserBean;
import com.prinedex.intelligentdoorlock.module.main.activity.MainActivity;
import com.prinedex.intelligentdoorlock.utils.CountDownTimerUtils;
import com.prinedex.intelligentdoorlock.utils.FastJsonTools;
import com.prinedex.intelligentdoorlock.utils.retrofit.BaseSubscriber;
import com.prinedex.intelligentdoorlock.utils.retrofit.ExceptionHandle;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *Describe:登录
 */
public class LoginsActivity extends BaseActivity implements View.OnClickListener {

    private TextView tvTitle;
    private EditText etPhone;
    private EditText etCode;
    private TextView tv_code;
    private LinearLayout llCode;
    private EditText etPwd;
    private LinearLayout llPwd;
    private TextView tvLogin;
    private Intent intent;
    /**
     * Starts in password mode. login() checks the field by llCode's visibility but picks the
     * endpoint by this value, so any code that switches modes must change both, as the two toggle
     * cases do.
     */
    private int loginmode = 1;//0为验证码登录,1为密码登录
    private TextView tvCodelogin;
    private TextView tvPsdlogin;
    private TextView tvForgetpwd;

    @Override
    protected void init(Bundle savedInstanceState) throws PackageManager.NameNotFoundException {
        initview();
    }


    private void initview() {
        tvTitle = findViewById(R.id.tv_title);
        etPhone = findViewById(R.id.et_phone);
        etCode = findViewById(R.id.et_code);
        tv_code = findViewById(R.id.tv_code);
        tvPsdlogin = findViewById(R.id.tv_psdlogin);
        tvPsdlogin.setOnClickListener(this);
        llCode = findViewById(R.id.ll_code);
        etPwd = findViewById(R.id.et_pwd);
        tvForgetpwd = findViewById(R.id.tv_forgetpwd);
        tvForgetpwd.setOnClickListener(this);
        tvCodelogin = findViewById(R.id.tv_codelogin);
        tvCodelogin.setOnClickListener(this);
        llPwd = findViewById(R.id.ll_pwd);
        tvLogin = findViewById(R.id.tv_login);
        tvLogin.setOnClickListener(this);
        tv_code.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_code:
                getcode();
                break;
            case R.id.tv_psdlogin:
                loginmode = 1;
                llCode.setVisibility(View.GONE);
                llPwd.setVisibility(View.VISIBLE);
                tvTitle.setText(R.string.password_login);
                break;
            case R.id.tv_codelogin:
                loginmode = 0;
                llCode.setVisibility(View.VISIBLE);
                llPwd.setVisibility(View.GONE);
                tvTitle.setText(R.string.verification_code_login);
                break;
            case R.id.tv_forgetpwd:
                // The forgot-password screen opens on top without finishing this one, so closing
                // it after a reset returns to this form.
                intent = new Intent(LoginsActivity.this, ForgetpwdActivity.class);
                startActivity(intent);
                break;
            case R.id.tv_login:
                login();
                break;
        }
    }

    /**
     * Same request as the reset screen's code button but with catalog "login". The phone is sent
     * without validation, and failures show the error message.
     */
    private void getcode() {
        Map<String, Object> map = new HashMap<>();
        map.put("tenant", "1");
        map.put("phone", etPhone.getText().toString().trim());
        map.put("catalog", "login");
        mRetrofit.postToXinge("https://iot.doorlock-service.example/rest/hoteluser/sendCode.htm", map, new BaseSubscriber() {
            @Override
            public void onError(ExceptionHandle.ResponeThrowable responeThrowable) {
                Log.e("zt", "接口失败");
                ToastUtils.showShort(responeThrowable.message);
            }

            @Override
            public void onSuccess(JSONObject jsonObject) throws JSONException {
                Log.e("zt", "获取登录验证码==>" + jsonObject.toString());
                // The server "msg" is shown for every reply; only code 0 starts the 60000 ms
                // countdown in 1000 ms ticks on tv_code.
                ToastUtils.showShort(jsonObject.getString("msg"));
                if (jsonObject.getInt("code") == 0) {
                    new CountDownTimerUtils(tv_code, 60000, 1000).start();
                }
            }
        });
    }

    private void login() {
        // Phone checks run first and stop at the first failure; length() counts the untrimmed text
        // and only rejects fewer than 11 characters.
        if (TextUtils.isEmpty(etPhone.getText().toString().trim())) {
            ToastUtils.showShort("手机号不能为空");
        } else if (etPhone.length() < 11) {
            ToastUtils.showShort("请输入正确的手机号");
        } else {
            // The visible row decides which field must be non-empty. The return skips sending when
            // that field is blank; for example, code mode with an empty code shows one toast and
            // makes no request.
            if (llCode.getVisibility() == View.VISIBLE) {
                if (TextUtils.isEmpty(etCode.getText().toString().trim())) {
                    ToastUtils.showShort("验证码不能为空");
                    return;
                }
            } else {
                if (TextUtils.isEmpty(etPwd.getText().toString().trim())) {
                    ToastUtils.showShort("密码不能为空");
                    return;
                }
            }
            // Mode 0 sends phone and code; any other value takes the password branch.
            if (loginmode == 0) {
                Map<String, Object> map = new HashMap<>();
                map.put("tenant", "1");
                map.put("phone", etPhone.getText().toString().trim());
                map.put("code", etCode.getText().toString().trim());
                mRetrofit.postToXinge("https://iot.doorlock-service.example/rest/hoteluser/loginByCode.htm", map, new BaseSubscriber() {
                    @Override
                    public void onError(ExceptionHandle.ResponeThrowable responeThrowable) {
                        Log.e("zt", "接口失败");
                        ToastUtils.showShort(responeThrowable.message);
                    }

                    @Override
                    public void onSuccess(JSONObject jsonObject) throws JSONException {
                        // Only the numeric code is logged here, using optInt, so a missing code
                        // logs 0 instead of throwing.
                        Log.e("zt", "验证码登录==>" + jsonObject.optInt("code"));
                        if (jsonObject.getInt("code") == 0) {
                            // The whole response is parsed as UserBean and saved before
                            // MainActivity opens; LoginActivity reads the token through
                            // UserBean.getUserBean to decide whether to skip the start screen.
                            UserBean.saveUserBean(FastJsonTools.getBean(jsonObject.toString(), UserBean.class));
                            intent = new Intent(LoginsActivity.this, MainActivity.class);
                            startActivity(intent);
                            // finish() takes this screen off the back stack once the main screen
                            // is started.
                            finish();
                        } else {
                            // A non-zero code shows the server "msg" and leaves the inputs as
                            // typed.
                            ToastUtils.showShort(jsonObject.getString("msg"));
                        }
                    }
                });
            } else {
                Map<String, Object> map = new HashMap<>();
                map.put("tenant", "1");
                // This endpoint takes the phone number under the key "username" rather than
                // "phone".
                map.put("username", etPhone.getText().toString().trim());
                map.put("password", etPwd.getText().toString().trim());
                mRetrofit.postToXinge("https://iot.doorlock-service.example/rest/hoteluser/loginByPhone.htm", map, new BaseSubscriber() {
                    @Override
                    public void onError(ExceptionHandle.ResponeThrowable responeThrowable) {
                        Log.e("zt", "接口失败");
                        ToastUtils.showShort(responeThrowable.message);
                    }

                    @Override
                    public void onSuccess(JSONObject jsonObject) throws JSONException {
                        Log.e("zt", "密码登录==>" + jsonObject.optInt("code"));
                        if (jsonObject.getInt("code") == 0) {
                            // Same handling as the code branch: parse and save the response as
                            // UserBean, open MainActivity, then finish.
                            UserBean.saveUserBean(FastJsonTools.getBean(jsonObject.toString(), UserBean.class));
                            intent = new Intent(LoginsActivity.this, MainActivity.class);
                            startActivity(intent);
                            finish();
                        } else {
                            ToastUtils.showShort(jsonObject.getString("msg"));
                        }
                    }
                });
            }
        }
    }

    @Override
    protected int getResourcesId() {
        return R.layout.activity_logins;
    }
}
