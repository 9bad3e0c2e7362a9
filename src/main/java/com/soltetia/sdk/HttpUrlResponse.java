/*
 * Fetches a URL with HttpURLConnection lazily, on the first read of headers or body. The request
 * carries cookies from the shared CookieJar and the configured user agent, and cookies from the
 * response are stored back. A connection failure, or a status outside 200 to 399, is kept in the
 * error field, so every later read rethrows that same exception instead of connecting again. After
 * a successful connect, the stored URL becomes the connection's final URL.
 */
package com.soltetia.sdk;

import android.support.annotation.NonNull;

import com.soltetia.sdk.P2PBridge.HttpStatusException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class HttpUrlResponse implements Response {
    private String url;
    private HttpURLConnection connection;
    /**
     * Never cleared once set. connect only runs while both this field and connection are still
     * null.
     */
    private IOException error = null;
    private final CookieJar cookieJar;

    HttpUrlResponse(String url, CookieJar cookieJar) {
        this.url = url;
        this.cookieJar = cookieJar;
    }

    public final void connect() {
        try {

            HttpURLConnection connection = (HttpURLConnection) new URL(this.url).openConnection();
            connection.setConnectTimeout(20 * 1000);
            String urlForCookie = (this.url == null) ? "https://example.com" : this.url;
            String defaultCookie = cookieJar.cookieManager.getCookie(urlForCookie);
            connection.setRequestProperty("Cookie", defaultCookie);
            connection.setRequestProperty("User-Agent", Peer5Config.getUserAgent());
            connection.setRequestMethod("GET");
            // getResponseCode sends the GET and waits for the status line. Example: 404 or 500 is
            // stored as an HttpStatusException carrying that code, while 200 or 304 keeps the
            // connection open for reading.
            int statusCode = connection.getResponseCode();
            if (statusCode < 200 || statusCode >= 400) {
                // statusCode of 2xx and 3xx are ok, everything else is considered an error
                this.error = new HttpStatusException(new IOException("Failed loading url" + url), statusCode);
                connection.disconnect();
                return;
            }
            // From here on, getUrl and cookie storage use the address that actually answered
            // rather than the one requested.
            this.url = connection.getURL().toString();
            this.connection = connection;
        } catch (InterruptedIOException e) {
            this.error = e;
        } catch (IOException e) {
            this.error = e;
            ErrorReporter.reportException(e);
        }
    }

    @NonNull
    private InputStream openStream() throws IOException {
        if(error == null && connection == null) {
            this.connect();
        }
        if(error != null) {
            throw error;
        }
        return connection.getInputStream();
    }

    @NonNull
    @Override
    public final Map<String, String> getHeaders() throws IOException {
        HashMap<String, String> lowerCaseHeaders;
        if(error == null && connection == null) {
            this.connect();
        }

        if(error != null) {
            throw error;
        }

        Map<String, List<String>> headers = connection.getHeaderFields();

        // Response cookies are stored under the final URL. If URI cannot parse that URL, only the
        // cookies are lost; the headers are still returned.
        try {
            cookieJar.storeCookies(new URI(url), headers);
        }
        catch (URISyntaxException err) {
            ErrorReporter.logWarning("Unable to read cookies for url" + url);
        }

        lowerCaseHeaders = new HashMap<>();

        // Keeps only the first value of each header and lower-cases the name. The null key is
        // skipped, and a key whose value list is empty is dropped by the catch. Example:
        // "Content-Type: text/html" becomes content-type mapped to text/html.
        for (String key : headers.keySet()) {
            try {
                if (key != null) {
                    String v = headers.get(key).get(0);
                    lowerCaseHeaders.put(key.toLowerCase(), v);
                }
            }
            catch (Exception err) {

            }
        }

        return lowerCaseHeaders;
    }

    @NonNull
    @Override
    public final InputStream getBody() throws IOException {
        if(error != null) {
            throw error;
        }
        // openStream connects if no read has happened yet, so the body can be read without calling
        // getHeaders first; in that case response cookies are not stored.
        return openStream();
    }

    @NonNull
    @Override
    public final String getUrl() {
        return this.url;
    }

    @NonNull
    @Override
    public final String describe() {
        return "NativeRequest(" + this.url + ")";
    }
}
