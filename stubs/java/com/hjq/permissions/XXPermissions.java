// Stand-in for XXPermissions, old API (com.hjq.permissions.XXPermissions):
// with(activity).permission(...).request(callback). Already granted permissions are answered at
// once; otherwise a headless fragment asks the system and hands the result to the callback.
// (Every screen of the app is a FragmentActivity; from any other activity the system is asked
// directly and its answer reaches only that activity's onRequestPermissionsResult.)
package com.hjq.permissions;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class XXPermissions {

    private final Activity activity;
    private final List<String> permissions = new ArrayList<>();

    private XXPermissions(Activity activity) {
        this.activity = activity;
    }

    public static XXPermissions with(Activity activity) {
        return new XXPermissions(activity);
    }

    public XXPermissions permission(String... permissions) {
        this.permissions.addAll(Arrays.asList(permissions));
        return this;
    }

    public void request(OnPermission callback) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                String[] asked = permissions.toArray(new String[0]);
                if (activity instanceof FragmentActivity) {
                    PermissionFragment fragment = new PermissionFragment();
                    fragment.setRequest(asked, callback);
                    ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction()
                            .add(fragment, PermissionFragment.class.getName())
                            .commitAllowingStateLoss();
                } else {
                    // The callback is never called on this path; the library also answers a plain
                    // Activity.
                    ActivityCompat.requestPermissions(activity, asked, 0);
                }
                return;
            }
        }
        callback.hasPermission(new ArrayList<>(permissions), true);
    }
}
