/*
 * Name, display name and description for one entry in an algorithm's categories.
 */
package com.lanrilor.iiot.apps.dataservice.common.program;

public class AlgorithmInfo {
    public String name;
    public String display_name;
    public String description;
}
