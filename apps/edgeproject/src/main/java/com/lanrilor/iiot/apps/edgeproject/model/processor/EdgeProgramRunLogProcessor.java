/*
 * Turns an edge gateway's program execution report into rows of iiot_edge_program_run_log. execute
 * parses the message, binds a fresh Meta to the context, runs parseRunLog and flushes, logging and
 * swallowing any exception. parseRunLog builds one log row per executeResult entry with a new
 * generated id and the gateway as entity_id. It copies the start and stop times and computes the
 * run duration, then creates all rows in one call.
 */
package com.lanrilor.iiot.apps.edgeproject.model.processor;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.edgeproject.common.message.Data;
import com.lanrilor.iiot.apps.edgeproject.common.message.Message;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.utils.IdGenerator;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_edge_program_run_log_processor", displayName = "边缘编程函数处理器", type = SDK.Model.ModelType.Data)
public class EdgeProgramRunLogProcessor extends Model {
    private static final Logger logger = LoggerFactory.getLogger(EdgeProgramRunLogProcessor.class);

    public void execute(RecordSet rs, String msg) {
        logger.info("工程协同-边缘编程-运行时日志 接收到消息：" + msg);
        Message message = JSON.parseObject(msg, Message.class);
        Meta meta = rs.getMeta().createNewMeta();
        try {
            BaseContextHandler.setMeta(meta);
            parseRunLog(meta, message);
            meta.flush();
        } catch (Exception ex) {
            logger.error("边缘编程-->ACK响应{}异常,错误信息", ex);
            return;
        } finally {
            if (meta != null) {
                meta.close();
            }
            BaseContextHandler.remove();
        }
    }

    private void parseRunLog(Meta meta, Message message) {
        Data data = message.data;
        Map<String, Object> params = data.params;
        // Messages without executeResult are skipped, so no rows are written.
        if (params == null || !params.containsKey("executeResult")) {
            return;
        }
        List<Map<String, Object>> executeResult = (List<Map<String, Object>>) params.get("executeResult");
        List<Map<String, Object>> logList = new ArrayList<>();
        // One server timestamp is taken for the whole batch, so every row from a message shares
        // the same report_time, unlike the per-item time taken from ts.
        Long ts = System.currentTimeMillis();
        for (Map<String, Object> executeResultItem : executeResult) {
            Map<String, Object> logItem = new HashMap<>();
            logItem.put("time", executeResultItem.get("ts"));
            // Ids are generated here rather than taken from the message, so a resent report
            // produces duplicate log rows.
            logItem.put("id", IdGenerator.nextId());
            logItem.put("program_id", executeResultItem.get("programId"));
            logItem.put("entity_id", message.reporter);
            logItem.put("full_path", executeResultItem.get("fullPath"));
            logItem.put("report_time", ts);
            logItem.put("start_time", executeResultItem.get("startTs"));
            logItem.put("end_time", executeResultItem.get("stopTs"));
            //计算运行时长
            Long runTime = (Long) executeResultItem.get("stopTs") - (Long) executeResultItem.get("startTs");
            logItem.put("run_duration", runTime);
            logItem.put("result", executeResultItem.get("result"));
            logItem.put("remark", executeResultItem.get("msg"));
            logList.add(logItem);
        }
        // All rows are created in a single call after the loop, so an exception on any item writes
        // none of them.
        meta.get("iiot_edge_program_run_log").create(logList);
    }
}
