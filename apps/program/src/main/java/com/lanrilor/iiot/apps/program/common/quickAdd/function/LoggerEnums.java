/*
 * Holds the single logging entry of the quick-add function catalogue. getFunctionList wraps it in
 * a one-element list of maps, using the same id, label, path and describe keys as the other
 * catalogues.
 */
package com.lanrilor.iiot.apps.program.common.quickAdd.function;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public enum LoggerEnums {
    /**
     * The template shows only info; the help text lists the other levels and the {} placeholder
     * form with an example.
     */
    LOGGER_FUNC("iiot_logger", "日志打印", "iiot.logger.info(\"日志内容\")", "日志打印，支持error、warn、info、debug、trace等方法,可通过{}作为占位符打印变量等，例如iiot.logger.info(\"日志内容，变量a:{}\", a), 会在iidp控制台里打印日志内容"),
    ;
    private String id;
    private String label;
    private String path;
    private String describe;

    LoggerEnums(String id, String label, String path, String describe) {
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
     * Joins the template and the sentence with a blank line; no extra field list is added.
     */
    public String getDescribe() {
        return path + "\n\n" + describe;
    }


    /**
     * Returns a list with exactly one freshly built map, since the enum declares one constant.
     */
    public static List<Map> getFunctionList() {
        return Arrays.stream(LoggerEnums.values()).map(bean -> {
            Map programSysFunc=  new HashMap();
            programSysFunc.put("id",bean.getId());
            programSysFunc.put("label",bean.getLabel());
            programSysFunc.put("path",bean.getPath());
            programSysFunc.put("describe",bean.getDescribe());
            return programSysFunc;
        }).collect(Collectors.toList());
    }
}
