/*
 * Shows each stored password's name and a readable type label. getType computes the label from the
 * numeric password type.
 */
package com.prinedex.intelligentdoorlock.module.equipment.adapter;

import android.text.TextUtils;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.prinedex.intelligentdoorlock.R;
import com.prinedex.intelligentdoorlock.bean.KeyBean;

public class PasswordListAdapter extends BaseQuickAdapter<KeyBean, BaseViewHolder> {

    public PasswordListAdapter() {
        super(R.layout.item_password_list);
    }

    @Override
    protected void convert(BaseViewHolder baseViewHolder, KeyBean keyBean) {
        TextView tv_psw_name = baseViewHolder.getView(R.id.tv_psw_name);
        TextView tv_psw_type = baseViewHolder.getView(R.id.tv_psw_type);
        tv_psw_name.setText(keyBean.getName());
        // Appending "" turns the password type into a string, which getType then parses back to a
        // number.
        tv_psw_type.setText(getType(keyBean.getPasswordType()+""));
    }

    /**
     * Type 0 maps to "普通密码" (ordinary password), and any other integer, such as 1 or 5, maps to
     * "周期密码" (periodic password). An empty string also gives the ordinary label.
     */
    private String getType(String type) {
        if (!TextUtils.isEmpty(type)){
            if (Integer.parseInt(type)==0){
                return "普通密码";
            }else {
                return "周期密码";
            }

        }else {
            return "普通密码";
        }
    }
}
