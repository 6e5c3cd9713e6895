/*
 * Describes one model property by id, names and description, plus free-form string key-value
 * properties.
 */
package com.lanrilor.iiot.apps.dataservice.common.program;

import java.util.HashMap;
import java.util.Map;

public class ModelProperty {
    public String id;
    public String name;
    public String display_name;
    public String description;
    public Map<String, String> properties;

    /**
     * The map starts empty, so entries can be added without a null check.
     */
    public ModelProperty() {
        properties = new HashMap<>();
    }
}
