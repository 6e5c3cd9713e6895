/*
 * Handles pull-project acknowledgements. The JSON is parsed into a Message, and processing
 * continues only for type "pullprojectack" with a non-blank reporter that matches an
 * iiot_thing_entity row. For a known reporter, the exchange is logged to iiot_edgesync_log with
 * the session's remote IP. When the reply code is "201", iiot_edgesync is asked to import the
 * project file and the outcome is stored in Redis under a per-reporter key. Unlike the send
 * acknowledgement, an unknown entity stops processing, and data access is closed only on the
 * known-entity path.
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
 * <strong>Title:工厂协同获取SMDC工程应答Processor</strong> <br/>
 **/
@SDK.Model(name = "iiot_edgepullprojectack_processor", displayName = "工厂协同获取SMDC工程应答", type = SDK.Model.ModelType.Data)
public class EdgePullProjectAckProcessor extends Model {

    private static final Logger logger = LoggerFactory.getLogger(EdgePullProjectAckProcessor.class);

    public void execute(RecordSet rs, String msg) {
        //获取message
        logger.info("工厂协同获取SMDC工程应答:" + msg);
        Message message = JSON.parseObject(msg,Message.class);
        if (!"pullprojectack".equalsIgnoreCase(message.type)) {
            return;
        }
        if(StringUtils.isBlank(message.reporter)){
            logger.warn("应答消息异常，message.reporter不能为空");
            return;
        }
        //判断是否已经存在该智能制造实体信息
        RecordSet smdc_entity = rs.getMeta().get("iiot_thing_entity").find(Filter.equal("id",message.reporter),1,0,"");
        //不存在时仅记录告警，不做处理
        if(Objects.isNull(smdc_entity) || !smdc_entity.any()){
            // Nothing is written to the log table on this path, and data access is not closed.
            logger.warn("应答消息异常，未找到Id为【{}】的实体信息",message.reporter);
        }else{
            //通过会话获取IP
            RecordSet session = (RecordSet) rs.getMeta().get("net_manager").call("findSessions", "netty_channel",  null, "1", message.reporter);
            // The IP stays empty when no session exists or reading it fails, so the log row is
            // still written.
            String remote_ip = "";
            if(session!=null && session.any()){
                try{remote_ip = session.first().getStr("remote_ip");}catch (Exception e){logger.error(e.toString());};
            }
            //将数据插入本地数据库日志表中
            String finalRemote_ip = remote_ip;
            rs.getMeta().get("iiot_edgesync_log").create(new HashMap<String, Object>() {{
                put("belong_smdc", message.reporter);
                put("operation_time", new Date());
                put("operation", "获取SMDC工程应答");
                // Any code other than "400" is recorded as success; both "200" and "201", for
                // example, give 成功.
                put("result", !message.data.params.get("code").equals("400") ? "成功" :"失败");
                // The remark holds the whole raw message text rather than selected fields.
                put("remark", msg);
                put("ip", finalRemote_ip);
            }});

            //通知拉取任务处理完成
            if(message.data.params.get("code").equals("201")){
                //定义缓存key
                String key = String.format("iiot:data:sync_pull_project:%s",message.reporter);
                // For reporter "abc", the key is "iiot:data:sync_pull_project:abc", and either
                // call below uses 60L as its last argument.
                try{
                    //初始化工程数据
                    rs.getMeta().get("iiot_edgesync").call("importEngin",message.data.params.get("file_key"),message.reporter);
                    // "success" is stored only after importEngin returns without throwing.
                    rs.getMeta().get("redis_utils").call("setString",key,"success",60L);
                }catch (Exception ex){
                    // Any exception from the import, or from the first setString, is swallowed
                    // here and recorded as "fail".
                    rs.getMeta().get("redis_utils").call("setString",key,"fail",60L);
                }
            }
            // This is reached for every known reporter, whatever the reply code.
            ModelDataAccessFactory.getDataAccess(ModelTypeEnum.Buss).close(rs.getMeta());
        }
    }

}
