/*
 * Processes runtime reports of edge programs from an smdc and mirrors them into
 * iiot_edge_program_run. execute parses the JSON message, binds a fresh Meta to the context and
 * calls parseProgram, flushing only after it returns normally. parseProgram loads the existing
 * rows that either belong to the reporting smdc or share an id with a reported program. It then
 * builds one row map per reported program and splits them into creates and updates. When the
 * report type is all, rows of that smdc missing from the report are deleted first.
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
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  边缘编程上报运行时信息
 */
@SDK.Model(name = "iiot_edge_program_run_processor", displayName = "边缘编程运行时处理器",
        type = SDK.Model.ModelType.Data)
public class EdgeProgramRunProcessor extends Model {

    private final static Logger logger = LoggerFactory.getLogger(EdgeProgramRunProcessor.class);

    /**
     * 接收消息处理
     * @param rs
     * @param msg
     */
    public void execute(RecordSet rs, String msg) {
        logger.info("工程协同-边缘编程-运行时接收到消息：" + msg);

        Message message = JSON.parseObject(msg, Message.class);

        // The Meta is closed and the context binding removed in finally, whether or not parsing
        // failed.
        Meta meta = rs.getMeta().createNewMeta();

        try {
            BaseContextHandler.setMeta(meta);
            parseProgram(meta, message);
            meta.flush();
        } catch (Exception ex) {
            logger.error("边缘编程-->ACK响应{}异常,错误信息", ex);
        } finally {
            if (meta != null) {
                meta.close();
            }

            BaseContextHandler.remove();
        }
    }

    /**
     * 解析上报的程序信息并同步到iiot_edge_program_run
     * @param meta
     * @param message
     */
    private void parseProgram(Meta meta, Message message) {
        List<Map<String, Object>> programs = (List<Map<String, Object>>) message.data.params.get("programs");
        // type defaults to update when absent, and only the value all triggers deletion of
        // unreported rows.
        String type = MapUtils.getString(message.data.params, "type", "update");
        // A missing or empty programs list ends processing without any change, even for an all
        // report.
        if (CollectionUtils.isEmpty(programs)) {
            logger.warn("边缘编程-->parseProgram响应{}programs参数缺失");
            return;
        }

        RecordSet programRunRs = meta.get("iiot_edge_program_run");

        String smdcId = message.reporter;

        // Programs lacking an Id key are left out of the id filter but are still processed in the
        // loop below.
        List<String> idsByPrograms = programs.stream()
                .filter(v -> v.containsKey("Id"))
                .map(program -> (String) program.get("Id"))
                .collect(Collectors.toList());

        // 目前消息没有smdc下不在线或删除的设备id，根据是否在消息体中将不在消息体中的设置删除
        Filter filterProgram = Filter.equal("BelongSmdc", smdcId);

        // 只有有值的情况才会查询id in条件
        if (CollectionUtils.isNotEmpty(idsByPrograms)) {
            // The or-branch also loads rows with a reported id that belong to another smdc, so the
            // loop can see their owner and skip them.
            filterProgram = filterProgram.or(Filter.in("id", idsByPrograms));
        }

        // Fetches every field, with limit 10000000 and offset 0.
        List<Map<String, Object>> programMapList = programRunRs.search(filterProgram, Collections.singletonList("*"), 10000000, 0, "");

        // Keys the loaded rows by id, and Collectors.toMap throws IllegalStateException if two
        // loaded rows share an id.
        Map<String, Map<String, Object>> id2ProgramMap = programMapList.stream()
                .collect(Collectors.toMap(programMap -> (String) programMap.get("id"), programMap -> programMap));

        // 数据库中存在但消息体中没有的程序id
        List<String> notExistProgramIds = programMapList.stream()
                .filter(program -> Objects.equals(smdcId, program.get("BelongSmdc")))
                .map(program -> (String) program.get("id"))
                .collect(Collectors.toList());

        List<Map<String, Object>> addList = new ArrayList<>();
        List<Map<String, Object>> updateList = new ArrayList<>();

        for (Map<String, Object> program : programs) {
            String programId = (String) program.get("Id");
            // Removing each reported id leaves only this smdc's rows that the report omitted. For
            // example, loaded A, B and C with reported A and C leaves B.
            notExistProgramIds.remove(programId);

            Map<String, Object> existingProgram = id2ProgramMap.get(programId);
            // A reported id already owned by a different, non-null smdc is neither updated nor
            // created. A row with a null BelongSmdc is taken over, since BelongSmdc is set to the
            // reporter below.
            if (existingProgram != null && existingProgram.get("BelongSmdc") != null
                    && !Objects.equals(smdcId, existingProgram.get("BelongSmdc"))) {
                logger.warn("边缘编程-->parseProgram程序{}不属于smdc {}", programId, smdcId);
                continue;
            }

            // A null ParentPath throws at replaceFirst, which execute catches, so the whole
            // message is dropped without a flush.
            String groupName = MapUtils.getString(program, "ParentPath");
            // 去掉ParentPath中的Program根路径
            if ("Program".equals(groupName)) {
                groupName = "";
            } else {
                // replaceFirst takes a regex, so the dot matches any character. Program.Line1.Pump
                // becomes Line1.Pump, while the bare root Program becomes an empty group.
                groupName = groupName.replaceFirst("Program.", "");
            }

            String finalGroupName = groupName;
            HashMap<String, Object> programMap = new HashMap<String, Object>(){{
                put("id", programId);
                put("Enable", program.get("Enable"));
                put("BelongSmdc", message.reporter);
                put("Name", program.get("Name"));
                put("ScriptContent", program.get("ScriptContent"));
                // Enum-like fields are stored as strings via toString and stay null when absent.
                // The other fields are copied as received.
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

            // Existence is decided by the loaded map, so any id that passed the ownership check
            // and was found is updated rather than created.
            if (id2ProgramMap.containsKey(programId)) {
                updateList.add(programMap);
            } else {
                addList.add(programMap);
            }
        }

        // 全量上报时，数据库有但消息体没有的数据删除
        if ("all".equals(type) && CollectionUtils.isNotEmpty(notExistProgramIds)) {
            // Deletion runs before create and update. The deleted ids are exactly those absent
            // from the report, so they cannot collide with the created or updated rows.
            programRunRs.browse(notExistProgramIds).delete();
        }

        if (CollectionUtils.isNotEmpty(addList)) {
            programRunRs.create(addList);
        }

        if (CollectionUtils.isNotEmpty(updateList)) {
            programRunRs.batchUpdate(updateList);
        }

    }

}
