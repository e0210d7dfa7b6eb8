/*
 * Declares an activity that returns layout id 0 and has an empty init, so it adds nothing to what
 * BaseActivity does on its own.
 */
package com.prinedex.intelligentdoorlock.module.equipment;

import android.content.pm.PackageManager;
import android.os.Bundle;

import com.prinedex.intelligentdoorlock.base.BaseActivity;

public class NotificationActivity extends BaseActivity {

    @Override
    protected int getResourcesId() {
        return 0;
    }

    @Override
    protected void init(Bundle savedInstanceState) throws PackageManager.NameNotFoundException {

    }
}
