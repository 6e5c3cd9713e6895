/*
 * Renders nested maps of string lists as Groovy map literal text, with every key and value wrapped
 * in single quotes. mapToStr2 writes the outer level and hands each inner map to mapToStr.
 */
package com.lanrilor.iiot.apps.aggregation.common;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * 用于groovy直接调用的工具方法。
 */
public class GroovyUtils {

    /**
     * Example: {a=[x,y], b=[z]} gives "['a': ['x','y'],'b': ['z']]". Entries appear in the map's
     * keySet iteration order.
     */
    public static String mapToStr(Map<String,List<String>> map){
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("[");
        int i=0;
        for(String key:map.keySet()){
            stringBuilder.append("'"+key +"': ");
            List<String> valueList = map.get(key);
            String propertyIdsStr = valueList.stream().map(bean->"'"+bean+"'").collect(Collectors.joining(","));
            stringBuilder.append("["+propertyIdsStr+"]");
            i++;
            // The counter adds a comma after every entry except the last.
            if(i<map.size()){
                stringBuilder.append(",");
            }
        }
        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    /**
     * 将Map<String,Map<String,List<String>>转化为groovy的grouping字符串
     * @param map
     * @return
     */
    public static String mapToStr2(Map<String,Map<String,List<String>>> map){
        // Example: {g={a=[x]}} gives "['g': ['a': ['x']]]".
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("[");
        int i=0;
        for(String key:map.keySet()){
            stringBuilder.append("'"+key +"': ");
            Map<String,List<String>> valueMap = map.get(key);

            String valueMapStr = mapToStr(valueMap);

            stringBuilder.append(valueMapStr);

            i++;
            if(i<map.size()){
                stringBuilder.append(",");
            }
        }
        stringBuilder.append("]");
        return stringBuilder.toString();
    }
}
