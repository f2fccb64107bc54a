package com.pelnenix.bearing.net.httpclient;

import com.pelnenix.bearing.client.global.service.HubError;

/**
 * What an asynchronous request reports, on the main thread.
 */
public interface HttpClientResultCallback<T> {
    void didStartRequest();

    /**
     * Only statuses below 400 come here, with the whole body.
     */
    void didFinishRequest(int statusCode, HttpHeaders headers, T response);

    void didFinishWithError(HubError error);
}
