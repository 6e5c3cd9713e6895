/*
 * Saves the function tree that an edge gateway reports, keeping at most one
 * iiot_edge_program_function row per gateway. execute parses the message, binds a fresh Meta to
 * the context, runs saveFunction and flushes, logging and swallowing any exception. saveFunction
 * serialises the treeNode list back to JSON. It then updates this gateway's existing row or
 * creates one.
 */
package com.lanrilor.iiot.apps.edgeproject.model.processor;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.edgeproject.common.message.Data;
import com.lanrilor.iiot.apps.edgeproject.common.message.Message;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_edge_program_function_processor", displayName = "边缘编程函数处理器", type = SDK.Model.ModelType.Data)
public class EdgeProgramFunctionProcessor extends Model {
    private static final Logger logger = LoggerFactory.getLogger(EdgeProgramFunctionProcessor.class);

    public void execute(RecordSet rs, String msg) {
        logger.info("工程协同-边缘编程-快速添加函数接收到消息："+msg);
        Message message = JSON.parseObject(msg, Message.class);
        Meta meta = rs.getMeta().createNewMeta();
        try {
            BaseContextHandler.setMeta(meta);
            saveFunction(meta, message);
            meta.flush();
        }catch (Exception ex) {
            logger.error("工程协同-边缘编程-快速添加函数{}异常,错误信息",  ex);
            return;
        } finally {
            if (meta != null) {
                meta.close();
            }
            BaseContextHandler.remove();
        }
    }

    private void saveFunction(Meta meta, Message message) {
        String smdcId = message.reporter;
        Data data = message.data;
        Map<String, Object> params = data.params;
        // A message without params or treeNode is ignored, leaving any stored tree unchanged.
        if (params == null || params.get("treeNode") == null) {
            return;
        }
        List<Map<String, Object>> treeNode = (List) params.get("treeNode");
        // The whole tree is stored as one JSON string in content, so each report replaces the
        // previous tree entirely rather than merging into it.
        String treeNodeStr = JSON.toJSONString(treeNode);
        //更新函数信息
        Map<String, Object> programFunction = new HashMap<>();
        programFunction.put("belong_smdc", smdcId);
        programFunction.put("content", treeNodeStr);
        //查询是否已经存在
        List<Map<String, Object>> programFunctionList = meta.get("iiot_edge_program_function").search(Filter.equal("belong_smdc", smdcId),
                Arrays.asList("*"), 1, 0, null);
        // The lookup is capped at one row. If several rows share the same belong_smdc, only the
        // first returned is updated.
        if (programFunctionList != null && !programFunctionList.isEmpty()) {
            String id = programFunctionList.get(0).get("id").toString();
            meta.get("iiot_edge_program_function").browse(id).update(programFunction);
        } else {
            meta.get("iiot_edge_program_function").create(programFunction);
        }
    }
}
