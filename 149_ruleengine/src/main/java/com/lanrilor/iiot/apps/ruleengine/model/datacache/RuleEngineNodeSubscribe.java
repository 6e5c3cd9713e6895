/*
 * Stores which session subscribes to which rule engine, and with what subscribe type. create and
 * update fill blank values before passing the call to the parent model through callSuper.
 * deleteBySessionId clears every subscription row of one session in a single search-then-delete
 * pass.
 */
package com.lanrilor.iiot.apps.ruleengine.model.datacache;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_ruleengine_node_subscribe",parent = "iiot_cache_model",type = SDK.Model.ModelType.Data,displayName = "规则引擎节点订阅信息")
public class RuleEngineNodeSubscribe {
    private static final Logger LOGGER = LoggerFactory.getLogger(RuleEngineNodeSubscribe.class);

    /**
     * The three string fields are required and database-indexed, which is why create and update
     * substitute "" for missing or null values instead of sending null.
     */
    static Property session_id = Property.String().displayName("会话ID").isRequired().isDbIndex();
    static Property rule_engine_id = Property.String().displayName("规则引擎ID").isRequired().isDbIndex();
    static Property subscribe_type = Property.String().displayName("订阅类型").isRequired().isDbIndex();

    public RecordSet create(RecordSet rs, List<Map<String, Object>> valuesList) {
        for (Map<String, Object> valueItem : valuesList) {
            // putIfAbsent also replaces a key mapped to null, so a row {"session_id": null}
            // becomes {"session_id": ""}, while present non-null values are kept.
            valueItem.putIfAbsent("session_id","");
            valueItem.putIfAbsent("rule_engine_id","");
            valueItem.putIfAbsent("subscribe_type","");
        }
        return (RecordSet) rs.callSuper(RuleEngineNodeSubscribe.class, "create", valuesList);
    }

    public RecordSet update(RecordSet rs, Map<String, Object> values) {
        // Only keys already in the update map are touched, so a partial update never adds
        // unrelated fields; putIfAbsent here only turns an explicit null into "".
        if (values.containsKey("session_id")) {
            values.putIfAbsent("session_id","");
        }
        if (values.containsKey("rule_engine_id")) {
            values.putIfAbsent("rule_engine_id","");
        }
        if (values.containsKey("subscribe_type")) {
            values.putIfAbsent("subscribe_type","");
        }
        return (RecordSet) rs.callSuper(RuleEngineNodeSubscribe.class, "update", values);
    }

    /**
     * 按session_id删除该客户端的订阅信息
     */
    public void deleteBySessionId(RecordSet rs,String sessionId) {
        // Only ids are fetched, with limit 1000000 and offset 0, so a session with more rows than
        // that keeps the remainder.
        List<Map<String, Object>> ruleEngineNodeSubscribeMapList = rs.search(Filter.equal("session_id",sessionId),Collections.singletonList("id"),1000000,0,"");
        if(CollectionUtils.isNotEmpty(ruleEngineNodeSubscribeMapList)){
            // Collecting into a Set drops duplicate ids before browsing; an empty result skips the
            // delete entirely.
            Set<String> ruleEngineNodeSubscribeIds = ruleEngineNodeSubscribeMapList.stream().map(item -> MapUtils.getString(item,"id")).collect(Collectors.toSet());
            rs.browse(ruleEngineNodeSubscribeIds).delete();
        }
    }
}
