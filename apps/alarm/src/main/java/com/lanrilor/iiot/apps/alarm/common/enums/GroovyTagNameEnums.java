/*
 * Translates script parameter names into tag attribute names. For example, "prets" becomes
 * "old_basic_ts" and "prevalue" becomes "old_value", while "ts", "qs" and "value" map to
 * themselves.
 */
package com.lanrilor.iiot.apps.alarm.common.enums;

/**
 * @description 脚本参数名到TAG属性名
 */
public enum GroovyTagNameEnums {

    TS("ts", "ts"),
    PRETS("prets", "old_basic_ts"),
    QS("qs", "qs"),
    VALUE("value", "value"),
    PRE_VALUE("prevalue", "old_value");

    GroovyTagNameEnums(String groovyAttrName, String tagAttrName) {
        this.groovyAttrName = groovyAttrName;
        this.tagAttrName = tagAttrName;
    }

    /**
     * 脚本参数属性名
     */
    public String groovyAttrName;

    /**
     * TAG属性名
     */
    public String tagAttrName;

    /**
     * 脚本参数名 获取 TAG属性名
     *
     * @param groovyAttrName 脚本属性名
     * @return TAG属性名
     */
    public static String getTagAttrName(String groovyAttrName) {
        // Linear scan with a case-sensitive exact match. A name that is not listed, such as "foo",
        // falls through and is returned unchanged, and null comes back as null.
        for (GroovyTagNameEnums value : GroovyTagNameEnums.values()) {
            if (value.groovyAttrName.equals(groovyAttrName)) {
                return value.tagAttrName;
            }
        }

        // 非预定义类型 直接原样返回
        return groovyAttrName;
    }

}
