/*
 * Name, display name and description of one algorithm category.
 */
package com.lanrilor.iiot.apps.dataserviceapi.common.program;

public class AlgorithmInfo {
    public String name;
    public String display_name;
    public String description;
}
