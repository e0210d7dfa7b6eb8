// Stand-in for Android-PickerView (com.bigkoo.pickerview.listener.OnTimeSelectListener):
// told the date/time the user confirmed.
package com.bigkoo.pickerview.listener;

import android.view.View;

import java.util.Date;

public interface OnTimeSelectListener {
    /** v is the view the picker was shown for; null after show(). */
    void onTimeSelect(Date date, View v);
}
