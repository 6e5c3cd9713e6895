/*
 * Handles configuration acknowledgements from edge gateways, arriving either as a JSON message
 * (execute) or as a little-endian binary frame (executeBuffer). Both paths look up the reporting
 * entity and the remote IP of its netty session, then map the acknowledgement to a status code
 * such as "200" or "201". They store that code in Redis for 300 seconds under a key built from the
 * reporter id and request id, and append a row to iiot_config_log. The binary path also updates
 * the offline hash in Redis, adding or removing the gateway depending on the result. Each path
 * closes the business data access when it finishes.
 */
package com.lanrilor.iiot.apps.config.model.main;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.config.common.message.Message;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.data.access.ModelDataAccessFactory;
import com.lanrilor.snest.engine.data.access.ModelTypeEnum;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_config_ack_processor",
        displayName = "数据上报处理",
        type = SDK.Model.ModelType.Data)
public class ConfigAckProcessor extends Model
{
    private final static Logger logger = LoggerFactory.getLogger(ConfigAckProcessor.class);

    public void execute(RecordSet rs, String msg) {
        logger.debug("工程配置，接收到消息："+msg);
        Message message = JSON.parseObject(msg, Message.class);
        // Messages of any other type are dropped without logging; the type comparison ignores
        // case.
        if(!"edgeconfigack".equalsIgnoreCase(message.type)){
            return;
        }
        if (StringUtils.isBlank(message.reporter)){
            logger.warn("工程配置，应答消息异常，message.reporter不能为空");
            return;
        }
        ModelDataAccessFactory.getDataAccess(ModelTypeEnum.Buss).close(rs.getMeta());
        RecordSet smdc_entity = rs.getMeta().get("iiot_thing_entity")
                .find(Filter.equal("id", message.reporter),1, 0,"");
        // A missing entity only logs a warning; the acknowledgement is still recorded.
        if (Objects.isNull(smdc_entity) || !smdc_entity.any()){
            logger.warn("工程配置，应答消息异常，未找到Id为【{}】的实体信息",message.reporter);
        }
        RecordSet session = (RecordSet) rs.getMeta().get("net_manager").call("findSessions", "netty_channel", null,"1",message.reporter);
        String remote_ip;
        // With no session found, the log row's ip is stored as null.
        if (session != null && session.any()){
            remote_ip = session.getStr("remote_ip");
        }else {
            remote_ip = null;
        }
        Integer progress;
        // progress is optional, so the log row gets null when it is absent.
        if(message.data.params.get("progress") != null){
            progress = (Integer) message.data.params.get("progress");
        }else {
            progress = null;
        }
        // code is required, because it is dereferenced without a null check; "100", "200" and
        // "201" map to their labels, and any other value, e.g. "400", maps to 失败.
        String code = message.data.params.get("code").toString();
        String result = code.equals("100") ? "收到消息" : code.equals("200") ? "进行中" : code.equals("201") ? "成功" : "失败";
        RecordSet redis = rs.getMeta().get("redis_utils");
        // For example, reporter "gw1" and requestId 42 give key
        // iiot:data:edgeConfig:result:gw1_42, which expires after 300 seconds.
        String gatewayIdRequestId = message.reporter + "_" + message.requestId;
        String resultKey = String.format("iiot:data:edgeConfig:result:%s", gatewayIdRequestId);
        redis.call("setString", resultKey, code, 300);
        rs.getMeta().get("iiot_config_log").create(
                new HashMap<String,Object>(){
                    {
                        put("belong_smdc",message.reporter);
                        put("operation_time",new Date());
                        put("operation","下发应答");
                        put("code",code);
                        put("result",result);
                        // Plain string concatenation turns an absent msg or error into the text
                        // "null" inside the remark.
                        put("remark",message.data.params.get("msg") + (String)message.data.params.get("error"));
                        put("progress",progress);
                        put("ip",remote_ip);
                    }
                }
        );
        ModelDataAccessFactory.getDataAccess(ModelTypeEnum.Buss).close(rs.getMeta());
    }

    /**
     * Expected frame: 2-byte head, 4-byte total length, 3-byte messageId, 8-byte clientId, 2-byte
     * request sequence, 1-byte result, 1 reserved byte, 2-byte text length, then UTF-8 text; all
     * integers are little-endian, and the fixed part is 23 bytes.
     */
    public void executeBuffer(RecordSet rs, String sessionId, String topic, String clientId, byte[] buffer) {
        RecordSet smdc_entity = rs.getMeta().get("iiot_thing_entity").find(Filter.equal("id", clientId), 1, 0, "");
        if (Objects.isNull(smdc_entity) || !smdc_entity.any()) {
            logger.warn("工程配置，应答消息异常，未找到Id为【{}】的实体信息", clientId);
        }

        RecordSet session = (RecordSet) rs.getMeta().get("net_manager").call("findSessions", "netty_channel", null, "1", clientId);
        String remoteIp = null;
        if (session != null && session.any()) {
            // Only the first session id is used when several sessions match.
            RecordSet sessionInfo = session.browse(session.getIds()[0]);
            remoteIp = sessionInfo.getStr("remote_ip");
        }
        RecordSet redis = rs.getMeta().get("redis_utils");
        int bufferLength = buffer.length;
        ByteBuf buf = Unpooled.wrappedBuffer(buffer);
        // 略过 head（2字节），随后读取消息总长度（4字节）
        buf.skipBytes(2);
        int messageLength = buf.readIntLE();
        // The length check runs before any Redis or log write, so a rejected frame leaves no
        // trace.
        if (messageLength != bufferLength) {
            throw new AppException("工程协同-->消息长度解析异常");
        }
        // 略过 messageId
        buf.skipBytes(3);
        // 略过 clientId
        buf.readLongLE();
        // requestId
        int ackSeq = buf.readShortLE();
        //  参数体（2字节）
        int ackResult = buf.readByte();
        // 预留字段
        buf.readByte();
        // 长度
        int ackMsgLength = buf.readShortLE();
        // 内容
        String ackMsg = buf.readCharSequence(ackMsgLength, StandardCharsets.UTF_8).toString();
        // 0x00：失败。0x01：成功。0x02：处理中
        String result = "";
        String code = "100";
        // Any result other than failure, including unknown values, removes the gateway from the
        // offline hash.
        if(ackResult != 0x00) {//请求成功， 删除掉离线的集合
            redis.call("hdel", "iiot:data:edgeConfig:offline", Arrays.asList(clientId));
        }
        // A result byte other than 0, 1 or 2 keeps code "100" and an empty result text.
        if (ackResult == 0x01) {
            result = "成功";
            code = "201";
        } else if (ackResult == 0x02) {
            result = "处理中";
            code = "200";
        } else if (ackResult == 0x00) {
            result = "失败";
            code = "400";
            // On failure, the last recorded value for this gateway is copied back into the offline
            // hash, marking it offline again.
            String optEntityIdRequestId = (String) redis.call("hget", "iiot:data:edgeConfig:offline:last", clientId);

            if(StringUtils.isNotBlank(optEntityIdRequestId)) {//存在上次的数据成功请求的记录，需要刷新到缓存中
                redis.call("hset", "iiot:data:edgeConfig:offline", clientId, optEntityIdRequestId);//同步错误，放到离线集合中
            }
        }
        String gatewayIdRequestId = clientId + "_" + ackSeq;
        String resultKey = String.format("iiot:data:edgeConfig:result:%s", gatewayIdRequestId);
        // As in the JSON path, the mapped code is stored here rather than the raw result byte,
        // e.g. "201".
        redis.call("setString", resultKey, code, 60 * 5);

        // These effectively final copies are what the anonymous HashMap initializer below
        // captures.
        String finalResult = result;
        String finalCode = code;
        String finalRemoteIp = remoteIp;
        Map<String, Object> configLog = new HashMap<String, Object>(){{
            put("belong_smdc", clientId);
            put("operation_time", new Date());
            put("operation", "下发应答");
            put("code", finalCode);
            put("result", finalResult);
            put("remark", ackMsg);
            put("ip", finalRemoteIp);
            put("operation_type", "edgeConfig");

        }};
        // entity_id comes from iiot_config_log's getOptEntityId, looked up by gateway and request
        // sequence.
        String optEntityId = (String) rs.getMeta().get("iiot_config_log").call("getOptEntityId", clientId, ackSeq + "");
        configLog.put("entity_id", optEntityId);
        configLog.put("request_id", ackSeq + "");
        rs.getMeta().get("iiot_config_log").create(configLog);
        ModelDataAccessFactory.getDataAccess(ModelTypeEnum.Buss).close(rs.getMeta());
    }
}
