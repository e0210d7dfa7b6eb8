/*
 * Lists unlock records with the user, time and method text, plus a success or failure icon.
 */
package com.prinedex.intelligentdoorlock.module.equipment.adapter;

import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.prinedex.intelligentdoorlock.R;
import com.prinedex.intelligentdoorlock.bean.UnlockingRecordBean;

public class UnlockingRecordAdapter extends BaseQuickAdapter<UnlockingRecordBean.ListBean, BaseViewHolder> {

    public UnlockingRecordAdapter() {
        super(R.layout.item_unlockingrecord);
    }

    @Override
    protected void convert(BaseViewHolder baseViewHolder, UnlockingRecordBean.ListBean listBean) {
        TextView tv_name = baseViewHolder.getView(R.id.tv_name);
        TextView tv_time = baseViewHolder.getView(R.id.tv_time);
        TextView tv_type = baseViewHolder.getView(R.id.tv_type);
        ImageView iv_state = baseViewHolder.getView(R.id.iv_state);
        tv_name.setText(listBean.getUserName());
        // Appending "" converts the date value to text, whatever its type.
        tv_time.setText(listBean.getAddDate()+"");
        tv_type.setText(listBean.getType());
        // Only the exact state "失败" (failure) selects the fail icon, and any other state,
        // including null, shows success. Calling equals on the literal keeps a null state from
        // throwing.
        if ("失败".equals(listBean.getState())){
            iv_state.setImageResource(R.drawable.fail);
        }else {
            iv_state.setImageResource(R.drawable.success);
        }
    }
}
