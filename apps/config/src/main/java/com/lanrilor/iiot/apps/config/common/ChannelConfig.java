/*
 * Plain mutable holder for a channel's type, id and index.
 */
package com.lanrilor.iiot.apps.config.common;

public class ChannelConfig {
  public String channelType ;
  public String channelId;
  public Integer index;
}
