/*
 * Requests the family list for the stored user token as soon as the fragment initialises and keeps
 * the first family's id in familyId. Tapping the scan row then opens AddTotalDeviceActivity with
 * that id in the "familyId" extra. The request is asynchronous, so the value forwarded depends on
 * whether the callback has already run.
 */
package com.prinedex.intelligentdoorlock.module.find;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import com.blankj.utilcode.util.ToastUtils;
import com.prinedex.intelligentdoorlock.R;
import com.prinedex.intelligentdoorlock.base.BaseFragment;
import com.prinedex.intelligentdoorlock.bean.FamilyListBean;
import com.prinedex.intelligentdoorlock.bean.UserBean;
import com.prinedex.intelligentdoorlock.module.equipment.activity.AddTotalDeviceActivity;
import com.prinedex.intelligentdoorlock.utils.FastJsonTools;
import com.prinedex.intelligentdoorlock.utils.LogUtils;
import com.prinedex.intelligentdoorlock.utils.retrofit.BaseSubscriber;
import com.prinedex.intelligentdoorlock.utils.retrofit.ExceptionHandle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *Describe:发现
 *当有多个家庭时只取第一个家庭id
 */
public class FindFrgment extends BaseFragment {
    private View rl_scan;
    /**
     * Written only in the success callback. Before the response, after an error, or when the list
     * is empty, it keeps the int default 0, and 0 is then what the scan tap forwards.
     */
    private int familyId;
    @Override
    protected void init(Bundle savedInstanceState) {
        Log.e("ZT","发现Frgment");
        mRootView.findViewById(R.id.tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });


        // Fired before the scan listener is set, but the answer arrives later on a callback, so an
        // early tap can still send 0.
        getFamilyList();
        rl_scan = mRootView.findViewById(R.id.rl_scan);
        rl_scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //跳转添加设备
                Intent intent = new Intent(getActivity(), AddTotalDeviceActivity.class);
                intent.putExtra("familyId",familyId);
                LogUtils.d("zt","familyId="+familyId);
                startActivity(intent);
            }
        });
    }
    private void getFamilyList() {
        Map<String, Object> map = new HashMap<>();
        map.put("tenant","1");
        map.put("userToken", UserBean.getUserBean().getUserToken());
        // Page "no" 1 with "size" 100 asks for one page of up to 100 families, of which only the
        // first is used.
        map.put("no","1");
        map.put("size","100");
        mRetrofit.postToXinge("https://iot.doorlock-service.example/rest/company/searchByStaff.htm", map, new BaseSubscriber() {
            @Override
            public void onError(ExceptionHandle.ResponeThrowable responeThrowable) {
                Log.e("zt","Family_List==接口失败");
                ToastUtils.showShort(responeThrowable.message);
            }

            @Override
            public void onSuccess(JSONObject jsonObject) throws JSONException {
                Log.e("zt","家庭列表==>"+jsonObject.toString());
                // A null bean leaves familyId untouched and shows no message.
                FamilyListBean bean = FastJsonTools.getBean(jsonObject.toString(), FamilyListBean.class);
                if (bean!=null){
                    //当有多个家庭时只取第一个家庭id
                    if (bean.getList().size()!=0){
                        ArrayList<FamilyListBean.ListBean> familyData = (ArrayList) bean.getList();
                        // Example: a list [{id:7},{id:12}] sets familyId to 7, and the other
                        // families are ignored.
                        familyId = familyData.get(0).getId();
                    }else {
                        ToastUtils.showShort("你还没有建立家庭");
                    }
                }
            }
        });
    }
    @Override
    protected int setLayout(LayoutInflater inflater) {
        return R.layout.fragment_find;
    }
}
