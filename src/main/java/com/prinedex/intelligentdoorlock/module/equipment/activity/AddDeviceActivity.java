/*
 * Lets the user bind a lock to a room by typing its identifier or by scanning a QR code whose
 * decoded text fills the input field. The room id and the user token are read once in init.
 * Tapping the add button posts them with the trimmed field text to the server. A response code of
 * 0 closes the screen; any other code keeps it open.
 */
package com.prinedex.intelligentdoorlock.module.equipment.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.blankj.utilcode.util.ToastUtils;
import com.prinedex.intelligentdoorlock.R;
import com.prinedex.intelligentdoorlock.base.BaseActivity;
import com.prinedex.intelligentdoorlock.bean.UserBean;
import com.prinedex.intelligentdoorlock.utils.retrofit.BaseSubscriber;
import com.prinedex.intelligentdoorlock.utils.retrofit.ExceptionHandle;
import com.prinedex.intelligentdoorlock.view.ScanQRcodeActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 添加设备
 */

public class AddDeviceActivity extends BaseActivity implements View.OnClickListener {

    private ImageView scancode;
    private EditText et_add;
    private TextView tv_add;
    private Intent intent;
    private String content;
    private String token;
    /**
     * Room that the device is attached to. It is -1 when the launching intent has no roomId extra,
     * and that value is still sent.
     */
    private int roomId;

    @Override
    protected int getResourcesId() {
        return R.layout.activity_adddevice;
    }

    @Override
    protected void init(Bundle savedInstanceState) throws PackageManager.NameNotFoundException {
        token = UserBean.getUserBean().getUserToken();
        roomId = getIntent().getIntExtra("roomId", -1);
        initview();
    }

    private void initview() {
        scancode = findViewById(R.id.scancode);
        et_add = findViewById(R.id.et_add);
        tv_add = findViewById(R.id.tv_add);

        scancode.setOnClickListener(this);
        tv_add.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.scancode://扫二维码添加设备
                intent = new Intent(AddDeviceActivity.this, ScanQRcodeActivity.class);
                // Request code 1 is not checked on return; onActivityResult handles any result
                // that carries data.
                startActivityForResult(intent, 1);
                break;
            case R.id.tv_add://主动添加
                add();
                break;
        }
    }

    /**
     * Builds the form with id as the room number in string form and uuid as the field text with
     * surrounding spaces removed; an empty field is still sent.
     */
    private void add() {
        Map<String, Object> map = new HashMap<>();
        map.put("tenant", "1");
        map.put("userToken", token);
        map.put("id", roomId + "");
        map.put("uuid", et_add.getText().toString().trim());
        mRetrofit.postToXinge("https://api.doorlock.example/rest/room/createSimple.htm", map, new BaseSubscriber() {

            @Override
            public void onError(ExceptionHandle.ResponeThrowable throwable) {
                Log.e("zt", "接口失败");
                ToastUtils.showShort(throwable.message);
            }

            @Override
            public void onSuccess(JSONObject result) throws JSONException {
                Log.e("zt", "添加设备==>" + result.toString());
                // Any code other than 0 shows the server's msg text and leaves the screen open for
                // another try.
                if (result.getInt("code") == 0) {
                    finish();
                    ToastUtils.showShort("添加成功");
                } else {
                    ToastUtils.showShort(result.getString("msg"));

                }
            }
        });


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null) {
            content = data.getStringExtra("content");
            // Keeps only the text after the first slash and removes every later slash, e.g.
            // "x/AB/CD" becomes "ABCD". With no slash, indexOf gives -1, so the whole string is
            // kept.
            et_add.setText(content.substring(content.indexOf("/") + 1).replace("/", ""));
            Log.e("zt", "content==>" + content);
        }
    }
}
