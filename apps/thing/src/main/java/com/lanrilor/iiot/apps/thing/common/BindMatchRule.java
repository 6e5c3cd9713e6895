package com.lanrilor.iiot.apps.thing.common;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * 绑定匹配规则
 *
 * 每个规则包含一个整数值（v）和一个描述性标签（l）。
 */
public enum BindMatchRule {

    /**
     * Codes 1 to 3 are the selectable rules. UNKNOWN (999) is the fallback returned by of() and is
     * left out of toLMap().
     */
    PREFIX_MATCH(1, "前缀匹配"),

    POSTFIX_MATCH(2, "后缀匹配"),

    ALL_MATCH(3, "全匹配"),

    UNKNOWN(999, "未知");

    /**
     * 匹配规则的整数值。
     */
    private final Integer v;

    /**
     * 描述性标签。
     */
    private final String l;

    /**
     * 根据给定的类型值返回对应的 {@link BindMatchRule} 枚举实例。
     *
     * @param type 匹配规则的类型值
     * @return 对应类型的 {@link BindMatchRule} 实例，如果找不到则返回 {@link #UNKNOWN}
     */
    public static BindMatchRule of(Integer type) {
        // 检查输入的类型值是否为空，若为空则返回未知类型
        if (Objects.isNull(type)) {
            return UNKNOWN;
        }
        // 获取所有的 BindMatchRule 枚举实例
        BindMatchRule[] values = BindMatchRule.values();
        // 遍历所有枚举实例，查找与给定类型值匹配的实例
        for (BindMatchRule t : values) {
            // 若找到匹配的实例，则返回该实例
            if (t.v.equals(type)) {
                return t;
            }
        }
        // 若遍历完所有实例都未找到匹配的，则返回未知类型
        return UNKNOWN;
    }

    /**
     * 获取属性的数值。
     *
     * @return 返回属性的数值。
     */
    public Integer getV() {
        return v;
    }

    /**
     * 获取属性的标签。
     *
     * @return 返回属性的标签。
     */
    public String getL() {
        return l;
    }

    /**
     * 构造方法，用于初始化{@link BindMatchRule}实例。
     *
     * @param value 对应的数值。
     * @param label 描述性标签。
     */
    BindMatchRule(Integer value, String label) {
        this.v = value;
        this.l = label;
    }

    /**
     * 将枚举类型的属性转换为字符串到字符串的映射表。
     *
     * @return Map<String, String> 返回一个字符串到字符串的映射表，该表中包含枚举类型的值（作为键）和标签（作为值）。
     */
    public static Map<String, String> toLMap() {
        // 创建一个HashMap来存储枚举值和标签的映射
        HashMap<String, String> map = new HashMap<>();
        // 遍历所有枚举值，并将它们添加到映射表中
        for (BindMatchRule value : BindMatchRule.values()) {
            // Keys are the decimal text of v, so rule 1 is stored as "1" -> "前缀匹配". HashMap gives
            // no fixed iteration order.
            map.put(value.getV().toString(), value.getL());
        }
        // 移除映射表中的未知枚举值
        map.remove(UNKNOWN.getV().toString());
        return map;
    }
}
