/*
 * Public-field description of a model together with its properties and services.
 */
package com.lanrilor.iiot.apps.factory.common.program;

import java.util.ArrayList;
import java.util.List;

public class ModelInfo {
    public String name;
    public String display_name;
    public String description;
    public List<ModelProperty> properties;
    public List<ModelService> services;

    /**
     * Both lists start empty rather than null, so callers can add to them right away.
     */
    public ModelInfo() {
        this.properties = new ArrayList<>();
        this.services = new ArrayList<>();
    }
}
