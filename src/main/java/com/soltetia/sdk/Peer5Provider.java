/*
 * Uses a ContentProvider's onCreate as the SDK's startup hook. It loads the config, builds a
 * P2PBridge and a configured hidden WebView, wraps them in a Peer5Loader and starts an HttpServer
 * on it. insert serves as an event channel: the eventName and value entries of the ContentValues
 * are logged and posted to the web view. query, update, delete and getType do nothing. Under some
 * memory-trim levels the web view is torn down and dropped, and events arriving after that are
 * logged but discarded.
 */
package com.soltetia.sdk;

import android.content.ComponentCallbacks2;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class Peer5Provider extends ContentProvider {
    /**
     * These are set in onCreate in the order bridge, webView, loader, worker. webView is null
     * before that and again after onTrimMemory.
     */
    Peer5Loader loader = null;

    HttpServer worker = null;

    P2PBridge bridge;

    Peer5WebView webView;

    /**
     * Set before any setup work, so an exception partway through onCreate does not allow a second
     * attempt.
     */
    private boolean initialized = false;

    @Override
    public int delete(@NonNull Uri uri, @Nullable String s, @Nullable String[] strings) {
        return 0; // no-op
    }

    @Override
    @Nullable
    public String getType(@NonNull Uri uri) {
        return null; // no-op
    }

    @Override
    @Nullable
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        // A null ContentValues is ignored; the result is null on every path.
        if (values == null) {
            return null;
        }
        try {
            // A non-string value here throws ClassCastException, which the catch below logs and
            // reports.
            String eventName = (String) values.get("eventName");
            String eventValue = (String) values.get("value");
            ErrorReporter.logInfo("Player Event (" + eventName + ", " + eventValue + ")");
            // Events that arrive before setup finishes or after teardown are logged but not
            // forwarded.
            if (webView == null) {
                return null;
            }
            // Queued through post onto the web view's thread instead of running on the caller's
            // thread.
            webView.post(new Peer5WebView.EventRunnable(webView, eventName, eventValue));
        } catch (Exception e) {
            ErrorReporter.logWarning("Failure logging event");
            ErrorReporter.reportException(e);
        }
        return null;
    }

    @Override
    public boolean onCreate() {
        // Below Lollipop the provider reports failure and none of the fields are created.
        if (!Peer5Config.sdkSupported) {
            return false;
        }

        try {
            Context context = getContext();
            if (context == null || initialized) {
                return false;
            }
            initialized = true;
            // Initialised before loadConfig because loadConfig logs and calls noOpStop.
            ErrorReporter.init(context);
            // Throws IllegalArgumentException when the manifest has no API key; the catch below
            // reports it and onCreate returns false.
            Peer5Config.loadConfig(context);
            bridge = new P2PBridge();
            // Now initialize the web view
            Peer5WebView w = new Peer5WebView(bridge);
            ErrorReporter.logDebug("Peer5WebView initializePeer5Web enter with uid:" + android.os.Process.myUid());
            w.webView = Peer5WebView.createWebView(context);
            WebView.setWebContentsDebuggingEnabled(Peer5Config.isDebugEnabled());
            final WebSettings webSettings = w.webView.getSettings();
            // Caching is turned off and the existing cache and history are cleared, so each start
            // loads the page fresh.
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            webSettings.setAppCacheEnabled(false);
            // Lets pages loaded from file URLs reach other file and content URLs.
            webSettings.setAllowFileAccessFromFileURLs(true);
            webSettings.setAllowFileAccess(true);
            webSettings.setAllowContentAccess(true);
            webSettings.setAllowUniversalAccessFromFileURLs(true);
            w.webView.clearHistory();
            w.webView.clearCache(true);
            // Keeps the WebView's own user agent in w.defaultUserAgent before replacing it with
            // the one from Peer5Config.
            if (TextUtils.isEmpty(w.defaultUserAgent)) {
                w.defaultUserAgent = webSettings.getUserAgentString();
            }
            webSettings.setUserAgentString(Peer5Config.getUserAgent());
            webSettings.setJavaScriptEnabled(true);
            CookieManager.getInstance().setAcceptThirdPartyCookies(w.webView, true);
            // Exposes w.proxy to page scripts as nativeProxy; onTrimMemory removes it under the
            // same name.
            w.webView.addJavascriptInterface(w.proxy, "nativeProxy");
            w.webView.setWebChromeClient(new Peer5WebView.ChromeClient(w));
            w.webView.setWebViewClient(new Peer5WebView.ViewClient(w));

            // Runs after the clients and the script interface are attached, so the page can use
            // them from its first load.
            w.initialize(context);
            ErrorReporter.logDebug("Peer5WebView initializePeer5Web leave");
            // Published only after initialize returns, so insert drops events until this point.
            webView = w;
            loader = new Peer5Loader(webView, bridge);
            worker = new HttpServer(loader);
            // The server starts last, once the loader holds both the web view and the bridge.
            worker.start();
            ErrorReporter.logDebug("Initialization of Peer5 completed successfully");
            return true;
        } catch (Exception e) {
            ErrorReporter.reportException(e);
            return false;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        try {
            if (!Peer5Config.sdkSupported) {
                return;
            }
            super.onConfigurationChanged(newConfig);
            // Re-initialises the error reporter with the current context after a configuration
            // change.
            ErrorReporter.init(getContext());
            ErrorReporter.logDebug("Peer5Provider onConfigurationChanged newConfig=" + newConfig);
        } catch (Exception e) {
            ErrorReporter.reportException(e);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (!Peer5Config.sdkSupported) {
            return;
        }
        ErrorReporter.logDebug("Peer5Provider onLowMemory");
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        if (!Peer5Config.sdkSupported || webView == null) {
            return;
        }
        // Only levels strictly between TRIM_MEMORY_RUNNING_LOW and TRIM_MEMORY_UI_HIDDEN pass
        // these two checks. Of the standard constants, that is TRIM_MEMORY_RUNNING_CRITICAL (15);
        // RUNNING_LOW (10) and UI_HIDDEN (20) return early.
        if (level >= ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN){
         return;
        }
        if (level <= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW){
            return;
        }
        try {
            ErrorReporter.logDebug("Peer5Provider onTrimMemory(" + level +")");
            // Pending bridge work is aborted before the web view it serves is torn down.
            bridge.abortAll();
            Peer5WebView w = webView;
            if (w.active && w.webView != null) {
                ErrorReporter.logDebug("Peer5WebView close called");
                // Marking the view inactive first stops this teardown from running twice on the
                // same view. It then disables scripts, removes the interface, loads a blank page
                // and destroys the view.
                w.active = false;
                w.webView.getSettings().setJavaScriptEnabled(false);
                w.webView.removeJavascriptInterface("nativeProxy");
                w.webView.loadUrl("about:blank");
                w.webView.destroy();
                w.webView = null;
            }
        } catch (Exception e) {
            ErrorReporter.reportException(e);
        } finally {
            // Runs even if teardown threw, so insert drops every later event. The initialized flag
            // keeps onCreate from rebuilding the web view, and the loader keeps its own reference
            // to it.
            webView = null;
        }
    }

    @Override
    public void shutdown() {
        super.shutdown();
        if (!Peer5Config.sdkSupported) {
            return; // no-op for old SDKs
        }
        ErrorReporter.logDebug("Peer5Provider shutdown");
    }

    @Override
    @Nullable
    public Cursor query(@NonNull Uri uri, @Nullable String[] strings, @Nullable String s,
            @Nullable String[] strings1, @Nullable String s1) {
        return null; // no-op
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String s,
            @Nullable String[] strings) {
        return 0; // no-op
    }
}
