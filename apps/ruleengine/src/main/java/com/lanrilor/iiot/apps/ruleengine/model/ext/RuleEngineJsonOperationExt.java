/*
 * Exports selected rule engines to a JSON file and imports such a file back as new rule engines
 * with fresh ids. Export reads rule engine rows, swaps each row's node-id list for the full node
 * rows, and hands the list to the iiot_importexportjson model's fileExport. Import reads rows
 * through fileImport and checks their group_id against existing groups. It stops older non-stopped
 * versions of the same source ids, then creates version and node-version records, or plain rule
 * engine rows for other modes. It finishes by calling batchRelease on the version model. The two
 * private history helpers must run before the new versions are written, because they select by
 * version number and status.
 */
package com.lanrilor.iiot.apps.ruleengine.model.ext;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.ruleengine.common.enums.EnumRuleEngineMode;
import com.lanrilor.iiot.apps.ruleengine.common.enums.EnumRuntimeStatus;
import com.lanrilor.iiot.apps.ruleengine.common.enums.EnumVersionStatus;
import com.lanrilor.iiot.apps.ruleengine.utils.UniqueIdGenerator;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.IdGenerator;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Declared with the same name and parent, iiot_ruleengine, so these service methods work on rule
 * engine records, with isAutoLog set.
 */
@Model(name = "iiot_ruleengine",
        parent = "iiot_ruleengine",
        type = Model.ModelType.Buss,
        isAutoLog = Bool.True,
        displayName = "规则引擎",
        displayFormat = "{name}")
public class RuleEngineJsonOperationExt extends BaseModel<RuleEngineJsonOperationExt> {

    private static final Logger LOGGER = LoggerFactory.getLogger(RuleEngineJsonOperationExt.class);

    /**
     * Export does not return the file; it only triggers fileExport with the assembled list.
     */
    @MethodService(name = "jsonExport", description = "导出选定规则引擎至JSON文件")
    public void jsonExport(RecordSet rs, Filter filter) {

        // The caller's filter is used only when the record set is empty; selected records take
        // precedence.
        Filter ruleEngineFilter = filter;

        if (rs.any()) {
            List<String> ruleEngineIds = Arrays.asList(rs.getIds());
            ruleEngineFilter = Filter.in("id", ruleEngineIds);
        }

        // Reads up to 1000000 rows from offset 0, ordered by create_date. The "nodes" column is
        // treated below as a list of node ids in the rule engine's own order.
        List<Map<String, Object>> ruleEngineMapList = rs.search(ruleEngineFilter,
                Arrays.asList(
                        "id",
                        "name",
                        "group_id",
                        "is_enable",
                        "labels",
                        "describe",
                        "condition",
                        "condition_expression",
                        "condition_script",
                        "condition_judge",
                        "condition_pre_result",
                        "main_program",
                        "main_program_expression",
                        "main_program_script",
                        "execution_mode",
                        "execution_times",
                        "execution_duration",
                        "execution_end",
                        "execution_end_judge",
                        "execution_end_expression",
                        "execution_end_pre_result",
                        "executed_times",
                        "execution_status",
                        "cron",
                        "next_time",
                        "trigger_type",
                        "mqtt_forward_config_id",
                        "rabbitmq_forward_config_id",
                        "source",
                        "start_execute_time",
                        "end_execute_time",
                        "is_seed",
                        "subscribe_property",
                        "subscribe_property_ext",
                        "subscribe_trigger_type",
                        "store_delay",
                        "store_delay_duration",
                        "exec_strategy",
                        "dest_store",
                        "mode",
                        "fail_attempt_cnt",
                        "fail_attempt_interval",
                        "final_fail_execute_strategy",
                        "nodes"),
                1000000, 0, "create_date");

        // An empty result stops the export with an exception, so no empty file is ever produced.
        if (CollectionUtils.isEmpty(ruleEngineMapList)) {
            throw new AppException("未查询到规则引擎信息");
        }

        // 获取选定规则引擎id串
        List<String> rRuleEngineIds = new ArrayList<>();
        for (Map<String, Object> ruleEngineMap : ruleEngineMapList) {
            rRuleEngineIds.add(MapUtils.getString(ruleEngineMap, "id"));
        }

        // Node rows are looked up by the ids actually returned by the search, not by the raw
        // filter, so both selection paths give the same node set.
        Filter ruleEngineNodeFilter = Filter.in("rule_engine_id", rRuleEngineIds);

        RecordSet ruleEngineNodeRs = rs.getMeta().get("iiot_ruleengine_node");

        // Nodes are sorted by rule_engine_id and create_date, but the final order comes from each
        // engine's "nodes" id list below.
        List<Map<String, Object>> ruleEngineNodeMapList = ruleEngineNodeRs.search(ruleEngineNodeFilter,
                Arrays.asList(
                        "id",
                        "rule_engine_id",
                        "name",
                        "group_id",
                        "type_id",
                        "description",
                        "is_active",
                        "extensions",
                        "settings",
                        "wires"),
                1000000, 0, "rule_engine_id, create_date");

        // 节点与引擎关联
        if (CollectionUtils.isNotEmpty(ruleEngineNodeMapList)) {

            // Groups node rows by owning rule engine so each engine scans only its own nodes
            // instead of the whole result.
            Map<String, List<Map<String, Object>>> ruleEngineId2RuleEngineNodeMapList = new HashMap<>();

            for (Map<String, Object> ruleEngineNodeMap : ruleEngineNodeMapList) {
                String ruleEngineId = MapUtils.getString(ruleEngineNodeMap, "rule_engine_id");
                if (!ruleEngineId2RuleEngineNodeMapList.containsKey(ruleEngineId)) {
                    ruleEngineId2RuleEngineNodeMapList.put(ruleEngineId, new ArrayList<>());
                }
                ruleEngineId2RuleEngineNodeMapList.get(ruleEngineId).add(ruleEngineNodeMap);
            }

            // Engines without any node rows get an empty "nodes" list. If no node rows exist at
            // all, this block is skipped and every "nodes" field keeps its list of ids.
            for (Map<String, Object> ruleEngineMap : ruleEngineMapList) {

                List<Map<String, Object>> nodes = new ArrayList<>();

                String ruleEngineId = MapUtils.getString(ruleEngineMap, "id");

                if (ruleEngineId2RuleEngineNodeMapList.containsKey(ruleEngineId)) {

                    List<String> nodeIds = (List<String>) MapUtils.getObject(ruleEngineMap, "nodes");

                    // Node rows are placed in the order of the engine's id list; an id with no
                    // matching row is silently dropped. For example, ids [n2, n1, n9] with rows n1
                    // and n2 give [n2-row, n1-row].
                    for (String nodeId : nodeIds) {
                        List<Map<String, Object>> ruleEngineNodeList = ruleEngineId2RuleEngineNodeMapList.get(ruleEngineId);
                        for (Map<String, Object> ruleEngineNode : ruleEngineNodeList) {
                            String ruleEngineNodeId = MapUtils.getString(ruleEngineNode, "id");
                            if (nodeId.equals(ruleEngineNodeId)) {
                                // rule_engine_id is dropped because import assigns a new engine id
                                // and rebuilds this link itself.
                                ruleEngineNode.remove("rule_engine_id");
                                nodes.add(ruleEngineNode);
                                break;
                            }
                        }

                    }

                }

                ruleEngineMap.put("nodes", nodes);

            }

        }

        RecordSet importExportJsonRs = rs.getMeta().get("iiot_importexportjson");
        // The file name is only the current epoch milliseconds plus ".json", so two exports in the
        // same millisecond get the same name.
        String fileName = System.currentTimeMillis() + ".json";
        importExportJsonRs.call("fileExport", ruleEngineMapList, fileName);

    }

    /**
     * Returns an empty string on success or a warning text for an empty file. Missing or unknown
     * fileId ends in an AppException instead.
     */
    @MethodService(name = "jsonImport", description = "从JSON文件导入规则引擎")
    public String jsonImport(RecordSet rs, String fileId) {

        if (StringUtils.isBlank(fileId)) {
            throw new AppException("参数【fileId】需非空");
        }

        RecordSet metaAttachmentRs = rs.getMeta().get("meta_attachment");
        // Only checks that an attachment with this key exists; the fetched name is not used
        // afterwards.
        List<Map<String, Object>> fileMapList = metaAttachmentRs.search(Filter.equal("key", fileId),
                Collections.singletonList("name"), 1, 0, "");

        if (CollectionUtils.isEmpty(fileMapList)) {
            throw new AppException("文件【%s】不存在，请检查", fileId);
        }

        RecordSet importExportJsonRs = rs.getMeta().get("iiot_importexportjson");
        // fileImport is expected to return the same shape jsonExport wrote: one map per rule
        // engine with "nodes" holding full node maps.
        List<Map<String, Object>> dataMapList = (List<Map<String, Object>>) importExportJsonRs.call("fileImport", fileId);

        if (CollectionUtils.isEmpty(dataMapList)) {
            LOGGER.warn("文件【{}】是空文件，请检查", fileId);
            return String.format("文件【%s】是空文件，请检查", fileId);
        }

        // 规则引擎分组，用于校正导入数据的group_id
        RecordSet baseGroupRs = rs.getMeta().get("iiot_base_group");
        // Collects every group id registered for the iiot_ruleengine resource model, up to
        // 1000000, as the set an imported group_id may refer to.
        List<Map<String, Object>> existSubGroupMapList = baseGroupRs.search(
                Filter.equal("resource_model_name", "iiot_ruleengine"),
                Collections.singletonList("id"),
                1000000, 0, ""
        );

        List<String> existSubGroupIds = new ArrayList<>();
        for (Map<String, Object> existSubGroupMap : existSubGroupMapList) {
            existSubGroupIds.add(MapUtils.getString(existSubGroupMap, "id"));
        }

        // Fallback group_id used when any referenced group is missing: a one-path list holding
        // only ruleengine_group_all.
        List<List<String>> dGroupIds = new ArrayList<>();
        dGroupIds.add(Collections.singletonList("ruleengine_group_all"));

        // Keyed by the JSON text of the imported group_id, because the nested lists are looked up
        // again by that text in the main loop.
        Map<String, Object> strGroupId2GroupId = new HashMap<>();

        for (Map<String, Object> dataMap : dataMapList) {

            // group_id is a list of group paths, each a list of group ids.
            List<List<String>> totGroupIds = (List<List<String>>) MapUtils.getObject(dataMap, "group_id");

            String strGroupId = JSON.toJSONString(totGroupIds);

            // 分组是否都已存在，不存在则归入默认分组
            boolean isExist = true;

            // The break leaves only the inner loop, but isExist never returns to true, so one
            // missing id anywhere replaces the whole value. For example, [["g1"],["g2","gX"]] with
            // gX unknown becomes [["ruleengine_group_all"]].
            for (List<String> subGroupIds : totGroupIds) {
                for (String subGroupId : subGroupIds) {
                    if (!existSubGroupIds.contains(subGroupId)) {
                        isExist = false;
                        break;
                    }
                }
            }

            if (!isExist) {
                strGroupId2GroupId.put(strGroupId, dGroupIds);
            } else {
                strGroupId2GroupId.put(strGroupId, totGroupIds);
            }

        }

        // One timestamp serves both as the version number of every record created here and as the
        // cutoff: existing versions with a smaller number count as history.
        Long version = System.currentTimeMillis();

        // Source ids from the file are used for history lookups and as keys of the old-to-new id
        // maps.
        List<String> oRuleEngineIds = dataMapList.stream().map(m -> MapUtils.getString(m, "id")).collect(Collectors.toList());

        // 搜索待发布规则引擎的历史版本（排除已停止的）
        Map<String, List<String>> ruleEngineId2RuleEngineVersionIds = searchRuleEngineHistoryVersionIds(rs, oRuleEngineIds, version);

        // Older versions of these source ids get both version_status and execution_status set to
        // STOPPED and are committed at once, before any new record exists.
        changeRuleEngineHistoryVersionStatus(rs, oRuleEngineIds, version);

        // <oRuleEngineId, nRuleEngineId>
        Map<String, String> oRuleEngineId2nRuleEngineIdMap = new HashMap<>();
        // <oNodeId, nNodeId>
        Map<String, String> oNodeId2nNodeIdMap = new HashMap<>();
        // <nRuleEngineId, ruleEngineVersionId>
        Map<String, String> nRuleEngineId2RuleEngineVersionId = new HashMap<>();

        List<Map<String, Object>> batchCreateRuleEngineVersionMapList = new ArrayList<>();
        List<Map<String, Object>> batchCreateRuleEngineMapList = new ArrayList<>();

        for (Map<String, Object> dataMap : dataMapList) {

            // A blank next_time is removed rather than stored as an empty value.
            if (StringUtils.isBlank(MapUtils.getString(dataMap, "next_time"))) {
                dataMap.remove("next_time");
            }

            String oRuleEngineId = MapUtils.getString(dataMap, "id");
            String nRuleEngineId = IdGenerator.nextId();
            oRuleEngineId2nRuleEngineIdMap.put(oRuleEngineId, nRuleEngineId);

            String strGroupId = JSON.toJSONString(MapUtils.getObject(dataMap, "group_id"));
            // Replaces the imported group_id with the value checked above, either the original
            // paths or the default group.
            dataMap.put("group_id", strGroupId2GroupId.get(strGroupId));

            String ruleEngineVersionId = IdGenerator.nextId();
            nRuleEngineId2RuleEngineVersionId.put(nRuleEngineId, ruleEngineVersionId);

            String strMode = MapUtils.getString(dataMap, "mode");
            EnumRuleEngineMode enumMode = EnumRuleEngineMode.of(strMode);

            // HIGH_CODE and LOW_CODE rows become iiot_ruleengine_version records. Other modes are
            // created straight in iiot_ruleengine.
            if (EnumRuleEngineMode.HIGH_CODE.equals(enumMode)) {

                // Deep copy through serialization, so edits to the version record do not touch
                // dataMap. This cast requires the parsed row to be a HashMap.
                HashMap<String, Object> dataMapCopy = SerializationUtils.clone((HashMap<String, Object>) dataMap);
                // The version model takes the text from "describe" under the key "description".
                dataMapCopy.put("description", MapUtils.getString(dataMap, "describe"));
                dataMapCopy.put("version", version);
                dataMapCopy.put("id", ruleEngineVersionId);
                dataMapCopy.put("rule_engine_id", nRuleEngineId);
                dataMapCopy.put("version_status", EnumVersionStatus.EXECUTING.getCode());

                batchCreateRuleEngineVersionMapList.add(dataMapCopy);

            } else if (EnumRuleEngineMode.LOW_CODE.equals(enumMode)) {

                List<Map<String, Object>> ruleEngineNodeMapList = (List<Map<String, Object>>) MapUtils.getObject(dataMap, "nodes");

                // Each old node id gets a new flow node id. The version record holds only the new
                // id list, in the same order as the file's nodes.
                List<String> oNodeIds = ruleEngineNodeMapList.stream().map(m -> MapUtils.getString(m, "id")).collect(Collectors.toList());
                List<String> nNodeIds = new ArrayList<>();

                for (String oNodeId : oNodeIds) {
                    String nNodeId = UniqueIdGenerator.getFlowNodeId();
                    nNodeIds.add(nNodeId);
                    oNodeId2nNodeIdMap.put(oNodeId, nNodeId);
                }

                // The copy lets the version record carry new node ids while dataMap keeps its full
                // node maps for the node-version pass below.
                HashMap<String, Object> dataMapCopy = SerializationUtils.clone((HashMap<String, Object>) dataMap);
                dataMapCopy.put("description", MapUtils.getString(dataMap, "describe"));
                dataMapCopy.put("version", version);
                dataMapCopy.put("id", ruleEngineVersionId);
                dataMapCopy.put("rule_engine_id", nRuleEngineId);
                dataMapCopy.put("version_status", EnumVersionStatus.EXECUTING.getCode());
                dataMapCopy.put("nodes", nNodeIds);

                batchCreateRuleEngineVersionMapList.add(dataMapCopy);

            } else {

                // Rows of other modes take the generated version id as their own id, and their
                // "nodes" value is stored as read from the file.
                dataMap.put("id", ruleEngineVersionId);

                batchCreateRuleEngineMapList.add(dataMap);

            }

        }

        if (CollectionUtils.isNotEmpty(batchCreateRuleEngineVersionMapList)) {

            RecordSet ruleEngineVersionRs = rs.getMeta().get("iiot_ruleengine_version");
            // Version records are created and committed before node versions, so the node versions
            // can refer to them by rule_engine_version_id.
            ruleEngineVersionRs.create(batchCreateRuleEngineVersionMapList);

            ruleEngineVersionRs.getMeta().flush();
            ruleEngineVersionRs.getMeta().commit();

            // 历史的所有规则引擎版本id
            List<String> ruleEngineNodeVersionIds = new ArrayList<>();
            // Flattens the history versions of all imported source ids, whatever their mode, into
            // one list.
            for (Map.Entry<String, List<String>> entry : ruleEngineId2RuleEngineVersionIds.entrySet()) {
                ruleEngineNodeVersionIds.addAll(entry.getValue());
            }

            // 更新 节点版本状态 为 停止
            changeRuleEngineNodeHistoryVersionStatus(rs, ruleEngineNodeVersionIds);

            for (Map<String, Object> dataMap : dataMapList) {

                String oRuleEngineId = MapUtils.getString(dataMap, "id");
                String strMode = MapUtils.getString(dataMap, "mode");
                EnumRuleEngineMode enumMode = EnumRuleEngineMode.of(strMode);

                // Only LOW_CODE rows have node versions; their "nodes" still hold the full node
                // maps left in dataMap.
                if (EnumRuleEngineMode.LOW_CODE.equals(enumMode)) {

                    List<Map<String, Object>> bacthCreateRuleEngineNodeVersionMapList = new ArrayList<>();
                    List<Map<String, Object>> ruleEngineNodeMapList = (List<Map<String, Object>>) MapUtils.getObject(dataMap, "nodes");

                    for (Map<String, Object> ruleEngineNodeMap : ruleEngineNodeMapList) {

                        String oNodeId = MapUtils.getString(ruleEngineNodeMap, "id");


                        // The new engine id links the node to the version id made for that engine
                        // in the first pass.
                        String nRuleEngineId = oRuleEngineId2nRuleEngineIdMap.get(oRuleEngineId);

                        ruleEngineNodeMap.put("rule_engine_version_id", nRuleEngineId2RuleEngineVersionId.get(nRuleEngineId));
                        ruleEngineNodeMap.put("node_id", oNodeId2nNodeIdMap.get(oNodeId));
                        ruleEngineNodeMap.put("version", version);
                        ruleEngineNodeMap.put("version_status", EnumVersionStatus.EXECUTING.getCode());

                        // The old node id, engine link and current_version_id are removed so the
                        // node-version record carries only new links.
                        ruleEngineNodeMap.remove("id");
                        ruleEngineNodeMap.remove("rule_engine_id");
                        ruleEngineNodeMap.remove("current_version_id");

                        List<List<String>> wiresList = (List<List<String>>) MapUtils.getObject(ruleEngineNodeMap, "wires");

                        // Rewrites each wire target in place from old to new node id. A target not
                        // found among the file's nodes becomes null. For example, [["a","b"]] with
                        // a→x and b→y becomes [["x","y"]].
                        for (int i = 0; i < wiresList.size(); i++) {
                            for (int j = 0; j < wiresList.get(i).size(); j++) {
                                wiresList.get(i).set(j, oNodeId2nNodeIdMap.get(wiresList.get(i).get(j)));
                            }
                        }

                        ruleEngineNodeMap.put("wires", wiresList);

                        Map<String, Object> extensionsMap = MapUtils.getMap(ruleEngineNodeMap, "extensions");
                        // Key "z" of extensions is set to the new rule engine id.
                        extensionsMap.put("z", oRuleEngineId2nRuleEngineIdMap.get(oRuleEngineId));
                        ruleEngineNodeMap.put("extensions", extensionsMap);

                        bacthCreateRuleEngineNodeVersionMapList.add(ruleEngineNodeMap);
                    }

                    if (CollectionUtils.isNotEmpty(bacthCreateRuleEngineNodeVersionMapList)) {

                        // Node versions are created and committed once per rule engine, not in one
                        // batch for the whole file.
                        RecordSet ruleEngineNodeVersionRs = rs.getMeta().get("iiot_ruleengine_node_version");

                        ruleEngineNodeVersionRs.create(bacthCreateRuleEngineNodeVersionMapList);

                        ruleEngineNodeVersionRs.getMeta().flush();
                        ruleEngineNodeVersionRs.getMeta().commit();

                    }

                }

            }

            // Built from every source id in file order, including rows of other modes, which get a
            // new engine id too.
            List<String> nRuleEngineIds = new ArrayList<>();

            for (String oRuleEngineId : oRuleEngineIds) {
                nRuleEngineIds.add(oRuleEngineId2nRuleEngineIdMap.get(oRuleEngineId));
            }

            // Release happens only after versions and node versions are committed, so batchRelease
            // can read them.
            ruleEngineVersionRs.call("batchRelease", nRuleEngineIds);

        }

        // Other-mode rows are written last, separate from the version path, and need no release
        // call.
        if (CollectionUtils.isNotEmpty(batchCreateRuleEngineMapList)) {

            RecordSet ruleEngineRs = rs.getMeta().get("iiot_ruleengine");
            ruleEngineRs.create(batchCreateRuleEngineMapList);

            ruleEngineRs.getMeta().flush();
            ruleEngineRs.getMeta().commit();

        }

        return "";
    }

    /**
     * Returns the ids of versions older than the given number and not STOPPED, grouped by
     * rule_engine_id. Only engines with such versions appear as keys.
     */
    private Map<String, List<String>> searchRuleEngineHistoryVersionIds(RecordSet rs, List<String> ruleEngineIds, Long version) {

        Map<String, List<String>> ruleEngineId2RuleEngineVersionIds = new HashMap<>();

        RecordSet ruleEngineVersionRs = rs.getMeta().get("iiot_ruleengine_version");

        List<Map<String, Object>> ruleEngineVersionMapList = new ArrayList<>();

        List<Map<String, Object>> ruleEngineVersionList = null;

        // Pages through results 100000 rows at a time, asking for offset page * pageSize: 0, then
        // 100000, and so on.
        int page = 0;
        int pageSize = 100000;
        do {

            int offset = page * pageSize;

            ruleEngineVersionList = ruleEngineVersionRs.search(
                    Filter.AND(
                            Filter.in("rule_engine_id", ruleEngineIds),
                            Filter.less("version", version),
                            Filter.notEqual("version_status", EnumVersionStatus.STOPPED.getCode())
                    ),
                    Arrays.asList("id", "rule_engine_id"),
                    pageSize, offset,
                    "rule_engine_id, create_date"
            );

            ruleEngineVersionMapList.addAll(ruleEngineVersionList);

            page++;

        } while (CollectionUtils.isNotEmpty(ruleEngineVersionList));

        // Each version id is added to its rule engine's list, in the search order by
        // rule_engine_id and create_date.
        for (Map<String, Object> ruleEngineVersionMap : ruleEngineVersionMapList) {

            String ruleEngineVersionId = MapUtils.getString(ruleEngineVersionMap, "id");
            String ruleEngineId = MapUtils.getString(ruleEngineVersionMap, "rule_engine_id");

            if (!ruleEngineId2RuleEngineVersionIds.containsKey(ruleEngineId)) {
                ruleEngineId2RuleEngineVersionIds.put(ruleEngineId, new ArrayList<>());
            }

            List<String> ruleEngineVersionIds = ruleEngineId2RuleEngineVersionIds.get(ruleEngineId);
            ruleEngineVersionIds.add(ruleEngineVersionId);

            ruleEngineId2RuleEngineVersionIds.put(ruleEngineId, ruleEngineVersionIds);

        }

        return ruleEngineId2RuleEngineVersionIds;
    }

    /**
     * Uses the same selection as searchRuleEngineHistoryVersionIds, so it must follow that search
     * for the search to see these versions.
     */
    private void changeRuleEngineHistoryVersionStatus(RecordSet rs, List<String> ruleEngineIds, Long version) {
        RecordSet ruleEngineVersionRs = rs.getMeta().get("iiot_ruleengine_version");
        List<Map<String, Object>> historyVersionMapList = ruleEngineVersionRs.search(
                Filter.AND(
                        Filter.in("rule_engine_id", ruleEngineIds),
                        Filter.less("version", version),
                        Filter.notEqual("version_status", EnumVersionStatus.STOPPED.getCode())
                ),
                Collections.singletonList("id"),
                0, 0, ""
        );

        // A set drops any id returned twice before the update.
        Set<String> historyVersionIds = new HashSet<>();

        for (Map<String, Object> historyVersionMap : historyVersionMapList) {
            historyVersionIds.add(MapUtils.getString(historyVersionMap, "id"));
        }

        // The update and its commit run only when something matched, so an import with no history
        // writes nothing here.
        if (CollectionUtils.isNotEmpty(historyVersionIds)) {
            ruleEngineVersionRs.browse(historyVersionIds).update(new HashMap<String, Object>() {
                {
                    put("version_status", EnumVersionStatus.STOPPED.getCode());
                    put("execution_status", EnumRuntimeStatus.STOPPED.getCode());
                }
            });
            ruleEngineVersionRs.getMeta().flush();
            ruleEngineVersionRs.getMeta().commit();
        }
    }

    /**
     * Stops the node versions of the given rule engine versions. Unlike the engine versions, only
     * version_status is changed here.
     */
    private void changeRuleEngineNodeHistoryVersionStatus(RecordSet rs, List<String> ruleEngineVersionIds) {
        RecordSet ruleEngineNodeVersionRs = rs.getMeta().get("iiot_ruleengine_node_version");
        List<Map<String, Object>> historyNodeVersionMapList = ruleEngineNodeVersionRs.search(
                Filter.AND(
                        Filter.in("rule_engine_version_id", ruleEngineVersionIds),
                        Filter.notEqual("version_status", EnumVersionStatus.STOPPED.getCode())
                ),
                Collections.singletonList("id"),
                0, 0, ""
        );

        Set<String> nodeHistoryVersionIds = new HashSet<>();

        for (Map<String, Object> historyVersionMap : historyNodeVersionMapList) {
            nodeHistoryVersionIds.add(MapUtils.getString(historyVersionMap, "id"));
        }

        // When no node version matched, nothing is updated or committed.
        if (CollectionUtils.isNotEmpty(nodeHistoryVersionIds)) {
            ruleEngineNodeVersionRs.browse(nodeHistoryVersionIds).update(new HashMap<String, Object>() {
                {
                    put("version_status", EnumVersionStatus.STOPPED.getCode());
                }
            });
            ruleEngineNodeVersionRs.getMeta().flush();
            ruleEngineNodeVersionRs.getMeta().commit();
        }
    }

}
