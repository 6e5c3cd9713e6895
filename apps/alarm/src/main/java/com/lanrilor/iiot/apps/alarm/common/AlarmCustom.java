package com.lanrilor.iiot.apps.alarm.common;

/**
 * Filled from rule JSON by field name, so names must match the JSON keys exactly. Missing keys
 * stay null, including the Boolean and Integer fields.
 */
public class AlarmCustom {
    public String alarm_linkage_type;
    public String property_id;
    public String property_type;

    // 属性值类型： 0 静态常量值 1 属性，system变量，自定义变量，常量
    public String property_value_type;
    public String alarm_id;
    public Integer dead_zone;
    // 静态常量值 1 属性，system变量，自定义变量，常量
    public String lvalue;
    public String rvalue;
    // 属性大小比较符号
    public String left_symbol;
    public String right_symbol;

    // 是否变化率报警
    public Boolean rate_of_change_alarm;

    /**
     * is-true 时间窗口
     */
    // 启用 1 静态常量 2 property,system,自定义变量,常量
    public String hl_change_rate;
    // 类型值
    public String value_type;
    // 时间值
    public Integer value;
    // 是否单向计算
    public Boolean unidirectional;
    // 升序 1 0 降序
    public String direction_type;
    // 时间单位
    public String time_unit;

    //最大值
    public Double max_value;
    //最小值
    public Double min_value;
    //无变化的时间 s
    public Integer no_change_timeout;
}
