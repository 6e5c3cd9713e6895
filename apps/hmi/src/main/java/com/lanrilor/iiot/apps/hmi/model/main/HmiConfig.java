/*
 * Keeps shared HMI settings in one record with the fixed id "hmi_config", whose
 * local_topic_file_id the two service methods read and write.
 */
package com.lanrilor.iiot.apps.hmi.model.main;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;
import com.lanrilor.snest.sdk.annotation.meta.Property;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

@Model(name = "iiot_hmi_config", type = Model.ModelType.Buss, isAutoLog = Bool.True, displayName = "hmi公共配置")
public class HmiConfig extends BaseModel<HmiConfig> {

    @Property(displayName = "本地数据源文件id")
    private String local_topic_file_id;

    /**
     * 获取默认本地变量文件id
     *
     * @param rs
     * @return
     */
    @MethodService(name = "getLocalTopicFileId", description = "获取默认本地变量文件id")
    public String getLocalTopicFileId(RecordSet rs) {
        // Looks up only the fixed "hmi_config" record.
        List<Map<String, Object>> result = rs.search(Filter.equal("id", "hmi_config"),
                Collections.singletonList("local_topic_file_id"),
                1,
                0,
                null);
        // A missing record and a null value both yield "", so callers never receive null.
        if (result.isEmpty()) {
            return "";
        }
        return Objects.toString(result.get(0).get("local_topic_file_id"), "");
    }

    /**
     * 设置默认本地变量文件id
     *
     * @param rs
     * @param fileId
     */
    @MethodService(name = "setLocalTopicFileId", description = "设置默认本地变量文件id")
    public void setLocalTopicFileId(RecordSet rs, String fileId) {
        // The map repeats the fixed id and changes only local_topic_file_id on that record.
        Map<String, Object> map = new HashMap<>();
        map.put("id", "hmi_config");
        map.put("local_topic_file_id", fileId);
        rs.browse("hmi_config").update(map);
    }
}
