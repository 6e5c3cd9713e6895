package com.lanrilor.iiot.apps.messagepolicy.model;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.model.ModelMeta;
import com.lanrilor.snest.engine.model.PropertyMeta;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 消息发送策略服务管理: registers every submodel of iiot_message_sendpolicy in
 * iiot_message_sendpolicy_type, which get_policy_types reads.
 */
@SDK.Model(name = "iiot_message_sendpolicy_startup",
        type = SDK.Model.ModelType.Data,
        displayName = "消息发送策略服务管理")
public class Startup extends Model {

    private static final Logger logger = LoggerFactory.getLogger(Startup.class);

    public void startUp(RecordSet rs) {
        try {
            initPolicyType(rs);
        } catch (Exception e) {
            logger.error("消息发送策略服务-->启动事件异常", e);
        }
    }

    /**
     * Each final model whose parents include iiot_message_sendpolicy gets a row (type_key,
     * type_value from its property defaults, model_name) unless one with that type_key exists.
     */
    private void initPolicyType(RecordSet rs) {
        RecordSet policyTypeRs = rs.getMeta().get("iiot_message_sendpolicy_type");
        for (Map.Entry<String, ModelMeta> entry : rs.getMeta().getCurrentMetaContainer().getFinalModelMap().entrySet()) {
            if (!entry.getValue().getParents().contains("iiot_message_sendpolicy")) {
                continue;
            }
            String model_name = entry.getKey();
            Collection<PropertyMeta> properties = rs.getMeta().get(model_name).getModel().getProperties();
            Optional<PropertyMeta> typeKeyOptional = properties.stream().filter(property -> property.getName().equals("type_key")).findFirst();
            Optional<PropertyMeta> typeValueOptional = properties.stream().filter(property -> property.getName().equals("type_value")).findFirst();
            if (typeKeyOptional.isPresent() && typeValueOptional.isPresent()) {
                String typeKey = (String) typeKeyOptional.get().getDefaultValue();
                String typeValue = (String) typeValueOptional.get().getDefaultValue();
                List<Map<String, Object>> mapList = policyTypeRs.search(Filter.equal("type_key", typeKey), Collections.singletonList("id"), 1, 0, "");
                if (CollectionUtils.isEmpty(mapList)) {
                    policyTypeRs.create(new HashMap<String, Object>() {
                        {
                            put("type_key", typeKey);
                            put("type_value", typeValue);
                            put("model_name", model_name);
                        }
                    });
                }
            }
        }
    }
}
