/*
 * Defines one shared string constant, a dotted prefix for topic names.
 */
package com.lanrilor.iiot.apps.common.forward;

/**
 * Forward常量
 *
 */
public class ForwardConstant {

    public static final String TOPIC_PREFIX = "iiot.forward.";

}
