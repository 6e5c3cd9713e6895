/*
 * Builds a catalogue of the expression functions offered by the quick-add builder: aggregate
 * statistics, aggregation-rule queries, time-bucketed statistics, date helpers and HTTP calls.
 * Each enum constant holds a label, an argument template whose #-wrapped segments name the
 * arguments, and a Chinese description. The static list methods turn the constants into maps with
 * the keys id, label, currPath, path and describe. Those maps follow declaration order, so
 * reordering constants reorders what callers receive. The system list nests the HTTP functions as
 * the children of one extra group entry, while the date functions form a list of their own.
 */
package com.lanrilor.iiot.apps.program.common.quickAdd;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * @description：表达式快速构建-系统函数构建
 */
public enum  FunctionEnums {
    /**
     * These thirteen constants share one template: an entity id list and a property id list, each
     * quoted, then start and end times. The label plus this template form the call expression. For
     * MAX that is max('#物实体id列表#','#属性id列表#', #startTime#, #endTime#).
     */
    MAX("max","('#物实体id列表#','#属性id列表#', #startTime#, #endTime#)","计算属性点在一定的时间范围的最大值（其中starTime与endTime为时间戳或者字符串类型日期，时间跨度不大于31自然天），对象类型只能为数值型或者字符串，其中属性名称参数支持用自定义属性id, 支持模型属性点值引用方式iiot.entity.getTagValue(\"物标识\",\"属性名称\")"),
    MIN("min","('#物实体id列表#','#属性id列表#', #startTime#, #endTime#)","计算属性点在一定的时间范围的最小值（其中starTime与endTime为时间戳或者字符串类型日期，时间跨度不大于31自然天），对象类型只能为数值型或者字符串，其中属性名称参数支持用自定义属性id, 支持模型属性点值引用方式iiot.entity.getTagValue(\"物标识\",\"属性名称\")"),
    AVG("avg","('#物实体id列表#','#属性id列表#', #startTime#, #endTime#)","计算属性点在一定的时间范围的平均值（其中starTime与endTime为时间戳或者字符串类型日期，时间跨度不大于31自然天），对象类型只能为数值型或者字符串，其中属性名称参数支持用自定义属性id, 支持模型属性点值引用方式iiot.entity.getTagValue(\"物标识\",\"属性名称\")"),
    SUM("sum","('#物实体id列表#','#属性id列表#', #startTime#, #endTime#)","计算属性点在一定的时间范围的求和值（其中starTime与endTime为时间戳或者字符串类型日期，时间跨度不大于31自然天），对象类型只能为数值型或者字符串，其中属性名称参数支持用自定义属性id, 支持模型属性点值引用方式iiot.entity.getTagValue(\"物标识\",\"属性名称\")"),
    FIRST("first","('#物实体id列表#','#属性id列表#', #startTime#, #endTime#)","计算属性点在一定的时间范围的第一条值（其中starTime与endTime为时间戳或者字符串类型日期，时间跨度不大于31自然天），对象类型只能为数值型或者字符串，其中属性名称参数支持用自定义属性id, 支持模型属性点值引用方式iiot.entity.getTagValue(\"物标识\",\"属性名称\")"),
    LAST("last","('#物实体id列表#','#属性id列表#', #startTime#, #endTime#)","计算属性点在一定的时间范围的最后一条值（其中starTime与endTime为时间戳或者字符串类型日期，时间跨度不大于31自然天），对象类型只能为数值型或者字符串，其中属性名称参数支持用自定义属性id, 支持模型属性点值引用方式iiot.entity.getTagValue(\"物标识\",\"属性名称\")"),
    SPREAD("spread","('#物实体id列表#','#属性id列表#', #startTime#, #endTime#)","计算属性点在一定的时间范围的极差值（其中starTime与endTime为时间戳或者字符串类型日期，时间跨度不大于31自然天），对象类型只能为数值型或者字符串，其中属性名称参数支持用自定义属性id, 支持模型属性点值引用方式iiot.entity.getTagValue(\"物标识\",\"属性名称\")"),
    MIDDLE("middle","('#物实体id列表#','#属性id列表#', #startTime#, #endTime#)","计算属性点在一定的时间范围的中位数值（其中starTime与endTime为时间戳或者字符串类型日期，时间跨度不大于31自然天），对象类型只能为数值型或者字符串，其中属性名称参数支持用自定义属性id, 支持模型属性点值引用方式iiot.entity.getTagValue(\"物标识\",\"属性名称\")"),
    COUNT("count","('#物实体id列表#','#属性id列表#', #startTime#, #endTime#)","计算属性点在一定的时间范围的计数值（其中starTime与endTime为时间戳或者字符串类型日期，时间跨度不大于31自然天），对象类型只能为数值型或者字符串，其中属性名称参数支持用自定义属性id, 支持模型属性点值引用方式iiot.entity.getTagValue(\"物标识\",\"属性名称\")"),
    DISCOUNT("discount","('#物实体id列表#','#属性id列表#', #startTime#, #endTime#)","计算属性点在一定的时间范围的去重计数值（其中starTime与endTime为时间戳或者字符串类型日期，时间跨度不大于31自然天），对象类型只能为数值型或者字符串，其中属性名称参数支持用自定义属性id, 支持模型属性点值引用方式iiot.entity.getTagValue(\"物标识\",\"属性名称\")"),
    STATE("state","('#物实体id列表#','#属性id列表#', #startTime#, #endTime#)","计算属性点在一定的时间范围的连续状态值（其中starTime与endTime为时间戳或者字符串类型日期，时间跨度不大于31自然天），对象类型只能为数值型或者字符串，其中属性名称参数支持用自定义属性id, 支持模型属性点值引用方式iiot.entity.getTagValue(\"物标识\",\"属性名称\")"),
    STANDARD("standard","('#物实体id列表#','#属性id列表#', #startTime#, #endTime#)","计算属性点在一定的时间范围的标准差值（其中starTime与endTime为时间戳或者字符串类型日期，时间跨度不大于31自然天），对象类型只能为数值型或者字符串，其中属性名称参数支持用自定义属性id, 支持模型属性点值引用方式iiot.entity.getTagValue(\"物标识\",\"属性名称\")"),
    VARIANCE("variance","('#物实体id列表#','#属性id列表#', #startTime#, #endTime#)","计算属性点在一定的时间范围的方差值（其中starTime与endTime为时间戳或者字符串类型日期，时间跨度不大于31自然天），对象类型只能为数值型或者字符串，其中属性名称参数支持用自定义属性id, 支持模型属性点值引用方式iiot.entity.getTagValue(\"物标识\",\"属性名称\")"),

    /**
     * Most aggregation-rule variants add a leading model-and-rule argument before the entity and
     * property lists. The templates of AGG_SUM and AGG_STATE have no entity id list, so their call
     * expressions take one argument fewer.
     */
    AGG_MAX("agg_max","('#物模型id_聚合规则id#', '#物实体id列表#','#属性id列表#', #startTime#, #endTime#)","查询聚合规则的聚合数据在一定的时间范围的最大值（其中starTime与endTime为时间戳或者字符串类型日期），对象类型只能为数值型或者字符串，其中属性名称参数支持用自定义属性id, 支持模型属性点值引用方式iiot.entity.getTagValue(\"物标识\",\"属性名称\")"),
    AGG_MIN("agg_min","('#物模型id_聚合规则id#','#物实体id列表#', '#属性id列表#', #startTime#, #endTime#)","查询聚合规则的聚合数据在一定的时间范围的最小值（其中starTime与endTime为时间戳或者字符串类型日期），对象类型只能为数值型或者字符串，其中属性名称参数支持用自定义属性id, 支持模型属性点值引用方式iiot.entity.getTagValue(\"物标识\",\"属性名称\")"),
    AGG_SUM("agg_sum","('#物模型id_聚合规则id#','#属性id列表#', #startTime#, #endTime#)","查询聚合规则的聚合数据在一定的时间范围的求和值（其中starTime与endTime为时间戳或者字符串类型日期），对象类型只能为数值型或者字符串，其中属性名称参数支持用自定义属性id, 支持模型属性点值引用方式iiot.entity.getTagValue(\"物标识\",\"属性名称\")"),
    AGG_AVG("agg_avg","('#物模型id_聚合规则id#','#物实体id列表#','#属性id列表#', #startTime#, #endTime#)","查询聚合规则的聚合数据在一定的时间范围的平均值（其中starTime与endTime为时间戳或者字符串类型日期），对象类型只能为数值型或者字符串，其中属性名称参数支持用自定义属性id, 支持模型属性点值引用方式iiot.entity.getTagValue(\"物标识\",\"属性名称\")"),
    AGG_FIRST("agg_first","('#物模型id_聚合规则id#','#物实体id列表#','#属性id列表#', #startTime#, #endTime#)","查询聚合规则的聚合数据在一定的时间范围的第一条值（其中starTime与endTime为时间戳或者字符串类型日期），对象类型只能为数值型或者字符串，其中属性名称参数支持用自定义属性id, 支持模型属性点值引用方式iiot.entity.getTagValue(\"物标识\",\"属性名称\")"),
    AGG_LAST("agg_last","('#物模型id_聚合规则id#','#物实体id列表#','#属性id列表#', #startTime#, #endTime#)","查询聚合规则的聚合数据在一定的时间范围的最后一条值（其中starTime与endTime为时间戳或者字符串类型日期），对象类型只能为数值型或者字符串，其中属性名称参数支持用自定义属性id, 支持模型属性点值引用方式iiot.entity.getTagValue(\"物标识\",\"属性名称\")"),
    AGG_SPREAD("agg_spread","('#物模型id_聚合规则id#','#物实体id列表#','#属性id列表#', #startTime#, #endTime#)","查询聚合规则的聚合数据在一定的时间范围的极差值（其中starTime与endTime为时间戳或者字符串类型日期），对象类型只能为数值型或者字符串，其中属性名称参数支持用自定义属性id, 支持模型属性点值引用方式iiot.entity.getTagValue(\"物标识\",\"属性名称\")"),
    AGG_MIDDLE("agg_middle","('#物模型id_聚合规则id#','#物实体id列表#','#属性id列表#', #startTime#, #endTime#)","查询聚合规则的聚合数据在一定的时间范围的中位数值（其中starTime与endTime为时间戳或者字符串类型日期），对象类型只能为数值型或者字符串，其中属性名称参数支持用自定义属性id, 支持模型属性点值引用方式iiot.entity.getTagValue(\"物标识\",\"属性名称\")"),
    AGG_COUNT("agg_count","('#物模型id_聚合规则id#','#物实体id列表#','#属性id列表#', #startTime#, #endTime#)","查询聚合规则的聚合数据在一定的时间范围的计数值（其中starTime与endTime为时间戳或者字符串类型日期），对象类型只能为数值型或者字符串，其中属性名称参数支持用自定义属性id, 支持模型属性点值引用方式iiot.entity.getTagValue(\"物标识\",\"属性名称\")"),
    AGG_DISCOUNT("agg_discount","('#物模型id_聚合规则id#','#物实体id列表#','#属性id列表#', #startTime#, #endTime#)","查询聚合规则的聚合数据在一定的时间范围的去重计数值（其中starTime与endTime为时间戳或者字符串类型日期），对象类型只能为数值型或者字符串，其中属性名称参数支持用自定义属性id, 支持模型属性点值引用方式iiot.entity.getTagValue(\"物标识\",\"属性名称\")"),
    AGG_VARIANCE("agg_variance","('#物模型id_聚合规则id#','#物实体id列表#','#属性id列表#', #startTime#, #endTime#)","查询聚合规则的聚合数据在一定的时间范围的方差值（其中starTime与endTime为时间戳或者字符串类型日期），对象类型只能为数值型或者字符串，其中属性名称参数支持用自定义属性id, 支持模型属性点值引用方式iiot.entity.getTagValue(\"物标识\",\"属性名称\")"),
    AGG_STANDARD("agg_standard","('#物模型id_聚合规则id#','#物实体id列表#','#属性id列表#', #startTime#, #endTime#)","查询聚合规则的聚合数据在一定的时间范围的标准差值（其中starTime与endTime为时间戳或者字符串类型日期），对象类型只能为数值型或者字符串，其中属性名称参数支持用自定义属性id, 支持模型属性点值引用方式iiot.entity.getTagValue(\"物标识\",\"属性名称\")"),
    AGG_STATE("agg_state","('#物模型id_聚合规则id#','#属性id列表#', #startTime#, #endTime#)","查询聚合规则的聚合数据在一定的时间范围的状态聚合值（其中starTime与endTime为时间戳或者字符串类型日期），对象类型只能为数值型或者字符串，其中属性名称参数支持用自定义属性id, 支持模型属性点值引用方式iiot.entity.getTagValue(\"物标识\",\"属性名称\")"),

    /**
     * The time-bucketed variants place an unquoted interval argument third, before the time range.
     * Their labels are camel case, so the ids become values like systemmaxByTime.
     */
    MAX_BY_TIME("maxByTime","('#物实体id列表#','#属性id列表#', #时间间隔#, #startTime#, #endTime#)","计算属性点在一定的时间范围按'时间间隔'进行分组聚合取最大值（其中时间间隔是整数，单位为毫秒，starTime与endTime为时间戳或者字符串类型日期，时间跨度不大于31自然天），物实体id支持使用物标识方式。物实体id列表和属性id列表都是数组"),
    MIN_BY_TIME("minByTime","('#物实体id列表#','#属性id列表#',#时间间隔#, #startTime#, #endTime#)","计算属性点在一定的时间范围按'时间间隔'进行分组聚合取最小值（其中时间间隔是整数，单位为毫秒，starTime与endTime为时间戳或者字符串类型日期，时间跨度不大于31自然天），物实体id支持使用物标识方式。物实体id列表和属性id列表都是数组"),
    SUM_BY_TIME("sumByTime","('#物实体id列表#','#属性id列表#',#时间间隔#, #startTime#, #endTime#)","计算属性点在一定的时间范围按'时间间隔'进行分组聚合取求和值（其中时间间隔是整数，单位为毫秒，starTime与endTime为时间戳或者字符串类型日期，时间跨度不大于31自然天），物实体id支持使用物标识方式。物实体id列表和属性id列表都是数组"),
    AVG_BY_TIME("avgByTime","('#物实体id列表#','#属性id列表#',#时间间隔#, #startTime#, #endTime#)","计算属性点在一定的时间范围按'时间间隔'进行分组聚合取平均值（其中时间间隔是整数，单位为毫秒，starTime与endTime为时间戳或者字符串类型日期，时间跨度不大于31自然天），物实体id支持使用物标识方式。物实体id列表和属性id列表都是数组"),
    FIRST_BY_TIME("firstByTime","('#物实体id列表#','#属性id列表#',#时间间隔#, #startTime#, #endTime#)","计算属性点在一定的时间范围按'时间间隔'进行分组聚合取第一条值（其中时间间隔是整数，单位为毫秒，starTime与endTime为时间戳或者字符串类型日期，时间跨度不大于31自然天），物实体id支持使用物标识方式。物实体id列表和属性id列表都是数组"),
    LAST_BY_TIME("lastByTime","('#物实体id列表#','#属性id列表#', #时间间隔#,#startTime#, #endTime#)","计算属性点在一定的时间范围按'时间间隔'进行分组聚合取最后一条值（其中时间间隔是整数，单位为毫秒，starTime与endTime为时间戳或者字符串类型日期，时间跨度不大于31自然天），物实体id支持使用物标识方式。物实体id列表和属性id列表都是数组"),
    SPREAD_BY_TIME("spreadByTime","('#物实体id列表#','#属性id列表#',#时间间隔#, #startTime#, #endTime#)","计算属性点在一定的时间范围按'时间间隔'进行分组聚合取极差值（其中时间间隔是整数，单位为毫秒，starTime与endTime为时间戳或者字符串类型日期，时间跨度不大于31自然天），物实体id支持使用物标识方式。物实体id列表和属性id列表都是数组"),
    MIDDLE_BY_TIME("middleByTime","('#物实体id列表#','#属性id列表#',#时间间隔#, #startTime#, #endTime#)","计算属性点在一定的时间范围按'时间间隔'进行分组聚合取中位数值（其中时间间隔是整数，单位为毫秒，starTime与endTime为时间戳或者字符串类型日期，时间跨度不大于31自然天），物实体id支持使用物标识方式。物实体id列表和属性id列表都是数组"),
    COUNT_BY_TIME("countByTime","('#物实体id列表#','#属性id列表#',#时间间隔#, #startTime#, #endTime#)","计算属性点在一定的时间范围按'时间间隔'进行分组聚合取计数值（其中时间间隔是整数，单位为毫秒，starTime与endTime为时间戳或者字符串类型日期，时间跨度不大于31自然天），物实体id支持使用物标识方式。物实体id列表和属性id列表都是数组"),
    DISCOUNT_BY_TIME("discountByTime","('#物实体id列表#','#属性id列表#',#时间间隔#, #startTime#, #endTime#)","计算属性点在一定的时间范围按'时间间隔'进行分组聚合取去重计数值（其中时间间隔是整数，单位为毫秒，starTime与endTime为时间戳或者字符串类型日期，时间跨度不大于31自然天），物实体id支持使用物标识方式。物实体id列表和属性id列表都是数组"),
    VARIANCE_BY_TIME("varianceByTime","('#物实体id列表#','#属性id列表#',#时间间隔#, #startTime#, #endTime#)","计算属性点在一定的时间范围按'时间间隔'进行分组聚合取方差值（其中时间间隔是整数，单位为毫秒，starTime与endTime为时间戳或者字符串类型日期，时间跨度不大于31自然天），物实体id支持使用物标识方式。物实体id列表和属性id列表都是数组"),
    STANDARD_BY_TIME("standardByTime","('#物实体id列表#','#属性id列表#',#时间间隔#, #startTime#, #endTime#)","计算属性点在一定的时间范围按'时间间隔'进行分组聚合取标准差值（其中时间间隔是整数，单位为毫秒，starTime与endTime为时间戳或者字符串类型日期，时间跨度不大于31自然天），物实体id支持使用物标识方式。物实体id列表和属性id列表都是数组");

    // 系统自定义函数id
    private String id;

    // 系统自定义函数名称
    private String label;

    // 系统自定义函数路径
    private String path;

    // 系统自定义函数参数
    private String params;

    // 系统自定义函数描述
    private String describe;

    /**
     * The id is derived by prefixing "system" to the label. MAX gets "systemmax", so ids stay
     * distinct as long as labels do. Path and currPath are not stored here; the getters compute
     * them from label and params.
     */
    FunctionEnums(String label, String params,String describe){
        this.id = "system"+label;
        this.label=label;
        this.params=params;
        this.describe=describe;
    }

    /**
     * @description 获取系统自定义函数列表
     * @return java.util.List<java.util.Map>
     */
    public static List<Map> getSysFunctionList(){
        // values() yields constants in declaration order, so the resulting list runs MAX through
        // STANDARD_BY_TIME and then the HTTP group is appended. Each call builds new maps, so
        // callers can change them without affecting later calls.
        List<Map> sysFunction = Arrays.stream(FunctionEnums.values())
                .map(bean->{
                    // A raw HashMap is used, so the key order in each entry is not fixed.
                    // Consumers must look up keys by name.
                    Map programSysFunc = new HashMap();
                    programSysFunc.put("id",bean.getId());
                    programSysFunc.put("label",bean.getLabel());
                    programSysFunc.put("currPath",bean.getCurrPath());
                    programSysFunc.put("path",bean.getPath());
                    // The describe value repeats the full path, a blank line, and then the enum
                    // description. This lets one text show both the call syntax and its meaning.
                    programSysFunc.put("describe",bean.getPath()+"\n\n"+bean.getDescribe());
                    return programSysFunc;
                }).collect(Collectors.toList());

        // The HTTP group is a plain map rather than an enum constant. Its id "http" carries no
        // "system" prefix, and its path "iiot.http" matches the prefix HttpEnums puts on each
        // child path.
        Map httpFunc = new HashMap();
        httpFunc.put("id","http");
        httpFunc.put("label","HTTP请求");
        httpFunc.put("currPath","http");
        httpFunc.put("path","iiot.http");
        httpFunc.put("describe","http请求");
        // The children key holds the list produced by HttpEnums. This gives the HTTP functions a
        // second level of nesting under the system list.
        httpFunc.put("children",HttpEnums.getHttpFunctionList());
        // The group is added after collecting, so it always comes last in the returned list.
        sysFunction.add(httpFunc);
        return sysFunction;
    }

    /**
     * @description 获取日期函数函数列表
     * @return java.util.List<java.util.Map>
     */
    public static List<Map> getDateFunctionList(){
        // Date functions produce a flat list with no group entry or children. Their ids are bare
        // labels such as toTimestamp, so they do not share the "system" prefix used by the
        // aggregate functions.
        return Arrays.stream(FunctionEnums.DateEnums.values())
                .map(bean->{
                    Map programDateFunc = new HashMap();
                    programDateFunc.put("id",bean.getId());
                    programDateFunc.put("label",bean.getLabel());
                    programDateFunc.put("currPath",bean.getCurrPath());
                    programDateFunc.put("path",bean.getPath());
                    // Same describe layout as the system list. TIME_TO_STR, for example, yields
                    // "iiot.date.timeToStr(#时间戳#)", a blank line, then its description.
                    programDateFunc.put("describe",bean.getPath()+"\n\n"+bean.getDescribe());
                    return programDateFunc;
                }).collect(Collectors.toList());
    }

    public String getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Built on every call from currPath, never cached. MAX returns
     * iiot.sys.max('#物实体id列表#','#属性id列表#', #startTime#, #endTime#). Renaming a label therefore
     * changes its id, currPath and path together.
     */
    public String getPath() {
        return "iiot.sys."+getCurrPath();
    }

    /**
     * The call expression is label followed directly by the params template, with no separator.
     * Each params template must therefore begin with the opening parenthesis.
     */
    public String getCurrPath() {
        return label+params;
    }

    public String getDescribe() {
        return describe;
    }


    // 系统日期相关函数
    private enum DateEnums{
        /**
         * Unlike the outer enum, each constant here receives its complete call expression as the
         * second argument, label included. Changing a label therefore does not change the
         * expression text.
         */
        TO_TIMESTAMP("toTimestamp","toTimestamp('#日期字符串#')","日期格式的字符串转时间戳"),
        TIME_TO_STR("timeToStr","timeToStr(#时间戳#)","时间戳转日期格式yyyy-MM-dd HH:mm:ss的字符串"),
        HOUR_FROM_TS("hourFromTs","hourFromTs(#时间戳#)","从时间戳获取小时数"),
        MINUTE_FROM_TS("minuteFromTs","minuteFromTs(#时间戳#)","从时间戳获取分钟数"),
        SECOND_FROM_TS("secondFromTs","secondFromTs(#时间戳#)","从时间戳获取秒数");

        // 系统自定义函数id
        private String id;

        // 系统自定义函数名称
        private String label;

        // 系统自定义函数路径
        private String path;

        // 系统自定义函数调用表达式
        private String currPath;

        // 系统自定义函数描述
        private String describe;

        /**
         * The id equals the label unchanged. The call expression is stored as currPath rather than
         * split into label and parameters.
         */
        DateEnums(String label, String currPath, String describe){
            this.id = label;
            this.label=label;
            this.currPath=currPath;
            this.describe=describe;
        }

        public String getId() {
            return id;
        }

        public String getLabel() {
            return label;
        }

        public String getCurrPath() {
            return currPath;
        }

        /**
         * Prefixes the stored expression with "iiot.date.". For HOUR_FROM_TS this gives
         * iiot.date.hourFromTs(#时间戳#).
         */
        public String getPath() {
            return "iiot.date."+currPath;
        }

        public String getDescribe() {
            return describe;
        }
    }


    private enum HttpEnums{
        /**
         * In these templates the #-wrapped arguments sit inside double quotes, which are escaped
         * in the Java literal. The descriptions show the header map and body as map literals
         * written with def.
         */
        HTTP_GET("get","get(\"#url#\", \"#httpHeaderMap#\", \"#param#\")","http的get请求, 往指定的url发送get请求。httpHeaderMap是请求头参数，map结构，比如def httpHeaderMap = ['Content-Type':'application/json'], param是请求参数，示例：param1=1&pparam2=2"),
        HTTP_POST("post","post(\"#url#\", \"#httpHeaderMap#\", \"#body#\")","http的post请求, 往指定的url发送post请求。httpHeaderMap是请求头参数，map结构，比如def httpHeaderMap = ['Content-Type':'application/json']，比如def body = ['param1':'value1']");

        // 系统函数id
        private String id;

        // 系统函数名称
        private String label;

        // 请求路径
        private String path;

        // 系统函数调用表达式
        private String currPath;
        // 系统自定义函数描述
        private String describe;

        /**
         * Same layout as DateEnums: the id is the bare label, such as get or post, and currPath is
         * the full call expression.
         */
        HttpEnums(String label, String currPath, String describe){
            this.id = label;
            this.label=label;
            this.currPath=currPath;
            this.describe=describe;
        }

        /**
         * Called by getSysFunctionList to fill the children of the HTTP group. It returns GET then
         * POST, in declaration order, with newly built maps on each call.
         */
        public static List<Map> getHttpFunctionList(){
            return Arrays.stream(HttpEnums.values())
                    .map(bean->{
                        Map programHttpFunc = new HashMap();
                        programHttpFunc.put("id",bean.getId());
                        programHttpFunc.put("label",bean.getLabel());
                        programHttpFunc.put("currPath",bean.getCurrPath());
                        programHttpFunc.put("path",bean.getPath());
                        // HTTP_GET's describe begins with iiot.http.get("#url#",
                        // "#httpHeaderMap#", "#param#"), followed by a blank line and its
                        // description.
                        programHttpFunc.put("describe",bean.getPath()+"\n\n"+bean.getDescribe());
                        return programHttpFunc;
                    }).collect(Collectors.toList());
        }

        public String getId() {
            return id;
        }

        public String getLabel() {
            return label;
        }

        public String getCurrPath() {
            return currPath;
        }

        /**
         * Prefixes with "iiot.http.", the group entry's path followed by a dot. The child paths
         * therefore extend their parent's path.
         */
        public String getPath() {
            return "iiot.http."+currPath;
        }

        public String getDescribe() {
            return describe;
        }
    }


}
