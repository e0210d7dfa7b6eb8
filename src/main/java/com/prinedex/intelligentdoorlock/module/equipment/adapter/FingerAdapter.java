/*
 * Binds finger entries, which are KeyBean objects like those in the password list, into
 * item_finger rows. Each row shows only the key's name in tv_finger, and the list library calls
 * convert once per bound row.
 */
package com.prinedex.intelligentdoorlock.module.equipment.adapter;

import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.prinedex.intelligentdoorlock.R;
import com.prinedex.intelligentdoorlock.bean.KeyBean;

public class FingerAdapter extends BaseQuickAdapter<KeyBean, BaseViewHolder> {

    public FingerAdapter() {
        super(R.layout.item_finger);
    }

    @Override
    protected void convert(BaseViewHolder baseViewHolder, KeyBean keyBean) {
        TextView tv_finger = baseViewHolder.getView(R.id.tv_finger);
        tv_finger.setText(keyBean.getName());
    }
}
