/*
 * Public-field description of a model service and its parameters.
 */
package com.lanrilor.iiot.apps.factory.common.program;

import java.util.ArrayList;
import java.util.List;

public class ModelService {
    public String name;
    public String display_name;
    public String description;
    public List<MethodParamter> paramters;

    /**
     * The parameter list starts empty rather than null.
     */
    public ModelService() {
        this.paramters = new ArrayList<>();
    }
}
