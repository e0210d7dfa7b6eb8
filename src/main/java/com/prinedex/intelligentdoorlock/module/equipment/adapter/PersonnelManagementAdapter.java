/*
 * Lists room members with their name and a role label derived from their numeric auth code.
 */
package com.prinedex.intelligentdoorlock.module.equipment.adapter;

import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.prinedex.intelligentdoorlock.R;
import com.prinedex.intelligentdoorlock.bean.MyRoomBean;

public class PersonnelManagementAdapter extends BaseQuickAdapter<MyRoomBean.MembersBean, BaseViewHolder> {

    public PersonnelManagementAdapter() {
        super(R.layout.item_personnel_management);
    }

    @Override
    protected void convert(BaseViewHolder baseViewHolder, MyRoomBean.MembersBean membersBean) {
        TextView tv_name = baseViewHolder.getView(R.id.tv_name);
        TextView tv_type = baseViewHolder.getView(R.id.tv_type);

        tv_name.setText(membersBean.getName());
        // Code 0 shows "租户" (tenant), 1 shows "管理员" (administrator) and 2 shows "房东" (landlord).
        // Codes outside 0 to 2 set no text and leave tv_type as it already is.
        switch (membersBean.getAuthCode()){
            case 0:
                tv_type.setText("租户");
                break;
            case 1:
                tv_type.setText("管理员");
                break;
            case 2:
                tv_type.setText("房东");
                break;
        }
    }
}
