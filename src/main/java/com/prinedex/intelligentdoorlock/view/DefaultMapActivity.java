/*
 * Shows a fixed set of default scene images in a two-column grid and returns the URL of the one
 * tapped. Each cell loads its URL with Glide and falls back to a local drawable if loading fails.
 * The result code is 1, not RESULT_OK (-1), so the caller must check for 1 in onActivityResult.
 */
package com.prinedex.intelligentdoorlock.view;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.prinedex.intelligentdoorlock.R;
import com.prinedex.intelligentdoorlock.base.BaseActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 *Describe:选择默认场景图,结果以 resultCode 1 和 extra "url" 返回
 */
public class DefaultMapActivity extends BaseActivity {

    /**
     * Arrays.asList gives a fixed-size list; the click handler indexes it directly while the
     * adapter holds a copy in the same order.
     */
    private static final List<String> DEFAULT_MAPS = Arrays.asList(
            "https://iot.lockvendor.example/images/scene1.png",
            "https://iot.lockvendor.example/images/scene2.png",
            "https://iot.lockvendor.example/images/scene3.png",
            "https://iot.lockvendor.example/images/scene4.png");

    @Override
    protected int getResourcesId() {
        return R.layout.activity_default_map;
    }

    @Override
    protected void init(Bundle savedInstanceState) throws PackageManager.NameNotFoundException {
        RecyclerView rv = findViewById(R.id.rv_default_map);
        rv.setLayoutManager(new GridLayoutManager(this, 2));
        BaseQuickAdapter<String, BaseViewHolder> adapter = new BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_default_map) {
            @Override
            protected void convert(BaseViewHolder helper, String url) {
                ImageView iv = helper.getView(R.id.iv_default_map);
                // Glide.with(view) ties the load to the view's lifecycle; the error drawable
                // appears when a URL cannot be loaded.
                Glide.with(iv).load(url).error(R.drawable.user_photo).into(iv);
            }
        };
        rv.setAdapter(adapter);
        // A resizable copy is handed over, so adapter methods that add or remove items do not fail
        // on the fixed-size list.
        adapter.setNewData(new ArrayList<>(DEFAULT_MAPS));
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                Intent intent = new Intent();
                // Positions match because the adapter's copy keeps DEFAULT_MAPS order.
                intent.putExtra("url", DEFAULT_MAPS.get(position));
                setResult(1, intent);
                finish();
            }
        });
    }
}
