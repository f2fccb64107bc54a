package com.pelnenix.bearing.client.eventguide.model;

import android.database.DatabaseUtils;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.pelnenix.bearing.client.util.db.EventContentProvider;

/**
 * A table provider whose URIs are content://authority/oid/path.
 */
public abstract class EventBasedContentProvider extends EventContentProvider {

    public static Uri.Builder getUri(@NonNull String authority, @NonNull String oid, @NonNull String path) {
        return new Uri.Builder().scheme("content").authority(authority).appendPath(oid).appendPath(path);
    }

    /**
     * Keeps the row whose oid column equals the URI's first segment, ANDed with the caller's
     * clause.
     */
    @Override
    protected String whereClauseForUri(@NonNull Uri uri, String whereClause) throws IllegalArgumentException {
        // The oid is quoted as an SQL literal, so a quote in the segment cannot end the string. A
        // URI with no path segments throws IndexOutOfBoundsException.
        String oidClause = getOidColumn() + " = " + DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(0));
        // The caller's clause is parenthesised so its OR terms cannot widen the match past the oid
        // test.
        return TextUtils.isEmpty(whereClause) ? oidClause : oidClause + " AND (" + whereClause + ")";
    }
}
