/*
 * Passes real-time entity maps to MessageUtils.processEntityMap with true as its flag. It also
 * lets callers switch tracing of an entity and rule on or off through MessageUtils.
 */
package com.lanrilor.iiot.apps.ruleengine.model.processor;

import com.lanrilor.iiot.apps.ruleengine.utils.MessageUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Model(name = "iiot_ruleengine_real_data_after_processor", type = Model.ModelType.Data, displayName = "规则引擎实时数据处理器", displayFormat = "{name}")
public class RuleEngineRealDataAfterProcessor extends BaseModel<RuleEngineRealDataAfterProcessor> {
    private static final Logger LOGGER = LoggerFactory.getLogger(RuleEngineRealDataAfterProcessor.class);

    /**
     * Set by startTrace, and cleared by stopTrace whatever entity id stopTrace receives.
     */
    private String traceEntityId = null;

    @MethodService(description = "开启实体追踪")
    public void startTrace(RecordSet rs, String entityId, String ruleEngineId) {
        traceEntityId = entityId;
        MessageUtils.startTrace(entityId, ruleEngineId);
        LOGGER.info("{}-> 规则引擎订阅startTrace entityId[{}]  ruleEngineId:[{}]", "iiot_ruleengine_real_data_after_processor", entityId, ruleEngineId);
    }

    @MethodService(description = "停止实体追踪")
    public void stopTrace(RecordSet rs, String entityId, String ruleEngineId) {
        traceEntityId = null;
        MessageUtils.stopTrace(entityId, ruleEngineId);
        LOGGER.info("{}-> 规则引擎订阅stopTrace entityId[{}]", "iiot_ruleengine_real_data_after_processor", entityId);
    }

    /**
     * The map arrives already grouped as entity id → property id → value fields, so no conversion
     * step comes first.
     */
    public void addMessage(RecordSet rs, Map<String, Map<String, Map<String, Object>>> entityMap) {
        MessageUtils.processEntityMap(rs, entityMap, true);
    }



}
