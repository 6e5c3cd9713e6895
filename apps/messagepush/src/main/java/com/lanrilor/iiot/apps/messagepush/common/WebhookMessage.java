/*
 * Plain holder pairing a message type string with its text body object.
 */
package com.lanrilor.iiot.apps.messagepush.common;

public class WebhookMessage {
    public String msgtype ;
    public WebhookData text;
}
