/*
 * Data holder for one model: name texts, a ModelProperty list, and string-keyed entity and alarm
 * maps of untyped values, each starting empty.
 */
package com.lanrilor.iiot.apps.dataserviceopcua.common.program;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModelInfo {
    public String name;
    public String display_name;
    public String description;
    public List<ModelProperty> properties = new ArrayList<>();
    public Map<String,Object> entities = new HashMap<>();
    public Map<String,Object> alarms = new HashMap<>();
}
