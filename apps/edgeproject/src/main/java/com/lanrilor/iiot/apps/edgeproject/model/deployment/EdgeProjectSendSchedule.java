package com.lanrilor.iiot.apps.edgeproject.model.deployment;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.edgeproject.common.message.Data;
import com.lanrilor.iiot.apps.edgeproject.common.message.Message;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.data.access.ModelDataAccessFactory;
import com.lanrilor.snest.engine.data.access.ModelTypeEnum;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Consumes pipe-delimited messages from the scheduler. analysisMessageFlag picks the handler by
 * name, then each handler splits the message again and reads fields by fixed position.
 */
@SDK.Model(name = "iiot_edge_project_send_schedule", displayName = "边缘工程下发调度模型", type = SDK.Model.ModelType.Data, parent = "iiot_base_deployment")
public class EdgeProjectSendSchedule extends Model {
    private static final Logger logger = LoggerFactory.getLogger(EdgeProjectSendSchedule.class);

    /**
     * 消息格式：ENTITY_ID|IP|TOPIC|MSG|OPERATION，
     * 或以 programPublish/programDelete/programEnable 开头
     */
    public String analysisMessageFlag(RecordSet rs,String message) {
        String[] arrays = message.split("\\|");
        if (arrays.length < 2) {
            return "send";
        }
        List<String> otherMessage = Arrays.asList("programPublish","programDelete","programEnable");
        // Only an exact match on the first field selects a program handler; any other first field
        // is treated as an entity id for send().
        if (otherMessage.contains(arrays[0])) {
            return arrays[0];
        }
        return "send";
    }

    /**
     * 下发工程配置项
     */
    public void send(RecordSet rs, String message) {
        // The message needs at least 5 fields: an index past the end throws
        // ArrayIndexOutOfBoundsException before the blank checks run. Because split drops trailing
        // empty strings, a message ending in an empty operation field also throws.
        String[] arrays = message.split("\\|");
        //物实体id
        String entityId = arrays[0];
        //请求ip
        String requestIp = arrays[1];
        //topic
        String topic = arrays[2];
        //msg
        String msg = arrays[3];
        //操作内容
        String operation = arrays[4];
        if (StringUtils.isBlank(entityId) || StringUtils.isBlank(msg)){
            return;
        }
        // Every session returned for the entity is published to, so the same payload reaches every
        // open connection.
        RecordSet session = (RecordSet) rs.getMeta().get("net_manager").call("findSessions", "netty_channel", "iiot_access", "1", entityId);
        if (session != null && session.any()) {
            boolean isSuccess = true;
            String sendMsg = String.format("工程下发：topic:【%s】,消息内容：【%s】", topic, msg);
            logger.info("边缘工程下发调度-->" + sendMsg);
            try {
                for (RecordSet sessionItem : session) {
                    // Publish arguments are the payload bytes, topic, 0 and false. The first
                    // failing session stops the loop, and the remaining sessions are not sent to.
                    sessionItem.call("publish", msg.getBytes(StandardCharsets.UTF_8), topic, 0, false);
                }
            } catch (Exception ex) {
                isSuccess = false;
                sendMsg += ex.toString();
                logger.error("边缘工程下发调度-->" + sendMsg, ex);
            }
            Boolean finalIsSuccess = isSuccess;
            String finalSendMsg = sendMsg;
            // One log row is written per send, whether it succeeded or failed, and the exception
            // text is appended to the remark.
            rs.getMeta().get("iiot_edgesync_log").create(new HashMap<String, Object>() {
                {
                    put("belong_smdc", entityId);
                    put("operation_time", new Date());
                    put("operation", operation);
                    put("result", finalIsSuccess ? "成功" : "失败");
                    put("remark", finalSendMsg);
                    put("ip", requestIp);
                }
            });
            // The log row is committed, and then the business data access is closed on this meta.
            rs.getMeta().commit();
        }
        ModelDataAccessFactory.getDataAccess(ModelTypeEnum.Buss).close(rs.getMeta());
    }

    /**
     * Publish layout has 7 fields: flag|entityId|ip|topic|programId|logId|operation. logId is used
     * as the publish log record id and as the message requestId.
     */
    public void programPublish(RecordSet rs, String message) {
        String[] arrays = message.split("\\|");
        //物实体id
        String entityId = arrays[1];
        //请求ip
        String requestIp = arrays[2];
        //topic
        String topic = arrays[3];
        //工程id
        String programId = arrays[4];
        //操作日志id
        String logId = arrays[5];
        //操作内容
        String operation = arrays[6];
        if (StringUtils.isBlank(entityId) || StringUtils.isBlank(programId)) {
            return;
        }
        logger.info("边缘编程->发布，内容:{}",message);
        RecordSet session = (RecordSet) rs.getMeta().get("net_manager").call("findSessions", "netty_channel", "iiot_access", "1", entityId);
        if (session==null || !session.any()) {
            return;
        }
        // Work runs on a fresh meta bound to this thread. The finally block closes it and clears
        // the thread binding even on failure, so a pooled thread does not keep a stale context.
        Meta meta = rs.getMeta().createNewMeta();
        try{
            BaseContextHandler.setMeta(meta);
            programPublishProcess(meta,session,message);
            meta.flush();
        }catch (Exception ex){
            logger.error("边缘编程-->物实体{}发布失败,错误信息",entityId, ex);
        }finally {
            if (meta != null) {
                meta.close();
            }
            BaseContextHandler.remove();
        }

    }

    /**
     * This handler reads only 8 fields, but programDeleteProcess reads index 8, so the message
     * needs 9 fields: flag|entityId|ip|topic|programId|logId|name|parentPath|operation.
     */
    public void programDelete(RecordSet rs, String message) {
        String[] arrays = message.split("\\|");
        //物实体id
        String entityId = arrays[1];
        //请求ip
        String requestIp = arrays[2];
        //topic
        String topic = arrays[3];
        //操作日志id
        String logId = arrays[4];
        //节点名称
        String name = arrays[5];
        //节点父路径
        String parentPath = arrays[6];
        //操作内容
        String operation = arrays[7];
        if (StringUtils.isBlank(entityId) || StringUtils.isBlank(requestIp)) {
            return;
        }
        logger.info("边缘编程->删除，内容:{}",message);
        RecordSet session = (RecordSet) rs.getMeta().get("net_manager").call("findSessions", "netty_channel", "iiot_access", "1", entityId);
        if (session==null || !session.any()) {
            return;
        }
        Meta meta = rs.getMeta().createNewMeta();
        try{
            BaseContextHandler.setMeta(meta);
            programDeleteProcess(meta,session,message);
            meta.flush();
        }catch (Exception ex){
            logger.error("边缘编程-->物实体{}发布失败,错误信息",entityId, ex);
        }finally {
            if (meta != null) {
                meta.close();
            }
            BaseContextHandler.remove();
        }

    }

    /**
     * Same 9-field layout as delete; the process step reads field 8 as the enable flag.
     */
    public void programEnable(RecordSet rs, String message) {
        String[] arrays = message.split("\\|");
        //物实体id
        String entityId = arrays[1];
        //请求ip
        String requestIp = arrays[2];
        //topic
        String topic = arrays[3];
        //操作日志id
        String logId = arrays[4];
        //节点名称
        String name = arrays[5];
        //节点父路径
        String parentPath = arrays[6];
        //操作内容
        String operation = arrays[7];
        if (StringUtils.isBlank(entityId) || StringUtils.isBlank(requestIp)) {
            return;
        }
        logger.info("边缘编程->删除，内容:{}",message);
        RecordSet session = (RecordSet) rs.getMeta().get("net_manager").call("findSessions", "netty_channel", "iiot_access", "1", entityId);
        if (session==null || !session.any()) {
            return;
        }
        Meta meta = rs.getMeta().createNewMeta();
        try{
            //设置当前线程所使用的资源管理器
            BaseContextHandler.setMeta(meta);
            programEnableProcess(meta,session,message);
            meta.flush();
        }catch (Exception ex){
            logger.error("边缘编程-->物实体{}发布失败,错误信息",entityId, ex);
        }finally {
            if (meta != null) {
                meta.close();
            }
            BaseContextHandler.remove();
        }

    }

    private void programPublishProcess(Meta meta,RecordSet session,String message){
        String[] arrays = message.split("\\|");
        //物实体id
        String entityId = arrays[1];
        //请求ip
        String requestIp = arrays[2];
        //topic
        String topic = arrays[3];
        //工程id
        String programId = arrays[4];
        //操作日志id
        String logId = arrays[5];
        //操作内容
        String operation = arrays[6];
        // The lookup is by id with a very large limit; only the first row is used. If no program
        // matches, nothing is sent and the log is not updated.
        List<Map<String, Object>> programListById = meta.get("iiot_edge_program").search(Filter.equal("id", programId), Arrays.asList("*"), 1000000, 0, "");
        if(CollectionUtils.isEmpty(programListById)){
            return;
        }
        Map<String, Object> programItem = programListById.get(0);
        Message msg = new Message();
        Long ts = System.currentTimeMillis();
        msg.ts = ts;
        msg.reporter = "iiot";
        msg.requestId = String.valueOf(logId);
        msg.type = "OrderIssued";
        Data data = new Data();
        data.dataType = "ProgramUpdate";
        List<Map<String, Object>> programList = new ArrayList<>();
        // The payload for each program is built by the iiot_edge_program model; the message
        // carries a list holding just this one program.
        Map<String, Object> publishProgram = (Map<String, Object>)meta.get("iiot_edge_program").call("getPublishProgramJson", programItem);
        programList.add(publishProgram);
        data.params = new LinkedHashMap<>();
        data.params.put("programs", programList);
        msg.data = data;
        String sendStr = JSON.toJSONString(msg);
        boolean isSuccess = true;
        String sendMsg = String.format("边缘编程发布：topic:【%s】,消息内容：【%s】", topic, sendStr);
        logger.info("边缘编程发布-下发调度-->" + sendMsg);
        try {
            for (RecordSet sessionItem : session) {
                sessionItem.call("publish", sendStr.getBytes(StandardCharsets.UTF_8), topic, 0, false);
            }
            Map<String, Object> updateItem = new HashMap<>();
            updateItem.put("content", sendStr);
            // The publish log's content is updated only after every session publish succeeds,
            // because any exception skips this update.
            meta.get("iiot_edge_program_publish_log").browse(logId).update(updateItem);
        } catch (Exception ex) {
            isSuccess = false;
            sendMsg += ex.toString();
            logger.error("边缘编程发布-下发调度异常-->" + sendMsg, ex);
        }

    }

    private void programDeleteProcess(Meta meta,RecordSet session,String message){
        String[] arrays = message.split("\\|");
        //物实体id
        String entityId = arrays[1];
        //请求ip
        String requestIp = arrays[2];
        //topic
        String topic = arrays[3];
        //程序id
        String programId = arrays[4];
        //操作日志id
        String logId = arrays[5];
        //节点名称
        String name = arrays[6];
        //节点父路径
        String parentPath = arrays[7];
        //操作内容
        String operation = arrays[8];
        Message msg = new Message();
        Long ts = System.currentTimeMillis();
        msg.ts = ts;
        msg.reporter = "iiot";
        // the ack names the publish log it answers, as for publish
        msg.requestId = String.valueOf(logId);
        msg.type = "OrderIssued";
        Data data = new Data();
        data.dataType = "ProgramDelete";
        List<Map<String, Object>> programList = new ArrayList<>();
        Map<String, Object> programByDelete = new HashMap<>();
        programByDelete.put("Id",programId);
        programByDelete.put("Name",name);
        programByDelete.put("ParentPath",parentPath);
        programList.add(programByDelete);
        data.params = new LinkedHashMap<>();
        data.params.put("programs", programList);
        msg.data = data;
        String sendStr = JSON.toJSONString(msg);
        boolean isSuccess = true;
        String sendMsg = String.format("边缘编程删除：topic:【%s】,消息内容：【%s】", topic, sendStr);
        logger.info("边缘编程发布-删除调度-->" + sendMsg);
        try {
            for (RecordSet sessionItem : session) {
                sessionItem.call("publish", sendStr.getBytes(StandardCharsets.UTF_8), topic, 0, false);
            }
        } catch (Exception ex) {
            isSuccess = false;
            sendMsg += ex.toString();
            logger.error("边缘编程发布-删除调度-->" + sendMsg, ex);
        }
    }

    private void programEnableProcess(Meta meta,RecordSet session,String message){
        String[] arrays = message.split("\\|");
        //物实体id
        String entityId = arrays[1];
        //请求ip
        String requestIp = arrays[2];
        //topic
        String topic = arrays[3];
        //程序id
        String programId = arrays[4];
        //操作日志id
        String logId = arrays[5];
        //节点名称
        String name = arrays[6];
        //节点父路径
        String parentPath = arrays[7];
        //是否启用
        Boolean enable = Boolean.valueOf(arrays[8]);
        Message msg = new Message();
        Long ts = System.currentTimeMillis();
        msg.ts = ts;
        msg.reporter = "iiot";
        msg.requestId = String.valueOf(logId);
        msg.type = "OrderIssued";
        Data data = new Data();
        data.dataType = "ProgramEnable";
        List<Map<String, Object>> programList = new ArrayList<>();
        Map<String, Object> programByDelete = new HashMap<>();
        programByDelete.put("Id",programId);
        programByDelete.put("Name",name);
        programByDelete.put("ParentPath",parentPath);
        programByDelete.put("Enable", enable);
        programList.add(programByDelete);
        data.params = new LinkedHashMap<>();
        data.params.put("programs", programList);
        msg.data = data;
        String sendStr = JSON.toJSONString(msg);
        boolean isSuccess = true;
        String sendMsg = String.format("边缘编程删除：topic:【%s】,消息内容：【%s】", topic, sendStr);
        logger.info("边缘编程发布-删除调度-->" + sendMsg);
        try {
            for (RecordSet sessionItem : session) {
                sessionItem.call("publish", sendStr.getBytes(StandardCharsets.UTF_8), topic, 0, false);
            }
        } catch (Exception ex) {
            isSuccess = false;
            sendMsg += ex.toString();
            logger.error("边缘编程发布-删除调度-->" + sendMsg, ex);
        }
    }

}
