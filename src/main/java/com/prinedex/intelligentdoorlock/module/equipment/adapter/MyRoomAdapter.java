/*
 * Lists a room's devices using the same row layout as the equipment list. Each row shows only the
 * model type, and the room-name field is hidden.
 */
package com.prinedex.intelligentdoorlock.module.equipment.adapter;

import android.view.View;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.prinedex.intelligentdoorlock.R;
import com.prinedex.intelligentdoorlock.bean.MyRoomBean;

public class MyRoomAdapter extends BaseQuickAdapter<MyRoomBean.DevicesBean, BaseViewHolder> {

    public MyRoomAdapter() {
        super(R.layout.item_add_equipment);
    }

    @Override
    protected void convert(BaseViewHolder baseViewHolder, MyRoomBean.DevicesBean devicesBean) {
        TextView tv_name = baseViewHolder.getView(R.id.tv_name);
        TextView tv_type = baseViewHolder.getView(R.id.tv_type);

        // INVISIBLE rather than GONE keeps the name's space in the shared layout, so rows keep the
        // same arrangement as the equipment list.
        tv_name.setVisibility(View.INVISIBLE);
        tv_type.setText("设备型号:"+devicesBean.getType());

    }
}
