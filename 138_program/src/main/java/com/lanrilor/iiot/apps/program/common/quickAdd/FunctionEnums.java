/*
 * Builds the catalogue of functions offered by formula quick-add as lists of plain maps. Each
 * system aggregate constant (max, min, avg, sum, first, last) becomes a map with id, label,
 * currPath, a full call path under "iiot.sys." and a describe text. A nested HttpEnums list is
 * attached as the children of one extra "http" entry appended last. A separate list built from
 * DateEnums gives the date helpers under "iiot.date.". The full path is not stored; each getter
 * derives it from currPath when called.
 */
package com.lanrilor.iiot.apps.program.common.quickAdd;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * @Description: 公式快速添加 - 系统函数枚举
 **/
@SuppressWarnings(value = "all")
public enum FunctionEnums {
    /**
     * The third argument of each constant is a call template whose #...# markers are placeholders
     * for the user to fill in; it is kept as currPath and prefixed to form the path.
     */
    MAX("systemMax", "max", "max('#物标识#','#属性名称#', #startTime#, #endTime#)", "计算属性点在一定的时间范围的最大值（其中starTime与endTime为时间戳或者字符串类型日期，时间跨度不大于31自然天），对象类型只能为数值型或者字符串，其中属性名称参数支持用自定义属性id, 支持模型属性点值引用方式iiot.entity.getTagValue(\"物标识\",\"属性名称\")"),
    MIN("systemMin", "min", "min('#物标识#','#属性名称#', #startTime#, #endTime#)", "计算属性点在一定的时间范围的最小值（其中starTime与endTime为时间戳或者字符串类型日期，时间跨度不大于31自然天），对象类型只能为数值型或者字符串，其中属性名称参数支持用自定义属性id, 支持模型属性点值引用方式iiot.entity.getTagValue(\"物标识\",\"属性名称\")"),
    AVG("systemAvg", "avg", "avg('#物标识#','#属性名称#', #startTime#, #endTime#)", "计算属性点在一定的时间范围的平均值（其中starTime与endTime为时间戳或者字符串类型日期，时间跨度不大于31自然天），对象类型只能为数值型或者字符串，其中属性名称参数支持用自定义属性id, 支持模型属性点值引用方式iiot.entity.getTagValue(\"物标识\",\"属性名称\")"),
    SUM("systemSum", "sum", "sum('#物标识#','#属性名称#', #startTime#, #endTime#)", "计算属性点在一定的时间范围的求和值（其中starTime与endTime为时间戳或者字符串类型日期，时间跨度不大于31自然天），对象类型只能为数值型或者字符串，其中属性名称参数支持用自定义属性id, 支持模型属性点值引用方式iiot.entity.getTagValue(\"物标识\",\"属性名称\")"),
    FIRST("systemFirst", "first", "first('#物标识#','#属性名称#', #startTime#, #endTime#)", "计算属性点在一定的时间范围的第一条值（其中starTime与endTime为时间戳或者字符串类型日期，时间跨度不大于31自然天），对象类型只能为数值型或者字符串，其中属性名称参数支持用自定义属性id, 支持模型属性点值引用方式iiot.entity.getTagValue(\"物标识\",\"属性名称\")"),
    LAST("systemLast", "last", "last('#物标识#','#属性名称#', #startTime#, #endTime#)", "计算属性点在一定的时间范围的最后一条值（其中starTime与endTime为时间戳或者字符串类型日期，时间跨度不大于31自然天），对象类型只能为数值型或者字符串，其中属性名称参数支持用自定义属性id, 支持模型属性点值引用方式iiot.entity.getTagValue(\"物标识\",\"属性名称\")");

    private String id;
    private String label;
    private String path;
    private String currPath;
    private String describe;


    /**
     * The constructor takes the insertion template as currPath, and getPath adds the namespace
     * prefix to it.
     */
    FunctionEnums(String id, String label, String currPath, String describe) {
        this.id = id;
        this.label = label;
        this.currPath = currPath;
        this.describe = describe;
    }

    /**
     * Produces one map per constant in declaration order, so the six aggregates come first and the
     * http group is always the last element. The describe value repeats the full path above the
     * description text, separated by one blank line; for example, MAX's describe starts with
     * "iiot.sys.max('#物标识#','#属性名称#', #startTime#, #endTime#)" followed by "\n\n" and then its
     * text.
     */
    public static List<Map> getSysFunctionList() {
        List<Map> sysFunction = Arrays.stream(FunctionEnums.values()).map(bean -> {
            Map programSysFunc = new HashMap();
            programSysFunc.put("id", bean.getId());
            programSysFunc.put("label", bean.getLabel());
            programSysFunc.put("currPath", bean.getCurrPath());
            programSysFunc.put("path", bean.getPath());
            programSysFunc.put("describe", bean.getPath() + "\n\n" + bean.getDescribe());
            return programSysFunc;
        }).collect(Collectors.toList());
        // The http entry is a group node rather than a callable template: its currPath is just
        // "http". Its "children" key holds the get and post maps, and no other entry in the list
        // has that key.
        Map httpFunc = new HashMap();
        httpFunc.put("id", "http");
        httpFunc.put("label", "HTTP请求");
        httpFunc.put("currPath", "http");
        httpFunc.put("path", "iiot.http");
        httpFunc.put("describe", "http请求");
        httpFunc.put("children", HttpEnums.getHttpFunctionList());
        sysFunction.add(httpFunc);
        return sysFunction;
    }


    /**
     * Built on each call from DateEnums in declaration order, with the same five keys as the
     * system function maps but no group node. For example, TIME_TO_STR yields the path
     * "iiot.date.timeToStr(#时间戳#)".
     */
    public static List<Map> getDateFunctionList() {
        return Arrays.stream(DateEnums.values()).map(bean -> {
            Map programDateFunc = new HashMap();
            programDateFunc.put("id", bean.getId());
            programDateFunc.put("label", bean.getLabel());
            programDateFunc.put("currPath", bean.getCurrPath());
            programDateFunc.put("path", bean.getPath());
            programDateFunc.put("describe", bean.getPath() + "\n\n" + bean.getDescribe());
            return programDateFunc;
        }).collect(Collectors.toList());
    }

    /**
     * The HTTP helpers are private, so callers reach them only through the children of the http
     * group built in getSysFunctionList.
     */
    private enum HttpEnums {
        HTTP_GET("get", "get", "get(\"#url#\", \"#httpHeaderMap#\", \"#param#\")", "http的get请求, 往指定的url发送get请求。httpHeaderMap是请求头参数，map结构，比如def httpHeaderMap = ['Content-Type':'application/json'], param是请求参数，示例：param1=1&pparam2=2"),
        HTTP_POST("post", "post", "post(\"#url#\", \"#httpHeaderMap#\", \"#body#\")", "http的post请求, 往指定的url发送post请求。httpHeaderMap是请求头参数，map结构，比如def httpHeaderMap = ['Content-Type':'application/json']，比如def body = ['param1':'value1']");

        private String id;
        private String label;
        private String currPath;

        private String path;
        private String describe;

        HttpEnums(String id, String label, String currPath, String describe) {
            this.id = id;
            this.label = label;
            this.currPath = currPath;
            this.describe = describe;
        }

        /**
         * Uses the same map shape and describe layout as the system functions. For example,
         * HTTP_GET yields the path "iiot.http.get(\"#url#\", \"#httpHeaderMap#\", \"#param#\")".
         */
        public static List<Map> getHttpFunctionList() {
            return Arrays.stream(HttpEnums.values()).map(bean -> {
                Map programHttpFunc = new HashMap();
                programHttpFunc.put("id", bean.getId());
                programHttpFunc.put("label", bean.getLabel());
                programHttpFunc.put("currPath", bean.getCurrPath());
                programHttpFunc.put("path", bean.getPath());
                programHttpFunc.put("describe", bean.getPath() + "\n\n" + bean.getDescribe());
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

        public String getPath() {
            return "iiot.http." + currPath;
        }

        public String getDescribe() {
            return describe;
        }
    }


    /**
     * The date conversion helpers are private and are exposed only as maps through
     * getDateFunctionList on the outer enum.
     */
    private enum DateEnums {

        TO_TIMESTAMP("toTimestamp", "toTimestamp", "toTimestamp('#日期字符串#')", "日期格式的字符串转时间戳"),
        TIME_TO_STR("timeToStr", "timeToStr", "timeToStr(#时间戳#)", "时间戳转日期格式yyyy-MM-dd HH:mm:ss的字符串"),
        HOUR_FROM_TS("hourFromTs", "hourFromTs", "hourFromTs(#时间戳#)", "从时间戳获取小时数"),
        MINUTE_FROM_TS("minuteFromTs", "minuteFromTs", "minuteFromTs(#时间戳#)", "从时间戳获取分钟数"),
        SECOND_FROM_TS("secondFromTs", "secondFromTs", "secondFromTs(#时间戳#)", "从时间戳获取秒数");

        private String id;
        private String label;
        private String currPath;
        private String path;
        private String describe;

        DateEnums(String id, String label, String currPath, String describe) {
            this.id = id;
            this.label = label;
            this.currPath = currPath;
            this.describe = describe;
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
         * The path is rebuilt from currPath on every call. For example, TO_TIMESTAMP gives
         * "iiot.date.toTimestamp('#日期字符串#')".
         */
        public String getPath() {
            return "iiot.date." + currPath;
        }

        public String getDescribe() {
            return describe;
        }
    }


    public String getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    /**
     * The prefix places the system functions under the iiot.sys namespace, while currPath stays
     * unprefixed for callers that need just the call template.
     */
    public String getPath() {
        return "iiot.sys." + currPath;
    }


    public String getCurrPath() {
        return currPath;
    }

    public String getDescribe() {
        return describe;
    }
}
