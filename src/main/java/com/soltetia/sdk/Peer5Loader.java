/*
 * Turns a proxy request into a Response in one of two ways. route asks the client page in the
 * WebView for the URL, and fetch fetches it over HTTP directly. Both paths share one CookieJar.
 */
package com.soltetia.sdk;

import org.json.JSONObject;

/***
 * Hands requests to the client page in the WebView, or fetches them directly.
 */
final class Peer5Loader {
    private final Peer5WebView webView;
    private final P2PBridge bridge;
    private final CookieJar cookieJar = new CookieJar();

    Peer5Loader(Peer5WebView webView, P2PBridge bridge) {
        this.webView = webView;
        this.bridge = bridge;
    }

    Response route(final String url) {
        final long requestId;
        // The counter is a static on P2PBridge, so the increment is locked on that class to give
        // each request a unique id across threads.
        synchronized (P2PBridge.class) {
            requestId = ++P2PBridge.requestCounter;
        }
        P2PBridge.P2PResponse response = new P2PBridge.P2PResponse(requestId, url);
        // Registered before the JavaScript call is posted, so a page answer that arrives right
        // away finds its entry.
        bridge.pendingRequests.put(requestId, response);
        webView.post(new Runnable() {
            @Override
            public void run() {
                if (webView.active && webView.webView != null) {
                    webView.webView.evaluateJavascript(
                            "peer5Request(" + requestId + ", " + JSONObject.quote(url) + ")", null);
                }
            }
        });
        return wrapResponse(new LoggedResponse(response));
    }

    Response fetch(String url) {
        return new HttpUrlResponse(url, cookieJar);
    }

    Response wrapResponse(Response response) {
        return new FallbackResponse(response, cookieJar);
    }
}
