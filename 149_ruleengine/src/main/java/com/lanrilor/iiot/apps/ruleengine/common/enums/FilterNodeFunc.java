/*
 * Lists the filter-node functions, each pairing a lookup code with a display description; of turns
 * a code back into a constant and toMap exposes every pair.
 */
package com.lanrilor.iiot.apps.ruleengine.common.enums;

import java.util.LinkedHashMap;
import java.util.Map;

public enum FilterNodeFunc {
    RBE("rbe","阻塞到值变化"),RBEI("rbei","阻塞到值变化(忽略初始值)"),
    DEADBANDEQ("deadbandEq","除非值变化大于或等于"),DEADBAND("deadband","除非值变化大于"),
    NARROWBANDEQ("narrowbandEq","如果值变化大于或等于则阻塞"),NARROWBAND("narrowband","如果值变化大于则阻塞");

    private final String code;
    private final String desc;

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    FilterNodeFunc(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    /**
     * Scans values() for an exact, case-sensitive code match; a null or unmatched code falls back
     * to RBEI rather than null, so an unknown code gives the same result as "rbei".
     */
    public static FilterNodeFunc of(String code){
        if(code!=null){
            for(FilterNodeFunc func :values()){
                if(func.code.equals(code)){
                    return func;
                }
            }
        }
        return RBEI;
    }
    public static Map<String,String> toMap(){
        // LinkedHashMap keeps declaration order, so the map runs from rbe first to narrowband
        // last.
        Map<String,String> map = new LinkedHashMap<>();
        for(FilterNodeFunc value :values()){
            map.put(value.getCode(),value.getDesc());
        }
        return map;
    }
}
