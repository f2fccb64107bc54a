/*
 * Performs HTTP GETs through HttpURLConnection, and each one yields a private Response holding the
 * status, headers, body bytes or an error. synchronousGet runs get on the calling thread and
 * parses the body as JSON, keeping the raw text when parsing fails. getLargeFileAsync runs get on
 * a shared cached thread pool and posts the outcome to the main looper. A status of 400 or above,
 * or any IOException, becomes a HubError; in both cases no body is read. The single static
 * instance shares one pool among all callers.
 */
package com.pelnenix.bearing.net.httpclient;

import android.os.Handler;
import android.os.Looper;

import com.pelnenix.bearing.client.global.service.HubError;

import org.json.JSONException;
import org.json.JSONTokener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's HTTP client, on HttpURLConnection. An answer of 400 or above is an error.
 */
public class CompassHttpClient {
    private static final CompassHttpClient instance = new CompassHttpClient();

    /**
     * A cached pool makes a new thread when none is idle, so concurrent downloads never wait
     * behind one another; idle threads are reused.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public static CompassHttpClient getInstance() {
        return instance;
    }

    /**
     * GETs the url on this thread; the result holds the error or the body parsed as JSON.
     */
    public CompassHttpResult synchronousGet(String url) {
        // Only the Accept header is sent; get sets every entry of the given map as a request
        // property.
        Response response = get(url, Collections.singletonMap("Accept", "application/json"));
        if (response.error != null) {
            return new CompassHttpResult(response.error, null);
        }
        String text = new String(response.body, StandardCharsets.UTF_8);
        try {
            // nextValue reads only the first JSON value, e.g. a body of [1,2] gives a JSONArray
            // and {"a":1} a JSONObject; text it cannot parse falls back to the plain string below.
            return new CompassHttpResult(null, new JSONTokener(text).nextValue());
        } catch (JSONException e) {
            return new CompassHttpResult(null, text);
        }
    }

    /**
     * GETs the url on a background thread; the callback hears of it on the main thread.
     */
    public void getLargeFileAsync(final String url, final Map<String, String> headers, final HttpClientResultCallback<byte[]> callback) {
        // Called on the caller's thread before the work is queued, so it always comes before the
        // finish or error callback.
        callback.didStartRequest();
        executor.execute(() -> {
            final Response response = get(url, headers);
            // Posting to the main looper lets callbacks touch views; a new Handler is created for
            // each request.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (response.error != null) {
                    callback.didFinishWithError(response.error);
                } else {
                    callback.didFinishRequest(response.statusCode, response.headers, response.body);
                }
            });
        });
    }

    private Response get(String url, Map<String, String> headers) {
        Response response = new Response();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            // getResponseCode sends the request itself, so a failure to connect surfaces here as
            // an IOException.
            response.statusCode = connection.getResponseCode();
            // For 400 and above the status and the server's reason phrase go into the error, the
            // body is left unread and headers stay null.
            if (response.statusCode >= 400) {
                response.error = new HubError(response.statusCode, connection.getResponseMessage());
                return response;
            }
            response.headers = new HttpHeaders(connection.getHeaderFields());
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int read; (read = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, read);
                }
                response.body = body.toByteArray();
            }
        } catch (IOException e) {
            // Status 0 marks a transport failure, unlike the HTTP codes above; the message is the
            // exception's text.
            response.error = new HubError(0, e.toString());
        } finally {
            // Runs on every path, including the early return for error statuses.
            if (connection != null) {
                connection.disconnect();
            }
        }
        return response;
    }

    private static class Response {
        int statusCode;
        HttpHeaders headers;
        byte[] body;
        HubError error;
    }
}
