/*
 * Registration screen where the user first asks for an SMS code and then submits phone, code and
 * password. Both requests are form posts through the base activity's mRetrofit with tenant "1",
 * and replies arrive as JSON in BaseSubscriber callbacks, where code 0 means success and msg holds
 * the server's text. A successful code request starts a 60-second countdown on the code button.
 * Input is validated locally before register sends anything, and a successful registration closes
 * the screen.
 */
package com.prinedex.intelligentdoorlock.module.login.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.blankj.utilcode.util.ToastUtils;
import com.prinedex.intelligentdoorlock.R;
import com.prinedex.intelligentdoorlock.base.BaseActivity;
import com.prinedex.intelligentdoorlock.utils.CountDownTimerUtils;
import com.prinedex.intelligentdoorlock.utils.retrofit.BaseSubscriber;
import com.prinedex.intelligentdoorlock.utils.retrofit.ExceptionHandle;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *Describe:注册
 */
public class RegisterActivity extends BaseActivity implements View.OnClickListener {

    private EditText etPhone;
    private EditText etCode;
    private TextView tvCode;
    private EditText etPwd1;
    private EditText etPwd2;
    private TextView tvRegister;

    @Override
    protected void init(Bundle savedInstanceState) throws PackageManager.NameNotFoundException {
        initview();
    }

    private void initview() {
        etPhone = findViewById(R.id.et_phone);
        etCode = findViewById(R.id.et_code);
        tvCode = findViewById(R.id.tv_code);
        etPwd1 = findViewById(R.id.et_pwd1);
        etPwd2 = findViewById(R.id.et_pwd2);
        tvRegister = findViewById(R.id.tv_register);

        // Both clickable views share this activity as listener; onClick tells them apart by view
        // id.
        tvCode.setOnClickListener(this);
        tvRegister.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_code:
                getcode();
                break;
            case R.id.tv_register:
                register();
                break;
        }
    }

    /**
     * Asks the server for a code with catalog "register". The phone is not checked here, so an
     * empty field is posted as an empty string and whatever msg comes back is shown.
     */
    private void getcode() {
        Map<String, Object> map = new HashMap<>();
        map.put("tenant", "1");
        map.put("phone", etPhone.getText().toString().trim());
        map.put("catalog", "register");
        mRetrofit.postToXinge("https://iot.doorlock-service.example/rest/hoteluser/sendCode.htm", map, new BaseSubscriber() {
            @Override
            public void onError(ExceptionHandle.ResponeThrowable responeThrowable) {
                // The message comes from ExceptionHandle for network, parse or unknown failures,
                // or is the HTTP status message for an error response.
                Log.e("zt", "接口失败");
                ToastUtils.showShort(responeThrowable.message);
            }

            @Override
            public void onSuccess(JSONObject jsonObject) throws JSONException {
                Log.e("zt", "获取注册验证码==>" + jsonObject.toString());
                // msg is shown on every reply, success or not; only code 0 starts the countdown.
                ToastUtils.showShort(jsonObject.getString("msg"));
                if (jsonObject.getInt("code") == 0) {
                    // 60000 ms in 1000 ms ticks: the button shows 60s, 59s and so on, stays
                    // disabled, and gets its original text back when the timer finishes.
                    new CountDownTimerUtils(tvCode, 60000, 1000).start();
                }
            }
        });
    }

    /**
     * Checks run in order and stop at the first failure with a single toast: empty phone, phone
     * shorter than 11 characters, empty code, empty password, empty confirmation, then mismatch.
     * For example "1381234" (7 characters) gives the wrong-number toast and the later fields are
     * not checked.
     */
    private void register() {
        if (TextUtils.isEmpty(etPhone.getText().toString().trim())) {
            ToastUtils.showShort("手机号不能为空");
        } else if (etPhone.length() < 11) {
            ToastUtils.showShort("请输入正确的手机号");
        } else if (TextUtils.isEmpty(etCode.getText().toString().trim())) {
            ToastUtils.showShort("验证码不能为空");
        } else if (TextUtils.isEmpty(etPwd1.getText().toString().trim())) {
            ToastUtils.showShort("密码不能为空");
        } else if (TextUtils.isEmpty(etPwd2.getText().toString().trim())) {
            ToastUtils.showShort("确认密码不能为空");
        } else if (!etPwd1.getText().toString().trim().equals(etPwd2.getText().toString().trim())) {
            ToastUtils.showShort("两次密码不一致");
        } else {
            Map<String, Object> map = new HashMap<>();
            map.put("tenant", "1");
            map.put("phone", etPhone.getText().toString().trim());
            map.put("code", etCode.getText().toString().trim());
            // Only the second password is sent; the mismatch check above guarantees it equals the
            // first after trimming.
            map.put("password", etPwd2.getText().toString().trim());
            mRetrofit.postToXinge("https://iot.doorlock-service.example/rest/hoteluser/register.htm", map, new BaseSubscriber() {
                @Override
                public void onError(ExceptionHandle.ResponeThrowable responeThrowable) {
                    Log.e("zt", "接口失败");
                    ToastUtils.showShort(responeThrowable.message);
                }

                @Override
                public void onSuccess(JSONObject jsonObject) throws JSONException {
                    Log.e("zt", "注册==>" + jsonObject.toString());
                    // Code 0 closes the screen; any other code keeps it open and shows the
                    // server's msg so the user can correct the input.
                    if (jsonObject.getInt("code") == 0) {
                        ToastUtils.showShort("注册成功");
                        finish();
                    } else {
                        ToastUtils.showShort(jsonObject.getString("msg"));
                    }
                }
            });
        }
    }

    @Override
    protected int getResourcesId() {
        return R.layout.activity_register;
    }
}
