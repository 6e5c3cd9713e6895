/*
 * Keeps one Eclipse Milo OPC UA client per client record and turns node values into data reports.
 * connect builds an endpoint and identity from the record, downloading certificate files first
 * when needed, then caches the live client under the record id and writes its status; disconnect1
 * tears it down and drops that cache entry. subscription/subscriptionNode and pullValue read
 * through the cached client, and every value goes through installMessageToQueue to the data report
 * processor model, which connect captures on its first call. checkConnection scans statuses and
 * schedules delayed connect1 calls, using the status field as a marker so that each record has at
 * most one reconnect pending.
 */
package com.lanrilor.iiot.apps.accessopcua.model;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.accessopcua.common.KeyLogUtils;
import com.lanrilor.iiot.apps.accessopcua.common.SysConfigUtils;
import com.lanrilor.iiot.apps.accessopcua.common.message.Data2;
import com.lanrilor.iiot.apps.accessopcua.common.message.Entity2;
import com.lanrilor.iiot.apps.accessopcua.common.message.Message2;
import com.lanrilor.iiot.apps.accessopcua.common.opcua.client.CerLoad;
import com.lanrilor.iiot.apps.accessopcua.common.opcua.client.DerPemLoadImp;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.FileUtils;
import com.lanrilor.snest.engine.utils.MinioTemplate;
import com.lanrilor.snest.engine.utils.OssProperties;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.DataType;
import com.lanrilor.snest.sdk.annotation.meta.Model;
import com.lanrilor.snest.sdk.annotation.meta.Property;
import com.lanrilor.snest.sdk.annotation.orm.Option;
import com.lanrilor.snest.sdk.annotation.orm.Selection;
import com.lanrilor.snest.sdk.annotation.validate.Validate;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.milo.opcua.sdk.client.OpcUaClient;
import org.eclipse.milo.opcua.sdk.client.api.identity.AnonymousProvider;
import org.eclipse.milo.opcua.sdk.client.api.identity.IdentityProvider;
import org.eclipse.milo.opcua.sdk.client.api.identity.UsernameProvider;
import org.eclipse.milo.opcua.sdk.client.api.identity.X509IdentityProvider;
import org.eclipse.milo.opcua.sdk.client.api.subscriptions.UaMonitoredItem;
import org.eclipse.milo.opcua.sdk.client.api.subscriptions.UaSubscription;
import org.eclipse.milo.opcua.stack.core.AttributeId;
import org.eclipse.milo.opcua.stack.core.UaException;
import org.eclipse.milo.opcua.stack.core.security.SecurityPolicy;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.QualifiedName;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger;
import org.eclipse.milo.opcua.stack.core.types.enumerated.MonitoringMode;
import org.eclipse.milo.opcua.stack.core.types.enumerated.TimestampsToReturn;
import org.eclipse.milo.opcua.stack.core.types.structured.EndpointDescription;
import org.eclipse.milo.opcua.stack.core.types.structured.MonitoredItemCreateRequest;
import org.eclipse.milo.opcua.stack.core.types.structured.MonitoringParameters;
import org.eclipse.milo.opcua.stack.core.types.structured.ReadValueId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// OPCUA客户端
@Model(name = "iiot_access_opcua_client", displayName = "opcua客户端", type = Model.ModelType.Data)
public class OpcuaClient extends BaseModel<OpcuaClient> {

    /**
     * Entity whose readings this client reports; it becomes the message reporter, is passed to the
     * online/offline calls and is looked up in iiot_entity_info before a reconnect is scheduled.
     */
    @Property(displayName = "实体ID")
    private String entity_id;
    @Property(displayName = "主机ID")
    private String opcua_ip;
    /**
     * Joined after the IP into the endpoint URL; validation allows 0 to 65535.
     */
    @Property(displayName = "端口", dataType = DataType.INTEGER, defaultValue = "0")
    @Validate.Min(value = 0)
    @Validate.Max(value = 65535)
    private Integer opcua_port;
    @Property(displayName = "服务器名称")
    private String opcua_host_name;
    @Property(displayName = "请求模式", defaultValue = "poll")
    @Selection(values = {
            @Option(label = "poll", value = "poll"),
            @Option(label = "push", value = "push"),
    })
    private String opcua_request_type;
    /**
     * Each option value is a Milo SecurityPolicy constant name, because connect passes it to
     * SecurityPolicy.valueOf, and a blank value falls back to None.
     */
    @Property(displayName = "安全策略", defaultValue = "None")
    @Selection(values = {
            @Option(label = "无", value = "None"),
            @Option(label = "Basic128Rsa15", value = "Basic128Rsa15"),
            @Option(label = "Basic256", value = "Basic256"),
            @Option(label = "Basic256Sha256", value = "Basic256Sha256"),
            @Option(label = "Aes128_Sha256_RsaOaep", value = "Aes128_Sha256_RsaOaep"),
            @Option(label = "Aes256_Sha256_RsaPss", value = "Aes256_Sha256_RsaPss"),
    })
    private String opcua_security_policy;
    @Property(displayName = "消息模式", defaultValue = "None")
    @Selection(values = {
            @Option(label = "无", value = "None"),
            @Option(label = "签名", value = "Sign"),
            @Option(label = "签名与加密", value = "Sign&Encrypt"),
    })
    private String opcua_message_security_mode;
    /**
     * Picks the identity provider in connect; Certificate also makes connect download both
     * certificate files before building the client.
     */
    @Property(displayName = "登录方式", defaultValue = "Anonymous")
    @Selection(values = {
            @Option(label = "Anonymous", value = "Anonymous"),
            @Option(label = "User", value = "User"),
            @Option(label = "Certificate", value = "Certificate"),
    })
    private String opcua_authentication_mode;
    @Property(displayName = "用户名")
    private String opcua_username;
    @Property(displayName = "密码")
    private String opcua_password;
    /**
     * Holds an attachment id, not a path; getFilePath turns it into a local file before it is
     * loaded.
     */
    @Property(displayName = "证书文件")
    private String opcua_certificate;
    /**
     * Also an attachment id; its local path is passed as the second argument of getCer.
     */
    @Property(displayName = "证书私钥")
    private String opcua_private_key;
    /**
     * Given in seconds and multiplied by 1000 for Milo, so the default 30 becomes 30000 ms.
     */
    @Property(displayName = "连接超时(秒)", dataType = DataType.INTEGER, defaultValue = "30")
    @Validate.Min(value = 1)
    @Validate.Max(value = 30)
    private Integer opcua_connect_timeout;
    /**
     * Given in minutes and multiplied by 60000, so the default 20 becomes a 1200000 ms session
     * timeout.
     */
    @Property(displayName = "空闲会话超时(分钟)", dataType = DataType.INTEGER, defaultValue = "20")
    @Validate.Min(value = 1)
    @Validate.Max(value = 20)
    private Integer opcua_session_timeout;
    /**
     * Delay in seconds before a scheduled reconnect; checkConnection multiplies it by 1000, so 5
     * becomes 5000 ms.
     */
    @Property(displayName = "重新连接间隔(秒)", dataType = DataType.INTEGER, defaultValue = "5")
    @Validate.Min(value = 5)
    @Validate.Max(value = 300)
    private Integer opcua_reconnect_interval;
    /**
     * Code also writes connectFail, which is not among these options; checkConnection skips
     * records marked reconnected because a delayed connect is already pending for them.
     */
    @Property(displayName = "客户端状态", defaultValue = "connected")
    @Selection(values = {
            @Option(label = "connected", value = "connected"),
            @Option(label = "reconnected", value = "reconnected"),
    })
    private String opcua_client_status;

    private static String TOP_PARENT = "Root";
    private static RecordSet accessMessageQueueRs = null;
    /**
     * Set once from the first successful connect argument and shared by all instances;
     * installMessageToQueue calls it, so values can be reported only after some connect has run.
     */
    private static RecordSet dataReportProcessorRs = null;
    /**
     * Live clients keyed by client record id; connect adds, disconnect1 removes, and the
     * subscription, pull and health-check paths read from it.
     */
    private static Map<String, OpcUaClient> clientMapCache = new HashMap<>();
    /**
     * Maps a node identifier string to the set of entityId_propertyId pairs subscribed to it;
     * valueConsumer fans each change out to every pair in the set.
     */
    private static Map<String, Set<String>> identifierCache = new HashMap<>();
    private static final Logger logger = LoggerFactory.getLogger(OpcuaClient.class);

    /**
     * 建立客户端连接
     *
     * @param rs          opcuaClient
     * @param onOffLineLog 是否需要记录上下线日志
     * @return
     */
    public boolean connect(RecordSet rs, boolean onOffLineLog) {
        // Rejects a missing or empty record set, and then more than one record, before any status
        // is written.
        if (Objects.isNull(rs) || !rs.any()) {
            logger.error("opcua客户端建立连接connect recordSet不能为空");
            return false;
        }
        if (1 != rs.size()) {
            logger.error("opcua客户端建立连接connect recordSet期望单一记录");
            return false;
        }
        // Captured from the first record set that reaches this point, so later calls reuse that
        // same processor handle.
        if (Objects.isNull(dataReportProcessorRs)) {
            dataReportProcessorRs = rs.getMeta().get("iiot_datareport_processor");
        }

        // A blank mode marks the record connectFail before throwing, so checkConnection will still
        // retry it.
        String authenticationMode = rs.getStr("opcua_authentication_mode");
        if (StringUtils.isBlank(authenticationMode)) {
            markConnectFail(rs);
            throw new AppException("opcua接入服务-->opcua客户端创建失败，认证方式不能为空");
        }

        // 获取证书文件路径
        String certPath = "";
        String certKey = "";
        // Only Certificate mode downloads files; a download failure also marks connectFail before
        // the exception is rethrown to the caller.
        if (authenticationMode.equals("Certificate")) {
            String derFileId = rs.getStr("opcua_certificate");
            String pemFileId = rs.getStr("opcua_private_key");
            try {
                certPath = getFilePath(rs, derFileId);
                certKey = getFilePath(rs, pemFileId);
            } catch (RuntimeException e) {
                markConnectFail(rs);
                throw e;
            }
        }

        String ip = rs.getStr("opcua_ip");
        Integer port = rs.getInt("opcua_port");
        String suffix = rs.getStr("opcua_host_name");
        String username = rs.getStr("opcua_username");
        String password = rs.getStr("opcua_password");
        String entityId = rs.getStr("entity_id");
        String endPointUrl = "opc.tcp://" + ip + ":" + port;
        if (StringUtils.isNotBlank(suffix)) {
            endPointUrl = endPointUrl + "/" + suffix;
        }

        OpcUaClient client = null;
        boolean result;
        try {
            // 证书格式
            X509Certificate certificate = null;
            KeyPair keyPair = null;
            // Certificate and key pair stay null unless both paths were resolved, so Anonymous and
            // User modes build a client without them.
            if (StringUtils.isNotBlank(certPath) && StringUtils.isNotBlank(certKey)) {
                File cerfile = new File(certPath);
                CerLoad cerLoad = new DerPemLoadImp();
                certificate = cerLoad.getCer(cerfile, certKey);
                keyPair = cerLoad.getKeyPair(cerfile);
            }

            Integer sessionTimeout = rs.getInt("opcua_session_timeout");
            // 客户端
            Integer connectTimeout = rs.getInt("opcua_connect_timeout");
            String finalEndPointUrl = endPointUrl;
            X509Certificate finalCertificate = certificate;
            KeyPair finalKeyPair = keyPair;
            // The selected policy URI drives the endpoint filter below; for example Basic256Sha256
            // picks the first server endpoint advertising that policy's URI.
            String policyUri = SecurityPolicy.valueOf(StringUtils.defaultIfBlank(rs.getStr("opcua_security_policy"), "None")).getUri();
            client = OpcUaClient.create(
                     // 节点地址
                     endPointUrl
                    , endpoints -> {
                        // When no endpoint matches, Optional.get throws, which lands in one of the
                        // catch blocks and makes connect return false.
                        Optional<EndpointDescription> endpoint = endpoints.stream()
                                .filter(e -> e.getSecurityPolicyUri().equals(policyUri))
                                .findFirst();
                        EndpointDescription endpointDescription = endpoint.get();
                        // Copies the chosen endpoint but replaces its URL with the one built from
                        // the record, so the session uses the configured host and port rather than
                        // the address the server advertises.
                        EndpointDescription newEndpoint = new EndpointDescription(
                                finalEndPointUrl,
                                endpointDescription.getServer(),
                                endpointDescription.getServerCertificate(),
                                endpointDescription.getSecurityMode(),
                                endpointDescription.getSecurityPolicyUri(),
                                endpointDescription.getUserIdentityTokens(),
                                endpointDescription.getTransportProfileUri(),
                                endpointDescription.getSecurityLevel());
                        return Optional.of(newEndpoint);
                    }
                    , configBuilder -> {
                        // Sets session, connect and fixed 60000 ms request timeouts in
                        // milliseconds; a record with a 2 minute session and a 10 second connect
                        // yields 120000 and 10000.
                        configBuilder
                                .setApplicationName(LocalizedText.english("eclipse milo opc-ua client"))
                                .setApplicationUri("urn:eclipse:milo:examples:client")
                                .setSessionTimeout(UInteger.valueOf(sessionTimeout * 1000 * 60))
                                .setConnectTimeout(UInteger.valueOf(connectTimeout * 1000))
                                .setRequestTimeout(UInteger.valueOf(60000));
                        // 安全证书
                        if (finalCertificate != null) {
                            // The certificate and key pair are applied only when present, that is,
                            // only in Certificate mode.
                            configBuilder.setCertificate(finalCertificate);
                        }
                        if (finalKeyPair != null) {
                            configBuilder.setKeyPair(finalKeyPair);
                        }
                        // 用户登录
                        if (authenticationMode.equals("Anonymous")) {
                            // Any mode other than these three sets no identity provider here,
                            // leaving the choice to Milo's builder.
                            IdentityProvider identityProvider = new AnonymousProvider();
                            configBuilder.setIdentityProvider(identityProvider);
                        } else if (authenticationMode.equals("User")) {
                            IdentityProvider identityProvider = new UsernameProvider(username, password);
                            configBuilder.setIdentityProvider(identityProvider);
                        } else if (authenticationMode.equals("Certificate")) {
                            // 用户证书登录
                            IdentityProvider identityProvider = new X509IdentityProvider(finalCertificate, finalKeyPair.getPrivate());
                            configBuilder.setIdentityProvider(identityProvider);
                        }
                        return configBuilder.build();
                    }
            );
            logger.info("opcua接入服务-->开始创建客户端：endPointUrl:" + endPointUrl);
            // Blocks until the session is up; failures arrive as ExecutionException, and the cache
            // entry and connected status are written only after this succeeds.
            client.connect().get();
            clientMapCache.put(rs.getId(), client);
            rs.update(new HashMap<String, Object>() {
                {
                    put("opcua_client_status", "connected");
                }
            });
            if (onOffLineLog) {
                // The online call goes to the entity business model only when the caller asks for
                // on/off-line logging, as the reconnect path does.
                rs.getMeta().get("iiot_access_opcua_entity_business").call("online", entityId);
            }
            String msg = String.format("opcua接入服务-->实体【%s】对应的opcua客户端连接成功", entityId);
            logger.info(msg);
            KeyLogUtils.info(rs.getMeta().get("iiot_log_loki"), msg);
            result = true;
        } catch (InterruptedException | ExecutionException e) {
            logger.info("InterruptedException连接失败：", e);
            result = false;
        } catch (UaException e) {
            logger.info("UaException连接失败1：", e);
            result = false;
        } catch (Exception e) {
            logger.error("UaException连接失败2：", e);
            result = false;
        }
        // Every failed attempt, whatever the exception, ends with the record marked connectFail so
        // that checkConnection picks it up on its next scan.
        if (!result) {
            logger.info("opcua接入服务-->实体【{}】对应的opcua客户端连接失败", entityId);
            if (client != null) {
                // the failed client would keep its session on the server and try again on its own
                client.disconnect();
            }
            markConnectFail(rs);
        }
        return result;
    }

    /**
     * Writes the failure status that checkConnection treats as needing a reconnect.
     */
    private void markConnectFail(RecordSet rs) {
        rs.update(new HashMap<String, Object>() {
            {
                put("opcua_client_status", "connectFail");
            }
        });
    }

    /**
     * Resolves an attachment id to a local file: it reads the attachment's storage key and name,
     * downloads the object from MinIO using system config (bucket defaults to apps) and copies it
     * under the certs folder, returning the absolute path; a missing attachment or object raises
     * AppException.
     */
    private String getFilePath(RecordSet rs, String fileId) {
        List<Map<String, Object>> fileResult = rs.getMeta().get("meta_attachment").search(Filter.equal("id", fileId), Arrays.asList("key", "name"), 1, 0, "");
        if (!Objects.isNull(fileResult) && !fileResult.isEmpty()) {
            Map<String, Object> fileMap = fileResult.get(0);
            String fileKey = (String) fileMap.get("key");
            String fileName = (String) fileMap.get("name");

            String minioEndpoint = SysConfigUtils.getByKey(rs,"minio.endpoint");
            String minioAccessKey = SysConfigUtils.getByKey(rs,"minio.accessKey");
            String minioSecretKey = SysConfigUtils.getByKey(rs,"minio.secretKey");
            String minioBucketName = SysConfigUtils.getByKeyOrDefault(rs,"minio.bucketName","apps");

            OssProperties ossProperties = new OssProperties(minioEndpoint, minioAccessKey, minioSecretKey, minioBucketName);
            MinioTemplate minioTemplate = MinioTemplate.getInstance(ossProperties);
            // Creates the bucket when absent so getObject reads from an existing bucket.
            if (!minioTemplate.bucketExists(minioBucketName)) {
                minioTemplate.makeBucket(minioBucketName);
            }

            // 从minio获取文件流并保存为本地文件
            InputStream inputStream = minioTemplate.getObject(minioBucketName, fileKey);
            if (Objects.isNull(inputStream)) {
                throw new AppException(String.format("opcua客户端连接失败，未找到文件key为%s的文件信息", fileKey));
            }

            // Rooted at the file system root, not the working directory, so the folder must be
            // creatable there.
            String rootPath = File.separator + "tempFile" + File.separator + "opcua" + File.separator + "certs";
            logger.info("rootPath:" + rootPath);
            File checkFolder = new File(rootPath);
            logger.info("checkFolder绝对路径为：" + checkFolder.getAbsolutePath());
            logger.info("checkFolder.isDirectory()结果为" + checkFolder.isDirectory());
            logger.info("checkFolder exists()结果为" + checkFolder.exists());
            logger.info("checkFolder canRead()结果为" + checkFolder.canRead());
            if (!checkFolder.isDirectory()) {
                boolean success = checkFolder.mkdirs();
                if (success) {
                    System.out.println("目录创建成功");
                } else {
                    System.out.println("目录创建失败");
                }
            }
            File outputFile = new File(rootPath, fileName);
            try {
                // The stored attachment name becomes the file name, so the canonical path is
                // checked to keep the file inside the certs folder; a name containing
                // parent-directory segments is refused before anything is written.
                if (!outputFile.getCanonicalFile().toPath().startsWith(checkFolder.getCanonicalFile().toPath())) {
                    throw new AppException("opcua接入服务-->获取客户端证书文件失败，文件名无效：" + fileName);
                }
                FileUtils.copyInputStreamToFile(inputStream, outputFile);
            } catch (IOException e) {
                throw new AppException(e);
            }
            return outputFile.getAbsolutePath();
        }
        throw new AppException("opcua接入服务-->获取客户端证书文件失败，未找到文件，ID：" + fileId);
    }

    /**
     * disconnect
     *
     * @param rs           opcuaClient
     * @param onOffLineLog 是否需要记录log日志
     * @param reason       断开原因
     * @return
     */
    public boolean disconnect(RecordSet rs, boolean onOffLineLog, String reason) {
        // Delegates with record deletion enabled, so a normal disconnect also deletes the client
        // record once a client was cached.
        return disconnect1(rs, onOffLineLog, reason, true);
    }

    /**
     * disconnect
     *
     * @param rs             opcuaClient
     * @param onOffLineLog   是否需要记录log日志
     * @param reason         断开原因
     * @param removeClientRs 是否删除客户端记录
     * @return
     */
    public boolean disconnect1(RecordSet rs, boolean onOffLineLog, String reason, boolean removeClientRs) {
        // Same single-record precondition as connect; both failures return false without touching
        // the cache.
        if (Objects.isNull(rs) || !rs.any()) {
            logger.error("opcua客户端exit recordSet不能为空");
            return false;
        }
        if (1 != rs.size()) {
            logger.error("opcua客户端exit recordSet期望单一记录");
            return false;
        }
        try {
            OpcUaClient opcUaClient = clientMapCache.get(rs.getId());
            // With no cached client it returns true at once, so neither the record deletion nor
            // the offline call happens on this path.
            if (Objects.isNull(opcUaClient)) {
                return true;
            }
            // Subscriptions are cleared before disconnecting so their monitored items stop feeding
            // valueConsumer.
            opcUaClient.getSubscriptionManager().clearSubscriptions();
            CompletableFuture<OpcUaClient> disconnect = opcUaClient.disconnect();
            disconnect.get();
            String entityId = rs.getStr("entity_id");
            if (onOffLineLog) {
                // The offline call gets the caller's reason, for example the session-check text
                // used by checkConnection.
                rs.getMeta().get("iiot_access_opcua_entity_business").call("offline", entityId, reason);
            }

            String opcuaClientStatus = rs.getStr("opcua_client_status");
            String msg = String.format("opcua接入服务-->实体【%s】对应的opcua客户端断开连接成功,原有状态：%s", entityId, opcuaClientStatus);
            logger.info(msg);
            KeyLogUtils.info(rs.getMeta().get("iiot_log_loki"), msg);
        } catch (InterruptedException e) {
            String msg = "opcua客户端断开连接失败1：" + e;
            logger.error(msg, e);
            KeyLogUtils.error(rs.getMeta().get("iiot_log_loki"), msg);
        } catch (ExecutionException e) {
            String msg = "opcua客户端断开连接失败2：" + e;
            logger.error(msg, e);
            KeyLogUtils.error(rs.getMeta().get("iiot_log_loki"), msg);
        }
        // 清除缓存
        clientMapCache.remove(rs.getId());
        if (removeClientRs) {
            rs.delete();
        }
        // Returns true after every validated call, including a failed disconnect.
        return true;
    }

    /**
     * 异步调用方法
     *
     * @param rs
     * @param args
     * @return
     */
    public boolean connect1(RecordSet rs, Map<String, Object> args) {
        // Entry point for the task scheduler: args must carry the record id and an onOffLineLog
        // Boolean; a missing flag fails on unboxing.
        if (MapUtils.isEmpty(args)) {
            logger.error("opcua客户端connect1参数args不能为空");
            return false;
        }
        String id = (String) args.get("id");
        boolean onOffLineLog = (Boolean) args.get("onOffLineLog");
        // Browses the id to get a single-record set, which is the shape connect requires.
        return connect(rs.browse(id), onOffLineLog);
    }

    /**
     * 对指定的nodeId进行订阅
     *
     * @param rs
     * @param keys [{id:"",interval:""}]   interval单位是毫秒
     * @return
     */
    public List<UaMonitoredItem> subscription(RecordSet rs, List<Map<String, Object>> keys) {
        // Requires one record; the client comes from the cache, so connect must have succeeded for
        // this record first.
        if (Objects.isNull(rs) || rs.size() != 1) {
            throw new AppException("subscriptionNode入参rs期望单一记录");
        }
        OpcUaClient client = clientMapCache.get(rs.getId());
        return subscriptionNode(keys, client);
    }


    /**
     * 点位订阅
     *
     * @param keys
     * @param client
     * @return
     */
    public List<UaMonitoredItem> subscriptionNode(List<Map<String, Object>> keys, OpcUaClient client) {
        // Creates a new subscription on every call; each key needs id (a parseable NodeId string),
        // interval in milliseconds as an Integer, plus entity_id and property_id.
        try {
            // 创建发布间隔0.5秒的订阅 interval
            UaSubscription subscription = client.getSubscriptionManager().createSubscription(500.0).get();
            List<MonitoredItemCreateRequest> list = new ArrayList<>();
            for (Map<String, Object> keyMap : keys) {
                String id = (String) keyMap.get("id");
                Integer interval = (Integer) keyMap.get("interval");
                String entityId = (String) keyMap.get("entity_id");
                String propertyId = (String) keyMap.get("property_id");

                // 订阅点位
                NodeId node = NodeId.parse(id);
                String identifier = node.getIdentifier().toString();
                Set<String> valueSet;
                // Pairs are added to an existing set rather than replacing it, so several entity
                // properties bound to one identifier all receive its changes; a repeated pair is
                // kept once.
                if (identifierCache.containsKey(identifier)) {
                    valueSet = identifierCache.get(identifier);
                } else {
                    valueSet = new HashSet<>();
                }
                String cacheValue = entityId + "_" + propertyId;
                valueSet.add(cacheValue);

                identifierCache.put(identifier, valueSet);
                // Monitors only the Value attribute of the node.
                ReadValueId readValueId = new ReadValueId(node, AttributeId.Value.uid(), null, QualifiedName.NULL_VALUE);
                // Uses the key's interval as the sampling interval, a queue of 10 values and
                // discard-oldest, so under load the newest values survive.
                MonitoringParameters parameters = new MonitoringParameters(subscription.nextClientHandle(), interval.doubleValue(), null, UInteger.valueOf(10), true);
                MonitoredItemCreateRequest request = new MonitoredItemCreateRequest(readValueId, MonitoringMode.Reporting, parameters);
                list.add(request);
            }

            List<UaMonitoredItem> uaMonitoredItems = subscription.createMonitoredItems(TimestampsToReturn.Both, list).get();
            for (UaMonitoredItem dataItem : uaMonitoredItems) {
                // Every created item routes changes to valueConsumer, which resolves targets
                // through identifierCache rather than per-item state.
                dataItem.setValueConsumer(this::valueConsumer);
            }
            return uaMonitoredItems;
        } catch (InterruptedException | ExecutionException e) {
            logger.error("opcua客户端订阅失败：", e);
            // Failures are logged and yield an empty list instead of propagating.
            return Collections.emptyList();
        }
    }

    /**
     * 点位返回值解析
     *
     * @param uaMonitoredItem
     * @param dataValue
     */
    private void valueConsumer(UaMonitoredItem uaMonitoredItem, DataValue dataValue) {
        // Looks up targets by the node's identifier string only, matching how subscriptionNode
        // filled the cache.
        String identifier = uaMonitoredItem.getReadValueId().getNodeId().getIdentifier().toString();
        Set<String> values = identifierCache.get(identifier);
        if (CollectionUtils.isEmpty(values)) {
            return;
        }
        Object value = dataValue.getValue().getValue();
        for (String entityAndProperty : values) {
            // Splits at the first underscore only: e1_temp_max gives entity e1 and property
            // temp_max, so the property id may contain underscores but the entity id may not.
            String[] splitStrs = entityAndProperty.split("_", 2);
            String entityId = splitStrs[0];
            String propertyId = splitStrs[1];
            logger.debug("opcua接入服务->valueConsumer:实体ID：【{}】,属性ID：【{}】,值：【{}】", entityId, propertyId, value);
            installMessageToQueue(entityId, propertyId, value);
        }
    }


    /**
     * pullValue
     *
     * @param rs         opcuaClient
     * @param entityId   实体ID
     * @param propertyId 属性id
     * @param nodeId     集点ID
     */
    public void pullValue(RecordSet rs, String entityId, String propertyId, String nodeId) {
        // Returns quietly when the record has no live client, as after a failed connect or before
        // a reconnect completes.
        OpcUaClient client = clientMapCache.get(rs.getId());
        if (Objects.isNull(client)) {
            logger.debug("实体未找到对应的OPCUA客户端信息，pullValue结束");
            return;
        }
        try {
            NodeId node = NodeId.parse(nodeId);
            // A max age of 0 asks the server for a current value instead of a cached one.
            DataValue dataValue = client.readValue(0, TimestampsToReturn.Both, node).get();
            Object value = dataValue.getValue().getValue();
            logger.info("pullValue:实体ID：【{}】,属性ID：【{}】,值：【{}】", entityId, propertyId, value);
            installMessageToQueue(entityId, propertyId, value);
        } catch (InterruptedException e) {
            logger.error("opcua接入服务->pullValue失败1：" + e.getMessage());
        } catch (ExecutionException e) {
            logger.error("opcua接入服务->pullValue失败2：" + e.getMessage());
        }
    }

    /**
     * 封装成统一数据传递格式，传入dataProcessor进行处理
     *
     * @param entityId
     * @param propertyId
     * @param value
     */
    public void installMessageToQueue(String entityId, String propertyId, Object value) {
        // The same millisecond timestamp serves as sequence number, message time and the key of
        // the property snapshot, so two reports built in one millisecond share the same seq.
        long ts = System.currentTimeMillis();
        Message2 message = new Message2();
        message.seq = ts;
        message.ts = ts;
        message.reporter = entityId;
        message.type = "DataReport";

        message.data = new Data2();
        message.data.dataType = "ReportData";

        Entity2 entity = new Entity2();
        entity.id = entityId;
        entity.ps = new HashMap<>();
        // A LinkedHashMap is required because entity.ps takes that type; the cast below succeeds
        // only since the map is created as one, and the property comes before the empty qs entry.
        Map<String, Object> map = new LinkedHashMap<>();
        map.put(propertyId, value);
        map.put("qs", new HashMap<>());
        entity.ps.put(String.valueOf(ts), (LinkedHashMap<String, Object>) map);
        message.data.models = new ArrayList<>();
        message.data.models.add(entity);
        String jsonString = JSON.toJSONString(message);
        logger.info(jsonString);
        // Relies on dataReportProcessorRs set by an earlier connect; the processor receives the
        // JSON text, not the object.
        dataReportProcessorRs.call("process", jsonString);
    }

    /**
     * 检查状态不为reconnected的opcua客户端，以下情况需要重连：
     * 1.记录状态为connectFail
     * 2.内存引用缓存中不存在该客户端
     * 3.内存引用的会话未完成，此时先disconnect
     * 需要重连的记录更新状态为reconnected，并间隔N秒后进行重连
     *
     * @param rs
     */
    public void checkConnection(RecordSet rs) {

        // Reads at most 10000 records whose status is not reconnected; records already waiting on
        // a delayed connect are skipped so they are not scheduled twice.
        List<Map<String, Object>> clientMapList = rs.getMeta().get("iiot_access_opcua_client")
                .search(Filter.notEqual("opcua_client_status", "reconnected"),
                        new ArrayList<>(Arrays.asList("entity_id", "opcua_client_status", "opcua_reconnect_interval")), 10000, 0, "");

        if (CollectionUtils.isEmpty(clientMapList)) {
            return;
        }

        for (Map<String, Object> clientMap : clientMapList) {
            try {
                String id = (String) clientMap.get("id");
                String status = (String) clientMap.get("opcua_client_status");
                String entityId = (String) clientMap.get("entity_id");
                Integer reconnectInterval = (Integer) clientMap.get("opcua_reconnect_interval");
                boolean needReconnect = false;
                // Three cases trigger a reconnect: a recorded connect failure, no cached client,
                // or a cached client whose session future has not completed, which is first
                // disconnected while keeping its record.
                if ("connectFail".equals(status)) {
                    needReconnect = true;
                } else {
                    OpcUaClient opcUaClient = clientMapCache.get(id);
                    if (opcUaClient == null) {
                        needReconnect = true;
                    } else if (!opcUaClient.getSession().isDone()) {
                        rs.browse(id)
                                .call("disconnect1", true, "会话检测异常，断线连接", false);
                        needReconnect = true;
                    }
                }

                if (needReconnect) {
                    // Marked reconnected before the entity check, so a record whose entity is gone
                    // stays excluded from later scans and is never retried.
                    rs.browse(id).update(new HashMap<String, Object>() {
                        {
                            put("opcua_client_status", "reconnected");
                        }
                    });
                    // 判断实体对应的状态
                    RecordSet entityRs = rs.getMeta().get("iiot_entity_info").find(Filter.equal("id", entityId), 100, 0, null);
                    if (Objects.isNull(entityRs) || !entityRs.any()) {
                        logger.error("opcua接入服务-->实体ID【{}】已停用，不在进行重连", entityId);
                        continue;
                    }
                    logger.info("opcua接入服务-->实体ID【{}】对应的opcua客户端{}秒后进行重连", entityId, reconnectInterval);
                    Map<String, Object> args = new HashMap<>();
                    args.put("id", id);
                    args.put("onOffLineLog", true);
                    // Schedules connect1 after the interval in milliseconds, such as 5 seconds
                    // giving 5000, with on/off-line logging on; connect then writes connected or
                    // connectFail, which brings the record back into later scans.
                    rs.getMeta().get("iiot_task_scheduler").call(
                            "delay_with_args", "iiot_access_opcua_client.connect1", "iiot_access_opcua_client", "connect1", args, reconnectInterval * 1000, null);
                }
            } catch (Exception e) {
                // Each record is handled in its own try, so one failing record does not stop the
                // rest of the scan.
                logger.error("opcua接入-->客户端重连失败：", e);
            }
        }
    }
}
