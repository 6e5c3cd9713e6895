/*
 * Blocks deletion of projects that any thing entity still points to; otherwise deletion goes ahead
 * through the parent model.
 */
package com.lanrilor.iiot.apps.thing.model.ext;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.UserException;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.SDK;

import java.util.Arrays;
import java.util.List;

@SDK.Model(name = "iiot_project", parent = "iiot_project", description = "扩展项目管理，用于判断项目被删除时，先进行是否被引用的判断")
public class ProjectExt {


    /**
     * 删除当前项目，需要判断该项目是否被实体引用，被引用的情况下，给出相应的提示
     *
     * @param rs
     * @return
     */
    public boolean delete(RecordSet rs) {
        List<String> projectIds = Arrays.asList(rs.getIds());
        // A limit of one row is enough to tell whether any entity refers to any of the selected
        // projects.
        RecordSet recordSet = rs.getMeta().get("iiot_thing_entity").find(Filter.in("project_id", projectIds), 1, 0, null);
        if (recordSet != null && recordSet.any()) {
            throw new UserException("该项目已被引用，不可删除");
        }
        // Only reached when no entity refers to these projects.
        return (Boolean) rs.callSuper(ProjectExt.class, "delete");
    }

}
