/*
 * Wraps another Response and falls back to a direct fetch when reading headers or body throws an
 * IOException that is not an HttpStatusException. It reports the error, replaces the delegate with
 * an HttpUrlResponse for the same URL, and retries that read once. HTTP status errors are rethrown
 * unchanged, so a server error is not fetched again.
 */
package com.soltetia.sdk;

import android.support.annotation.NonNull;

import com.soltetia.sdk.P2PBridge.HttpStatusException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

final class FallbackResponse implements Response {
    /**
     * Not final because the first non-status failure swaps it for the direct fetch, and every
     * later call then uses the replacement.
     */
    private Response delegate;
    private final CookieJar cookieJar;

    FallbackResponse(Response delegate, CookieJar cookieJar) {
        this.delegate = delegate;
        this.cookieJar = cookieJar;
    }

    @NonNull
    @Override
    public final Map<String, String> getHeaders() throws IOException {
        try {
            return delegate.getHeaders();
        } catch (IOException e) {
            if(e instanceof HttpStatusException) {
                throw e;
            }
            ErrorReporter.reportException(e);
            // The retry is outside the try, so if the direct fetch also fails, its exception goes
            // to the caller.
            delegate = new HttpUrlResponse(delegate.getUrl(), cookieJar);
            return delegate.getHeaders();
        }
    }

    @NonNull
    @Override
    public final InputStream getBody() throws IOException {
        try {
            return delegate.getBody();
        } catch (IOException e) {
            if(e instanceof HttpStatusException) {
                throw e;
            }
            ErrorReporter.reportException(e);
            delegate = new HttpUrlResponse(delegate.getUrl(), cookieJar);
            return delegate.getBody();
        }
    }

    @NonNull
    @Override
    public final String getUrl() {
        return delegate.getUrl();
    }

    @NonNull
    @Override
    public final String describe() {
        return "FallbackResponse(" + delegate.describe() + ")";
    }
}
