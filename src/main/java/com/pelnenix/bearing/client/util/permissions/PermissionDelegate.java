package com.pelnenix.bearing.client.util.permissions;

import android.app.Activity;

import com.pelnenix.util.CCLogger;

import java.util.Arrays;

/**
 * Hears the answer to one permission request of an activity.
 */
public abstract class PermissionDelegate {
    protected final Activity activity;
    protected final String[] permissions;

    public PermissionDelegate(Activity activity, String[] permissions) {
        this.activity = activity;
        this.permissions = permissions;
    }

    /**
     * Runs when the user answers, or at once from requestPermissions when all the permissions are
     * already granted.
     */
    public abstract void onPermissionGranted();

    /**
     * Logs the refusal; a subclass adds what it means to its caller.
     */
    public void onPermissionDenied() {
        CCLogger.warn(activity.getClass().getSimpleName(), "onPermissionDenied", Arrays.toString(permissions) + " denied");
    }
}
