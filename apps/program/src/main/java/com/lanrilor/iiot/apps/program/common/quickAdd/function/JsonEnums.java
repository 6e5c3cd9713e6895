/*
 * Lists the JSON helper functions for the quick-add catalogue as a nested enum. getFunctionList
 * exposes each constant as a map keyed id, label, path and describe. The nested enum has no access
 * modifier, so code outside this package reaches the entries only through the static list method.
 */
package com.lanrilor.iiot.apps.program.common.quickAdd.function;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class JsonEnums {

    /**
     * Each constant pairs a call template, whose #...# markers show where arguments go, with help
     * text naming the fastjson call it maps to.
     */
    enum JSONServiceEnums {
        TOJSONSTRING_FUNC("iiot_json_toJsonString", "toJsonString", "iiot.json.toJsonString(#参数#)", "对象转字符串，底层是fastjson的JSONObject.toJSONString"),
        PARSEMAP_FUNC("iiot_json_parseMap", "parseMap", "iiot.json.parseMap(#字符串#)", "字符串转Map，底层是fastjson的JSONObject.parseObject(valueStr, Map.class)"),
        PARSELIST_FUNC("iiot_json_parseList", "parseList", "iiot.json.parseList(#参数#)", "字符串转List数组，底层是fastjson的JSONObject.parseObject(valueStr, List.class)"),
        PARSEOBJECT_FUNC("iiot_json_parseObject", "parseObject", "iiot.json.parseObject(#参数1#, #Clazz对象#)", "字符串转对象，底层是fastjson的JSONObject.parseObject(valueStr, #Clazz对象#)");

        private String id;
        private String label;
        private String path;
        private String describe;

        JSONServiceEnums(String id, String label, String path, String describe) {
            this.id = id;
            this.label = label;
            this.path = path;
            this.describe = describe;
        }

        public String getId() {
            return id;
        }

        public String getLabel() {
            return label;
        }

        public String getPath() {
            return path;
        }

        /**
         * No device field list is appended here, so the help is just the template, a blank line
         * and the sentence.
         */
        public String getDescribe() {
            return path + "\n\n" + describe;
        }
    }

    /**
     * Produces four new maps in declaration order, with the same keys and layout as the other
     * catalogues.
     */
    public static List<Map> getFunctionList() {
        return Arrays.stream(JSONServiceEnums.values()).map(bean -> {
            Map programSysFunc=  new HashMap();
            programSysFunc.put("id",bean.getId());
            programSysFunc.put("label",bean.getLabel());
            programSysFunc.put("path",bean.getPath());
            programSysFunc.put("describe",bean.getDescribe());
            return programSysFunc;
        }).collect(Collectors.toList());
    }
}
