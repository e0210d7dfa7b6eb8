/*
 * Inflates each tab's layout, gives it the shared HTTP client and calls init before the view is
 * returned.
 */
package com.prinedex.intelligentdoorlock.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.prinedex.intelligentdoorlock.utils.retrofit.RetrofitClient;

/** Every tab of the home screen: inflates its layout into mRootView, then hands on to init. */
public abstract class BaseFragment extends Fragment {

    protected View mRootView;
    protected RetrofitClient mRetrofit;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        mRootView = inflater.inflate(setLayout(inflater), container, false);
        mRetrofit = RetrofitClient.getInstance();
        // Runs before onCreateView returns, so init must find views through mRootView, because
        // getView is still null at this point.
        init(savedInstanceState);
        return mRootView;
    }

    protected abstract int setLayout(LayoutInflater inflater);

    protected abstract void init(Bundle savedInstanceState);
}
