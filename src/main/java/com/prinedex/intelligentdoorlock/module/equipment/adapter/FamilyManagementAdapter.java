/*
 * Shows family entries as rows with a name and a logo. Each logo is loaded with Glide into a
 * custom view target that rounds the bitmap's corners before display. The constructor takes the
 * managing activity, whose context scopes every Glide request that convert makes.
 */
package com.prinedex.intelligentdoorlock.module.equipment.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.blankj.utilcode.util.ConvertUtils;
import com.blankj.utilcode.util.ImageUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomViewTarget;
import com.bumptech.glide.request.transition.Transition;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.prinedex.intelligentdoorlock.R;
import com.prinedex.intelligentdoorlock.bean.FamilyListBean;
import com.prinedex.intelligentdoorlock.module.equipment.activity.FamilyManagementActivity;

public class FamilyManagementAdapter extends BaseQuickAdapter<FamilyListBean.ListBean, BaseViewHolder> {
    /**
     * Activity passed to the constructor, kept as the context for Glide logo loads.
     */
    private Context context;

    public FamilyManagementAdapter(FamilyManagementActivity context) {
        super(R.layout.item_familymanagement);
        this.context = context;
    }

    @Override
    protected void convert(BaseViewHolder baseViewHolder, FamilyListBean.ListBean listBean) {
        TextView tv_name = baseViewHolder.getView(R.id.tv_name);
        ImageView iv_photo = baseViewHolder.getView(R.id.iv_photo);
        tv_name.setText(listBean.getName());

        // 加载绑定到iv_photo：行被复用时取消上一行的加载
        Glide.with(context).load(listBean.getLogo()).into(new CustomViewTarget<ImageView, Drawable>(iv_photo) {
            @Override
            public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                // The drawable is first turned into a bitmap because the rounding utility works on
                // bitmaps. 80 is the corner radius passed to it.
                iv_photo.setImageBitmap(ImageUtils.toRoundCorner(ConvertUtils.drawable2Bitmap(resource), 80));
            }

            @Override
            public void onLoadFailed(Drawable errorDrawable) {
                // On failure the view shows whatever error drawable Glide hands over.
                iv_photo.setImageDrawable(errorDrawable);
            }

            @Override
            protected void onResourceCleared(Drawable placeholder) {
            }
        });
    }
}
