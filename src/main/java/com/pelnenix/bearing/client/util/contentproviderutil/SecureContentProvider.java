package com.pelnenix.bearing.client.util.contentproviderutil;

import android.content.ContentProvider;

import com.pelnenix.bearing.client.util.allowedutil.AllowedUtil;
import com.pelnenix.util.CCLogger;

/**
 * A provider that serves only the app itself and the allowed packages.
 */
public abstract class SecureContentProvider extends ContentProvider {
    /**
     * True lets the call go ahead. A refusal is logged under the caller's tag and action, and the
     * caller then returns its empty result.
     */
    protected boolean verifyPackageIsAllowed(String packageName, String tag, String action) {
        if (AllowedUtil.Companion.isAllowed(packageName)) {
            return true;
        }
        CCLogger.warn(tag, action, "refused calling package " + packageName);
        return false;
    }
}
