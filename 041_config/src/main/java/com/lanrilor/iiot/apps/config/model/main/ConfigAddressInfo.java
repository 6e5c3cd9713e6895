/*
 * Records requests for a device's address tree in the iiot_config_address_info model and serves
 * the resulting tree and address tables. getAddressPath resolves the protocol config. It then
 * either browses an OPC UA server directly, caching the flat address list in a Redis hash, or
 * creates a pending row, publishes an order for the device's gateway and polls until a matching
 * row is marked finished. Rows are matched by device type, entity id and the config's JSON text.
 * getAddressList and getCount page addresses from that Redis hash or from a row's content JSON,
 * and deleteExpireData purges old rows.
 */
package com.lanrilor.iiot.apps.config.model.main;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lanrilor.iiot.apps.config.common.message.Data;
import com.lanrilor.iiot.apps.config.common.message.Message;
import com.lanrilor.iiot.apps.config.common.opcua.OpcuaAddressDto;
import com.lanrilor.iiot.apps.config.common.opcua.OpcuaAddressTreeDto;
import com.lanrilor.iiot.apps.config.common.opcua.OpcuaUtil;
import com.lanrilor.iiot.apps.config.model.utils.DateUtil;
import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.data.access.ModelDataAccessFactory;
import com.lanrilor.snest.engine.data.access.ModelTypeEnum;
import com.lanrilor.snest.engine.exception.UserException;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.ConfigUtils;
import com.lanrilor.snest.engine.utils.FileUtils;
import com.lanrilor.snest.engine.utils.IPUtil;
import com.lanrilor.snest.engine.utils.MinioTemplate;
import com.lanrilor.snest.engine.utils.OssProperties;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;
import com.lanrilor.snest.sdk.properties.BooleanProperty;
import com.lanrilor.snest.sdk.properties.StringProperty;
import com.lanrilor.snest.sdk.properties.TextProperty;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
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

import org.apache.commons.lang3.StringUtils;
import org.eclipse.milo.opcua.sdk.client.OpcUaClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_config_address_info", displayName = "地址位", displayFormat = "{name}", type = SDK.Model.ModelType.Buss, isAutoLog = Bool.True)
public class ConfigAddressInfo extends Model {


    /**
     * Stored fields: device_type, entity_id and the serialized config identify a request. finished
     * and success record whether the reply arrived and whether it succeeded. content_tree, content
     * and error_msg hold the reply.
     */
    static Property device_type = Property.String().displayName("设备类型").tooltips("请选择物模型物模型名称").isRequired();
    static Property entity_id= Property.String().displayName("设备物实体id").tooltips("请选择设备物实体id");
    static Property config = Property.String().length(2000).displayName("配置信息").tooltips("请选择配置信息").isRequired();
    static Property finished = Property.Boolean().displayName("接收完成").tooltips("接收完成").defaultValue(false);
    /**
     * content_tree holds a JSON array of OpcuaAddressTreeDto that getAddressPath parses; content
     * holds a nested object with Name and Children keys that getAddressList walks.
     */
    static Property content_tree = Property.Text().displayName("地址位数据的树结构数据").length(209715200);
    static Property content = Property.Text().displayName("地址位数据的内容").length(209715200);
    static Property success = Property.Boolean().displayName("成功失败标志");
    static Property error_msg = Property.Text().displayName("错误信息").length(1048576);

    /**
     * Not stored; these six labels match the keys getAddressList puts into each row map it returns
     * from the Redis hash.
     */
    static Property Name = Property.String().displayName("名称").isStore(Bool.False);
    static Property Address = Property.String().displayName("地址").isStore(Bool.False);
    static Property Value = Property.String().displayName("当前值").isStore(Bool.False);
    static Property DataType = Property.String().displayName("值类型").isStore(Bool.False);
    static Property AccessLevel = Property.String().displayName("读/写").isStore(Bool.False);
    static Property Description = Property.String().displayName("描述").isStore(Bool.False);

    private static final Logger logger = LoggerFactory.getLogger(ConfigAddressInfo.class);

    /**
     * Returns a map with the row id, a dataFromSmdc flag and content_tree, the selected tree
     * nodes. When pathId is blank the nodes come from OpcuaUtil.getTopLevels with 2; otherwise
     * they are the nodes whose parent_id equals pathId. Throws UserException when the gateway
     * entity is gone, the send fails, a finished reply reports failure or no reply arrives in
     * time.
     */
    @SDK.MethodService(name="getAddressPath", description="获取地址树", auth="getAddressPath")
    public Map<String, Object> getAddressPath(RecordSet rs, String entityId, String deviceType, Map<String, Object> config,String pathId , Boolean dataFromSmdc) throws Exception {
        // Named call to getProtocolConfig, which substitutes the device's stored ProtocolConfig
        // when config is null or empty and validates host and port for opcua. It receives
        // deviceType before lower-casing, so its opcua checks run only when the caller already
        // passed a lowercase value.
        config = (Map<String, Object>) rs.call("getProtocolConfig", entityId, deviceType, config);
        deviceType = deviceType.toLowerCase();
        // The JSON text of the config is the matching key for rows, so a config serialized with
        // different keys or value types matches no earlier row.
        String configStr = JSONObject.toJSONString(config);
        Filter filter = Filter.equal("device_type", deviceType)
                .and(Filter.equal("config", configStr));
        filter.and(Filter.equal("entity_id",entityId));
        List<String> properties = Arrays.asList("device_type", "config", "finished", "content_tree", "success", "error_msg", "create_date");
        // A null flag counts as false, so opcua requests try the direct browse first unless the
        // caller asks for gateway data.
        if (Objects.isNull(dataFromSmdc)) {
            dataFromSmdc = false;
        }
        // Direct OPC UA path: if browsing yields a non-empty map, a row for this request is reused
        // or created only to give the caller an id for getAddressList, and a new row keeps
        // finished false. An empty map, when no client could be obtained, falls through to the
        // gateway path below. The isEmpty check also keeps put from running on the immutable
        // Collections.emptyMap.
        if ("opcua".equals(deviceType) && !dataFromSmdc) {
            Map<String, Object> treeResultMap = getOpcuaContentTree(rs, config, pathId);
            if (!Objects.isNull(treeResultMap) && !treeResultMap.isEmpty()) {
                List<Map<String, Object>> checkExists = rs.search(filter, properties, 1, 0, "");
                String addressInfoDbId;
                if (Objects.isNull(checkExists) || checkExists.isEmpty()) {
                    Map<String, Object> valueItem = new HashMap<>();
                    valueItem.put("device_type", deviceType);
                    valueItem.put("config", configStr);
                    valueItem.put("finished", false);
                    valueItem.put("entity_id",entityId);
                    RecordSet createInfo = rs.create(valueItem);
                    addressInfoDbId = createInfo.getId();
                } else {
                    addressInfoDbId = (String) checkExists.get(0).get("id");
                }
                treeResultMap.put("id", addressInfoDbId);
                treeResultMap.put("dataFromSmdc", false);
                return treeResultMap;
            }
        }
        // 在相同参数、2小时内， 再次查询地址位数据。不需要重新调用SMDC。
        RecordSet gatewayRs = rs.getMeta().get("iiot_thing_entity");
        String gatewayId = (String) gatewayRs.call("getGatewayId", entityId);

        List<Map<String, Object>> gatewayList = rs.getMeta().get("iiot_thing_entity").search(Filter.equal("id", gatewayId), Arrays.asList("mark"), 1, 0, null);
        if (Objects.isNull(gatewayList) || gatewayList.size() == 0) {
            throw new UserException("该设备关联的网关："+gatewayId+ "已不存在");
        }

        // Only rows created within the last two hours count, and the window stays on the filter
        // for the search below. Three cases follow: a finished successful row is returned at once;
        // a finished failed row or an unfinished row is deleted and the request is issued again;
        // no row means a new request.
        final String preTwoHours = DateUtil.getPreHours(2);
        filter.and(Filter.greater("create_date", preTwoHours));
        List<Map<String, Object>> addressInfoList = rs.search(filter, properties, 1, 0, null);
        Boolean needCreateFlag = false;

        if (!Objects.isNull(addressInfoList) && addressInfoList.size() > 0) {
            Map<String, Object> addressInfo = addressInfoList.get(0);

            if (!Objects.isNull(addressInfo.get("finished")) && (Boolean) addressInfo.get("finished")) {
                // 完成查询地址位数据，但失败。则删除之前失败的查询数据，然后重新发起查询地址位数据。
                if (!(Boolean) addressInfo.get("success")) {
                    logger.error("地址位数据查询异常, 重新发送指令获取地址位数据，config:{}, error:{}", configStr, addressInfo.get("error_msg"));
                    rs.browse(new String[]{addressInfo.get("id").toString()}).delete();
                    needCreateFlag = true;
                } else {
                    Map<String, Object> result = new HashMap<>();
                    result.put("id", addressInfo.get("id"));
                    // content_tree is parsed from the stored JSON, and the same node selection as
                    // buildResultMap is applied.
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
                }
            } else {
                // 未完成查询地址位数据。则删除原数据，然后重新发起查询地址位数据。
                rs.browse(new String[]{addressInfo.get("id").toString()}).delete();
                needCreateFlag = true;
            }
        } else {
            // 两小时内无此参数的查询指令。则重新发起查询指令
            needCreateFlag = true;
        }

        if (needCreateFlag) {
            String gatewayMark = (String) gatewayList.get(0).get("mark");
            Map<String, Object> valueItem = new HashMap<>();
            valueItem.put("device_type", deviceType);
            valueItem.put("config", configStr);
            valueItem.put("finished", false);
            valueItem.put("entity_id", entityId);
            // 自动生成id
            RecordSet rsByInfo = rs.create(valueItem);
            // The pending row is committed before the order goes out because the order carries the
            // row id as its requestId, and the polling below looks for the reply in the table. If
            // sending fails, the row is deleted and a UserException replaces the original
            // exception, which is only logged.
            rs.getMeta().commit();
            try {
                sendOrderToSmdc(rsByInfo, gatewayId, gatewayMark, deviceType, configStr);
            } catch (Exception e) {
                logger.error("发送指令到smdc失败, 原因:", e);
                rsByInfo.delete();
                throw new UserException("发送指令到smdc异常，请检查smdc连接是否正常");
            }
        }

        // Polls up to 100 times with 500 ms sleeps, about 50 seconds in all, for a finished row in
        // the same two-hour window. An interrupt during the sleep is rethrown as RuntimeException.
        // Any finished row matching device type, config and entity counts, whichever call created
        // it.
        for (int i = 0 ; i < 100 ; i++) {
            try {
                Thread.sleep(500L);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            // Closes the Buss data access for this meta before each search so every round queries
            // again instead of reusing the previous round's access.
            ModelDataAccessFactory.getDataAccess(ModelTypeEnum.Buss).close(rs.getMeta());
            Filter filterFinished = Filter.equal("device_type", deviceType).and(Filter.equal("config", configStr));
            filterFinished.and(Filter.equal("entity_id", entityId));
            filterFinished.and(Filter.equal("finished", true));
            filterFinished.and(Filter.greater("create_date", preTwoHours));
            addressInfoList = rs.search(filterFinished, properties, 1, 0, null);
            if (!Objects.isNull(addressInfoList) && addressInfoList.size() != 0) {
                Map<String, Object> addressInfo = addressInfoList.get(0);
                // A failed reply here raises an error instead of retrying, unlike the earlier
                // check that deletes a failed row and resends.
                if (!(Boolean) addressInfo.get("success")) {
                    logger.error("地址位数据查询异常，config:{}, errror:{}", configStr, addressInfo.get("error_msg"));
                    throw new UserException("物实体：OPCUA获取地址位数据异常，请检查通讯配置中的协议参数是否正确可用");
                }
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
                logger.debug("工程配置。地址位信息接收等待中。第{}轮，参数 deviceType:{},config:{}", i, deviceType, configStr);
            }
        }
        // Reached after all 100 rounds without a finished row. The pending row stays, so the next
        // call within two hours deletes it as unfinished and sends again.
        throw new UserException("物实体：OPCUA地址位接收数据异常，请检查通讯配置中的协议参数是否正确可用");
    }

    /**
     * Browses the OPC UA server named by config, starting at pathId, and returns buildResultMap's
     * result, or an empty map when no tree is cached and no client could be obtained. A tree read
     * from the tree key is used without connecting. Otherwise a client kept by OpcuaUtil is reused
     * or a new one is connected and stored. Each browse writes the flat address list to the
     * address key for getAddressList.
     */
    private Map<String, Object> getOpcuaContentTree(RecordSet rs, Map<String, Object> config, String pathId) throws Exception {
        String serverHost = (String) config.get("ServerHost");
        String port = (String) config.get("Port");
        String serverName = (String) config.get("UAServerName");
        String userName = (String) config.get("UserName");
        String password = (String) config.get("Password");
        String certFileKey = (String) config.get("CertFileKey");
        String certKey = (String) config.get("CertKey");

        // Both keys derive from the same host, port and server name, so getAddressList can rebuild
        // the address key from a stored row's config.
        String addressTreeRedisKey = getOpcuaTreeRedisKey(serverHost, port, serverName);
        String addressRedisKey = getOpcuaAddressRedisKey(serverHost, port, serverName);

        RecordSet redis = rs.getMeta().get("redis_utils");
        String treeCacheStr = (String) redis.call("getString", addressTreeRedisKey);

        List<OpcuaAddressTreeDto> treeList = null;
        if (StringUtils.isNotBlank(treeCacheStr)) {
            treeList = JSON.parseArray(treeCacheStr, OpcuaAddressTreeDto.class);
        } else {
            Boolean newClient = false;
            // getClient returns a client kept per host, port and server name. Only a client
            // created here by testConnect is stored back with setClientMap, and a null from
            // testConnect leaves treeList null.
            OpcUaClient client = OpcuaUtil.getClient(serverHost, port, serverName);
            if (Objects.isNull(client)) {
                long start = System.currentTimeMillis();
                String certPath = getCertFilePath(certFileKey);
                client = OpcuaUtil.testConnect(serverHost, port, serverName, userName, password, certPath, certKey);
                long end = System.currentTimeMillis();
                // The elapsed time is truncated to whole seconds by integer division; e.g. 2500 ms
                // logs 2.
                logger.info("OPCUA连接花费时间，秒：" + ((end - start) / 1000));
                newClient = true;
            }

            if (client != null) {
                if (newClient) {
                    OpcuaUtil.setClientMap(serverHost, port, serverName, client);
                }
                treeList = new ArrayList<>();
                List<OpcuaAddressDto> addressList = new ArrayList<>();
                // listNode fills both lists: treeList with the tree nodes and addressList with the
                // address entries cached next.
                OpcuaUtil.listNode(client, pathId, treeList, addressList);

                // 地址数据缓存到redis
                final Map<String, String> hash = addressList.stream().collect(Collectors.toMap(opcuaAddressDto -> opcuaAddressDto.id, opcuaAddressDto -> JSON.toJSONString(opcuaAddressDto)));
                redis.call("hmset", addressRedisKey, hash);
                // The hash expires after 7200 seconds (60 × 60 × 2), the same two hours
                // getAddressPath allows for reusing rows. Fields from browses of other paths stay
                // in the hash, and each browse resets the expiry.
                redis.call("expire", addressRedisKey, 60*60*2);
            }
        }
        return treeList != null ? buildResultMap(treeList, pathId) : Collections.emptyMap();
    }

    /**
     * Returns null when no cert key is given. Otherwise it returns the absolute path of a file
     * named certFileKey under the cert folder, fetching it from MinIO object storage when needed.
     */
    private String getCertFilePath(String certFileKey) throws IOException {
        if (StringUtils.isBlank(certFileKey)) {
            return null;
        }

        // With File.separator "/" this is /tempFile/apps/cert, an absolute path from the
        // filesystem root.
        String rootPath = File.separator + "tempFile" + File.separator
                + "apps" + File.separator + "cert";

        logger.info("rootPath:" + rootPath);

        File checkFolder = new File(rootPath);

        // The outcome of mkdirs is only printed; a failed creation does not stop the method here.
        if(!checkFolder.isDirectory()) {
            boolean success = checkFolder.mkdirs();
            if(success){
                System.out.println("目录创建成功");
            }else {
                System.out.println("目录创建失败");
            }
        }

        String fileName = certFileKey;
        File outputFile = new File(rootPath, fileName);

        // Canonical paths resolve ".." and links. A key such as "../x" that leaves the cert
        // folder, or "." that names the folder itself, is rejected with UserException before any
        // download.
        File baseDir = checkFolder.getCanonicalFile();
        File canonicalOutput = outputFile.getCanonicalFile();
        if (!canonicalOutput.toPath().startsWith(baseDir.toPath()) || canonicalOutput.equals(baseDir)) {
            throw new UserException("证书文件路径无效");
        }

        // File.listFiles returns null when the path does not exist or is not a directory. In that
        // case the object with key certFileKey is read from the bucket set by the minio.*
        // configuration values and copied to outputFile.
        if(Objects.isNull(outputFile.listFiles())){
            logger.info("未找到文件，重新下载");
            String minioEndpoint = ConfigUtils.get("minio.endpoint");
            String minioAccessKey = ConfigUtils.get("minio.accessKey");
            String minioSecretKey = ConfigUtils.get("minio.secretKey");
            String minioBucketName = ConfigUtils.get("minio.bucketName");
            OssProperties ossProperties = new OssProperties(minioEndpoint, minioAccessKey, minioSecretKey, minioBucketName);
            MinioTemplate minioTemplate = MinioTemplate.getInstance(ossProperties);
            InputStream inputStream = minioTemplate.getObject(minioBucketName,certFileKey);
            FileUtils.copyInputStreamToFile(inputStream, outputFile);

        }
        return outputFile.getAbsolutePath();
    }

    /**
     * Builds an OrderIssued message asking the gateway named by gatewayMark for the device nodes,
     * publishes it through Redis and records a log entry. The request id is the new row's id,
     * which ties the reply to that row.
     */
    private void sendOrderToSmdc(RecordSet rs, String gatewayId, String gatewayMark, String deviceType, String config) {
        String topic = String.format("SIIOT/Edge/%s", gatewayMark);
        long ts = System.currentTimeMillis();

        //消息体对象
        Message msg = new Message();
        msg.ts = ts;
        msg.reporter = "iiot";
        msg.requestId = rs.getId();
        msg.type = "OrderIssued";

        Data data = new Data();
        data.dataType = "IOTService/GetDeviceNodes";
        // A LinkedHashMap keeps deviceType, config and maxPackage in insertion order in the
        // serialized params.
        Map params = new LinkedHashMap<>();
        params.put("deviceType", deviceType);
        params.put("config", config);
        params.put("maxPackage", 52428800);
        data.params = params;
        msg.data = data;
        final String sendStr = JSON.toJSONString(msg);
        Boolean isSuccess = true;
        String sendMsg = String.format("地址位获取：topic:【%s】,消息内容：【%s】", topic, sendStr);
        logger.info("地址位发送数据:{}", sendMsg);
        // The anonymous HashMap subclass below reads these from its instance initializer, where
        // captured locals must be final or effectively final.
        final String finalSendMsg = sendMsg;
        final Boolean finalIsSuccess = isSuccess;

        //找IP
        HttpServletRequest httpServletRequest = (HttpServletRequest) BaseContextHandler.get("request");
        if (httpServletRequest == null) {
            throw new UserException("httpServletRequest为空");
        }

        RecordSet redis = rs.getMeta().get("redis_utils");
        // iiot_order_common_schedule's getMsg wraps gateway id, topic and message text. The result
        // is published to the Redis channel iiot:queue:data:execute_order_common rather than sent
        // to the topic here.
        String message = (String) rs.getMeta().get("iiot_order_common_schedule").call("getMsg", gatewayId, topic, sendStr);
        redis.call("publish", "iiot:queue:data:execute_order_common", message);
        String requestIp = IPUtil.getIpAddr(httpServletRequest);

        //操作日志
        rs.getMeta().get("iiot_config_log").create(new HashMap<String, Object>() {
            {
                put("belong_smdc", gatewayId);
                put("operation_time", new Date());
                put("operation", "获取地址位");
                put("result", finalIsSuccess ? "成功" : "失败");
                put("remark", finalSendMsg);
                put("ip", requestIp);
            }
        });
    }

    /**
     * Returns the top levels from OpcuaUtil.getTopLevels with 2 for a blank pathId, else the nodes
     * whose parent_id equals pathId. The returned HashMap stays mutable so getAddressPath can add
     * id and dataFromSmdc.
     */
    private Map<String, Object> buildResultMap(List<OpcuaAddressTreeDto> treeList, String pathId) {
        Map<String, Object> resultMap = new HashMap<>();
        List<OpcuaAddressTreeDto> resultList;
        if (StringUtils.isBlank(pathId)) {
            resultList = OpcuaUtil.getTopLevels(treeList, 2);
        } else {
            resultList = treeList.stream().filter(dto -> pathId.equals(dto.parent_id)).collect(Collectors.toList());
        }
        resultMap.put("content_tree", resultList);
        return resultMap;
    }

    private String getOpcuaTreeRedisKey(String serverHost, String port, String serverName) {
        String tempKey = serverHost + port + serverName;
        // The key ends in the absolute value of String.hashCode of host, port and server name
        // joined without separators; getOpcuaAddressRedisKey uses the same number with a different
        // prefix.
        String redisKey = String.format("iiot:data:edge_config:opcua:tree:%s", Math.abs(tempKey.hashCode()));
        return redisKey;
    }

    private String getOpcuaAddressRedisKey(String serverHost, String port, String serverName) {
        String tempKey = serverHost + port + serverName;
        String redisKey = String.format("iiot:data:edge_config:opcua:address:%s", Math.abs(tempKey.hashCode()));
        return redisKey;
    }

    /**
     * Returns one page of address rows for node path under the stored row addressId. A null or
     * zero limit means 100000, and a null offset means 0. A missing row raises UserException.
     */
    @SDK.MethodService(name = "getAddressList", description = "地址表格", auth = "getAddressList")
    public List<Map<String, Object>> getAddressList(
            RecordSet rs, String addressId, String path, Integer limit, Integer offset) {

        if (limit == null || limit == 0) {
            limit = 100000;
        }
        if (offset == null) {
            offset = 0;
        }

        List<Map<String, Object>> addressInfoList = rs.search(Filter.equal("id", addressId),
                Arrays.asList("finished", "content", "config"), 1, 0, null);
        if (addressInfoList == null || addressInfoList.size() == 0) {
            throw new UserException("查询不到id为"+ addressId + "的地址位信息");
        }

        final Map<String, Object> addressInfoMap = addressInfoList.get(0);

        RecordSet redis = rs.getMeta().get("redis_utils");
        String configStr = (String) addressInfoMap.get("config");
        Map configMap = JSON.parseObject(configStr, Map.class);
        String serverHost = (String) configMap.get("ServerHost");
        String port = (String) configMap.get("Port");
        String serverName = (String) configMap.get("UAServerName");

        String addressRedisKey = getOpcuaAddressRedisKey(serverHost, port, serverName);
        List<String> addressCacheStr = (List<String>) redis.call("hvals", addressRedisKey);

        // When the address hash for this server is present, rows come from it; otherwise the row's
        // content JSON is walked below.
        if(!Objects.isNull(addressCacheStr)){

            List<OpcuaAddressDto> addressList = addressCacheStr.stream().map(jsonStr -> JSON.parseObject(jsonStr, OpcuaAddressDto.class)).collect(Collectors.toList());
            // Keeps the entry whose id is path and the entries whose parent_id is path, copies six
            // fields into each row map and sorts the rows by Name.
            List<Map<String, Object>> resultMapList = addressList.stream().filter(dto -> path.equals(dto.parent_id) || path.equals(dto.id)).map(dto -> {
                Map<String, Object> map = new HashMap<>();
                map.put("AccessLevel", dto.AccessLevel);
                map.put("Address", dto.Address);
                map.put("DataType", dto.DataType);
                map.put("Description", dto.Description);
                map.put("Name", dto.Name);
                map.put("Value", dto.Value);
                return map;
            }).sorted(Comparator.comparing(map -> (String) map.get("Name"))).collect(Collectors.toList());
            // Paging clamps the end to the list size and returns an empty list when offset passes
            // the size. E.g. 5 rows, offset 3 and limit 10 give toIndex 13, clamped to 5, so rows
            // 3 and 4 are returned. An offset equal to the size yields an empty sublist.
            Integer toIndex = offset + limit;
            if (toIndex > resultMapList.size()) {
                toIndex = resultMapList.size();
            }
            if (offset > resultMapList.size()) {
                return new ArrayList<>();
            }
            final List<Map<String, Object>> result2 = resultMapList.subList(offset, toIndex);
            return result2;
        }
        String content = (String) addressInfoMap.get("content");
        // A row without content is deleted before the error, so the next getAddressPath call finds
        // no row and issues a new request.
        if(StringUtils.isBlank(content)){
            rs.browse(new String[]{addressId}).delete();
            throw new UserException("地址位信息查询异常，请重试");
        }

        final Map<String, Object> contentMap = JSONObject.parseObject(content);
        // The path is split on dots. A single segment must equal the root Name and returns a page
        // of the root's Children as stored, including their own Children.
        final String[] keyItem = path.split("\\.");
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
        } else {
            // For longer paths the first segment is not compared with the root. Segments from the
            // second on are matched by Name against the current Children list, descending one
            // level per match. A segment with no match leaves the list unchanged, so the next
            // segment is searched in the same list. E.g. "Root.A.B" finds A among the root's
            // children, then B among A's, and pages B's children.
            List<Map<String, Object>> childrenList = (List<Map<String, Object>>) contentMap.get("Children");
            if (childrenList == null || childrenList.size() == 0) {
                return new ArrayList<>();
            }
            for (int i = 1; i < keyItem.length; i++) {
                final String key = keyItem[i];

                for (Map<String, Object> childrenItem : childrenList) {
                    if (!key.equals(childrenItem.get("Name"))) {
                        continue;
                    }
                    if (i == keyItem.length - 1) {
                        List<Map<String, Object>> childrenListResult = (List<Map<String, Object>>) childrenItem.get("Children");
                        if (childrenListResult == null) {
                            childrenListResult = new ArrayList<>();
                        }
                        for (Map<String, Object> childrenItemResult : childrenListResult) {
                            // Grandchildren are removed from the parsed map before paging, so only
                            // the requested level is returned.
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
                    } else {
                        childrenList = (List<Map<String, Object>>) childrenItem.get("Children");
                        if (childrenList == null || childrenList.size() == 0) {
                            return new ArrayList<>();
                        }
                        break;
                    }
                }
            }
            // Reached when the last segment matches no child in the list being searched.
            return new ArrayList<>();
        }
    }

    /**
     * Counts rows by calling getAddressList with limit 0 and offset 0, which means up to 100000
     * rows from the start. Any exception, including a missing row, yields 0.
     */
    @SDK.MethodService(name="getCount", description="地址表格条数", auth="getCount")
    public Integer getCount(RecordSet rs, String addressId, String path) {

        try {
            List<Map<String, Object>> addressList = getAddressList(rs, addressId, path, 0, 0);
            return addressList.size();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Deletes rows of this model and of iiot_config_address_info_package created more than 168
     * hours (24 × 7) ago, in batches of 1000, until a find returns no records. When entityId is
     * given, it also deletes up to 1000 rows of that entity regardless of age.
     */
    public void deleteExpireData(RecordSet rs, String entityId) {
        final String preFiveHours = DateUtil.getPreHours(24 * 7);
        final Filter filter = Filter.less("create_date", preFiveHours);
        RecordSet expiredRs = rs.find(filter, 1000, 0, null);
        while (expiredRs != null && expiredRs.any()) {
            expiredRs.delete();
            expiredRs = rs.find(filter, 1000, 0, null);
        }

        // 清理opcua地址位分包处理的历史数据
        RecordSet expiredPackageRs = rs.getMeta().get("iiot_config_address_info_package").find(filter, 1000, 0, null);
        while (expiredPackageRs != null && expiredPackageRs.any()) {
            expiredPackageRs.delete();
            expiredPackageRs = rs.getMeta().get("iiot_config_address_info_package").find(filter, 1000, 0, null);
        }

        if (StringUtils.isNotBlank(entityId)) {
            Filter filterEntityId = Filter.equal("entity_id", entityId);
            RecordSet expiredEntityData = rs.find(filterEntityId, 1000, 0, null);
            expiredEntityData.delete();
        }

    }

    /**
     * Returns config unchanged when it is non-empty. Otherwise it returns the ProtocolConfig of
     * the first iiot_config_iolink_device record whose EntityId matches, and raises UserException
     * if none exists.
     */
    public Map<String, Object> getProtocolConfig(RecordSet rs, String entityId, String deviceType, Map<String, Object> config) {
        Map<String, Object> protocolData = config;
        if (protocolData == null || protocolData.size() == 0) {
            Filter entityIdFilter = Filter.equal("EntityId", entityId);
            List<String> properties = Arrays.asList("ProtocolConfig");
            List<Map<String, Object>> deviceProtocolConfigs = rs.getMeta().get("iiot_config_iolink_device").search(entityIdFilter, properties, 1, 0, null);
            if (!Objects.isNull(deviceProtocolConfigs) && deviceProtocolConfigs.size() != 0) {
                Map<String, Object> deviceData = deviceProtocolConfigs.get(0);
                protocolData = (Map<String, Object>) deviceData.get("ProtocolConfig");
            } else {
                throw new UserException("地址数据查询失败，设备类型'" + deviceType + "'协议数据不能为空");
            }
        }

        // Only the exact string "opcua" is validated. ServerHost must be non-blank and Port
        // non-null and non-blank after toString, so a numeric Port also passes. Other device types
        // are returned without checks.
        if ("opcua".equals(deviceType)) {
            if (StringUtils.isBlank((String) protocolData.get("ServerHost"))) {
                throw new UserException("通讯配置，协议的主机IP不能为空, 请检查通讯配置");
            } else {
                if ((protocolData.get("Port") == null) || (StringUtils.isBlank(protocolData.get("Port").toString()))) {
                    throw new UserException("通讯配置，协议的端口不能为空, 请检查通讯配置");
                } else {
                    return protocolData;
                }
            }
        } else {
            return protocolData;
        }
    }
}
