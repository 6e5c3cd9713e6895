/*
 * Lists the address points of a device for a configuration screen and records each lookup as a row
 * of this model. getAddressPath first completes the protocol settings through getProtocolConfig.
 * For OPC UA it then tries a direct connection that walks the server's nodes, caches the leaf
 * addresses in Redis and returns one level of the tree. Otherwise it sends a request to the
 * device's gateway and polls this model until a row for the same device type, config string and
 * entity is marked finished. The row id it returns is what getAddressList and getCount take later:
 * they read the stored config to rebuild the Redis key, or fall back to the row's content tree,
 * and page the children of a dotted path. deleteExpireData clears rows older than seven days and
 * the rows of one entity.
 */
package com.lanrilor.iiot.apps.config.model.main;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lanrilor.iiot.apps.config.common.CRC16;
import com.lanrilor.iiot.apps.config.common.DateUtil;
import com.lanrilor.iiot.apps.config.common.message.Data;
import com.lanrilor.iiot.apps.config.common.message.Message;
import com.lanrilor.iiot.apps.config.common.opcua.OpcuaAddressDto;
import com.lanrilor.iiot.apps.config.common.opcua.OpcuaAddressTreeDto;
import com.lanrilor.iiot.apps.config.common.opcua.OpcuaUtil;
import com.lanrilor.iiot.apps.config.utils.BinaryUtils;
import com.lanrilor.iiot.apps.config.utils.SysConfigUtils;
import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.data.access.ModelDataAccessFactory;
import com.lanrilor.snest.engine.data.access.ModelTypeEnum;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.FileUtils;
import com.lanrilor.snest.engine.utils.IPUtil;
import com.lanrilor.snest.engine.utils.MinioTemplate;
import com.lanrilor.snest.engine.utils.OssProperties;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.milo.opcua.sdk.client.OpcUaClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 地址数据存储
 *
 */
@SDK.Model(name = "iiot_config_address_info", displayFormat = "{name}"
        , displayName = "地址位", parent = "iiot_factory_scope", type = SDK.Model.ModelType.Buss, isAutoLog = Bool.True)
public class ConfigAddressInfo extends Model {
    /**
     * Stored lowercased by getAddressPath and compared exactly with the requested type when
     * earlier rows are looked up.
     */
    static Property device_type = Property.String().displayName("设备类型").tooltips("请选择物模型物模型名称").isRequired();

    /**
     * Part of the lookup key together with device_type and config; deleteExpireData also removes
     * rows by this value.
     */
    static Property entity_id = Property.String().displayName("设备物实体id").tooltips("请选择设备物实体id");

    /**
     * Holds the protocol settings serialized as one JSON string. Lookups match the whole string,
     * so any changed setting leads to a new row, and getAddressList parses it back to rebuild the
     * Redis key.
     */
    static Property config = Property.String().length(2000).displayName("配置信息").tooltips("请选择配置信息").isRequired();

    /**
     * Written as false before a request goes out; the wait loop in getAddressPath only accepts
     * rows where it is true.
     */
    static Property finished = Property.Boolean().displayName("接收完成").tooltips("接收完成").defaultValue(false);

    /**
     * JSON array of OpcuaAddressTreeDto entries, each with a parent_id, which getAddressPath
     * parses to return either the top levels or one node's children.
     */
    static Property content_tree = Property.Text().displayName("地址位数据的树结构数据").length(209715200);

    /**
     * JSON tree of nodes with Name and Children keys that getAddressList walks when the Redis
     * address hash is empty.
     */
    static Property content = Property.Text().displayName("地址位数据的内容").length(209715200);

    /**
     * Read only once finished is true. A false value makes the first lookup in getAddressPath
     * delete the row and resend, and makes the wait loop throw.
     */
    static Property success = Property.Boolean().displayName("成功失败标志");

    /**
     * Written to the error log when success is false.
     */
    static Property error_msg = Property.Text().displayName("错误信息").length(1048576);

    /**
     * Not stored: this field and the five after it name the columns of the table rows that
     * getAddressList builds from cached OPC UA addresses.
     */
    static Property Name = Property.String().displayName("名称").isStore(Bool.False);

    static Property Address = Property.String().displayName("地址").isStore(Bool.False);

    static Property Value = Property.String().displayName("当前值").isStore(Bool.False);

    static Property DataType = Property.String().displayName("值类型").isStore(Bool.False);

    static Property AccessLevel = Property.String().displayName("读/写").isStore(Bool.False);

    static Property Description = Property.String().displayName("描述").isStore(Bool.False);

    private static final Logger logger = LoggerFactory.getLogger(ConfigAddressInfo.class);

    /**
     * path为用户指点的地址位
     */
    @SDK.MethodService(name = "getAddressPath", description = "获取地址树", auth = "getAddressPath")
    public Map<String, Object> getAddressPath(RecordSet rs, String entityId, String deviceType, Map<String, Object> config, String pathId, Boolean dataFromSmdc) throws Exception {
        //加入对config留空时自动取协议的处理
        config = (Map<String, Object>) rs.call("getProtocolConfig", entityId, deviceType, config);
        // Lowercasing happens only after getProtocolConfig has run, so the OPC UA checks there see
        // the type as passed. From here on the stored and compared value is lowercase, so "OPCUA"
        // becomes "opcua".
        deviceType = deviceType.toLowerCase();
        // The same string is stored in config, used as the lookup key and sent to the gateway, so
        // it keeps the real secrets; only logConfigStr is masked.
        String configStr = JSONObject.toJSONString(config);
        //日志中不输出密码类参数
        String logConfigStr = configStr;
        if (config != null && (config.get("Password") != null || config.get("CertKey") != null)) {
            // Masking works on a copy, so config and configStr keep the real Password and CertKey
            // values.
            Map<String, Object> logConfig = new HashMap<>(config);
            if (logConfig.get("Password") != null) {
                logConfig.put("Password", "******");
            }
            if (logConfig.get("CertKey") != null) {
                logConfig.put("CertKey", "******");
            }
            logConfigStr = JSONObject.toJSONString(logConfig);
        }
        // Rows are matched on device type, the exact config string and the entity. The direct OPC
        // UA branch searches with these conditions alone; the gateway branch adds a two-hour limit
        // further down.
        Filter filter = Filter.equal("device_type", deviceType).and(Filter.equal("config", configStr));
        filter.and(Filter.equal("entity_id", entityId));
        // Only these columns are requested. The code below also reads the row id from each result.
        List<String> properties = Arrays.asList("device_type", "config", "finished", "content_tree", "success", "error_msg", "create_date");
        // A null flag counts as false. True skips the direct connection and goes straight to the
        // gateway request.
        if (Objects.isNull(dataFromSmdc)) {
            dataFromSmdc = false;
        }
        //如果是OPCUA协议，尝试直接连接OPCUA server
        if ("opcua".equals(deviceType) && !dataFromSmdc) {
            // An empty map from the direct attempt, for example when no client could be built,
            // falls through to the gateway flow below instead of failing.
            Map<String, Object> treeResultMap = getOpcuaContentTree(rs, config, pathId);
            if (!Objects.isNull(treeResultMap) && !treeResultMap.isEmpty()) {
                // One existing row is enough. Its id is reused, so repeated direct lookups with
                // the same settings share one record instead of adding rows.
                List<Map<String, Object>> checkExists = rs.search(filter, properties, 1, 0, "");
                String addressInfoDbId;
                //存放地址位查询日志
                if (Objects.isNull(checkExists) || checkExists.isEmpty()) {
                    // The new row stays finished=false because the tree itself is returned
                    // directly and its addresses sit in Redis. The row mainly carries the config
                    // that getAddressList reads back by id.
                    Map<String, Object> valueItem = new HashMap<>();
                    valueItem.put("device_type", deviceType);
                    valueItem.put("config", configStr);
                    valueItem.put("finished", false);
                    valueItem.put("entity_id", entityId);
                    RecordSet createInfo = rs.create(valueItem);
                    addressInfoDbId = createInfo.getId();
                } else {
                    //如果已经存在，无需再次存储，并且以最新的id为准
                    addressInfoDbId = (String) checkExists.get(0).get("id");
                }
                // The caller must pass this id to getAddressList. dataFromSmdc=false marks that
                // the address rows come from the Redis cache filled by the direct connection.
                treeResultMap.put("id", addressInfoDbId);
                treeResultMap.put("dataFromSmdc", false);
                return treeResultMap;
            }
        }

        //smdc内部地址位解析流程
        //查询网关的协议和数据格式
        String gatewayId = (String) rs.getMeta().get("iiot_thing_entity").call("getGatewayId", entityId);
        // Only the gateway's mark, used in the topic, and its data_format, which chooses a binary
        // frame or JSON, are needed. A missing gateway stops here before any row is written.
        List<Map<String, Object>> gatewayList = rs.getMeta().get("iiot_thing_entity").search(Filter.equal("id", gatewayId), Arrays.asList("mark", "data_format"), 1, 0, null);
        if (gatewayList == null || gatewayList.size() == 0) {
            throw new AppException("该设备关联的网关：" + gatewayId + "已不存在");
        }
        //只会取，两小时内的数据
        String preTwoHours = DateUtil.getPreHours(2);
        filter.and(Filter.greater("create_date", preTwoHours));
        List<Map<String, Object>> addressInfoList = rs.search(filter, properties, 1, 0, null);
        Boolean needCreateFlag = false;
        // There are three outcomes. A finished, successful row is returned at once. A finished,
        // failed row or an unfinished one is deleted and the request is sent again. No row at all
        // also sends the request.
        if (addressInfoList != null && addressInfoList.size() > 0) {
            Map<String, Object> addressInfo = addressInfoList.get(0);
            if (addressInfo.get("finished") != null && (Boolean) addressInfo.get("finished")) {
                if ((Boolean) addressInfo.get("success")) {
                    //rs也应该返回给前端数据
                    Map<String, Object> result = new HashMap<>();
                    result.put("id", addressInfo.get("id"));
                    // content_tree holds the whole tree. Only the top levels (blank pathId) or the
                    // nodes whose parent_id equals pathId are returned, the same selection
                    // buildResultMap makes for the direct path.
                    List<OpcuaAddressTreeDto> contentTree = JSONObject.parseArray(addressInfo.get("content_tree").toString(), OpcuaAddressTreeDto.class);
                    List<OpcuaAddressTreeDto> resultList;
                    if (StringUtils.isBlank(pathId)) {
                        resultList = OpcuaUtil.getTopLevels(contentTree, 2);
                    } else {
                        resultList = contentTree.stream().filter(dto -> pathId.equals(dto.parent_id)).collect(Collectors.toList());
                    }
                    result.put("dataFromSmdc", true);
                    result.put("content_tree", resultList);
                    return result;
                } else {
                    logger.error("地址位数据查询异常, 重新发送指令获取地址位数据，config:{}, error:{}", logConfigStr, addressInfo.get("error_msg"));
                    //失败的话需要，重新拉地址位
                    rs.browse(addressInfo.get("id").toString()).delete();
                    needCreateFlag = true;
                }
            } else {
                //未完成，需要删除该条数据，同时执行一次指令
                rs.browse(addressInfo.get("id").toString()).delete();
                needCreateFlag = true;
            }
        } else {
            needCreateFlag = true;
        }
        if (needCreateFlag) {
            // gatewayList was checked to be non-empty above, so index 0 exists.
            Map<String, Object> entityMap = gatewayList.get(0);
            String gatewayMark = (String) entityMap.get("mark");
            String dataFormat = (String) entityMap.get("data_format");
            Map<String, Object> valueItem = new HashMap<>();
            valueItem.put("device_type", deviceType);
            valueItem.put("config", configStr);
            valueItem.put("finished", false);
            valueItem.put("entity_id", entityId);
            // The new row's id becomes the requestId of the JSON order and the request_id of the
            // log row written by sendOrderToSmdc.
            RecordSet rsByInfo = rs.create(valueItem);
            // The commit stores the pending row before the order that carries its id leaves.
            rs.getMeta().commit();
            try {
                sendOrderToSmdc(rsByInfo, entityId, gatewayId, gatewayMark, dataFormat, deviceType, configStr);
            } catch (Exception e) {
                logger.error("发送指令到smdc失败, 原因:", e);
                // On a send failure the pending row is removed so no unfinished row for this
                // config remains. The caller gets a generic error, and the cause goes to the log.
                rsByInfo.delete();
                throw new AppException("发送指令到smdc异常，请检查smdc连接是否正常");
            }
        }
        //开始循环等待，最多50秒
        for (int i = 0; i < 100; i++) {
            // The wait runs up to 100 rounds of 500 ms, so about 50 seconds in total before giving
            // up.
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                // An interrupt ends the wait with an unchecked exception and leaves the pending
                // row as it is.
                throw new RuntimeException(e);
            }
            //需要删除缓存
            ModelDataAccessFactory.getDataAccess(ModelTypeEnum.Buss).close(rs.getMeta());
            // This filter adds finished=true and the same two-hour limit, so a finished row left
            // from an earlier request is not taken for the answer to this one.
            Filter filterFinished = Filter.equal("device_type", deviceType).and(Filter.equal("config", configStr));
            filterFinished.and(Filter.equal("entity_id", entityId));
            filterFinished.and(Filter.equal("finished", true));
            filterFinished.and(Filter.greater("create_date", preTwoHours));
            addressInfoList = rs.search(filterFinished, properties, 1, 0, null);
            if (addressInfoList != null && addressInfoList.size() != 0) {
                Map<String, Object> addressInfo = addressInfoList.get(0);
                // Unlike the first lookup, a failed answer here is not retried. The error is
                // logged and the caller gets an exception.
                if ((Boolean) addressInfo.get("success")) {
                    //rs也应该返回给前端数据
                    Map<String, Object> result = new HashMap<>();
                    result.put("id", addressInfo.get("id"));
                    List<OpcuaAddressTreeDto> contentTree = JSONObject.parseArray(addressInfo.get("content_tree").toString(), OpcuaAddressTreeDto.class);
                    List<OpcuaAddressTreeDto> resultList;
                    if (StringUtils.isBlank(pathId)) {
                        resultList = OpcuaUtil.getTopLevels(contentTree, 2);
                    } else {
                        resultList = contentTree.stream().filter(dto -> pathId.equals(dto.parent_id)).collect(Collectors.toList());
                    }
                    result.put("dataFromSmdc", true);
                    result.put("content_tree", resultList);
                    return result;
                } else {
                    logger.error("地址位数据查询异常，config:{}, errror:{}", logConfigStr, addressInfo.get("error_msg"));
                    throw new AppException("物实体：OPCUA获取地址位数据异常，请检查通讯配置中的协议参数是否正确可用");
                }
            }
            // i counts rounds from 0, so the last debug line before the timeout shows round 99.
            logger.debug("工程配置。地址位信息接收等待中。第{}轮，参数 deviceType:{},config:{}", i, deviceType, logConfigStr);
        }
        // Reached after all 100 rounds find no finished row. The pending row stays unfinished, so
        // the next call deletes it and sends the request again.
        throw new AppException("物实体：OPCUA地址位接收数据异常，请检查通讯配置中的协议参数是否正确可用");
    }

    /**
     * OPCUA 协议，直接连接OPCUA server，获取地址数据
     *
     * @param rs     RecordSet
     * @param config 连接信息
     * @param pathId 父节点
     */
    private Map<String, Object> getOpcuaContentTree(RecordSet rs, Map<String, Object> config, String pathId) throws Exception {
        // Settings come from the completed protocol map. For example
        // {"ServerHost":"host-a","Port":4840,"UAServerName":"srv"} yields port "4840" through the
        // Integer branch.
        String serverHost = (String) config.get("ServerHost");
        String port = "";
        // Port may arrive as an Integer or a String. Any other type, such as a Long, leaves port
        // empty, and that empty value also goes into both cache keys.
        if (config.get("Port") instanceof Integer) {
            port = String.valueOf(config.get("Port"));
        } else if (config.get("Port") instanceof String) {
            port = (String) config.get("Port");
        }
        String serverName = (String) config.get("UAServerName");
        //登录相关
        String userName = (String) config.get("UserName");
        String password = (String) config.get("Password");
        String certFileKey = (String) config.get("CertFileKey");
        String certKey = (String) config.get("CertKey");
        // Both keys hash host + port + server name, so every lookup against the same server shares
        // the same cache entries whatever pathId is.
        String addressTreeRedisKey = getOpcuaTreeRedisKey(serverHost, port, serverName);
        String addressRedisKey = getOpcuaAddressRedisKey(serverHost, port, serverName);
        RecordSet redis = rs.getMeta().get("redis_utils");
        // A non-blank cached tree skips the connection entirely.
        String treeCacheStr = (String) redis.call("getString", addressTreeRedisKey);
        List<OpcuaAddressTreeDto> treeList = null;
        if (StringUtils.isNotBlank(treeCacheStr)) {
            treeList = JSON.parseArray(treeCacheStr, OpcuaAddressTreeDto.class);
        } else {
            Boolean newClient = false;
            // OpcuaUtil keeps clients per host, port and server name. A later call reuses the open
            // client, and only the first call pays the connect time logged below.
            OpcUaClient client = OpcuaUtil.getClient(serverHost, port, serverName);
            if (Objects.isNull(client)) {
                long start = System.currentTimeMillis();
                // certPath is null when no certificate key is set. testConnect receives it
                // together with the user name, password and CertKey that are left after
                // getProtocolConfig cleared the fields of the other login modes.
                String certPath = getCertFilePath(rs, certFileKey);
                client = OpcuaUtil.testConnect(serverHost, port, serverName, userName, password, certPath, certKey);
                long end = System.currentTimeMillis();
                // Integer division: a 1900 ms connect logs 1 second.
                logger.info("OPCUA连接花费时间，秒：" + (end - start) / 1000);
                newClient = true;
            }
            // A null client means the connection failed. treeList stays null and an empty map is
            // returned, which sends getAddressPath to the gateway flow.
            if (client != null) {
                if (newClient) {
                    //将client放入到缓存中
                    OpcuaUtil.setClientMap(serverHost, port, serverName, client);
                }
                // listNode fills both lists: treeList, which is returned below, and addressList,
                // which is stored in Redis for getAddressList.
                treeList = new ArrayList<>();
                List<OpcuaAddressDto> addressList = new ArrayList<>();
                //遍历获取树
                OpcuaUtil.listNode(client, pathId, treeList, addressList);
                //对于地址数据保存到缓存
                Map<String, String> hash = new HashMap<>();
                for (OpcuaAddressDto opcuaAddressDto : addressList) {
                    // Entries are keyed by node id, so a duplicate id keeps the last one.
                    // getAddressList later reads all values with hvals and filters them by
                    // parent_id.
                    hash.put(opcuaAddressDto.id, JSON.toJSONString(opcuaAddressDto));
                }
                // The hash expires after 7200 seconds. After that getAddressList finds nothing in
                // Redis and falls back to the row's content column.
                redis.call("hmset", addressRedisKey, hash);
                redis.call("expire", addressRedisKey, 2 * 60 * 60);
            }
        }
        // The returned map holds only content_tree; getAddressPath adds the id and the source
        // flag.
        return treeList != null ? buildResultMap(rs, treeList, pathId) : Collections.emptyMap();
    }

    /**
     * 返回证书绝对路径
     *
     * @param rs          RecordSet
     * @param certFileKey minio 目标数据key
     * @return 文件绝对路径
     */
    private String getCertFilePath(RecordSet rs, String certFileKey) throws IOException {
        // A blank key means no certificate login, so null is passed on as the certificate path.
        if (StringUtils.isBlank(certFileKey)) {
            return null;
        }
        // The folder is absolute from the file-system root, for example /tempFile/apps/cert on
        // Unix, and is created on first use. A failed mkdirs is only printed.
        String rootPath = File.separator + "tempFile" + File.separator + "apps" + File.separator + "cert";
        logger.info("rootPath:" + rootPath);
        // 创建 File 对象表示目录
        File checkFolder = new File(rootPath);
        // 检查文件夹是否存在
        if (!checkFolder.isDirectory()) {
            // 创建文件夹（包括父文件夹，如果不存在）
            boolean success = checkFolder.mkdirs();
            if (success) {
                System.out.println("目录创建成功");
            } else {
                System.out.println("目录创建失败");
            }
        }

        String fileName = certFileKey;
        // certFileKey is used directly as the file name inside the folder.
        File outputFile = new File(rootPath, fileName);
        String rootCanonicalPath = checkFolder.getCanonicalPath();
        // Canonical paths resolve ".." and links, so a key such as "../x.pem" lands outside the
        // folder and is rejected before anything is downloaded. The trailing separator stops a
        // sibling folder such as certX from passing the prefix test.
        if (!outputFile.getCanonicalPath().startsWith(rootCanonicalPath + File.separator)) {
            throw new AppException("证书文件名不合法：" + certFileKey);
        }
        //如果文件不存在，重新从服务器拉取并保存
        if (Objects.isNull(outputFile.listFiles())) {
            logger.info("未找到文件，重新下载");
            // Object-store settings are read from system config each time a download runs; the
            // bucket defaults to "apps".
            String minioEndpoint = SysConfigUtils.getByKey(rs, "minio.endpoint");
            String minioAccessKey = SysConfigUtils.getByKey(rs, "minio.accessKey");
            String minioSecretKey = SysConfigUtils.getByKey(rs, "minio.secretKey");
            String minioBucketName = SysConfigUtils.getByKeyOrDefault(rs, "minio.bucketName", "apps");
            OssProperties ossProperties = new OssProperties(minioEndpoint, minioAccessKey, minioSecretKey, minioBucketName);
            MinioTemplate minioTemplate = MinioTemplate.getInstance(ossProperties);
            // A missing bucket is created before the read, but the object itself must already
            // exist under certFileKey.
            if (!minioTemplate.bucketExists(minioBucketName)) {
                minioTemplate.makeBucket(minioBucketName);
            }
            InputStream inputStream = minioTemplate.getObject(minioBucketName, certFileKey);
            //写入
            FileUtils.copyInputStreamToFile(inputStream, outputFile);
        }
        // The absolute path is what testConnect receives as the certificate file.
        return outputFile.getAbsolutePath();
    }

    /**
     * 发送请求到smdc，获取地址位
     *
     * @param rs         RecordSet
     * @param entityId   设备id
     * @param gatewayId  网关id
     * @param gatewayMark 网关mark
     * @param dataFormat 数据格式
     * @param deviceType 设备类型，物模型id
     * @param config     设备配置
     */
    private void sendOrderToSmdc(RecordSet rs, String entityId, String gatewayId
            , String gatewayMark, String dataFormat, String deviceType, String config) {
        // sendBytes is set only for the Binary data format and later chooses the transport: raw
        // bytes to sessions or JSON text over Redis. sendStr ends up in the log remark in both
        // cases.
        String sendStr = "";
        byte[] sendBytes = null;
        if ("Binary".equals(dataFormat)) {
            ArrayList<Byte> playload = new ArrayList<>();
            //时间戳
            byte[] tempBytes = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(System.currentTimeMillis()).array();
            for (byte b : tempBytes) {
                playload.add(b);
            }
            //请求id
            playload.add((byte) 0);
            //最大包
            tempBytes = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(52428800).array();
            // 52428800 is 50 × 1024 × 1024 bytes, the same maxPackage value the JSON request
            // sends.
            for (byte b : tempBytes) {
                playload.add(b);
            }
            //长度
            tempBytes = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort((short) config.getBytes(StandardCharsets.UTF_8).length).array();
            for (byte b : tempBytes) {
                playload.add(b);
            }
            //内容
            byte[] urlBytes = config.getBytes(StandardCharsets.UTF_8);
            for (byte b : urlBytes) {
                playload.add(b);
            }

            //消息头
            ArrayList<Byte> data = new ArrayList<>();
            //G，S
            data.add((byte) 0x47);
            data.add((byte) 0x53);
            //消息长度：负载 + 消息头(2) + 长度(4) + 分号(1) + slave地址(2) + 校验码(2)
            tempBytes = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(playload.size() + 2 + 4 + 1 + 2 + 2).array();
            for (byte b : tempBytes) {
                data.add(b);
            }
            //分号
            data.add((byte) 0x3B);
            //slave地址
            String slaveAddress = "0x3b";
            // getNextHexMessage gets the address text and the range 10301 to 10400. The bytes it
            // returns are inserted after the semicolon as they are.
            tempBytes = BinaryUtils.getNextHexMessage(slaveAddress, 10301, 10400);
            for (byte b : tempBytes) {
                data.add(b);
            }
            //负载
            data.addAll(playload);
            //验证码
            short crc16 = (short) CRC16.getCRC16(data.toArray(new Byte[0]));
            // The CRC covers every byte from the "GS" header through the payload and is appended
            // big-endian, unlike the little-endian fields before it.
            tempBytes = ByteBuffer.allocate(2).order(ByteOrder.BIG_ENDIAN).putShort(crc16).array();
            for (byte b : tempBytes) {
                data.add(b);
            }
            // Copies the boxed list into a primitive array for sending.
            byte[] byteArray = new byte[data.size()];
            for (int i = 0; i < data.size(); i++) {
                byteArray[i] = data.get(i);
            }
            // sendStr is only a UTF-8 decoding of the frame, used in the log remark; the bytes
            // actually sent are byteArray.
            sendStr = new String(byteArray, StandardCharsets.UTF_8);
            sendBytes = byteArray;
        } else {
            // In the JSON form, requestId is the id of the row created in getAddressPath, and
            // params carry the device type, the config string and the same max package size.
            long ts = System.currentTimeMillis();
            Message msg = new Message();
            msg.ts = ts;
            msg.reporter = "iiot";
            msg.requestId = rs.getId();
            msg.type = "OrderIssued";
            Data data = new Data();
            data.dataType = "IOTService/GetDeviceNodes";
            Map<String, Object> params = new LinkedHashMap<>();
            params.put("deviceType", deviceType);
            params.put("config", config);
            params.put("maxPackage", 52428800);
            data.params = params;
            msg.data = data;
            sendStr = JSON.toJSONString(msg);
        }

        // Each gateway has its own topic built from its mark; for example, mark "gw01" gives
        // "SIIOT/Edge/gw01".
        String topic = String.format("SIIOT/Edge/%s", gatewayMark);
        Boolean isSuccess = true;
        String sendMsg = String.format("地址位获取：topic:【%s】,消息内容：【%s】", topic, sendStr);
        //消息内容含协议配置（可能包含密码），日志中只输出topic
        logger.info("地址位发送数据:topic:【{}】", topic);
        String finalSendMsg = sendMsg;
        Boolean finalIsSuccess = isSuccess;


        // 获取http请求信息
        HttpServletRequest httpServletRequest = (HttpServletRequest) BaseContextHandler.get("request");
        // A servlet request must be in the current context; it is read only for the client IP in
        // the log. When it is missing, nothing is sent, and getAddressPath turns the exception
        // into its send-failure error and deletes the pending row.
        if (httpServletRequest == null) {
            throw new AppException("httpServletRequest为空");
        }
        if (sendBytes != null) {
            // The binary frame goes to the gateway's sessions as its own bytes: the Redis channel
            // below carries text and would re-encode it as UTF-8.
            RecordSet sessions = (RecordSet) rs.getMeta().get("net_manager").call("findSessions", "netty_channel", "iiot_access", "1", gatewayId);
            // If the gateway has no open session, the frame goes nowhere without an error, and
            // getAddressPath then waits its full 50 seconds.
            if (sessions != null && sessions.any()) {
                for (RecordSet session : sessions) {
                    session.call("publish", sendBytes, topic, 0, false);
                }
            }
        } else {
            RecordSet redis = rs.getMeta().get("redis_utils");
            // getMsg wraps the gateway id, topic and JSON text into the queue message published
            // below.
            String message = (String) rs.getMeta().get("iiot_order_common_schedule").call("getMsg", gatewayId, topic, sendStr);
            // The JSON message is handed to a Redis channel for another component to deliver,
            // rather than being sent from here.
            redis.call("publish", "iiot:queue:data:execute_order_common", message);
        }
        String requestIp = IPUtil.getIpAddr(httpServletRequest);
        //写入日志
        rs.getMeta().get("iiot_config_log").create(new HashMap<String, Object>() {{
            // The log row records the entity, the gateway, the pending row id as request_id and
            // the composed send message as remark.
            put("entity_id", entityId);
            put("belong_smdc", gatewayId);
            put("request_id", rs.getId());
            put("operation_time", new Date());
            put("operation", "获取地址位");
            put("result", finalIsSuccess ? "成功" : "失败");
            put("remark", finalSendMsg);
            put("ip", requestIp);
            put("operation_type", "address");
        }});
    }

    /**
     * 构建树结构
     */
    private Map<String, Object> buildResultMap(RecordSet rs, List<OpcuaAddressTreeDto> treeList, String pathId) {
        // Picks the same level as the stored-tree branches of getAddressPath: the top levels for a
        // blank pathId, otherwise the nodes whose parent_id equals pathId.
        Map<String, Object> resultMap = new HashMap<>();
        List<OpcuaAddressTreeDto> resultList;
        if (StringUtils.isBlank(pathId)) {
            resultList = OpcuaUtil.getTopLevels(treeList, 2);
        } else {
            resultList = treeList.stream().filter(dto -> pathId.equals(dto.parent_id)).collect(Collectors.toList());
        }
        //解析 tree ，如果name能匹配到实体id，则返回实体name作为节点的显示名称
        List<String> entityIds = resultList.stream().map(u -> u.name).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(entityIds)) {
            // Node names are tried as entity ids in one query capped at 100000 rows. A match sets
            // display_name on that DTO to the entity's name.
            List<Map<String, Object>> entityMapList = rs.getMeta().get("iiot_thing_entity").search(Filter.in("id", entityIds), Arrays.asList("name"), 100000, 0, "");
            for (OpcuaAddressTreeDto opcuaAddressTreeDto : resultList) {
                for (Map<String, Object> entityMap : entityMapList) {
                    // The scan is nested, names times entities; break stops at the first matching
                    // entity.
                    if (opcuaAddressTreeDto.name.equals(entityMap.get("id"))) {
                        opcuaAddressTreeDto.display_name = (String) entityMap.get("name");
                        break;
                    }
                }
            }
        }
        resultMap.put("content_tree", resultList);
        return resultMap;
    }

    private String getOpcuaTreeRedisKey(String serverHost, String port, String serverName) {
        String tempKey = serverHost + port + serverName;
        // Math.abs turns a negative hash into a positive one, so -123 becomes 123 and the key
        // holds no minus sign.
        return String.format("iiot:data:edge_config:opcua:tree:%s", Math.abs(tempKey.hashCode()));
    }

    private String getOpcuaAddressRedisKey(String serverHost, String port, String serverName) {
        String tempKey = serverHost + port + serverName;
        // Uses the same hash as the tree key with a different prefix, so the tree and address
        // entries of one server always pair up.
        return String.format("iiot:data:edge_config:opcua:address:%s", Math.abs(tempKey.hashCode()));
    }

    @SDK.MethodService(name = "getAddressList", description = "地址表格", auth = "getAddressList")
    public List<Map<String, Object>> getAddressList(RecordSet rs, String addressId, String path, Integer limit, Integer offset) {
        // A missing or zero limit means 100000 rows, which getCount relies on by passing 0.
        if (limit == null || limit == 0) {
            limit = 100000;
        }
        if (offset == null) {
            offset = 0;
        }
        // The row is read by id only. Its config gives the Redis key whichever way the row was
        // created, so Redis is always tried first.
        List<Map<String, Object>> addressInfoList = rs.search(Filter.equal("id", addressId), Arrays.asList("finished", "content", "config"), 1, 0, null);
        if (addressInfoList == null || addressInfoList.size() == 0) {
            throw new AppException("查询不到id为" + addressId + "的地址位信息");
        }
        Map<String, Object> addressInfoMap = addressInfoList.get(0);

        String configStr;
        Map<String, Object> configMap;
        String serverHost;
        String port;
        String serverName;
        RecordSet redis = rs.getMeta().get("redis_utils");
        configStr = (String) addressInfoMap.get("config");
        configMap = JSON.parseObject(configStr, Map.class);
        serverHost = (String) configMap.get("ServerHost");
        port = "";
        // Port is normalized the same way as in getOpcuaContentTree, so the key rebuilt here
        // matches the one the direct connection wrote.
        if (configMap.get("Port") instanceof Integer) {
            port = String.valueOf(configMap.get("Port"));
        } else if (configMap.get("Port") instanceof String) {
            port = (String) configMap.get("Port");
        }
        serverName = (String) configMap.get("UAServerName");
        //从缓存中获取addressList
        String addressRedisKey = getOpcuaAddressRedisKey(serverHost, port, serverName);
        // hvals returns every cached address of the server; an empty or expired hash falls through
        // to the content column.
        List<String> addressCacheStr = (List<String>) redis.call("hvals", addressRedisKey);
        if (CollectionUtils.isNotEmpty(addressCacheStr)) {

            List<OpcuaAddressDto> addressList = addressCacheStr.stream()
                    .map(jsonStr -> JSON.parseObject(jsonStr, OpcuaAddressDto.class))
                    .collect(Collectors.toList());
            // Keeps the node whose id equals path plus its direct children, maps each to the six
            // table columns and sorts by Name so pages stay in the same order between calls.
            List<Map<String, Object>> resultMapList = addressList.stream()
                    .filter(dto -> path.equals(dto.parent_id) || path.equals(dto.id))
                    .map(dto -> {
                        Map<String, Object> map1 = new HashMap<>();
                        map1.put("AccessLevel", dto.AccessLevel);
                        map1.put("Address", dto.Address);
                        map1.put("DataType", dto.DataType);
                        map1.put("Description", dto.Description);
                        map1.put("Name", dto.Name);
                        map1.put("Value", dto.Value);
                        return map1;
                    })
                    .sorted(Comparator.comparing(map1 -> (String) map1.get("Name")))
                    .collect(Collectors.toList());
            //进行分页
            Integer toIndex = offset + limit;
            // Paging example over 25 rows: offset 20 with limit 10 yields indices 20 to 25, which
            // is 5 rows. Offset 25 gives an empty subList, and offset 30 returns an empty list
            // early.
            if (toIndex > resultMapList.size()) {
                toIndex = resultMapList.size();
            }
            if (offset > resultMapList.size()) {
                return new ArrayList<>();
            }

            // subList is a view of resultMapList, so the DisplayName added below lands in the same
            // maps.
            List<Map<String, Object>> result = resultMapList.subList(offset, toIndex);
            //解析 result ，如果name能匹配到实体id，则返回实体name作为节点的显示名称
            List<String> entityIds = result.stream().map(u -> (String) u.get("Name")).collect(Collectors.toList());
            // Names are looked up as entity ids. DisplayName defaults to Name and is replaced by
            // the entity's name when one matches.
            List<Map<String, Object>> entityMapList = rs.getMeta().get("iiot_thing_entity").search(Filter.in("id", entityIds), Arrays.asList("name"), 100000, 0, "");
            for (Map<String, Object> map : result) {
                String id = (String) map.get("Name");
                map.put("DisplayName", id);
                for (Map<String, Object> entityMap : entityMapList) {
                    if (id != null && id.equals(entityMap.get("id"))) {
                        map.put("DisplayName", entityMap.get("name"));
                        break;
                    }
                }
            }
            return result;
        }

        String content = (String) addressInfoMap.get("content");
        // A blank content means the stored tree is unusable. The row is deleted so the next
        // getAddressPath call finds no row and sends the request again.
        if (StringUtils.isBlank(content)) {
            rs.browse(addressId).delete();
            throw new AppException("地址位信息查询异常，请重试");
        }
        Map<String, Object> contentMap = JSONObject.parseObject(content);
        // The path is dot-separated from the root; for example, "Root.A.B" gives ["Root","A","B"].
        // A one-part path must equal the root Name and pages the root's children.
        String[] keyItem = path.split("\\.");
        if (keyItem.length == 1) {
            if (path.equals(contentMap.get("Name")) && contentMap.get("Children") != null) {
                List<Map<String, Object>> childrenList = (List<Map<String, Object>>) contentMap.get("Children");
                Integer toIndex = offset + limit;
                if (toIndex > childrenList.size()) {
                    toIndex = childrenList.size();
                }
                if (offset > childrenList.size()) {
                    return new ArrayList<>();
                }
                return childrenList.subList(offset, toIndex);
            }
            return new ArrayList<>();
        }
        List<Map<String, Object>> childrenList = (List<Map<String, Object>>) contentMap.get("Children");
        if (childrenList == null || childrenList.size() == 0) {
            return new ArrayList<>();
        }
        // The walk starts at index 1, so the first segment stands for the root and is not
        // compared. For "Root.A.B", i=1 finds A among the root's children and descends, then i=2
        // finds B and returns a page of B's children.
        for (int i = 1; i < keyItem.length; i++) {
            String key = keyItem[i];
            for (Map<String, Object> childrenItem : childrenList) {
                if (key.equals(childrenItem.get("Name"))) {
                    if (i == keyItem.length - 1) {
                        List<Map<String, Object>> childrenListResult = (List<Map<String, Object>>) childrenItem.get("Children");
                        if (childrenListResult == null) {
                            childrenListResult = new ArrayList<>();
                        }
                        //删除childrenListResult中的children元素，减少返回的数据量
                        for (Map<String, Object> childrenItemResult : childrenListResult) {
                            // Removing Children changes only the map parsed from content here, not
                            // the stored row.
                            childrenItemResult.remove("Children");
                        }
                        Integer toIndex = offset + limit;
                        if (toIndex > childrenListResult.size()) {
                            toIndex = childrenListResult.size();
                        }
                        if (offset > childrenListResult.size()) {
                            return new ArrayList<>();
                        }
                        return childrenListResult.subList(offset, toIndex);
                    }
                    // A matched intermediate node without children ends the walk with an empty
                    // list.
                    childrenList = (List<Map<String, Object>>) childrenItem.get("Children");
                    if (childrenList == null || childrenList.size() == 0) {
                        return new ArrayList<>();
                    }
                    break;
                }
            }
        }
        // Reached when the last segment matches no child, so an unknown path yields an empty list
        // rather than an error.
        return new ArrayList<>();
    }


    @SDK.MethodService(name = "getCount", description = "地址表格条数", auth = "getCount")
    public Integer getCount(RecordSet rs, String addressId, String path) {
        // Counts by fetching with limit 0, which getAddressList treats as 100000, so the count
        // stops at that cap. Any exception, such as an unknown id, yields 0. A row with blank
        // content is still deleted by that call.
        try {
            List<Map<String, Object>> addressList = getAddressList(rs, addressId, path, 0, 0);
            return addressList.size();
        } catch (Exception e) {
            return 0;
        }
    }


    /**
     * Deletes rows of this model and of iiot_config_address_info_package whose create_date is more
     * than 7 × 24 hours old, then the rows of one entity.
     */
    public void deleteExpireData(RecordSet rs, String entityId) {
        String preFiveHours = DateUtil.getPreHours(7 * 24);
        Filter filter = Filter.less("create_date", preFiveHours);

        //先删除一周以前的数据
        RecordSet expiredRs = rs.find(filter, 1000, 0, null);
        // Each pass finds up to 1000 rows and deletes them, repeating until a search finds none.
        while (expiredRs != null && expiredRs.any()) {
            expiredRs.delete();
            expiredRs = rs.find(filter, 1000, 0, null);
        }
        RecordSet expiredPackageRs = rs.getMeta().get("iiot_config_address_info_package").find(filter, 1000, 0, null);
        while (expiredPackageRs != null && expiredPackageRs.any()) {
            expiredPackageRs.delete();
            expiredPackageRs = rs.getMeta().get("iiot_config_address_info_package").find(filter, 1000, 0, null);
        }

        //删除该设备实体的数据
        if (StringUtils.isNotBlank(entityId)) {
            // This step runs a single find of up to 1000 rows for the entity, regardless of their
            // age.
            Filter filterEntityId = Filter.equal("entity_id", entityId);
            RecordSet expiredEntityData = rs.find(filterEntityId, 1000, 0, null);
            expiredEntityData.delete();
        }
    }

    /**
     * Fills in missing protocol settings and clears the login fields that do not belong to the
     * chosen login mode.
     */
    public Map<String, Object> getProtocolConfig(RecordSet rs, String entityId, String deviceType, Map<String, Object> config) {
        Map<String, Object> protocolData = config;
        // A null or empty config is replaced by the ProtocolConfig stored for the entity in
        // iiot_config_iolink_device. A caller-supplied map is used and edited in place.
        if (protocolData == null || protocolData.size() == 0) {
            Filter entityIdFilter = Filter.equal("EntityId", entityId);
            List<String> properties = Arrays.asList("ProtocolConfig");
            List<Map<String, Object>> deviceProtocolConfigs = rs.getMeta().get("iiot_config_iolink_device").search(entityIdFilter, properties, 1, 0, null);
            if (deviceProtocolConfigs == null || deviceProtocolConfigs.size() == 0) {
                throw new AppException("地址数据查询失败，设备类型'" + deviceType + "'协议数据不能为空");
            }
            
            Map<String, Object> deviceData = deviceProtocolConfigs.get(0);
            protocolData = (Map<String, Object>) deviceData.get("ProtocolConfig");
        }
        // deviceType is compared exactly, and getAddressPath calls this before lowercasing, so
        // only the value "opcua" as passed is validated here.
        if ("opcua".equals(deviceType)) {
            if (StringUtils.isBlank((String) protocolData.get("ServerHost"))) {
                throw new AppException("通讯配置，协议的主机IP不能为空, 请检查通讯配置");
            }
            // Port accepts any non-blank value, whether number or text.
            if (protocolData.get("Port") == null || StringUtils.isBlank(protocolData.get("Port").toString())) {
                throw new AppException("通讯配置，协议的端口不能为空, 请检查通讯配置");
            }

            // LoginMode is compared as a string. "0" clears the user name, password and
            // certificate fields. "1" keeps the user name and password. "2" keeps the certificate.
            // Any other value, including a number such as 0, leaves all fields unchanged.
            if ("0".equals(protocolData.get("LoginMode"))) {
                protocolData.put("UserName", null);
                protocolData.put("Password", null);
                protocolData.put("CertFileId", null);
                protocolData.put("CertFileKey", null);
            } else if ("1".equals(protocolData.get("LoginMode"))) {
                protocolData.put("CertFileId", null);
                protocolData.put("CertFileKey", null);
            } else if ("2".equals(protocolData.get("LoginMode"))) {
                protocolData.put("UserName", null);
                protocolData.put("Password", null);
            }
            return protocolData;
        }
        return protocolData;
    }
}
