/*
 * Binds added-personnel entries into item_person_list rows and sets only the name text.
 * PersonListAdapter2 inflates the same layout but also loads avatars and reports taps on the add
 * view. Here the list library supplies the view holder and calls convert for each row.
 */
package com.prinedex.intelligentdoorlock.module.equipment.adapter;

import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.prinedex.intelligentdoorlock.R;
import com.prinedex.intelligentdoorlock.bean.AddPersonnelBean;

public class PersonListAdapter extends BaseQuickAdapter<AddPersonnelBean.ListBean, BaseViewHolder> {

    public PersonListAdapter() {
        super(R.layout.item_person_list);
    }

    @Override
    protected void convert(BaseViewHolder baseViewHolder, AddPersonnelBean.ListBean listBean) {
        ImageView iv_userphoto = baseViewHolder.getView(R.id.iv_userphoto);
        TextView tv_name = baseViewHolder.getView(R.id.tv_name);
        TextView tv_add = baseViewHolder.getView(R.id.tv_add);
        tv_name.setText(listBean.getName());
    }
}
