/*
 * Builds fixed catalogues of comparison operators, sample control statements, factory helper
 * functions and tag accessors. Each entry becomes a map of display name, parameter text and
 * description. Constructors fill these lists from private enums and leave models, methods,
 * factoryChild and apis empty. getFactoryTagProperty builds per-property entries whose path is a
 * call on iiot.entity, while factory method parameters are prefixed with iiot.factory.
 */
package com.lanrilor.iiot.apps.thing.common.program;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProgramConfig {
    public List<ModelInfo> models;
    public List<Map<String, String>> operators;
    public List<Map<String, String>> controlStatements;
    public List<Map<String, Object>> methods;
    public List<Map<String, String>> factoryMethods;
    public List<Map<String, Object>> factoryChild;
    public Map<String, List<Map<String, Object>>> apis;

    /**
     * Factory method entries are formatted with the fixed text 工厂实体id. Each call builds fresh
     * lists, so instances share no mutable collections.
     */
    public ProgramConfig() {
        models = new ArrayList<>();
        factoryChild = new ArrayList<>();
        operators = Operator.toList();
        controlStatements = ControlStatement.toList();
        methods = new ArrayList<>();
        factoryMethods = FactoryMethod.toList();
        apis = new HashMap<>();
    }
    /**
     * Same as the no-arg constructor except that factoryMethods embeds modelId; for m1 that gives
     * getPropertyValuesById('m1', 属性id).
     */
    public ProgramConfig(String modelId) {
    models = new ArrayList<>();
    factoryChild = new ArrayList<>();
    operators = Operator.toList();
    controlStatements = ControlStatement.toList();
    methods = new ArrayList<>();
    factoryMethods = FactoryMethod.toList(modelId);
    apis = new HashMap<>();
}

    /**
     * These are the same six symbols PoLandUtils.getBoo accepts; displayName and parameter hold
     * identical text.
     */
    private enum Operator {
        // 运算符
        //大于
        GREATER(">", ">", "大于"),
        //小于
        LESS("<", "<", "小于"),
        //大于等于
        GREATER_EQUAL(">=", ">=", "大于等于"),
        //小于等于
        LESS_EQUAL("<=", "<=", "小于等于"),
        //等于
        EQUAL("==", "==", "等于"),
        //不等于
        NOT_EQUAL("!=", "!=", "不等于");

        private String displayName;
        private String parameter;
        private String description;

        Operator(String displayName, String parameter, String description) {
            this.displayName = displayName;
            this.parameter = parameter;
            this.description = description;
        }


        /**
         * One map per constant, in declaration order, with keys displayName, parameter and
         * description.
         */
        public static List<Map<String, String>> toList() {
            List<Map<String, String>> result = new ArrayList<>();
            for (Operator operatorItem : Operator.values()) {
                Map itemMap = new HashMap();
                itemMap.put("displayName", operatorItem.displayName);
                itemMap.put("parameter", operatorItem.parameter);
                itemMap.put("description", operatorItem.description);
                result.add(itemMap);
            }
            return result;
        }
    }

    /**
     * parameter holds a sample multi-line script for each statement, which toList returns
     * unchanged.
     */
    private enum ControlStatement {
        // 控制语句
        //判断语句
        IF("if", "if (myAttribute>0) {\n    return 'value1'\n} else {\n    return 'value2'\n}", "判断语句if"),
        //判断语句
        ELSE_IF("else if", "if (myAttribute == 0) {\n  return 'value1'\n} else if (myAttribute == 1){\n  return 'value2'\n} else {\n  return 'value3'\n} ", "判断语句"),

        //循环语句
        FOR("for", "def sum=0\ndef elements=[0,1,2]\nfor(def i:elements){\n    sum=sum+i;\n}\nprintln sum\n", "循环语句");

        private String displayName;

        private String parameter;

        private String description;


        ControlStatement(String displayName, String parameter, String description) {
            this.displayName = displayName;
            this.parameter = parameter;
            this.description = description;
        }


        public static List<Map<String, String>> toList() {
            List<Map<String, String>> result = new ArrayList<>();
            for (ControlStatement operatorItem : ControlStatement.values()) {
                Map itemMap = new HashMap();
                itemMap.put("displayName", operatorItem.displayName);
                itemMap.put("parameter", operatorItem.parameter);
                itemMap.put("description", operatorItem.description);
                result.add(itemMap);
            }
            return result;
        }
    }

    /**
     * Aggregate functions under the $Math prefix; toList yields the same three keys in
     * Object-valued maps.
     */
    private enum MathMethod {
        MAX("$Math.max", "$Math.max(变量1, 变量2, 变量n)", "最大值，多个参数的最大值，参数类型要求数值类型"),
        MIN("$Math.min", "$Math.min(变量1, 变量2, 变量n)", "最小值，多个参数的最小值，参数类型要求数值类型"),
        AVG("$Math.avg", "$Math.avg(变量1, 变量2, 变量n)", "平均值，多个参数的平均值，参数类型要求数值类型"),
        SUM("$Math.sum", "$Math.sum(变量1, 变量2, 变量n)", "和值，多个参数的和值，参数类型要求数值类型");

        private String displayName;
        private String parameter;
        private String description;

        MathMethod(String displayName, String parameter, String description) {
            this.displayName = displayName;
            this.parameter = parameter;
            this.description = description;
        }

        public static List<Map<String, Object>> toList() {
            List<Map<String, Object>> result = new ArrayList<>();
            for (MathMethod item : MathMethod.values()) {
                Map<String, Object> itemMap = new HashMap<>();
                itemMap.put("displayName", item.displayName);
                itemMap.put("parameter", item.parameter);
                itemMap.put("description", item.description);
                result.add(itemMap);
            }
            return result;
        }
    }

    /**
     * Lists every tag accessor with its displayName, parameter and description, in enum
     * declaration order.
     */
    public static List<Map<String, String>> getTagProperty() {
        List<Map<String, String>> result = new ArrayList<>();
        for (TagProperty item : TagProperty.values()) {
            Map itemMap = new HashMap();
            itemMap.put("displayName", item.displayName);
            itemMap.put("parameter", item.parameter);
            itemMap.put("description", item.description);
            result.add(itemMap);
        }
        return result;
    }

    /**
     * @param childEntityId:子实例ID
     * @param propertyName：属性ID
     * @return
     */
    public static List<Map<String, String>> getFactoryTagProperty(String childEntityId, String propertyName) {
        // Builds one entry per tag accessor for a single child entity property, with the label
        // being the parameter without $. With childEntityId e1, propertyName temp and label ts,
        // the id is e1_temp_ts, currPath is iiot.entity.getTagTs, and path is
        // iiot.entity.getTagTs("e1", "temp").
        List<Map<String, String>> result = new ArrayList<>();

        for (TagProperty item : TagProperty.values()) {
            String label = item.parameter.replace("$", "");
            Map<String, String> resultItem = new HashMap();
            resultItem.put("id", childEntityId + "_" + propertyName + "_" + label);
            resultItem.put("label", label);
            String currPath = "";
            // Each of the five declared labels matches one branch, so currPath is set for every
            // TagProperty constant.
            if ("value".equals(label)) {
                currPath = "iiot.entity.getTagValue";
            } else if ("prevalue".equals(label)) {
                currPath = "iiot.entity.getPreTagValue";
            } else if ("ts".equals(label)) {
                currPath = "iiot.entity.getTagTs";
            } else if ("prets".equals(label)) {
                currPath = "iiot.entity.getPreTagTs";
            } else if ("qs".equals(label)) {
                currPath = "iiot.entity.getTagQs";
            }
            resultItem.put("currPath", currPath);
            // currPath is joined into the format string first, so only the two %s markers receive
            // the arguments.
            resultItem.put("path", String.format(currPath + "(\"%s\", \"%s\")", childEntityId, propertyName));
            result.add(resultItem);
        }

        return result;
    }

    /**
     * Each parameter ends in $, which getFactoryTagProperty strips to get its label and pick the
     * accessor.
     */
    private enum TagProperty {
        VALUE("value$", "value$", "当前值"),
        PREVALUE("prevalue$", "prevalue$", "上一值"),
        TS("ts$", "ts$", "基准时间"),
        PRETS("prets$", "prets$", "上一基准时间"),
        QS("qs$", "qs$", "质量戳");

        private String displayName;
        private String parameter;
        private String description;

        TagProperty(String displayName, String parameter, String description) {
            this.displayName = displayName;
            this.parameter = parameter;
            this.description = description;
        }
    }


    /**
     * The second constructor argument is stored in currPath as a template with one %s for the
     * factory entity id; toList derives the parameter text from it.
     */
    private enum FactoryMethod {
        getPropertyValuesById("getPropertyValuesById", "getPropertyValuesById('%s', 属性id)", "获取指定工厂实体下，所有部署物实体某属性的值列表，参数: 工厂实体id, 属性id，返回值：属性值列表 注：需结合数值处理函数使用"),
        getPropertyValuesByLabel("getPropertyValuesByLabel", "getPropertyValuesByLabel('%s', 属性标签)", "获取指定工厂实体下，包含某标签的全部属性的值列表, 参数: 工厂实体id, 属性标签，返回值：属性值列表 注：需结合数值处理函数使用"),
        getPropertyValuesByEntityLabel("getPropertyValuesByEntityLabel", "getPropertyValuesByEntityLabel('%s', 子节点标签, 属性id)", "获取指定工厂实体下，子节点实体中带有某标签的所有属性的值列表，参数：工厂实体id, 子节点标签, 属性id。如子节点标签为空，则返回全部子实体的属性值 注：需结合数值处理函数使用");

        private String displayName;
        private String parameter;
        private String description;
        private String currPath;

        FactoryMethod(String displayName, String currPath, String description) {
            this.displayName = displayName;
            this.currPath = currPath;
            this.description = description;
        }

        public static List<Map<String, String>> toList() {
            // Fills each template's %s with the fixed text 工厂实体id.
            return toList("工厂实体id");
        }

        /**
         * Formats each template with modelId and prefixes the result with iiot.factory. for the
         * parameter. modelId f1 gives currPath getPropertyValuesByLabel('f1', 属性标签) and parameter
         * iiot.factory.getPropertyValuesByLabel('f1', 属性标签). A % inside modelId is inserted as-is,
         * because it is an argument, not part of the template.
         */
        public static List<Map<String, String>> toList(String modelId) {
            List<Map<String, String>> result = new ArrayList<>();
            for (FactoryMethod item : FactoryMethod.values()) {
                Map itemMap = new HashMap();
                String currPath = String.format(item.currPath, modelId);
                itemMap.put("displayName", item.displayName);
                itemMap.put("currPath", currPath);
                itemMap.put("parameter", "iiot.factory." + currPath);
                itemMap.put("description", item.description);
                result.add(itemMap);
            }
            return result;
        }
    }
}
