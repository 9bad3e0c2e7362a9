/*
 * Robolectric tests that start the SDK through Peer5Provider and check what onCreate sets up: a
 * listening proxy port, the bridge exposed to the WebView, and the client page URL with the API
 * key. They also cover the no-key path, the playlist-only URL mapping, and the forwarding of
 * inserted player events to the page. Peer5ProxyTest reuses start().
 */
package com.soltetia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Looper;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class Peer5ProviderTest {
    static final String AUTHORITY = "com.quatano.myapp.myapplication.peer5";

    /***
     * Starts the SDK as Android does, through the provider of the manifest, and waits until its
     * proxy listens. The reporter is kept off: it would send its reports to the Sentry service.
     */
    static Peer5Provider start() throws InterruptedException {
        ErrorReporter.disabled = true;
        // Readiness is taken as the configured port changing from this value; polling every 10 ms,
        // the loop gives up after ten seconds and returns the provider whether or not the port
        // moved.
        int previousPort = Peer5Config.getServerPort();
        Peer5Provider provider = Robolectric.setupContentProvider(Peer5Provider.class, AUTHORITY);
        long deadline = System.currentTimeMillis() + 10000;
        while (Peer5Config.getServerPort() == previousPort && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        return provider;
    }

    @Test
    public void onCreateStartsTheProxyAndLoadsTheClientPageWithTheKey() throws Exception {
        Peer5Provider provider = start();

        // Opening a loopback socket throws unless something accepts connections on that port.
        new Socket(InetAddress.getLoopbackAddress(), Peer5Config.getServerPort()).close();
        ShadowWebView webView = shadowOf(provider.webView.webView);
        assertSame(provider.bridge, webView.getJavascriptInterface("nativeProxy"));
        assertEquals(Peer5Config.getUserAgent(), provider.webView.webView.getSettings().getUserAgentString());
        assertEquals("file:///android_asset/peer5.html?id=YOUR_PEER5_API_KEY", webView.getLastLoadedUrl());
        // open throws if peer5.html is not among the assets, so this checks that the page the
        // WebView loads is bundled.
        RuntimeEnvironment.getApplication().getAssets().open("peer5.html").close();
    }

    @Test
    public void withoutTheApiKeyNoProxyStarts() throws Exception {
        ErrorReporter.disabled = true;
        // The key is cached in a static field of Peer5Config, so it is cleared by reflection and
        // the manifest meta-data is removed as well, leaving no source for it.
        Field apiKey = Peer5Config.class.getDeclaredField("apiKey");
        apiKey.setAccessible(true);
        apiKey.set(null, null);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.remove("com.soltetia.ApiKey");

        Peer5Provider provider = Robolectric.setupContentProvider(Peer5Provider.class, AUTHORITY);

        assertNull(provider.worker);
        assertNull(provider.webView);
        assertNull(Peer5Config.getApiKey());
    }

    @Test
    public void onlyPlaylistUrlsTurnIntoProxyUrls() throws Exception {
        start();
        String proxy = "http://127.0.0.1:" + Peer5Config.getServerPort();

        // Only a path ending in .m3u8, in any letter case, is mapped; a .m3u8 inside the query of
        // an .mp4 URL leaves that URL unchanged.
        assertEquals(proxy + "/https/cdn.example.com/live/index.m3u8?token=1",
                Peer5Sdk.getPeer5StreamUrl("https://cdn.example.com/live/index.m3u8?token=1"));
        assertEquals(proxy + "/http/cdn.example.com:8080/LIVE.M3U8",
                Peer5Sdk.getPeer5Url("http://cdn.example.com:8080/LIVE.M3U8"));
        assertEquals("https://cdn.example.com/movie.mp4?list=index.m3u8",
                Peer5Sdk.getPeer5StreamUrl("https://cdn.example.com/movie.mp4?list=index.m3u8"));
    }

    @Test
    public void playerEventReachesThePage() throws Exception {
        Peer5Provider provider = start();
        ContentValues values = new ContentValues();
        values.put("eventName", "playing");
        values.put("value", "12.5");

        RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse("content://" + AUTHORITY), values);
        // The insert posts the event to the main looper, so the looper is idled before the
        // WebView's last script is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("peer5Event(\"playing\", \"12.5\")",
                shadowOf(provider.webView.webView).getLastEvaluatedJavascript());
    }
}
