/*
 * Copies a rule engine under a new id and name, then copies its newest version so that it belongs
 * to the copy. The source row is read and its map is reused as the new row's values. Versioning
 * keys are removed, the execution status is set, and JSON-valued fields are turned back into
 * strings before the row is created. The newest version is then cloned: every node gets a new id,
 * wires are repointed through an old-to-new id map, and the version is saved under the id already
 * stored as the copy's current_version_id.
 */
package com.lanrilor.iiot.apps.ruleengine.model.main;

import com.alibaba.fastjson.JSONObject;
import com.lanrilor.iiot.apps.ruleengine.common.enums.EnumRuleEngineMode;
import com.lanrilor.iiot.apps.ruleengine.common.enums.EnumRuntimeStatus;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

@Model(name = "iiot_ruleengine",
        parent = "iiot_ruleengine",
        type = Model.ModelType.Buss, isAutoLog = Bool.True,
        displayName = "规则引擎",
        displayFormat = "{name}"
)
public class RuleEngineForCopy extends BaseModel<RuleEngineForCopy> {

    // 复制，直接拷贝当前版本
    @MethodService
    public RecordSet copy(RecordSet rs, String name) {
        // This source id is also used later to find the old id inside node extension strings and
        // replace it.
        String ruleEngineId = rs.getId();
        // Limit 1 and offset 0, so at most one row comes back. That map is edited in place and
        // then passed to create, so every change below shapes the copy.
        List<Map<String, Object>> ruleEngineList = rs.search(Filter.equal("id", ruleEngineId), Arrays.asList("*"), 1, 0, null);
        if (CollectionUtils.isEmpty(ruleEngineList)) {
            throw new AppException("未找到规则引擎");
        }
        Map<String, Object> ruleEngine = ruleEngineList.get(0);
        String ruleEngineIdNew = IdGenerator.nextId();
        ruleEngine.put("name", name);
        ruleEngine.put("id", ruleEngineIdNew);
        // The source's version linkage keys are dropped so that the created row does not carry
        // them over.
        ruleEngine.remove("rule_engine_id");
        ruleEngine.remove("version");
        ruleEngine.remove("version_status");
        // 设置状态
        if (EnumRuleEngineMode.LOW_CODE.getCode().equals(ruleEngine.get("mode"))) {
            ruleEngine.put("execution_status", EnumRuntimeStatus.PENDING.getCode());
        }
        // A missing is_enable counts as false, so the copy is then marked stopped.
        Boolean isEnable = MapUtils.getBoolean(ruleEngine, "is_enable", false);
        if (!isEnable) {
            //如果没启用，执行状态为已停止
            ruleEngine.put("execution_status", EnumRuntimeStatus.STOPPED.getCode());
        }
        // 需要数组转换为字符串
        if (ruleEngine.containsKey("subscribe_property") && ruleEngine.get("subscribe_property") instanceof List) {
            ruleEngine.put("subscribe_property", JSONObject.toJSONString(ruleEngine.get("subscribe_property")));
        }
        if (ruleEngine.containsKey("subscribe_property_ext") && ruleEngine.get("subscribe_property_ext") instanceof Map) {
            ruleEngine.put("subscribe_property_ext", JSONObject.toJSONString(ruleEngine.get("subscribe_property_ext")));
        }
        if (ruleEngine.containsKey("nodes") && ruleEngine.get("nodes") instanceof List) {
            ruleEngine.put("nodes", JSONObject.toJSONString(ruleEngine.get("nodes")));
        }
        if (ruleEngine.containsKey("condition_script") && ruleEngine.get("condition_script") instanceof List) {
            ruleEngine.put("condition_script", JSONObject.toJSONString(ruleEngine.get("condition_script")));
        }
        // The version id is chosen before the engine is created, so the engine row and the saved
        // version share it: it is set again as the version's id further down.
        String currentVersionId = IdGenerator.nextId();
        ruleEngine.put("current_version_id", currentVersionId);
        // 添加
        rs.callSuper(null, "create", ruleEngineList);

        // 当前版本
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> ruleEngineVersionList = (List<Map<String, Object>>) rs.getMeta().get("iiot_ruleengine_version").call("searchWithNode",
                Filter.equal("rule_engine_id", rs.getId()),
                Arrays.asList("*"),
                1, 0, "create_date desc");
        // With no version to copy, the new engine is returned without a saved version.
        if (CollectionUtils.isEmpty(ruleEngineVersionList)) {
            return rs.browse(ruleEngineIdNew);
        }
        Map<String, Object> ruleEngineVersion = ruleEngineVersionList.get(0);
        // 节点
        List<Map<String, Object>> nodeList = (List<Map<String, Object>>) ruleEngineVersion.get("nodes");
        if (nodeList == null) {
            nodeList = new ArrayList<>();
        }
        // The map is filled during the first pass so that the second pass can rewrite wires that
        // point at nodes appearing later in the list.
        Map<String, String> nodeId2NewIdMap = new HashMap<>();
        // 需要修改唯一值
        for (Map<String, Object> node : nodeList) {
            String newId = IdGenerator.nextId();
            // Each node must have a non-null id, because toString is called on it.
            nodeId2NewIdMap.put(node.get("id").toString(), newId);
            node.put("id", newId);
            node.put("rule_engine_id", ruleEngineIdNew);
            node.put("current_version_id", currentVersionId);
            // 处理下节点中的 rule_engine_id
            Object extensions = node.get("extensions");
            Map<String, Object> extensionsMap = new HashMap<>();
            // A Map is edited in place on the node. A String is parsed into a new map and written
            // back below. Any other value leaves an empty map that nothing reads.
            if (extensions != null && extensions instanceof Map) {
                extensionsMap = (Map<String, Object>) extensions;
            } else if (extensions != null && extensions instanceof String) {
                extensionsMap = JSONObject.parseObject(extensions.toString(), Map.class);
            }
            // Every occurrence of the old engine id inside string extension values is replaced,
            // e.g. "ruleA/out" becomes "ruleB/out". replaceAll treats the old id as a regular
            // expression. Extensions parsed from a string are put back on the node as a string.
            for (String key : extensionsMap.keySet()) {
                Object value = extensionsMap.get(key);
                if (value != null && value instanceof String) {
                    extensionsMap.put(key, value.toString().replaceAll(ruleEngineId, ruleEngineIdNew));
                }
            }
            if (extensions instanceof String) {
                node.put("extensions", JSONObject.toJSONString(extensionsMap));
            }
            // 处理设置
            Map<String, Object> settingsMap = new HashMap<>();
            Object settingsObj = node.get("settings");
            if (settingsObj instanceof Map) {
                settingsMap = (Map<String, Object>) settingsObj;
            } else if (settingsObj instanceof String) {
                settingsMap = JSONObject.parseObject(settingsObj.toString(), Map.class);
            }
            node.put("settings", settingsMap);
        }
        // 修改节点wires中的对应id
        for (Map<String, Object> node : nodeList) {
            List<List<String>> wires = (List<List<String>>) node.get("wires");
            if (CollectionUtils.isEmpty(wires)) {
                continue;
            }
            for (int i = 0; i < wires.size(); i++) {
                List<String> nodeIds = wires.get(i);
                for (int j = 0; j < nodeIds.size(); j++) {
                    String nodeId = nodeIds.get(j);
                    if (nodeId2NewIdMap.containsKey(nodeId)) {
                        nodeIds.set(j, nodeId2NewIdMap.get(nodeId));
                    }
                }
            }
        }
        // The fetched version map is reused. Its id and rule_engine_id are replaced so that it is
        // saved as a new version belonging to the copy.
        ruleEngineVersion.put("nodes", nodeList);
        ruleEngineVersion.put("name", name);
        ruleEngineVersion.put("rule_engine_id", ruleEngine.get("id"));
        ruleEngineVersion.put("id", currentVersionId);
        // Only the disabled case is mirrored onto the version. The LOW_CODE PENDING status is set
        // on the engine row alone.
        if (!isEnable) {
            //如果没启用，执行状态为已停止
            ruleEngineVersion.put("execution_status", EnumRuntimeStatus.STOPPED.getCode());
        }
        // 添加
        RecordSet versionRs = (RecordSet) rs.getMeta().get("iiot_ruleengine_version").call("save", ruleEngineVersion);
        // Returns the new engine, like the early return above.
        return rs.browse(ruleEngineIdNew);
    }


}
