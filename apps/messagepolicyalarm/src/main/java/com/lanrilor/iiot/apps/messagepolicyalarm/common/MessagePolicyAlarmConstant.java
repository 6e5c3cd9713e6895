/*
 * Holds the policy cache record set, which the startup model assigns, and the Redis channel that
 * carries policy change messages.
 */
package com.lanrilor.iiot.apps.messagepolicyalarm.common;

import com.lanrilor.snest.engine.data.RecordSet;

public class MessagePolicyAlarmConstant {

  public static class Rs {
    public static RecordSet RS_POLICY_CACHE;
  }

  public static class RedisKey {
    public static final String DATA_CHANNEL = "iiot:queue:data:alarmSendJob";
  }
}
