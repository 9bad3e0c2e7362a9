/*
 * Links Java readers to JavaScript running in a WebView through a map of pending P2PResponse
 * objects keyed by request id. The JavascriptInterface callbacks fill in a response's URL,
 * headers, body or error and open its condition variables. Readers block on those variables for up
 * to 20 seconds and wake when data arrives or when an error is set by sendError, a bad header
 * payload or abortAll. A request is removed from the map when its body or an error arrives, so
 * later callbacks for that id are only logged.
 */
package com.soltetia.sdk;

import android.os.ConditionVariable;
import android.support.annotation.NonNull;
import android.webkit.JavascriptInterface;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

final class P2PBridge {
    /**
     * Concurrent because the JavaScript callbacks run on a different thread from the readers. This
     * class only looks up and removes entries.
     */
    Map<Long, P2PResponse> pendingRequests = new ConcurrentHashMap<>();
    static long requestCounter = 0;


    @JavascriptInterface
    public final void sendError(long requestId, int statusCode, String errorString) {
        // A null message becomes a generic text naming the status; for example, status 404 gives
        // "Generic request error - status 404".
        errorString = errorString == null ? "Generic request error - status " + statusCode : errorString;

        ErrorReporter.logWarning("Error " + errorString + " in request " + requestId + " status code " + statusCode);

        P2PResponse req = pendingRequests.get(requestId);

        if(req == null) {
            ErrorReporter.logWarning("Tried to report error for requestId " + requestId);
            return;
        }

        // Opening both variables wakes any thread blocked on headers or body, and each of them
        // then throws the stored error.
        pendingRequests.remove(requestId);
        req.error = new HttpStatusException(new Exception(errorString), statusCode);
        req.headersReady.open();
        req.bodyReady.open();
    }

    @JavascriptInterface
    public final void sendBody(long requestId, String bodyString) throws UnsupportedEncodingException {

        if(requestId == -1) {
            // A requestId of -1 has no pending request; only the encoding is applied
            bodyString.getBytes("windows-1252");
            return;
        }

        P2PResponse req = pendingRequests.get(requestId);
        if(req == null) {
            ErrorReporter.logWarning("Tried to get request for requestId " + requestId + " and failed");
            return;
        }
        // The entry is removed before the body is stored, so a second body for the same id is
        // logged and ignored.
        pendingRequests.remove(requestId);

        req.bodyBytes = bodyString.getBytes("windows-1252");
        req.bodyReady.open();

    }

    @JavascriptInterface
    public final void sendHeaders(long requestId, String headersJson)
    {
        P2PResponse req = pendingRequests.get(requestId);
        if(req == null) {
            ErrorReporter.logWarning("Tried to get request for requestId " + requestId + " and failed");
            return;
        }

        try {
            // Headers do not remove the request, because the body still has to arrive under the
            // same id.
            req.headers = parseHeaders(headersJson);
            req.headersReady.open();
        } catch (Exception e) {
            req.error = new WrappedIoException(e);
            req.headersReady.open();
            req.bodyReady.open();
        }
    }

    @JavascriptInterface
    public final void sendUrl(long requestId, String url)
    {
        P2PResponse req = pendingRequests.get(requestId);
        if(req == null) {
            ErrorReporter.logWarning("Tried to get request for requestId " + requestId + " and failed");
            return;
        }

        // Only changes the URL that getUrl and describe report; it wakes no reader.
        req.url = url;
    }

    @NonNull
    private static HashMap<String, String> parseHeaders(String headersJson) throws JSONException {

        HashMap<String, String> headers = new HashMap<>();
        JSONObject headerObject = new JSONObject(headersJson);

        Iterator<String> iter = headerObject.keys();
        while(iter.hasNext()) {
            String key = iter.next();
            String value = headerObject.getString(key);
            headers.put(key.toLowerCase(), value);
        }
        return headers;
    }

    static final class P2PResponse implements Response {
        long requestId;
        private String url;
        private Map<String, String> headers;
        private byte[] bodyBytes;
        private IOException error = null;
        /**
         * The constructor also closes both variables, and this class only ever opens them, so once
         * a variable is opened every later block on it returns at once.
         */
        private ConditionVariable headersReady = new ConditionVariable();
        private ConditionVariable bodyReady = new ConditionVariable();
        /**
         * Static, so a change applies to every response. block returns false once the timeout
         * passes with the variable still closed.
         */
        static int headerTimeoutMs   = 20 * 1000;
        static int bodyTimeoutMs     = 20 * 1000;

        P2PResponse(long requestId, String url) {
            this.requestId = requestId;
            this.url = url;
            headersReady.close();
            bodyReady.close();
        }

        @NonNull
        @Override
        public final Map<String, String> getHeaders() throws IOException {

            // Headers can be ready while the body is still pending, so this waits on headersReady
            // only.
            if(!headersReady.block(headerTimeoutMs)) {
                throw new IOException("Could not get headers from JavaScript after Timeout");
            }

            if(error != null) {
                throw error;
            }
            return headers;
        }

        @NonNull
        @Override
        public final InputStream getBody() throws IOException {

            if(!this.bodyReady.block(bodyTimeoutMs)) {
                throw new IOException("Could not get body from JavaScript after Timeout", new TimeoutException("Timed out"));
            }

            // A ready body with no headers and no error means the body arrived without any
            // headers; this case is reported as an error rather than returning a body.
            if(headers == null && error == null) {
                throw new WrappedIoException(new IOException("Invalid state, headers null but body ready"));
            }

            if(error != null) {
                throw error;
            }
            return new ByteArrayInputStream(bodyBytes);
        }


        @Override
        @NonNull
        public final String getUrl() {
            return url;
        }

        @NonNull
        @Override
        public final String describe() {
            return "P2PResponse(" + url + "," + requestId + ")";
        }
    }

    static final class WrappedIoException extends IOException {
        WrappedIoException(Exception e) {
            super(e);
        }
    }

    static final class HttpStatusException extends IOException {
        final int statusCode;

        HttpStatusException(Exception ex, int statusCode) {
            super(ex);
            // Example: 404 stays 404, while 0, 99 and 601 all become 520.
            this.statusCode = statusCode < 100 || statusCode > 600 ? 520 : statusCode;
        }
    }

    /**
     * Fails every pending request with an interrupted-I/O error wrapped in WrappedIoException and
     * wakes its readers. It then empties the map, so later callbacks for those ids are ignored.
     */
    final void abortAll() {
        for(P2PResponse req : pendingRequests.values()) {
            req.error = new WrappedIoException(new InterruptedIOException("Response Aborted"));
            req.headersReady.open();
            req.bodyReady.open();

        }
        pendingRequests.clear();
    }
}
