package com.prinedex.intelligentdoorlock.module.my;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.blankj.utilcode.util.ToastUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.prinedex.intelligentdoorlock.R;
import com.prinedex.intelligentdoorlock.base.BaseActivity;
import com.prinedex.intelligentdoorlock.bean.UpLoadImageBean;
import com.prinedex.intelligentdoorlock.bean.UserBean;
import com.prinedex.intelligentdoorlock.module.login.LoginActivity;
import com.prinedex.intelligentdoorlock.utils.FastJsonTools;
import com.prinedex.intelligentdoorlock.utils.PhotoPopupManager;
import com.prinedex.intelligentdoorlock.utils.retrofit.BaseSubscriber;
import com.prinedex.intelligentdoorlock.utils.retrofit.ExceptionHandle;

import de.hdodenhof.circleimageview.CircleImageView;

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
 * Profile settings screen that shows the account phone, avatar, name and note from the stored
 * UserBean and lets the user change them. Avatar changes go through PhotoPopupManager: the picker
 * result comes back via onActivityResult, the chosen file is uploaded, and the returned URL is
 * stored in url before personalinformation(1) sends it. Name and note changes use one dialog
 * layout and the shared et_username field, then call personalinformation with type 2 or 3. On
 * success, personalinformation writes the server's echoed value into userBean, saves it and
 * refreshes the views. Logout clears the stored user and restarts the task at LoginActivity.
 */
public class MySettingActivity extends BaseActivity implements View.OnClickListener {

    private TextView tvAccountNumber;
    private CircleImageView ivHeadportrait;
    private TextView tvUsername;
    private RelativeLayout rlUsername;
    private TextView tvAutograph;
    private RelativeLayout rlAutograph;
    private RelativeLayout rlAccountSecurity;
    private TextView tvLanguage;
    private RelativeLayout rlLanguage;
    private TextView tvLogout;
    private Intent intent;
    private AlertDialog.Builder builder;
    /**
     * The dialogs' close and confirm listeners dismiss through this field. It holds whichever
     * dialog was created last, and it is assigned by builder.create() before show(), so no button
     * can be tapped while it is stale.
     */
    private AlertDialog dialog;
    private ImageView iv_delete;
    private TextView tv_title;
    /**
     * Shared by the name and note dialogs. personalinformation reads the EditText of whichever
     * dialog was built last.
     */
    private EditText et_username;
    private View dialogview;
    private TextView tv_confirm_modification;
    /**
     * Loaded in init and changed in place by personalinformation before being saved. The upload
     * and update requests take the user token from it.
     */
    private UserBean userBean;

    @Override
    protected int getResourcesId() {
        return R.layout.activity_mysetting;
    }

    @Override
    protected void init(Bundle savedInstanceState) throws PackageManager.NameNotFoundException {
        userBean = UserBean.getUserBean();
        initview();
    }

    /**
     * Copies the stored profile into the views bound by initview. It runs from onResume, so the
     * screen is refreshed every time it comes back to the foreground.
     */
    private void users() {
        if (userBean != null) {
            //用户账号
            tvAccountNumber.setText(userBean.getPhone());
            //头像
            RequestOptions options = new RequestOptions().override(100, 100).error(R.drawable.user_photo);
            Glide.with(this).load(userBean.getAvatar()).apply(options).into(ivHeadportrait);
            //用户名
            tvUsername.setText(userBean.getName());
            tvAutograph.setText(userBean.getNote());
        }
    }
    private void initview() {
        tvAccountNumber = findViewById(R.id.tv_account_number);
        ivHeadportrait = findViewById(R.id.iv_headportrait);
        tvUsername = findViewById(R.id.tv_username);
        rlUsername = findViewById(R.id.rl_username);
        tvAutograph = findViewById(R.id.tv_autograph);
        rlAutograph = findViewById(R.id.rl_autograph);
        rlAccountSecurity = findViewById(R.id.rl_account_security);
        tvLanguage = findViewById(R.id.tv_language);
        rlLanguage = findViewById(R.id.rl_language);
        tvLogout = findViewById(R.id.tv_logout);
        ivHeadportrait.setOnClickListener(this);
        rlUsername.setOnClickListener(this);
        rlAutograph.setOnClickListener(this);
        rlAccountSecurity.setOnClickListener(this);
        rlLanguage.setOnClickListener(this);
        tvLogout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_headportrait:
                /**修改头像**/
                PhotoPopupManager.getInstance().show(this, 1);
                PhotoPopupManager.getInstance().setOnPhotoSelectedListener(new PhotoPopupManager.OnPhotoSelectedListener() {
                    @Override
                    public void onPhotoSelected(String picturePath, int type) {
                        Log.e("zt", "返回Path:" + picturePath);
                        // An empty path, as from a cancelled pick, returns before the loading
                        // dialog is shown, so no dialog is left open.
                        if (TextUtils.isEmpty(picturePath)) {
                            return;
                        }
                        // All four ways out of the upload callback call dismissDialog: read error,
                        // unparsed bean, success and network failure.
                        showLoadDialog();

                        File file = new File(picturePath);//选择文件
                        HashMap<String, File> files = new HashMap<>();//文件路径
                        HashMap<String, String> datas = new HashMap<>();//已输入数据
                        //存入键值对
                        files.put("file", file);
                        datas.put("tenant","1");
                        datas.put("userToken",userBean.getUserToken());
                        //开始上传
                        mRetrofit.upload("https://iot.vendor.example/file/upload.htm", datas, files, new Callback<ResponseBody>() {
                            @Override
                            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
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
                                UpLoadImageBean bean = FastJsonTools.getBean(result, UpLoadImageBean.class);//UpLoadImageBean为图片上传后返回的字段
                                if (bean == null) {
                                    ToastUtils.showShort("上传失败");
                                    dismissDialog();
                                    return;
                                }
                                // url must be set before personalinformation(1), which reads this
                                // field rather than taking the URL as an argument.
                                url = bean.getUrl();
                                personalinformation(1);
                                // Dismissed once the profile update has been started; the update's
                                // reply is handled in personalinformation's own subscriber.
                                dismissDialog();
                            }

                            @Override
                            public void onFailure(Call<ResponseBody> call, Throwable t) {
                                Log.e("zt", "上传失败->>" + t.getMessage());
                                dismissDialog();
                            }
                        });

                    }
                });
                break;
            case R.id.rl_username:
                /**修改用户名**/
                builder = new AlertDialog.Builder(this);
                dialogview = View.inflate(this, R.layout.dialog_change_username, null);
                builder.setView(dialogview);
                builder.setCancelable(true);
                iv_delete = dialogview.findViewById(R.id.iv_delete);
                tv_title = dialogview.findViewById(R.id.tv_title);
                tv_confirm_modification = dialogview.findViewById(R.id.tv_confirm_modification);
                et_username = dialogview.findViewById(R.id.et_username);
                tv_title.setText(R.string.change_user_name);
                et_username.setHint(R.string.enter_new_username);
                iv_delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                tv_confirm_modification.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        /**确认修改用户名**/
                        personalinformation(2);
                        dialog.dismiss();
                    }
                });
                dialog = builder.create();
                //去掉对话框默认背景
                dialog.getWindow().setBackgroundDrawable(new BitmapDrawable());
                dialog.show();
                break;
            case R.id.rl_autograph:
                /**个性签名**/
                builder = new AlertDialog.Builder(this);
                // Reuses the username dialog layout; only the title, the hint and the type passed
                // on confirm (3) differ.
                View noteView = View.inflate(this, R.layout.dialog_change_username, null);
                builder.setView(noteView);
                builder.setCancelable(true);
                iv_delete = noteView.findViewById(R.id.iv_delete);
                tv_title = noteView.findViewById(R.id.tv_title);
                tv_confirm_modification = noteView.findViewById(R.id.tv_confirm_modification);
                et_username = noteView.findViewById(R.id.et_username);
                tv_title.setText(R.string.change_user_note);
                et_username.setHint(R.string.enter_new_usernote);
                iv_delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                tv_confirm_modification.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        /**确认修改个人签名**/
                        personalinformation(3);
                        dialog.dismiss();
                    }
                });
                dialog = builder.create();
                //去掉对话框默认背景
                dialog.getWindow().setBackgroundDrawable(new BitmapDrawable());
                dialog.show();
                break;
            case R.id.rl_account_security:
                /**账户安全**/
                intent = new Intent(this, AccountSecurityActivity.class);
                startActivity(intent);
                break;
            case R.id.rl_language:
                /**切换语言**/
                ToastUtils.showShort("切换语言");
                break;
            case R.id.tv_logout:
                /**退出登录**/
                logout();
                break;
            default:
                break;
        }

    }

    /**
     * Written by the upload callback and read only by personalinformation(1).
     */
    private String url;

    /**
     * Clears the stored user before leaving, so a later start does not find the old session.
     */
    private void logout() {
        //清除登录信息
        UserBean.clearUserBean();
        Intent intent = new Intent(this, LoginActivity.class);
        // FLAG_ACTIVITY_CLEAR_TASK only takes effect together with FLAG_ACTIVITY_NEW_TASK.
        // Together they empty the back stack, so Back from the login screen cannot return to these
        // logged-in screens.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Type selects the single field sent alongside tenant and token: 1 sends the avatar from url,
     * 2 the name and 3 the note, both trimmed from et_username. Any other value sends only tenant
     * and token. Example: typing "  Bob " in the name dialog sends name="Bob".
     */
    private void personalinformation(int type) {

        Map<String, Object> parmars = new HashMap<>();

        parmars.put("tenant", "1");//租户ID
        parmars.put("userToken", userBean.getUserToken());//用户token
        if (type == 1) {
            parmars.put("avatar", url);   //头像
        } else if (type == 2) {
            parmars.put("name", et_username.getText().toString().trim());   //用户名
        } else if (type == 3) {
            parmars.put("note", et_username.getText().toString().trim());   //个性签名
        }
        mRetrofit.postToXinge("https://iot.vendor.example/rest/hoteluser/update.htm", parmars, new BaseSubscriber() {
            @Override
            public void onError(ExceptionHandle.ResponeThrowable e) {
                Log.e("zt", "接口失败");
                ToastUtils.showShort(e.message);
            }

            @Override
            public void onSuccess(JSONObject jsonObject) throws JSONException {
                Log.e("zt", "修改个人信息==>" + jsonObject.toString());
                // Only code 0 updates local state, and it copies the value the server returns, not
                // the one sent. org.json's getString throws JSONException if that key is missing.
                // Any other code shows the server's msg.
                if (jsonObject.getInt("code") == 0) {

                    if (type == 1) {
                        userBean.setAvatar(jsonObject.getString("avatar"));
                    } else if (type == 2) {
                        userBean.setName(jsonObject.getString("name"));
                    }else if (type == 3) {
                        userBean.setNote(jsonObject.getString("note"));
                    }
                    // Saved before the views are refreshed, so the stored copy matches the screen.
                    // All three views are redrawn whatever the type.
                    UserBean.saveUserBean(userBean);
                    tvUsername.setText(userBean.getName());
                    tvAutograph.setText(userBean.getNote());
                    RequestOptions options = new RequestOptions().override(100, 100).error(R.drawable.user_photo);
                    Glide.with(MySettingActivity.this).load(userBean.getAvatar()).apply(options).into(ivHeadportrait);
                } else {
                    ToastUtils.showShort(jsonObject.getString("msg"));
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards every result so PhotoPopupManager can hand the picked image path to the
        // listener set in onClick.
        PhotoPopupManager.getInstance().onActivityResulted(this, requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
         users();
    }

}
