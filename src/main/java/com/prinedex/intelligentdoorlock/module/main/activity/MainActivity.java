/*
 * Main screen that keeps three fragments in one container and switches between them with three
 * bottom tabs. init recovers each fragment by tag or creates it, adds any new ones in a single
 * transaction, then shows the first. showTab hides every fragment but the chosen one and marks
 * only that tab selected. Fragments stay added while hidden, so switching tabs keeps their state
 * instead of recreating them.
 */
package com.prinedex.intelligentdoorlock.module.main.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.prinedex.intelligentdoorlock.R;
import com.prinedex.intelligentdoorlock.base.BaseActivity;
import com.prinedex.intelligentdoorlock.module.equipment.EquipmentFragment;
import com.prinedex.intelligentdoorlock.module.find.FindFrgment;
import com.prinedex.intelligentdoorlock.module.my.MyFragment;

/**
 *Describe:首页,底部标签切换 设备/发现/我的
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {

    /**
     * TAGS, fragments and tabs are parallel arrays: index 0 equipment, 1 find, 2 my. The creation
     * ternary and showTab both rely on this order.
     */
    private static final String[] TAGS = {"equipment", "find", "my"};
    private final Fragment[] fragments = new Fragment[3];
    private TextView[] tabs;

    @Override
    protected int getResourcesId() {
        return R.layout.activity_main;
    }

    @Override
    protected void init(Bundle savedInstanceState) throws PackageManager.NameNotFoundException {
        tabs = new TextView[]{findViewById(R.id.tab_equipment), findViewById(R.id.tab_find), findViewById(R.id.tab_my)};
        for (TextView tab : tabs) {
            tab.setOnClickListener(this);
        }
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        for (int i = 0; i < TAGS.length; i++) {
            // After a configuration change or restore, the fragment manager can already hold
            // fragments under these tags; reusing them avoids stacking a second copy in the
            // container.
            fragments[i] = fm.findFragmentByTag(TAGS[i]);
            if (fragments[i] == null) {
                fragments[i] = i == 0 ? new EquipmentFragment() : i == 1 ? new FindFrgment() : new MyFragment();
                ft.add(R.id.fl_content, fragments[i], TAGS[i]);
            }
        }
        ft.commit();
        // Transactions commit in order, so this show/hide is applied after the adds committed just
        // above.
        showTab(0);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tab_equipment:
                showTab(0);
                break;
            case R.id.tab_find:
                showTab(1);
                break;
            case R.id.tab_my:
                showTab(2);
                break;
        }
    }

    private void showTab(int index) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < fragments.length; i++) {
            if (i == index) {
                ft.show(fragments[i]);
            } else {
                ft.hide(fragments[i]);
            }
            // Exactly one tab, the one matching index, ends up selected.
            tabs[i].setSelected(i == index);
        }
        ft.commit();
    }
}
