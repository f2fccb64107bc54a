/*
 * Keeps one delegate for each pending request code, asks Android for the permissions that are
 * missing, and calls the delegate back. The call comes at once when all permissions are already
 * granted, or else when the activity forwards onRequestPermissionsResult.
 */
package com.pelnenix.bearing.client.util.permissions;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.SparseArray;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Asks Android for an activity's permissions and tells each request's delegate the answer.
 */
public class PermissionManager {
    private final Activity activity;
    /**
     * A new request with a code that is still pending replaces the earlier delegate, which is then
     * never called.
     */
    private final SparseArray<PermissionDelegate> pendingDelegates = new SparseArray<>();

    public PermissionManager(Activity activity) {
        this.activity = activity;
    }

    /**
     * The delegate hears at once when every permission is already granted, else once the user
     * answers. A rationale, when given, is shown before Android asks.
     */
    public void requestPermissions(int requestCode, @NonNull String[] permissions, @NonNull PermissionDelegate delegate, @Nullable String rationale) {
        // With no results given, this checks the permissions currently held by the activity.
        if (allGranted(permissions, null)) {
            delegate.onPermissionGranted();
            return;
        }
        if (rationale != null) {
            // The toast shows next to Android's dialog and does not wait for the user.
            Toast.makeText(activity, rationale, Toast.LENGTH_LONG).show();
        }
        // The delegate is stored before asking, so the result can find it.
        pendingDelegates.put(requestCode, delegate);
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    /**
     * Called from the activity's onRequestPermissionsResult.
     */
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        PermissionDelegate delegate = pendingDelegates.get(requestCode);
        if (delegate == null) {
            return;
        }
        // The entry is removed before the callback, so a repeated result is ignored.
        pendingDelegates.remove(requestCode);
        // Android gives empty arrays when a request is interrupted. This check counts that case as
        // denied rather than as granted by an empty loop.
        if (permissions.length > 0 && allGranted(permissions, grantResults)) {
            delegate.onPermissionGranted();
        } else {
            delegate.onPermissionDenied();
        }
    }

    private boolean allGranted(String[] permissions, @Nullable int[] grantResults) {
        for (int i = 0; i < permissions.length; i++) {
            // With results, the index lines up with permissions. For example, [GRANTED, DENIED]
            // fails at index 1.
            int result = grantResults != null ? grantResults[i] : ContextCompat.checkSelfPermission(activity, permissions[i]);
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
