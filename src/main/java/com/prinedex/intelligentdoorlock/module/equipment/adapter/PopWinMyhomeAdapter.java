/*
 * Shows family names in a pop-up list and marks entries whose isTyoe flag is true with the iv_type
 * icon.
 */
package com.prinedex.intelligentdoorlock.module.equipment.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.prinedex.intelligentdoorlock.R;
import com.prinedex.intelligentdoorlock.bean.FamilyListBean;

public class PopWinMyhomeAdapter extends BaseQuickAdapter<FamilyListBean.ListBean, BaseViewHolder> {

    public PopWinMyhomeAdapter() {
        super(R.layout.item_popwinmyhome);
    }

    @Override
    protected void convert(BaseViewHolder baseViewHolder, FamilyListBean.ListBean listBean) {
        ImageView iv_type = baseViewHolder.getView(R.id.iv_type);

        TextView pop_textview = baseViewHolder.getView(R.id.tv_name);
        pop_textview.setText(listBean.getName());
        // Both branches set visibility because rows are recycled. INVISIBLE keeps the icon's
        // space, so names stay aligned whether or not the mark is shown.
        if (listBean.isTyoe()){
            iv_type.setVisibility(View.VISIBLE);
        }else {
            iv_type.setVisibility(View.INVISIBLE);
        }
    }
}
