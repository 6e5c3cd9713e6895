package com.lanrilor.iiot.apps.dataservice.common.program;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Constructor fills both collections, so they are never null on a fresh instance.
 */
public class ModelInfo {
    public String name;
    public String display_name;
    public String description;
    // used to save properties array.
    public List<ModelProperty> properties;
    // used to save alarm array.
    public Map<String, Object> alarms;

    public ModelInfo() {
        this.properties = new ArrayList<>();
        this.alarms = new HashMap<>();
    }
}
