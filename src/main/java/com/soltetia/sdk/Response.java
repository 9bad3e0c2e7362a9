/*
 * Common contract for a fetched resource: a header map, a body stream, the URL it came from, and a
 * label used in log messages.
 */
package com.soltetia.sdk;

import android.support.annotation.NonNull;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

interface Response {
    @NonNull
    Map<String, String> getHeaders() throws IOException;

    @NonNull
    InputStream getBody() throws IOException;

    @NonNull
    String getUrl();

    @NonNull
    String describe();
}
