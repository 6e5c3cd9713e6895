/*
 * Plain data holder tying a class-type string to lists of Device and DeviceGroup entries; its
 * public fields are not checked.
 */
package com.lanrilor.iiot.apps.edgeproject.common.iolink;

import java.util.List;

public class IoLink {
    public String ClassType;

    public List<Device> Devices;

    public List<DeviceGroup> DeviceGroupNames;

}
