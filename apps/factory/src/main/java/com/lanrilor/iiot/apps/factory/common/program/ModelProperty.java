/*
 * Public-field description of one model property, plus a list of extra key-value maps.
 */
package com.lanrilor.iiot.apps.factory.common.program;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ModelProperty {
    public String id;
    public String name;
    public String display_name;
    public String description;
    public List<Map<String, String>> properties;

    /**
     * The list starts empty, never null.
     */
    public ModelProperty() {
        properties = new ArrayList<>();
    }
}
