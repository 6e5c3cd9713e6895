/*
 * Model description with a ModelProperty list and untyped maps of entities and alarms. All of
 * these start empty rather than null, so callers can add to them directly.
 */
package com.lanrilor.iiot.apps.dataserviceapi.common.program;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModelInfo {
    public String name;
    public String display_name;
    public String description;
    public List<ModelProperty> properties = new ArrayList<>();
    public Map<String, Object> entities = new HashMap<>();
    public Map<String, Object> alarms = new HashMap<>();

}
