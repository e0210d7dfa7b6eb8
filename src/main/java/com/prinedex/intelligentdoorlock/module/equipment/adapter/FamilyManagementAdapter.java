package com.prinedex.intelligentdoorlock.module.equipment.adapter;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.prinedex.intelligentdoorlock.R;
import com.prinedex.intelligentdoorlock.bean.FamilyListBean;
import com.prinedex.intelligentdoorlock.module.equipment.activity.FamilyManagementActivity;

public class FamilyManagementAdapter extends BaseQuickAdapter<FamilyListBean.ListBean, BaseViewHolder> {
    private Context context;

    public FamilyManagementAdapter(FamilyManagementActivity context) {
        super(R.layout.item_familymanagement);
        this.context = context;
    }

    @Override
    protected void convert(BaseViewHolder baseViewHolder, FamilyListBean.ListBean listBean) {
        TextView tv_name = (TextView) baseViewHolder.getView(R.id.tv_name);
        ImageView iv_photo = baseViewHolder.getView(R.id.iv_photo);
        tv_name.setText(listBean.getName());

        //加载绑定到iv_photo，行被复用时取消上一行的加载
        Glide.with(context).load(listBean.getLogo()).apply(RequestOptions.bitmapTransform(new RoundedCorners(80))).into(iv_photo);
    }
}
