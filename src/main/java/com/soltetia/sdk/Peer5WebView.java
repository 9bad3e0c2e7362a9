/*
 * Wraps the WebView that hosts the client page. initialize loads the bundled page with the API
 * key, and post runs work on the main looper. EventRunnable forwards player events to the page as
 * a peer5Event call, and the two client classes log page activity. The active flag gates each
 * JavaScript call and each log line here, so nothing is sent to or logged from the page before
 * initialize sets it.
 */
package com.soltetia.sdk;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

/***
 * The hidden WebView that runs the Peer5 client page; the page calls back through {@link #proxy}.
 */
final class Peer5WebView {
    static final String CLIENT_PAGE = "file:///android_asset/peer5.html";

    /**
     * Assigned from outside this class, since createWebView only builds one; it must be set before
     * initialize, which dereferences it.
     */
    WebView webView;
    String defaultUserAgent;
    final P2PBridge proxy;
    /**
     * volatile because runnables on the main looper read it while another thread may write it.
     */
    volatile boolean active = false;

    Peer5WebView(P2PBridge proxy) {
        this.proxy = proxy;
    }

    static WebView createWebView(Context context) {
        return new WebView(context);
    }

    void initialize(Context context) {
        active = true;
        // The key is URI-encoded into the id query parameter; active is set first so the page-load
        // callbacks that follow are logged.
        webView.loadUrl(CLIENT_PAGE + "?id=" + Uri.encode(Peer5Config.getApiKey()));
    }

    /***
     * Runs on the main looper; the WebView is never attached to a window, so View.post would not.
     */
    void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    static final class EventRunnable implements Runnable {
        private final Peer5WebView view;
        private final String eventName;
        private final String value;

        EventRunnable(Peer5WebView view, String eventName, String value) {
            this.view = view;
            this.eventName = eventName;
            this.value = value;
        }

        @Override
        public final void run() {
            if (view.active && view.webView != null) {
                // JSONObject.quote escapes both strings, so quotes in a value cannot break the
                // call; for event "playing" with value "12.5" this evaluates peer5Event("playing",
                // "12.5").
                view.webView.evaluateJavascript("peer5Event(" + JSONObject.quote(eventName) + ", "
                        + JSONObject.quote(value) + ")", null);
            }
        }
    }

    static final class ChromeClient extends WebChromeClient {
        private final Peer5WebView view;

        ChromeClient(Peer5WebView view) {
            this.view = view;
        }

        @Override
        public final boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            if (view.active) {
                ErrorReporter.logDebug("Peer5WebView console: " + consoleMessage.message()
                        + " (" + consoleMessage.sourceId() + ":" + consoleMessage.lineNumber() + ")");
            }
            // Returning true marks the message as handled, so WebView's own console logging is
            // skipped.
            return true;
        }
    }

    static final class ViewClient extends WebViewClient {
        private final Peer5WebView view;

        ViewClient(Peer5WebView view) {
            this.view = view;
        }

        @Override
        public final void onPageFinished(WebView webView, String url) {
            if (view.active) {
                ErrorReporter.logDebug("Peer5WebView loaded " + url);
            }
        }

        @Override
        public final void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
            if (view.active) {
                ErrorReporter.logWarning("Peer5WebView error " + errorCode + " " + description + " loading " + failingUrl);
            }
        }
    }
}
