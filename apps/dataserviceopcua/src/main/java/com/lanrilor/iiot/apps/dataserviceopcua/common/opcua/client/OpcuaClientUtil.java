/*
 * Tests connections to OPC UA servers with Eclipse Milo and turns browse results into flat lists:
 * one for a tree view, one for an address table. testConnect builds an opc.tcp URL, loads a PKCS12
 * certificate when both path and key are given, picks an endpoint whose security matches, connects
 * once and always disconnects. setClientMap and getClient share a static map keyed by the absolute
 * hash of ip+port+suffix, so both must be given the same three strings. listNode browses one level
 * below a node through dealNodes and addAddressList, and getTopLevels trims a tree list to its
 * first n levels by following parent_id links.
 */
package com.lanrilor.iiot.apps.dataserviceopcua.common.opcua.client;

import java.io.File;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.milo.opcua.sdk.client.OpcUaClient;
import org.eclipse.milo.opcua.sdk.client.api.identity.AnonymousProvider;
import org.eclipse.milo.opcua.sdk.client.api.identity.IdentityProvider;
import org.eclipse.milo.opcua.sdk.client.api.identity.UsernameProvider;
import org.eclipse.milo.opcua.sdk.client.model.nodes.variables.BaseVariableTypeNode;
import org.eclipse.milo.opcua.sdk.client.nodes.UaNode;
import org.eclipse.milo.opcua.sdk.core.AccessLevel;
import org.eclipse.milo.opcua.stack.core.BuiltinDataType;
import org.eclipse.milo.opcua.stack.core.Identifiers;
import org.eclipse.milo.opcua.stack.core.UaException;
import org.eclipse.milo.opcua.stack.core.security.SecurityPolicy;
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger;
import org.eclipse.milo.opcua.stack.core.types.structured.EndpointDescription;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OpcuaClientUtil {
    // logger
    private static final Logger logger = LoggerFactory.getLogger(OpcuaClientUtil.class);

    /**
     * Used as both id and name of the root row that listNode adds for a blank nodeId, and as the
     * parent_id of the nodes browsed under it; that root row keeps a null parent_id, so
     * getTopLevels treats it as a top node.
     */
    private static String TOP_PARENT = "Root";

    /**
     * Filled only by setClientMap and read only by getClient; nothing in this class removes
     * entries, so stored clients stay for the life of the process.
     */
    private static Map<Integer, OpcUaClient> clientMap = new HashMap<>();

    public static boolean testConnect(String ip, String port, String suffix, String userName, String password,String certPath,String certKey) {
        String endPointUrl = "opc.tcp://" + ip + ":" + port;
        if (StringUtils.isNotBlank(suffix)) {
            endPointUrl = endPointUrl + "/" + suffix;
        }
        OpcUaClient client = null;
        try {
            X509Certificate certificate = null;
            KeyPair keyPair = null;
            // With either value blank, certificate and keyPair stay null, and the endpoint
            // selector below then looks for an unsecured endpoint.
            if (StringUtils.isNotBlank(certPath) && StringUtils.isNotBlank(certKey)) {
                File cerfile = new File(certPath);
                CerLoad cerLoad = new PKCS12LoadImp();
                certificate = cerLoad.getCer(cerfile, certKey);
                keyPair = cerLoad.getKeyPair(cerfile);
            }

            // 30分钟
            UInteger sessionTimeout = UInteger.valueOf(1000 * 60 * 30);
            // The lambdas below can only capture effectively final locals, and endPointUrl,
            // certificate and keyPair are reassigned above, so final copies are made.
            String finalEndPointUrl = endPointUrl;
            X509Certificate finalCertificate = certificate;
            KeyPair finalKeyPair = keyPair;
            client = OpcUaClient.create(endPointUrl,
                    endpoints ->
                    {
                        // When secure, the filter keeps the first endpoint whose policy is not
                        // None; when not secure, it keeps the first endpoint with policy None. If
                        // nothing matches, the first endpoint is used; if the server lists no
                        // endpoints, get() throws and the generic catch returns false.
                        boolean secure = finalCertificate != null && finalKeyPair != null;
                        Optional<EndpointDescription> endpoint = endpoints.stream().
                                filter(e1 -> secure != e1.getSecurityPolicyUri().equals(SecurityPolicy.None.getUri())).
                                findFirst();
                        if (!endpoint.isPresent()) {
                            endpoint = endpoints.stream().findFirst();
                        }
                        EndpointDescription endpointDescription = endpoint.get();
                        // Copies every field of the chosen endpoint but replaces its URL with the
                        // one the caller built, so the session goes to the address used for
                        // discovery and not to the host name the server advertises.
                        EndpointDescription newEndpoint = new EndpointDescription(finalEndPointUrl, endpointDescription.getServer(),
                                endpointDescription.getServerCertificate(), endpointDescription.getSecurityMode(),
                                endpointDescription.getSecurityPolicyUri(), endpointDescription.getUserIdentityTokens(), endpointDescription.getTransportProfileUri(),
                                endpointDescription.getSecurityLevel());
                        return Optional.of(newEndpoint);
                    },
                    configBuilder -> {
                        // Connect and request timeouts are both 60000 ms, so a server that does
                        // not answer makes connect().get() fail after about a minute.
                        configBuilder.setApplicationName(LocalizedText.english("eclipse milo opc-ua client"))
                                .setApplicationUri("urn:eclipse:milo:examples:client")
                                .setSessionTimeout(sessionTimeout)
                                .setConnectTimeout(UInteger.valueOf(60000))
                                .setRequestTimeout(UInteger.valueOf(60000));

                        if (finalCertificate != null) {
                            configBuilder.setCertificate(finalCertificate);
                        }
                        if (finalKeyPair != null) {
                            configBuilder.setKeyPair(finalKeyPair);
                        }

                        // Username login is used only when both values are non-blank; if only one
                        // is given, the session is anonymous.
                        if (StringUtils.isNotBlank(userName) && StringUtils.isNotBlank(password)) {
                            IdentityProvider identityProvider = new UsernameProvider(userName, password);
                            configBuilder.setIdentityProvider(identityProvider);
                        } else {
                            IdentityProvider identityProvider = new AnonymousProvider();
                            configBuilder.setIdentityProvider(identityProvider);
                        }
                        return configBuilder.build();
                    }
            );
            logger.info("开始创建客户端：endPointUrl:" + endPointUrl);
            // Blocks until the session is up; a refused login or an unreachable server surfaces as
            // an ExecutionException.
            client.connect().get();
            return true;
        } catch (InterruptedException | ExecutionException e) {
            logger.info("InterruptedException连接失败：", e);
            return false;
        } catch (UaException e) {
            logger.info("UaException连接失败1：", e);
            return false;
        } catch (Exception e) {
            logger.error("UaException连接失败2：", e);
            return false;
        } finally {
            // The probe client is never stored in clientMap and is always disconnected, whether
            // the connect succeeded or failed.
            if (!Objects.isNull(client)) {
                client.disconnect();
            }
        }
    }

    /**
     * 保存客户端。
     *
     * @param ip
     * @param port
     * @param suffix
     * @param client
     */
    public static void setClientMap(String ip, String port, String suffix, OpcUaClient client) {
        // Example: "plc1", "4840", "milo" concatenate to "plc14840milo", whose hash (made
        // non-negative) is the map key that getClient recomputes.
        String tempStr = ip + port + suffix;
        Integer hashCode = Math.abs(tempStr.hashCode());
        clientMap.put(hashCode, client);
    }


    /**
     * Returns null when setClientMap was never called with the same ip, port and suffix.
     */
    public static OpcUaClient getClient(String ip, String port, String suffix) {
        String tempStr = ip + port + suffix;
        Integer hashCode = Math.abs(tempStr.hashCode());

        return clientMap.get(hashCode);
    }


    /**
     * 获取指定节点（为空时为Objects目录）下一级的节点
     *
     * @param client
     * @param nodeId
     * @param addressTrees
     * @param addressList
     * @throws Exception
     */
    public static void listNode(OpcUaClient client, String nodeId, List<OpcuaAddressTreeDto> addressTrees, List<OpcuaAddressDto> addressList) throws Exception {
        // Null lists are replaced by local ones so the loops below never meet null.
        if (Objects.isNull(addressTrees)) {
            addressTrees = new ArrayList<>();
        }
        if (Objects.isNull(addressList)) {
            addressList = new ArrayList<>();
        }

        String parentId;
        // A blank nodeId means browsing starts at the Objects folder, so a root row is added and
        // the browsed children get "Root" as their parent_id.
        if (StringUtils.isBlank(nodeId)) {
            OpcuaAddressTreeDto treeDto = new OpcuaAddressTreeDto();
            treeDto.id = TOP_PARENT;
            treeDto.name = TOP_PARENT;
            addressTrees.add(treeDto);
            parentId = TOP_PARENT;
        } else {
            parentId = nodeId;
        }

        List<? extends UaNode> nodes;
        if (StringUtils.isBlank(nodeId)) {
            nodes = client.getAddressSpace().browseNodes(Identifiers.ObjectsFolder);

        } else {
            // NodeId.parse takes the parseable form that toParseableString produces in dealNodes,
            // so an id returned by an earlier call can be passed back here to expand the next
            // level. A malformed id makes it throw out of listNode.
            nodes = client.getAddressSpace().browseNodes(NodeId.parse(nodeId));
        }

        dealNodes(client, addressTrees, addressList, parentId, nodes);
    }

    /**
     * Adds exactly one tree row and one address row per browsed node, both with the same id and
     * parent_id, so the two lists stay aligned.
     */
    private static void dealNodes(OpcUaClient client, List<OpcuaAddressTreeDto> addressTrees, List<OpcuaAddressDto> addressList, String parentId, List<? extends UaNode> nodes) throws UaException {
        for (UaNode nd : nodes) {
            String name = nd.getBrowseName().getName();
            String id = nd.getNodeId().toParseableString();

            OpcuaAddressTreeDto treeDto = new OpcuaAddressTreeDto();
            treeDto.id = id;
            treeDto.name = name;
            treeDto.parent_id = parentId;
            addressTrees.add(treeDto);

            addAddressList(addressList, nd, parentId);
        }
    }

    /**
     * Only nodes of type BaseVariableTypeNode get a value, a backing data type and an access
     * level; other nodes keep empty strings and their node class name.
     */
    private static void addAddressList(List<OpcuaAddressDto> addressList, UaNode nd, String parentId) {
        String id = nd.getNodeId().toParseableString();
        String name = nd.getBrowseName().getName();
        BaseVariableTypeNode baseTypeNode = null;

        if (nd instanceof BaseVariableTypeNode) {
            baseTypeNode = ((BaseVariableTypeNode) nd);
        }

        String Address = nd.getNodeId().toParseableString();

        String Value = "";
        if (!Objects.isNull(baseTypeNode)) {
            try {
                // Unwraps the node's DataValue, then its Variant, to reach the raw value; a
                // failure is logged and Value stays "".
                Object value = ((BaseVariableTypeNode) nd).getValue().getValue().getValue();
                Value = value != null ? value.toString() : null;
            } catch (Exception e) {
                logger.warn("UaNode节点【{}】获取value异常：{}", name, e);
            }
        }


        // Defaults to the node class name, for example "Object". A variable with a built-in data
        // type gets the simple name of its Java backing class instead, for example "Double".
        String dataType = nd.getNodeClass().toString();
        if ("Variable".equals(dataType) && !Objects.isNull(baseTypeNode)) {
            Class<?> backingClass = BuiltinDataType.getBackingClass(baseTypeNode.getDataType());
            if (!Objects.isNull(backingClass)) {
                dataType = backingClass.getSimpleName();
            }

        }

        String AccessLevelStr = "";

        if (
                !Objects.isNull(baseTypeNode) && !Objects.isNull(baseTypeNode)
                        && !Objects.isNull(baseTypeNode.getAccessLevel())
        ) {

            // Turns the access-level bit mask into a set, and only CurrentRead and CurrentWrite
            // are kept. EnumSet iterates in declaration order, so the result is "", "Read",
            // "Write" or "ReadWrite".
            EnumSet<AccessLevel> accessLevels = AccessLevel.fromValue(baseTypeNode.getAccessLevel());

            for (AccessLevel accessLevel : accessLevels) {
                String tempLevel = accessLevel.toString();
                if (tempLevel.equals("CurrentRead")) {
                    AccessLevelStr += "Read";
                }
                if (tempLevel.equals("CurrentWrite")) {
                    AccessLevelStr += "Write";
                }
            }

        }


        String Description = "";
        if (!Objects.isNull(nd.getDescription())) {
            Description = nd.getDescription().getText();
        }


        OpcuaAddressDto addressDto = new OpcuaAddressDto();
        addressDto.id = id;
        addressDto.parent_id = parentId;
        addressDto.Name = name;
        addressDto.Address = Address;
        addressDto.Value = Value;
        addressDto.DataType = dataType;
        addressDto.AccessLevel = AccessLevelStr;
        addressDto.Description = Description;

        addressList.add(addressDto);
    }

    // 获取前几层的数据
    public static List<OpcuaAddressTreeDto> getTopLevels(List<OpcuaAddressTreeDto> address, int levels) {
        // levels counts the top rows as level 1, so 0 or a negative value has no meaning and is
        // rejected.
        if (levels <= 0) {
            throw new IllegalArgumentException("层级必须大于0");
        }

        Map<String, OpcuaAddressTreeDto> idToDtoMap = new HashMap<>();
        Map<String, List<OpcuaAddressTreeDto>> parentIdToChildrenMap = new HashMap<>();

        // 构建ID到DTO的映射以及父亲ID到子节点的映射
        for (OpcuaAddressTreeDto dto : address) {
            idToDtoMap.put(dto.id, dto);
        }

        for (OpcuaAddressTreeDto dto : address) {
            // Groups rows by parent_id. HashMap allows a null key, so top rows are grouped too,
            // although only children of real ids are looked up below.
            parentIdToChildrenMap.computeIfAbsent(dto.parent_id, k -> new ArrayList<>()).add(dto);
        }

        // Top rows are those with a null parent_id, such as the "Root" row that listNode adds.
        List<OpcuaAddressTreeDto> currentLevelNodes = address.stream()
                .filter(dto -> dto.parent_id == null) // 找出顶级节点
                .collect(Collectors.toList());

        List<OpcuaAddressTreeDto> result = new ArrayList<>(currentLevelNodes);

        // Walks the tree breadth-first, one level per loop and level by level in the result.
        // Example: Root, A (parent Root), B (parent A) with levels 2 gives [Root, A]; with levels
        // 3 it gives [Root, A, B].
        for (int i = 1; i < levels; i++) {
            List<OpcuaAddressTreeDto> nextLevelNodes = new ArrayList<>();

            for (OpcuaAddressTreeDto currentNode : currentLevelNodes) {
                List<OpcuaAddressTreeDto> children = parentIdToChildrenMap.get(currentNode.id);
                if (children != null) {
                    nextLevelNodes.addAll(children);
                    result.addAll(children);
                }
            }

            currentLevelNodes = nextLevelNodes;
        }

        return result;
    }


}
