/*
 * Resets the account password with an SMS code sent to the stored phone. tv_code requests a code
 * under catalog reset and, when the server answers code 0, starts a 60-second countdown on itself.
 * tv_determine checks the two new-password fields and then posts phone, password and code
 * together. A successful reset closes the activity, while any other answer shows the server's msg.
 */
package com.prinedex.intelligentdoorlock.module.my;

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
import com.prinedex.intelligentdoorlock.bean.UserBean;
import com.prinedex.intelligentdoorlock.utils.CountDownTimerUtils;
import com.prinedex.intelligentdoorlock.utils.retrofit.BaseSubscriber;
import com.prinedex.intelligentdoorlock.utils.retrofit.ExceptionHandle;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改密码
 */
public class ResetPasswordActivity extends BaseActivity {
    private TextView tv_code;
    private EditText et_code;
    private EditText et_newpwd1;
    private EditText et_newpwd2;
    private TextView tv_determine;
    private UserBean  userBean;

    @Override
    protected void init(Bundle savedInstanceState) throws PackageManager.NameNotFoundException {
        // Loaded before initview() so both the code request and the reset request can read the
        // stored phone.
        userBean = UserBean.getUserBean();
        initview();
    }

    private void initview() {
        tv_code=findViewById(R.id.tv_code);
        et_code=findViewById(R.id.et_code);
        et_newpwd1=findViewById(R.id.et_newpwd1);
        et_newpwd2=findViewById(R.id.et_newpwd2);
        tv_determine=findViewById(R.id.tv_determine);
        tv_code.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This toast appears on every tap before the server answers, and getcode() toasts
                // the server's own msg again when it replies.
                ToastUtils.showShort("获取验证码");
                getcode();
            }
        });
        tv_determine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both fields are compared after trim(), so "abc " and "abc" count as the same
                // password, and the trimmed text is what gets sent.
                if (TextUtils.isEmpty(et_newpwd1.getText().toString().trim())) {
                    ToastUtils.showShort("新密码不能为空");
                    return;
                }
                if (TextUtils.isEmpty(et_newpwd2.getText().toString().trim())) {
                    ToastUtils.showShort("确认密码不能为空");
                    return;
                }
                if (!et_newpwd1.getText().toString().trim().equals(et_newpwd2.getText().toString().trim())) {
                    ToastUtils.showShort("两次密码不一致");
                    return;
                }
                // The code field is not checked locally, so an empty code is posted and left to
                // the server to reject.
                Map<String,Object> map=new HashMap<>();
                map.put("tenant","1");
                map.put("phone",userBean.getPhone());
                // et_newpwd2 is sent, and after the check above it equals et_newpwd1.
                map.put("password",et_newpwd2.getText().toString().trim());
                map.put("code",et_code.getText().toString().trim());
                mRetrofit.JsonToColliery("https://iot.doorlock.example/json/hoteluser/restPasswordByCode.htm", map, new BaseSubscriber() {
                    @Override
                    public void onError(ExceptionHandle.ResponeThrowable e) {
                        Log.e("zt","接口失败");
                    }

                    @Override
                    public void onSuccess(JSONObject t) throws JSONException {
                        Log.e("zt","修改密码==>"+t.toString());
                        if (t.getInt("code")==0) {
                            ToastUtils.showShort("修改成功");
                            // Only code 0 closes the screen. Request errors are just logged and
                            // the user stays here.
                            finish();
                        }else {
                            ToastUtils.showShort(t.getString("msg"));
                        }
                    }
                });
            }
        });

    }

    /**
     * 获取验证码
     */
    private void getcode() {
        // Same endpoint as the certification screen's code request, told apart only by catalog
        // reset.
        Map<String,Object> map=new HashMap<>();
        map.put("tenant","1");
        map.put("phone",userBean.getPhone());
        map.put("catalog","reset");
        mRetrofit.postToXinge("https://iot.doorlock.example/rest/hoteluser/sendCode.htm", map, new BaseSubscriber() {
            @Override
            public void onError(ExceptionHandle.ResponeThrowable e) {
                Log.e("zt","接口失败");
            }

            @Override
            public void onSuccess(JSONObject t) throws JSONException {
                Log.e("zt","获取验证码==>"+t.toString());
                ToastUtils.showShort(t.getString("msg"));
                if (t.getInt("code")==0) {
                    //开启计时器
                    CountDownTimerUtils countDownTimer=new CountDownTimerUtils(tv_code, 60000, 1000);
                    countDownTimer.start();
                }
            }
        });
    }



    @Override
    protected int getResourcesId() {
        return R.layout.activity_resetpassword;
    }

}
