/*
 * Shows one family's name, location, room count and device count, all taken from the launching
 * Intent, and lets the user rename the family, change its location, open room management or delete
 * it. init reads the extras and the current user's token into fields, then initview binds the
 * views and click listeners. onClick sends each tapped row to a dialog or another screen. Renaming
 * and relocating both go through replacefamily, which posts an update with the family id and
 * either a new name or an address. Deleting posts to a delete endpoint and closes the screen on
 * success. The shared dialog field holds the most recently built dialog, and the callbacks dismiss
 * that one.
 */
package com.prinedex.intelligentdoorlock.module.equipment.activity;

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
import com.lljjcoder.style.citylist.bean.CityInfoBean;
import com.lljjcoder.style.citylist.utils.CityListLoader;
import com.prinedex.intelligentdoorlock.R;
import com.prinedex.intelligentdoorlock.base.BaseActivity;
import com.prinedex.intelligentdoorlock.bean.UserBean;
import com.prinedex.intelligentdoorlock.utils.retrofit.BaseSubscriber;
import com.prinedex.intelligentdoorlock.utils.retrofit.ExceptionHandle;
import com.prinedex.intelligentdoorlock.view.city.HotCity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFamilyActivity extends BaseActivity implements View.OnClickListener {

    private RelativeLayout rl_family_name;
    private TextView tv_family_name, tv_delete, tv_family_location, tv_room_management, tv_number_of_equipment;
    /**
     * Both dialog branches in onClick reassign builder, dialog and dialogview, so they describe
     * only the last dialog opened.
     */
    private AlertDialog.Builder builder;
    private AlertDialog dialog;
    private View dialogview;
    private RelativeLayout rl_room_management;
    private RelativeLayout rl_family_location;
    private String address;
    private EditText et_username;
    private Intent intent;
    private int id;
    private String token;
    private String name;
    private int deviceNum;
    private int roomNum;
    private UserBean userBean;
    private List<HotCity> hotCities;
    /**
     * Holds the city name picked in CityListSelectActivity until replacefamily(2) sends it; it
     * stays empty until a city comes back.
     */
    private String addressName = "";

    @Override
    protected void init(Bundle savedInstanceState) throws PackageManager.NameNotFoundException {
        // The user bean is kept so the delete dialog can compare the typed digits against the
        // stored phone number.
        userBean = UserBean.getUserBean();
        token = UserBean.getUserBean().getUserToken();
        name = getIntent().getStringExtra("name");
        // Missing extras fall back to -1, and that value is sent as the family id and shown as the
        // counts without any check.
        id = getIntent().getIntExtra("id", -1);
        roomNum = getIntent().getIntExtra("roomNum", -1);
        deviceNum = getIntent().getIntExtra("deviceNum", -1);
        address = getIntent().getStringExtra("address");
        Log.e("zt", "家庭名称==" + name + "家庭地址==" + address + "家庭id==" + id);
        initview();
    }


    private void initview() {
        rl_family_name = findViewById(R.id.rl_family_name);
        rl_family_location = findViewById(R.id.rl_family_location);
        rl_room_management = findViewById(R.id.rl_room_management);
        tv_family_name = findViewById(R.id.tv_family_name);
        tv_family_location = findViewById(R.id.tv_family_location);
        tv_room_management = findViewById(R.id.tv_room_management);
        tv_number_of_equipment = findViewById(R.id.tv_number_of_equipment);
        tv_delete = findViewById(R.id.tv_delete);

        rl_family_name.setOnClickListener(this);
        rl_family_location.setOnClickListener(this);
        rl_room_management.setOnClickListener(this);
        tv_delete.setOnClickListener(this);

        tv_family_name.setText(name);
        tv_family_location.setText(address);
        // The counts are shown exactly as received, so an absent extra appears as "-1个房间".
        tv_room_management.setText(roomNum + "个房间");
        tv_number_of_equipment.setText(deviceNum + "个设备");
    }

    @Override
    protected int getResourcesId() {
        return R.layout.activity_myfamily;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_family_name: {
                builder = new AlertDialog.Builder(MyFamilyActivity.this);
                dialogview = View.inflate(MyFamilyActivity.this, R.layout.dialog_change_username, null);
                builder.setView(dialogview);
                builder.setCancelable(true);
                //标题
                ImageView iv_delete = dialogview.findViewById(R.id.iv_delete);
                TextView tv_title = dialogview.findViewById(R.id.tv_title);
                TextView tv_confirm_modification = dialogview.findViewById(R.id.tv_confirm_modification);
                et_username = dialogview.findViewById(R.id.et_username);
                tv_title.setText(R.string.change_family_name);
                et_username.setHint(R.string.enter_new_familyname);
                iv_delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // This click can only happen after show(), so by then the dialog field
                        // already holds this rename dialog.
                        dialog.dismiss();
                    }
                });
                tv_confirm_modification.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // replacefamily reads et_username before the dialog is dismissed, and the
                        // request result arrives later through its callback.
                        replacefamily(1);
                        dialog.dismiss();
                    }
                });
                dialog = builder.create();
                // An empty BitmapDrawable replaces the window's default background, so only the
                // inflated layout draws anything.
                dialog.getWindow().setBackgroundDrawable(new BitmapDrawable());
                dialog.show();
                break;
            }
            case R.id.tv_delete: {
                builder = new AlertDialog.Builder(MyFamilyActivity.this);
                dialogview = View.inflate(MyFamilyActivity.this, R.layout.dialog_deleteroom, null);
                builder.setView(dialogview);
                builder.setCancelable(true);
                //标题
                EditText et_phone = dialogview.findViewById(R.id.et_phone);
                TextView tv_cancel = dialogview.findViewById(R.id.tv_cancel);
                TextView tv_confirm = dialogview.findViewById(R.id.tv_confirm);
                TextView tv_title = dialogview.findViewById(R.id.tv_title);
                TextView tv_title1 = dialogview.findViewById(R.id.tv_title1);
                TextView tv_title2 = dialogview.findViewById(R.id.tv_title2);
                tv_title.setText(R.string.delete_family);
                tv_title1.setText(R.string.made_delete_family1);
                tv_title2.setText(R.string.made_delete_family2);

                // 确认前需输入账号手机号的后四位
                View.OnClickListener onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switch (v.getId()) {

                            case R.id.tv_confirm:
                                // Blank input is rejected before the phone comparison.
                                if (TextUtils.isEmpty(et_phone.getText().toString().trim())) {
                                    ToastUtils.showShort("不能为空");
                                    return;
                                }
                                // The typed text must equal the last four characters of the stored
                                // phone. For an eleven-digit number, that is substring(7, 11). If
                                // the stored phone is empty or shorter than four characters, this
                                // check is skipped and any non-blank input passes.
                                if (!TextUtils.isEmpty(userBean.getPhone()) && userBean.getPhone().length() >= 4 &&
                                        !userBean.getPhone().substring(userBean.getPhone().length() - 4, userBean.getPhone().length()).
                                                equals(et_phone.getText().toString().trim())) {
                                    ToastUtils.showShort("号码错误");
                                    return;
                                }
                                // The dialog stays open while the request runs; deleteroom
                                // dismisses it only when the server reports success.
                                deleteroom();
                                break;
                            case R.id.tv_cancel:
                                dialog.dismiss();
                                break;
                        }
                    }
                };

                et_phone.setOnClickListener(onClickListener);
                tv_cancel.setOnClickListener(onClickListener);
                tv_confirm.setOnClickListener(onClickListener);

                dialog = builder.create();
                dialog.getWindow().setBackgroundDrawable(new BitmapDrawable());
                dialog.show();
                break;
            }
            case R.id.rl_family_location:

                // City data is loaded before the picker opens. Request code 50 is the code
                // onActivityResult matches to get the chosen city.
                CityListLoader.getInstance().loadCityData(MyFamilyActivity.this);
                Intent i = new Intent(MyFamilyActivity.this, CityListSelectActivity.class);
                startActivityForResult(i, 50);
                break;
            case R.id.rl_room_management:
                Intent intent = new Intent(MyFamilyActivity.this, RoomManagementActivity.class);
                // Room management receives only the family id.
                intent.putExtra("id", id);
                startActivity(intent);
                break;
        }
    }
    //修改家庭名称或地址
    private void replacefamily(int type) {
        // The location text is captured before onActivityResult overwrites it. Both failure paths
        // write this value back, so a rejected change restores the previous city.
        final String oldAddress = tv_family_location.getText().toString();// 修改失败时恢复
        Map<String, Object> params = new HashMap<>();
        params.put("tenant", "1");
        params.put("userToken", token);
        params.put("id", id);
        // Type 1 sends the name from the rename dialog. Any other type sends addressName. Only one
        // of name and address is included per request.
        if (type == 1) {
            params.put("name", et_username.getText().toString().trim());
        } else {
            params.put("address", addressName);
        }
        params.put("logo", "");
        // The post is asynchronous, and exactly one of onError or onSuccess updates the views
        // afterward.
        mRetrofit.postToXinge("https://iot.doorlock.example/rest/company/update.htm", params, new BaseSubscriber() {
            @Override
            public void onError(ExceptionHandle.ResponeThrowable throwable) {
                Log.e("zt", "接口失败");
                ToastUtils.showShort(throwable.message);
                tv_family_location.setText(oldAddress);
            }

            @Override
            public void onSuccess(JSONObject response) throws JSONException {
                Log.e("zt", "修改家庭信息==>" + response.toString());
                // On code 0 both labels are replaced with the name and address read from the top
                // level of the response. A response without those keys makes get throw
                // JSONException. Any other code shows the server's msg and restores the old
                // location.
                if (response.getInt("code") == 0) {
                    tv_family_name.setText(response.get("name").toString());
                    tv_family_location.setText(response.get("address").toString());
                } else {
                    ToastUtils.showShort(response.getString("msg"));
                    tv_family_location.setText(oldAddress);
                }

            }
        });

    }

    //删除家庭
    private void deleteroom() {
        Map<String, Object> params = new HashMap<>();
        params.put("tenant", "1");
        params.put("userToken", token);
        params.put("id", id);

        mRetrofit.postToXinge("https://iot.doorlock.example/rest/company/delete.htm", params, new BaseSubscriber() {
            @Override
            public void onError(ExceptionHandle.ResponeThrowable throwable) {
                Log.e("zt", "接口失败");
                ToastUtils.showShort(throwable.message);
            }

            @Override
            public void onSuccess(JSONObject response) throws JSONException {
                Log.e("zt", "删除家庭==>" + response.toString());
                // On success the delete dialog, which is still the one held in the field, is
                // dismissed before the activity finishes.
                if (response.getInt("code") == 0) {
                    ToastUtils.showShort("删除成功");
                    dialog.dismiss();
                    finish();
                } else {
                    ToastUtils.showShort(response.getString("msg"));
                }

            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from the city picker started with code 50 is handled here.
        if (requestCode == 50 && resultCode == RESULT_OK) {
            if (data == null) return;

            Bundle b = data.getExtras();
            CityInfoBean cityInfoBean = b.getParcelable("cityinfo");
            if (cityInfoBean == null) return;
            // addressName must be set before replacefamily(2), because that method reads it when
            // building the request.
            addressName = cityInfoBean.getName();
            replacefamily(2);
            Log.e("zt", cityInfoBean.getName());
            // The label changes at once, before the server answers. replacefamily has already
            // captured the previous text, so onError or a nonzero code puts it back. For example,
            // if the label shows Beijing and the user picks Shanghai, Shanghai appears immediately
            // and reverts to Beijing if the update fails.
            tv_family_location.setText(cityInfoBean.getName());
        }
        // For request code 101 with result code 102, this only logs the returned city extra.
        if (requestCode == 101 && resultCode == 102) {
            Log.e("zt", data.getStringExtra("city"));
        }
    }
}
