/*
 * Shows the activity_familylocation layout, and init adds no setup of its own beyond that.
 */
package com.prinedex.intelligentdoorlock.module.equipment.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;

import com.prinedex.intelligentdoorlock.R;
import com.prinedex.intelligentdoorlock.base.BaseActivity;

public class FamilyLocationActivity extends BaseActivity {
    @Override
    protected int getResourcesId() {
        return R.layout.activity_familylocation;
    }

    @Override
    protected void init(Bundle savedInstanceState) throws PackageManager.NameNotFoundException {
    }
}
