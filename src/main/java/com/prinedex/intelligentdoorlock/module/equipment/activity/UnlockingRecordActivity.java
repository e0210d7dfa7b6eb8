/*
 * Lists the unlock records of one device, taken from the intent's "equipmentId". init reads the
 * token and id, builds the list view, then makes a single request for the first 100 records; a
 * successful response replaces the list shown. There is no paging or refresh, so the screen shows
 * only what that one request returned when it opened.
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
import com.prinedex.intelligentdoorlock.module.equipment.adapter.UnlockingRecordAdapter;
import com.prinedex.intelligentdoorlock.utils.FastJsonTools;
import com.prinedex.intelligentdoorlock.utils.retrofit.BaseSubscriber;
import com.prinedex.intelligentdoorlock.utils.retrofit.ExceptionHandle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UnlockingRecordActivity extends BaseActivity {

    /**
     * Is -1 when the launching intent has no "equipmentId" extra, and is sent as the "device"
     * parameter.
     */
    private int equipmentId;
    private RecyclerView rcView;
    private UnlockingRecordAdapter adapter;
    private ArrayList<UnlockingRecordBean.ListBean> list =
            new ArrayList<>();
    private String token;

    @Override
    protected int getResourcesId() {
        return R.layout.activity_unlockingrecord;
    }

    @Override
    protected void init(Bundle savedInstanceState) throws PackageManager.NameNotFoundException {
        // Read once; the single request uses this token.
        token = UserBean.getUserBean().getUserToken();
        equipmentId = getIntent().getIntExtra("equipmentId", -1);
        initview();
        // Runs after initview because onSuccess calls adapter.setNewData, and the adapter exists
        // only once initview has created it.
        getdata();
    }

    /**
     * Asks for page 1 with size 100 and sends every value as a string. On error it shows the
     * exception's message, and the list stays as it was.
     */
    private void getdata() {
        Map<String, String> param = new HashMap<>();
        param.put("tenant", "1");
        param.put("no", "1");
        param.put("size", "100");
        param.put("userToken", token);
        param.put("device", equipmentId + "");
        mRetrofit.postToXinge("https://iot.lockvendor.example/rest/devicerecord/search.htm", param, new BaseSubscriber() {
            @Override
            public void onError(ExceptionHandle.ResponeThrowable e) {
                Log.e("zt", "接口失败");
                ToastUtils.showShort(e.message);
            }

            @Override
            public void onSuccess(JSONObject response) throws JSONException {
                Log.e("zt", "设备开锁记录==>"+response.toString());
                UnlockingRecordBean unlockingRecordBean =
                        FastJsonTools.getBean(response.toString(), UnlockingRecordBean.class);
                if (unlockingRecordBean != null) {
                    // The parsed records replace the whole list rather than being added to it,
                    // since only one page is ever requested.
                    list = (ArrayList<UnlockingRecordBean.ListBean>) unlockingRecordBean.getList();
                    adapter.setNewData(list);
                }
            }
        });
    }

    private void initview() {

        rcView = findViewById(R.id.rcView);
        adapter = new UnlockingRecordAdapter();
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setAutoMeasureEnabled(true);
        rcView.setLayoutManager(linearLayoutManager);
        rcView.setNestedScrollingEnabled(false);
        rcView.setAdapter(adapter);
    }

}
