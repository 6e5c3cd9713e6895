package com.lanrilor.iiot.apps.ruleengine.common.dto;

/**
 * websocket 地址信息
 */
public class WebSocketInfo {
    /**
     * All four parts are fixed by the constructor and never change afterwards. Port is a boxed
     * Integer and may be null.
     */
    private final String protocol;
    private final String host;
    private final Integer port;
    private final String path;

    public WebSocketInfo(String protocol, String host, Integer port, String path) {
        this.protocol = protocol;
        this.host = host;
        this.port = port;
        this.path = path;
    }

    public String getProtocol() {
        return protocol;
    }

    public String getHost() {
        return host;
    }

    public Integer getPort() {
        return port;
    }

    public String getPath() {
        return path;
    }
}
