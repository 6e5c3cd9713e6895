/*
 * Handles a send acknowledgement from an edge node. The JSON text is parsed into a Message and
 * ignored unless its type is "edgeprojectack" (case-insensitive) and its reporter is non-blank. If
 * so, one row is written to the iiot_edgesync_log model with the reporter, the time, the outcome
 * and the IP of the reporter's session. A reporter with no matching iiot_thing_entity row only
 * triggers a warning, and the log row is still written. The Buss data access for the record set's
 * meta is closed at the end.
 */
package com.lanrilor.iiot.apps.edgeproject.model.processor;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.edgeproject.common.message.Message;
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

/**
 * <strong>Title:工厂协同下发应答Processor</strong> <br/>
 **/
@SDK.Model(name = "iiot_edgeprojectack_processor", displayName = "工厂协同下发应答", type = SDK.Model.ModelType.Data)
public class EdgeProjectAckProcessor extends Model {

    private static final Logger logger = LoggerFactory.getLogger(EdgeProjectAckProcessor.class);

    public void execute(RecordSet rs, String msg) {
        //获取message
        logger.info("工程协同接收到消息：" + msg);
        Message message = JSON.parseObject(msg,Message.class);
        // Any other type returns at once, before anything is logged and before data access is
        // closed.
        if (!"edgeprojectack".equalsIgnoreCase(message.type)) {
            return;
        }
        if(StringUtils.isBlank(message.reporter)){
            logger.warn("应答消息异常，message.reporter不能为空");
            return;
        }
        //判断是否已经存在该智能制造实体信息
        RecordSet smdc_entity = rs.getMeta().get("iiot_thing_entity").find(Filter.equal("id",message.reporter),1,0,"");
        //不存在时仅记录告警，继续处理
        if(Objects.isNull(smdc_entity) || !smdc_entity.any()){
            // Processing continues after this warning, so acknowledgements from unregistered
            // reporters are still logged.
            logger.warn("应答消息异常，未找到Id为【{}】的实体信息",message.reporter);
        }
        //通过会话获取IP
        RecordSet session = (RecordSet) rs.getMeta().get("net_manager").call("findSessions", "netty_channel",  null, "1", message.reporter);
        // The IP is read directly from the record set that findSessions returns, which is called
        // with the reporter id.
        String remote_ip = session.getStr("remote_ip");

        //将数据插入本地数据库日志表中

        rs.getMeta().get("iiot_edgesync_log").create(new HashMap<String, Object>() {{
            put("belong_smdc", message.reporter);
            put("operation_time", new Date());
            put("operation", "下发应答");
            // Only the code "200" counts as success; "201" or "400", for example, is recorded as
            // 失败.
            put("result", message.data.params.get("code").equals("200") ? "成功" :"失败");
            // The remark is the reply's msg and error values joined as text.
            put("remark", message.data.params.get("msg") + (String) message.data.params.get("error"));
            put("ip", remote_ip);
        }});

        // This runs only on the path that reached the insert.
        ModelDataAccessFactory.getDataAccess(ModelTypeEnum.Buss).close(rs.getMeta());
    }

}
