// Stand-in for XXPermissions, old API (com.hjq.permissions.OnPermission): the answer to a request.
package com.hjq.permissions;

import java.util.List;

public interface OnPermission {

    /** Some or all (isAll) of the asked permissions are granted. */
    void hasPermission(List<String> granted, boolean isAll);

    /** These were refused; quick is true when the user refused for good ("don't ask again"). */
    void noPermission(List<String> denied, boolean quick);
}
