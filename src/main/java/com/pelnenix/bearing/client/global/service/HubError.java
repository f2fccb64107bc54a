package com.pelnenix.bearing.client.global.service;

/**
 * A failed request: the HTTP status (0 when no answer came) and what went wrong.
 */
public class HubError {
    public final int statusCode;
    public final String hubErrorMessage;

    public HubError(int statusCode, String hubErrorMessage) {
        this.statusCode = statusCode;
        this.hubErrorMessage = hubErrorMessage;
    }

    @Override
    public String toString() {
        // For example, status 0 with the message "timeout" prints "HubError 0: timeout".
        return "HubError " + statusCode + ": " + hubErrorMessage;
    }
}
