/*
 * Plain data holder describing one parameter of a model service.
 */
package com.lanrilor.iiot.apps.factory.common.program;

public class MethodParamter {
    public String name;
    public String display_name;
    public String description;
    public String dataType;
}
