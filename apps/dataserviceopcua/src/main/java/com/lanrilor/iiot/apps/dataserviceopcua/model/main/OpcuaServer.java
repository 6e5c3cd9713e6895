/*
 * Runs one embedded OPC UA server per business id and lets callers add, delete and write nodes on
 * it. startServer builds a server with a session limit, a username/anonymous identity validator
 * and unsecured TCP endpoints. It starts an OpcNamespace and then the server, and only then
 * records both under the id in two shared static maps. addNodes, deleteNodes and writeData look
 * the id up in those maps and return false or do nothing for ids never started. stopServer shuts
 * both down and removes them, so the id can be started again.
 */
package com.lanrilor.iiot.apps.dataserviceopcua.model.main;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.dataserviceopcua.common.opcua.server.OpcNamespace;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.milo.opcua.sdk.server.OpcUaServer;
import org.eclipse.milo.opcua.sdk.server.api.config.OpcUaServerConfig;
import org.eclipse.milo.opcua.sdk.server.api.config.OpcUaServerConfigLimits;
import org.eclipse.milo.opcua.sdk.server.api.services.AttributeServices;
import org.eclipse.milo.opcua.sdk.server.identity.UsernameIdentityValidator;
import org.eclipse.milo.opcua.sdk.server.util.HostnameUtil;
import org.eclipse.milo.opcua.stack.core.AttributeId;
import org.eclipse.milo.opcua.stack.core.security.SecurityPolicy;
import org.eclipse.milo.opcua.stack.core.transport.TransportProfile;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned;
import org.eclipse.milo.opcua.stack.core.types.enumerated.MessageSecurityMode;
import org.eclipse.milo.opcua.stack.core.types.enumerated.UserTokenType;
import org.eclipse.milo.opcua.stack.core.types.structured.UserTokenPolicy;
import org.eclipse.milo.opcua.stack.core.types.structured.WriteValue;
import org.eclipse.milo.opcua.stack.server.EndpointConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Model(name = "iiot_forward_opcua_server", isAutoLog = Bool.True, displayName = "OPCUA服务端", type = Model.ModelType.Data)
public class OpcuaServer extends BaseModel {

    private static final Logger logger = LoggerFactory.getLogger(OpcuaServer.class);

    /**
     * Running servers keyed by business id. The map is static so every instance of this model sees
     * the same servers, and it is concurrent so calls on different threads can put, read and
     * remove entries.
     */
    private static final Map<String, OpcUaServer> serverMap = new ConcurrentHashMap<>();
    /**
     * Namespace of each server under the same id. startServer and stopServer change it together
     * with serverMap, and addNodes can also fill in a missing entry.
     */
    private static final Map<String, OpcNamespace> namespaceMap = new ConcurrentHashMap<>();

    /**
     * 启动一个opcua服务
     */
    public boolean startServer(String id, Integer port, String account, String password, Integer maxSessionCount) {
        // A null limit falls back to 100 concurrent sessions.
        if (Objects.isNull(maxSessionCount)) {
            maxSessionCount = 100;
        }
        // Copied into an effectively final local so the anonymous limits class below can capture
        // it.
        Integer finalMaxSessionCount = maxSessionCount;
        // Only the session count is overridden; every other limit keeps the library's default.
        OpcUaServerConfigLimits limits = new OpcUaServerConfigLimits() {
            @Override
            public UInteger getMaxSessionCount() {
                return Unsigned.uint(finalMaxSessionCount);
            }
        };
        // If either credential is blank, anonymous logins are accepted. Otherwise only username
        // tokens matching both given values pass.
        boolean anonymous = false;
        if (StringUtils.isBlank(account) || StringUtils.isBlank(password)) {
            anonymous = true;
        }
        // Username challenges pass only on an exact, case-sensitive match of both user name and
        // password against the arguments of this call.
        UsernameIdentityValidator identityValidator = new UsernameIdentityValidator(anonymous, authChallenge -> {
            String authUser = authChallenge.getUsername();
            String authPwd = authChallenge.getPassword();

            return authUser.equals(account) && authPwd.equals(password);
        });
        // The port is passed to every endpoint, so all of them share one listening port.
        Set<EndpointConfiguration> endpointConfigurations = createEndpointConfigurations(port);

        // 构建OPCUA服务配置
        OpcUaServerConfig serverConfig = OpcUaServerConfig.builder()
                .setApplicationName(LocalizedText.english("Server Application"))
                .setApplicationUri("urn:eclipse:milo:examples:server")
                .setProductUri("urn:eclipse:milo:examples:server")
                .setEndpoints(endpointConfigurations)
                .setIdentityValidator(identityValidator)
                .setLimits(limits)
                .build();
        // 开启OPCUA服务
        try {
            // The namespace starts before the server so its nodes are in place when clients
            // connect. get() blocks until startup finishes, so a startup failure surfaces as an
            // exception caught below.
            OpcUaServer server = new OpcUaServer(serverConfig);
            OpcNamespace namespace = new OpcNamespace(server);
            namespace.startup();

            //启动服务
            server.startup().get();
            // The maps are filled only after a successful startup, so a failed start leaves no
            // entry for the id and containsServer stays false.
            namespaceMap.put(id, namespace);
            serverMap.put(id, server);
            logger.info("opcua转发服务-->OpcuaServer启动成功，forwardId: {}, port: {}, account: {}", id, port, account);
            return true;
        } catch (Exception e) {
            // Any exception, including one from startup().get(), is logged and reported as false
            // instead of being thrown.
            logger.error("opcua转发服务-->OpcuaServer启动失败, forwardId: {}, port: {}, account: {}", id, port, account, e);
            return false;
        }
    }

    /**
     * 停止opcua server
     */
    public boolean stopServer(String id) {
        // Unknown ids return false without touching either map.
        if (!serverMap.containsKey(id)) {
            return false;
        }

        // The namespace is shut down before the server, the reverse of startup order. Both entries
        // are removed afterwards so the id can be reused.
        OpcNamespace namespace = namespaceMap.get(id);
        OpcUaServer opcUaServer = serverMap.get(id);
        namespace.shutdown();
        opcUaServer.shutdown();
        namespaceMap.remove(id);
        serverMap.remove(id);

        return true;
    }

    /**
     * 添加节点信息
     */
    public boolean addNodes(String id, Map<String, String> keyMap) {
        // A null or empty map is rejected before the server lookup.
        if (MapUtils.isEmpty(keyMap)) {
            logger.warn("opcua转发服务-->OpcuaServer添加节点，keyMap不能为空");
            return false;
        }
        if (!serverMap.containsKey(id)) {
            logger.warn("opcua转发服务-->OpcuaServer添加节点，未找到业务ID【{}】所属的OPCUA服务", id);
            return false;
        }

        try {
            OpcUaServer opcUaServer = serverMap.get(id);
            OpcNamespace namespace;
            // A running server without a registered namespace gets one created, started and
            // recorded here, so later calls reuse it.
            if (!namespaceMap.containsKey(id)) {
                namespace = new OpcNamespace(opcUaServer);
                namespace.startup();
                namespaceMap.put(id, namespace);
            } else {
                namespace = namespaceMap.get(id);
            }

            if (MapUtils.isNotEmpty(keyMap)) {
                namespace.addNodes(keyMap);
                logger.info("opcua转发服务-->OpcuaServer添加节点成功，forwardId: {}, keyMap: {}", id, keyMap);
            }
        } catch (Exception e) {
            // Failures in namespace creation or node insertion both give false. A namespace
            // created just before the failure stays registered.
            logger.error("opcua转发服务-->OpcuaServer添加节点失败，forwardId: {}, keyMap: {}", id, keyMap, e);
            return false;
        }

        return true;
    }

    /**
     * 删除点位信息
     */
    public boolean deleteNodes(String id, List<String> keys) {
        // Rejects a null or empty key list first, then an unknown server id.
        if (CollectionUtils.isEmpty(keys)) {
            logger.warn("opcua转发服务-->OpcuaServer删除节点，keys不能为空");
            return false;
        }
        if (!serverMap.containsKey(id)) {
            logger.warn("opcua转发服务-->OpcuaServer删除节点，未找到业务ID【{}】所属的OPCUA服务", id);
            return false;
        }

        try {
            // A server with no namespace entry has nothing to delete, so the result is false.
            OpcNamespace namespace = namespaceMap.get(id);
            if (Objects.isNull(namespace)) {
                return false;
            }

            namespace.deleteNodes(keys);
            return true;
        } catch (Exception e) {
            logger.error("opcua转发服务-->OpcuaServer删除节点失败，keys: {}", keys, e);
            return false;
        }
    }

    /**
     * 是否包含该key
     */
    public boolean containsServer(String id) {
        // True only after startServer succeeded and before stopServer removed the id.
        return serverMap.containsKey(id);
    }

    private Set<EndpointConfiguration> createEndpointConfigurations(Integer port) {
        Set<EndpointConfiguration> endpointConfigurations = new LinkedHashSet<>();

        List<String> bindAddresses = new ArrayList<>();
        bindAddresses.add("0.0.0.0");

        Set<String> hostnames = new LinkedHashSet<>();
        hostnames.add(HostnameUtil.getHostname());
        hostnames.addAll(HostnameUtil.getHostnames("0.0.0.0"));

        for (String bindAddress : bindAddresses) {
            for (String hostname : hostnames) {
                // Every endpoint offers both anonymous and username token policies. Whether an
                // anonymous login succeeds is decided by the identity validator, not here.
                EndpointConfiguration.Builder builder = EndpointConfiguration.newBuilder()
                        .setBindAddress(bindAddress)
                        .setHostname(hostname)
                        .addTokenPolicies(
                                OpcUaServerConfig.USER_TOKEN_POLICY_ANONYMOUS,
                                new UserTokenPolicy("username", UserTokenType.UserName, null, null, null));

                // copy() keeps the shared builder unchanged, so the discovery variant below starts
                // from the same base.
                EndpointConfiguration.Builder noSecurityBuilder = builder.copy()
                        .setSecurityPolicy(SecurityPolicy.None)
                        .setSecurityMode(MessageSecurityMode.None);

                endpointConfigurations.add(buildTcpEndpoint(noSecurityBuilder, port));

                // Discovery endpoint without security under the "/milo/discovery" path
                EndpointConfiguration.Builder discoveryBuilder = builder.copy()
                        .setPath("/milo/discovery")
                        .setSecurityPolicy(SecurityPolicy.None)
                        .setSecurityMode(MessageSecurityMode.None);

                endpointConfigurations.add(buildTcpEndpoint(discoveryBuilder, port));
            }
        }

        return endpointConfigurations;
    }

    /**
     * Copies the builder again so the caller's instance is not mutated, then fixes the transport
     * to binary over TCP and sets the port.
     */
    private static EndpointConfiguration buildTcpEndpoint(EndpointConfiguration.Builder base, Integer port) {
        return base.copy()
                .setTransportProfile(TransportProfile.TCP_UASC_UABINARY)
                .setBindPort(port)
                .build();
    }

    /**
     * Pairs keys and values by position: keys.get(i) receives values.get(i). An unknown id or an
     * empty list returns silently. If values is shorter than keys, the index error is caught and
     * only logged; extra values are ignored.
     */
    public void writeData(String id,List<String> keys, List<Object> values) {

        if (!serverMap.containsKey(id)) {
            return;
        }

        OpcUaServer server = serverMap.get(id);
        if (CollectionUtils.isEmpty(keys) || CollectionUtils.isEmpty(values)) {
            return;
        }
        try {

            List<WriteValue> writeValues = new ArrayList<>();
            for (int i = 0; i < keys.size(); i++) {
                String key = keys.get(i);
                // 节点ID：命名空间索引2 + key
                NodeId nodeId = new NodeId(2, key);

                Object objValue = values.get(i);

                // 创建 Variant 对象
                Variant value = new Variant(objValue);
                DataValue dataValue = new DataValue(value);

                // A null index range writes the whole Value attribute, not a slice of an array.
                WriteValue writeValue = new WriteValue(nodeId, AttributeId.Value.uid(), null, dataValue);
                writeValues.add(writeValue);
            }
            // The write context has no client session, so values are pushed straight into the
            // namespace as a server-side write.
            AttributeServices.WriteContext writeContext = new AttributeServices.WriteContext(server, null);
            if (!MapUtils.isEmpty(namespaceMap)) {
                namespaceMap.get(id).write(writeContext, writeValues);
                logger.info("opcua转发服务-->writeData成功：keys:{}, values:{}", JSON.toJSONString(keys), JSON.toJSONString(values));
            } else {
                logger.error("opcua转发服务-->namespaceMap为空，请检查服务初始化Node是否正常");
            }
        } catch (Exception e) {
            // Errors are logged with both lists as JSON and never reach the caller.
            logger.error("opcua转发服务-->writeData失败：keys:{}, values:{}", JSON.toJSONString(keys), JSON.toJSONString(values), e);
        }

    }


}
