/*
 * Copies a rule engine record together with its latest version under a new name. The copy method
 * reads the source record, gives it new engine and version ids, clears its version fields and
 * picks an execution status, then creates it. It then loads the source's newest version with its
 * nodes and gives every node a new id. Wires are pointed at the new node ids, and the version is
 * saved and applied to the new engine. The freshly generated version id links the engine record
 * and the saved version.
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
        type = Model.ModelType.Buss,
        isAutoLog = Bool.True,
        displayName = "规则引擎",
        displayFormat = "{name}"
)
public class RuleEngineForCopy extends BaseModel<RuleEngineForCopy> {
    @MethodService
    public RecordSet copy(RecordSet rs, String name) {
        String ruleEngineId = rs.getId();
        // Fetches all fields of the source record by its own id, with a limit of one row, so the
        // first element is the record being copied.
        List<Map<String, Object>> ruleEngineMapList = rs.search(Filter.equal("id", ruleEngineId), Arrays.asList("*"), 1, 0, "");
        if (CollectionUtils.isEmpty(ruleEngineMapList))
            throw new AppException("未找到规则引擎");
        Map<String, Object> ruleEngineMap = ruleEngineMapList.get(0);
        // The fetched map is reused as the new record, and it must not keep the source id, or
        // create would collide with it.
        String newRuleEngineId = IdGenerator.nextId();
        ruleEngineMap.put("name", name);
        ruleEngineMap.put("id", newRuleEngineId);
        // Version fields are dropped here because the copy gets its own version through the save
        // and applyVersion steps below.
        ruleEngineMap.remove("rule_engine_id");
        ruleEngineMap.remove("version");
        ruleEngineMap.remove("version_status");
        // A disabled engine ends up stopped even in low-code mode, because the is_enable check
        // below runs later and overwrites this value.
        if (EnumRuleEngineMode.LOW_CODE.getCode().equals(ruleEngineMap.get("mode")))
            ruleEngineMap.put("execution_status", EnumRuntimeStatus.PENDING.getCode());
        Boolean isEnable = MapUtils.getBoolean(ruleEngineMap, "is_enable", false);
        if (!isEnable)
            ruleEngineMap.put("execution_status", EnumRuntimeStatus.STOPPED.getCode());
        // These fields can come back from search as parsed lists or maps, so they are turned back
        // into JSON strings before create.
        if (ruleEngineMap.containsKey("subscribe_property") &&
                ruleEngineMap.get("subscribe_property") instanceof List) {
            ruleEngineMap.put("subscribe_property",
                    JSONObject.toJSONString(ruleEngineMap.get("subscribe_property")));
        }
        if (ruleEngineMap.containsKey("subscribe_property_ext") &&
                ruleEngineMap.get("subscribe_property_ext") instanceof Map) {
            ruleEngineMap.put("subscribe_property_ext",
                    JSONObject.toJSONString(ruleEngineMap.get("subscribe_property_ext")));
        }
        if (ruleEngineMap.containsKey("nodes") &&
                ruleEngineMap.get("nodes") instanceof List) {
            ruleEngineMap.put("nodes",
                    JSONObject.toJSONString(ruleEngineMap.get("nodes")));
        }
        if (ruleEngineMap.containsKey("condition_script") &&
                ruleEngineMap.get("condition_script") instanceof List) {
            ruleEngineMap.put("condition_script",
                    JSONObject.toJSONString(ruleEngineMap.get("condition_script")));
        }
        // Generated before create so that the engine record and the version saved later share this
        // id.
        String currentVersionId = IdGenerator.nextId();
        ruleEngineMap.put("current_version_id", currentVersionId);
        // ruleEngineMapList holds the mutated ruleEngineMap, so create receives the edited copy
        // rather than the source row.
        rs.callSuper(null, "create", new Object[]{ruleEngineMapList});
        RecordSet ruleEngineVersionRs = rs.getMeta().get("iiot_ruleengine_version");
        // Looks up the source engine's newest version, with its nodes, by descending create_date.
        List<Map<String, Object>> ruleEngineVersionMapList = (List<Map<String, Object>>) ruleEngineVersionRs.call("searchWithNode",
                new Object[]{Filter.equal("rule_engine_id", rs.getId()), Arrays.asList("*"), 1, 0, "create_date desc"});
        // With no version to copy, the new engine is returned without nodes or an applied version.
        if (CollectionUtils.isEmpty(ruleEngineVersionMapList))
            return rs.browse(newRuleEngineId);
        Map<String, Object> ruleEngineVersionMap = ruleEngineVersionMapList.get(0);
        List<Map<String, Object>> nodeList = (List<Map<String, Object>>) ruleEngineVersionMap.get("nodes");
        if (CollectionUtils.isEmpty(nodeList))
            nodeList = new ArrayList<>();
        Map<String, String> nodeId2NewIdMap = new HashMap<>();
        // First pass: each node gets a new id, and the old-to-new mapping is recorded for the wire
        // pass below.
        for (Map<String, Object> node : nodeList) {
            String newId = IdGenerator.nextId();
            nodeId2NewIdMap.put(node.get("id").toString(), newId);
            node.put("id", newId);
            node.put("rule_engine_id", newRuleEngineId);
            node.put("current_version_id", currentVersionId);

            Object extensions = node.get("extensions");
            Map<String, Object> extensionsMap = new HashMap<>();
            // Extensions may be a map or a JSON string. A map is edited in place, while a string
            // is parsed and must be written back.
            if (extensions != null && extensions instanceof Map)
                extensionsMap = (Map<String, Object>) extensions;
            else if (extensions != null && extensions instanceof String)
                extensionsMap = JSONObject.parseObject(extensions.toString(), Map.class);
            // Any string value that contains the source engine id gets the new id, and the old id
            // is used as a regex pattern.
            for (String key : extensionsMap.keySet()) {
                Object value = extensionsMap.get(key);
                if (value != null && value instanceof String)
                    extensionsMap.put(key, value.toString().replaceAll(ruleEngineId, newRuleEngineId));
            }
            if (extensions instanceof String)
                node.put("extensions", JSONObject.toJSONString(extensionsMap));
            // Settings are always stored back as a map, and as an empty map when they are missing
            // or of another type.
            Map<String, Object> settingsMap = new HashMap<>();
            Object settingsObj = node.get("settings");
            if (settingsObj instanceof Map)
                settingsMap = (Map<String, Object>) settingsObj;
            else if (settingsObj instanceof String)
                settingsMap = JSONObject.parseObject(settingsObj.toString(), Map.class);
            node.put("settings", settingsMap);
        }
        // Point the wires at the copied nodes' new ids
        for (Map<String, Object> node : nodeList) {
            // Second pass, which runs only after every node has its new id, so a wire can point at
            // a node later in the list.
            List<List<String>> wires = (List<List<String>>) node.get("wires");
            if (CollectionUtils.isEmpty(wires))
                continue;
            for (List<String> nodeIds : wires) {
                for (int i = 0; i < nodeIds.size(); i++) {
                    String nodeId = nodeIds.get(i);
                    // Ids outside this version's nodes stay as they are. For example, with {1→x,
                    // 2→y}, wires [["2","9"]] become [["y","9"]].
                    if (nodeId2NewIdMap.containsKey(nodeId))
                        nodeIds.set(i, nodeId2NewIdMap.get(nodeId));
                }
            }
        }
        ruleEngineVersionMap.put("nodes", nodeList);
        ruleEngineVersionMap.put("name", name);
        ruleEngineVersionMap.put("rule_engine_id", ruleEngineMap.get("id"));
        ruleEngineVersionMap.put("id", currentVersionId);
        if (!isEnable)
            ruleEngineVersionMap.put("execution_status", EnumRuntimeStatus.STOPPED.getCode());
        // The version is saved under currentVersionId, so it matches the current_version_id
        // already stored on the new engine.
        RecordSet ruleEngineVersionRecord = (RecordSet) ruleEngineVersionRs.call("save", new Object[]{ruleEngineVersionMap});
        RecordSet ruleEngineRs = rs.getMeta().get("iiot_ruleengine");
        ruleEngineRs.call("applyVersion", new Object[]{ruleEngineVersionRecord.getId()});
        return rs.browse(newRuleEngineId);
    }
}
