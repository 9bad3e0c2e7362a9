package com.soltetia.sdk;

import android.webkit.CookieManager;

import java.net.URI;
import java.util.List;
import java.util.Map;

/***
 * Keeps the origin's cookies in the WebView's cookie store, so that direct requests and the
 * client page share them.
 */
final class CookieJar {
    final CookieManager cookieManager = CookieManager.getInstance();

    void storeCookies(URI uri, Map<String, List<String>> headers) {
        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            // A header map can hold a null key (HttpURLConnection puts the status line there).
            // Names compare ignoring case.
            if (header.getKey() == null || !header.getKey().equalsIgnoreCase("Set-Cookie")) {
                continue;
            }
            for (String cookie : header.getValue()) {
                // Every Set-Cookie value is stored under the full request URI.
                cookieManager.setCookie(uri.toString(), cookie);
            }
        }
    }
}
