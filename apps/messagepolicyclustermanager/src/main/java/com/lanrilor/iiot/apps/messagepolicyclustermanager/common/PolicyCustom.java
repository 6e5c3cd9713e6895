/*
 * Plain holder of one custom condition: metric, relational symbol and value, all strings.
 */
package com.lanrilor.iiot.apps.messagepolicyclustermanager.common;

public class PolicyCustom {
    public String metric;
    public String symbol;     // 关系符号
    public String value;
}
