package com.lanrilor.iiot.apps.base.common.loki;

/**
 * Where and how a sender posts: push URL, timeout, content headers, optional Basic auth.
 */
public class LogSenderSettings {

    private String url;
    /**
     * Milliseconds; the JSON content type matches the body LogController builds.
     */
    private int connectTimeout = 5000;
    private String contentType = "application/json";
    private String contentEncoding;
    private String user;
    private String password;

    public String getUrl() {
        return url;
    }

    /**
     * Returns this, so settings can be chained.
     */
    public LogSenderSettings setUrl(String url) {
        this.url = url;
        return this;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public String getContentType() {
        return contentType;
    }

    public String getContentEncoding() {
        return contentEncoding;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }
}
