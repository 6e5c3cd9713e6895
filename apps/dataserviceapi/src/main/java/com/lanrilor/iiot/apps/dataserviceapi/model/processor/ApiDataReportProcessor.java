/*
 * Forwards a data report to every API forward config that matches it. The report is keyed by
 * entity id, then by inner keys, with each inner key holding a map of values. process reduces it
 * to a map from each entity to its inner key set and asks iiot_dataservice_forwardconfig_api for
 * matching configs. Each config then receives its own JSON copy of the report, and its total is
 * increased through ApiForwardConfigCache.
 */
package com.lanrilor.iiot.apps.dataserviceapi.model.processor;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.dataserviceapi.common.DataServiceAPIConstant;
import com.lanrilor.iiot.apps.dataserviceapi.model.main.ApiForwardConfigCache;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Model(name = "iiot_api_datareport_processor", displayName = "数据上报处理", type = Model.ModelType.Data)
public class ApiDataReportProcessor extends BaseModel {

    private static final Logger logger = LoggerFactory.getLogger(ApiDataReportProcessor.class);

    /**
     * message must be non-null. An empty message returns before any config lookup.
     */
    public void process(RecordSet rs, Map<String, Map<String, Map<String, Object>>> message, boolean isCycleForward) {
        if (message.isEmpty()) return;
        Map<String, Set<String>> reportDataMap = new HashMap<>();
        // For example, {"e1": {"p1": {...}, "p2": {...}}} becomes {"e1": {"p1","p2"}}. The sets
        // are the keySet views of message's inner maps, not copies.
        message.forEach((entityMap, stringMapMap) -> {
            reportDataMap.put(entityMap, stringMapMap.keySet());
        });

        RecordSet matchingConfigRs = (RecordSet) rs.getMeta().get("iiot_dataservice_forwardconfig_api").call("matchingConfigByReportData", reportDataMap, isCycleForward);
        if (!Objects.isNull(matchingConfigRs) && matchingConfigRs.any()) {
            for (RecordSet configRs : matchingConfigRs) {
                // Each matching config gets its own deep copy of the message
                Map<String, Map<String, Map<String, Object>>> messageCopy = JSON.parseObject(JSON.toJSONString(message), Map.class);
                // Because each config gets a fresh copy, changes one handler makes do not reach
                // the next config or the caller's message.
                configRs.call("handlerMatchReportMessage", messageCopy);
                // The counter is raised through the static ApiForwardConfigCache method with a
                // fixed cache name, after the handler returns.
                ApiForwardConfigCache.incrStatTotal(DataServiceAPIConstant.RS_API_CONFIG_CACHE, configRs.getId());
            }
        }
    }
}
