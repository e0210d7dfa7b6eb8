/*
 * Shows the app's About screen and checks a remote server for a newer app build. It reads the
 * installed versionCode in init. A tap on the version row posts the tenant and package name to the
 * update endpoint and parses the reply into an UpgradeAppBean. If the server's versionCode is
 * higher, it starts a forced download through UpdateAppUtils. The privacy row opens H5Activity.
 */
package com.prinedex.intelligentdoorlock.module.my;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.blankj.utilcode.util.ToastUtils;
import com.prinedex.intelligentdoorlock.R;
import com.prinedex.intelligentdoorlock.base.BaseActivity;
import com.prinedex.intelligentdoorlock.bean.UpgradeAppBean;
import com.prinedex.intelligentdoorlock.module.login.activity.H5Activity;
import com.prinedex.intelligentdoorlock.utils.FastJsonTools;
import com.prinedex.intelligentdoorlock.utils.retrofit.BaseSubscriber;
import com.prinedex.intelligentdoorlock.utils.retrofit.ExceptionHandle;

import java.util.HashMap;

import model.UiConfig;
import model.UpdateConfig;

import org.json.JSONException;
import org.json.JSONObject;

import update.UpdateAppUtils;

public class AboutActivity extends BaseActivity implements View.OnClickListener {

    private RelativeLayout rlPrivacyPolicy;
    private RelativeLayout rlnewVersion;
    private TextView tvVersionNumber;

    @Override
    protected int getResourcesId() {
        return R.layout.activity_about;
    }

    @Override
    protected void init(Bundle savedInstanceState) throws PackageManager.NameNotFoundException {
        initview();
        // Runs during init, before the user can tap anything, so inspectVersion always compares
        // against a loaded value. A missing own package surfaces as the NameNotFoundException that
        // init declares.
        oldcode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
    }

    private void initview() {
        rlPrivacyPolicy = findViewById(R.id.rl_privacy_policy);
        rlnewVersion = findViewById(R.id.rlnew_version);
        tvVersionNumber = findViewById(R.id.tv_version_number);
        rlPrivacyPolicy.setOnClickListener(this);
        rlnewVersion.setOnClickListener(this);
        // The label is a fixed string. The update check compares the numeric oldcode and never
        // reads this text.
        tvVersionNumber.setText("1.1");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_privacy_policy:
                Intent intent = new Intent(this, H5Activity.class);
                startActivity(intent);
                break;
            case R.id.rlnew_version:
                inspectVersion();   //版本更新
                break;
            default:
                break;
        }
    }

    /**
     * oldcode is written in init. newcode and file are overwritten on every successful check.
     */
    private int oldcode;//本地应用版本号
    private int newcode;//服务器最新版本号
    private String file;//服务器最新版本apk下载地址


    /**
     * Builds the request map and lets postToXinge deliver the reply to the BaseSubscriber.
     * Parsing, comparison and the update dialog all happen inside onSuccess, so nothing is decided
     * until the server answers.
     */
    private void inspectVersion() {
        /**
         * 检测版本号更新
         * **/
        HashMap<String, Object> parmars = new HashMap<>();
        parmars.put("type", "release");//发布类型
        parmars.put("packageName", "com.prinedex.intelligentdoorlock");//应用包名
        parmars.put("tenant", "1");//租户ID

        mRetrofit.postToXinge("https://iot.vendor.example/rest/apptenant/viewByPackageName.htm", parmars, new BaseSubscriber() {
            @Override
            public void onSuccess(JSONObject jsonObject) throws JSONException {
                Log.e("zt", "服务器新版号==>" + jsonObject.toString());
                UpgradeAppBean upgradeAppBean = FastJsonTools.getBean(jsonObject.toString(), UpgradeAppBean.class);
                if (upgradeAppBean != null) {
                    // Only a parsed bean with code 0 goes on. A null bean or any other code ends
                    // the check without telling the user.
                    if (upgradeAppBean.getCode() == 0) {
                        file = upgradeAppBean.getFile();
                        newcode = upgradeAppBean.getVersionCode();
                        Log.e("zt", "oldcode=" + oldcode + ",newcode=" + newcode);
                        // Example: installed 3 and server 4 shows the update. Installed 4 and
                        // server 4, or installed 5 and server 4, does nothing, so equal builds
                        // never prompt.
                        if (oldcode < newcode) {
                            //需要更新
                            UpdateConfig updateConfig = new UpdateConfig();
                            // The downloaded APK is named after the package name echoed by the
                            // server, not this app's own package name.
                            updateConfig.setApkSaveName(upgradeAppBean.getPackageName());
                            updateConfig.setForce(true);//是否强制更新
                            UiConfig uiConfig = new UiConfig();
                            uiConfig.setUiType("SIMPLE");
                            // Chains the download URL, title, config and changelog note; update()
                            // launches the flow with the forced, SIMPLE-style dialog configured
                            // above.
                            UpdateAppUtils
                                    .getInstance()
                                    .apkUrl(file)
                                    .updateTitle("发现新版本")
                                    .updateConfig(updateConfig)
                                    .uiConfig(uiConfig)
                                    .updateContent(upgradeAppBean.getNote())
                                    .update();
                        }
                    }
                }

            }

            @Override
            public void onError(ExceptionHandle.ResponeThrowable e) {
                // Network and parse failures only show the handler's message; no fields change.
                ToastUtils.showShort(e.message);
            }
        });
    }
}
