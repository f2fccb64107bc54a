/*
 * Binds the event-based provider base to the http_retry table, keyed by the oid column, and builds
 * its URIs from the retry provider authority, an oid value and "httpRetry".
 */
package com.pelnenix.bearing.net.httpclient;

import android.net.Uri;

import androidx.annotation.NonNull;

import com.pelnenix.bearing.client.eventguide.model.EventBasedContentProvider;

public final class HttpRetryContentProvider extends EventBasedContentProvider {

    public static Uri.Builder getUri(@NonNull String oidColumnValue) {
        return EventBasedContentProvider.getUri(
            "com.pelnenix.appA359TZk4wL.httpretry.provider",
            oidColumnValue,
            "httpRetry"
        );
    }

    @NonNull
    @Override
    public String getTableName() {
        return "http_retry";
    }

    @NonNull
    @Override
    public String getOidColumn() {
        return "oid";
    }
}
