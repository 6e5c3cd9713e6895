/*
 * One model property with an id, names, a description and a string attribute map that starts
 * empty.
 */
package com.lanrilor.iiot.apps.dataserviceapi.common.program;

import java.util.HashMap;
import java.util.Map;

public class ModelProperty {
    public String id;   // 实体属性ID
    public String name;
    public String display_name;
    public String description;
    public Map<String, String> properties = new HashMap<>();
}
