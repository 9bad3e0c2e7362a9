/*
 * Each test sends requests from a player thread pool and waits with awaitPageRequest until the
 * proxy has called peer5Request for a URL. It then answers or fails that request through the
 * bridge, or lets it time out. Finally it checks what the player received and which requests
 * reached the origin. setUp also announces a playlist on the origin, and later scheme-less paths
 * resolve against that origin.
 */
package com.soltetia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentCallbacks2;
import android.os.Looper;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/***
 * The proxy as a player uses it. Robolectric runs no JavaScript, so the test plays the client
 * page through the bridge that the WebView holds as "nativeProxy"; a server on loopback is the
 * stream's origin.
 */
@RunWith(RobolectricTestRunner.class)
public class Peer5ProxyTest {
    /**
     * Upper bound for every wait on the player, the page request and the origin queue, so a stuck
     * proxy fails a test rather than hanging it.
     */
    private static final long WAIT_SECONDS = 10;

    private com.sun.net.httpserver.HttpServer origin;
    /** Path, User-Agent and Cookie of each request that reached the origin. */
    private final BlockingQueue<String[]> originRequests = new LinkedBlockingQueue<>();
    /**
     * A cached pool gives each play call its own thread, so a request can block on the page while
     * the test thread answers it.
     */
    private final ExecutorService player = Executors.newCachedThreadPool();
    private Peer5Provider provider;
    private String originUrl;

    @Before
    public void setUp() throws Exception {
        origin = com.sun.net.httpserver.HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        origin.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                originRequests.add(new String[]{exchange.getRequestURI().getPath(),
                        exchange.getRequestHeaders().getFirst("User-Agent"),
                        exchange.getRequestHeaders().getFirst("Cookie")});
                byte[] body = ("origin " + exchange.getRequestURI().getPath()).getBytes("UTF-8");
                // Every origin reply sets this cookie, and the bypass test expects it back on the
                // next direct request.
                exchange.getResponseHeaders().add("Set-Cookie", "session=42; Path=/");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        origin.start();
        originUrl = "http://127.0.0.1:" + origin.getAddress().getPort();
        provider = Peer5ProviderTest.start();
        // Each test starts with no bypassed segments; the playlist call that follows sets the
        // stream whose origin later paths resolve against.
        Peer5Sdk.bypassPeer5ForSegments(0);
        Peer5Sdk.getPeer5StreamUrl(originUrl + "/live/index.m3u8");
    }

    @After
    public void tearDown() {
        // headerTimeoutMs is static, so one test's shortened timeout is set back to 20 seconds
        // before the next test runs.
        P2PBridge.P2PResponse.headerTimeoutMs = 20 * 1000;
        player.shutdownNow();
        origin.stop(0);
    }

    private static final class Reply {
        int status;
        String contentLength;
        String body;
    }

    private Future<Reply> play(final String url) {
        return player.submit(new Callable<Reply>() {
            @Override
            public Reply call() throws IOException {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                Reply reply = new Reply();
                reply.status = connection.getResponseCode();
                reply.contentLength = connection.getHeaderField("Content-Length");
                // The body is read only on 200, because for an error status
                // HttpURLConnection.getInputStream throws.
                if (reply.status == 200) {
                    InputStream in = connection.getInputStream();
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    StreamUtils.copy(in, out);
                    reply.body = out.toString("UTF-8");
                }
                return reply;
            }
        });
    }

    private Reply playNow(String url) throws Exception {
        return play(url).get(WAIT_SECONDS, TimeUnit.SECONDS);
    }

    private String proxyUrl(String path) {
        return StreamUtils.toPeer5Url(originUrl + path);
    }

    /** Waits until the proxy has asked the page for the URL. */
    private P2PBridge.P2PResponse awaitPageRequest(String url) throws InterruptedException {
        long deadline = System.currentTimeMillis() + WAIT_SECONDS * 1000;
        while (System.currentTimeMillis() < deadline) {
            // Idling runs the posted peer5Request call on the main looper; the matching pending
            // entry is the one whose call text equals the last evaluated script.
            shadowOf(Looper.getMainLooper()).idle();
            for (P2PBridge.P2PResponse request : provider.bridge.pendingRequests.values()) {
                String call = "peer5Request(" + request.requestId + ", " + JSONObject.quote(url) + ")";
                if (call.equals(shadowOf(provider.webView.webView).getLastEvaluatedJavascript())) {
                    return request;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("the page was not asked for " + url);
    }

    private P2PBridge page() {
        return (P2PBridge) shadowOf(provider.webView.webView).getJavascriptInterface("nativeProxy");
    }

    @Test
    public void playlistAnsweredByThePageComesBackWithProxySegments() throws Exception {
        String playlistUrl = originUrl + "/live/index.m3u8";
        Future<Reply> reply = play(Peer5Sdk.getPeer5StreamUrl(playlistUrl));
        long id = awaitPageRequest(playlistUrl).requestId;

        // seg1.ts is relative and the second segment is absolute on another host; the blank line
        // and the tag lines should come back unchanged.
        String playlist = "#EXTM3U\n#EXTINF:4,\nseg1.ts\n\n#EXTINF:4,\nhttps://cdn.example.com/abs/seg2.ts\n";
        page().sendUrl(id, playlistUrl);
        // The page reports the original length, but the player must get the length of the
        // rewritten body, which is checked below.
        page().sendHeaders(id, "{\"content-type\":\"application/vnd.apple.mpegurl\",\"content-length\":\""
                + playlist.length() + "\"}");
        page().sendBody(id, playlist);

        // seg1.ts resolves against /live/index.m3u8 to /live/seg1.ts on the origin, then maps to
        // the proxy like any other URL.
        String expected = "#EXTM3U\n#EXTINF:4,\n" + proxyUrl("/live/seg1.ts") + "\n\n#EXTINF:4,\n"
                + StreamUtils.toPeer5Url("https://cdn.example.com/abs/seg2.ts") + "\n";
        Reply answer = reply.get(WAIT_SECONDS, TimeUnit.SECONDS);
        assertEquals(expected, answer.body);
        assertEquals(String.valueOf(expected.length()), answer.contentLength);
    }

    @Test
    public void bypassedSegmentsComeFromTheOriginWithUserAgentAndCookiesThenThePageIsAsked() throws Exception {
        Peer5Sdk.setUserAgent("TestPlayer/1.0");
        // Two segments go straight to the origin; calling getPeer5StreamUrl for the playlist
        // starts the new stream that this count applies to.
        Peer5Sdk.bypassPeer5ForSegments(2);
        Peer5Sdk.getPeer5StreamUrl(originUrl + "/live/index.m3u8");

        assertEquals("origin /live/seg1.ts", playNow(proxyUrl("/live/seg1.ts")).body);
        // The first origin request carries the User-Agent set above, and the second carries back
        // the cookie from the origin's first reply.
        assertEquals("TestPlayer/1.0", originRequests.poll(WAIT_SECONDS, TimeUnit.SECONDS)[1]);
        assertEquals("origin /live/seg2.ts", playNow(proxyUrl("/live/seg2.ts")).body);
        assertEquals("session=42", originRequests.poll(WAIT_SECONDS, TimeUnit.SECONDS)[2]);

        Future<Reply> third = play(proxyUrl("/live/seg3.ts"));
        long id = awaitPageRequest(originUrl + "/live/seg3.ts").requestId;
        page().sendUrl(id, originUrl + "/live/seg3.ts");
        page().sendHeaders(id, "{\"content-length\":\"8\"}");
        page().sendBody(id, "from p2p");
        assertEquals("from p2p", third.get(WAIT_SECONDS, TimeUnit.SECONDS).body);
        assertNull(originRequests.poll());
    }

    @Test
    public void segmentThePageFailsIsFetchedDirectlyUnlessItIsAnHttpError() throws Exception {
        Future<Reply> missing = play(proxyUrl("/live/seg4.ts"));
        // An HTTP error from the page reaches the player with that status, and no direct fetch
        // follows.
        page().sendError(awaitPageRequest(originUrl + "/live/seg4.ts").requestId, 404, "Not Found");
        assertEquals(404, missing.get(WAIT_SECONDS, TimeUnit.SECONDS).status);

        // the page's wait runs on Robolectric's clock, which the test moves on past the timeout
        P2PBridge.P2PResponse.headerTimeoutMs = 200;
        Future<Reply> late = play(proxyUrl("/live/seg5.ts"));
        awaitPageRequest(originUrl + "/live/seg5.ts");
        long deadline = System.currentTimeMillis() + WAIT_SECONDS * 1000;
        while (!late.isDone() && System.currentTimeMillis() < deadline) {
            // Each round moves Robolectric's clock one second, past the 200 ms header timeout,
            // then lets the proxy's threads run; the late segment then comes from the origin.
            shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
            Thread.sleep(50);
        }
        assertEquals("origin /live/seg5.ts", late.get(WAIT_SECONDS, TimeUnit.SECONDS).body);
    }

    @Test
    public void pathWithoutSchemeIsFetchedFromTheLastPlaylistsOrigin() throws Exception {
        String proxy = "http://127.0.0.1:" + Peer5Config.getServerPort();
        // The path has no scheme segment such as /http/, so the proxy takes the scheme and host
        // from the playlist announced in setUp.
        assertEquals("origin /live/seg6.ts", playNow(proxy + "/live/seg6.ts").body);
    }

    @Test
    public void debuggingPathIsAcknowledged() throws Exception {
        String proxy = "http://127.0.0.1:" + Peer5Config.getServerPort();
        assertEquals("Acknowledged", playNow(proxy + "/fdjklasfjdslfkj").body);
    }

    @Test
    public void criticalMemoryTrimAbortsPendingRequestsAndClosesTheWebView() throws Exception {
        Future<Reply> reply = play(proxyUrl("/live/seg7.ts"));
        awaitPageRequest(originUrl + "/live/seg7.ts");
        WebView webView = provider.webView.webView;

        // Neither of these lower trim levels releases the WebView.
        provider.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        provider.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        assertNotNull(provider.webView);

        provider.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
        // The critical level empties the pending requests and drops and destroys the WebView, yet
        // the waiting seg7 request is still answered, from the origin.
        assertTrue(provider.bridge.pendingRequests.isEmpty());
        assertNull(provider.webView);
        assertTrue(shadowOf(webView).wasDestroyCalled());
        assertEquals("origin /live/seg7.ts", reply.get(WAIT_SECONDS, TimeUnit.SECONDS).body);
    }
}
