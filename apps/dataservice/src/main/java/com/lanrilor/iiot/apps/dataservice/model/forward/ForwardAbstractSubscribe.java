/*
 * Asks the MQTT consumer model to check its subscriptions for every enabled MQTT forward record,
 * once a minute. Each round uses a fresh Meta that is bound to the thread context and released
 * afterwards.
 */
package com.lanrilor.iiot.apps.dataservice.model.forward;

import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 转发协议抽象模型
 */
@SDK.Model(name = "iiot_forward", parent = "iiot_forward", displayName = "转发协议抽象模型", isAbstract = Bool.True, isAutoLog = Bool.True, displayFormat = "{name}")
public class ForwardAbstractSubscribe extends Model {

    private static final Logger logger = LoggerFactory.getLogger(ForwardAbstractSubscribe.class);

    /**
     * 每分钟检查已启用的mqtt转发协议的订阅客户端, 必要时重新订阅
     * @param record
     */
    public void checkSubscribe(RecordSet record) {
       
            // The loop has no break: an interrupted sleep is only logged, and the next round
            // starts.
            while (true) {
                try {
                    Thread.sleep(60000L);
                    Meta meta = record.getMeta().createNewMeta();
                    try {
                        // Binding the new Meta lets this round's model calls use it. The finally
                        // block unbinds it, so the thread keeps no context between rounds.
                        BaseContextHandler.setMeta(meta);

                        Filter mqttFilter = Filter.equal("is_enable", "1");
                        // Fetches at most 100000 enabled rows from offset 0, with no ordering.
                        List<Map<String, Object>> list = meta.get("iiot_forward_mqtt").search(mqttFilter, Arrays.asList("name"), 100000, 0, "");
                        // When no forward is enabled, the consumer is not called in that round.
                        if (CollectionUtils.isNotEmpty(list)) {
                            List<String> forwardIdList = null;
                            forwardIdList = list.stream().map(i -> i.get("id").toString()).collect(Collectors.toList());
                            meta.get("iiot_mqtt_consumer").call("checkSubscribe", forwardIdList);
                        }
                        meta.flush();
                    }catch (Exception e) {
                        logger.error("转发协议-->检查订阅客户端信息异常, 错误信息", e);
                    }finally {
                        if (meta != null) {
                            meta.close();
                        }
                        // This runs after the close, even when the search or the call fails.
                        BaseContextHandler.remove();
                    }
                } catch (InterruptedException e) {
                    logger.error("sleep异常", e);
                }
            }
    }
}
