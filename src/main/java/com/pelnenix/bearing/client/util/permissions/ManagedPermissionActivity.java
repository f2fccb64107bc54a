package com.pelnenix.bearing.client.util.permissions;

/**
 * An activity that asks for permissions through its PermissionManager, and hands its
 * onRequestPermissionsResult on to it.
 */
public interface ManagedPermissionActivity {
    /**
     * Every result must go to this same manager, because it keeps the pending request codes.
     */
    PermissionManager getPermissionManager();
}
