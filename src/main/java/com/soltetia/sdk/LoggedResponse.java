/*
 * Decorates another Response with timing breadcrumbs: one when it is built, and one after each
 * headers or body call giving the milliseconds since construction.
 */
package com.soltetia.sdk;

import android.support.annotation.NonNull;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

final class LoggedResponse implements Response {
    private final Response delegate;
    /**
     * Set at construction, so the elapsed times also include any wait before the first read.
     */
    private final long startTime = System.currentTimeMillis();

    LoggedResponse(Response delegate) {
        this.delegate = delegate;
        ErrorReporter.logInfo(delegate.describe() + " for " + delegate.getUrl() + " started ");
    }


    @NonNull
    @Override
    public final Map<String, String> getHeaders() throws IOException {
        try {
            return delegate.getHeaders();
        } finally {
            long elapsed = System.currentTimeMillis() - startTime;

            ErrorReporter.logInfo(delegate.describe() + " headers available after: " + elapsed);
        }
    }

    @NonNull
    @Override
    public final InputStream getBody() throws IOException {
        try {
            return delegate.getBody();
        } finally {
            long elapsed = System.currentTimeMillis() - startTime;

            ErrorReporter.logInfo(delegate.describe() + " body available after: " + elapsed);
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
        return "LoggedResponse(" + delegate.describe() + ")";
    }
}
