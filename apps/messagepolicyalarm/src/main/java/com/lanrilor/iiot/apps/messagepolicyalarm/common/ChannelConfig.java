package com.lanrilor.iiot.apps.messagepolicyalarm.common;

/**
 * One entry of a policy's channel_configs JSON array; field names match the JSON keys.
 */
public class ChannelConfig {

    //渠道类型
    public String channel_type;

    //渠道id
    public String channel_id;

    //模板id
    public String template_id;

}
