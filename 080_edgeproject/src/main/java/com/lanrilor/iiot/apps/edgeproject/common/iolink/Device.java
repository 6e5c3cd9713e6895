/*
 * Plain data holder with public fields and no logic, grouping a list of IoTag entries with two
 * string values.
 */
package com.lanrilor.iiot.apps.edgeproject.common.iolink;

import java.util.List;

public class Device {
    public String DefaultDevice;

    public String ClassType;

    public List<IoTag> IoTags;

}
