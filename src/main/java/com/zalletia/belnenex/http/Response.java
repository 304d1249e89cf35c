/*
 * Mutable description of an HTTP response: status code, version, headers, and a body stream with
 * its length. The body comes either from setStream with a stated length, or from setBody, which
 * wraps a byte array and takes its length. The defaults are status 200, version 1.1, length 0 and
 * no body.
 */
package com.zalletia.belnenex.http;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class Response {
    /**
     * Shared by all instances. The static block sets it to GMT, so getDate gives the current time
     * in GMT.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("E, d MMM yyyy HH:mm:ss 'GMT'", Locale.US);
    private InputStream body;
    private long contentLength;
    private final Map<String, String> headers;
    private String httpVersion;
    private int statusCode;

    public Response() {
        this.statusCode = 200;
        this.httpVersion = "1.1";
        this.headers = new HashMap();
        this.contentLength = 0;
    }

    public Response(int statusCode) {
        this.statusCode = 200;
        this.httpVersion = "1.1";
        this.headers = new HashMap();
        this.contentLength = 0;
        this.statusCode = statusCode;
    }

    /**
     * The length is taken as given and is not checked against the stream.
     */
    public void setStream(InputStream stream, long contentLength) {
        this.body = stream;
        this.contentLength = contentLength;
    }

    public void removeHeader(String key) {
        this.headers.remove(key);
    }

    public void addHeader(String key, String value) {
        this.headers.put(key, value);
    }

    public InputStream getBody() {
        return this.body;
    }

    public String getDate() {
        return dateFormat.format(new Date());
    }

    public Map<String, String> getHeaders() {
        return this.headers;
    }

    public String getHttpVersion() {
        return this.httpVersion;
    }

    public int getStatusCode() {
        return this.statusCode;
    }

    /**
     * A null array is ignored and leaves any earlier body and length in place.
     */
    public void setBody(byte[] body) {
        if (body != null) {
            this.body = new ByteArrayInputStream(body);
            this.contentLength = body.length;
        }
    }

    /**
     * Replaces a Content-Type set earlier through addHeader only when that key has the same exact
     * spelling.
     */
    public void setContentType(String contentType) {
        this.headers.put("Content-Type", contentType);
    }

    public void setHttpVersion(String httpVersion) {
        this.httpVersion = httpVersion;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    static {
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    }
}
