/*
 * Fills one row of the item_event_record layout for each UnlockingRecordBean.ListBean. It sets the
 * user name, the add date as text and the type, then picks a fail or success icon from the
 * record's state string. BaseQuickAdapter calls convert each time a row is bound.
 */
package com.prinedex.intelligentdoorlock.module.equipment.adapter;

import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.prinedex.intelligentdoorlock.R;
import com.prinedex.intelligentdoorlock.bean.UnlockingRecordBean;

public class EventRecordAdapter extends BaseQuickAdapter<UnlockingRecordBean.ListBean, BaseViewHolder> {
    public EventRecordAdapter() {
        super(R.layout.item_event_record);
    }

    @Override
    protected void convert(BaseViewHolder helper, UnlockingRecordBean.ListBean item) {
        TextView tv_name = helper.getView(R.id.tv_name);
        TextView tv_time = helper.getView(R.id.tv_time);
        TextView tv_type = helper.getView(R.id.tv_type);
        ImageView iv_state = helper.getView(R.id.iv_state);

        tv_name.setText(item.getUserName());
        // Concatenation turns the value into text whatever its type, and a null value shows as
        // "null".
        tv_time.setText(item.getAddDate() + "");
        tv_type.setText(item.getType());
        String state = item.getState();
        // Only the exact state "失败" shows the fail icon, and any other value, including null,
        // shows success. Calling equals on the literal avoids a NullPointerException when state is
        // null.
        if ("失败".equals(state)) {
            iv_state.setImageResource(R.drawable.fail);
        } else {
            iv_state.setImageResource(R.drawable.success);
        }
    }
}
