/*
 * Forwards real-time data, already grouped into a nested per-entity map, to
 * MessageUtils.processEntityMap with the flag set to true. Two service methods turn tracing of one
 * entity under one rule engine on and off by delegating to MessageUtils, and they keep the traced
 * entity id in an instance field.
 */
package com.lanrilor.iiot.apps.ruleengine.model.processor;

import com.lanrilor.iiot.apps.ruleengine.utils.MessageUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description ruleEngineRealData处理器
 */
@SDK.Model(name = "iiot_ruleengine_real_data_after_processor", displayName = "规则引擎实时数据处理器", displayFormat = "{name}", type = SDK.Model.ModelType.Data)
public class RuleEngineRealDataAfterProcessor extends Model {

    private static final Logger logger = LoggerFactory.getLogger(RuleEngineRealDataAfterProcessor.class);

    /**
     * Set by startTrace and reset to null by stopTrace; it holds a single id, so a second
     * startTrace replaces the first.
     */
    private String traceEntityId = null;

    @SDK.MethodService(description = "开启实体追踪")
    public void startTrace(RecordSet rs, String entityId, String ruleEngineId) {
        this.traceEntityId = entityId;
        MessageUtils.startTrace(entityId, ruleEngineId);
        logger.info("{}-> 规则引擎订阅startTrace entityId[{}]  ruleEngineId:[{}]", "iiot_ruleengine_real_data_after_processor", entityId, ruleEngineId);
    }

    @SDK.MethodService(description = "停止实体追踪")
    public void stopTrace(RecordSet rs, String entityId, String ruleEngineId) {
        // The field is cleared whatever entityId is passed, while MessageUtils.stopTrace receives
        // the specific entity and rule engine pair.
        this.traceEntityId = null;
        MessageUtils.stopTrace(entityId, ruleEngineId);
        logger.info("{}-> 规则引擎订阅stopTrace entityId[{}]", "iiot_ruleengine_real_data_after_processor", entityId);
    }


    /**
     * @Description 实时数据
     */
    public void addMessage(RecordSet rs, Map<String, Map<String, Map<String, Object>>> entityMap) {
        MessageUtils.processEntityMap(rs, entityMap, true);
    }


}
