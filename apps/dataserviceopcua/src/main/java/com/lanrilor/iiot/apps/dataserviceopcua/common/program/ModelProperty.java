/*
 * Data holder for one model property: id, name texts and a string-to-string map of further
 * attributes, initially empty.
 */
package com.lanrilor.iiot.apps.dataserviceopcua.common.program;

import java.util.HashMap;
import java.util.Map;

public class ModelProperty {
    public String id;
    public String name;
    public String display_name;
    public String description;
    public Map<String,String> properties = new HashMap<>();
}
