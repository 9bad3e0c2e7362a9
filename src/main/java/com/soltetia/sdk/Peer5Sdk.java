package com.soltetia.sdk;

import java.net.URL;

/***
 * This is the facade to the Peer5 SDK. Call this instance to provide playlists and obtain
 * Peer5 enabled playlist URLs.
 */

public class Peer5Sdk {
    /***
     * Whether we should work or not.
     */
    static boolean enabled = Peer5Config.sdkSupported;

    /**
     * Static entry points only. No instances are created.
     */
    private Peer5Sdk() {
    }

    /***
     * Provided temporarily for backward compatibility. Use {@link #getPeer5StreamUrl} for actual usage.
     */
    @Deprecated
    public static String getPeer5Url(String originalUrl) {
        // This legacy entry calls noOpStart before taking the same path as getPeer5StreamUrl.
        ErrorReporter.noOpStart();
        return getPeer5StreamUrl(originalUrl);
    }


    /***
     * Sets the user agent override.
     */
    public static void setUserAgent(String userAgent) {
        if (userAgent == null) {
            throw new NullPointerException("userAgent");
        }
        ErrorReporter.logDebug("Set User Agent to " + userAgent);
        Peer5Config.setUserAgentOverride(userAgent);
    }

    /***
     * Sets the number of segments for which Peer5 is bypassed.
     */
    public static void bypassPeer5ForSegments(int amount) {
        // The raw amount, possibly negative, is kept in BodyUtils, and it is clamped here to at
        // least 0. For example, -4 becomes 0.
        BodyUtils.bypassCount = amount;
        Peer5Config.setBypassCount(Math.max(0, amount));

    }


    public static String getPeer5StreamUrl(String streamUrl) {
        try {
            // URLs that are not playlists are returned unchanged. Any exception below also returns
            // the original URL, so playback goes on without Peer5.
            if (!BodyUtils.isPlaylist(streamUrl)) {
                ErrorReporter.noOpStop();
                return streamUrl;
            }
            if (!enabled) {
                return streamUrl;
            }
            // A malformed URL throws here, and the catch returns the original URL.
            Peer5Config.updateServerOrigin(new URL(streamUrl));
            // The bypass count is set again from BodyUtils for each playlist accepted.
            Peer5Config.setBypassCount(Math.max(0, BodyUtils.bypassCount));
            String result = StreamUtils.toPeer5Url(streamUrl);
            ErrorReporter.logInfo("Accepted playlist Uri " + streamUrl + " -> " + result);
            return result;
        } catch (Exception e) {
            ErrorReporter.reportException(e);
            return streamUrl;
        }
    }


}
