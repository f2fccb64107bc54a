package com.pelnenix.bearing.net.httpclient;

import androidx.annotation.Nullable;

import com.pelnenix.bearing.client.global.service.HubError;

/**
 * The outcome of a request: the error, or the parsed body.
 */
public class CompassHttpResult {
    private final HubError error;
    private final Result result;

    CompassHttpResult(@Nullable HubError error, @Nullable Object object) {
        this.error = error;
        // result is null exactly when error is not, so callers check getError first.
        this.result = error == null ? new Result(object) : null;
    }

    /**
     * Null on success.
     */
    @Nullable
    public HubError getError() {
        return error;
    }

    /**
     * Null whenever getError is not.
     */
    @Nullable
    public Result getResult() {
        return result;
    }

    public static class Result {
        private final Object object;

        Result(Object object) {
            this.object = object;
        }

        /**
         * The body parsed as JSON: a JSONArray, a JSONObject, or the text itself when it is
         * neither.
         */
        public Object getObject() {
            return object;
        }
    }
}
