package com.lanrilor.iiot.apps.aggregation.common.poland;

/**
 * 规则条件
 */
public class ConditionCustom {
    /**
     * Public snake_case fields, left unencapsulated so the names match the serialized rule
     * condition keys.
     */
    public String  property_id;            // 模型属性名称/ID
    public String  property_type;          // 模型属性类型 property/custom_property
    public String  property_value_type;    // 常量值类型,property/custom_property/number
             //   引用属性-就是引用模型的属性/自定义属性
             // 引用自定义-就是引用自定义属性 仅限custom_property类型的时候才有此选项
              //  数字-自定义数字
    public String lvalue;                  // 左值
    public String rvalue;                  // 右值
    public String left_symbol;             // 运算符
    public String right_symbol;            // 运算符
    public String value_type;              // 右值类型  value/property/custom_property
    /**
     * Numeric constant is an Integer, so fractional constants cannot be held here.
     */
    public Integer value;                  // 常量值 默认为value 引用 类型下为property 引用自定义类型下为custom_property
    public Integer dead_zone;              // 死区 {n}  单位
}
