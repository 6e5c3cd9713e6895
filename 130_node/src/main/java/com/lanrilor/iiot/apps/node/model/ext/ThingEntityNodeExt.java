/*
 * Extends the iiot_thing_entity model with edge-log fields and hooks its delete, update,
 * startUsing and stopUsing methods so that an edge-log "open" or "close" order follows each change
 * in an entity's log state. Each hook builds the order with getOrderMessage and asks net_manager
 * for the entity's sessions in the iiot_access app. With no session, the order JSON is stored
 * through iiot_edge_node_log's saveStatusToRedis; otherwise it goes out through iiot_thing_order's
 * sendOrderToDevice. The order work sits in a try/catch that only logs, so it never changes the
 * base method's return value.
 */
package com.lanrilor.iiot.apps.node.model.ext;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.node.common.message.OrderData;
import com.lanrilor.iiot.apps.node.common.message.OrderMessage;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 边缘节点管理扩展物实体
 */
@SDK.Model(
        name = "iiot_thing_entity",
        parent = "iiot_thing_entity",
        displayName = "物实体拓展",
        displayFormat = "{name}"
)
public class ThingEntityNodeExt extends Model {
    /**
     * 隐藏的实时工况属性
     */
    @SuppressWarnings("unused")
    static Property hide_real_property = Property.List().length(2000).displayName("隐藏的实时工况").tooltips("实时工况属性");
    /**
     * 隐藏的折线图属性
     */
    @SuppressWarnings("unused")
    static Property hide_recent_property = Property.List().length(2000).displayName("隐藏的折线图属性").tooltips("隐藏的折线图属性");
    /**
     * 边缘节点日志启用状态
     */
    static Property log_status = Property.Boolean().displayName("边缘日志启用状态").defaultValue(false);
    /**
     * 边缘节点日志级别
     */
    static Property log_level = Property.List().displayName("日志级别");

    private static final Logger logger = LoggerFactory.getLogger(ThingEntityNodeExt.class);

    /**
     * 删除物实体时同步删除物节点IP地址，并对启用了日志的物实体发送关闭日志指令
     */
    public boolean delete(RecordSet rs) {
        boolean result = (Boolean) rs.callSuper(ThingEntityNodeExt.class, "delete");
        // This lookup and the IP removal below sit outside the try, so a failure here reaches the
        // caller after the base delete has already run.
        RecordSet iiot_edge_node_manage_rs = rs.getMeta().get("iiot_edge_node_manage");
        // 删除物节点IP地址
        iiot_edge_node_manage_rs.call("removeOtherNodeRemoteIp", null, Arrays.asList(rs.getIds()));
        // The try covers only the close-log orders; if one record fails, the records after it in
        // the loop get no order.
        try {
            RecordSet edgeNodeLogRs = rs.getMeta().get("iiot_edge_node_log");
            RecordSet netManager = rs.getMeta().get("net_manager");
            RecordSet thingOrderRs = rs.getMeta().get("iiot_thing_order");
            String app_name = "iiot_access";
            // Unlike the other hooks, delete applies no entity_type filter, and its close order
            // carries null levels.
            for (RecordSet r : rs) {
                if (r.getBoolean("log_status")) {
                    String smdcId = r.getId();
                    String sn = r.getStr("mark");
                    OrderMessage msg = getOrderMessage(smdcId, sn, "close", null);
                    // A null or empty session set selects the stored-status path; any session
                    // found selects a direct send to the device.
                    RecordSet sessions = (RecordSet) netManager.call("findSessions", "netty_channel", app_name, "1", smdcId);
                    if (sessions == null || !sessions.any()) {
                        edgeNodeLogRs.call("saveStatusToRedis", smdcId, JSON.toJSONString(msg));
                    } else {
                        thingOrderRs.call("sendOrderToDevice", smdcId, sn, msg);
                    }
                }
            }
        } catch (Exception ex) {
            logger.error("边缘节点-->删除物实体扩展-->发送关闭日志指令失败：" + ex.getMessage());
        }
        return result;
    }

    /**
     * requestId and ts share one millisecond value, so two orders built in the same millisecond
     * get the same requestId.
     */
    private OrderMessage getOrderMessage(String smdcId, String sn, String operation, String[] levels) {
        long currentTimeMillis = System.currentTimeMillis();
        OrderMessage msg = new OrderMessage();
        msg.requestId = String.valueOf(currentTimeMillis);
        msg.ts = currentTimeMillis;
        msg.reporter = "iiot";
        msg.type = "OrderIssued";
        // The double-brace initialiser creates an anonymous OrderData subclass that also captures
        // this model instance.
        msg.data = new OrderData() {{
            dataType = "Request";
            params = new HashMap<>();
        }};
        // 关闭和打开日志时直接向client_id发送
        msg.data.params.put("client_id", smdcId);
        msg.data.params.put("id", smdcId);
        msg.data.params.put("ordertype", "edgeLog");
        msg.data.params.put("order", operation);
        msg.data.params.put("sn", sn);
        // levels may be null; the HashMap keeps the key with a null value.
        msg.data.params.put("parameter", levels);

        return msg;
    }

    /**
     * 更新物实体扩展，如果更新了日志启用状态，则发送open或close日志指令
     */
    public RecordSet update(RecordSet rs, Map<String, Object> values) {
        // The base update runs first. An update whose values lack log_status sends nothing, even
        // if it changes log_level.
        RecordSet result = (RecordSet) rs.callSuper(ThingEntityNodeExt.class, "update", values);
        try {
            String entityType = rs.getStr("entity_type");
            // Only entity types "2" and "3" get log orders; any other type just returns the base
            // result.
            if ("2".equals(entityType) || "3".equals(entityType)) {
                // 仅在本次更新包含log_status时处理
                if (values.containsKey("log_status")) {
                    // A missing or non-Boolean log_status makes this unboxing cast throw; the
                    // catch below logs it and no order is sent.
                    boolean logStatus = (boolean) values.get("log_status");
                    String smdcId = rs.getId();
                    // A mark in the same update wins over the stored one, so the order carries the
                    // new serial number.
                    String sn = values.containsKey("mark") ? (String) values.get("mark") : rs.getStr("mark");
                    // log_level is taken from values when present, otherwise from the stored
                    // record; if neither has it the order carries null levels.
                    Object levelValue = values.containsKey("log_level") ? values.get("log_level") : rs.get("log_level");
                    // Any non-ArrayList level value throws a ClassCastException, which is caught
                    // below. For example, ["info","error"] becomes String[]{"info","error"}.
                    String[] levels = levelValue == null ? null : (String[]) ((ArrayList) levelValue).toArray(new String[0]);
                    // A true log_status sends "open" and false sends "close", whatever the
                    // previously stored state was.
                    OrderMessage msg = getOrderMessage(smdcId, sn, logStatus ? "open" : "close", levels);
                    // 获取接入服务会话信息
                    String app_name = "iiot_access";
                    RecordSet netManager = rs.getMeta().get("net_manager");
                    RecordSet sessions = (RecordSet) netManager.call("findSessions", "netty_channel", app_name, "1", smdcId);
                    if (sessions == null || !sessions.any()) {
                        RecordSet log_rs = rs.getMeta().get("iiot_edge_node_log");
                        log_rs.call("saveStatusToRedis", smdcId, JSON.toJSONString(msg));
                    } else {
                        RecordSet order_rs = rs.getMeta().get("iiot_thing_order");
                        order_rs.call("sendOrderToDevice", smdcId, sn, msg);
                    }
                }
            }
        } catch (Exception ex) {
            logger.error("边缘管理扩展物实体更新执行异常：" + ex.getMessage());
        }
        return result;
    }

    /**
     * 启用物实体扩展，如果启用了日志，则发送open日志指令
     */
    public boolean startUsing(RecordSet rs) {
        // The base startUsing runs first, and its result is returned whether or not the order
        // succeeds.
        boolean result = (Boolean) rs.callSuper(ThingEntityNodeExt.class, "startUsing");
        try {
            String entityType = rs.getStr("entity_type");
            if ("2".equals(entityType) || "3".equals(entityType)) {
                // Only the stored log_status counts here, since startUsing receives no new values.
                boolean logStatus = rs.getBoolean("log_status");
                if (logStatus) {
                    String smdcId = rs.getId();
                    String sn = rs.getStr("mark");
                    // log_level must be set: unlike update, there is no null check, so a null
                    // value throws, is logged below, and no open order goes out.
                    String[] levels = (String[]) ((ArrayList) rs.get("log_level")).toArray(new String[0]);
                    OrderMessage msg = getOrderMessage(smdcId, sn, "open", levels);
                    String app_name = "iiot_access";
                    RecordSet netManager = rs.getMeta().get("net_manager");
                    RecordSet sessions = (RecordSet) netManager.call("findSessions", "netty_channel", app_name, "1", smdcId);
                    // The no-session case saves the order for later instead of dropping it.
                    if (sessions == null || !sessions.any()) {
                        RecordSet log_rs = rs.getMeta().get("iiot_edge_node_log");
                        log_rs.call("saveStatusToRedis", smdcId, JSON.toJSONString(msg));
                    } else {
                        RecordSet order_rs = rs.getMeta().get("iiot_thing_order");
                        order_rs.call("sendOrderToDevice", smdcId, sn, msg);
                    }
                }
            }
        } catch (Exception ex) {
            logger.error("边缘管理扩展物实体启用执行异常：" + ex.getMessage());
        }
        return result;
    }

    /**
     * 停用物实体扩展，如果启用了日志，则发送close日志指令
     */
    public boolean stopUsing(RecordSet rs) {
        // The close order is built and dispatched before the base stopUsing runs, the reverse of
        // startUsing's order.
        try {
            String entityType = rs.getStr("entity_type");
            if ("2".equals(entityType) || "3".equals(entityType)) {
                boolean logStatus = rs.getBoolean("log_status");
                if (logStatus) {
                    String smdcId = rs.getId();
                    String sn = rs.getStr("mark");
                    // As in startUsing, a null log_level throws here and the close order is
                    // skipped after logging.
                    String[] levels = (String[]) ((ArrayList) rs.get("log_level")).toArray(new String[0]);
                    OrderMessage msg = getOrderMessage(smdcId, sn, "close", levels);
                    String app_name = "iiot_access";
                    RecordSet netManager = rs.getMeta().get("net_manager");
                    RecordSet sessions = (RecordSet) netManager.call("findSessions", "netty_channel", app_name, "1", smdcId);
                    if (sessions == null || !sessions.any()) {
                        RecordSet log_rs = rs.getMeta().get("iiot_edge_node_log");
                        log_rs.call("saveStatusToRedis", smdcId, JSON.toJSONString(msg));
                    } else {
                        RecordSet order_rs = rs.getMeta().get("iiot_thing_order");
                        order_rs.call("sendOrderToDevice", smdcId, sn, msg);
                    }
                }
            }
        } catch (Exception ex) {
            logger.error("边缘管理扩展物实体停用执行异常：" + ex.getMessage());
        }
        // The base stopUsing always runs, because any failure in the log part above has already
        // been caught.
        boolean result = (Boolean) rs.callSuper(ThingEntityNodeExt.class, "stopUsing");
        return result;
    }
}
