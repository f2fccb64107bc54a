package com.pelnenix.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class ErrorTracker {
    /**
     * The build's version, from the "build_sha" meta-data of the app's manifest; null when absent.
     */
    public static String loadBuildVersionFromBundle(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // metaData is null when the manifest declares none. getString also gives null when
            // "build_sha" is absent.
            return info.metaData == null ? null : info.metaData.getString("build_sha");
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
