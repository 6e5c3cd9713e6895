/*
 * Refreshes the process-wide ThingConstant.DB_STRING_MAX_LENGTH by asking iiot_store_config for
 * the current limit when a "flag|value" message arrives. analysisMessageFlag returns the leading
 * flag.
 */
package com.lanrilor.iiot.apps.thing.model.deployment;

import com.lanrilor.iiot.apps.thing.common.ThingConstant;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  数据库字符串长度是否同步
 * */
@SDK.Model(name = "iiot_db_string_max_length_async",
        parent = "iiot_base_deployment",
        type = SDK.Model.ModelType.Data,
        displayName = "数据库字符串最大长度同步模型")
public class DBStringMaxLengthAsync extends Model{

    private static final Logger logger = LoggerFactory.getLogger(ModelAsync.class);

    /**
     * There is no length check: a message without '|' returns the whole message as its flag.
     */
    public String analysisMessageFlag(RecordSet rs, String message) {
        String[] arrays = message.split("\\|");
        return arrays[0];
    }

    public void update(RecordSet rs, String message) {
        String[] arrays = message.split("\\|");
        // Exactly two segments are required. The second one is only logged, and the new length
        // comes from the config call, not from the message.
        if (arrays.length != 2) {
            logger.error("建模服务-->当前数据库同步失败，消息内容不正确：{}",message);
            return;
        }
        // This is a static field, so the new value is seen by every user of ThingConstant in the
        // process.
        ThingConstant.DB_STRING_MAX_LENGTH = (Integer) rs.getMeta().get("iiot_store_config").call("getStringMaxLength");
        logger.info("建模服务-->当前数据库同步为{}，字符串最大长度为{}",arrays[1], ThingConstant.DB_STRING_MAX_LENGTH);
    }
}
