/*
 * Fills the room pop-up list with one room name per row.
 */
package com.prinedex.intelligentdoorlock.module.equipment.adapter;

import android.graphics.Color;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.prinedex.intelligentdoorlock.R;
import com.prinedex.intelligentdoorlock.bean.RoomListBean;

public class PopRoomAdapter extends BaseQuickAdapter<RoomListBean.ListBean, BaseViewHolder> {

    public PopRoomAdapter() {
        super(R.layout.item_popmyhome);
    }

    @Override
    protected void convert(BaseViewHolder baseViewHolder, RoomListBean.ListBean listBean) {
        TextView pop_textview = baseViewHolder.getView(R.id.tv_name);
        // The ARGB string "#FFFFFFFF" is fully opaque white. It is set on every bind, so each
        // row's text stays white.
        pop_textview.setTextColor(Color.parseColor("#FFFFFFFF"));
        pop_textview.setText(listBean.getName());
    }
}
