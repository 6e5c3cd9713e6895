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
     * Superuser token cached across all threads for two hours; the two fields are read and written
     * without locking.
     */
    private static String superUserToken;
    private static Long superUserTokenTs;

    /**
     * 获取token,设置token
     **/
    public static void setToken(RecordSet rs) {
        // A token already in the context is kept; only a blank one is replaced.
        Map<String, Object> context = rs.getMeta().getContext();
        if (StringUtils.isNotBlank((String) context.get("token"))) {
            return;
        }
        context.put("token", getRbacTokenSuperuser());
    }

    /**
     * Builds a superuser Meta and binds it to the current thread; callers should pass it to
     * destroyMeta when done.
     */
    public static Meta createMeta() {
        // The Meta is bound before the token is fetched, as getRbacTokenSuperuser reads the
        // thread's Meta.
        Meta meta = new Meta("rbac_user_superuser", new HashMap());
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

    public static Meta createMetaWithTenantAndUser(String tenantId, String userId) {
        Meta meta = new Meta("rbac_user_superuser", new HashMap());
        BaseContextHandler.setMeta(meta);
        meta.getContext().put("token", getRbacTokenSuperuser());
        meta.setTenantId(tenantId);
        meta.setUserId(userId);
        return meta;
    }

    public static String getRbacTokenSuperuser() {
        // 60 * 60 * 2 * 1000 = 7,200,000 ms, so a cached token is reused for up to two hours after
        // it was loaded.
        if (superUserToken != null && superUserTokenTs != null && (System.currentTimeMillis() - superUserTokenTs < 60 * 60 * 2 * 1000)) {
            return superUserToken;
        }
        // Needs a Meta bound to the thread, because the token record is read through it.
        List<Map<String, Object>> tokenList = BaseContextHandler.getMeta().get("rbac_token").search(Filter.equal("id", "rbac_token_superuser"), Collections.singletonList("*"), 0, 0, "");

        if (CollectionUtils.isNotEmpty(tokenList)) {
            String token = tokenList.get(0).get("token").toString();
            superUserToken = token;
            superUserTokenTs = System.currentTimeMillis();
            return token;
        }
        // Nothing is cached on a miss, so the next call queries again.
        return null;
    }

    /**
     * Closes the Meta and unbinds it from the thread; null is ignored.
     */
    public static void destroyMeta(Meta meta) {
        if (!Objects.isNull(meta)) {
            meta.close();
            LOGGER.warn("销毁meta对象: {}", meta);
            BaseContextHandler.remove();
        }
    }

    /**
     * 获取模型
     **/
    public static RecordSet getRecordSetByModelName(RecordSet rs, String mName) {
        return getRecordSetByModelName(rs.getMeta(),mName);
    }

    /**
     * A null Meta is replaced by a new superuser Meta bound to the thread. Any failure is logged
     * and null is returned, so callers must check for null.
     */
    public static RecordSet getRecordSetByModelName(Meta meta, String mName) {
        RecordSet rSet = null;
        try {
            if (meta == null) {
                meta = createMeta();
            }
            rSet = meta.get(mName);
        } catch (Exception e) {
            LOGGER.error("获取模型【{}】失败，请检查模型是否存在", mName, e);
        }
        return rSet;
    }

    /**
     * 1-> true,其他false
     **/
    public static Boolean parseBoolean(String value) {
        // Only the exact string "1" is true; "true", " 1" and null are false.
        return StringUtils.isNotBlank(value) && "1".equals(value);
    }

    /**
     * Builds a Flow from a version record: attaches node type and category data to each node map,
     * turns wire id lists into node map lists, then creates and links the nodes. The node maps
     * passed in are changed in place.
     */
    public static Flow makeFlow(RecordSet rs, Map<String, Object> ruleEngineVersionMap) {
        String id = MapUtils.getString(ruleEngineVersionMap, "rule_engine_id");
        String name = MapUtils.getString(ruleEngineVersionMap, "name");
        boolean isActive = "1".equals(MapUtils.getString(ruleEngineVersionMap, "is_enable")) || Boolean.parseBoolean(MapUtils.getString(ruleEngineVersionMap, "is_enable"));
        String description = MapUtils.getString(ruleEngineVersionMap, "description");
        String currentVersionId = MapUtils.getString(ruleEngineVersionMap, "id");
        Long version = MapUtils.getLongValue(ruleEngineVersionMap, "version");
        // Missing attempt count or interval becomes 0 through getIntValue.
        Integer failAttemptCnt = MapUtils.getIntValue(ruleEngineVersionMap, "fail_attempt_cnt");
        Integer failAttemptInterval = MapUtils.getIntValue(ruleEngineVersionMap, "fail_attempt_interval");
        String tenantId = MapUtils.getString(ruleEngineVersionMap, "tenant_id");
        EnumFinalFailExecuteStrategy finalFailExecuteStrategy = EnumFinalFailExecuteStrategy.of(MapUtils.getString(ruleEngineVersionMap, "final_fail_execute_strategy"));
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> ruleEngineVersionNodeMapList = (List<Map<String, Object>>) MapUtils.getObject(ruleEngineVersionMap, "nodes");
        // Node order follows the nodes list, and nodes are created in the same order; the node_id
        // values are used both for that order and for the later lookup by id.
        List<String> nodeIds = ruleEngineVersionNodeMapList.stream().map(nodeMap -> MapUtils.getString(nodeMap, "node_id")).collect(Collectors.toList());

        for (Map<String, Object> ruleEngineVersionNodeMap : ruleEngineVersionNodeMapList) {
            ruleEngineVersionNodeMap.put("rule_engine_id", id);
            ruleEngineVersionNodeMap.put("rule_engine_name", name);
        }

        RecordSet ruleEngineNodeCategoryRs = rs.getMeta().get("iiot_ruleengine_node_category");
        List<Map<String, Object>> ruleEngineNodeCategoryMapList = ruleEngineNodeCategoryRs.search(
                new Filter(), Collections.singletonList("*"), 0, 0, "");
        Map<String, Map<String, Object>> nodeCategoryId2nodeCategoryMapMap = new HashMap<>();
        for (Map<String, Object> ruleEngineNodeCategoryMap : ruleEngineNodeCategoryMapList) {
            String nodeCategoryId = MapUtils.getString(ruleEngineNodeCategoryMap, "id");
            nodeCategoryId2nodeCategoryMapMap.put(nodeCategoryId, ruleEngineNodeCategoryMap);
        }
        RecordSet ruleEngineNodeTypeRs = rs.getMeta().get("iiot_ruleengine_node_type");
        List<Map<String, Object>> ruleEngineNodeTypeMapList = ruleEngineNodeTypeRs.search(
                new Filter(), Collections.singletonList("*"), 0, 0, "");
        Map<String, Map<String, Object>> nodeTypeId2nodeTypeMapMap = new HashMap<>();
        for (Map<String, Object> ruleEngineNodeTypeMap : ruleEngineNodeTypeMapList) {
            String nodeTypeId = MapUtils.getString(ruleEngineNodeTypeMap, "id");
            String nodeCategoryId = MapUtils.getString(ruleEngineNodeTypeMap, "category_id");
            // A type whose category_id is unknown gets a null category.
            ruleEngineNodeTypeMap.put("category", nodeCategoryId2nodeCategoryMapMap.get(nodeCategoryId));
            nodeTypeId2nodeTypeMapMap.put(nodeTypeId, ruleEngineNodeTypeMap);
        }
        for (Map<String, Object> ruleEngineVersionNodeMap : ruleEngineVersionNodeMapList) {
            String nodeTyeId = MapUtils.getString(ruleEngineVersionNodeMap, "type_id");
            // An unknown type_id stores null under "type".
            ruleEngineVersionNodeMap.put("type", nodeTypeId2nodeTypeMapMap.get(nodeTyeId));
        }
        Map<String, Map<String, Object>> nodeId2nodeMapMap = new HashMap<>();
        for (Map<String, Object> ruleEngineVersionNodeMap : ruleEngineVersionNodeMapList) {
            String nodeId = MapUtils.getString(ruleEngineVersionNodeMap, "id");
            // Keyed by "id", while creation looks nodes up by "node_id"; both must hold the same
            // value for a node to be found.
            nodeId2nodeMapMap.put(nodeId, ruleEngineVersionNodeMap);
        }
        for (Map.Entry<String, Map<String, Object>> entry : nodeId2nodeMapMap.entrySet()) {
            Map<String, Object> ruleEngineNodeMap = entry.getValue();
            @SuppressWarnings("unchecked")
            Object wiresObj = MapUtils.getObject(ruleEngineNodeMap, "wires");
            // Nodes without wires keep no "wires" entry and link to nothing.
            if (wiresObj == null) {
                continue;
            }
            List<List<String>> wireNodeIdsList = new ArrayList<>();
            // Wires may come as a JSON string such as [["a","b"],["c"]], one inner list per
            // output, or as a list already parsed.
            if (wiresObj instanceof String) {
                Type type = new TypeToken<List<List<String>>>() {
                }.getType();
                wireNodeIdsList = RuleEngineConstant.GSON.fromJson(wiresObj.toString(), type);
            } else if (wiresObj instanceof List) {
                wireNodeIdsList = (List<List<String>>) wiresObj;
            }
            if (CollectionUtils.isEmpty(wireNodeIdsList)) {
                continue;
            }
            List<List<Map<String, Object>>> wireNodesList = new ArrayList<>();
            for (List<String> wireNodeIds : wireNodeIdsList) {
                List<Map<String, Object>> wireNodes = new ArrayList<>();
                for (String wireNodeId : wireNodeIds) {
                    // A wire id with no matching node adds null to that output.
                    wireNodes.add(nodeId2nodeMapMap.get(wireNodeId));
                }
                wireNodesList.add(wireNodes);
            }
            // Replaces the id lists with the node maps themselves, so a second pass over the same
            // maps would see maps, not strings.
            ruleEngineNodeMap.put("wires", wireNodesList);
        }
        List<AbsNode> nodes = new ArrayList<>();
        INodeFactory nodeFactory = new NodeFactory();
        for (String nodeId : nodeIds) {
            nodes.add(nodeFactory.create(nodeId2nodeMapMap.get(nodeId)));
        }
        // Linking runs only after every node exists, because a wire may point to a node created
        // later in the list.
        for (int i = 0; i < nodeIds.size(); i++) {
            String nodeId = nodeIds.get(i);
            AbsNode node = nodes.get(i);
            node.setWiresByFlowNodes(nodeId2nodeMapMap.get(nodeId), nodes);
        }
        Flow flow = new Flow(id, name, description, version, currentVersionId, isActive, tenantId, EnumFlowStatus.FLOW_PENDING, failAttemptCnt, failAttemptInterval, finalFailExecuteStrategy);
        flow.setNodes(nodes);
        return flow;
    }

    /**
     * Keeps the first 10240 characters, then doubles single quotes, so the result can be longer
     * than 10240. A null msg throws.
     */
    public static String substr(String msg) {
        int endIndex = Math.min(msg.length(), RuleEngineConstant.MAX_EXECUTE_LOG_CONTEXT_LENGTH);
        return escape(msg.substring(0, endIndex));
    }

    public static String escape(String input) {
        if (input == null) {
            return null;
        }
        // Doubles single quotes, e.g. it's becomes it''s, as used in SQL string literals.
        return input.replace("'", "''");
    }

}
