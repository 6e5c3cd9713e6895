package com.lanrilor.iiot.apps.accessopcua;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Set;

import org.eclipse.milo.opcua.sdk.core.AccessLevel;
import org.eclipse.milo.opcua.sdk.core.Reference;
import org.eclipse.milo.opcua.sdk.server.OpcUaServer;
import org.eclipse.milo.opcua.sdk.server.api.DataItem;
import org.eclipse.milo.opcua.sdk.server.api.ManagedNamespaceWithLifecycle;
import org.eclipse.milo.opcua.sdk.server.api.MonitoredItem;
import org.eclipse.milo.opcua.sdk.server.api.config.OpcUaServerConfig;
import org.eclipse.milo.opcua.sdk.server.identity.AnonymousIdentityValidator;
import org.eclipse.milo.opcua.sdk.server.identity.CompositeValidator;
import org.eclipse.milo.opcua.sdk.server.identity.UsernameIdentityValidator;
import org.eclipse.milo.opcua.sdk.server.identity.X509IdentityValidator;
import org.eclipse.milo.opcua.sdk.server.nodes.UaFolderNode;
import org.eclipse.milo.opcua.sdk.server.nodes.UaVariableNode;
import org.eclipse.milo.opcua.sdk.server.util.SubscriptionModel;
import org.eclipse.milo.opcua.stack.core.Identifiers;
import org.eclipse.milo.opcua.stack.core.security.DefaultCertificateManager;
import org.eclipse.milo.opcua.stack.core.security.DefaultTrustListManager;
import org.eclipse.milo.opcua.stack.core.security.SecurityPolicy;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.DateTime;
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;
import org.eclipse.milo.opcua.stack.core.types.enumerated.MessageSecurityMode;
import org.eclipse.milo.opcua.stack.core.types.structured.BuildInfo;
import org.eclipse.milo.opcua.stack.core.util.SelfSignedCertificateBuilder;
import org.eclipse.milo.opcua.stack.core.util.SelfSignedCertificateGenerator;
import org.eclipse.milo.opcua.stack.server.EndpointConfiguration;
import org.eclipse.milo.opcua.stack.server.security.DefaultServerCertificateValidator;

/**
 * An OPC UA server (Eclipse Milo) in the test's process at path /milo: folder Line1 with Temperature and Speed; anonymous
 * login, user operator with password secret, or a user certificate with common name opcua-client.
 */
final class MiloServer {
    final OpcUaServer server;
    final int port;
    final Line line;
    volatile X509Certificate x509Login;

    MiloServer() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        KeyPair keyPair = SelfSignedCertificateGenerator.generateRsaKeyPair(2048);
        X509Certificate certificate = new SelfSignedCertificateBuilder(keyPair).setCommonName("opcua-test").setOrganization("test").setCountryCode("CN")
                .setApplicationUri("urn:accessopcua:test").addIpAddress("127.0.0.1").build();
        DefaultTrustListManager trustList = new DefaultTrustListManager(Files.createTempDirectory("milo-pki").toFile());
        EndpointConfiguration endpoint = EndpointConfiguration.newBuilder()
                .setBindAddress("127.0.0.1").setHostname("127.0.0.1").setBindPort(port).setPath("/milo")
                .setCertificate(certificate).setSecurityPolicy(SecurityPolicy.None).setSecurityMode(MessageSecurityMode.None)
                .addTokenPolicies(OpcUaServerConfig.USER_TOKEN_POLICY_ANONYMOUS, OpcUaServerConfig.USER_TOKEN_POLICY_USERNAME, OpcUaServerConfig.USER_TOKEN_POLICY_X509).build();
        OpcUaServerConfig config = OpcUaServerConfig.builder()
                .setApplicationUri("urn:accessopcua:test").setApplicationName(LocalizedText.english("opcua test"))
                .setProductUri("urn:accessopcua:test").setEndpoints(Set.of(endpoint))
                .setBuildInfo(new BuildInfo("urn:accessopcua:test", "test", "opcua test", OpcUaServer.SDK_VERSION, "", DateTime.now()))
                .setCertificateManager(new DefaultCertificateManager(keyPair, certificate)).setTrustListManager(trustList)
                .setCertificateValidator(new DefaultServerCertificateValidator(trustList))
                .setIdentityValidator(new CompositeValidator(AnonymousIdentityValidator.INSTANCE, new X509IdentityValidator(c -> {
                    x509Login = c;
                    return c.getSubjectX500Principal().getName().contains("CN=opcua-client");
                }), new UsernameIdentityValidator(false, c -> "operator".equals(c.getUsername()) && "secret".equals(c.getPassword())))).build();
        server = new OpcUaServer(config);
        line = new Line(server);
        line.startup();
        server.startup().get();
    }

    /** The node id text of a variable of Line1, as the IO tags name it. */
    String address(String name) {
        return new NodeId(line.getNamespaceIndex(), "Line1/" + name).toParseableString();
    }

    void set(String name, Object value) {
        line.set(name, value);
    }

    void stop() throws Exception {
        server.shutdown().get();
    }

    static final class Line extends ManagedNamespaceWithLifecycle {
        private final SubscriptionModel subscriptions;

        Line(OpcUaServer server) {
            super(server, "urn:accessopcua:test:line");
            subscriptions = new SubscriptionModel(server, this);
            getLifecycleManager().addLifecycle(subscriptions);
            getLifecycleManager().addStartupTask(this::build);
        }

        void set(String name, Object value) {
            ((UaVariableNode) getNodeManager().get(newNodeId("Line1/" + name))).setValue(new DataValue(new Variant(value)));
        }

        private void build() {
            UaFolderNode folder = new UaFolderNode(getNodeContext(), newNodeId("Line1"), newQualifiedName("Line1"), LocalizedText.english("Line1"));
            getNodeManager().addNode(folder);
            folder.addReference(new Reference(folder.getNodeId(), Identifiers.Organizes, Identifiers.ObjectsFolder.expanded(), false));
            variable(folder, "Speed", Identifiers.Int32, new Variant(42));
            variable(folder, "Temperature", Identifiers.Double, new Variant(21.5));
        }

        private void variable(UaFolderNode folder, String name, NodeId type, Variant value) {
            UaVariableNode node = new UaVariableNode.UaVariableNodeBuilder(getNodeContext())
                    .setNodeId(newNodeId("Line1/" + name)).setBrowseName(newQualifiedName(name)).setDisplayName(LocalizedText.english(name))
                    .setAccessLevel(AccessLevel.toValue(AccessLevel.READ_WRITE)).setUserAccessLevel(AccessLevel.toValue(AccessLevel.READ_WRITE))
                    .setDataType(type).setTypeDefinition(Identifiers.BaseDataVariableType).build();
            node.setValue(new DataValue(value));
            getNodeManager().addNode(node);
            folder.addOrganizes(node);
        }

        @Override
        public void onDataItemsCreated(List<DataItem> dataItems) {
            subscriptions.onDataItemsCreated(dataItems);
        }

        @Override
        public void onDataItemsModified(List<DataItem> dataItems) {
            subscriptions.onDataItemsModified(dataItems);
        }

        @Override
        public void onDataItemsDeleted(List<DataItem> dataItems) {
            subscriptions.onDataItemsDeleted(dataItems);
        }

        @Override
        public void onMonitoringModeChanged(List<MonitoredItem> monitoredItems) {
            subscriptions.onMonitoringModeChanged(monitoredItems);
        }
    }
}
