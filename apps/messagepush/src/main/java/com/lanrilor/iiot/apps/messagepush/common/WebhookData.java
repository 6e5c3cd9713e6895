/*
 * Mutable holder for the text body of a webhook message.
 */
package com.lanrilor.iiot.apps.messagepush.common;

public class WebhookData {
    public String content;
}
