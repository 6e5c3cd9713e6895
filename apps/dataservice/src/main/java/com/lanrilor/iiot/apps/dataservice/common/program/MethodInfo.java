/*
 * Name, display name and description for one entry in a method's categories.
 */
package com.lanrilor.iiot.apps.dataservice.common.program;

public class MethodInfo {
    public String name;
    public String display_name;
    public String description;
}
