/*
 * Turns a batch of history messages into a nested per-entity map with MessageUtils.toEntityMap,
 * then hands it to MessageUtils.processEntityMap with the flag set to false. The real-time
 * processor passes the flag as true instead.
 */
package com.lanrilor.iiot.apps.ruleengine.model.processor;

import com.lanrilor.iiot.apps.ruleengine.utils.MessageUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description ruleEngineHistory处理器
 */
@SDK.Model(name = "iiot_ruleengine_history_data_processor", displayName = "规则引擎历史数据处理器", displayFormat = "{name}", type = SDK.Model.ModelType.Data)
public class RuleEngineHistoryDataProcessor extends Model {

    private static final Logger LOGGER = LoggerFactory.getLogger(RuleEngineHistoryDataProcessor.class);


    public void addMessage(RecordSet rs, List<Map<String, Object>> messages) {
        // A null or empty batch returns before any conversion, so nothing is processed.
        if (CollectionUtils.isEmpty(messages)) {
            return;
        }
        Map<String, Map<String, Map<String, Object>>> entityMap = MessageUtils.toEntityMap(messages);
        MessageUtils.processEntityMap(rs, entityMap, false);
    }


}
