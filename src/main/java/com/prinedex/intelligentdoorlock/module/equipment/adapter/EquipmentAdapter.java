/*
 * Renders each equipment entry into an item_add_equipment row showing its room, model type and
 * battery level. The list library calls convert once for each row it binds.
 */
package com.prinedex.intelligentdoorlock.module.equipment.adapter;

import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.prinedex.intelligentdoorlock.R;
import com.prinedex.intelligentdoorlock.bean.EquipmentListBean;

public class EquipmentAdapter extends BaseQuickAdapter<EquipmentListBean.ListBean, BaseViewHolder>{

    public EquipmentAdapter() {
        super(R.layout.item_add_equipment);
    }

    @Override
    protected void convert(BaseViewHolder baseViewHolder, EquipmentListBean.ListBean listBean) {
        TextView tv_name = baseViewHolder.getView(R.id.tv_name);
        TextView tv_type = baseViewHolder.getView(R.id.tv_type);
        TextView tv_battery = baseViewHolder.getView(R.id.tv_battery);

        // Labels get the prefixes "房间:" (room) and "设备型号:" (device model). A power value of 85 is
        // shown as "85%".
        tv_name.setText("房间:"+listBean.getRoomName());
        tv_type.setText("设备型号:"+listBean.getType());
        tv_battery.setText(listBean.getPowerNum()+"%");

    }
}
