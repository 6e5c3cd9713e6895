/*
 * Applies forward-config change messages of the form model|action|ids to the forward rule engine.
 * analysisMessageFlag returns the action segment as the handler name: add, delete or update. Each
 * handler splits the comma-separated ids and calls the matching rule-engine method
 * (addRuleByForward, deleteRuleByForward or refreshRuleByForward) with the config model name.
 * Malformed or id-less messages are dropped silently without logging.
 */
package com.lanrilor.iiot.apps.dataforwardsender.model.deployment;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.util.Arrays;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Model(name = "iiot_forward_rule_engine_datasync", parent = "iiot_base_deployment", type = Model.ModelType.Data, displayName = "转发规则引擎的调度模型")
public class ForwardRuleDataSync extends BaseModel<ForwardRuleDataSync> {

    private static final Logger logger = LoggerFactory.getLogger(ForwardRuleDataSync.class);

    /**
     * 转发配置新增、删除、修改时，启动相关的规则引擎数据同步工作
     *
     * @param rs      rs
     * @param message 消息
     * @return 需要进行处理的方法
     */
    public String analysisMessageFlag(RecordSet rs, String message) {
        String[] arrays = message.split("\\|");
        // For example, "iiot_forwardconfig_mqtt|add|1,2" returns "add". A message with fewer than
        // three segments returns null. A message with four or more segments is still routed, but
        // every handler then rejects it because it needs exactly three.
        if (arrays.length < 3) {
            return null;
        }
        // 第二段即需要调用的方法名
        return arrays[1];
    }

    /**
     * 新增
     *
     * @param rs      rs
     * @param message 消息
     */
    public void add(RecordSet rs, String message) {
        String[] arrays = message.split("\\|");
        if (arrays.length != 3) {
            return;
        }
        String forwardConfigCacheModel = arrays[0];
        String params = arrays[2];
        // Commons-lang split skips empty tokens, so "1,,2" gives [1, 2]. An empty params segment
        // gives an empty array, which the next check rejects.
        String[] ids = StringUtils.split(params, ",");
        if (ArrayUtils.isEmpty(ids)) {
            return;
        }
        // Arrays.asList passes a fixed-size list backed by the ids array to the rule engine.
        rs.getMeta().get("iiot_forward_rule_engine").call("addRuleByForward", forwardConfigCacheModel, Arrays.asList(ids));
        logger.info("转发规则引擎-->转发配置数据同步：转发规则add已完成 [{},{}]", forwardConfigCacheModel, ids);
    }

    /**
     * 删除
     *
     * @param rs      rs
     * @param message 消息
     */
    public void delete(RecordSet rs, String message) {
        String[] arrays = message.split("\\|");
        if (arrays.length != 3) {
            return;
        }
        String forwardConfigCacheModel = arrays[0];
        String params = arrays[2];
        String[] ids = StringUtils.split(params, ",");
        if (ArrayUtils.isEmpty(ids)) {
            return;
        }
        // This uses the same parsing and checks as add, but the ids go to deleteRuleByForward.
        rs.getMeta().get("iiot_forward_rule_engine").call("deleteRuleByForward", forwardConfigCacheModel, Arrays.asList(ids));
        logger.info("转发规则引擎-->转发配置数据同步：转发规则delete已完成 [{},{}]", forwardConfigCacheModel, ids);
    }

    /**
     * 更新
     *
     * @param rs      rs
     * @param message 消息
     */
    public void update(RecordSet rs, String message) {
        String[] arrays = message.split("\\|");
        if (arrays.length != 3) {
            return;
        }
        String forwardConfigCacheModel = arrays[0];
        String params = arrays[2];
        String[] ids = StringUtils.split(params, ",");
        if (ArrayUtils.isEmpty(ids)) {
            return;
        }
        // This uses the same parsing and checks as add, but the ids go to refreshRuleByForward so
        // the engine reloads the rules for those configs.
        rs.getMeta().get("iiot_forward_rule_engine").call("refreshRuleByForward", forwardConfigCacheModel, Arrays.asList(ids));
        logger.info("转发规则引擎-->转发配置数据同步：转发规则update已完成 [{},{}]", forwardConfigCacheModel, ids);
    }
}
