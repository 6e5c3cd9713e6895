/*
 * Defines the edge-node log data model and the services around it: setting an entity's log status
 * and levels, pushing that switch to the device, and querying or exporting logs through the
 * iiot_log_loki model. setLogStatus only writes the iiot_thing_entity record. sendEdgeNodeLogOrder
 * reads the entity's data_format and takes one of two paths. On the JSON path it builds an
 * OrderMessage, caches it in Redis and hands it to iiot_thing_order. On the binary path it builds
 * a CRC-checked frame and publishes it to the entity's network sessions. Export flattens the query
 * result into rows, sorts them newest first and passes them to the Excel exporter.
 */
package com.lanrilor.iiot.apps.node.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lanrilor.iiot.apps.node.common.CRC16;
import com.lanrilor.iiot.apps.node.common.LogLevelConfigBinary;
import com.lanrilor.iiot.apps.node.common.message.OrderData;
import com.lanrilor.iiot.apps.node.common.message.OrderMessage;
import com.lanrilor.iiot.apps.node.utils.BinaryUtils;
import com.lanrilor.iiot.apps.node.utils.ByteArrayToString;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_edge_node_log", displayName = "边缘节点日志", type = SDK.Model.ModelType.Data)
public class EdgeNodeLog extends Model {

    static Property time = Property.String()
            .displayName("时间");

    static Property level = Property.Enum()
            .values(new LinkedHashMap<String, String>() {{
                put("Trace", "Trace");
                put("Debug", "Debug");
                put("Info", "Info");
                put("Warn", "Warn");
                put("Error", "Error");
                put("Fatal", "Fatal");
            }})
            .displayName("日志级别");
    static Property machineName = Property.String()
            .displayName("主机");
    static Property system = Property.String()
            .displayName("系统");
    static Property content = Property.String()
            .displayName("内容");
    static Property label = Property.String()
            .displayName("标签");
    /**
     * Declared with isStore False, so this level is not persisted with the record.
     */
    static Property high_light_level = Property.Enum()
            .values(new LinkedHashMap<String, String>() {{
                put("Trace", "Trace");
                put("Debug", "Debug");
                put("Info", "Info");
                put("Warn", "Warn");
                put("Error", "Error");
                put("Fatal", "Fatal");
            }})
            .isStore(Bool.False)
            .displayName("高亮日志级别");

    private static final Logger logger = LoggerFactory.getLogger(EdgeNodeLog.class);

    /**
     * Looks up the entity by id with a limit of one and writes both fields in one update. It
     * returns true on success and throws when the id is blank or no entity matches; no order is
     * sent from here.
     */
    @SDK.MethodService(description = "设置边缘日志状态")
    public boolean setLogStatus(RecordSet rs, String smdcId, boolean status, String[] level) {
        // status表示打开状态,false-关 true-开
        if (StringUtils.isBlank(smdcId)) {
            throw new AppException("实体ID不能为空");
        }
        RecordSet entityRs = rs.getMeta().get("iiot_thing_entity");
        RecordSet entityInfo = entityRs.find(Filter.equal("id", smdcId), 1, 0, "");
        if (!Objects.isNull(entityInfo) && entityInfo.any()) {
            //更新日志状态和日志等级
            entityInfo.update(new HashMap<String, Object>() {{
                put("log_status", status);
                // The array is copied into a list, and a null level array clears the stored level.
                put("log_level", level == null ? null : new ArrayList<>(Arrays.asList(level)));
            }});
            return true;
        } else {
            throw new AppException("未找到相关实体信息：实体ID：" + smdcId);
        }
    }


    /**
     * 按实体的数据协议下发边缘日志开关指令
     */
    public void sendEdgeNodeLogOrder(RecordSet rs, String smdcId, boolean status, String[] level, String sn) {
        //获取实体的数据协议
        List<Map<String, Object>> entityValues = rs.getMeta().get("iiot_thing_entity")
                .search(Filter.equal("id", smdcId), Arrays.asList("id", "data_format"), 1, 0, "");
        // JSON is the default when no entity is found. If an entity is found but data_format is
        // null, dataFormat becomes null and the JSON path is still taken, because only the exact
        // string "Binary" switches paths.
        String dataFormat = "JSON";
        if (CollectionUtils.isNotEmpty(entityValues)) {
            dataFormat = (String) entityValues.get(0).get("data_format");
        }

        // The binary branch returns before saveStatusToRedis, so only JSON orders are cached.
        if ("Binary".equals(dataFormat)) {
            sendBinaryOrder(rs, smdcId, status, level, sn);
            return;
        }

        long currentTimeMillis = System.currentTimeMillis();
        OrderMessage msg = new OrderMessage();
        // The same millisecond value serves as both the request id and the timestamp.
        msg.requestId = String.valueOf(currentTimeMillis);
        msg.ts = currentTimeMillis;
        msg.reporter = "iiot";
        msg.type = "OrderIssued";

        msg.data = new OrderData() {{
            dataType = "Request";
            params = new HashMap<>();
        }};
        msg.data.params.put("client_id", smdcId);
        msg.data.params.put("id", smdcId);

        msg.data.params.put("ordertype", "edgeLog");
        msg.data.params.put("order", status ? "open" : "close");
        msg.data.params.put("sn", sn);
        // The raw level names go into the message as given, unlike the binary path, which encodes
        // them into one byte.
        msg.data.params.put("parameter", level);

        // The message is cached before sending, so it is stored even if sending fails.
        this.saveStatusToRedis(rs, smdcId, JSON.toJSONString(msg));
        rs.getMeta().get("iiot_thing_order").call("sendOrderToDevice", smdcId, sn, msg);
    }

    /**
     * 发送二进制log指令
     */
    private static void sendBinaryOrder(RecordSet rs, String smdcId, boolean status, String[] level, String sn) {
        // 帧结构：GS(2) + 长度(4) + 命令类型'='(1) + 消息ID(2) + payload + CRC16校验和(2)
        // payload：时间戳(8, 小端) + 开关状态(1) + 二进制日志等级(1)
        ArrayList<Byte> playload = new ArrayList<>();

        byte[] tempBytes = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(System.currentTimeMillis()).array();
        for (byte b : tempBytes) {
            playload.add(b);
        }

        playload.add((byte) (status ? 1 : 0));

        // Unknown level names throw IllegalArgumentException here, before anything is sent.
        byte levelByte = LogLevelConfigBinary.generateLogLevelByte(level);
        playload.add(levelByte);

        ArrayList<Byte> data = new ArrayList<>();
        data.add((byte) 71);
        data.add((byte) 83);

        // The length counts the whole frame: 10 payload bytes + 2 header + 4 length + 1 command +
        // 2 message id + 2 CRC = 21. It is written little-endian.
        tempBytes = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(playload.size() + 2 + 4 + 1 + 2 + 2).array();

        for (byte b : tempBytes) {
            data.add(b);
        }
        data.add((byte) '=');

        // 获取并封装消息id(由10401开始，到10500后从10401重新累计)
        tempBytes = BinaryUtils.getNextHexMessage("0x3d", 10401, 10500);
        for (byte b : tempBytes) {
            data.add(b);
        }

        data.addAll(playload);

        // The CRC covers everything built so far: header, length, command, message id and payload.
        // The short cast keeps all 16 bits of the result.
        short crc16 = (short) CRC16.getCRC16(data.toArray(new Byte[0]));

        // 将校验字节 添加到封装后的数据字节数组中
        tempBytes = ByteBuffer.allocate(2).order(ByteOrder.BIG_ENDIAN).putShort(crc16).array();
        for (byte b : tempBytes) {
            data.add(b);
        }

        // Unboxed into a primitive array, because publish is given a byte[].
        byte[] byteArray = new byte[data.size()];
        for (int i = 0; i < data.size(); i++) {
            byteArray[i] = data.get(i);

        }

        RecordSet netManager = rs.getMeta().get("net_manager");
        String app_name = "iiot_access";
        RecordSet sessions = (RecordSet) netManager.call("findSessions",
                "netty_channel", app_name, "1", smdcId);
        // Each session found for the entity receives the same frame on topic SIIOT/ORDER/<sn>.
        // With no session, the method only logs an error and nothing is retried or cached.
        if (sessions != null && sessions.any()) {
            String topic = String.format("SIIOT/ORDER/%s", sn);
            String message = ByteArrayToString.bytesToHex(byteArray);
            for (RecordSet session : sessions) {
                session.call("publish", byteArray, topic, 1, false);
                logger.info("【实体服务发送指令下发消息】【" + session.getStr("remote_ip") + ":" + session.getInt("remote_port") + "】" + message);
            }
        } else {
            logger.error("设备未连接，执行结束");
        }
    }

    /**
     * 存储日志开关指令
     */
    public void saveStatusToRedis(RecordSet rs, String smdcId, String msg) {
        RecordSet redis = rs.getMeta().get("redis_utils");
        // The hash field is the entity id, so a newer order overwrites the previous one for that
        // entity.
        redis.call("hset", "iiot:order:edgelog", smdcId, msg);
    }


    @SDK.MethodService(name = "queryRange", description = "loki日志查询")
    public Map<String, Object> queryRange(RecordSet rs, Map<String, String> labels, Long start, Long end, Long limit, String direction, List<String> highLightLevels) {
        // highLightLevels is not passed to the query; it is returned alongside the logs as
        // received.
        Map<String, Object> result = new HashMap<>();
        Object logResult = rs.getMeta().get("iiot_log_loki").call("queryRange", labels, start, end, limit, direction, "");
        result.put("logs", logResult);
        result.put("highLightLevels", highLightLevels);
        return result;
    }

    @SDK.MethodService(name = "queryCount", description = "loki日志总数")
    public long queryCount(RecordSet rs, Map<String, String> labels, Long start, Long end, String direction) {
        // The result is cast to Long and unboxed for the return value. A limit of 0 is passed
        // here, unlike queryRange.
        return (Long) rs.getMeta().get("iiot_log_loki").call("queryCount", labels, start, end, 0, direction, "");
    }


    @SDK.MethodService(description = "边缘日志Excel导出")
    public void excelExport(RecordSet rs, Map<String, String> labels, Long start, Long end, Long limit, String direction) {
        // The same query as queryRange, but with the result cast to JSONObject so its streams can
        // be walked.
        JSONObject logResult = (JSONObject) rs.getMeta().get("iiot_log_loki").call("queryRange", labels, start, end, limit, direction, "");
        if (Objects.isNull(logResult)) {
            throw new AppException("Loki查询异常，请检查Loki的状态是否正常");
        }

        Map<String, List<Map<String, Object>>> exportDatas = new LinkedHashMap<>();
        List<Map<String, Object>> result = new ArrayList<>();
        JSONArray jsonArray = logResult.getJSONArray("result");
        // Each element of result carries a values array of entries. Only entries with exactly two
        // elements are used, and the second one holds the log line.
        for (Object jsonObj : jsonArray) {
            JSONObject jsonObject = (JSONObject) jsonObj;
            JSONArray logArray = jsonObject.getJSONArray("values");
            for (Object logObj : logArray) {
                JSONArray logs = (JSONArray) logObj;
                if (logs.size() != 2) continue;
                String log = (String) logs.get(1);
                // The line must split on '|' into exactly five fields: time, level, host, system,
                // content. Content containing '|' yields more than five fields, and a line ending
                // in '|' loses its trailing empty field and yields four; both kinds are skipped.
                String[] splitLogs = log.split("\\|");
                if (splitLogs.length != 5) continue;
                Map<String, Object> map = new LinkedHashMap<>();
                map.put("时间", splitLogs[0]);
                map.put("日志级别", splitLogs[1]);
                map.put("主机", splitLogs[2]);
                map.put("系统", splitLogs[3]);
                map.put("内容", splitLogs[4]);
                result.add(map);
            }
        }

        // Sorts newest first, since date2 is compared to date1. A time that fails to parse makes
        // the pair compare as equal instead of aborting the export.
        Collections.sort(result, new Comparator<Map<String, Object>>() {
            // The format is held by this comparator instance, and it is used only within this
            // single sort call.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            @Override
            public int compare(Map<String, Object> o1, Map<String, Object> o2) {
                try {
                    Date date1 = sdf.parse((String) o1.get("时间"));
                    Date date2 = sdf.parse((String) o2.get("时间"));
                    return date2.compareTo(date1);
                } catch (ParseException e) {
                    e.printStackTrace();
                    return 0;
                }
            }
        });

        exportDatas.put("日志", result);

        // The file name is the current time in milliseconds plus ".xlsx"; the rows travel under
        // the key "日志".
        rs.getMeta().get("iiot_importexportexcel").call("fileExport", exportDatas, System.currentTimeMillis() + ".xlsx");

    }


}
