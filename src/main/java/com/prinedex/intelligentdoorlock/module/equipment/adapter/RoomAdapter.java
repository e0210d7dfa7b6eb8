/*
 * Shows rooms as cards with a name, a device count and a logo. The logo is loaded through Glide,
 * scoped to the activity passed to the constructor.
 */
package com.prinedex.intelligentdoorlock.module.equipment.adapter;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.prinedex.intelligentdoorlock.R;
import com.prinedex.intelligentdoorlock.bean.RoomListBean;

public class RoomAdapter extends BaseQuickAdapter<RoomListBean.ListBean, BaseViewHolder> {
    private Context context;

    public RoomAdapter(FragmentActivity context) {
        super(R.layout.item_add_room);
        this.context=context;
    }

    @Override
    protected void convert(BaseViewHolder baseViewHolder, RoomListBean.ListBean listBean) {
        TextView tv_name = baseViewHolder.getView(R.id.tv_name);
        TextView tv_type = baseViewHolder.getView(R.id.tv_type);
        ImageView iv_room = baseViewHolder.getView(R.id.iview);
        // For a room with 3 devices the texts read "房间:" (room) followed by its name, and
        // "设备数量:3个" (device count: 3).
        tv_name.setText("房间:"+listBean.getName());
        tv_type.setText("设备数量:"+listBean.getDeviceNum()+"个");
        // Glide decodes the logo at 100 by 100 pixels and shows add_room if the load fails.
        // Loading into the same view replaces any earlier request made for that recycled row.
        RequestOptions options = new RequestOptions()
                .override(100, 100)
                .error(R.drawable.add_room);

        Glide.with(context).load(listBean.getLogo()).apply(options).into(iv_room);
    }
}
