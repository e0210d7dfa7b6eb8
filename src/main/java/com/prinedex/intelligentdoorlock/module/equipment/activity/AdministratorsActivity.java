/*
 * Shows one room member's details, chosen by the integer id in the launching intent, and lets the
 * user change that member's role, check-in date or leave date, or delete them. Initialization
 * reads the current user's token, then getdata posts to the view endpoint and fills the screen.
 * Each edit goes through modifypeople, which posts one change and calls getdata again on success.
 * Role changes and deletion first ask for the last four digits of the current user's phone in a
 * dialog. The loaded authCode is kept in jurisdiction and decides which edits are offered; a
 * successful delete posts a refresh event and closes the screen.
 */
package com.prinedex.intelligentdoorlock.module.equipment.activity;

import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.bigkoo.pickerview.view.TimePickerView;
import com.blankj.utilcode.util.ToastUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.prinedex.intelligentdoorlock.R;
import com.prinedex.intelligentdoorlock.base.BaseActivity;
import com.prinedex.intelligentdoorlock.base.EventBusModel;
import com.prinedex.intelligentdoorlock.bean.PersonnelDetailsBean;
import com.prinedex.intelligentdoorlock.bean.UserBean;
import com.prinedex.intelligentdoorlock.utils.FastJsonTools;
import com.prinedex.intelligentdoorlock.utils.retrofit.BaseSubscriber;
import com.prinedex.intelligentdoorlock.utils.retrofit.ExceptionHandle;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class AdministratorsActivity extends BaseActivity implements View.OnClickListener {

    private ImageView iv_userphoto;
    private TextView tv_username,tv_autograph,tv_check_time,tv_end_time,identity,tv_identity,tv_cancel,tv_confirm,delete;
    private RelativeLayout rl_checktime,rl_endtime;
    private TimePickerView pvTime;
    private Window win;
    private UserBean userBean;
    /**
     * checktime and endtime stay empty until a date is picked; each holds the last picked value,
     * formatted by time as year-MM-dd, and modifypeople reads it.
     */
    private String token,checktime="",endtime="";
    /**
     * Starts at 2, so until getdata succeeds the role and date rows ignore taps. getdata
     * overwrites it with the loaded authCode, and a value outside 0–2 leaves the role labels
     * unchanged but still unlocks those rows.
     */
    private int jurisdiction=2;//2房东，0租户，1管理者
    /**
     * The dialog fields below are rebuilt each time the role or delete dialog opens, so the
     * confirm handlers always act on the most recently created dialog.
     */
    private AlertDialog dialog;
    private AlertDialog.Builder builder;
    private View dialogview;
    private EditText et_phone;
    /**
     * Member id from the intent extra "id"; it is -1 when the extra is absent and is still sent as
     * "-1" in every request.
     */
    private int id;
    private View.OnClickListener listener;


    @Override
    protected int getResourcesId() {

        return R.layout.activity_administrators;
    }

    @Override
    protected void init(Bundle savedInstanceState) throws PackageManager.NameNotFoundException {
        // The token is read once here and reused by every request in this class.
        userBean = UserBean.getUserBean();
        token=UserBean.getUserBean().getUserToken();
        id=getIntent().getIntExtra("id",-1);
        // Views must be bound before getdata runs, because its success callback writes into them.
        initview();
        getdata();


    }
    //查询人员详情
    private void getdata() {
        // Every request here sends the same tenant, userToken and id fields; only the endpoint and
        // any extra fields differ.
        Map<String, String> map = new HashMap<>();
        map.put("tenant", "1");
        map.put("userToken", token);
        map.put("id", id+"");
        mRetrofit.postToXinge("https://iot.lockservice.example/rest/roommanager/view.htm", map, new BaseSubscriber() {
            @Override
            public void onError(ExceptionHandle.ResponeThrowable throwable) {

                Log.e("zt", "接口失败");
            }

            @Override
            public void onSuccess(JSONObject jsonObject) throws JSONException {

                Log.e("zt", "人员详情==>" + jsonObject.toString());

                // The screen is filled only when the response parses into a bean and its code
                // field is 0; any other response, or a failed call, only logs and leaves the views
                // as they were.
                PersonnelDetailsBean personnelDetailsBean = FastJsonTools.getBean(jsonObject.toString(), PersonnelDetailsBean.class);
                if (personnelDetailsBean != null) {
                    if (jsonObject.getInt("code") == 0) {
                        tv_username.setText(personnelDetailsBean.getName());
                        tv_autograph.setText(personnelDetailsBean.getNote());
                        tv_check_time.setText(personnelDetailsBean.getBeginDate());
                        // The loaded role replaces the field, which drives the onClick guards and
                        // what modifypeople(1) switches the role to.
                        jurisdiction=personnelDetailsBean.getAuthCode();
                        switch (jurisdiction){
                            case 0:
                                tv_identity.setText("租户");
                                identity.setText("租户");
                                break;
                            case 1:
                                tv_identity.setText("管理员");
                                identity.setText("管理员");
                                break;
                            case 2:
                                tv_identity.setText("房东");
                                identity.setText("房东");
                                // A landlord entry cannot be deleted from here, so the delete
                                // button is hidden; the other cases never set it visible again.
                                delete.setVisibility(View.GONE);
                                break;
                        }
                        tv_end_time.setText(personnelDetailsBean.getEndDate());
                        // The avatar is loaded at 100x100, and the default user photo is shown if
                        // loading fails.
                        RequestOptions options = new RequestOptions()
                                .override(100, 100)
                                .error(R.drawable.user_photo);
                        Glide.with(AdministratorsActivity.this).load(personnelDetailsBean.getAvatar()).apply(options).into(iv_userphoto);
                    }
                }

            }
        });
    }

    private void initview() {
        iv_userphoto = findViewById(R.id.iv_userphoto);
        tv_username = findViewById(R.id.tv_username);
        tv_autograph = findViewById(R.id.tv_autograph);
        tv_check_time = findViewById(R.id.tv_check_time);
        tv_end_time =  findViewById(R.id.tv_end_time);
        identity=findViewById(R.id.identity);
        tv_identity=findViewById(R.id.tv_identity);
        rl_checktime=findViewById(R.id.rl_checktime);
        rl_endtime=findViewById(R.id.rl_endtime);
        delete=findViewById(R.id.delete);


        identity.setOnClickListener(this);
        delete.setOnClickListener(this);
        rl_checktime.setOnClickListener(this);
        rl_endtime.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.identity:
                // Landlords (2) get no dialog; for other roles the dialog confirms the current
                // user's phone before the role is toggled.
                if(jurisdiction!=2) {//非房东才允许变更
                    builder = new AlertDialog.Builder(this);
                    dialogview = View.inflate(this, R.layout.dialog_delete_this_person, null);
                    builder.setView(dialogview);
                    builder.setCancelable(true);

                    et_phone = dialogview.findViewById(R.id.et_phone);
                    tv_cancel = dialogview.findViewById(R.id.tv_cancel);
                    tv_confirm = dialogview.findViewById(R.id.tv_confirm);
                    listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            switch (view.getId()) {
                                case R.id.tv_cancel:
                                    dialog.dismiss();
                                    break;
                                case R.id.tv_confirm:
                                    // Input is trimmed first, so blank input only shows a toast
                                    // and the dialog stays open.
                                    if (TextUtils.isEmpty(et_phone.getText().toString().trim())) {
                                        ToastUtils.showShort("不能为空");
                                    } else {
                                        // 只有本人手机号存在且不少于4位时才校验后四位
                                        if (!TextUtils.isEmpty(userBean.getPhone()) && userBean.getPhone().length() >= 4
                                                && !userBean.getPhone().substring(userBean.getPhone().length() - 4, userBean.getPhone().length()).equals(et_phone.getText().toString().trim())) {
                                            // With a stored phone ending in 5678, only the input
                                            // 5678 passes. When the stored phone is empty or
                                            // shorter than four characters, the check is skipped
                                            // and any non-empty input is accepted.
                                            ToastUtils.showShort("号码错误");
                                        } else {
                                            // The dialog closes at once, before the update request
                                            // returns.
                                            modifypeople(1,jurisdiction);
                                            dialog.dismiss();
                                        }
                                    }
                                    break;
                            }

                        }
                    };
                    // The phone field's id matches no case in the listener, so tapping it only
                    // focuses the field.
                    et_phone.setOnClickListener(listener);
                    tv_cancel.setOnClickListener(listener);
                    tv_confirm.setOnClickListener(listener);
                    dialog = builder.create();

                    // A BitmapDrawable with no bitmap draws nothing, so only the inflated layout
                    // shows as the dialog's background.
                    dialog.getWindow().setBackgroundDrawable(new BitmapDrawable());
                    dialog.show();
                }
                break;
            // Unlike the role and date rows, this case has no jurisdiction check; landlords are
            // kept out only because the button is hidden once details load. It reuses the same
            // dialog layout and phone check.
            case R.id.delete://删除
                builder = new AlertDialog.Builder(this);
                dialogview = View.inflate(this, R.layout.dialog_delete_this_person, null);
                builder.setView(dialogview);
                builder.setCancelable(true);

                et_phone = dialogview.findViewById(R.id.et_phone);
                tv_cancel = dialogview.findViewById(R.id.tv_cancel);
                tv_confirm = dialogview.findViewById(R.id.tv_confirm);
                listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        switch (view.getId()) {
                            case R.id.tv_cancel:
                                dialog.dismiss();
                                break;
                            case R.id.tv_confirm:
                                if (TextUtils.isEmpty(et_phone.getText().toString().trim())) {
                                    ToastUtils.showShort("不能为空");
                                } else {
                                    // 只有本人手机号存在且不少于4位时才校验后四位
                                    if (!TextUtils.isEmpty(userBean.getPhone()) && userBean.getPhone().length() >= 4
                                            && !userBean.getPhone().substring(userBean.getPhone().length() - 4, userBean.getPhone().length()).equals(et_phone.getText().toString().trim())) {
                                        ToastUtils.showShort("号码错误");
                                    } else {
                                        // The dialog stays open here; deletepeople dismisses it
                                        // only when the server reports success.
                                        deletepeople();
                                    }
                                }
                                break;
                        }

                    }
                };
                et_phone.setOnClickListener(listener);
                tv_cancel.setOnClickListener(listener);
                tv_confirm.setOnClickListener(listener);
                dialog = builder.create();

                dialog.getWindow().setBackgroundDrawable(new BitmapDrawable());
                dialog.show();
                break;
            case R.id.rl_checktime:
                // For a landlord the guard fails, no break is reached and control falls into the
                // rl_endtime case, whose identical guard also fails, so the tap does nothing.
                if(jurisdiction!=2) {//非房东才允许变更
                    time(1);
                    break;
                }
            case R.id.rl_endtime:
                if(jurisdiction!=2) {//非房东才允许变更
                    time(2);
                    break;
                }
        }


    }
    /**
     * type 1 picks the check-in date and type 2 the leave date; a new picker is built on every
     * call.
     */
    private void time(final int type) {
        //时间选择器，选择上传值
        pvTime = new TimePickerBuilder(AdministratorsActivity.this, new OnTimeSelectListener() {

            @Override
            public void onTimeSelect(Date date, View v) {//选中事件回调
                Log.e("日期选择器", date + "");
                // getDay is the weekday, while getDate, used below, is the day of the month; these
                // logs do not affect the result.
                Log.e("日期选择器", ((date.getYear() + 1900) + "-" + (date.getMonth() + 1) + "-" + date.getDay() + "-" + date.getDate() + "-" + date.getTime()) + "");

                // getMonth is zero-based, so indexes 0–8 are months 1–9 and get a leading zero.
                // Month index 2 with day 5 gives the year plus "-03-05", and month index 10 with
                // day 21 gives the year plus "-11-21". getYear counts from 1900, hence the added
                // 1900.
                if ((date.getMonth() == 0) || (date.getMonth() == 1) || (date.getMonth() == 2) || (date.getMonth() == 3) || (date.getMonth() == 4) || (date.getMonth() == 5) || (date.getMonth() == 6) || (date.getMonth() == 7) || (date.getMonth() == 8)) {
                    if (type == 1) {
                        // The value is stored before modifypeople reads it as beginDate.
                        checktime = (date.getYear() + 1900) + "-0" + (date.getMonth() + 1) + "-" + (date.getDate() < 10 ? "0" : "") + date.getDate();
                        //修改入住时间
                        modifypeople(2,jurisdiction);
                    } else {
                        // Stored in endtime so that modifypeople(3) sends it as endDate.
                        endtime = (date.getYear() + 1900) + "-0" + (date.getMonth() + 1) + "-" + (date.getDate() < 10 ? "0" : "") + date.getDate();
                        //修改离开时间
                        modifypeople(3,jurisdiction);
                    }

                } else {
                    if (type == 1) {
                        checktime = (date.getYear() + 1900) + "-" + (date.getMonth() + 1) + "-" + (date.getDate() < 10 ? "0" : "") + date.getDate();
                        //修改入住时间
                        modifypeople(2,jurisdiction);
                    } else {
                        endtime = (date.getYear() + 1900) + "-" + (date.getMonth() + 1) + "-" + (date.getDate() < 10 ? "0" : "") + date.getDate();
                        //修改离开时间
                        modifypeople(3,jurisdiction);
                    }

                }


            }
        }).setType(new boolean[]{true, true, true, false, false, false})// 只显示年月日
                .setCancelText("取消")//取消按钮文字
                .setSubmitText("确定")//确认按钮文字
                .setTitleSize(20)//标题文字大小
                .setTitleText("日期")//标题文字
                .setOutSideCancelable(false)//点击屏幕，点在控件外部范围时，是否取消显示
                .isCyclic(false)//是否循环滚动
                .setTitleColor(Color.WHITE)//标题文字颜色
                .setSubmitColor(Color.BLACK)//确定按钮文字颜色
                .setCancelColor(Color.BLACK)//取消按钮文字颜色
                .setTitleBgColor(0xFFFFFFFF)//标题背景颜色
                .setBgColor(0xFFFFFFFF)//滚轮背景颜色
                .setLabel("年", "月", "日", "时", "分", "秒")//默认设置为年月日时分秒
                .isCenterLabel(false) //是否只显示中间选中项的label文字，false则每项item全部都带有label。
                .isDialog(false)
                .build();
        pvTime.show();
    }
    //修改人员信息
    private void modifypeople(final int code,final int jurisdiction) {


        // A raw Map is used because managerType is an Integer while the other values are strings.
        // The jurisdiction parameter shadows the field, but every caller passes the field's
        // current value.
        Map map = new HashMap<>();
        map.put("tenant", "1");
        map.put("userToken", token);
        map.put("id", id+"");
        // code 1 toggles the role, 2 sends the check-in date and 3 the leave date; each request
        // carries only one change.
        switch (code) {
            case 1:
                // A manager (1) becomes a tenant (0); any other role becomes a manager (1).
                if(jurisdiction==1) {
                    map.put("managerType", 0);//租户
                }else{
                    map.put("managerType", 1);//管理员
                }
                break;
            case 2:
                map.put("beginDate", checktime);
                break;
            case 3:
                map.put("endDate", endtime);
                break;

        }

        mRetrofit.postToXinge("https://iot.lockservice.example/rest/roommanager/update.htm", map, new BaseSubscriber() {
            @Override
            public void onError(ExceptionHandle.ResponeThrowable throwable) {

                Log.e("zt", "接口失败");
                // The error message is shown to the user here, whereas failures in getdata are
                // only logged.
                ToastUtils.showShort(throwable.message);
            }

            @Override
            public void onSuccess(JSONObject jsonObject) throws JSONException {

                Log.e("zt", "人员修改==>" + jsonObject.toString());
                PersonnelDetailsBean personnelDetailsBean = FastJsonTools.getBean(jsonObject.toString(), PersonnelDetailsBean.class);
                // As in getdata, a response that does not parse into a bean shows no message at
                // all.
                if (personnelDetailsBean != null) {
                    if (jsonObject.getInt("code") == 0) {
                        ToastUtils.showShort("已修改");
                        // Details are reloaded so the labels, the dates and jurisdiction reflect
                        // the saved change.
                        getdata();
                    } else {
                        ToastUtils.showShort(jsonObject.getString("msg"));
                    }
                }

            }
        });


    }
    //删除人员
    private void deletepeople() {


        Map<String, String> map = new HashMap<>();
        map.put("tenant", "1");
        map.put("userToken", token);
        map.put("id", id+"");

        mRetrofit.postToXinge("https://iot.lockservice.example/rest/roommanager/delete.htm", map, new BaseSubscriber() {
            @Override
            public void onError(ExceptionHandle.ResponeThrowable throwable) {

                Log.e("zt", "接口失败");
                ToastUtils.showShort(throwable.message);
            }

            @Override
            public void onSuccess(JSONObject jsonObject) throws JSONException {

                Log.e("zt", "人员删除==>" + jsonObject.toString());
                PersonnelDetailsBean personnelDetailsBean = FastJsonTools.getBean(jsonObject.toString(), PersonnelDetailsBean.class);
                if (personnelDetailsBean != null) {
                    if (jsonObject.getInt("code") == 0) {
                        ToastUtils.showShort("已删除");
                        // Closes the confirmation dialog that stayed open while the request ran.
                        dialog.dismiss();
                        // A needRefresh event with message "1" is posted on the default EventBus
                        // for any subscriber of EventBusModel, and only then does the screen
                        // finish.
                        EventBusModel eventBusModel = new EventBusModel();
                        eventBusModel.setType("needRefresh");
                        eventBusModel.setMessage("1");
                        EventBus.getDefault().post(eventBusModel);
                        finish();
                    } else {
                        ToastUtils.showShort(jsonObject.getString("msg"));
                    }
                }

            }
        });


    }


}
