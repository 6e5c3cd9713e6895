/*
 * Makes sure a Meta carrying a superuser token is bound to the current thread, resolves record
 * sets by model name, and builds a Flow from a stored rule engine version map. makeFlow joins the
 * version's node maps with every node type and category record and swaps each node's "wires" ids
 * for the node maps they name. It then builds AbsNode instances through NodeFactory and lets each
 * node resolve its wires against the full node list before wrapping them in a pending Flow. The
 * superuser token is cached in static fields shared by every caller.
 */
package com.lanrilor.iiot.apps.ruleengine.utils;

import com.google.gson.reflect.TypeToken;
import com.lanrilor.iiot.apps.ruleengine.common.Flow;
import com.lanrilor.iiot.apps.ruleengine.common.RuleEngineConstant;
import com.lanrilor.iiot.apps.ruleengine.common.enums.EnumFinalFailExecuteStrategy;
import com.lanrilor.iiot.apps.ruleengine.common.enums.EnumFlowStatus;
import com.lanrilor.iiot.apps.ruleengine.nodes.AbsNode;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommonUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(CommonUtils.class);

    /**
     * Superuser token cache shared by every caller; superUserTokenTs holds the millisecond time of
     * the fetch, and getRbacTokenSuperuser treats the token as fresh for 7200000 ms, that is two
     * hours.
     */
    private static String superUserToken;
    private static Long superUserTokenTs;

    /**
     * A non-blank token already in the record set's meta context is left as it is; only a missing
     * or blank one is replaced by the superuser token, which is null when no token row exists.
     */
    public static void setToken(RecordSet rs) {
        Map<String, Object> context = rs.getMeta().getContext();
        if (StringUtils.isNotBlank((String) context.get("token"))) {
            return;
        }

        context.put("token", getRbacTokenSuperuser());
    }

    /**
     * The Meta is bound to the thread before the token lookup because getRbacTokenSuperuser reads
     * "rbac_token" through BaseContextHandler.getMeta(); swapping the order would query through
     * the previous Meta or fail with none.
     */
    public static Meta createMeta() {
        Meta meta = new Meta("rbac_user_superuser", new HashMap<>());
        BaseContextHandler.setMeta(meta);
        meta.getContext().put("token", getRbacTokenSuperuser());
        LOGGER.warn("创建meta对象: {}", meta);
        return meta;
    }

    public static void setMetaIfNull() {
        if (BaseContextHandler.getMeta() != null) {
            return;
        }
        createMeta();
    }

    /**
     * Keeps the same bind-then-fetch order as createMeta, then sets tenant and user ids; unlike
     * createMeta it writes no log.
     */
    public static Meta createMetaWithTenantAndUser(String tenantId, String userId) {
        Meta meta = new Meta("rbac_user_superuser", new HashMap<>());
        BaseContextHandler.setMeta(meta);
        meta.getContext().put("token", getRbacTokenSuperuser());
        meta.setTenantId(tenantId);
        meta.setUserId(userId);
        return meta;
    }

    public static String getRbacTokenSuperuser() {
        // The cache is used only when both fields are set and under two hours have passed; for a
        // token fetched at 1000 ms, calls up to 7200999 ms reuse it and a call at 7201000 ms
        // queries again.
        if (superUserToken != null && superUserTokenTs != null && System.currentTimeMillis() - superUserTokenTs < 7200000) {
            return superUserToken;
        } else {
            // Needs a Meta bound to the current thread; the token is read from the first row whose
            // id is "rbac_token_superuser".
            List<Map<String, Object>> tokenList = BaseContextHandler.getMeta().get("rbac_token").search(
                    Filter.equal("id", "rbac_token_superuser"), Collections.singletonList("*"), 0, 0, "");
            if (CollectionUtils.isNotEmpty(tokenList)) {
                String token = tokenList.get(0).get("token").toString();
                superUserToken = token;
                superUserTokenTs = System.currentTimeMillis();
                return token;
            }
            // With no row, null is returned and the cache is left unchanged, so the next call
            // queries again.
            return null;
        }
    }

    /**
     * Null input does nothing; otherwise the meta is closed and the thread's binding is then
     * cleared via BaseContextHandler.remove(), whether or not the passed meta is the one bound.
     */
    public static void destroyMeta(Meta meta) {
        if (!Objects.isNull(meta)) {
            meta.close();
            LOGGER.warn("销毁meta对象: {}", meta);
            BaseContextHandler.remove();
        }
    }

    public static RecordSet getRecordSetByModelName(RecordSet rs, String mName) {
        return getRecordSetByModelName(rs.getMeta(), mName);
    }

    /**
     * A null meta is replaced by a newly created and bound one. Any exception during the lookup is
     * logged and swallowed, so callers get null instead of an exception when the model cannot be
     * loaded.
     */
    public static RecordSet getRecordSetByModelName(Meta meta, String mName) {
        RecordSet rSet = null;
        try {
            if (meta == null) meta = createMeta();
            rSet = meta.get(mName);
        } catch (Exception e) {
            LOGGER.error("获取模型【{}】失败，请检查模型是否存在", mName, e);
        }
        return rSet;
    }

    /**
     * Only the exact string "1" gives true; "true", " 1", "" and null give false.
     */
    public static Boolean parseBoolean(String value) {
        return org.apache.commons.lang.StringUtils.isNotBlank(value) && "1".equals(value);
    }

    /**
     * The version map must hold a "nodes" list of node maps; those maps are changed in place,
     * gaining rule_engine_id, rule_engine_name and type, with wires replaced.
     */
    public static Flow makeFlow(RecordSet rs, Map<String, Object> ruleEngineVersionMap) {
        String id = MapUtils.getString(ruleEngineVersionMap, "rule_engine_id");
        String name = MapUtils.getString(ruleEngineVersionMap, "name");
        // is_enable defaults to true when absent, while version, fail_attempt_cnt and
        // fail_attempt_interval become 0 when missing or not numeric.
        boolean isActive = MapUtils.getBoolean(ruleEngineVersionMap, "is_enable", true);
        String description = MapUtils.getString(ruleEngineVersionMap, "description");
        String currentVersionId = MapUtils.getString(ruleEngineVersionMap, "id");
        Long version = MapUtils.getLongValue(ruleEngineVersionMap, "version");
        Integer failAttemptCnt = MapUtils.getIntValue(ruleEngineVersionMap, "fail_attempt_cnt");
        Integer failAttemptInterval = MapUtils.getIntValue(ruleEngineVersionMap, "fail_attempt_interval");
        String tenantId = MapUtils.getString(ruleEngineVersionMap, "tenant_id");
        EnumFinalFailExecuteStrategy finalFailExecuteStrategy = EnumFinalFailExecuteStrategy.of(MapUtils.getString(ruleEngineVersionMap, "final_fail_execute_strategy"));

        // nodes
        List<Map<String, Object>> ruleEngineVersionNodeMapList = (List<Map<String, Object>>) MapUtils.getObject(ruleEngineVersionMap, "nodes");
        // Node ids are taken in list order, and the built nodes follow that same order.
        List<String> nodeIds = ruleEngineVersionNodeMapList.stream()
                .map(nodeMap -> MapUtils.getString(nodeMap, "node_id"))
                .collect(Collectors.toList());

        // node db model
        for (Map<String, Object> ruleEngineVersionNodeMap : ruleEngineVersionNodeMapList) {
            ruleEngineVersionNodeMap.put("rule_engine_id", id);
            ruleEngineVersionNodeMap.put("rule_engine_name", name);
        }

        // node type db model
        RecordSet ruleEngineNodeCategoryRs = rs.getMeta().get("iiot_ruleengine_node_category");
        // Every category and type row is loaded with an empty Filter and indexed by id, so that
        // each node can be joined in memory.
        List<Map<String, Object>> ruleEngineNodeCategoryMapList = ruleEngineNodeCategoryRs.search(new Filter(), Collections.singletonList("*"), 0, 0, "");
        Map<String, Map<String, Object>> nodeCategoryId2nodeCategoryMapMap = new HashMap<>();
        for (Map<String, Object> ruleEngineNodeCategoryMap : ruleEngineNodeCategoryMapList) {
            String nodeCategoryId = MapUtils.getString(ruleEngineNodeCategoryMap, "id");
            nodeCategoryId2nodeCategoryMapMap.put(nodeCategoryId, ruleEngineNodeCategoryMap);
        }

        RecordSet ruleEngineNodeTypeRs = rs.getMeta().get("iiot_ruleengine_node_type");
        List<Map<String, Object>> ruleEngineNodeTypeMapList = ruleEngineNodeTypeRs.search(new Filter(), Collections.singletonList("*"), 0, 0, "");
        Map<String, Map<String, Object>> nodeTypeId2nodeTypeMapMap = new HashMap<>();
        for (Map<String, Object> ruleEngineNodeTypeMap : ruleEngineNodeTypeMapList) {
            String nodeTypeId = MapUtils.getString(ruleEngineNodeTypeMap, "id");
            String nodeCategoryId = MapUtils.getString(ruleEngineNodeTypeMap, "category_id");
            // A type whose category_id matches no category gets a null "category".
            ruleEngineNodeTypeMap.put("category", nodeCategoryId2nodeCategoryMapMap.get(nodeCategoryId));
            nodeTypeId2nodeTypeMapMap.put(nodeTypeId, ruleEngineNodeTypeMap);
        }

        for (Map<String, Object> ruleEngineVersionNodeMap : ruleEngineVersionNodeMapList) {
            String nodeTyeId = MapUtils.getString(ruleEngineVersionNodeMap, "type_id");
            // A node whose type_id matches no type row gets a null "type".
            ruleEngineVersionNodeMap.put("type", nodeTypeId2nodeTypeMapMap.get(nodeTyeId));
        }

        // node wires
        Map<String, Map<String, Object>> nodeId2nodeMapMap = new HashMap<>();
        for (Map<String, Object> ruleEngineVersionNodeMap : ruleEngineVersionNodeMapList) {
            // This map is keyed by each node's "id", while the later lookups use the "node_id"
            // values collected above, so both fields must hold the same value for a node to be
            // found.
            String nodeId = MapUtils.getString(ruleEngineVersionNodeMap, "id");
            nodeId2nodeMapMap.put(nodeId, ruleEngineVersionNodeMap);
        }
        for (Map.Entry<String, Map<String, Object>> entry : nodeId2nodeMapMap.entrySet()) {
            Map<String, Object> ruleEngineNodeMap = entry.getValue();
            Object wiresObj = MapUtils.getObject(ruleEngineNodeMap, "wires");
            if (wiresObj == null) continue;

            List<List<String>> wireNodeIdsList = new ArrayList<>();
            // "wires" may be a JSON string or an already parsed list; any other type leaves the
            // list empty. For example, [["n2","n3"],["n4"]] becomes two lists of node maps, with
            // n2 and n3 in the first and n4 in the second; an id with no matching node adds a null
            // entry.
            if (wiresObj instanceof String) {
                Type type = new TypeToken<List<List<String>>>() {
                }.getType();
                wireNodeIdsList = RuleEngineConstant.GSON.fromJson(wiresObj.toString(), type);
            } else if (wiresObj instanceof List) {
                wireNodeIdsList = (List<List<String>>) wiresObj;
            }

            List<List<Map<String, Object>>> wireNodesList = new ArrayList<>();
            if (CollectionUtils.isNotEmpty(wireNodeIdsList)) {
                for (List<String> wireNodeIds : wireNodeIdsList) {
                    List<Map<String, Object>> wireNodes = new ArrayList<>();
                    for (String wireNodeId : wireNodeIds) {
                        wireNodes.add(nodeId2nodeMapMap.get(wireNodeId));
                    }
                    wireNodesList.add(wireNodes);
                }
            }

            // After this loop "wires" holds node maps, not ids.
            ruleEngineNodeMap.put("wires", wireNodesList);
        }

        // nodes
        List<AbsNode> nodes = new ArrayList<>();
        // Every node is created before any wiring, so setWiresByFlowNodes always receives the full
        // list, including nodes that appear later in it.
        INodeFactory nodeFactory = new NodeFactory();
        for (String nodeId : nodeIds) {
            nodes.add(nodeFactory.create(nodeId2nodeMapMap.get(nodeId)));
        }

        // Index i pairs each id with the node built from it, which relies on nodeIds and nodes
        // sharing one order.
        for (int i = 0; i < nodeIds.size(); i++) {
            String nodeId = nodeIds.get(i);
            AbsNode node = nodes.get(i);
            node.setWiresByFlowNodes(nodeId2nodeMapMap.get(nodeId), nodes);
        }

        // flow
        Flow flow = new Flow(id, name, description, version, currentVersionId, isActive, tenantId, EnumFlowStatus.FLOW_PENDING, failAttemptCnt, failAttemptInterval, finalFailExecuteStrategy);
        flow.setNodes(nodes);
        return flow;
    }

    /**
     * Blank input gives ""; otherwise the first 10240 characters at most are kept and single
     * quotes are then doubled, so "it's" becomes "it''s" and the result can exceed 10240
     * characters.
     */
    public static String substr(String msg) {
        if (org.apache.commons.lang.StringUtils.isNotBlank(msg)) {
            int endIndex = Math.min(msg.length(), 10240);
            return escape(msg.substring(0, endIndex));
        }
        return "";
    }

    /**
     * Null passes through unchanged; nothing but single quotes is altered.
     */
    public static String escape(String input) {
        if (input == null) {
            return null;
        }
        return input.replace("'", "''");
    }
}
