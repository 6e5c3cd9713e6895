/*
 * Syncs the set of programs an edge gateway reports as running into the iiot_edge_program_run
 * table. execute parses the message into a fresh Meta bound to the context, runs parseProgram and
 * flushes; errors are logged and swallowed. parseProgram loads the existing rows for this gateway
 * or the reported ids and maps each reported program to a row. Rows whose id already exists are
 * batch-updated and the rest are created. A message of type "all" also deletes the earlier rows
 * that the message no longer lists.
 */
package com.lanrilor.iiot.apps.edgeproject.model.processor;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.edgeproject.common.message.Message;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_edge_program_run_processor", displayName = "边缘编程运行时处理器", type = SDK.Model.ModelType.Data)
public class EdgeProgramRunProcessor extends Model {
    private static final Logger logger = LoggerFactory.getLogger(EdgeProgramRunProcessor.class);

    public void execute(RecordSet rs, String msg) {
        logger.info("工程协同-边缘编程-运行时接收到消息：" + msg);
        Message message = JSON.parseObject(msg, Message.class);
        Meta meta = rs.getMeta().createNewMeta();
        try {
            BaseContextHandler.setMeta(meta);
            parseProgram(meta, message);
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


    private void parseProgram(Meta meta, Message message) {
        // type defaults to "update" when absent, meaning only add/update; only the literal "all"
        // turns on deletion of rows not in the message.
        List<Map<String, Object>> programs = (List<Map<String, Object>>) message.data.params.get("programs");
        String type = MapUtils.getString(message.data.params, "type", "update");
        if (CollectionUtils.isEmpty(programs)) {
            logger.warn("边缘编程-->parseProgram响应{}programs参数缺失");
            return;
        }
        RecordSet programRunRs = meta.get("iiot_edge_program_run");
        String smdcId = message.reporter;
        //获取id集合，条件查询
        List<String> idsByPrograms = programs.stream().filter(program -> program.containsKey("Id")).map(program -> (String) program.get("Id")).collect(Collectors.toList());
        // The OR makes the lookup cover both rows already owned by this gateway and rows with a
        // reported id owned elsewhere, so a reported id is updated rather than re-created.
        Filter filterProgram = Filter.equal("BelongSmdc", smdcId);
        if (CollectionUtils.isNotEmpty(idsByPrograms)) {
            filterProgram = filterProgram.or(Filter.in("id", idsByPrograms));
        }

        List<Map<String, Object>> programMapList = programRunRs.search(filterProgram, Collections.singletonList("*"), 10000000, 0, "");
        // Collectors.toMap throws on a duplicate id, which the thrown exception would surface only
        // as a logged error in execute.
        Map<String, Map<String, Object>> id2ProgramMap = programMapList.stream().collect(Collectors.toMap(programMap -> (String) programMap.get("id"), programMap -> programMap));
        // Starts as every id found; the loop strips out each reported id, leaving only the stored
        // programs this message no longer contains.
        List<String> notExistProgramIds = programMapList.stream().map(program -> (String) program.get("id")).collect(Collectors.toList());

        //新增、更新列表
        List<Map<String, Object>> addList = new ArrayList<>();
        List<Map<String, Object>> updateList = new ArrayList<>();
        for (Map<String, Object> program : programs) {
            String programId = (String) program.get("Id");
            // remove(Object) drops only the first occurrence and does nothing when the id is
            // absent.
            notExistProgramIds.remove(programId);

            String groupName = MapUtils.getString(program, "ParentPath");
            // Turns the tree path into a group name: "Program" becomes "", and
            // "Program.Line1.Pump" becomes "Line1.Pump". replaceFirst treats the pattern as a
            // regex, so the dot matches any character.
            if ("Program".equals(groupName)) {
                groupName = "";
            } else {
                groupName = groupName.replaceFirst("Program.", "");
            }
            String finalGroupName = groupName;
            //组装运行时程序数据
            HashMap<String, Object> programMap = new HashMap<String, Object>() {{
                put("id", programId);
                put("Enable", program.get("Enable"));
                put("BelongSmdc", message.reporter);
                put("Name", program.get("Name"));
                put("ScriptContent", program.get("ScriptContent"));
                put("ExecuteType", program.get("ExecuteType") != null ? program.get("ExecuteType").toString() : null);
                put("ThreadNum", program.get("ThreadNum"));
                put("ExecuteCount", program.get("ExecuteCount"));
                put("ExecuteInterval", program.get("ExecuteInterval"));
                put("StartScriptMode", program.get("StartScriptMode") != null ? program.get("StartScriptMode").toString() : null);
                put("StartExpression", program.get("StartExpression"));
                put("StartConditionType", program.get("StartConditionType") != null ? program.get("StartConditionType").toString() : null);
                put("StopScriptMode", program.get("StopScriptMode") != null ? program.get("StopScriptMode").toString() : null);
                put("StopExpression", program.get("StopExpression"));
                put("StopConditionType", program.get("StopConditionType") != null ? program.get("StopConditionType").toString() : null);
                put("ParaCheckExpress", program.get("ParaCheckExpress"));
                put("AccomplishExpress", program.get("AccomplishExpress"));
                put("RetryEnabled", program.get("RetryEnabled"));
                put("Count", program.get("Count"));
                put("Interval", program.get("Interval"));
                put("StuffScript", program.get("StuffScript"));
                put("LogScript", program.get("LogScript"));
                put("Version", program.get("Version"));
                put("Description", program.get("Description"));
                put("RetryRule", program.get("RetryRule"));
                put("GroupName", finalGroupName);
            }};
            // A blank or "0" stop condition type is normalised to "2"; the start condition type
            // below gets the same rule.
            String stopConditionType = MapUtils.getString(programMap, "StopConditionType", "2");
            if (StringUtils.isBlank(stopConditionType) || "0".equals(stopConditionType)) {
                programMap.put("StopConditionType", "2");
            }

            String startConditionType = MapUtils.getString(programMap, "StartConditionType", "2");
            if (StringUtils.isBlank(startConditionType) || "0".equals(startConditionType)) {
                programMap.put("StartConditionType", "2");
            }

            // Existence is decided by the query result, so an id matched through the OR clause is
            // updated even when it belonged to another gateway.
            if (id2ProgramMap.containsKey(programId)) {
                updateList.add(programMap);
            } else {
                addList.add(programMap);
            }
        }

        //全量消息，删除之前版本程序
        if ("all".equals(type) && CollectionUtils.isNotEmpty(notExistProgramIds)) {
            // Deletion runs before create and batchUpdate, and only for full ("all") messages, so
            // incremental updates never remove rows.
            programRunRs.browse(notExistProgramIds).delete();
        }
        // Empty lists are skipped so create and batchUpdate are never called with nothing to
        // write.
        if (CollectionUtils.isNotEmpty(addList)) {
            programRunRs.create(addList);
        }
        if (CollectionUtils.isNotEmpty(updateList)) {
            programRunRs.batchUpdate(updateList);
        }
    }
}
