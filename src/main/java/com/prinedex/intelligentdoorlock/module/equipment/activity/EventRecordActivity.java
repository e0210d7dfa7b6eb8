/*
 * Shows one device's event records in a vertical list. init reads the user token and the
 * "equipmentId" extra, builds the RecyclerView with its adapter, then posts a single search
 * request. The success callback parses the JSON into UnlockingRecordBean and passes its list to
 * the adapter. initview has to run before getdata because the callback writes to adapter.
 */
package com.prinedex.intelligentdoorlock.module.equipment.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.ToastUtils;
import com.prinedex.intelligentdoorlock.R;
import com.prinedex.intelligentdoorlock.base.BaseActivity;
import com.prinedex.intelligentdoorlock.bean.UnlockingRecordBean;
import com.prinedex.intelligentdoorlock.bean.UserBean;
import com.prinedex.intelligentdoorlock.module.equipment.adapter.EventRecordAdapter;
import com.prinedex.intelligentdoorlock.utils.FastJsonTools;
import com.prinedex.intelligentdoorlock.utils.retrofit.BaseSubscriber;
import com.prinedex.intelligentdoorlock.utils.retrofit.ExceptionHandle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 事件记录
 */
public class EventRecordActivity extends BaseActivity {

    private RecyclerView rcView;
    private ArrayList<UnlockingRecordBean.ListBean> list = new ArrayList<>();
    private EventRecordAdapter adapter;
    private String token;
    private int equipmentId;

    @Override
    protected void init(Bundle savedInstanceState) throws PackageManager.NameNotFoundException {
        token = UserBean.getUserBean().getUserToken();
        // If the extra is absent this becomes -1, and that value is still sent as the device id.
        equipmentId = getIntent().getIntExtra("equipmentId", -1);
        initview();

        // This is called after initview so that adapter is already set when the response arrives.
        getdata();
    }

    private void getdata() {
        Map<String, String> map = new HashMap<>();
        map.put("tenant", "1");
        map.put("no", "1");
        // Only page 1 is requested here, with at most 100 records.
        map.put("size", "100");
        map.put("userToken", token);
        // Concatenation turns the int into text, so 7 is sent as "7".
        map.put("device", equipmentId + "");//设备id
        mRetrofit.postToXinge("https://iot.vendor.example/rest/devicerecord/search.htm", map, new BaseSubscriber() {
            @Override
            public void onError(ExceptionHandle.ResponeThrowable e) {
                // On failure the activity only logs and shows the message, so the list keeps
                // whatever it held before.
                Log.e("zt", "接口失败");
                ToastUtils.showShort(e.message);
            }

            @Override
            public void onSuccess(JSONObject jsonObject) throws JSONException {
                Log.e("zt", "设备开锁记录==>" + jsonObject.toString());
                UnlockingRecordBean recordBean = FastJsonTools.getBean(jsonObject.toString(), UnlockingRecordBean.class);
                // If parsing yields null, the displayed list is left unchanged.
                if (recordBean != null) {
                    list = (ArrayList<UnlockingRecordBean.ListBean>) recordBean.getList();
                    // setNewData replaces the adapter's whole data set rather than appending to
                    // it.
                    adapter.setNewData(list);
                }
            }
        });
    }

    private void initview() {
        rcView = findViewById(R.id.rcView);
        adapter = new EventRecordAdapter();
        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setAutoMeasureEnabled(true);
        rcView.setLayoutManager(manager);
        // The list does not pass nested scroll events to a parent view.
        rcView.setNestedScrollingEnabled(false);
        rcView.setAdapter(adapter);
    }

    @Override
    protected int getResourcesId() {
        return R.layout.activity_unlockingrecord;
    }
}
