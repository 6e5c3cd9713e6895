/*
 * Holds one filter condition that FilterUtils parses from JSON by matching field names to keys; it
 * reads property_id, property_value_type, lvalue and rvalue.
 */
package com.lanrilor.iiot.apps.store.common;

public class ConditionCustom {

    public String property_id;

    public String left_symbol;

    public String right_symbol;

    public Integer dead_zone;

    public String property_type;

    public Integer value;

    public String value_type;

    public String property_value_type;

    public String lvalue;

    public String rvalue;
}
