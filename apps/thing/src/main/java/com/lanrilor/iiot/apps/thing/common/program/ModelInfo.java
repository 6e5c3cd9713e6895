/*
 * Public-field description of a model. The constructor starts its property and service lists
 * empty, so callers can add to them directly.
 */
package com.lanrilor.iiot.apps.thing.common.program;

import java.util.ArrayList;
import java.util.List;

/**
 * 模型信息Model
 */
public class ModelInfo {
    public String name;
    public String display_name;
    public String description;
    public List<ModelProperty> properties;
    public List<ModelService> services;

    public ModelInfo() {
        properties = new ArrayList<>();
        services = new ArrayList<>();
    }
}
