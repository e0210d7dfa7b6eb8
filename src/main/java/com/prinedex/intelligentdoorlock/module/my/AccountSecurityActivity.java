/*
 * Account-security menu that routes taps on three rows. The password row opens
 * ResetPasswordActivity, the real-name row opens RealNameAuthenticationActivity, and the
 * security-phone row only shows a toast with its label.
 */
package com.prinedex.intelligentdoorlock.module.my;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.blankj.utilcode.util.ToastUtils;
import com.prinedex.intelligentdoorlock.R;
import com.prinedex.intelligentdoorlock.base.BaseActivity;

public class AccountSecurityActivity extends BaseActivity implements View.OnClickListener {

    private RelativeLayout rlAccountPassword;
    private RelativeLayout rlSecurityPhone;
    private RelativeLayout rlRealNameAuthentication;
    /**
     * Reused by both navigation cases; each tap replaces it with a fresh Intent before starting
     * the activity.
     */
    private Intent intent;

    @Override
    protected int getResourcesId() {
        return R.layout.activity_accountsecurity;
    }

    @Override
    protected void init(Bundle savedInstanceState) throws PackageManager.NameNotFoundException {
        // Binds the three rows and makes this activity their shared click listener, so every tap
        // goes through onClick's id switch.
        initview();
    }

    private void initview() {
        rlAccountPassword = findViewById(R.id.rl_account_password);
        rlSecurityPhone = findViewById(R.id.rl_security_phone);
        rlRealNameAuthentication = findViewById(R.id.rl_real_name_authentication);
        rlAccountPassword.setOnClickListener(this);
        rlSecurityPhone.setOnClickListener(this);
        rlRealNameAuthentication.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_account_password:
                /**修改账户密码**/
                intent = new Intent(this,ResetPasswordActivity.class);
                startActivity(intent);
                break;
            case R.id.rl_security_phone:
                ToastUtils.showShort("安全手机");
                break;
            case R.id.rl_real_name_authentication:
                /**实名认证**/
                intent = new Intent(this,RealNameAuthenticationActivity.class);
                startActivity(intent);
                break;
                default:
                    break;
        }
    }
}
