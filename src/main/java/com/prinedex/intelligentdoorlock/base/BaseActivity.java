/*
 * Gives every screen one start-up order: layout, then the shared HTTP client, then the subclass's
 * init. It also provides a reusable blocking loading dialog and a status-bar helper.
 */
package com.prinedex.intelligentdoorlock.base;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.prinedex.intelligentdoorlock.utils.retrofit.RetrofitClient;

/**
 * Every screen: sets its layout, then hands on to init; holds the HTTP client, the page being
 * loaded by paged lists, and the loading dialog.
 */
public abstract class BaseActivity extends AppCompatActivity {

    protected RetrofitClient mRetrofit;
    protected int pageIndex = 1;
    private AlertDialog loadDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A layout id of 0 leaves setting the content view to the subclass.
        if (getResourcesId() != 0) {
            setContentView(getResourcesId());
        }
        // Set before init so init can start requests at once.
        mRetrofit = RetrofitClient.getInstance();
        try {
            init(savedInstanceState);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    protected abstract int getResourcesId();

    protected abstract void init(Bundle savedInstanceState) throws PackageManager.NameNotFoundException;

    public void showLoadDialog() {
        // Built on first use and then reused; it is not cancelable, so only dismissDialog closes
        // it.
        if (loadDialog == null) {
            loadDialog = new AlertDialog.Builder(this).setView(new ProgressBar(this)).setCancelable(false).create();
        }
        loadDialog.show();
    }

    public void dismissDialog() {
        // Does nothing when the dialog was never created or is already hidden.
        if (loadDialog != null && loadDialog.isShowing()) {
            loadDialog.dismiss();
        }
    }

    public static void setStatusBarLightMode(Activity activity, boolean dark) {
        View decor = activity.getWindow().getDecorView();
        int flags = decor.getSystemUiVisibility();
        // true adds the light-status-bar flag (dark icons) and false removes it; all other
        // visibility flags are kept.
        decor.setSystemUiVisibility(dark ? flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }
}
