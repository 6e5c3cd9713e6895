/*
 * Stores which websocket session subscribed to which rule engine, with what subscription type and
 * through which replica, as rows of a data model. Create and update replace missing or null column
 * values with empty strings, then hand the rows to the parent model's own implementation through
 * callSuper. deleteBySessionId removes every row of one session in one batch, after first looking
 * up only their ids.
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

@Model(name = "iiot_ruleengine_node_subscribe", parent = "iiot_cache_model", type = Model.ModelType.Data, displayName = "规则引擎节点订阅信息")
public class RuleEngineNodeSubscribe extends BaseModel<RuleEngineNodeSubscribe> {
    private static final Logger LOGGER = LoggerFactory.getLogger(RuleEngineNodeSubscribe.class);

    /**
     * Each of the four columns is a string that is indexed in the database and annotated as not
     * blank; the session id is the key that deleteBySessionId filters on.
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

    @Property(displayName = "副本信息", dataType = DataType.STRING, dbIndex = true)
    @Validate.NotBlank
    private String replica;

    /**
     * Each incoming map is changed in place. A column that is absent, or mapped to null, gets "",
     * so a row built with only session_id and rule_engine_id reaches the parent create with all
     * four keys present.
     */
    public RecordSet create(RecordSet rs, List<Map<String, Object>> valuesList) {
        for (Map<String, Object> valueItem : valuesList) {
            valueItem.putIfAbsent("session_id", "");
            valueItem.putIfAbsent("rule_engine_id", "");
            valueItem.putIfAbsent("subscribe_type", "");
            valueItem.putIfAbsent("replica", "");
        }
        return (RecordSet) rs.callSuper(RuleEngineNodeSubscribe.class, "create", new Object[]{valuesList});
    }

    /**
     * Unlike create, only keys the caller already supplied are touched. putIfAbsent then acts only
     * when such a key maps to null and turns it into "", so columns left out of the map stay as
     * they are.
     */
    public RecordSet update(RecordSet rs, Map<String, Object> values) {
        if (values.containsKey("session_id")) {
            values.putIfAbsent("session_id", "");
        }
        if (values.containsKey("rule_engine_id")) {
            values.putIfAbsent("rule_engine_id", "");
        }
        if (values.containsKey("subscribe_type")) {
            values.putIfAbsent("subscribe_type", "");
        }
        if (values.containsKey("replica")) {
            values.putIfAbsent("replica", "");
        }
        return (RecordSet) rs.callSuper(RuleEngineNodeSubscribe.class, "update", new Object[]{values});
    }

    /**
     * Matches rows on an exact session_id and asks only for the id field, so the lookup loads no
     * other column before the delete.
     */
    public void deleteBySessionId(RecordSet rs, String sessionId) {
        //根据会话ID，全量数据，只查ID
        List<Map<String, Object>> ruleEngineNodeSubscribeMapList = rs.search(
                Filter.equal("session_id", sessionId),
                Collections.singletonList("id"),
                1000000,
                0,
                ""
        );
        // An empty or null result means the session has no rows and nothing is deleted. Otherwise
        // the ids go into a set, so repeated ids collapse before the single batch delete.
        if (CollectionUtils.isNotEmpty(ruleEngineNodeSubscribeMapList)) {
            Set<String> ruleEngineNodeSubscribeIds = ruleEngineNodeSubscribeMapList.stream().map(item -> MapUtils.getString(item, "id")).collect(Collectors.toSet());
            //批量删除
            rs.browse(ruleEngineNodeSubscribeIds).delete();
        }
    }
}
