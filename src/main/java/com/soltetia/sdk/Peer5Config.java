/*
 * Holds the SDK's process-wide settings in static fields: the API key read from the app manifest,
 * the debug flag, the local server port, the segment bypass counter, user agent choices and the
 * origin of the latest stream URL. Peer5Provider calls loadConfig during startup, and Peer5Sdk
 * writes the bypass count and the origin when a playlist URL is converted. Only the bypass
 * counter's setter and consumer are synchronized; the other fields are read and written without
 * locking.
 */
package com.soltetia.sdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.webkit.WebView;

import java.net.URL;

/***
 * Internal SDK configuration
 */

public final class Peer5Config {
    /**
     * Evaluated once when the class loads; true on Lollipop (API 21) and later, and callers check
     * it before doing any work.
     */
    final static boolean sdkSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

    /**
     * Stays -1 until setServerPort is called.
     */
    private static int serverPort = -1;

    /***
     * Number of upcoming segments that still bypass Peer5.
     */
    private static int bypassCount = 0;

    private static String apiKey = null;

    private static String userAgentOverride;
    /**
     * Uses the http.agent system property when set, otherwise the fixed SDK string.
     */
    private static String defaultUserAgent = System.getProperty("http.agent", "Peer5 Android SDK (2.8.1)");

    private static String serverOrigin = "";
    private static boolean debugEnabled = false;

    static String getApiKey() {
        return apiKey;
    }

    static boolean isDebugEnabled() {
        return debugEnabled;
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    static void enableWebDebugging() {
        debugEnabled = true;
        // Posts the WebView call to the main thread's looper instead of running it on the caller's
        // thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                WebView.setWebContentsDebuggingEnabled(true);
            }
        });
        BodyUtils.segmentLimit = 5;
    }

    static String getUserAgent() {
        // A null or empty override falls back to the default user agent.
        return TextUtils.isEmpty(userAgentOverride) ? defaultUserAgent : userAgentOverride;
    }

    static void loadConfig(Context context) {
        ErrorReporter.logDebug("ConfigData init called");
        // Runs its body only once: after a successful load apiKey is non-null and later calls
        // return here, while a failed load leaves it null so the next call tries again.
        if (apiKey != null) return;
        String token = null;
        try {
            ApplicationInfo app = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // Every failure path calls noOpStop and then throws IllegalArgumentException,
            // including a NameNotFoundException, which is rethrown as that type.
            if (app == null || app.metaData == null) {
                ErrorReporter.noOpStop();
                throw new IllegalArgumentException("ApplicationInfo null");
            }
            token = app.metaData.getString("com.soltetia.ApiKey");
            if (TextUtils.isEmpty(token)) {
                ErrorReporter.noOpStop();
                throw new IllegalArgumentException("apiKey is `null` or empty.");
            }
            ErrorReporter.setToken(token);
            // Debug mode comes from the default shared preferences key peer5Debug and is off when
            // the key is absent.
            debugEnabled = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("peer5Debug", false);
        } catch (PackageManager.NameNotFoundException e) {
            ErrorReporter.noOpStop();
            throw new IllegalArgumentException("getApplicationInfo threw: " + e.getMessage());
        }
        // Set last, so apiKey becomes non-null only after every check has passed.
        apiKey = token;
    }

    static int getServerPort() {
        return serverPort;
    }

    static void setServerPort(int port) {
        Peer5Config.serverPort = port;
    }

    synchronized static void setBypassCount(int count){
        bypassCount = count;
    }

    /**
     * Returns true and decrements while the count is positive: after setBypassCount(2), calls
     * return true, true, then false. Being synchronized keeps two threads from both taking the
     * last unit.
     */
    synchronized static boolean consumeBypassCount() {
        if (bypassCount > 0) {
            --bypassCount;
            return true;
        }
        return false;
    }

    static void setUserAgentOverride(String userAgent) {
        Peer5Config.userAgentOverride = userAgent;
    }

    static void setDefaultUserAgent(String defaultUserAgent) {
        Peer5Config.defaultUserAgent = defaultUserAgent;
    }

    static String getServerOrigin() {
        return serverOrigin;
    }

    static void updateServerOrigin(URL url) {
        serverOrigin = url.getProtocol() + "://" + url.getHost();
        int port = url.getPort();
        if (port > 0) {
            serverOrigin += ":" + Integer.toString(port);
        }
    }
}
