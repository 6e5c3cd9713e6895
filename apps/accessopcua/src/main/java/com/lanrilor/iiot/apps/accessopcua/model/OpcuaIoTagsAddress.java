/*
 * Browses the address space of an OPC UA server bound to a thing entity and serves it as a tree
 * plus paged address tables. getAddressPath builds connection settings through getProtocolConfig
 * and fetches the tree from a Redis cache, a pooled client or a newly opened one. It keeps one
 * record per entity and config string, and later calls pass that record's id back. Browsing also
 * stores every address in a Redis hash with a two-hour expiry; getAddressList and getCount page
 * through that hash, or fall back to the record's stored content JSON when the hash is gone.
 */
package com.lanrilor.iiot.apps.accessopcua.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lanrilor.iiot.apps.accessopcua.common.DateUtil;
import com.lanrilor.iiot.apps.accessopcua.common.opcua.client.OpcuaAddressDto;
import com.lanrilor.iiot.apps.accessopcua.common.opcua.client.OpcuaAddressTreeDto;
import com.lanrilor.iiot.apps.accessopcua.common.opcua.client.OpcuaClientUtil;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.ConfigUtils;
import com.lanrilor.snest.engine.utils.FileUtils;
import com.lanrilor.snest.engine.utils.MinioTemplate;
import com.lanrilor.snest.engine.utils.OssProperties;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;
import com.lanrilor.snest.sdk.annotation.meta.Property;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.milo.opcua.sdk.client.OpcUaClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * opcua地址位
 */
@Model(parent = "iiot_factory_scope",name = "iiot_access_opcua_iotags_address",isAutoLog = Bool.True,displayName = "opcua接入地址位",type = Model.ModelType.Buss)
public class OpcuaIoTagsAddress extends BaseModel<OpcuaIoTagsAddress> {
    @Property(displayName = "设备类型")
    private String device_type;

    @Property(displayName = "设备物实体id")
    private String entity_id;

    /**
     * Holds the resolved connection settings as a JSON string; getAddressPath matches it by exact
     * string equality, together with device_type and entity_id, to find a record to reuse.
     */
    @Property(displayName = "配置信息",length = 2000)
    private String config;
    @Property(displayName = "接收完成")
    private Boolean finished;

    @Property(displayName = "地址位数据的树结构数据")
    private String content_tree;

    /**
     * Nested JSON of Name and Children nodes, read by getAddressList only when the Redis address
     * hash is absent.
     */
    @Property(displayName = "地址位数据的内容")
    private String content;

    @Property(displayName = "成功失败标志")
    private Boolean success;

    @Property(displayName = "错误信息",length = 10240)
    private String error_msg;


    /**
     * These six fields are not persisted (store = false); their names are the same keys
     * getAddressList puts into each table row built from cached addresses.
     */
    @Property(displayName = "名称",store = false)
    private String Name;

    @Property(displayName = "地址",store = false)
    private String Address;

    @Property(displayName = "当前值",store = false)
    private String Value;

    @Property(displayName = "值类型",store = false)
    private String DataType;

    @Property(displayName = "读/写",store = false)
    private String AccessLevel;

    @Property(displayName = "描述",store = false)
    private String Description;

    private static final Logger logger = LoggerFactory.getLogger(OpcuaIoTagsAddress.class);
    /**
     * 获取OPCUA服务器的地址位地址
     * @param rs
     * @param entityId
     * @param deviceType
     * @param config
     * @param pathId
     * @param dataFromSmdc 是否使用上次数据，默认不使用上次数据
     * @return
     * @throws Exception
     */
    @MethodService(name = "getAddressPath",description = "获取地址树",auth = "getAddressPath")
    public Map<String,Object> getAddressPath(RecordSet rs, String entityId, String deviceType, Map<String,Object> config, String pathId, Boolean dataFromSmdc) throws Exception {
        // getProtocolConfig fills the caller's config map from the entity and returns it.
        // Lowercasing happens after that call, so the type check below is case-insensitive; for
        // example, "OPCUA" becomes "opcua".
        config = (Map<String, Object>)rs.call("getProtocolConfig", entityId, deviceType, config);
        deviceType = deviceType.toLowerCase();
        String configStr = JSONObject.toJSONString(config);
        //检查数据库中是否已有记录
        Filter filter = Filter.equal("device_type", deviceType).and(Filter.equal("config", configStr));
        filter.and(Filter.equal("entity_id", entityId));
        List<String> properties = Arrays.asList("device_type","config","finished","content_tree","success","error_msg","create_date");
        // A null flag counts as false, so a live browse is tried unless the caller explicitly
        // passes true.
        if(Objects.isNull(dataFromSmdc))
            dataFromSmdc = false; //默认不使用上次数据
        // Only the opcua type with dataFromSmdc false browses; any other type, or true, goes
        // straight to the gateway check and ends in an exception.
        if("opcua".equals(deviceType) && !dataFromSmdc){
            Map<String, Object> treeResultMap = getOpcuaContentTree(rs, config, pathId);
            // An empty map means neither a cached tree nor a client was available; a non-empty map
            // always carries content_tree, even when that list is empty.
            if (!Objects.isNull(treeResultMap) && !treeResultMap.isEmpty()) {
                String addressInfoDbId;
                // At most one existing record is fetched, and its id is reused, so repeated
                // browses of the same entity and settings share one record.
                List<Map<String,Object>> checkExists = rs.search(filter,properties,1,0,"");
                if(Objects.isNull(checkExists) || checkExists.isEmpty()){
                    // 数据库记录这次地址位查询过程
                    Map<String,Object> valueItem = new HashMap();
                    valueItem.put("device_type",deviceType);
                    valueItem.put("config",configStr);
                    valueItem.put("finished", false);
                    valueItem.put("entity_id", entityId);
                    RecordSet createInfo = rs.create(valueItem);
                    addressInfoDbId = createInfo.getId();
                }else{
                    addressInfoDbId = (String)(checkExists.get(0).get("id"));
                }
                // The record id is returned with the tree so the caller can pass it as addressId
                // to getAddressList and getCount.
                treeResultMap.put("id",addressInfoDbId);
                treeResultMap.put("dataFromSmdc",false);
                return treeResultMap;
            }
        }
        // Reached when browsing was skipped or produced nothing. A missing gateway gets its own
        // message; otherwise the generic protocol error is thrown, so this path never returns
        // normally.
        String gatewayId = (String)rs.getMeta().get("iiot_thing_entity").call("getGatewayId", entityId);
        List<Map<String, Object>> gatewayList = rs.getMeta().get("iiot_thing_entity").search(Filter.equal("id",gatewayId), Arrays.asList("mark"), 1, 0, null);
        if(gatewayList==null || gatewayList.size()==0)
            throw new AppException("该设备关联的网关："+gatewayId+"已不存在");
        throw new AppException("物实体：OPCUA地址位接收数据异常，请检查通讯配置中的协议参数是否正确可用");
    }

    /**
     * 获取OPCUA地址内容
     * @param rs
     * @param config
     * @param pathId
     * @return
     * @throws Exception
     */
    private Map<String,Object> getOpcuaContentTree(RecordSet rs, Map<String, Object> config, String pathId) throws Exception {
        String serverHost = (String) config.get("ServerHost");
        // 类型端口号不一致带来的转换问题
        String port = "";
        // Port may arrive as an Integer or a String; any other type, null included, leaves the
        // empty string, and that string also goes into the Redis keys.
        if (config.get("Port") instanceof Integer) {
            port = String.valueOf(config.get("Port"));
        } else if (config.get("Port") instanceof String) {
            port = (String) config.get("Port");
        }
        String serverName = (String) config.get("UAServerName");
        String userName = (String) config.get("UserName");
        String password = (String) config.get("Password");
        // MinIO中读取证书文件，放在本地路径
        String certFileKey = (String) config.get("CertFileKey");
        String certKey = (String) config.get("CertKey");
        // 左侧树形图redis key
        String addressTreeRedisKey = getOpcuaTreeRedisKey(serverHost, port, serverName);
        // 表格redis key
        String addressRedisKey = getOpcuaAddressRedisKey(serverHost, port, serverName);
        // 从redis缓存中获取地址内容
        RecordSet redis = rs.getMeta().get("redis_utils");
        String treeCacheStr = (String) redis.call("getString", addressTreeRedisKey);
        List<OpcuaAddressTreeDto> treeList = null;
        // A cached tree string skips every network call; the address hash is not rewritten in that
        // case, so it keeps its existing expiry.
        if (StringUtils.isNotBlank(treeCacheStr)) {// 如果缓存中有相关数据
            // 获取redis中缓存的数据
            treeList = JSON.parseArray(treeCacheStr, OpcuaAddressTreeDto.class);
        } else {
            // 是否是新的连接
            Boolean newClient = false;
            // 从本地内存中取，如果已经有对应OPCUA连接则复用
            OpcUaClient client = OpcuaClientUtil.getClient(serverHost, port, serverName);
            //本地未命中, 进行新连接
            if(Objects.isNull(client)){
                long start = System.currentTimeMillis();
                // 从minio中查询->本地路径中查询
                String certPath = getCertFilePath(certFileKey);
                logger.info("====opcua连接参数:serverHost:{}, port:{},serverName:{},userName:{},certPath:{}", serverHost, port, serverName, userName, certPath);
                client = OpcuaClientUtil.connect(serverHost, port, serverName, userName, password, certPath, certKey);
                //连接成功，记录结束时间
                if(client!=null){
                    long end = System.currentTimeMillis();
                    // Integer division: a connection taking 1800 ms logs 1.
                    logger.info("OPCUA连接花费时间，秒："+(end-start)/1000);
                    newClient = true;
                }
            }
            if (client != null) {
                if (newClient) {
                    // 保存OPCUA连接，未来继续使用
                    OpcuaClientUtil.setClientMap(serverHost, port, serverName, client);
                }
                // 获取地址树
                treeList = new ArrayList();
                List<OpcuaAddressDto> addressList = new ArrayList<>();
                // listNode fills both lists in place, starting at pathId; treeList feeds the
                // response and addressList feeds the Redis hash.
                OpcuaClientUtil.listNode(client, pathId, treeList, addressList);
                // 存入redis
                Map<String, String> hash = new HashMap<>();
                // Addresses are keyed by id, so for a duplicate id the last one listed wins.
                for (OpcuaAddressDto opcuaAddressDto : addressList) {
                    hash.put(opcuaAddressDto.id, JSON.toJSONString(opcuaAddressDto));
                }
                // 地址表存redis
                redis.call("hmset", addressRedisKey, hash);
                // The expiry is 2 * 60 * 60 = 7200 seconds; after that, getAddressList falls back
                // to the record's stored content.
                redis.call("expire", addressRedisKey, 2 * 60 * 60);
            }
        }
        // A failed connection leaves treeList null and yields the immutable empty map, which
        // getAddressPath treats as no result and never writes into.
        return treeList != null ? buildResultMap(treeList, pathId) : Collections.emptyMap();
    }

    private String getCertFilePath(String certFileKey) throws IOException {
        // A blank key means no certificate authentication; the null is passed on to
        // OpcuaClientUtil.connect.
        if (StringUtils.isBlank(certFileKey)) {
            return null;
        }
        // On a Unix-style file system this resolves to /tempFile/apps/cert, one absolute folder
        // shared by all certificates.
        String rootPath = File.separator + "tempFile" + File.separator + "apps" + File.separator + "cert";
        logger.info("rootPath:" + rootPath);
        // 指定要创建文件夹的路径
        File checkFolder = new File(rootPath);
        // A failure to create the folder is only printed, not thrown.
        if (!checkFolder.isDirectory()) {
            // 创建文件夹
            boolean success = checkFolder.mkdirs();
            // 检查文件夹是否创建成功
            if (success) {
                System.out.println("目录创建成功");
            } else {
                System.out.println("目录创建失败");
            }
        }
        //指定要从MinIO中下载的文件名
        String fileName = certFileKey;
        //指定要保存文件的本地路径
        File outputFile = new File(rootPath, fileName);
        String basePath = checkFolder.getCanonicalPath() + File.separator;
        // Comparing canonical paths rejects a key that resolves outside the cert folder. For
        // example, "../x.pem" becomes /tempFile/apps/x.pem, which lacks the /tempFile/apps/cert/
        // prefix, so it throws.
        if (!outputFile.getCanonicalPath().startsWith(basePath)) {
            throw new IOException("证书文件路径无效：" + certFileKey);
        }
        //先查找本地路径下是否有该文件, 重新下载
        if (Objects.isNull(outputFile.listFiles())) {
            logger.info("未找到文件，重新下载");
            // 连接到MinIO服务器
            String minioEndpoint = ConfigUtils.get("minio.endpoint");
            String minioAccessKey = ConfigUtils.get("minio.accessKey");
            String minioSecretKey = ConfigUtils.get("minio.secretKey");

            String minioBucketName = ConfigUtils.get("minio.bucketName");
            OssProperties ossProperties = new OssProperties(minioEndpoint, minioAccessKey, minioSecretKey, minioBucketName);
            MinioTemplate minioTemplate = MinioTemplate.getInstance(ossProperties);

            // 获取指定路径的文件的输入流
            InputStream inputStream = minioTemplate.getObject(minioBucketName, certFileKey);
            FileUtils.copyInputStreamToFile(inputStream, outputFile);
        }
        // The absolute local path is what OpcuaClientUtil.connect receives as certPath.
        return outputFile.getAbsolutePath();
    }

    private Map<String,Object> buildResultMap(List<OpcuaAddressTreeDto> treeList, String pathId) {
        Map<String,Object> resultMap = new HashMap<>();
        List<OpcuaAddressTreeDto> resultList;
        // 传入的是根目录
        if (StringUtils.isBlank(pathId)) {
            // 从地址树中获取子节点树
            resultList = OpcuaClientUtil.getTopLevels(treeList, 2);
        } else {
            resultList = treeList.stream().filter(dto -> pathId.equals(dto.parent_id)).collect(Collectors.toList());
        }
        resultMap.put("content_tree", resultList);
        return resultMap;
    }

    /**
     * opcua地址左侧树形图
     * @param serverHost
     * @param port
     * @param serverName
     * @return
     */
    private String getOpcuaTreeRedisKey(String serverHost, String port, String serverName) {
        String tempKey = serverHost + port + serverName;
        return String.format("iiot:data:access_opcua:opcua:tree:%s", Math.abs(tempKey.hashCode()));
    }

    /**
     * opcua地址表格
     * @param serverHost
     * @param port
     * @param serverName
     * @return
     */
    private String getOpcuaAddressRedisKey(String serverHost, String port, String serverName) {
        String tempKey = serverHost + port + serverName;
        // This differs from the tree key only in its address segment, so both keys for one server
        // share the same numeric suffix.
        return String.format("iiot:data:access_opcua:opcua:address:%s", Math.abs(tempKey.hashCode()));
    }

    @MethodService(name = "getAddressList",description = "地址表格",auth = "getAddressList")
    public List<Map<String,Object>> getAddressList(RecordSet rs, String addressId, String path, Integer limit, Integer offset) {
        //默认查全部
        if (limit==null || limit==0) limit = 100000;
        if (offset==null) offset = 0;
        // The stored config rebuilds the Redis key, and content is the fallback source; an unknown
        // id throws.
        List<Map<String,Object>>  addressInfoList = rs.search(Filter.equal("id",addressId),Arrays.asList("finished","content","config"),1,0,null);
        if(addressInfoList==null ||addressInfoList.size()==0){
            throw new AppException("查询不到id为"+addressId+"的地址位信息");
        }
        Map<String,Object> addressInfoMap = addressInfoList.get(0);
        // 从redis缓存中获取地址内容
        RecordSet redis = rs.getMeta().get("redis_utils");
        String configStr = (String) addressInfoMap.get("config");
        Map configMap = JSON.parseObject(configStr, Map.class);
        String serverHost = (String) configMap.get("ServerHost");
        // 类型端口号不一致带来的转换问题
        String port = "";
        // Port is normalized exactly as in getOpcuaContentTree, because the key must be rebuilt
        // from the same string to find the hash written there.
        if (configMap.get("Port") instanceof Integer) {
            port = String.valueOf(configMap.get("Port"));
        } else if  (configMap.get("Port") instanceof String) {
            port = (String) configMap.get("Port");
        }
        String serverName = (String) configMap.get("UAServerName");
        // 从redis缓存中获取地址内容
        String addressRedisKey = getOpcuaAddressRedisKey(serverHost, port, serverName);
        List<String> addressCacheStr = (List<String>) redis.call("hvals", addressRedisKey);
        if (CollectionUtils.isNotEmpty(addressCacheStr)) {// 如果缓存中有相关数据
            // 获取redis中缓存的数据
            List<OpcuaAddressDto> addressList = addressCacheStr.stream().map(jsonStr -> JSON.parseObject(jsonStr, OpcuaAddressDto.class)).collect(Collectors.toList());
            // Keeps the node at path itself plus its direct children, projects the six table
            // columns and sorts the rows by Name.
            List<Map<String, Object>> resultMapList = addressList.stream().filter(dto -> path.equals(dto.parent_id) || path.equals(dto.id)).map(dto -> {
                Map<String, Object> map = new HashMap<>();
                map.put("AccessLevel", dto.AccessLevel);
                map.put("Address", dto.Address);
                map.put("DataType", dto.DataType);
                map.put("Description", dto.Description);
                map.put("Name", dto.Name);
                map.put("Value", dto.Value);
                return map;
            }).sorted(Comparator.comparing(map -> (String)map.get("Name"))).collect(Collectors.toList());
            // Paging example: with 25 rows, offset 20 and limit 10, toIndex is 30, clipped to 25,
            // so rows 20 to 24 are returned. An offset equal to the size yields an empty subList,
            // and a larger offset returns a new empty list.
            Integer toIndex = offset + limit;
            if (toIndex > resultMapList.size()) {
                toIndex = resultMapList.size();
            }
            // 分页
            if (offset > resultMapList.size()) {
                return new ArrayList<>();
            }
            return resultMapList.subList(offset, toIndex);
        }
            // Without the Redis hash the stored content is used. A blank content is treated as a
            // failed browse: the record is deleted and the caller must browse again through
            // getAddressPath.
            String content = (String) addressInfoMap.get("content");
            if (StringUtils.isBlank(content)) {
                rs.browse(addressId).delete();
                throw new AppException("地址位信息查询异常，请重试");
            }

            Map<String, Object> contentMap = JSONObject.parseObject(content);
            // path is a dotted chain of Name values; for example, "Root.Line1.Pump" gives three
            // segments. A single segment must equal the root's Name.
            String[] keyItem = path.split("\\.");
            // 获取根目录下数据
            if (keyItem.length == 1) {
                // 根目录成功找到
                if (path.equals(contentMap.get("Name")) && contentMap.get("Children") != null) {
                    // Root children are returned as stored, with their own Children still
                    // attached, unlike deeper levels.
                    List<Map<String, Object>> childrenList = (List<Map<String, Object>>) contentMap.get("Children");
                    // 结束位置
                    Integer toIndex = offset + limit;
                    if (toIndex > childrenList.size()) {
                        toIndex = childrenList.size();
                    }
                    // 分页
                    if (offset > childrenList.size()) {
                        return new ArrayList<>();
                    }
                    return childrenList.subList(offset, toIndex);
                }
                // 根目录未找到
                return new ArrayList<>();
            }
            // 获取子目录数据
            List<Map<String, Object>> childrenList = (List<Map<String, Object>>) contentMap.get("Children");
            if(childrenList==null || childrenList.size()==0)
                return new ArrayList<>();
            // The walk starts at index 1, so the first segment is not compared with the root Name
            // here. Each matching intermediate node's Children replace childrenList, and break
            // moves on to the next segment.
            for (int i = 1; i < keyItem.length; i++) {
                String key = keyItem[i];
                for (Map<String, Object> childrenItem : childrenList) {
                    if (key.equals(childrenItem.get("Name"))) {
                        if (i == keyItem.length - 1) { // 到达目标目录
                            List<Map<String, Object>> childrenListResult = (List<Map<String, Object>>) childrenItem.get("Children");
                            if (childrenListResult == null) {
                                childrenListResult = new ArrayList<>();
                            }
                            for (Map<String, Object> childrenItemResult : childrenListResult) {
                                // Nested Children are removed from each returned entry so the
                                // table shows one level only; this edits the parsed map, not the
                                // stored string.
                                childrenItemResult.remove("Children");
                            }
                            // 分页处理
                            // 结束位置
                            Integer toIndex = offset + limit;
                            // 数据集遍历，从offset开始
                            if (toIndex > childrenListResult.size()) {
                                toIndex = childrenListResult.size();
                            }
                            // 分页
                            if (offset > childrenListResult.size()) {
                                return new ArrayList<>();
                            }
                            return childrenListResult.subList(offset, toIndex);
                        } else {
                            childrenList = ((List<Map<String, Object>>) childrenItem.get("Children"));
                            if(childrenList==null || childrenList.size()==0){
                                return new ArrayList<>();
                            }
                            break;
                        }
                    }
                }
            }
            // Reached when no entry at the final level matches the last segment.
            return new ArrayList<>();
    }

    @MethodService(name = "getCount",description = "地址表格条数",auth = "getCount")
    public Integer getCount(RecordSet rs, String addressId, String path){
        try{
            //计算条数，不需要limit和offset
            List<Map<String, Object>> addressList = getAddressList(rs, addressId, path, 0, 0);
            return addressList.size();
        }catch (Exception e){
            return 0;
        }
    }

    /**
     * 清理OpcuaIoTagsAddress和OpcuaIoTagsAddressPackage模型中的过期数据
     * @param rs
     * @param entityId
     */
    public  void deleteExpireData(RecordSet rs, String entityId){
        // 24*7 = 168 hours, so records created more than seven days ago match the filter.
        String preFiveHours = DateUtil.getPreHours(24*7);
        Filter filter = Filter.less("create_date", preFiveHours);
        // Deletes in batches of 1000, querying again after each delete until nothing matches.
        RecordSet expiredRs = rs.find(filter,1000,0,null);
        //直至把数据删除完
        while(expiredRs!= null && expiredRs.any()){
            expiredRs.delete();
            expiredRs = rs.find(filter,1000,0,null);
        }
        // The same age filter and batching clear the iiot_config_address_info_package model.
        RecordSet expiredPackageRs = rs.getMeta().get("iiot_config_address_info_package").find(filter,1000,0,null);
        //直至把数据删除完
        while(expiredPackageRs!= null && expiredPackageRs.any()){
            expiredPackageRs.delete();
            expiredPackageRs = rs.getMeta().get("iiot_config_address_info_package").find(filter,1000,0,null);
        }

        // 删除该物实体相关的地址位数据
        if (StringUtils.isNotBlank(entityId)) {
            // Unlike the loops above, this branch runs a single find, so it deletes at most 1000
            // rows for the entity; it is skipped for a blank entityId.
            Filter filterEntityId = Filter.equal("entity_id", entityId);
            RecordSet expiredEntityData = rs.find(filterEntityId,1000,0,null);
            expiredEntityData.delete();
        }
    }


    /**
     * 根据物实体id查询OPCUA的配置信息，并转换为接口定义的名称
     * @param rs
     * @param entityId
     * @param deviceType
     * @param config
     * @return
     */
    public Map<String, Object> getProtocolConfig(RecordSet rs, String entityId, String deviceType, Map<String, Object> config)  {
        // 根据物实体id查询OPCUA相关配置数据
        List<Map<String, Object>> entityMapList = rs.getMeta().get("iiot_thing_entity")
                .search(Filter.equal("id", entityId), Arrays.asList("opcua_ip", "opcua_port", "opcua_host_name",
                        "opcua_request_type", "opcua_security_policy", "opcua_message_security_mode", "opcua_authentication_mode",
                        "opcua_username", "opcua_password", "opcua_certificate", "opcua_private_key", "opcua_connect_timeout", "opcua_session_timeout", "opcua_reconnect_interval"), 1, 0, "");
        // Only a missing entity row throws; a found row with empty fields still proceeds and
        // writes nulls into config.
        if (CollectionUtils.isEmpty(entityMapList)) {
            String msg = String.format("实体【%s】未找到相关opcua配置信息，请检查", entityId);
            logger.warn(msg);
            throw new AppException(msg);
        }
        Map<String, Object> entityMap = entityMapList.get(0);
        config.put("UserName", entityMap.get("opcua_username"));
        // CertFileKey, the MinIO object key that getCertFilePath downloads, comes from
        // opcua_private_key, while opcua_certificate goes to CertFileId.
        config.put("CertFileId", entityMap.get("opcua_certificate"));
        config.put("Port", entityMap.get("opcua_port"));
        config.put("CertFileKey", entityMap.get("opcua_private_key"));
        //0:无登录认证; 1:账号密码; 2:证书认证
        String mode = (String) entityMap.get("opcua_authentication_mode");
        // Mapping: "User" gives "1", "Certificate" gives "2", and a blank or any other value stays
        // "0", meaning no login.
        String loginMode = "0";
        if (StringUtils.isNotBlank(mode)) {
            if (mode.equals("User")) {
                loginMode = "1";
            } else if (mode.equals("Certificate")) {
                loginMode = "2";
            }
        }
        config.put("LoginMode", loginMode);
        config.put("ServerHost", entityMap.get("opcua_ip"));
        config.put("UAServerName", entityMap.get("opcua_host_name")); // UAServerName
        config.put("UpdateType", entityMap.get("opcua_request_type"));// 请求方式
        // UseSecurity is true exactly when the policy value is the string "None"; any other
        // policy, or null, gives false.
        config.put("UseSecurity", "None".equals(entityMap.get("opcua_security_policy")));
        // Password
        config.put("Password", entityMap.get("opcua_password"));
        // Credentials the chosen mode does not use are nulled. For example, mode 1 keeps UserName
        // and Password but drops both certificate keys, so getCertFilePath returns null and no
        // certificate is fetched.
        if ("0".equals(loginMode)) {//无登录认证
            config.put("UserName", null);
            config.put("Password",null);
            config.put("CertFileId", null);
            config.put("CertFileKey", null);
        } else if ("1".equals(loginMode)) { // 账号密码
            // CertFileId
            config.put("CertFileId", null);
            config.put("CertFileKey", null);
        } else if ("2".equals(loginMode)) { //证书认证
            config.put("UserName", null);
            config.put("Password",null);
        }
        // The caller's map is changed in place and also returned; keys it already held that are
        // not set here pass through unchanged.
        return config;
    }

}
