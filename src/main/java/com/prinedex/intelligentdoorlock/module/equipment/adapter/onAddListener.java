/*
 * Callback that PersonListAdapter2 uses to report a tap on a row's add view, with the row's
 * position.
 */
package com.prinedex.intelligentdoorlock.module.equipment.adapter;

import android.view.View;

public interface onAddListener {
    void onAddClick(View view, int position);
}
