/*
 * Holds a class-type string and a boxed Cycle that stays null, not 0, when unset.
 */
package com.lanrilor.iiot.apps.edgeproject.common.iolink;

public class ProtocolConfig {
    public String ClassType;

    public Integer Cycle;

}
