/*
 * Small helpers for the proxy: UTF-8 encoding, stream copying, and mapping a stream URL to its
 * local proxy address.
 */
package com.soltetia.sdk;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

final class StreamUtils {
    private StreamUtils() {
    }

    static byte[] encode(String text) {
        return text.getBytes(Charset.forName("UTF-8"));
    }

    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        // Flushes but closes neither stream; the caller owns both.
        out.flush();
    }

    /***
     * The local proxy's URL for a stream URL: http://127.0.0.1:PORT/scheme/rest-of-url,
     * which SocketRequestHandler turns back into the original.
     */
    static String toPeer5Url(String url) {
        int schemeEnd = url.indexOf("://");
        return "http://127.0.0.1:" + Peer5Config.getServerPort() + "/" + url.substring(0, schemeEnd)
                + "/" + url.substring(schemeEnd + 3);
    }
}
