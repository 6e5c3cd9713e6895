/*
 * Defines the project model with a name, a unique project code, a description, labels and an
 * owning department. It exposes two services: a search that puts an extra "all" row in front of
 * the real results, and default-value generation delegated to the shared helper.
 */
package com.lanrilor.iiot.apps.project.model;

import com.lanrilor.iiot.apps.project.common.DefaultValueUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SDK.Model(name = "iiot_project",
        displayName = "项目管理",
        isAutoLog = Bool.True,
        displayFormat = "{name}"
)
public class Project extends Model {

    static Property name = Property.String().displayName("项目名称").length(128).validationType("english_chinese").isRequired().isDisplayForModel();

    /**
     * Uniqueness applies to the code, not the display name.
     */
    static Property project_code = Property.String().displayName("项目编码").length(128).isRequired().validationType("english_chinese").isUnique();

    static Property desc = Property.String().displayName("描述").length(500);

    static Property labels = Property.String().displayName("标签");

    static Property org_id = Property.ManyToOne("rbac_organization").displayName("所属部门");


    @SDK.MethodService(
            description = "查询包含全部项的项目"
    )
    public List<Map<String, Object>> searchIncludeAll(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        // Runs the model's standard search with the same arguments; the cast expects a list of
        // field maps.
        List<Map<String, Object>> result = (List<Map<String, Object>>) rs.call("search", filter, properties, limit, offset, order);
        Map<String, Object> all = new HashMap<>();
        // The extra row gets exactly the requested properties, so properties must not be null or
        // the loop throws.
        for (String property : properties) {
            // Only name and desc get the visible label 全部; every other requested property is left
            // null.
            if ("name".equals(property)) {
                all.put("name", "全部");
            } else if ("desc".equals(property)) {
                all.put("desc", "全部");
            } else {
                all.put(property, null);
            }
        }
        // If id was not requested, the row gets the string "0". If id was requested, it was
        // already put as null above, so it stays null.
        if (!all.containsKey("id"))
            all.put("id", "0");
        // Index 0 places the "all" row before every real result.
        result.add(0, all);
        return result;
    }

    @SDK.MethodService(
            description = "获取默认值"
    )
    public Map getDefaultValue(RecordSet rs, Map<String, String> fields) {
       // For example, field value "X" comes back as "X_" followed by the current time string.
       return DefaultValueUtils.getDefaultValue(rs, fields);
    }



}
