/*
 * Shows one room of a family. It reads familyId, roomId and a background image URL from the
 * launching intent, fetches the room from the room view endpoint and lists the room's devices in a
 * two-column grid. A menu icon opens a details dialog at the bottom of the screen, and its rows
 * open further dialogs to rename the room, manage members or delete the room after the user types
 * the last four digits of their phone. The fetched MyRoomBean, the device and member lists and the
 * dialog fields are shared by these handlers, and the menu does nothing until the first fetch has
 * stored the bean. A "needRefresh" EventBus event fetches the room again and updates the grid,
 * plus the member list and member count if those dialogs have been built.
 */
package com.prinedex.intelligentdoorlock.module.equipment.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.ToastUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.prinedex.intelligentdoorlock.R;
import com.prinedex.intelligentdoorlock.base.BaseActivity;
import com.prinedex.intelligentdoorlock.base.EventBusModel;
import com.prinedex.intelligentdoorlock.bean.ModifyRoomInformationBean;
import com.prinedex.intelligentdoorlock.bean.MyRoomBean;
import com.prinedex.intelligentdoorlock.bean.UserBean;
import com.prinedex.intelligentdoorlock.module.equipment.MyHomeActivity;
import com.prinedex.intelligentdoorlock.module.equipment.adapter.MyRoomAdapter;
import com.prinedex.intelligentdoorlock.module.equipment.adapter.PersonnelManagementAdapter;
import com.prinedex.intelligentdoorlock.utils.FastJsonTools;
import com.prinedex.intelligentdoorlock.utils.retrofit.BaseSubscriber;
import com.prinedex.intelligentdoorlock.utils.retrofit.ExceptionHandle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles clicks only for the menu icon and the add-device text on its own layout; every dialog
 * button gets its own anonymous listener instead.
 */
public class MyRoomActivity extends BaseActivity implements View.OnClickListener {

    private ImageView iv_menu;
    private RecyclerView rcView;
    private TextView tv_add_device;
    private TextView tv_name;
    /**
     * Reused for each navigation; each handler overwrites it before starting the next activity.
     */
    private Intent intent;
    private MyRoomAdapter adapter;
    private View dialogview;
    /**
     * Replaced by the bean's list on every successful fetch; the grid's item click indexes into
     * it, so it must stay the same list the adapter was given.
     */
    private ArrayList<MyRoomBean.DevicesBean> deviceslist = new ArrayList<>();
    /**
     * Replaced on every fetch; the personnel dialog shows it and its item click reads members from
     * it by position.
     */
    private ArrayList<MyRoomBean.MembersBean> memberslist = new ArrayList<>();
    /**
     * Always points to the most recently created dialog, so dismiss calls in the rename, members
     * and delete handlers act on whichever of those was opened last.
     */
    private AlertDialog dialog;
    //房间详情对话框（dialog 会指向其上打开的其他对话框）
    private AlertDialog detailsDialog;
    private AlertDialog.Builder builder;
    private Window win;
    private PersonnelManagementAdapter personAdapter;
    /**
     * tv_personnel, tv_roomname and tv_room_name belong to the details dialog: they stay null
     * until the menu is first opened and are then written by the refresh and rename callbacks.
     */
    private TextView tv_personnel;
    private TextView tv_roomname;
    private TextView tv_room_name;
    private EditText et_username;
    private UserBean userBean;
    private String token;
    /**
     * Null until the first fetch succeeds; the menu click and the add-member permission check both
     * read it.
     */
    private MyRoomBean bean;
    private String name;
    private String id;
    private String phone;
    private String bg_url;
    private View ll_content;
    /**
     * Both ids are -1 when the intent lacks the extra, and roomId is then sent to the server as
     * "-1".
     */
    private int familyId;
    private int roomId;

    @Override
    protected int getResourcesId() {
        return R.layout.activity_myroom;
    }

    @Override
    protected void init(Bundle savedInstanceState) throws PackageManager.NameNotFoundException {
        // The stored phone number is what the delete-room confirmation checks against.
        userBean = UserBean.getUserBean();
        token = UserBean.getUserBean().getUserToken();
        //接受传递的数据
        familyId =getIntent().getIntExtra("familyId",-1);
        Log.e("zt","MyRoomActivity--jieshou---familyId=="+familyId);
        roomId = getIntent().getIntExtra("roomId",-1);
        // May be null or empty, in which case initview leaves the layout's own background.
        bg_url = getIntent().getStringExtra("bg_url");
        // initview must run before getData so the adapter and tv_name exist by the time the
        // response callback uses them.
        initview();
        getData();
        // The subscriber method is the getData(EventBusModel) overload below; onDestroy removes
        // this registration.
        EventBus.getDefault().register(this);//订阅
    }

    /**
     * Posts tenant, user token and room id to the room view endpoint; on success it replaces the
     * bean and both lists and refreshes the room title and the grid.
     */
    private void getData() {
        Map<String, Object> map = new HashMap<>();
        map.put("tenant", "1");
        map.put("userToken", token);
        map.put("id", roomId + "");
        mRetrofit.postToXinge("https://api.lockvendor.example/rest/room/view.htm", map, new BaseSubscriber() {
            @Override
            public void onError(ExceptionHandle.ResponeThrowable e) {
                Log.e("zt", "接口失败");
                ToastUtils.showShort(e.message);
            }

            @Override
            public void onSuccess(JSONObject result) throws JSONException {
                Log.e("zt", "获取房间信息==>" + result.toString());
                //解析数据
                bean = FastJsonTools.getBean(result.toString(), MyRoomBean.class);
                if (bean != null) {
                    // The cast succeeds only when the parser returns an ArrayList; any other List
                    // implementation would throw ClassCastException here.
                    deviceslist = (ArrayList<MyRoomBean.DevicesBean>) bean.getDevices();
                    if (memberslist.size() != 0) {
                        memberslist.clear();
                    }
                    memberslist = (ArrayList<MyRoomBean.MembersBean>) bean.getMembers();
                    tv_name.setText(bean.getName());
                    // Gives the adapter the same list object the item click reads, so a tapped
                    // position maps to the matching device.
                    adapter.setNewData(deviceslist);
                }
            }
        });

    }

    private void initview() {
        iv_menu = findViewById(R.id.iv_menu);
        rcView = findViewById(R.id.rcView);
        tv_add_device = findViewById(R.id.tv_add_device);
        tv_name = findViewById(R.id.tv_name);
        ll_content = findViewById(R.id.ll_content);
        //设置背景图片
        if (!TextUtils.isEmpty(bg_url)){
            Glide.with(MyRoomActivity.this)
                    .load(bg_url)
                    .into(new SimpleTarget<Drawable>() {
                        @Override
                        public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                            ll_content.setBackground(resource);
                        }
                    });
        }


        iv_menu.setOnClickListener(this);
        tv_add_device.setOnClickListener(this);

        // Two columns, so devices fill rows left to right: with five devices the fifth one sits
        // alone in the third row.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 2, GridLayoutManager.VERTICAL, false);
        gridLayoutManager.setAutoMeasureEnabled(true);

        adapter = new MyRoomAdapter();
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setAutoMeasureEnabled(true);
        // This linear manager is replaced at the second setLayoutManager call below, so the grid
        // is what finally lays out the items.
        rcView.setLayoutManager(linearLayoutManager);
        // With nested scrolling off, the list does not run its own nested-scroll handling.
        rcView.setNestedScrollingEnabled(false);
        rcView.setAdapter(adapter);
        rcView.setLayoutManager(gridLayoutManager);
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // Device type, id and room name go as strings and roomId as a string too, so
                // MyHomeActivity must read them with getStringExtra; familyId and the position go
                // as ints.
                intent = new Intent(MyRoomActivity.this, MyHomeActivity.class);
                intent.putExtra("familyId", familyId);
                intent.putExtra("type", deviceslist.get(position).getType() + "");
                intent.putExtra("id", deviceslist.get(position).getId() + "");
                intent.putExtra("name", deviceslist.get(position).getRoomName() + "");
                intent.putExtra("equipmentpos", position);
                intent.putExtra("roomId",roomId+"");
                intent.putExtra("bg_url",deviceslist.get(position).getRoomLogo());
                startActivity(intent);
            }
        });
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_menu:
                // Until a fetch succeeds there is nothing to show, so the click is ignored instead
                // of failing on bean.
                if (bean == null) {
                    //房间信息尚未加载
                    break;
                }
                builder = new AlertDialog.Builder(this);
                dialogview = View.inflate(this, R.layout.dialog_room_details, null);
                builder.setView(dialogview);
                builder.setCancelable(true);
                RelativeLayout rl_room_name = dialogview.findViewById(R.id.rl_room_name);
                RelativeLayout rl_personnel = dialogview.findViewById(R.id.rl_personnel);
                tv_room_name = dialogview.findViewById(R.id.tv_room_name);
                tv_roomname = dialogview.findViewById(R.id.tv_roomname);
                TextView tv_equipment = dialogview.findViewById(R.id.tv_equipment);
                tv_personnel = dialogview.findViewById(R.id.tv_personnel);
                TextView tv_back = dialogview.findViewById(R.id.tv_back);
                TextView tv_delete_room = dialogview.findViewById(R.id.tv_delete_room);
                // Both the header and the room-name row show the current name; the rename callback
                // later updates both.
                tv_room_name.setText(bean.getName());
                tv_roomname.setText(bean.getName());
                //设备数目
                tv_equipment.setText(bean.getDevices().size() + "个");
                tv_personnel.setText(bean.getMembers().size() + "个人");
                View.OnClickListener onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switch (v.getId()) {
                            case R.id.rl_room_name:
                                //房间名称
                                roomname();
                                break;
                            case R.id.rl_personnel:
                                //人员管理
                                personnel();
                                break;
                            case R.id.tv_back:
                                // Uses detailsDialog because dialog may by now point at a child
                                // dialog opened from this one.
                                detailsDialog.dismiss();
                                break;
                            case R.id.tv_delete_room:
                                deleteroom();
                                break;
                        }
                    }
                };
                rl_room_name.setOnClickListener(onClickListener);
                rl_personnel.setOnClickListener(onClickListener);
                tv_back.setOnClickListener(onClickListener);
                tv_delete_room.setOnClickListener(onClickListener);
                dialog = builder.create();
                // Kept separately so the back button can still close this dialog after dialog is
                // reassigned.
                detailsDialog = dialog;
                win = dialog.getWindow();
                // Zero decor padding plus MATCH_PARENT width lets the sheet span the full screen
                // width.
                win.getDecorView().setPadding(0, 0, 0, 0);
                WindowManager.LayoutParams attributes1 = win.getAttributes();
                attributes1.width = ViewGroup.LayoutParams.MATCH_PARENT;
                attributes1.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                win.setAttributes(attributes1);
                // A BitmapDrawable with no bitmap draws nothing, so only the inflated layout's own
                // background shows.
                dialog.getWindow().setBackgroundDrawable(new BitmapDrawable());
                //设置对话框在窗口底部
                dialog.getWindow().setGravity(Gravity.BOTTOM);
                // Applied again after the gravity change so width and height stay as set above.
                dialog.getWindow().setAttributes(attributes1);
                dialog.show();
                break;
            case R.id.tv_add_device:
                // roomId goes as an int here, unlike the string sent to MyHomeActivity, so
                // AddDeviceActivity must read it with getIntExtra.
                intent = new Intent(MyRoomActivity.this, AddDeviceActivity.class);
                intent.putExtra("roomId",roomId);
                startActivity(intent);
                break;
        }
    }

    /**
     * Builds the confirmation dialog; the room is deleted only after the typed text passes the
     * checks in the confirm handler.
     */
    private void deleteroom() {
        builder = new AlertDialog.Builder(this);
        dialogview = View.inflate(this, R.layout.dialog_deleteroom, null);
        builder.setView(dialogview);
        builder.setCancelable(true);
        EditText et_phone = dialogview.findViewById(R.id.et_phone);
        TextView tv_cancel = dialogview.findViewById(R.id.tv_cancel);
        TextView tv_confirm = dialogview.findViewById(R.id.tv_confirm);
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.tv_cancel:
                        dialog.dismiss();
                        break;
                    case R.id.tv_confirm:
                        // Checks run in order: empty input is rejected first; then, only if the
                        // stored phone has at least four characters, the input must equal its last
                        // four, e.g. stored "12345678901" needs "8901". A stored phone that is
                        // empty or shorter skips the match and goes straight to deletion.
                        if (TextUtils.isEmpty(et_phone.getText().toString().trim())) {
                            ToastUtils.showShort("不能为空");
                        } else if (!TextUtils.isEmpty(userBean.getPhone())
                                && userBean.getPhone().length() >= 4
                                && !userBean.getPhone().substring(userBean.getPhone().length() - 4, userBean.getPhone().length()).equals(et_phone.getText().toString().trim())) {
                            // 需输入手机号后四位确认
                            ToastUtils.showShort("号码错误");
                        } else {
                            // Same tenant, token and room id as the view request, sent to the
                            // delete endpoint.
                            Map<String, Object> map = new HashMap<>();
                            map.put("tenant", "1");
                            map.put("userToken", token);
                            map.put("id", roomId + "");
                            mRetrofit.postToXinge("https://api.lockvendor.example/rest/room/delete.htm", map, new BaseSubscriber() {
                                @Override
                                public void onError(ExceptionHandle.ResponeThrowable e) {
                                    Log.e("zt", "接口失败");
                                    ToastUtils.showShort(e.message);
                                }

                                @Override
                                public void onSuccess(JSONObject result) throws JSONException {
                                    Log.e("zt", "删除房间==>" + result.toString());
                                    int code = result.getInt("code");
                                    // Code 0 means success: the delete dialog closes and the
                                    // activity finishes, returning to the previous screen.
                                    if (code == 0) {
                                        ToastUtils.showShort("删除成功");
                                        dialog.dismiss();
                                        finish();
                                    } else {
                                        // Any other code shows the server's msg text and keeps the
                                        // dialog open for another try.
                                        ToastUtils.showShort(result.getString("msg"));
                                    }
                                }
                            });
                        }
                        break;
                }
            }
        };
        // The phone field's clicks reach this listener but match no case, so they do nothing.
        et_phone.setOnClickListener(onClickListener);
        tv_cancel.setOnClickListener(onClickListener);
        tv_confirm.setOnClickListener(onClickListener);
        dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new BitmapDrawable());
        dialog.show();

    }

    /**
     * Runs on the main thread, so it may touch views directly; events of any type other than
     * "needRefresh" are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getData(EventBusModel eventBusModel) {
        if (eventBusModel != null) {
            if (eventBusModel.getType().equals("needRefresh")) {
                Map<String, Object> map = new HashMap<>();
                map.put("tenant", "1");
                map.put("userToken", token);
                map.put("id", roomId + "");
                // Same request as getData(), but on success it also refreshes the members dialog
                // and the details count when those exist.
                mRetrofit.postToXinge("https://api.lockvendor.example/rest/room/view.htm", map, new BaseSubscriber() {
                    @Override
                    public void onError(ExceptionHandle.ResponeThrowable e) {
                        Log.e("zt", "接口失败");
                        ToastUtils.showShort(e.message);
                    }

                    @Override
                    public void onSuccess(JSONObject result) throws JSONException {
                        Log.e("zt", "获取房间信息=22=>" + result.toString());
                        //解析数据
                        bean = FastJsonTools.getBean(result.toString(), MyRoomBean.class);
                        if (bean != null) {
                            deviceslist = (ArrayList<MyRoomBean.DevicesBean>) bean.getDevices();
                            if (memberslist.size() != 0) {
                                memberslist.clear();
                            }
                            memberslist = (ArrayList<MyRoomBean.MembersBean>) bean.getMembers();
                            tv_name.setText(bean.getName());
                            adapter.setNewData(deviceslist);
                            // personAdapter is non-null only once the members dialog has been
                            // opened, and it then points to the adapter of the latest opening.
                            if (personAdapter != null) {
                                personAdapter.setNewData(memberslist);
                            }
                            // Set only after the details dialog has been built, so the count
                            // updates in that dialog if it is still showing.
                            if (tv_personnel != null) {
                                tv_personnel.setText(bean.getMembers().size()+"个人");
                            }
                        }
                    }
                });

            }
        }
    }

    /**
     * Builds the members dialog at the bottom of the screen, listing memberslist; tapping a member
     * opens its admin screen and the add button opens the add-person screen.
     */
    private void personnel() {
        builder = new AlertDialog.Builder(this);
        dialogview = View.inflate(this, R.layout.dialog_personnel_management, null);
        builder.setView(dialogview);
        builder.setCancelable(true);
        ImageView iv_delete = dialogview.findViewById(R.id.iv_delete);
        RelativeLayout rl_name = dialogview.findViewById(R.id.rl_name);
        // This local tv_name hides the activity field of the same name, so the room title on the
        // main layout is untouched here.
        TextView tv_name = dialogview.findViewById(R.id.tv_name);
        TextView tv_type = dialogview.findViewById(R.id.tv_type);
        RecyclerView rc_personnel = dialogview.findViewById(R.id.rcview);
        TextView tv_Add = dialogview.findViewById(R.id.tv_add);
        iv_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // A fresh adapter on each opening; the field keeps the latest one so refresh events can
        // update it.
        personAdapter = new PersonnelManagementAdapter();
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setAutoMeasureEnabled(true);
        rc_personnel.setLayoutManager(linearLayoutManager);
        rc_personnel.setNestedScrollingEnabled(false);
        rc_personnel.setAdapter(personAdapter);
        personAdapter.setNewData(memberslist);
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.iv_delete:
                        dialog.dismiss();
                        break;
                    case R.id.rl_name:
                        // The name row is wired to the listener but has no action.
                        break;
                    case R.id.tv_add:
                        // Only an authCode of exactly "0" blocks adding; an empty or any other
                        // code opens the add screen.
                        if (!TextUtils.isEmpty(bean.getAuthCode()) && bean.getAuthCode().equals("0")) {
                            ToastUtils.showShort("您暂无权限");
                        } else {
                            intent = new Intent(MyRoomActivity.this, AddPersonnelActivity.class);
                            Log.e("zt","MyRoomActivity--发送给addperson---familyId=="+familyId);
                            intent.putExtra("familyId",familyId);
                            // Both ids go as ints, so AddPersonnelActivity must read them with
                            // getIntExtra.
                            intent.putExtra("roomId",roomId);
                            startActivity(intent);
                        }
                        break;
                }
            }
        };
        personAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                intent = new Intent(MyRoomActivity.this, AdministratorsActivity.class);
                // Passes the member's id taken from memberslist at the tapped position and starts
                // for a result with request code 2.
                intent.putExtra("id", memberslist.get(position).getId());
                startActivityForResult(intent, 2);
            }
        });
        // Replaces the dismiss-only listener set earlier; both paths dismiss dialog.
        iv_delete.setOnClickListener(onClickListener);
        rl_name.setOnClickListener(onClickListener);
        tv_Add.setOnClickListener(onClickListener);
        dialog = builder.create();
        win = dialog.getWindow();
        win.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams attributes1 = win.getAttributes();
        attributes1.width = ViewGroup.LayoutParams.MATCH_PARENT;
        attributes1.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        win.setAttributes(attributes1);
        dialog.getWindow().setBackgroundDrawable(new BitmapDrawable());
        //设置对话框在窗口底部
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.getWindow().setAttributes(attributes1);
        dialog.show();
    }


    //房间名称
    private void roomname() {
        // Reuses the change-username layout with a room title and hint; confirming posts the
        // trimmed new name with the room id to the update endpoint.
        builder = new AlertDialog.Builder(this);
        dialogview = View.inflate(this, R.layout.dialog_change_username, null);
        builder.setView(dialogview);
        builder.setCancelable(true);
        ImageView iv_delete = dialogview.findViewById(R.id.iv_delete);
        TextView tv_title = dialogview.findViewById(R.id.tv_title);
        TextView tv_confirm_modification = dialogview.findViewById(R.id.tv_confirm_modification);
        et_username = dialogview.findViewById(R.id.et_username);
        tv_title.setText(R.string.change_room_name);
        et_username.setHint(R.string.enter_new_roomname);
        iv_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        tv_confirm_modification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Map<String, Object> map = new HashMap<>();
                map.put("tenant", "1");
                map.put("userToken", token);
                map.put("id", roomId + "");
                map.put("name", et_username.getText().toString().trim());
                map.put("logo", "");
                mRetrofit.postToXinge("https://api.lockvendor.example/rest/room/update.htm", map, new BaseSubscriber() {
                    @Override
                    public void onError(ExceptionHandle.ResponeThrowable e) {
                        Log.e("zt", "接口失败");
                        ToastUtils.showShort(e.message);
                    }

                    @Override
                    public void onSuccess(JSONObject result) throws JSONException {
                        Log.e("zt", "修改房间信息==>" + result.toString());
                        // The bean supplies the new name and member list, while success is decided
                        // by the raw code field of the JSON.
                        ModifyRoomInformationBean modifyRoomInformationBean = FastJsonTools.getBean(result.toString(), ModifyRoomInformationBean.class);
                        if (modifyRoomInformationBean != null) {
                            int code = result.getInt("code");
                            if (code == 0) {

                                // These details-dialog views are non-null here because this dialog
                                // can only be opened from the details dialog.
                                tv_room_name.setText(modifyRoomInformationBean.getName());
                                tv_name.setText(modifyRoomInformationBean.getName());
                                tv_roomname.setText(modifyRoomInformationBean.getName());
                                tv_personnel.setText(modifyRoomInformationBean.getMembers().size() + "个人");
                                // Dismisses the rename dialog when it is still the latest one
                                // created; the details dialog stays open with the new name.
                                dialog.dismiss();
                            } else {
                                ToastUtils.showShort(result.getString("msg"));
                            }
                        }
                    }
                });
            }
        });
        dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new BitmapDrawable());
        dialog.show();

    }

    @Override
    protected void onDestroy() {
        // The check avoids unregistering an instance that was never registered, for example when
        // init threw before its register call.
        if (EventBus.getDefault().isRegistered(this)) {//判断有没有注册EventBus
            //如果有则反注册
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }
}
