/*
 * Shows a scrollable list of cities from the city-list library's loader and hands the tapped one
 * back to the caller. init builds a single-column RecyclerView whose adapter shows each
 * CityInfoBean's name. A tap stores that bean under the extra "cityinfo", sets RESULT_OK and
 * finishes, so the caller reads the choice in onActivityResult.
 */
package com.prinedex.intelligentdoorlock.module.equipment.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.lljjcoder.style.citylist.bean.CityInfoBean;
import com.lljjcoder.style.citylist.utils.CityListLoader;
import com.prinedex.intelligentdoorlock.R;
import com.prinedex.intelligentdoorlock.base.BaseActivity;

import java.util.List;

/**
 *Describe:选择城市,结果以 RESULT_OK 和 parcelable extra "cityinfo" 返回
 */
public class CityListSelectActivity extends BaseActivity {

    @Override
    protected int getResourcesId() {
        return R.layout.activity_city_list_select;
    }

    @Override
    protected void init(Bundle savedInstanceState) throws PackageManager.NameNotFoundException {
        // The same list object feeds the adapter and the click handler, so a position from the
        // adapter always indexes the matching bean here.
        final List<CityInfoBean> cityList = CityListLoader.getInstance().getCityListData();
        RecyclerView rv = findViewById(R.id.rv_city);
        rv.setLayoutManager(new LinearLayoutManager(this));
        BaseQuickAdapter<CityInfoBean, BaseViewHolder> adapter = new BaseQuickAdapter<CityInfoBean, BaseViewHolder>(R.layout.item_city_list_select) {
            @Override
            protected void convert(BaseViewHolder helper, CityInfoBean item) {
                TextView tv = helper.getView(R.id.tv_city_name);
                tv.setText(item.getName());
            }
        };
        rv.setAdapter(adapter);
        // Data is handed over after the adapter is attached; setNewData replaces the adapter's
        // list and refreshes the rows.
        adapter.setNewData(cityList);
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                Intent intent = new Intent();
                // The whole bean is returned, not only the name shown in the row, so the caller
                // gets every field the loader filled in.
                intent.putExtra("cityinfo", cityList.get(position));
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }
}
