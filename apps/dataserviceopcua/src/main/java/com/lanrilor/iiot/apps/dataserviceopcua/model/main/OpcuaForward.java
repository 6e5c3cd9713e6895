package com.lanrilor.iiot.apps.dataserviceopcua.model.main;

import com.lanrilor.iiot.apps.dataserviceopcua.common.CommonUtils;
import com.lanrilor.iiot.apps.dataserviceopcua.common.DataServiceOpcuaConstant;
import com.lanrilor.iiot.apps.dataserviceopcua.common.opcua.client.OpcuaClientUtil;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.DataType;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;
import com.lanrilor.snest.sdk.annotation.meta.Property;
import com.lanrilor.snest.sdk.annotation.orm.Option;
import com.lanrilor.snest.sdk.annotation.orm.Selection;
import com.lanrilor.snest.sdk.annotation.validate.Validate;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Model(name = "iiot_forward_opcua", parent = "iiot_factory_scope", type = Model.ModelType.Buss, isAutoLog = Bool.True, displayName = "OPCUA转发协议")
public class OpcuaForward extends BaseModel<OpcuaForward> {
    @Property(displayName = "协议名称", dataType = DataType.STRING, length = 128, displayForModel = true)
    @Validate.Pattern(regexp = "^[\\u4e00-\\u9fa5\\w]+$")
    @Validate.Unique
    private String name;
    @Property(displayName = "标签", dataType = DataType.STRING, length = 2560)
    private String label;
    @Property(displayName = "描述", dataType = DataType.STRING, length = 500)
    private String desc;
    @Property(displayName = "是否缓存")
    private Boolean is_cache;
    @Property(displayName = "缓存时间（分钟）", dataType = DataType.INTEGER, defaultValue = "10")
    @Validate.Min(1)
    @Validate.Max(60)
    private Long cache_time;
    @Property(displayName = "启用状态", defaultValue = "1")
    @Selection(values = {
            @Option(label = "启用", value = "1"),
            @Option(label = "停用", value = "0")
    })
    private String is_enable;
    @Property(displayName = "协议类型key", dataType = DataType.STRING, store = false, defaultValue = "opcua")
    private String type_key;
    @Property(displayName = "协议类型名称", dataType = DataType.STRING, store = false, defaultValue = "OPCUA")
    private String type_value;
    @Property(displayName = "账号", dataType = DataType.STRING, defaultValue = "SieIIOTAdmin")
    private String account;
    @Property(displayName = "密码", dataType = DataType.STRING, defaultValue = "SysAdmin", password = true)
    private String password;
    @Property(displayName = "端口号", dataType = DataType.INTEGER)
    @Validate.Min(30000)
    @Validate.Max(32767)
    private Integer port;
    @Property(displayName = "最大客户端数", dataType = DataType.INTEGER, defaultValue = "100")
    @Validate.Min(1)
    @Validate.Max(300)
    @Validate.NotBlank
    private Integer max_client_count;
    @Property(displayName = "是否已建立连接", computeMethod = "computeConnected", store = false)
    private Boolean is_connected;

    /**
     * The logger is registered under OpcuaForwardConfig, so this class's log lines appear under
     * that name.
     */
    private static final Logger logger = LoggerFactory.getLogger(OpcuaForwardConfig.class);

    public Object computeConnected(RecordSet rs, String propertyName) {
        return rs.getMeta().get("iiot_forward_opcua_server").call("containsServer", rs.getId());
    }

    /**
     * Rejects the whole batch before anything is stored if any entry's port already belongs to
     * another protocol. Each entry is checked only against stored rows, so two entries in the same
     * batch with the same port both pass. The port may be given as a number or as a String.
     */
    public RecordSet create(RecordSet rs, List<Map<String, Object>> valuesList) {
        // 创建前，判断端口是否已被使用
        for (Map<String, Object> valueMap : valuesList) {
            String portCheck = MapUtils.getString(valueMap, "port");
            // Only one row is needed to prove the port is taken, so the search limit is 1.
            List<Map<String, Object>> mapList = rs.search(Filter.equal("port", portCheck), Collections.singletonList("name"), 1, 0, "");
            if (CollectionUtils.isNotEmpty(mapList)) {
                String checkName = (String) mapList.get(0).get("name");
                throw new AppException("端口【%s】已被协议【%s】使用，请重新输入", portCheck, checkName);
            }
        }
        return (RecordSet) rs.callSuper(OpcuaForward.class, "create", valuesList);
    }

    @MethodService(description = "批量连通性测试")
    public Map<String, Boolean> getConnectedStatus(RecordSet rs) {
        Map<String, Boolean> result = new LinkedHashMap<>();
        for (RecordSet r : rs) {
            // Each record is tested one at a time. An exception from a single record aborts the
            // whole batch. The LinkedHashMap keeps results in iteration order.
            boolean canConnect = tryConnect(r);
            result.put(r.getId(), canConnect);
        }
        return result;
    }

    @MethodService(description = "连接测试")
    public boolean tryConnect(RecordSet rs) {
        // A null or empty set throws, and so does an id with no stored row. The server IP comes
        // from system configuration, not from the protocol record.
        if (!Objects.isNull(rs) && rs.any()) {
            List<Map<String, Object>> readMapList = rs.read(Arrays.asList("account", "password", "port"));
            if (CollectionUtils.isEmpty(readMapList)) {
                throw new AppException(String.format("为找到ID为【%s】的OPCUA协议信息", rs.getId()));
            }
            Map<String, Object> forwardMap = readMapList.get(0);
            Integer port = (Integer) forwardMap.get("port");
            String account = (String) forwardMap.get("account");
            String password = (String) forwardMap.get("password");
            // 获取 IP
            RecordSet configs = rs.getMeta().get("iiot_system_configuration");
            String ip = (String) configs.call("getByKey", "server.ip");
            return OpcuaClientUtil.testConnect(ip, port.toString(), null, account, password, null, null);
        }
        throw new AppException("请选择需要测试的协议信息");
    }

    @MethodService(description = "启用")
    public boolean startUsing(RecordSet rs) {
        // Accepts exactly one record. A null or multi-record set throws instead of returning
        // false; only an id that no longer matches anything returns false.
        if (!Objects.isNull(rs) && rs.size() == 1) {
            // 创建 OPCUA 服务
            List<Map<String, Object>> forwardList = rs.search(Filter.equal("id", rs.getId()), Collections.singletonList("*"), 1000, 0, "");
            if (CollectionUtils.isEmpty(forwardList)) {
                return false;
            }
            RecordSet opcuaServerRs = rs.getMeta().get("iiot_forward_opcua_server");
            for (Map<String, Object> forward : forwardList) {
                String id = MapUtils.getString(forward, "id");
                Integer port = MapUtils.getInteger(forward, "port");
                String account = MapUtils.getString(forward, "account");
                String password = MapUtils.getString(forward, "password");
                Integer maxClientCount = MapUtils.getInteger(forward, "max_client_count");
                // The server is started before is_enable is saved. If the update below fails, the
                // server is still running.
                opcuaServerRs.call("startServer", id, port, account, password, maxClientCount);
                logger.info("OPCUA转发服务-->启动OPCUA服务，id: {}, 端口: {}, 账号: {}, 最大客户端数量: {}",
                        id, port, account, maxClientCount);
            }
            // 更新为启用状态
            rs.callSuper(OpcuaForward.class, "update", new HashMap<String, Object>() {{
                put("is_enable", "1");
            }});
            // 刷新缓存
            rs.getMeta().commit();
            rs.getMeta().flush();

            // 处理配置
            RecordSet forwardConfigRs = rs.getMeta().get("iiot_forwardconfig_opcua");
            Filter configFilter = Filter.AND(
                    Filter.equal("is_enable", "1"),
                    Filter.equal("event_mode", "working_data"),
                    Filter.equal("forward_info", rs.getId())
            );

            // 初始化 订阅
            List<Map<String, Object>> configMapList = forwardConfigRs.search(configFilter, Collections.singletonList("*"), 1000, 0, "");
            if (CollectionUtils.isNotEmpty(configMapList)) {
                // 初始化缓存对应的 订阅
                forwardConfigRs.call("initForwardConfig", configFilter);

                // 初始化转发协议
                for (Map<String, Object> configMap : configMapList) {
                    forwardConfigRs.call("initOpcuaNodesAndWsSubscribe", Filter.equal("id", rs.getId()), Filter.equal("id", configMap.get("id")), configMap.get("event_mode"));
                }
            }

            // 初始化 OPCUA 服务节点
            Filter forwardFilter = Filter.equal("is_enable", "1");
            initOpcuaServerNodes(rs, forwardFilter, configFilter);

            return true;
        } else {
            throw new AppException("rs期望单一记录");
        }
    }

    @MethodService(description = "停用")
    public boolean stopUsing(RecordSet rs) {
        // 更新为停用状态
        rs.callSuper(OpcuaForward.class, "update", new HashMap<String, Object>() {{
            put("is_enable", "0");
        }});
        // 刷新缓存
        rs.getMeta().commit();
        rs.getMeta().flush();
        // 停止 OPCUA 服务
        rs.getMeta().get("iiot_forward_opcua_server").call("stopServer", rs.getId());


        // 删除缓存
        RecordSet cacheRs = rs.getMeta().get("iiot_forwardconfig_opcua_cache");
        List<Map<String, Object>> mapList = cacheRs.search(Filter.equal("forward_id", rs.getId()), Collections.singletonList("id"), 1, 0, "");
        if (CollectionUtils.isNotEmpty(mapList)) {
            String cacheId = (String) mapList.get(0).get("id");
            cacheRs.browse(cacheId).delete();
        }

        return true;
    }

    /**
     * Runs the label checks, saves, restarts the OPCUA server, and then re-adds nodes for the
     * enabled working_data and alarm configs of this protocol. If the protocol is disabled,
     * forwardFilter matches nothing and no nodes are added.
     */
    public RecordSet update(RecordSet rs, Map<String, Object> values) {
        if (MapUtils.isEmpty(values)) {
            throw new AppException("values不能为空");
        }
        // 更新前判断标签数量和长度
        if (values.containsKey("label")) {
            String label_str = (String) values.get("label");
            // 非空判断
            if (StringUtils.isNotBlank(label_str)) {
                // 标签数量判断
                String[] label_splits = label_str.split(",");
                if (label_splits.length > 20) {
                    throw new AppException("标签数量不能大于20");
                }
                // 标签长度判断
                for (String label_split : label_splits) {
                    // getBytes() uses the platform default charset, so the 128-byte limit depends
                    // on it. Under UTF-8 a CJK character takes 3 bytes, so 42 such characters (126
                    // bytes) pass and 43 do not.
                    if (label_split.getBytes().length > 128) {
                        throw new AppException("每个标签长度不能大于128字节");
                    }
                }
            }
        }

        // The super update runs first, and flush and commit follow, so the server restart and node
        // rebuild below work from the saved state.
        RecordSet updateResult = (RecordSet) rs.callSuper(OpcuaForward.class, "update", values);
        // 刷新缓存
        rs.getMeta().flush();
        rs.getMeta().commit();

        RecordSet opcuaServerRs = rs.getMeta().get("iiot_forward_opcua_server");
        RecordSet configRs = rs.getMeta().get("iiot_forwardconfig_opcua");

        // 更新 OPCUA 服务信息
        String forwardId = rs.getId();
        // The running server is always stopped, and restarted only when the protocol is enabled,
        // with the values of the stored row. A port given as a String such as "30100" is parsed to
        // 30100, and a non-numeric string throws NumberFormatException.
        opcuaServerRs.call("stopServer", forwardId);
        Map<String, Object> stored = rs.read(Arrays.asList("account", "password", "port", "max_client_count", "is_enable")).get(0);
        Integer port;
        if (stored.get("port") instanceof String) {
            port = Integer.valueOf((String) stored.get("port"));
        } else {
            port = (Integer) stored.get("port");
        }

        String account = (String) stored.get("account");
        String password = (String) stored.get("password");
        Integer maxClientCount = MapUtils.getInteger(stored, "max_client_count");
        if ("1".equals(MapUtils.getString(stored, "is_enable"))) {
            opcuaServerRs.call("startServer", forwardId, port, account, password, maxClientCount);
        }

        Filter forwardFilter = Filter.AND(
                Filter.equal("is_enable", "1"),
                Filter.equal("id", updateResult.getId()));
        // 处理 working_data
        Filter configFilter = Filter.AND(
                Filter.equal("is_enable", "1"),
                Filter.equal("forward_info", updateResult.getId())
        );
        // The result of and() is not assigned here; the event_mode condition counts only if
        // Filter.and changes configFilter in place.
        configFilter.and(Filter.equal("event_mode", "working_data"));
        Map<String, Map<String, Set<String>>> forwardId2EntityProperty = (Map<String, Map<String, Set<String>>>) configRs.call("getForwardId2EntityProperty", forwardFilter, configFilter);
        if (MapUtils.isNotEmpty(forwardId2EntityProperty)) {
            configRs.call("addNodesByEntityProperty", forwardId2EntityProperty);
        }

        // 处理 alarm
        String alarmMode = "alarm";
        Filter forwardConfigAlarmFilter = Filter.AND(
                Filter.equal("is_enable", "1"),
                Filter.equal("forward_info", updateResult.getId()),
                Filter.equal("event_mode", alarmMode));
        Map<String, Set<String>> forwardId2EntityIdsAlarm = (Map<String, Set<String>>) configRs.call("getForwardId2EntityIds", forwardFilter, forwardConfigAlarmFilter);
        if (MapUtils.isNotEmpty(forwardId2EntityIdsAlarm)) {
            configRs.call("addNodesByEventMode", forwardId2EntityIdsAlarm, alarmMode);
        }

        return updateResult;
    }

    /**
     * Refuses the whole delete if any protocol in the set is still referenced by a forward config.
     * The check happens before anything is removed.
     */
    public boolean delete(RecordSet rs) {
        for (RecordSet r : rs) {
            // 先要判断 是否有 配置 引用当前协议
            long count = rs.getMeta().get("iiot_forwardconfig_opcua").count(Filter.equal("forward_info", r.getId()));
            if (count > 0) {
                throw new AppException(r.getStr("name") + "被转发配置引用，不能删除");
            }
        }
        boolean result = (boolean) rs.callSuper(OpcuaForward.class, "delete");
        // 刷新缓存
        rs.getMeta().flush();
        rs.getMeta().commit();

        // 关闭 OPCUA 服务
        RecordSet opcuaServerRs = rs.getMeta().get("iiot_forward_opcua_server");
        // Servers are stopped only after the rows are committed. A failed stop is logged and
        // skipped so that the other protocols still get stopped.
        for (RecordSet r : rs) {
            try {
                opcuaServerRs.call("stopServer", r.getId());
            } catch (Exception e) {
                logger.error("OPCUA服务停止失败,协议ID:{},信息：{}", r.getId(), e);
            }

        }
        return result;
    }

    public void initOpcuaServer(RecordSet rs, Filter forwardFilter) {
        // At most 1000 protocols are started. A failure on one is logged, and the loop continues
        // with the others.
        List<Map<String, Object>> forwardList = rs.search(forwardFilter, Collections.singletonList("*"), 1000, 0, "");
        if (CollectionUtils.isEmpty(forwardList)) {
            return;
        }
        RecordSet opcuaServerRs = rs.getMeta().get("iiot_forward_opcua_server");
        for (Map<String, Object> forward : forwardList) {
            String id = MapUtils.getString(forward, "id");
            Integer port = MapUtils.getInteger(forward, "port");
            String account = MapUtils.getString(forward, "account");
            String password = MapUtils.getString(forward, "password");
            Integer maxClientCount = MapUtils.getInteger(forward, "max_client_count");
            try {
                opcuaServerRs.call("startServer", id, port, account, password, maxClientCount);
                logger.info("OPCUA转发服务-->启动OPCUA服务，id: {}, 端口: {}, 账号: {}, 最大客户端数量: {}",
                        id, port, account, maxClientCount);
            } catch (Exception e) {
                logger.error("OPCUA转发服务-->启动转发协议【{}】相应的OPCUA服务失败", id, e);
            }
        }

    }

    /**
     * Builds a map keyed "entityId.customPropertyId" to data_type for each protocol and adds those
     * nodes. For entity "e1" and property "p7" the key is "e1.p7". Each entity's properties are
     * capped at 100000 rows. Any exception is logged and swallowed, so the caller still reports
     * success.
     */
    private void initOpcuaServerNodes(RecordSet rs, Filter forwardFilter, Filter configFilter) {
        try {
            RecordSet forwardConfigRs = rs.getMeta().get("iiot_forwardconfig_opcua");
            RecordSet opcuaServerRs = rs.getMeta().get("iiot_forward_opcua_server");
            RecordSet propertyRs = rs.getMeta().get("iiot_thing_property");
            // key 协议id, value 是 Entity IDs
            Map<String, Set<String>> forward2EntityIds = (Map<String, Set<String>>) forwardConfigRs.call("getForwardId2EntityIds", forwardFilter, configFilter);
            if (MapUtils.isEmpty(forward2EntityIds)) {
                return;
            }
            for (Map.Entry<String, Set<String>> entry : forward2EntityIds.entrySet()) {
                // A new map is made for each protocol so that one protocol's nodes never leak into
                // another's.
                Map<String, String> keyMap = new HashMap<>();
                String forwardId = entry.getKey();
                Set<String> entityIds = entry.getValue();
                for (String entityId : entityIds) {
                    List<Map<String, Object>> properties = (List<Map<String, Object>>) propertyRs.call("search", Filter.equal("entity_id", entityId), Arrays.asList("custom_property_id", "data_type"), 100000, 0, "");
                    if (CollectionUtils.isEmpty(properties)) {
                        continue;
                    }
                    for (Map<String, Object> propertyMap : properties) {
                        String customPropertyId = (String) propertyMap.get("custom_property_id");
                        String dataType = (String) propertyMap.get("data_type");
                        keyMap.put(String.format("%s.%s", entityId, customPropertyId), dataType);
                    }
                }
                opcuaServerRs.call("addNodes", forwardId, keyMap);
            }
        } catch (Exception e) {
            logger.error("initOpcuaServerNodes初始化失败：", e);
        }
    }

    @MethodService
    public String getHostName() throws UnknownHostException {
        return InetAddress.getLocalHost().getHostName();
    }


    @MethodService(description = "自检服务")
    public Map<String, Object> selfChecking(RecordSet rs) {
        // Requires exactly one record. A disabled protocol gives no entry, so entityIds is null
        // and is passed on as null.
        if (!Objects.isNull(rs) && rs.size() == 1) {
            String forwardId = rs.getId();
            Map<String, Object> result = new HashMap<>();
            // 是否启动OPCUA服务
            boolean existsServer = (boolean) rs.getMeta().get("iiot_forward_opcua_server").call("containsServer", forwardId);
            result.put("OPCUA服务是否启动", existsServer);
            // 获取配置包含的实体ID
            Filter forwardFilter = Filter.AND(
                    Filter.equal("is_enable", "1"),
                    Filter.equal("id", forwardId));
            Filter configFilter = Filter.equal("is_enable", "1");
            // key 协议id, value 是 Entity IDs
            Map<String, Set<String>> forwardId2EntityIds = (Map<String, Set<String>>) rs.getMeta().get("iiot_forwardconfig_opcua").call("getForwardId2EntityIds", forwardFilter, configFilter);
            Set<String> entityIds = forwardId2EntityIds.get(forwardId);
            result.put("转发协议下的实体ID列表", entityIds);
            // websocket连接地址
            RecordSet iiotThingEntity = rs.getMeta().get("iiot_thing_entity");
            CommonUtils.setToken(iiotThingEntity);
            Map<String, Set<String>> ip2EntityIds = (Map<String, Set<String>>) iiotThingEntity.call("getIpAddressByIds", entityIds, "websocket");
            result.put("websocket地址对应的订阅实体信息", ip2EntityIds);
            // WebSocket-Client 连接情况
            Set<String> ips = ip2EntityIds.keySet();
            RecordSet netManager = rs.getMeta().get("net_manager");
            String appName = DataServiceOpcuaConstant.CURRENT_APP_NAME;
            Map<String, Boolean> ipConnect = new HashMap<>();
            // An IP counts as connected only when a non-empty client session exists for this app, under the client id
            // the clients are started with: the app name and the address with its ws:// scheme (getAllWebsocketAddress).
            for (String ip : ips) {
                RecordSet wsSession = (RecordSet) netManager.call("findClientSession", "netty_channel", appName, appName + "_" + (ip.contains("://") ? ip : "ws://" + ip));
                boolean connect = true;
                if (Objects.isNull(wsSession) || !wsSession.any()) {
                    connect = false;
                }
                ipConnect.put(ip, connect);
            }
            result.put("websocket客户端连接情况", ipConnect);


            return result;
        } else {
            throw new AppException("rs期望单一记录");
        }
    }

}
