/*
 * Typed form of one filter condition, parsed from JSON. PoLandUtils reads property_id,
 * property_value_type, lvalue and rvalue from it.
 */
package com.lanrilor.iiot.apps.thing.common.poland;

public class ConditionCustom {

    // 属性值类型，为"1"时lvalue/rvalue为属性ID
    public String property_value_type;

    // 属性ID
    public String property_id;

    public  String property_type;

    public String lvalue;

    public String left_symbol;

    public String right_symbol;

    public String rvalue;

    public String value_type;

    public Integer value;

    // 死区幅度
    public Integer dead_zone;

}
