/*
 * Holds a channel id, a path and a message text, all set once in the constructor and exposed only
 * through getters.
 */
package com.lanrilor.iiot.apps.ruleengine.common.dto;

public class WebSocketMsg {

    private String channelId;

    private String path;

    private String msg;

    public WebSocketMsg(String channelId, String path, String msg) {
        this.channelId = channelId;
        this.path = path;
        this.msg = msg;
    }

    public String getChannelId() {
        return channelId;
    }

    public String getPath() {
        return path;
    }

    public String getMsg() {
        return msg;
    }
}
