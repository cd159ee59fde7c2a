/*
 * Stand-in for the XXPermissions library (com.hjq.permissions), which no registry here serves:
 * only the members this app calls. Written for this app, not the library's own code.
 */
package com.hjq.permissions;

import java.util.List;

public interface OnPermissionCallback {
    /**
     * Called once the user has answered: the permissions granted, and whether all that were asked
     * for are among them (false when the user refused).
     */
    void onGranted(List<String> permissions, boolean allGranted);
}
