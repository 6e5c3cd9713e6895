/*
 * Regroups a list of historical rows into the entity map shape with MessageUtils.toEntityMap. It
 * then processes that map with processEntityMap, passing false where the real-time processor
 * passes true.
 */
package com.lanrilor.iiot.apps.ruleengine.model.processor;

import com.lanrilor.iiot.apps.ruleengine.utils.MessageUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Model(name = "iiot_ruleengine_history_data_processor", type = Model.ModelType.Data, displayName = "规则引擎历史数据处理器", displayFormat = "{name}")
public class RuleEngineHistoryDataProcessor extends BaseModel<RuleEngineHistoryDataProcessor> {
    private static final Logger LOGGER = LoggerFactory.getLogger(RuleEngineHistoryDataProcessor.class);

    public void addMessage(RecordSet rs, List<Map<String, Object>> messages) {
        // A null or empty list returns before any conversion.
        if(CollectionUtils.isEmpty(messages)) {
            return;
        }
        Map<String, Map<String, Map<String, Object>>> entityMap = MessageUtils.toEntityMap(messages);
        MessageUtils.processEntityMap(rs, entityMap, false);
    }
}
