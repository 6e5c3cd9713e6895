/*
 * Holds a single public Name string, with no logic.
 */
package com.lanrilor.iiot.apps.edgeproject.common.iolink;

public class DeviceGroup {
    public String Name;
}
