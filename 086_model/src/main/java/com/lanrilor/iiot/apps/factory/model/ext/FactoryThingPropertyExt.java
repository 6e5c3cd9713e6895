/*
 * Supplies per-field help text and validation rules for the thing-property data model, keyed by
 * Chinese field labels. Two service methods each wrap one of two static tables under the single
 * group key "属性" and return that wrapper. Both tables are built once when the class loads, before
 * any instance method can run, so every call sees the same filled maps.
 */
package com.lanrilor.iiot.apps.factory.model.ext;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 实体属性信息Ext
 *
 */
@Model(name = "iiot_factory_thing_property", type = Model.ModelType.Data)
public class FactoryThingPropertyExt extends BaseModel {
    public FactoryThingPropertyExt() {
    }

    /**
     * Builds a fresh outer map on each call, but its one value is the shared static hint table
     * itself, not a copy, so a caller that edits the inner map changes what every later call
     * returns.
     */
    @MethodService(description="获取描述信息")
    public Map getCommentMapExt(RecordSet rs) {
        Map<String, Map<String, String>> commentMaps = new HashMap<String, Map<String, String>>() {
            {
                put("属性", PROPERTY_COMMENT_MAP_EXT);

            }
        };
        return commentMaps;
    }

    /**
     * Same shape as the hint method: one group "属性" mapped to the shared static rule table, so the
     * outer map may be altered freely while the inner one is common to all callers.
     */
    @MethodService(description="获取验证信息")
    public Map getValidationMapExt(RecordSet rs) {
        Map<String, Map<String, List<Object>>> validationMaps = new HashMap<String, Map<String, List<Object>>>() {
            {
                put("属性", PROPERTY_VALIDATION_MAP_EXT);
            }
        };
        return validationMaps;
    }

    /*
    * 属性
    * */
    public static final Map<String, List<Object>> PROPERTY_VALIDATION_MAP_EXT = new HashMap<String, List<Object>>() {
        {
            // Each rule is a fixed-size list from Arrays.asList, so its elements can be replaced
            // but it cannot grow or shrink. Text-field entries hold two leading codes, a length
            // limit, null, and the message for that limit; here the limit is 128, matching the
            // message.
            put("所属模型名称", Arrays.asList(new Object[]{6, 7, 128, null, "长度不能大于128"}));
            put("所属实体名称", Arrays.asList(new Object[]{6, 7, 128, null, "长度不能大于128"}));
            put("属性名称", Arrays.asList(new Object[]{6, 7, 128, null, "长度不能大于128"}));
            put("属性ID", Arrays.asList(new Object[]{6, 7, 128, null, "长度不能大于128"}));
            // Entries led by 3 carry, as their second element, an array of the only accepted
            // option strings; the matching hint says the value must be typed or chosen from those
            // options.
            put("数据类型", Arrays.asList(new Object[]{3, new String[]{"String", "Integer", "Long", "Double", "Boolean", "DateTime", "JSON"}}));
            put("读写操作设置", Arrays.asList(new Object[]{3, new String[]{"读写", "只读", "只写"}}));
            put("属性值来源", Arrays.asList(new Object[]{3, new String[]{"透传", "逻辑变量", "常量"}}));
            put("是否sie_online除外", Arrays.asList(new Object[]{3, new String[]{"是", "否"}}));
            put("触发方式设置", Arrays.asList(new Object[]{3, new String[]{"模型内任一属性有工况值上报即触发", "参与规则的任一属性有工况上报即触发", "参与规则的所有属性同时有工况上报即触发"}}));
            put("线性关系", Arrays.asList(new Object[]{3, new String[]{"无", "线性关系", "非线性关系"}}));
            put("属性值小数点位数保留方式", Arrays.asList(new Object[]{3, new String[]{"无", "保留1位（例如：9.9）", "保留2位（例如：9.99）", "保留3位（例如：9.999）", "保留4位（例如：9.9999）", "保留5位（例如：9.99999）", "保留6位（例如：9.999999）", "保留7位（例如：9.9999999）", "保留8位（例如：9.99999999）", "保留9位（例如：9.999999999）"}}));
            put("历史数据保存方式", Arrays.asList(new Object[]{3, new String[]{"上报保存", "周期保存", "变化保存", "全部保存", "不保存"}}));
            // Numeric entries carry 0, then the bounds 1 and 999999999, then a message stating
            // that same range.
            put("周期间隔（秒）", Arrays.asList(new Object[]{1, 0, 1, 999999999, "输入范围为1到999999999"}));
            put("标签", Arrays.asList(new Object[]{6, 7, 128, null, "长度不能大于128"}));
            put("数据长度", Arrays.asList(new Object[]{1, 0, 1, 999999999, "输入范围为1到999999999"}));
            put("描述", Arrays.asList(new Object[]{6, 7, 500, null, "长度不能大于500"}));
            put("排序", Arrays.asList(new Object[]{1, 0, 1, 999999999, null, "长度不能大于999999999"}));
        }
    };
    /**
     * Keys here are a superset of the rule keys: fields such as 表达式, 常量 or 初始值 have a hint but no
     * rule entry, so looking them up in the rule table yields null.
     */
    public static final Map<String, String> PROPERTY_COMMENT_MAP_EXT = new HashMap<String, String>() {
        {
            put("所属模型名称", "请输入模型名称，必填");
            put("所属实体名称", "请输入实体名称，最大长度为128位");
            put("属性名称", "1.最大长度为128位，支持中文、字母、数字或者“_”\n2.必填");
            put("属性ID", "1.最大长度128位，.支持字母、数字或者“_”\n2.必填");
            put("数据类型", "1.只能输入或选择选项内容\n2.必填");
            put("读写操作设置", "1.只能输入或选择选项内容\n2.必填");
            put("属性值来源", "1.只能输入或选择选项内容\n2.必填");
            // Several hints state conditions that depend on another field's value, such as the
            // 属性值来源 choice; no entry in the rule table refers to another field, so those
            // conditions appear only in this text.
            put("是否sie_online除外", "1.当且仅当【属性值来源】选择【透传】或者【逻辑变量】时填写\n2.只能输入或选择选项内容\n3.选填");
            put("触发方式设置", "1.当且仅当【属性值来源】选择【透传】或者【逻辑变量】时填写\n2.只能输入或选择选项内容\n3.当且仅当【属性值来源】选择【常量】，【触发方式设置】只能设置“模型内任一属性有工况值上报即触发");
            put("线性关系", "1.只能输入或选择选项内容\n2.必填");
            put("表达式", "当属性值来源列选择【透传/逻辑变量】时，涉及到非线性关系\n1.请使用groovy规则进行表达式填写\n2.获取变量名称使用$Model的前缀");
            put("常量", "当属性值来源列选择【常量】时\n1.选填\n2.请填写对应数据类型内容");
            put("倍率", "1.当数据类型为数值类型时填写\n2.只能输入数字");
            put("偏移值", "1.当数据类型为数值类型时填写\n2.只能输入数字");
            put("为属性值添加定义", "1.当且仅当数据类型为Boolean或整型类型时填写\n2.填写参考：\n值1:定义1/值2:定义2/值3:定义3……\n3.属性值处请输入true/false或整数");
            put("属性值小数点位数保留方式", "1.当且仅当浮点型为时填写\n2.只能输入或选择选项内容");
            put("历史数据保存方式", "1.只能输入或选择选项内容\n2.当且仅当【属性值来源】选择”常量“时，只能选择“变化保存和不保存”");
            put("周期间隔（秒）", "1.当且仅当前列选择【周期保存】时填写\n2.请输入不超过10位的正整数");
            put("标签", "1.最大长度为128\n2.标签之间用半角逗号“,”隔开，标签最多为20个");
            put("初始值", "输入属性的初始值");
            put("工程单位", "输入标准格式单位");
            put("数据长度", "1.当数据类型为字符串时填写\n2.只能输入正整数");
            put("最小值", "1.当数据类型为数值类型时填写\n2.只能输入数字");
            put("最大值", "1.当数据类型为数值类型时填写\n2.只能输入数字");
            put("描述", "最大长度500位");
            put("排序","只能输入数字");

        }
    };

}
