package com.belnenex.mirror;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.ProtocolException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One RTSP response: the status line, the headers and a body of Content-Length bytes.
 */
public class RtspResponse {
    final int status;
    final Map<String, String> headers;
    final byte[] body;

    private RtspResponse(int status, Map<String, String> headers, byte[] body) {
        this.status = status;
        this.headers = headers;
        this.body = body;
    }

    /**
     * Reads exactly one response, byte by byte so nothing past it is consumed; a stream that ends
     * first throws EOFException.
     */
    public static RtspResponse parse(InputStream input) throws IOException {
        // "RTSP/1.0 200 OK"; a malformed line is an IOException, as RtspClient's callers catch.
        String statusLine = readLine(input);
        int status;
        try {
            status = Integer.parseInt(statusLine.split(" ", 3)[1]);
        } catch (RuntimeException e) {
            throw new ProtocolException("bad RTSP status line: " + statusLine);
        }
        Map<String, String> headers = new LinkedHashMap<String, String>();
        String line;
        while (!(line = readLine(input)).isEmpty()) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
            }
        }
        String length = headers.get("content-length");
        byte[] body = new byte[length == null ? 0 : Integer.parseInt(length)];
        int read = 0;
        while (read < body.length) {
            int n = input.read(body, read, body.length - read);
            if (n < 0) {
                throw new EOFException("RTSP body cut short");
            }
            read += n;
        }
        return new RtspResponse(status, headers, body);
    }

    private static String readLine(InputStream input) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = input.read()) != '\n') {
            if (c < 0) {
                throw new EOFException("RTSP connection closed");
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString("UTF-8");
    }
}
