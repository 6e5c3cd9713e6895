/*
 * Runs one Eclipse Milo OPC UA server per business ID and keeps it, with that ID's node namespace,
 * in static maps that every instance of this model shares. Call startServer first: addNodes,
 * deleteNodes and writeData do nothing for an ID that has no running server. The first successful
 * addNodes call for an ID creates its namespace and starts it once the first nodes are added.
 * writeData turns paired key and value lists into Value-attribute writes in namespace index 2 and
 * passes them to that namespace. stopServer blocks until shutdown and then forgets both the server
 * and its namespace.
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
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;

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

@Model(name = "iiot_forward_opcua_server", displayName = "OPCUA服务端", type = Model.ModelType.Data, isAutoLog = Bool.True)
public class OpcuaServer extends BaseModel {


    private static final Logger logger = LoggerFactory.getLogger(OpcuaServer.class);
    /**
     * 使用Map保存多业务，key为业务ID，value为OPCUA服务端
     */
    private static final Map<String, OpcUaServer> serverMap = new ConcurrentHashMap<>();
    /**
     * key为业务ID，value为Node集合
     */
    private static final Map<String, OpcNamespace> namespaceMap = new ConcurrentHashMap<>();

    /**
     * @description:开启某个业务的OPCUA服务
     */
    public boolean startServer(String id, Integer port, String account, String password, Integer maxSessionCount) {
        // A null session limit falls back to 100 concurrent sessions.
        if (Objects.isNull(maxSessionCount)) {
            maxSessionCount = 100;
        }
        // The anonymous subclass below can only capture an effectively final local, so the
        // reassigned parameter is copied here.
        Integer finalMaxSessionCount = maxSessionCount;
        // Only the session count is overridden; every other limit keeps the interface's default.
        OpcUaServerConfigLimits limits = new OpcUaServerConfigLimits() {
            @Override
            public UInteger getMaxSessionCount() {
                return Unsigned.uint(finalMaxSessionCount);
            }
        };

        //OPCUA服务账户登记信息校验
        boolean anonymous = false;
        // Anonymous login is enabled when either credential is blank, so an account "op" with an
        // empty password still turns anonymous access on.
        if (StringUtils.isBlank(account) || StringUtils.isBlank(password)) {
            anonymous = true;
        }
        UsernameIdentityValidator identityValidator = new UsernameIdentityValidator(anonymous,
                authChallenge -> {
                    String authUser = authChallenge.getUsername();
                    String authPwd = authChallenge.getPassword();
                    // A username login succeeds only when both the name and the password exactly
                    // equal the configured values (case-sensitive).
                    return authUser.equals(account) && authPwd.equals(password);
                });
        Set<EndpointConfiguration> endpointConfigurations = createEndpointConfigurations(port);
        // The application name and URIs are fixed, so servers for different IDs differ only in
        // port, credentials and session limit.
        OpcUaServerConfig serverConfig = OpcUaServerConfig.builder()
                .setApplicationName(LocalizedText.english("Server Application"))
                .setApplicationUri("urn:eclipse:milo:examples:server")
                .setProductUri("urn:eclipse:milo:examples:server")
                .setEndpoints(endpointConfigurations)
                .setIdentityValidator(identityValidator)
                .setLimits(limits)
                .build();
        OpcUaServer server = new OpcUaServer(serverConfig);
        //启动OPCUA服务端
        try {
            // This blocks until the server has bound its endpoints. If startup fails, the method
            // returns false before registering the server, so later calls for this ID have no
            // effect.
            server.startup().get();
        } catch (InterruptedException e) {
            // Restores the interrupt flag that get() cleared, so callers further up can still see
            // the interruption.
            Thread.currentThread().interrupt();
            logger.error("OPCUA服务启动失败：", e);
            return false;
        } catch (ExecutionException e) {
            logger.error("OPCUA服务启动失败：", e);
            return false;
        }
        //将OPCUA服务进行保存到当前OPCUA服务池中
        serverMap.put(id, server);
        return true;
    }

    public boolean stopServer(String id) {
        if (!serverMap.containsKey(id)) {
            return false;
        }
        OpcUaServer opcUaServer = serverMap.get(id);
        // This waits for shutdown to finish. Any failure is rethrown unchecked, and in that case
        // both maps still hold this ID.
        CompletableFuture<OpcUaServer> shutdown = opcUaServer.shutdown();
        try {
            shutdown.get();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        } catch (ExecutionException e) {
            throw new RuntimeException(e);
        }
        // The namespace is dropped together with the server, so an addNodes call after a restart
        // builds a fresh namespace bound to the new server.
        serverMap.remove(id);
        namespaceMap.remove(id);
        return true;
    }

    /**
     * @description:为某业务添加Node节点信息
     */
    public boolean addNodes(String id, Map<String, String> keyMap) {
        if (MapUtils.isEmpty(keyMap)) {
            logger.warn("addNodes keyMap不能为空");
            return false;
        }
        if (!serverMap.containsKey(id)) {
            logger.warn("addNodes未找到业务ID【{}】所属的OPCUA服务", id);
            return false;
        }

        try {
            // Records whether this call created the namespace, so startup runs only once per
            // namespace; later calls only add nodes.
            boolean namespaceStartUp = false;
            OpcUaServer opcUaServer = serverMap.get(id);
            //初始化命名空间
            if (!namespaceMap.containsKey(id)) {
                //设置当前业务的命名空间
                //设置当前业务的Node集合
                namespaceMap.put(id, new OpcNamespace(opcUaServer));
                namespaceStartUp = true;
            }
            //添加
            OpcNamespace namespace = namespaceMap.get(id);
            if (MapUtils.isNotEmpty(keyMap)) {
                namespace.addNodes(keyMap);
                // Startup happens after the first batch is added, so the namespace starts with
                // those nodes already present.
                if (namespaceStartUp) {
                    namespace.startup();
                }
            }
            return true;
        } catch (Exception e) {
            logger.error("OPCUA转发服务初始化Node失败：", e);
            return false;
        }
    }

    /**
     * @description:为某业务删除Node节点信息
     */
    public boolean deleteNodes(String id, List<String> keys) {
        if (CollectionUtils.isEmpty(keys)) {
            logger.warn("deleteNodes keys不能为空");
            return false;
        }
        if (!serverMap.containsKey(id)) {
            logger.warn("deleteNodes未找到业务ID【{}】所属的OPCUA服务", id);
            return false;
        }
        try {
            OpcNamespace namespace = namespaceMap.get(id);
            // There is no namespace when addNodes has never succeeded for this ID, even though the
            // server is running.
            if (Objects.isNull(namespace)) {
                return false;
            }
            namespace.deleteNodes(keys);
            return true;
        } catch (Exception e) {
            logger.error("OPCUA转发服务删除Node节点失败：", e);
            return false;
        }
    }

    /**
     * All endpoints bind to the wildcard address on one port. The hostname set removes duplicates
     * between the local hostname and the names resolved for the wildcard address. Each hostname
     * gets two unsecured endpoints, the root path and /milo/discovery, so two hostnames produce
     * four endpoints.
     */
    private Set<EndpointConfiguration> createEndpointConfigurations(Integer port) {
        Set<EndpointConfiguration> endpointConfigurations = new LinkedHashSet<>();

        List<String> bindAddresses = new ArrayList<>();
        bindAddresses.add("0.0.0.0");

        Set<String> hostnames = new LinkedHashSet<>();
        hostnames.add(HostnameUtil.getHostname());
        hostnames.addAll(HostnameUtil.getHostnames("0.0.0.0"));

        for (String bindAddress : bindAddresses) {
            for (String hostname : hostnames) {
                EndpointConfiguration.Builder builder = EndpointConfiguration.newBuilder()
                        .setBindAddress(bindAddress)
                        .setHostname(hostname)
                        .addTokenPolicies(
                                OpcUaServerConfig.USER_TOKEN_POLICY_ANONYMOUS,
                                new UserTokenPolicy(
                                        "username",
                                        UserTokenType.UserName,
                                        null,
                                        null, null));

                // Copying keeps the shared base builder unchanged, so the discovery variant below
                // starts from the same settings.
                EndpointConfiguration.Builder noSecurityBuilder = builder.copy()
                        .setSecurityPolicy(SecurityPolicy.None)
                        .setSecurityMode(MessageSecurityMode.None);

                endpointConfigurations.add(buildTcpEndpoint(noSecurityBuilder, port));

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
     * The builder is copied again so the caller's builder is left unchanged. Every endpoint uses
     * the binary protocol over plain TCP.
     */
    private static EndpointConfiguration buildTcpEndpoint(EndpointConfiguration.Builder base, Integer port) {
        return base.copy()
                .setTransportProfile(TransportProfile.TCP_UASC_UABINARY)
                .setBindPort(port)
                .build();
    }

    /**
     * 发布OPCUA数据
     *
     * @param id     某个业务ID
     * @param keys   所要发布的Node的复合键
     * @param values 所要发布的对应复合键的值
     */
    public void writeData(String id, List<String> keys, List<Object> values) {
        if (!serverMap.containsKey(id)) {
            return;
        }
        OpcUaServer server = serverMap.get(id);
        // An empty key or value list makes the call return silently, with nothing logged.
        if (CollectionUtils.isEmpty(keys) || CollectionUtils.isEmpty(values)) {
            return;
        }
        try {
            List<WriteValue> writeValues = new ArrayList<>();
            // Keys and values are paired by index. For example, keys [a, b] with values [1, 2]
            // write 1 to the node with namespace index 2 and string identifier a, and 2 to the
            // node for b.
            for (int i = 0; i < keys.size(); i++) {
                String key = keys.get(i);
                NodeId nodeId = new NodeId(2, key);
                Object objValue = values.get(i);
                Variant value = new Variant(objValue);
                DataValue dataValue = new DataValue(value);
                // A null index range writes the whole value rather than a slice of an array.
                WriteValue writeValue = new WriteValue(nodeId, AttributeId.Value.uid(), null, dataValue);
                writeValues.add(writeValue);
            }
            // The null session means these writes are made by the server itself rather than on
            // behalf of a client session.
            AttributeServices.WriteContext writeContext = new AttributeServices.WriteContext(server, null);
            //写入数据
            if (!MapUtils.isEmpty(namespaceMap)) {
                // The namespace applies the batch. Any exception from here is caught below.
                namespaceMap.get(id).write(writeContext, writeValues);
                logger.info("writeData成功：keys:{},values:{}", JSON.toJSONString(keys), JSON.toJSONString(values));
            } else {
                logger.error("namespaceMap为空，请检查服务初始化Node是否正常");
            }
        } catch (Exception e) {
            // Failures are only logged, with the keys and values as JSON. The caller gets no
            // return value or exception to detect them.
            logger.error("writeData 失败：keys:{},values:{},错误信息：", JSON.toJSONString(keys), JSON.toJSONString(values), e);
        }
    }

    /**
     * 判断当前OPCUA服务池中是否存在该业务的OPCUA服务
     *
     * @param id 某个业务ID
     */
    public boolean containsServer(String id) {
        // This is true from a successful startServer until stopServer completes for this ID.
        return serverMap.containsKey(id);
    }
}
