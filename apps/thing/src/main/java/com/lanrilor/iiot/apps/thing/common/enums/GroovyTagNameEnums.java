/*
 * Maps attribute names used in Groovy scripts to the tag attribute names used in partition caches
 * and entities. Three names map to themselves and two are renamed.
 */
package com.lanrilor.iiot.apps.thing.common.enums;

public enum GroovyTagNameEnums {
    /**
     * ts
     */
    TS("ts", "ts"),
    /**
     * qs
     */
    QS("qs", "qs"),
    /**
     * value
     */
    VALUE("value", "value"),
    /**
     * prevalue
     */
    PRE_VALUE("prevalue", "old_value"),

    /**
     * prets
     */
    PRE_TS("prets", "old_basic_ts");

    /**
     * groovy 中的属性名称
     */
    public String groovyAttrName;

    /**
     * 在分区缓存及实体中的标签属性名
     */
    public String tagAttrName;

    GroovyTagNameEnums(String groovyAttrName, String tagAttrName){
        this.groovyAttrName = groovyAttrName;
        this.tagAttrName = tagAttrName;
    }

    /**
     * 根据 groovy 中的属性名称获取其在分区缓存及实体中的标签属性名
     * @param groovyAttrName groovy 中的属性名称
     * @return 分区缓存及实体中的标签属性名
     */
    public static String getTagAttrName(String groovyAttrName){
        // Scans the five constants in order. An unmatched name comes back unchanged: "prevalue"
        // gives "old_value", "temp" gives "temp", and a null input returns null.
        for(GroovyTagNameEnums groovyTagNameEnums : values()){
            if(groovyTagNameEnums.groovyAttrName.equals(groovyAttrName)){
                return groovyTagNameEnums.tagAttrName;
            }
        }
        return groovyAttrName;
    }

}
