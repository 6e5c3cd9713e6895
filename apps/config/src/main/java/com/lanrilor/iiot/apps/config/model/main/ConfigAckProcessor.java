package com.lanrilor.iiot.apps.config.model.main;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.config.common.message.Message;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.data.access.ModelDataAccessFactory;
import com.lanrilor.snest.engine.data.access.ModelTypeEnum;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.Date;
import java.util.HashMap;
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

    /**
     * Handles an edge configuration acknowledgement: caches its result code and writes one config
     * log row.
     */
    public void execute(RecordSet rs, String msg) {
        logger.debug("工程配置，接收到消息："+msg);
        Message message = JSON.parseObject(msg, Message.class);
        // Only edge config acknowledgements are handled; every other message type is ignored
        // silently.
        if(!"edgeconfigack".equalsIgnoreCase(message.type)){
            return;
        }
        if (StringUtils.isBlank(message.reporter)){
            logger.warn("工程配置，应答消息异常，message.reporter不能为空");
            return;
        }
        // The business data access is closed before the lookups and again at the end, so both ends
        // of the method release it.
        ModelDataAccessFactory.getDataAccess(ModelTypeEnum.Buss).close(rs.getMeta());
        RecordSet smdc_entity = rs.getMeta().get("iiot_thing_entity")
                .find(Filter.equal("id", message.reporter),1, 0,"");
        // A missing entity is only logged; processing continues and the log row is still written
        // with this reporter.
        if (Objects.isNull(smdc_entity) || !smdc_entity.any()){
            logger.warn("工程配置，应答消息异常，未找到Id为【{}】的实体信息",message.reporter);
        }
        RecordSet session = (RecordSet) rs.getMeta().get("net_manager").call("findSessions", "netty_channel", null,"1",message.reporter);
        String remote_ip;
        if (session != null && session.any()){
            remote_ip = session.getStr("remote_ip");
        }else {
            // No live netty channel session leaves the log row's ip empty.
            remote_ip = null;
        }
        Integer progress;
        if(message.data.params.get("progress") != null){
            // The progress value is cast directly, so it must arrive as an integer in the parsed
            // JSON.
            progress = (Integer) message.data.params.get("progress");
        }else {
            progress = null;
        }
        // params must contain "code"; without it this line throws and nothing is cached or logged.
        String code = message.data.params.get("code").toString();
        // Codes map to status text: 100 received, 200 in progress, 201 success; any other code,
        // including an unknown one, is recorded as failure.
        String result = code.equals("100") ? "收到消息" : code.equals("200") ? "进行中" : code.equals("201") ? "成功" : "失败";
        RecordSet redis = rs.getMeta().get("redis_utils");
        String gatewayIdRequestId = message.reporter + "_" + message.requestId;
        String resultKey = String.format("iiot:data:edgeConfig:result:%s", gatewayIdRequestId);
        // The result code is cached for 300 (seconds, by the third argument) under a key built
        // from reporter and request id, e.g. "gw1_42" gives "iiot:data:edgeConfig:result:gw1_42".
        redis.call("setString", new Object[]{resultKey, code, 300});
        rs.getMeta().get("iiot_config_log").create(
                new HashMap<String,Object>(){
                    {
                        put("belong_smdc",message.reporter);
                        put("operation_time",new Date());
                        put("operation","下发应答");
                        put("code",code);
                        put("result",result);
                        // Concatenation turns an absent msg or error into the text "null" in the
                        // remark.
                        put("remark",message.data.params.get("msg") + (String)message.data.params.get("error"));
                        put("progress",progress);
                        put("ip",remote_ip);
                    }
                }
        );
        ModelDataAccessFactory.getDataAccess(ModelTypeEnum.Buss).close(rs.getMeta());
    }

}
