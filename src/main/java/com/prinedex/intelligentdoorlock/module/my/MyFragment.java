/*
 * Fragment for the "My" tab that shows the signed-in user's avatar, name and note, and routes taps
 * to the settings and About screens. The user record is read once in init, before initview uses
 * it. The profile views are filled only when that record is not empty, and the click listeners are
 * bound either way. Wallet and help only show a toast.
 */
package com.prinedex.intelligentdoorlock.module.my;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.blankj.utilcode.util.ObjectUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.bumptech.glide.Glide;
import com.prinedex.intelligentdoorlock.R;
import com.prinedex.intelligentdoorlock.base.BaseFragment;
import com.prinedex.intelligentdoorlock.bean.UserBean;

import de.hdodenhof.circleimageview.CircleImageView;

public class MyFragment extends BaseFragment implements View.OnClickListener {

    private CircleImageView ivUserphoto;
    private TextView tvUsername;
    private ImageView mySetting;
    private TextView tv_note;
    private RelativeLayout rlWallet;
    private RelativeLayout rlSetting;
    private RelativeLayout rlAbout;
    private RelativeLayout rlHelp;
    private Intent intent;
    /**
     * Captured once in init and not re-read, so the header shows the values from that moment.
     */
    private UserBean userBean;

    @Override
    protected int setLayout(LayoutInflater inflater) {
        return R.layout.fragment_my;
    }

    @Override
    protected void init(Bundle savedInstanceState) {
          // Must run before initview, which reads this field to decide whether to fill the header.
          userBean = UserBean.getUserBean();
        initview();
    }

    private void initview() {
        ivUserphoto = mRootView.findViewById(R.id.iv_userphoto);
        tvUsername = mRootView.findViewById(R.id.tv_username);
        tv_note = mRootView.findViewById(R.id.tv_note);
        mySetting = mRootView.findViewById(R.id.my_setting);
        rlWallet = mRootView.findViewById(R.id.rl_wallet);
        rlSetting = mRootView.findViewById(R.id.rl_setting);
        rlAbout = mRootView.findViewById(R.id.rl_about);
        rlHelp = mRootView.findViewById(R.id.rl_help);
        // ObjectUtils.isEmpty treats null as empty. With no stored user the avatar, name and note
        // keep their layout defaults, but the rows stay clickable.
        if (!ObjectUtils.isEmpty(userBean)){
            //头像、用户名、签名
            Glide.with(ivUserphoto).load(userBean.getAvatar()).into(ivUserphoto);
            tvUsername.setText(userBean.getName());
            tv_note.setText(userBean.getNote());
        }
        mySetting.setOnClickListener(this);
        rlWallet.setOnClickListener(this);
        rlSetting.setOnClickListener(this);
        rlAbout.setOnClickListener(this);
        rlHelp.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // There is no break here, so the settings icon falls through into the rl_setting case,
            // and both open MySettingActivity.
            case R.id.my_setting:
                /**个人设置**/
            case R.id.rl_setting:
                intent = new Intent(getActivity(),MySettingActivity.class);
                startActivity(intent);
                break;
            case R.id.rl_wallet:
                /**钱包**/
                ToastUtils.showShort("钱包");
                break;
            case R.id.rl_about:
                /**关于**/
                intent = new Intent(getActivity(),AboutActivity.class);
                startActivity(intent);
                break;
            case R.id.rl_help:
                /**帮助**/
                ToastUtils.showShort("帮助");
                break;
                default:
                    break;
        }
    }
}
