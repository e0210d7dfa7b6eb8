/*
 * Collects a real name, ID number, two ID-card photos and an SMS code, then sends them for
 * identity certification. Tapping either card image opens PhotoPopupManager. The chosen file is
 * uploaded, and the returned address is kept in url1 or url2 and shown in that image. Tapping
 * tv_code asks the server to text a code to the stored phone and starts a 60-second countdown.
 * tv_submit posts the typed fields plus both stored addresses, and onActivityResult hands picker
 * results to the same PhotoPopupManager singleton that upload() registers its listener on.
 */
package com.prinedex.intelligentdoorlock.module.my;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.blankj.utilcode.util.ToastUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.prinedex.intelligentdoorlock.R;
import com.prinedex.intelligentdoorlock.base.BaseActivity;
import com.prinedex.intelligentdoorlock.bean.UpLoadImageBean;
import com.prinedex.intelligentdoorlock.bean.UserBean;
import com.prinedex.intelligentdoorlock.utils.CountDownTimerUtils;
import com.prinedex.intelligentdoorlock.utils.FastJsonTools;
import com.prinedex.intelligentdoorlock.utils.PhotoPopupManager;
import com.prinedex.intelligentdoorlock.utils.retrofit.BaseSubscriber;
import com.prinedex.intelligentdoorlock.utils.retrofit.ExceptionHandle;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 实名认证
 */
public class RealNameAuthenticationActivity extends BaseActivity implements View.OnClickListener {
    private EditText etRealName;
    private EditText etIdNumber;
    private EditText etVerificationCode;
    private TextView tvCode;
    private TextView tvSubmit;
    /**
     * Card image views: clicking face uploads as type 1 and national_emblem as type 2, and each
     * view then shows its own uploaded picture.
     */
    private ImageView face,national_emblem;
    private UserBean userBean;
    private TextView tv_phone_number;
    /**
     * Address returned by the last face upload (type 1), sent as the back field on submit.
     */
    private String url1="";
    /**
     * Address returned by the last national_emblem upload (type 2), sent as the front field on
     * submit.
     */
    private String url2="";

    @Override
    protected void init(Bundle savedInstanceState) throws PackageManager.NameNotFoundException {
        // Read before initview() because initview() calls userBean.getPhone() to fill
        // tv_phone_number.
        userBean = UserBean.getUserBean();
        initview();
    }

    @Override
    protected int getResourcesId() {
        return R.layout.activity_realnameauthentication;
    }

    private void initview() {
        etRealName = findViewById(R.id.et_real_name);
        etIdNumber = findViewById(R.id.et_id_number);
        tv_phone_number=findViewById(R.id.tv_phone_number);
        tv_phone_number.setText(userBean.getPhone());
        etVerificationCode = findViewById(R.id.et_verification_code);
        tvCode = findViewById(R.id.tv_code);
        tvSubmit = findViewById(R.id.tv_submit);
        face=findViewById(R.id.face);
        national_emblem=findViewById(R.id.national_emblem);
        tvCode.setOnClickListener(this);
        national_emblem.setOnClickListener(this);
        face.setOnClickListener(this);
        tvSubmit.setOnClickListener(this);
        //加载正面
        RequestOptions options=new RequestOptions().override(100,100).error(R.drawable.id_face);
        // Both images are sized to 100x100, and the error drawable is shown whenever the address
        // in url1 or url2 cannot be loaded.
        Glide.with(this).load(url1).apply(options).into(face);
        //加载反面
        RequestOptions options2=new RequestOptions().override(100,100).error(R.drawable.id_national_emblem);
        Glide.with(this).load(url2).apply(options2).into(national_emblem);
    }

    @Override
    public void onClick(View v) {
        // Maps each clickable view to its action: the two card images pass their upload type,
        // tv_code requests an SMS code and tv_submit posts the form.
        switch (v.getId()) {
            case R.id.face:
                upload(1);
                break;
            case R.id.national_emblem:
                upload(2);
                break;
            case R.id.tv_code:
                getcode();
                break;
            case R.id.tv_submit:
                submit();
                break;
        }
    }

    /**
     * Sends the form without checking it locally, so empty fields and unset photo addresses go to
     * the server as they are. The reply's msg is toasted whether code is 0 or not, and a request
     * error is only logged.
     */
    private void submit() {
        Map<String,Object> map=new HashMap<>();
        map.put("tenant","1");
        map.put("userToken",userBean.getUserToken());
        map.put("realName",etRealName.getText().toString().trim());
        map.put("cardNo",etIdNumber.getText().toString().trim());
        // front carries url2 (the national_emblem upload) and back carries url1 (the face upload).
        map.put("front",url2);
        map.put("back",url1);
        map.put("code",etVerificationCode.getText().toString().trim());
        mRetrofit.JsonToColliery("https://iot.doorlock.example/json/hoteluser/certification.htm", map, new BaseSubscriber() {
            @Override
            public void onError(ExceptionHandle.ResponeThrowable e) {
                Log.e("zt","接口失败");
            }

            @Override
            public void onSuccess(JSONObject t) throws JSONException {
                Log.e("zt","实名认证接口==>"+t.toString());
                if (t.getInt("code")==0) {
                    ToastUtils.showShort(t.getString("msg"));
                }else {
                    ToastUtils.showShort(t.getString("msg"));
                }
            }
        });
    }

    /**
     * 上传图片
     */
    private void upload(final int type) {
        // Opens the picker popup, then sets the listener again on every tap, each one capturing
        // that tap's type.
        PhotoPopupManager.getInstance().show(this, 1);
        PhotoPopupManager.getInstance().setOnPhotoSelectedListener(new PhotoPopupManager.OnPhotoSelectedListener() {
            @Override
            public void onPhotoSelected(String path, int selectType) {
                Log.e("zt", "返回Path:" + path);
                // An empty or null path stops here, before the loading dialog opens, so no dialog
                // is left showing.
                if (TextUtils.isEmpty(path)) {
                    return;
                }
                // From here on, every exit (read error, unparsable reply, success or network
                // failure) calls dismissDialog().
                showLoadDialog();
                File file = new File(path);
                HashMap<String, File> files = new HashMap<String, File>();
                final HashMap<String,String> params = new HashMap<>();
                files.put("file", file);
                //可放入其他参数
                params.put("tenant", "1");
                params.put("userToken", userBean.getUserToken());
                //参数 URL  参数  文件(参数为文件)  请求回调
                mRetrofit.upload("https://iot.doorlock.example/file/upload.htm", params, files, new Callback<ResponseBody>() {
                            @Override
                            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                //请求返回成功
                                String result = null;
                                try {
                                    //非200状态时body为null
                                    result = response.body() == null ? null : new String(response.body().bytes());
                                    Log.e("zt", "上传成功->>" + result);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    Log.e("zt", "转换出错->>" + e.getMessage());
                                    ToastUtils.showShort("上传失败");
                                    dismissDialog();
                                    return;
                                }
                                //解析
                                UpLoadImageBean upLoadImageBean = FastJsonTools.getBean(result, UpLoadImageBean.class);
                                if (upLoadImageBean == null) {
                                    ToastUtils.showShort("上传失败");
                                    dismissDialog();
                                    return;
                                }
                                // Type 1 (face) stores into url1 and reloads face. Any other type,
                                // here only 2, stores into url2 and reloads national_emblem.
                                if (type==1) {
                                    url1=upLoadImageBean.getUrl();
                                    //加载正面
                                    RequestOptions options=new RequestOptions().override(100,100).error(R.drawable.id_face);
                                    Glide.with(RealNameAuthenticationActivity.this).load(url1).apply(options).into(face);
                                }else {
                                    url2=upLoadImageBean.getUrl();
                                    //加载反面
                                    RequestOptions options2=new RequestOptions().override(100,100).error(R.drawable.id_national_emblem);
                                    Glide.with(RealNameAuthenticationActivity.this).load(url2).apply(options2).into(national_emblem);
                                }
                                dismissDialog();
                            }

                            @Override
                            public void onFailure(Call<ResponseBody> call, Throwable t) {
                                //请求返回失败
                                Log.e("zt", "上传失败->>" + t.getMessage());
                                // A network failure leaves url1 and url2 unchanged and shows no
                                // toast, only a log line.
                                dismissDialog();
                            }
                        }
                );
            }
        });
    }
    /**
     * 获取验证码
     */
    private void getcode() {
        // Requests an SMS code for the stored phone under catalog certification, and the server's
        // msg is toasted on every reply.
        Map<String,Object> map=new HashMap<>();
        map.put("tenant","1");
        map.put("phone",userBean.getPhone());
        map.put("catalog","certification");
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
                    CountDownTimerUtils countDownTimer=new CountDownTimerUtils(tvCode, 60000, 1000);
                    countDownTimer.start();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes every activity result on to PhotoPopupManager, the singleton that upload() opens.
        PhotoPopupManager.getInstance().onActivityResulted(this, requestCode, resultCode, data);
    }
}
