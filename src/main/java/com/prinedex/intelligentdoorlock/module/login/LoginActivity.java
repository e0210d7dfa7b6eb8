/*
 * Start screen that routes to login or registration. It skips itself entirely when a user with a
 * non-empty token is already stored, opening MainActivity and finishing. Leaving from here needs
 * two back presses within 2000 ms.
 */
package com.prinedex.intelligentdoorlock.module.login;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.blankj.utilcode.util.ToastUtils;
import com.prinedex.intelligentdoorlock.R;
import com.prinedex.intelligentdoorlock.base.BaseActivity;
import com.prinedex.intelligentdoorlock.bean.UserBean;
import com.prinedex.intelligentdoorlock.module.login.activity.LoginsActivity;
import com.prinedex.intelligentdoorlock.module.login.activity.RegisterActivity;
import com.prinedex.intelligentdoorlock.module.main.activity.MainActivity;

import java.util.Timer;
import java.util.TimerTask;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

    private TextView tv_login;
    private TextView tv_register;
    private Intent intent;
    /**
     * Static, so it is shared by all instances of this screen; it is true only during the 2000 ms
     * after a first back press.
     */
    private static boolean mBackKeyPressed = false;

    @Override
    protected void init(Bundle savedInstanceState) throws PackageManager.NameNotFoundException {
        tv_login = findViewById(R.id.tv_login);
        tv_register = findViewById(R.id.tv_register);
        tv_login.setOnClickListener(this);
        tv_register.setOnClickListener(this);
        if(UserBean.getUserBean()!=null&&!TextUtils.isEmpty(UserBean.getUserBean().getUserToken())){
            intent = new Intent(LoginActivity.this, MainActivity.class);
            startActivity(intent);
            finish();
            Log.e("zt","执行了");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_login:
                intent = new Intent(LoginActivity.this, LoginsActivity.class);
                startActivity(intent);
                // The login path finishes this screen while registration keeps it, so going back
                // from registration returns here.
                finish();
                break;
            case R.id.tv_register:
                intent = new Intent(LoginActivity.this, RegisterActivity.class);
                startActivity(intent);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        if (!mBackKeyPressed) {
            ToastUtils.showShort("再按一次退出程序");
            mBackKeyPressed = true;
            // The Timer task clears the flag after 2000 ms. Example: presses at 0 s and 1.5 s
            // exit; presses at 0 s and 2.5 s show the toast twice.
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    mBackKeyPressed = false;
                }
            }, 2000);

        } else {
            finish();
            // finish() closes the screen, and System.exit(0) then ends the whole process.
            System.exit(0);
        }
    }

    @Override
    protected int getResourcesId() {
        return R.layout.activity_login;
    }

}
