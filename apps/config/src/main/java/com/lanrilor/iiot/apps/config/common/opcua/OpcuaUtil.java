/*
 * Connects to OPC UA servers with Eclipse Milo, keeps connected clients in a static map, and turns
 * browsed server nodes into flat tree and address lists for the configuration layer. testConnect
 * builds and connects a client, picking an endpoint by whether a certificate and key pair were
 * loaded; setClientMap and getClient cache and look it up under a key derived from ip, port and
 * suffix. listNode browses one level below a node, or below the Objects folder when none is given,
 * and dealNodes and addAddressList turn each child into a tree entry and an address entry.
 * getTopLevels then trims the flat tree to a number of levels.
 */
package com.lanrilor.iiot.apps.config.common.opcua;

import java.io.File;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.milo.opcua.sdk.client.AddressSpace;
import org.eclipse.milo.opcua.sdk.client.OpcUaClient;
import org.eclipse.milo.opcua.sdk.client.api.identity.AnonymousProvider;
import org.eclipse.milo.opcua.sdk.client.api.identity.IdentityProvider;
import org.eclipse.milo.opcua.sdk.client.api.identity.UsernameProvider;
import org.eclipse.milo.opcua.sdk.client.model.nodes.variables.BaseVariableTypeNode;
import org.eclipse.milo.opcua.sdk.client.nodes.UaNode;
import org.eclipse.milo.opcua.sdk.core.AccessLevel;
import org.eclipse.milo.opcua.sdk.core.util.StreamUtil;
import org.eclipse.milo.opcua.stack.core.BuiltinDataType;
import org.eclipse.milo.opcua.stack.core.Identifiers;
import org.eclipse.milo.opcua.stack.core.NamespaceTable;
import org.eclipse.milo.opcua.stack.core.UaException;
import org.eclipse.milo.opcua.stack.core.security.SecurityPolicy;
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned;
import org.eclipse.milo.opcua.stack.core.types.enumerated.BrowseDirection;
import org.eclipse.milo.opcua.stack.core.types.enumerated.BrowseResultMask;
import org.eclipse.milo.opcua.stack.core.types.enumerated.NodeClass;
import org.eclipse.milo.opcua.stack.core.types.structured.BrowseDescription;
import org.eclipse.milo.opcua.stack.core.types.structured.BrowseResult;
import org.eclipse.milo.opcua.stack.core.types.structured.EndpointDescription;
import org.eclipse.milo.opcua.stack.core.types.structured.ReferenceDescription;
import org.eclipse.milo.opcua.stack.core.util.ConversionUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * opcUa配置帮助类
 */
public class OpcuaUtil {
    private final static Logger logger = LoggerFactory.getLogger(OpcuaUtil.class);
    /**
     * Id and name of the synthetic root entry that listNode adds when browsing from the top; its
     * children get this as parent_id.
     */
    private static String TOP_PARENT = "Root";
    /**
     * Static cache shared by every caller, keyed by the absolute hash code computed in
     * setClientMap and getClient; both must derive the key the same way.
     */
    private static Map<Integer, OpcUaClient> clientMap = new HashMap<>();
    public static OpcUaClient testConnect(String ip, String port, String suffix, String userName, String password, String certPath, String certKey) {
        String endPointUrl = "opc.tcp://" + ip + ":" + port;
        if (StringUtils.isNotBlank(suffix)) {
            endPointUrl += "/" + suffix;
        }
        try {
            X509Certificate certificate = null;
            KeyPair keyPair = null;
            // Certificate and key pair are loaded only when both path and key are given; otherwise
            // both stay null and the client connects without them.
            if (StringUtils.isNotBlank(certPath) && StringUtils.isNotBlank(certKey)) {
                File cerfile = new File(certPath);
                CerLoad cerLoad = new PKCS12LoadImp();
                certificate = cerLoad.getCer(cerfile, certKey);
                keyPair = cerLoad.getKeyPair(cerfile);
            }
            UInteger sessionTimeout = Unsigned.uint(1800000);
            // Copied into effectively final locals so the lambdas below can capture them.
            String finalEndPointUrl = endPointUrl;
            X509Certificate finalCertificate = certificate;
            KeyPair finalKeyPair = keyPair;
            OpcUaClient client = OpcUaClient.create(endPointUrl,
                    endpoints -> {
                        // With a certificate and key pair, the first endpoint whose policy is not
                        // None wins; without them, the first None endpoint wins. If none matches,
                        // any first endpoint is used, and an empty list yields no endpoint.
                        boolean secure = finalCertificate != null && finalKeyPair != null;
                        Optional<EndpointDescription> endpoint = endpoints.stream()
                                .filter(e -> secure != e.getSecurityPolicyUri().equals(SecurityPolicy.None.getUri()))
                                .findFirst();
                        if (!endpoint.isPresent()) {
                            endpoint = endpoints.stream().findFirst();
                        }
                        if (!endpoint.isPresent()) {
                            return Optional.empty();
                        }
                        EndpointDescription endpointDescription = endpoint.get();
                        // Copies the chosen endpoint but swaps in the URL the caller dialed, so
                        // the client connects to that address rather than the one the server
                        // reports.
                        EndpointDescription newEndpoint = new EndpointDescription(
                                finalEndPointUrl,
                                endpointDescription.getServer(),
                                endpointDescription.getServerCertificate(),
                                endpointDescription.getSecurityMode(),
                                endpointDescription.getSecurityPolicyUri(),
                                endpointDescription.getUserIdentityTokens(),
                                endpointDescription.getTransportProfileUri(),
                                endpointDescription.getSecurityLevel()
                        );
                        return Optional.of(newEndpoint);
                    },
                    configBuilder ->{
                        // Timeouts are in milliseconds: 1800000 gives a 30-minute session and
                        // 600000 gives 10-minute connect and request timeouts.
                        configBuilder.setApplicationName(LocalizedText.english("eclipse milo opc-ua client"))
                                .setApplicationUri("urn:eclipse:milo:examples:client")
                                //超时时间
                                .setSessionTimeout(sessionTimeout)
                                .setConnectTimeout(Unsigned.uint(600000))
                                .setRequestTimeout(Unsigned.uint(600000));
                        if (finalCertificate!=null) {
                            configBuilder.setCertificate(finalCertificate);
                        }
                        if (finalKeyPair!=null) {
                            configBuilder.setKeyPair(finalKeyPair);
                        }


                        configBuilder.setMaxPendingPublishRequests(UInteger.MAX);
                        configBuilder.setMaxResponseMessageSize(UInteger.MAX);
                        // Username identity only when both user name and password are non-blank;
                        // if either is blank the client falls back to anonymous.
                        if (StringUtils.isNotBlank(userName) && StringUtils.isNotBlank(password)) {
                            IdentityProvider identityProvider=new UsernameProvider(userName, password);
                            configBuilder.setIdentityProvider(identityProvider);
                        } else {
                            IdentityProvider identityProvider=new AnonymousProvider();
                            configBuilder.setIdentityProvider(identityProvider);
                        }
                        return configBuilder.build();
                    }
            );
            logger.info("开始创建客户端：endPointUrl:"+endPointUrl);
            // Blocks until the connection completes; a failed connect surfaces as
            // ExecutionException and makes the method return null.
            client.connect().get();
            logger.info("创建客户端成功");
            // Holds the calling thread for two seconds after a successful connect; an interrupt
            // here is caught below and also yields null.
            Thread.sleep(2000);
            return client;
        } catch (InterruptedException | ExecutionException e) {
            logger.info("InterruptedException连接失败：",e);
            return null;
        }catch (UaException e) {
            logger.info("UaException连接失败1：",e);
            return null;
        }catch (Exception e){
            logger.error("UaException连接失败2：",e);
            return null;
        }
    }

    public static void setClientMap(String ip,String port,String suffix,OpcUaClient client){
        String tempStr = ip +port +suffix;
        Integer hashCode = Math.abs(tempStr.hashCode());
        // A later put for the same key replaces the earlier client in the map.
        clientMap.put(hashCode,client);
    }

    /**
     * Returns null when no client was stored under the same ip, port and suffix combination.
     */
    public static OpcUaClient getClient(String ip,String port,String suffix){
        String tempStr = ip +port +suffix;
        Integer hashCode = Math.abs(tempStr.hashCode());
        return clientMap.get(hashCode);
    }

    /**
     * Browses only the direct children of nodeId, not the whole subtree, and appends them to both
     * lists.
     */
    public static void listNode(OpcUaClient client, String nodeId,List<OpcuaAddressTreeDto> addressTrees,List<OpcuaAddressDto> addressList) throws Exception {
        if(Objects.isNull(addressTrees)){
            addressTrees = new ArrayList<>();
        }
        if(Objects.isNull(addressList)){
            addressList = new ArrayList<>();
        }
        String parentId;
        // With a blank nodeId, a Root tree entry with no parent_id is added first, and the Objects
        // folder's children are attached to it.
        if(StringUtils.isBlank(nodeId)){
            OpcuaAddressTreeDto treeDto = new OpcuaAddressTreeDto();
            treeDto.id = TOP_PARENT;
            treeDto.name = TOP_PARENT;
            addressTrees.add(treeDto);
            parentId = TOP_PARENT;
        }else{
            parentId = nodeId;
        }

        List<? extends UaNode> nodes = Collections.emptyList();
        if(StringUtils.isBlank(nodeId)){
            nodes = client.getAddressSpace().browseNodes(Identifiers.ObjectsFolder);
        }else{
            // NodeId.parse expects the parseable string form produced by toParseableString, the
            // form listNode itself writes as entry ids.
            CompletableFuture<List<UaNode>> browse = browse(client,NodeId.parse(nodeId));
             nodes = browse.get();
        }
        dealNodes(client, addressTrees, addressList, parentId, nodes);
    }

    private static void dealNodes(OpcUaClient client, List<OpcuaAddressTreeDto> addressTrees, List<OpcuaAddressDto> addressList, String parentId, List<? extends UaNode> nodes) throws UaException {
        // Each child yields one tree entry and one address entry, both carrying the same parentId.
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
     * Builds the address entry; Address and id are both the node's parseable NodeId string.
     */
    private static void addAddressList(List<OpcuaAddressDto> addressList, UaNode nd, String parentId) {
        String id = nd.getNodeId().toParseableString();
        String name = nd.getBrowseName().getName();
        BaseVariableTypeNode baseTypeNode = null;
        if(nd instanceof BaseVariableTypeNode){
            baseTypeNode = (BaseVariableTypeNode) nd;
        }
        String Address = nd.getNodeId().toParseableString();
        // Value stays empty for non-variable nodes, becomes null when the variable holds no value,
        // and stays empty if reading fails, which is only logged.
        String Value = "";
        if(!Objects.isNull(baseTypeNode)){
            try{
                Object value = ((BaseVariableTypeNode)nd).getValue().getValue().getValue();
                Value = Objects.nonNull(value) ? value.toString() : null;
            }catch (Exception e){
                logger.warn("UaNode节点【{}】获取value异常：{}", name , e);
            }

        }
        // dataType starts as the node class name, e.g. "Object" or "Variable", and is refined only
        // for variable nodes.
        String dataType = nd.getNodeClass().toString();
        if(dataType.equals("Variable") && !Objects.isNull(baseTypeNode)){
            // For a built-in data type the Java backing class name is used, e.g. Double; otherwise
            // the data type's identifier string picks the label below, and any other identifier
            // keeps "Variable".
            Class<?> backingClass = BuiltinDataType.getBackingClass(baseTypeNode.getDataType());
            if(Objects.nonNull(backingClass)){
                dataType = backingClass.getSimpleName();
            }else{
                switch (baseTypeNode.getDataType().getIdentifier().toString()){
                    case "27" :
                        dataType = "Integer";
                        break;
                    case "26" :
                        dataType = "Number";
                        break;
                    default:
                        break;
                }
            }
        }

        String AccessLevelStr = "";
        if(!Objects.isNull(baseTypeNode) && !Objects.isNull(baseTypeNode) && !Objects.isNull(baseTypeNode.getAccessLevel())){
            // Only the current read and write flags are kept and concatenated in set order, e.g.
            // both flags give "ReadWrite", read only gives "Read", and none gives an empty string.
            EnumSet<AccessLevel> accessLevels = AccessLevel.fromValue(baseTypeNode.getAccessLevel());
            for (AccessLevel accessLevel : accessLevels) {
                String tempLevel = accessLevel.toString();
                if(tempLevel.equals("CurrentRead")){
                    AccessLevelStr+="Read";
                }
                if(tempLevel.equals("CurrentWrite")){
                    AccessLevelStr+="Write";
                }
            }
        }
        String Description = "";
        // Description stays empty when the node has no description; with one, it takes that text.
        if(!Objects.isNull(nd.getDescription())){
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

    /**
     * Keeps the entries within the given number of levels from the roots, where a root is any
     * entry whose parent_id is null; levels of zero or less throw.
     */
    public static List<OpcuaAddressTreeDto> getTopLevels(List<OpcuaAddressTreeDto> address, int levels) {
        if (levels <= 0) {
            throw new IllegalArgumentException("层级必须大于0");
        }

        // Map for ID to DTO
        Map<String, OpcuaAddressTreeDto> idToDtoMap = new HashMap<>();
        // Map for parentID to List of DTOs
        Map<String, List<OpcuaAddressTreeDto>> parentIdToChildrenMap = new HashMap<>();

        // Populate maps
        for (OpcuaAddressTreeDto dto : address) {
            idToDtoMap.put(dto.id, dto);
        }
        for (OpcuaAddressTreeDto dto : address) {
            // Groups entries by parent_id so each level's children can be found by their parent's
            // id.
            parentIdToChildrenMap.computeIfAbsent(dto.parent_id, k -> new ArrayList<>()).add(dto);
        }

        // Final list to store the result
        List<OpcuaAddressTreeDto> result = new ArrayList<>();

        // Find nodes with no parent (i.e., root nodes)
        List<OpcuaAddressTreeDto> currentLevelNodes = address.stream()
                .filter(dto -> dto.parent_id == null)
                .collect(Collectors.toList());
        // Level one is the roots themselves, e.g. the Root entry added by listNode.
        result.addAll(currentLevelNodes); // Add them to result

        // Traverse the tree level by level
        for (int i = 1; i < levels; i++) {
            List<OpcuaAddressTreeDto> nextLevelNodes = new ArrayList<>();
            for (OpcuaAddressTreeDto currentNode : currentLevelNodes) {
                List<OpcuaAddressTreeDto> children = parentIdToChildrenMap.get(currentNode.id);
                if (children != null) {
                    nextLevelNodes.addAll(children);
                    result.addAll(children);
                }
            }
            // Move to the next level
            currentLevelNodes = nextLevelNodes;
        }

        return result;
    }

    public static  CompletableFuture<List<UaNode>> browse(OpcUaClient client, NodeId nodeId){
        // Only Object, Variable and Method nodes are returned; the OPC UA class values 1, 2 and 4
        // combine into mask 7.
        UInteger nodeClassMask = Unsigned.uint((NodeClass.Method.getValue() |
                NodeClass.Object.getValue() |
                NodeClass.Variable.getValue()));
        UInteger resultMask = Unsigned.uint(BrowseResultMask.All.getValue());
        // 使用入参节点构建过滤规则
        CompletableFuture<BrowseResult> future = client.browse(new BrowseDescription(nodeId,
                BrowseDirection.Forward,
                Identifiers.HierarchicalReferences,
                true,
                nodeClassMask,
                resultMask));
        List<UaNode> allNode = new ArrayList<>();

        try {
            // Blocks until the browse completes, so all work is done before returning.
            BrowseResult result = future.get();
            // Pages after the first are appended before the first page's nodes, so allNode holds
            // the continuation pages first.
            extracted(client, result, allNode);
            NamespaceTable namespaceTable = client.getNamespaceTable();
            AddressSpace addressSpace = client.getAddressSpace();
            List<ReferenceDescription> references = ConversionUtil.l(result.getReferences());
            // References that cannot be mapped into the local namespace table are dropped; for the
            // rest, a UaException from getNode is wrapped and rethrown, ending the whole browse.
            List<UaNode> list2 = references.stream()
                    .flatMap(r -> StreamUtil.opt2stream((r.getNodeId()
                            .local(namespaceTable)).map(id -> {
                        try {
                            return addressSpace.getNode(r.getNodeId().toNodeId(namespaceTable).get());
                        } catch (UaException e) {
                            throw new RuntimeException(e);
                        }
                    })))
                    .collect(Collectors.toList());
            allNode.addAll(list2);


            // The list is already filled when this future is created, so its get returns the same
            // nodes.
            return CompletableFuture.supplyAsync(()-> allNode);

        } catch (Exception e) {
            // Any browse or lookup failure leaves this method as a RuntimeException instead of a
            // failed future.
            throw  new RuntimeException(e);
        }
    }

    /**
     * 按续传点递归读取后续分页的浏览结果
     */
    private static void extracted(OpcUaClient client, BrowseResult result, List<UaNode> allNode) {
        try {
            // Stops when the server returns a null continuation point, meaning no further pages
            // remain.
            if (result.getContinuationPoint().isNotNull()) {
                // Passing false asks for the next page rather than releasing the continuation
                // point.
                BrowseResult br = client.browseNext(false, result.getContinuationPoint()).get();
                List<ReferenceDescription> references = ConversionUtil.l(br.getReferences());
                List<UaNode> list1 = references.stream()
                        .flatMap(r -> StreamUtil.opt2stream(r.getNodeId()
                                .local(client.getNamespaceTable()).map(id -> {
                                    try {
                                        return client.getAddressSpace().getNode(r.getNodeId().toNodeId(client.getNamespaceTable()).get());
                                    } catch (UaException e) {
                                        throw new RuntimeException(e);
                                    }
                                })))
                        .collect(Collectors.toList());
                // Appends this page before recursing, so later pages follow in server order;
                // recursion depth grows by one per page.
                allNode.addAll(list1);
                extracted(client, br, allNode);
            }
        } catch (Exception e) {
            // Failures on any page are wrapped in RuntimeException and propagate back through
            // browse.
            throw new RuntimeException(e);
        }
    }




}
