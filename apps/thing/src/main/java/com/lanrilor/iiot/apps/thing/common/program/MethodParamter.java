/*
 * Public-field description of one service parameter: name, display name, description and data
 * type.
 */
package com.lanrilor.iiot.apps.thing.common.program;

/**
 * 服务及其参数信息Model
 */
public class MethodParamter {
    public String name;
    public String display_name;
    public String description;
    public String dataType;
}
