package com.lanrilor.iiot.apps.ruleengine.model.deployment;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import com.lanrilor.iiot.apps.ruleengine.common.RuleEngineConstant;

@SDK.Model(name = "iiot_ruleengine_single_service_ttl", type = SDK.Model.ModelType.Data, displayName = "规则引擎单节点服务TTL管理")
public class RuleEngineSingleNodeServiceTTL extends Model {
    private static final Logger LOGGER = LoggerFactory.getLogger(RuleEngineSingleNodeServiceTTL.class);

    public void refresh(RecordSet rs) {
        RecordSet redisRs = rs.getMeta().get("redis_utils");
        // All matching keys are collected by one scan, then each key this replica holds (value
        // "<replica>-<timestamp>", as the claim writes it) gets its TTL reset to 120 seconds.
        // This method must run more often than every 120 seconds, or keys expire between runs.
        Set<String> keys = (Set<String>) redisRs.call("scan", "iiot:ruleengine:single_node_service:*");
        for (String key : keys) {
            String owner = StringUtils.substringBeforeLast((String) redisRs.call("getString", key), "-");
            if (!RuleEngineConstant.CURRENT_REPLICA_NAME.equals(owner)) {
                continue;
            }
            // A false result, such as a key that expired after the scan, is only logged and not
            // retried.
            boolean isSuccess = (boolean) redisRs.call("expire", key, RuleEngineConstant.TTL_KEY_SINGLE_NODE_SERVICE);
            if(isSuccess){
                LOGGER.info("刷新规则引擎单节点服务TTL成功，键: {}", key);
            }else{
                LOGGER.info("刷新规则引擎单节点服务TTL失败，键: {}", key);
            }
        }
    }
}
