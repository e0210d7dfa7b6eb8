/*
 * Adds a device, identified by a typed or scanned uuid, to a room chosen from the family's rooms.
 * initview fetches the room list once, with fixed no and size values, and preselects the first
 * room. Tapping the spinner text opens a popup listing those rooms, and picking one updates
 * roomid. The scan button opens a QR scanner whose result fills the uuid box. The add button posts
 * roomid and the uuid, closing the screen on code 0. roomid and roomlist are shared by the fetch
 * callback, the popup and add().
 */
package com.prinedex.intelligentdoorlock.module.equipment.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.ToastUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.prinedex.intelligentdoorlock.R;
import com.prinedex.intelligentdoorlock.base.BaseActivity;
import com.prinedex.intelligentdoorlock.bean.RoomListBean;
import com.prinedex.intelligentdoorlock.bean.UserBean;
import com.prinedex.intelligentdoorlock.module.equipment.adapter.PopRoomAdapter;
import com.prinedex.intelligentdoorlock.utils.FastJsonTools;
import com.prinedex.intelligentdoorlock.utils.retrofit.BaseSubscriber;
import com.prinedex.intelligentdoorlock.utils.retrofit.ExceptionHandle;
import com.prinedex.intelligentdoorlock.view.ScanQRcodeActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AddTotalDeviceActivity extends BaseActivity implements View.OnClickListener {


    private TextView tv_add;
    private TextView spinner;
    private ImageView scancode;
    private EditText et_add;
    private PopupWindow window;
    private PopRoomAdapter adapter;
    private String content;
    private Intent intent;
    private UserBean userBean;
    private int familyId, roomid;
    private ArrayList<RoomListBean.ListBean> roomlist = new ArrayList<>();

    @Override
    protected void init(Bundle savedInstanceState) throws PackageManager.NameNotFoundException {
        userBean = UserBean.getUserBean();
        // familyId is -1 when the intent lacks the extra; it is sent as the company in the room
        // query.
        familyId = getIntent().getIntExtra("familyId", -1);
        initview();
    }


    private void initview() {
        spinner = findViewById(R.id.spinner);
        scancode = findViewById(R.id.scancode);
        et_add = findViewById(R.id.et_add);
        tv_add = findViewById(R.id.tv_add);
        scancode.setOnClickListener(this);
        tv_add.setOnClickListener(this);
        spinner.setOnClickListener(this);

        //获取房间列表
        Map<String, String> map = new HashMap<>();
        map.put("tenant", "1");
        map.put("no", "1");
        map.put("size", "100");
        map.put("userToken", userBean.getUserToken());
        map.put("company", familyId + "");
        // Only this single request fills roomlist, so the popup can list only the rooms in its
        // response.
        mRetrofit.postToXinge("https://iot.doorlock.example/rest/room/searchByStaff.htm", map, new BaseSubscriber() {
            @Override
            public void onError(ExceptionHandle.ResponeThrowable throwable) {
                Log.e("zt", "接口失败");
                ToastUtils.showShort(throwable.message);
            }

            @Override
            public void onSuccess(JSONObject result) throws JSONException {
                Log.e("zt", "房间列表==>" + result.toString());
                RoomListBean room = FastJsonTools.getBean(result.toString(), RoomListBean.class);
                if (room != null) {
                    // Preselecting the first room lets add() work without opening the popup; until
                    // this response arrives roomid keeps its int default of 0.
                    if (room.getList().size() != 0) {
                        spinner.setText(room.getList().get(0).getName());
                        roomid = room.getList().get(0).getId();
                        roomlist = (ArrayList<RoomListBean.ListBean>) room.getList();
                    } else
                        spinner.setText("无房间");
                }
            }
        });


    }

    @Override
    public void onClick(View v) {
        // Dispatches the three views registered with this listener in initview by their ids.
        switch (v.getId()) {
            case R.id.spinner:
                popwin();
                break;
            case R.id.tv_add:
                add();
                break;
            case R.id.scancode:
                intent = new Intent(this, ScanQRcodeActivity.class);
                // Request code 1; onActivityResult does not check it and reads "content" from any
                // returned intent.
                startActivityForResult(intent, 1);
                break;
        }
    }

    private void add() {
        Map<String, String> map = new HashMap<>();
        map.put("tenant", "1");
        map.put("userToken", userBean.getUserToken());
        // roomid is the preselected first room or the last popup choice, and it is sent as a
        // decimal string.
        map.put("id", roomid + "");
        map.put("uuid", et_add.getText().toString().trim());
        mRetrofit.postToXinge("https://iot.doorlock.example/rest/room/createSimple.htm", map, new BaseSubscriber() {
            @Override
            public void onError(ExceptionHandle.ResponeThrowable throwable) {
                Log.e("zt", "接口失败");
                ToastUtils.showShort(throwable.message);
            }

            @Override
            public void onSuccess(JSONObject result) throws JSONException {
                Log.e("zt", "添加设备==>" + result.toString());
                // Code 0 means the device was added; otherwise the server's msg is shown and the
                // screen stays open.
                if (result.getInt("code") == 0) {
                    finish();
                    ToastUtils.showShort("添加成功");

                } else
                    ToastUtils.showShort(result.getString("msg"));
            }
        });
    }

    private void popwin() {
        View contentView = getLayoutInflater().inflate(R.layout.pop_room, null);
        // A new PopupWindow and adapter are built on each spinner tap, and the window field holds
        // the latest one for the item click handler.
        window = new PopupWindow(contentView, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        // Focusable plus outside-touchable lets a tap outside the popup dismiss it.
        window.setFocusable(true);
        window.setOutsideTouchable(true);
        window.update();
        window.showAsDropDown(spinner, 0, 0);
        RecyclerView recyclerView = contentView.findViewById(R.id.rcview);

        adapter = new PopRoomAdapter();

        //设置在recyclerview中 使用LinearLayoutManager
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setAutoMeasureEnabled(true);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setAdapter(adapter);

        // Shows roomlist as it is at tap time, which is still empty if the room fetch has not
        // returned.
        adapter.setNewData(roomlist);
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            //当点击popuwindow中的item，设置popuwindow消失
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                window.dismiss();
                // position indexes roomlist, the same list passed to the adapter, so the name and
                // id come from the tapped row.
                spinner.setText(roomlist.get(position).getName());
                roomid = roomlist.get(position).getId();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // data is null when the scanner returns without a result intent, leaving the uuid box
        // unchanged.
        if (data != null) {
            content = data.getStringExtra("content");
            // Drops everything up to and including the first "/" and then removes any remaining
            // slashes: "ab/12/34" gives "1234". With no "/", indexOf returns -1, so substring(0)
            // keeps the whole text.
            et_add.setText(content.substring(content.indexOf("/") + 1).replace("/", ""));
            Log.e("zt", "content==>" + content);
        }
    }

    @Override
    protected int getResourcesId() {
        return R.layout.activity_addtotaldevice;
    }
}
