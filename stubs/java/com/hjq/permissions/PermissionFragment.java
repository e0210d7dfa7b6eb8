// Stand-in for XXPermissions, old API: the headless fragment that asks the system for the
// permissions and turns the answer into OnPermission calls, then removes itself.
package com.hjq.permissions;

import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public final class PermissionFragment extends Fragment {

    private static final int REQUEST_CODE = 0x5a;
    private String[] permissions;
    private OnPermission callback;

    void setRequest(String[] permissions, OnPermission callback) {
        this.permissions = permissions;
        this.callback = callback;
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (permissions == null || callback == null) {
            // recreated after a process restart: nobody is waiting for the answer any more
            getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            return;
        }
        // Asks the system for every name in the list at once, including special permissions, which
        // XXPermissions instead obtains through the system settings screens.
        requestPermissions(permissions, REQUEST_CODE);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] names, @NonNull int[] results) {
        if (requestCode != REQUEST_CODE || callback == null) {
            return;
        }
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        List<String> answered = new ArrayList<>();
        for (int i = 0; i < names.length && i < results.length; i++) {
            if (results[i] == PackageManager.PERMISSION_GRANTED) {
                answered.add(names[i]);
            }
        }
        // a cancelled request comes back empty: everything asked counts as refused
        for (String permission : permissions) {
            (answered.contains(permission) ? granted : denied).add(permission);
        }
        OnPermission answer = callback;
        callback = null;
        if (denied.isEmpty()) {
            answer.hasPermission(granted, true);
        } else {
            boolean quick = false;
            for (String permission : denied) {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(), permission)) {
                    quick = true;
                }
            }
            answer.noPermission(denied, quick);
            if (!granted.isEmpty()) {
                answer.hasPermission(granted, false);
            }
        }
        getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
    }
}
