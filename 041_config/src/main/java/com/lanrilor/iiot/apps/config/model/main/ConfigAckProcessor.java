/*
 * Handles gateway acknowledgement messages for config deliveries. It parses the JSON text into a
 * Message and ignores any type other than edgeconfigack, compared case-insensitively. It then
 * turns the reported code and progress into one row of iiot_config_log. Looking up the reporter in
 * iiot_thing_entity and its net_manager session only adds detail or logs a warning; only a blank
 * reporter stops processing.
 */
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

@SDK.Model(name = "iiot_config_ack_processor", displayName = "数据上报处理", type = SDK.Model.ModelType.Data)
public class ConfigAckProcessor extends Model {

    private static final Logger logger = LoggerFactory.getLogger(ConfigAckProcessor.class);

    public void execute(RecordSet rs, String msg) {
        logger.debug("工程配置，接收到消息：" + msg);
        //解析json串
        Message message = JSON.parseObject(msg, Message.class);
        String msgCategory = "edgeconfigack"; //消息类型
        if (msgCategory.equalsIgnoreCase(message.type)) {
            if (StringUtils.isBlank(message.reporter)) {
                logger.warn("工程配置，应答消息异常，message.reporter不能为空");
                return;
            }
            //根据上报者标识查询实体信息，找不到时只记录告警
            RecordSet smdc_entity = rs.getMeta().get("iiot_thing_entity").find(Filter.equal("id", message.reporter), 1, 0, "");
            // An unknown reporter is only logged as a warning, and the log row is still written
            // with that reporter id.
            if (Objects.isNull(smdc_entity) || !smdc_entity.any()) {
                logger.warn("工程配置，应答消息异常，未找到Id为【{}】的实体信息", message.reporter);
            }

            //获得网关的IP，方便记录日志内容
            //找netty序列
            RecordSet session = (RecordSet) rs.getMeta().get("net_manager").call("findSessions", "netty_channel", null, "1", message.reporter);
            String remote_ip = null;
            if (session != null && session.any()) {
                remote_ip = session.getStr("remote_ip");
            }
            Integer progress = null;
            if (message.data.params.get("progress") != null) {
                progress = (Integer) message.data.params.get("progress");
            }
            // The code is read through toString, so numeric 201 and string "201" map alike: 100
            // gives received, 200 in progress, 201 success, and anything else, such as 500, gives
            // failure.
            String code = message.data.params.get("code").toString();
            String result;
            if (code.equals("100")) {
                result = "收到消息";
            } else if (code.equals("200")) {
                result = "进行中";
            } else if (code.equals("201")) {
                result = "成功";
            } else {
                result = "失败";
            }
            // These are copied into effectively final locals so the anonymous HashMap initializer
            // below can capture them.
            Integer finalProgress = progress;
            String finalRemoteIp = remote_ip;
            rs.getMeta().get("iiot_config_log").create(new HashMap<String, Object>() {
                {
                    put("belong_smdc", message.reporter);
                    put("operation_time", new Date());
                    put("operation", "下发应答");
                    put("code", code);
                    put("result", result);
                    // The remark is the msg param and the error param joined by plain string
                    // concatenation.
                    put("remark", message.data.params.get("msg") + (String) message.data.params.get("error"));
                    put("progress", finalProgress);
                    put("ip", finalRemoteIp);
                }
            });

            // Closes the Buss data access on this meta once the log row has been created.
            ModelDataAccessFactory.getDataAccess(ModelTypeEnum.Buss).close(rs.getMeta());
        }
    }


}
