/*
 * Displays a person list with avatars using a plain RecyclerView adapter, and passes taps on each
 * row's add view to an onAddListener. setData replaces the adapter's own list and redraws it, and
 * onBindViewHolder fills rows from that list. MyViewHolder caches the three views it looks up once
 * per inflated row. The listener can be set before or after the data, and until it is set taps do
 * nothing.
 */
package com.prinedex.intelligentdoorlock.module.equipment.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.prinedex.intelligentdoorlock.R;
import com.prinedex.intelligentdoorlock.bean.AddPersonnelBean;

import java.util.ArrayList;
import java.util.List;

public class PersonListAdapter2 extends RecyclerView.Adapter<PersonListAdapter2.MyViewHolder> {
    /**
     * This is a copy owned by the adapter. setData copies entries into it, so later changes to the
     * caller's list are not shown until setData is called again.
     */
    private List<AddPersonnelBean.ListBean> list=new ArrayList<>();
    private onAddListener listener;
    /**
     * Passing an empty list empties the adapter. notifyDataSetChanged then rebinds every row,
     * since no finer-grained change is reported.
     */
    public void setData(List<AddPersonnelBean.ListBean> list) {
        if (this.list.size()>0){
            this.list.clear();
        }
        this.list.addAll(list);
        notifyDataSetChanged();
    }
    public void setAddListener(onAddListener listener){
        this.listener=listener;
    }
    @NonNull
    @Override
    public PersonListAdapter2.MyViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        return new MyViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_person_list, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(PersonListAdapter2.MyViewHolder holder, int position) {
        holder.tv_name.setText(list.get(position).getName());
        if (!TextUtils.isEmpty(list.get(position).getAvatar())){
            Glide.with(holder.itemView.getContext())
                    .load(list.get(position).getAvatar())
                    .apply(RequestOptions.bitmapTransform(new CircleCrop()))
                    .into(holder.iv_userphoto);

        } else {
            // Clearing first cancels any avatar request still pending for this recycled view, so a
            // late load cannot replace the default photo.
            Glide.with(holder.itemView.getContext()).clear(holder.iv_userphoto);
            holder.iv_userphoto.setImageResource(R.drawable.user_photo);
        }
        holder.tv_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The click reports the add view and the position the row had when it was bound.
                if (listener!=null)
                listener.onAddClick(holder.tv_add,position);
            }
        });


    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        TextView tv_name,tv_add;
        ImageView iv_userphoto;

        public MyViewHolder(View view) {
            super(view);
            tv_name=view.findViewById(R.id.tv_name);
            tv_add=view.findViewById(R.id.tv_add);
            iv_userphoto=view.findViewById(R.id.iv_userphoto);

        }
    }
}
