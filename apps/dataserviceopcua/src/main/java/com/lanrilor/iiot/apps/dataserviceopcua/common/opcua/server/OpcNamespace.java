package com.lanrilor.iiot.apps.dataserviceopcua.common.opcua.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.eclipse.milo.opcua.sdk.core.AccessLevel;
import org.eclipse.milo.opcua.sdk.core.Reference;
import org.eclipse.milo.opcua.sdk.server.OpcUaServer;
import org.eclipse.milo.opcua.sdk.server.api.DataItem;
import org.eclipse.milo.opcua.sdk.server.api.ManagedNamespaceWithLifecycle;
import org.eclipse.milo.opcua.sdk.server.api.MonitoredItem;
import org.eclipse.milo.opcua.sdk.server.api.services.AttributeServices;
import org.eclipse.milo.opcua.sdk.server.nodes.UaFolderNode;
import org.eclipse.milo.opcua.sdk.server.nodes.UaNode;
import org.eclipse.milo.opcua.sdk.server.nodes.UaVariableNode;
import org.eclipse.milo.opcua.sdk.server.util.SubscriptionModel;
import org.eclipse.milo.opcua.stack.core.Identifiers;
import org.eclipse.milo.opcua.stack.core.StatusCodes;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.DateTime;
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;
import org.eclipse.milo.opcua.stack.core.types.structured.WriteValue;

/**
 * The address space of one forward OPC UA server: a folder "IIoT" under Objects holding one variable per key
 * ("entityId.propertyId", string node id in this namespace), typed after the property's data type. Values are
 * written by the platform through {@link #write}; clients read and subscribe to them.
 */
public class OpcNamespace extends ManagedNamespaceWithLifecycle {

    public static final String NAMESPACE_URI = "urn:lanrilor:iiot:dataservice:opcua";

    private final SubscriptionModel subscriptionModel;

    private UaFolderNode folder;

    /**
     * Node ids of this namespace are string ids of the form "entityId.propertyId"; the folder
     * alone has the id "IIoT".
     */
    public OpcNamespace(OpcUaServer server) {
        super(server, NAMESPACE_URI);
        subscriptionModel = new SubscriptionModel(server, this);
        // Registered with the lifecycle so the subscription model starts and stops with the
        // namespace. The data item callbacks below hand it every change.
        getLifecycleManager().addLifecycle(subscriptionModel);
        // The folder is created by a startup task, not in the constructor. addNodes and
        // deleteNodes need it, so they must not run before the namespace has started.
        getLifecycleManager().addStartupTask(this::createFolder);
    }

    private void createFolder() {
        NodeId folderId = newNodeId("IIoT");
        folder = new UaFolderNode(getNodeContext(), folderId, newQualifiedName("IIoT"), LocalizedText.english("IIoT"));
        getNodeManager().addNode(folder);
        // The reference runs from the folder to Objects with forward false, so it reads as Objects
        // organizes IIoT. That makes the folder browsable under Objects.
        folder.addReference(new Reference(folder.getNodeId(), Identifiers.Organizes, Identifiers.ObjectsFolder.expanded(), false));
    }

    /**
     * Adds a variable for each key not present yet; the value of each entry is the platform data type of the key.
     */
    public synchronized void addNodes(Map<String, String> keyMap) {
        for (Map.Entry<String, String> entry : keyMap.entrySet()) {
            NodeId nodeId = newNodeId(entry.getKey());
            // Keys already present are skipped, so a repeated call keeps the current value and
            // data type of that variable.
            if (getNodeManager().containsNode(nodeId)) {
                continue;
            }
            UaVariableNode node = new UaVariableNode.UaVariableNodeBuilder(getNodeContext())
                    .setNodeId(nodeId)
                    .setAccessLevel(AccessLevel.READ_WRITE)
                    .setUserAccessLevel(AccessLevel.READ_WRITE)
                    .setBrowseName(newQualifiedName(entry.getKey()))
                    .setDisplayName(LocalizedText.english(entry.getKey()))
                    .setDataType(dataType(entry.getValue()))
                    .setTypeDefinition(Identifiers.BaseDataVariableType)
                    .build();
            // A new variable holds a null value until its first write.
            node.setValue(new DataValue(Variant.NULL_VALUE));
            getNodeManager().addNode(node);
            folder.addOrganizes(node);
        }
    }

    /**
     * Removes the variables of the keys: a key names one variable ("entityId.propertyId") or an entity, whose
     * variables ("entityId.*") all go (the forward configs pass the entities they no longer forward).
     */
    public synchronized void deleteNodes(List<String> keys) {
        // Works on a snapshot of the nodes, because nodes are removed inside the loop.
        List<UaNode> nodes = new ArrayList<>(getNodeManager().getNodes());
        for (String key : keys) {
            for (UaNode node : nodes) {
                Object id = node.getNodeId().getIdentifier();
                // The added dot keeps key "dev1" from matching "dev10.temp"; "dev1" matches only
                // "dev1" itself and ids starting with "dev1.". Only variables go, never the
                // folder.
                if (node instanceof UaVariableNode && (key.equals(id) || String.valueOf(id).startsWith(key + "."))) {
                    folder.removeOrganizes(node);
                    getNodeManager().removeNode(node);
                }
            }
        }
    }

    /**
     * Sets the values of the variables named by the write values; an unknown node gets Bad_NodeIdUnknown.
     */
    @Override
    public void write(AttributeServices.WriteContext context, List<WriteValue> writeValues) {
        // One status per write value, in the same order as the request.
        List<StatusCode> results = new ArrayList<>(writeValues.size());
        for (WriteValue writeValue : writeValues) {
            Optional<UaNode> node = getNodeManager().getNode(writeValue.getNodeId());
            if (node.isPresent() && node.get() instanceof UaVariableNode) {
                ((UaVariableNode) node.get()).setValue(new DataValue(writeValue.getValue().getValue(), StatusCode.GOOD, DateTime.now()));
                results.add(StatusCode.GOOD);
            } else {
                // A node that exists but is not a variable gets this status too.
                results.add(new StatusCode(StatusCodes.Bad_NodeIdUnknown));
            }
        }
        context.success(results);
    }

    /**
     * Names are matched case-sensitively. Null and unknown names give BaseDataType, which takes a
     * value of any type.
     */
    private static NodeId dataType(String dataType) {
        if (dataType == null) {
            return Identifiers.BaseDataType;
        }
        switch (dataType) {
            case "Double":
                return Identifiers.Double;
            case "Float":
                return Identifiers.Float;
            case "Int":
            case "Integer":
                return Identifiers.Int32;
            case "Long":
                return Identifiers.Int64;
            case "Boolean":
            case "Bool":
                return Identifiers.Boolean;
            case "String":
                return Identifiers.String;
            default:
                return Identifiers.BaseDataType;
        }
    }

    @Override
    public void onDataItemsCreated(List<DataItem> dataItems) {
        subscriptionModel.onDataItemsCreated(dataItems);
    }

    @Override
    public void onDataItemsModified(List<DataItem> dataItems) {
        subscriptionModel.onDataItemsModified(dataItems);
    }

    @Override
    public void onDataItemsDeleted(List<DataItem> dataItems) {
        subscriptionModel.onDataItemsDeleted(dataItems);
    }

    @Override
    public void onMonitoringModeChanged(List<MonitoredItem> monitoredItems) {
        subscriptionModel.onMonitoringModeChanged(monitoredItems);
    }
}
