/*
 * Stores subscription records for rule-engine nodes, each tied to a session, a rule engine and a
 * subscribe type, and removes them in bulk by session. create and update fill missing or null
 * values of those three fields with an empty string before handing the data to the parent
 * implementation through callSuper.
 */
package com.lanrilor.iiot.apps.ruleengine.model.datacache;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.DataType;
import com.lanrilor.snest.sdk.annotation.meta.Model;
import com.lanrilor.snest.sdk.annotation.meta.Property;
import com.lanrilor.snest.sdk.annotation.validate.Validate;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 规则引擎节点订阅信息模型
 */
@Model(
        name = "iiot_ruleengine_node_subscribe",
        parent = "iiot_cache_model",
        type = Model.ModelType.Data,
        displayName = "规则引擎节点订阅信息"
)
public class RuleEngineNodeSubscribe extends BaseModel<RuleEngineNodeSubscribe> {

    private static final Logger LOGGER = LoggerFactory.getLogger(RuleEngineNodeSubscribe.class);

    /**
     * Indexed, which serves deleteBySessionId filtering on this column.
     */
    @Property(displayName = "会话ID", dataType = DataType.STRING, dbIndex = true)
    @Validate.NotBlank
    private String session_id;

    @Property(displayName = "规则引擎ID", dataType = DataType.STRING, dbIndex = true)
    @Validate.NotBlank
    private String rule_engine_id;

    @Property(displayName = "订阅类型", dataType = DataType.STRING, dbIndex = true)
    @Validate.NotBlank
    private String subscribe_type;

    public RecordSet create(RecordSet rs, List<Map<String, Object>> valuesList) {
        for (Map<String, Object> valueItem : valuesList) {
            // putIfAbsent also replaces a key mapped to null, so both a missing field and an
            // explicit null become an empty string before the parent create runs.
            valueItem.putIfAbsent("session_id", "");
            valueItem.putIfAbsent("rule_engine_id", "");
            valueItem.putIfAbsent("subscribe_type", "");
        }
        return (RecordSet) rs.callSuper(RuleEngineNodeSubscribe.class, "create", valuesList);
    }

    public RecordSet update(RecordSet rs, Map<String, Object> values) {
        // Only keys already present are touched. putIfAbsent then changes just a null value to an
        // empty string, and absent keys stay absent, so they are not passed on to the parent
        // update.
        if (values.containsKey("session_id")) {
            values.putIfAbsent("session_id", "");
        }
        if (values.containsKey("rule_engine_id")) {
            values.putIfAbsent("rule_engine_id", "");
        }
        if (values.containsKey("subscribe_type")) {
            values.putIfAbsent("subscribe_type", "");
        }
        return (RecordSet) rs.callSuper(RuleEngineNodeSubscribe.class, "update", values);
    }

    /**
     * 根据会话ID删除订阅配置
     *
     * @param rs               当前记录集
     * @param sessionId        会话ID
     */
    public void deleteBySessionId(RecordSet rs, String sessionId) {
        // Fetches only ids, up to 1000000 records from offset 0 with no ordering, so a session
        // with more records than that is only partly removed per call.
        List<Map<String, Object>> ruleEngineNodeSubscribeMapList = rs.search(Filter.equal("session_id", sessionId),
                Collections.singletonList("id"), 1000000, 0, "");
        if (CollectionUtils.isNotEmpty(ruleEngineNodeSubscribeMapList)) {
            // Ids are gathered into a set so duplicates collapse before browse. An empty or null
            // search result skips deletion entirely.
            Set<String> ruleEngineNodeSubscribeIds = ruleEngineNodeSubscribeMapList.stream()
                    .map(item -> MapUtils.getString(item, "id")).collect(Collectors.toSet());
            rs.browse(ruleEngineNodeSubscribeIds).delete();
        }
    }
}
