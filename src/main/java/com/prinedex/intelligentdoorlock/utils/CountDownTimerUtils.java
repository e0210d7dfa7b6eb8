/*
 * Counts down on a TextView: each tick disables it and shows the whole seconds left, and the
 * finish restores the text captured at construction and re-enables it.
 */
package com.prinedex.intelligentdoorlock.utils;

import android.os.CountDownTimer;
import android.widget.TextView;

/**
 * 获取验证码倒计时：计时中按钮不可点击并显示剩余秒数，结束后恢复原文字
 */
public class CountDownTimerUtils extends CountDownTimer {

    private final TextView mTextView;
    private final CharSequence mOriginalText;

    public CountDownTimerUtils(TextView textView, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.mTextView = textView;
        this.mOriginalText = textView.getText();
    }

    @Override
    public void onTick(long millisUntilFinished) {
        mTextView.setEnabled(false);
        // Rounds up, so 59001 ms left shows "60s" and 1 ms shows "1s"; "0s" is never shown before
        // onFinish.
        mTextView.setText((millisUntilFinished + 999) / 1000 + "s");
    }

    @Override
    public void onFinish() {
        mTextView.setText(mOriginalText);
        mTextView.setEnabled(true);
    }
}
