/*
 * Holds one channel entry parsed from a policy's channel_configs JSON.
 */
package com.lanrilor.iiot.apps.messagepolicystoremanagement.common;

public class ChannelConfig {
    public String channel_type;
    public String channel_id;
    public String template_id;
}
