/*
 * Serves one HTTP GET from a local socket. parseRequest reads the request line and the user agent,
 * the path is turned back into an absolute URL, and the loader either routes the request or
 * fetches it directly. Headers are written before the body is streamed, except for URLs that
 * BodyUtils treats as bypass URLs. Their body is read whole and rewritten, and the headers are
 * written with the new length before it. An HttpStatusException becomes a status reply with no
 * body, and the socket is closed in every case.
 */
package com.soltetia.sdk;

import android.annotation.SuppressLint;

import com.soltetia.sdk.P2PBridge.HttpStatusException;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Map;

final class SocketRequestHandler implements Runnable {
    private Socket socket;
    private final Peer5Loader loader;
    /**
     * A request for exactly this path turns on web debugging and gets a plain acknowledgement,
     * without any fetch.
     */
    private String ackPath = "/fdjklasfjdslfkj";

    SocketRequestHandler(Socket socket, Peer5Loader loader) {
        this.socket = socket;
        this.loader = loader;
    }


    @Override
    @SuppressLint("NewApi")
    public final void run() {
        try {
            ErrorReporter.logDebug("ConnectionHandler start");
            InputStream clientIn = socket.getInputStream();

            ParsedRequest req = parseRequest(clientIn);

            OutputStream clientOut = socket.getOutputStream();

            Response response;
            String url = "";

            if (req.url.equals(ackPath)) {
                Peer5Config.enableWebDebugging();
                writeResponseHeaders(req.url, clientOut, null, HttpURLConnection.HTTP_OK);
                clientOut.write(StreamUtils.encode("Acknowledged"));
                return;
            }

            // The client's user agent becomes the default for later fetches; an empty value keeps
            // the current default.
            if (!req.userAgent.isEmpty()) {
                Peer5Config.setDefaultUserAgent(req.userAgent);
            }
            boolean isBypassed = false;
            if(req.url.startsWith("/https/")) {
                url = "https:/" + req.url.substring(6);
            }
            else if(req.url.startsWith("/http/")) {
                url = "http:/" + req.url.substring(5);
            }
            // Any other path is taken as relative to the configured server origin and marked as
            // bypassed, which sends it down the direct-fetch branch below.
            if (url.isEmpty()) {
                isBypassed = true;
                url = Peer5Config.getServerOrigin() + req.url;
            }
            ErrorReporter.setUrl(url);
            Map<String, String> headers;
            try {

                // A non-bypassed URL goes through loader.route when BodyUtils flags it or when
                // consumeBypassCount returns false; otherwise it is fetched directly and wrapped
                // for logging.
                if(!isBypassed && (BodyUtils.isBypassUrl(url) || !Peer5Config.consumeBypassCount())) {
                    response = loader.route(url);
                }
                else {
                    response = loader.wrapResponse(new LoggedResponse(loader.fetch(url)));
                }

                // Reading headers is where a status failure shows up, so this call sits inside the
                // try that turns HttpStatusException into a status reply.
                headers = response.getHeaders();
            } catch (HttpStatusException e) {
                writeResponseHeaders(url, clientOut, null, e.statusCode);
                return;
            }
            // For URLs that are not bypass URLs, the 200 headers go out now, so the body can be
            // streamed straight through.
            if(!BodyUtils.isBypassUrl(url)) {
                writeResponseHeaders(url, clientOut, headers, HttpURLConnection.HTTP_OK);

            }
            InputStream bodyIs = response.getBody();

            if (BodyUtils.isBypassUrl(url)) {
                // The whole body is needed because rewriting can change its length. content-length
                // is then reset; for example, a 1000-byte body rewritten to 1040 bytes is sent
                // with Content-Length: 1040.
                byte[] body = readAll(bodyIs);

                body = BodyUtils.rewriteBody(response.getUrl(), body);
                headers.put("content-length", body.length + "");
                writeResponseHeaders(url, clientOut, headers, HttpURLConnection.HTTP_OK);
                bodyIs = new ByteArrayInputStream(body);
            }
            StreamUtils.copy(bodyIs, clientOut);
        }
        catch (Exception err) {
            // Socket errors, including the ones parseRequest throws for malformed requests, only
            // leave a breadcrumb; all other failures are reported as exceptions.
            if(err instanceof SocketException) {
                ErrorReporter.logInfo("Error while processing connection: " + err.getMessage());
            } else {
                ErrorReporter.reportException(err);
            }
        }
        finally {
            try {
                this.socket.close();
            }
            catch (IOException ignore) {

            }

        }
    }

    /**
     * Sends Content-Length when known, Content-Type only for bypass URLs, and X-Peer-Url with the
     * target URL. The reason phrase is OK for every status, and a status of 0 is sent as 520.
     */
    private static void writeResponseHeaders(String url, OutputStream clientOut, Map<String, String> headers, int status) throws IOException {
        String reasonPhrase = "OK";
        String header = "";
        if (headers != null) {
            if (headers.containsKey("content-length") && headers.get("content-length") != null) {
                header += "Content-Length: " + headers.get("content-length") + "\r\n";
            }
            if(BodyUtils.isBypassUrl(url) && headers.containsKey("content-type") && headers.get("content-type") != null) {
                header += "Content-Type: " + headers.get("content-type") + "\r\n";
            }
        }

        clientOut.write(("HTTP/1.1 " + (status == 0 ? 520 : status) + " " + reasonPhrase + "\r\n" + header + "X-Peer-Url: " + url + "\r\n\r\n").getBytes());
        clientOut.flush();
    }

    /**
     * Reads one byte at a time until end of stream. The buffered wrapper means this is not one
     * underlying read per byte.
     */
    private static byte[] readAll(InputStream bodyIs) throws IOException {
        BufferedInputStream bis = new BufferedInputStream(bodyIs);
        ByteArrayOutputStream buf = new ByteArrayOutputStream();

        int result = bis.read();
        while(result != -1) {
            buf.write(result);
            result = bis.read();
        }

        return buf.toByteArray();
    }

    /**
     * Reads at most 31 lines. The first must be a GET request line, and its second token becomes
     * the url; any other method, or any read or split error, becomes a SocketException. Header
     * lines are scanned until a blank line or a User-Agent line. The text after ": " on that line
     * is kept, and reading stops there, so later headers stay unread.
     */
    private static ParsedRequest parseRequest(InputStream clientIn) throws SocketException {
        ParsedRequest req = new ParsedRequest();
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(clientIn));
            int i = 0;
            String line;
            while(i < 31) {

                line = in.readLine();
                if (line == null) break;
                if(i == 0) {
                    String[] array = line.split(" ");
                    if(array[0].equals("GET")) {
                        req.url = array[1];
                    }
                    else {
                        throw new SocketException("Invalid Read from socket" + Arrays.toString(array));
                    }
                }
                if(i > 0) {
                    if(line.trim().isEmpty()) {
                        // End Of Header
                        break;
                    }
                    String[] headerKV = line.trim().split(": ", 2);
                    if(headerKV[0].toLowerCase().equals("user-agent")) {
                        req.userAgent = headerKV[1];
                        break;
                    }
                }
                i++;
            }
        }
        catch (Exception err) {
            throw new SocketException("Invalid Read from socket");
        }

        // A stream that closes before sending any request line leaves url empty and is rejected
        // here.
        if (req.url.isEmpty()) {
            throw new SocketException("Invalid Read from socket - can't parse url");
        }
        return req;
    }

    /**
     * Both fields default to empty strings, so callers test isEmpty instead of checking for null.
     */
    private static final class ParsedRequest {
        String url = "";
        String userAgent = "";
    }
}
