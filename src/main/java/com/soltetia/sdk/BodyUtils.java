package com.soltetia.sdk;

import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

final class BodyUtils {
    /***
     * Number of segments that bypass Peer5 for each new stream.
     */
    static int bypassCount = 0;

    static int segmentLimit;

    private BodyUtils() {
    }

    /**
     * Only the URL path is checked, ignoring case. "LIVE.M3U8" counts as a playlist, but
     * "movie.mp4?list=index.m3u8" does not.
     */
    static boolean isPlaylist(String url) {
        String path = Uri.parse(url).getPath();
        return path != null && path.toLowerCase(Locale.US).endsWith(".m3u8");
    }

    /***
     * Playlists always go through Peer5, and their body is rewritten.
     */
    static boolean isBypassUrl(String url) {
        return isPlaylist(url);
    }

    /***
     * Points each URI line of a playlist at the local proxy, resolved against the playlist's URL.
     */
    static byte[] rewriteBody(String url, byte[] body) throws MalformedURLException, UnsupportedEncodingException {
        // Split with limit -1 keeps trailing empty parts, so "a\nb\n" gives three parts and is
        // rebuilt with its final newline.
        URL base = new URL(url);
        String[] lines = new String(body, "UTF-8").split("\n", -1);
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            if (i > 0) {
                result.append('\n');
            }
            // Blank lines and tags are copied untrimmed. A URI line is trimmed and resolved
            // against the playlist URL: "seg1.ts" under .../live/index.m3u8 becomes
            // .../live/seg1.ts, and absolute URLs stay as they are.
            if (line.isEmpty() || line.startsWith("#")) {
                result.append(lines[i]);
            } else {
                result.append(StreamUtils.toPeer5Url(new URL(base, line).toString()));
            }
        }
        return StreamUtils.encode(result.toString());
    }
}
