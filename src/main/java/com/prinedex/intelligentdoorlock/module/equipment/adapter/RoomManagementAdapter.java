/*
 * Lists rooms for management, with each row showing the room name and its device count.
 */
package com.prinedex.intelligentdoorlock.module.equipment.adapter;

import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.prinedex.intelligentdoorlock.R;
import com.prinedex.intelligentdoorlock.bean.RoomListBean;

public class RoomManagementAdapter extends BaseQuickAdapter<RoomListBean.ListBean, BaseViewHolder> {

    public RoomManagementAdapter() {
        super(R.layout.item_roommanagement);
    }

    @Override
    protected void convert(BaseViewHolder baseViewHolder, RoomListBean.ListBean listBean) {
        TextView tv_name = baseViewHolder.getView(R.id.tv_name);
        TextView tv_number = baseViewHolder.getView(R.id.tv_number);
        tv_name.setText(listBean.getName());
        // A count of 2 is shown as "2个设备" (2 devices). The number is joined as it is, so 0 shows
        // "0个设备".
        tv_number.setText(listBean.getDeviceNum()+"个设备");
    }
}
