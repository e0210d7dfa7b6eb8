/*
 * Binds each string in the list to the tv_finger text view of the item_finger row layout, so a
 * list of plain strings shows one per row.
 */
package com.prinedex.intelligentdoorlock.module;

import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.prinedex.intelligentdoorlock.R;

public class StringAdapter extends BaseQuickAdapter<String, BaseViewHolder> {
    public StringAdapter() {
        super(R.layout.item_finger);
    }

    @Override
    protected void convert(BaseViewHolder helper, String item) {
        TextView tv_finger = helper.getView(R.id.tv_finger);
        tv_finger.setText(item);
    }
}
