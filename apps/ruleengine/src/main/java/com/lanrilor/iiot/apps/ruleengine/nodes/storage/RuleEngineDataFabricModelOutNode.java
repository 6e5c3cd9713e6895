/*
 * Persists each incoming message payload as data-model records and passes an unchanged copy of the
 * message on. processMessage clones the message first, then storeData turns the payload into a
 * list of maps and calls createData on iiot_data_model with fabricIdentify. After that the runtime
 * Meta is flushed so the writes are committed. Any exception is only logged, and the clone is
 * still returned. An inactive node skips super.start.
 */
package com.lanrilor.iiot.apps.ruleengine.nodes.storage;

import com.lanrilor.iiot.apps.ruleengine.common.Message;
import com.lanrilor.iiot.apps.ruleengine.context.RuntimeContext;
import com.lanrilor.iiot.apps.ruleengine.nodes.AbsNode;
import com.lanrilor.snest.engine.container.Meta;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 数据编织模型节点
 *
 */
public class RuleEngineDataFabricModelOutNode extends AbsNode {
    private static final Logger LOGGER = LoggerFactory.getLogger(RuleEngineDataFabricModelOutNode.class);
    private String fabricName;
    private String fabricIdentify;
    private String fabricType;

    /**
     * Only fabricIdentify is used when storing; fabricName and fabricType are read but not
     * otherwise used here.
     */
    public RuleEngineDataFabricModelOutNode(Map<String, Object> ruleEngineNodeMap) {
        super(ruleEngineNodeMap);
        Map<String, Object> settings = MapUtils.getMap(ruleEngineNodeMap, "settings");
        fabricName = MapUtils.getString(settings, "fabricName");
        fabricIdentify = MapUtils.getString(settings, "fabricIdentify");
        fabricType = MapUtils.getString(settings, "fabricType");
    }

    @Override
    public void init(RuntimeContext context) {
        super.init(context);
    }

    @Override
    public void start() {
        if (!getActive()) {
            LOGGER.info("规则引擎【{}】数据编织模型节点【{}】未激活", getFlowName(), getName());
            return;
        }
        super.start();
    }

    @Override
    public void stop() {
        super.stop();
    }

    @Override
    public void complete(Message message) {
        super.complete(message);
    }

    @Override
    public Message processMessage(Message message) {
        // Cloning before storing means the returned message does not depend on what storeData or
        // createData does with the payload.
        Message newMessage = message.clone();
        RuntimeContext context = getRuntimeContext();
        Meta meta = context.getMeta();
        try {
            // 存储数据
            storeData(meta, message);
            //提交事务
            meta.flush();
        } catch (Exception ex) {
            LOGGER.error("规则引擎【{}】数据编织模型节点【{}】存储数据异常", getFlowName(), getName(), ex);
        }
        return newMessage;
    }

    private void storeData(Meta meta, Message message) {
        Object payload = message.getPayload();
        List<Map<String, Object>> dataList = new ArrayList<>();
        // A single map becomes a one-element list; list elements are added unchecked, so they are
        // expected to be maps.
        if (payload instanceof Map) {
            dataList.add((Map<String, Object>) payload);
        } else if (payload instanceof List) {
            dataList.addAll((List) payload);
        }
        // Payloads of any other type, and empty lists, produce no createData call.
        if (dataList.size() > 0) {
            meta.get("iiot_data_model").call("createData", fabricIdentify, dataList, true);
        }
    }
}
