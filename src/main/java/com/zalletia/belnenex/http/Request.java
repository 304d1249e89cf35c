/*
 * Mutable holder for one parsed HTTP request: method, URL, version, headers, parameters, uploaded
 * file entries, session id and raw body. Values are set one at a time and read back later.
 */
package com.zalletia.belnenex.http;

import java.util.HashMap;
import java.util.Map;

public class Request {
    private byte[] body;
    /**
     * getFiles returns this same map, so its contents are whatever the caller puts in.
     */
    private final Map<String, String> files = new HashMap();
    private final Map<String, String> headers = new HashMap();
    private String httpVersion = "1.1";
    private String jsessionid;
    private String method;
    private final Map<String, String> parms = new HashMap();
    private String url;

    public Request() {
    }

    /**
     * Case-insensitive linear scan that returns null when no key matches. If two keys differ only
     * in case, which one is returned depends on HashMap iteration order.
     */
    public String getHeader(String key) {
        for (Map.Entry<String, String> stringStringEntry : this.headers.entrySet()) {
            if (key.equalsIgnoreCase(stringStringEntry.getKey())) {
                return stringStringEntry.getValue();
            }
        }
        return null;
    }

    /**
     * Keys are stored exactly as given, so a later put replaces a value only for the exact same
     * spelling.
     */
    public void addHeader(String key, String value) {
        this.headers.put(key, value);
    }

    public String getParm(String key) {
        for (Map.Entry<String, String> stringStringEntry : this.parms.entrySet()) {
            if (key.equalsIgnoreCase(stringStringEntry.getKey())) {
                return stringStringEntry.getValue();
            }
        }
        return null;
    }

    public void addParm(String key, String value) {
        this.parms.put(key, value);
    }

    public byte[] getBody() {
        return this.body;
    }

    /**
     * Unlike getHeader, this is an exact-case lookup, so a header added as "content-length" is not
     * found here.
     */
    public String getContentLength() {
        return this.headers.get("Content-Length");
    }

    public String getContentType() {
        return this.headers.get("Content-Type");
    }

    public Map<String, String> getFiles() {
        return this.files;
    }

    public Map<String, String> getHeaders() {
        return this.headers;
    }

    public String getHttpVersion() {
        return this.httpVersion;
    }

    public String getJsessionid() {
        return this.jsessionid;
    }

    public String getMethod() {
        return this.method;
    }

    /**
     * Returns the live map, so changes the caller makes show up in later getParm calls.
     */
    public Map<String, String> getParms() {
        return this.parms;
    }

    public String getUrl() {
        return this.url;
    }

    public void setBody(byte[] body) {
        this.body = body;
    }

    public void setHttpVersion(String httpVersion) {
        this.httpVersion = httpVersion;
    }

    public void setJsessionid(String jsessionid) {
        this.jsessionid = jsessionid;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
