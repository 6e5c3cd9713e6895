/*
 * Supplies call templates and tag accessors that a program can use. factoryMethods holds
 * ready-made calls for factory entity functions, with either a given entity id or a placeholder
 * filled in. getFactoryTagProperty lists the five tag value accessors for one child entity
 * property, with their call paths. models, methods and factoryChild start empty for callers to
 * fill.
 */
package com.lanrilor.iiot.apps.factory.common.program;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProgramConfig {

    public List<Map<String, String>> factoryMethods;
    public List<Map<String, Object>> methods;


    public ProgramConfig() {
        // With no model id, each template carries the placeholder text 工厂实体id in place of an
        // entity id.
        this.factoryMethods = FactoryMethod.toList();
        this.methods = new ArrayList<>();
    }

    public ProgramConfig(String modelId) {
        // modelId fills the single %s of each template; a null fills it as the text null.
        this.factoryMethods = FactoryMethod.toList(modelId);
        this.methods = new ArrayList<>();
    }

    /**
     * Field initializers run before either constructor body, even though they appear below the
     * constructors, so these lists are never null.
     */
    public List<ModelInfo> models = new ArrayList<>();
    public List<Map<String, Object>> factoryChild = new ArrayList<>();

    // 定义枚举需要的类型   设备信息  'iiot.factory."　+ currPath'
    private enum FactoryMethod {
        /**
         * Constructor arguments are, in order, display name, call template and description; each
         * template has one %s for the entity id.
         */
        getPropertyValuesById("getPropertyValuesById", "getPropertyValuesById('%s', 属性id)", "获取指定工厂实体下，所有部署物实体某属性的值列表，参数: 工厂实体id, 属性id，返回值：属性值列表 注：需结合数值处理函数使用"),
        getPropertyValuesByLabel("getPropertyValuesByLabel", "getPropertyValuesByLabel('%s', 属性标签)", "获取指定工厂实体下，包含某标签的全部属性的值列表, 参数: 工厂实体id, 属性标签，返回值：属性值列表 注：需结合数值处理函数使用"),
        getPropertyValuesByEntityLabel("getPropertyValuesByEntityLabel", "getPropertyValuesByEntityLabel('%s', 子节点标签, 属性id)", "获取指定工厂实体下，子节点实体中带有某标签的所有属性的值列表，参数：工厂实体id, 子节点标签, 属性id。如子节点标签为空，则返回全部子实体的属性值 注：需结合数值处理函数使用");

        private String description;
        private String displayName;
        private String parameter;
        private String currPath;

        FactoryMethod(String displayName, String currPath, String description) {
            this.displayName = displayName;
            this.currPath = currPath;
            this.description = description;
        }

        public static List<Map<String, String>> toList() {
            return FactoryMethod.toList("工厂实体id");
        }

        public static List<Map<String, String>> toList(String modelId) {
            List<Map<String, String>> result = new ArrayList<>();
            // Builds one map per constant in declaration order, so the list always has three
            // entries.
            for (FactoryMethod item : values()) {
                Map itemMap = new HashMap();
                // 例行事件函数添加时传参
                String currPath = String.format(item.currPath, modelId);
                itemMap.put("displayName", item.displayName);
                itemMap.put("currPath", currPath);
                // For modelId "F1", currPath is getPropertyValuesById('F1', 属性id) and parameter is
                // iiot.factory.getPropertyValuesById('F1', 属性id).
                itemMap.put("parameter", "iiot.factory." + currPath);
                itemMap.put("description", item.description);
                result.add(itemMap);
            }
            return result;
        }
    }

    // 定义枚举需要的类型  标签值
    private enum TagProperty {
        // 易变值
        VALUE("value$", "value$", "当前值"),
        PREVALUE("prevalue$", "prevalue$", "上一值"),
        TS("ts$", "ts$","基准时间"),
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

    public static List<Map<String, String>> getFactoryTagProperty(String childEntityId,String propertyName) {
        List<Map<String, String>> result = new ArrayList<>();
        for (ProgramConfig.TagProperty item : ProgramConfig.TagProperty.values()) {
            // Stripping the $ from parameter gives the label, so prevalue$ becomes prevalue; the
            // label then picks the accessor below.
            String label = item.parameter.replace("$", "");
            Map<String, String> resultItem = new HashMap<>();
            // For child "E1", property "temp" and label "ts", the id is "E1_temp_ts".
            resultItem.put("id", childEntityId + "_" + propertyName + "_" + label);
            resultItem.put("label", label);
            String currPath = "";
            // Every one of the five labels has a branch here, so currPath is never left empty for
            // these constants.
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
            // Gives, for example, iiot.entity.getTagTs("E1", "temp"), with both names placed
            // between double quotes exactly as given.
            resultItem.put("path", String.format(currPath + "(\"%s\", \"%s\")", childEntityId, propertyName));
            result.add(resultItem);
        }
        return result;
    }

}
