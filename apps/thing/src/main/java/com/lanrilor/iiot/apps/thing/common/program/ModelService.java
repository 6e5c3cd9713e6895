/*
 * Describes one model service; the constructor gives it an empty parameter list to append to.
 */
package com.lanrilor.iiot.apps.thing.common.program;

import java.util.ArrayList;
import java.util.List;

/**
 * 模型服务信息Model
 */
public class ModelService {
    public String name;
    public String display_name;
    public String description;
    public List<MethodParamter> paramters;

    public ModelService(){
        paramters = new ArrayList<>();
    }
}
