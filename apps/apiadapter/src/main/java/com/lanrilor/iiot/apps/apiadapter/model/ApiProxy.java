/*
 * Keeps, per tenant, a registry that maps service names to lists of resource names, and looks up
 * the current service, the current container and an application's services. The whole registry is
 * one JSON object string in a single Redis hash field. Each value in it is itself a JSON array
 * string of resource names. Every method that changes the registry reads that whole object,
 * changes it in memory, and writes the whole object back through setCustomData or
 * setCustomDataBatch. Those methods are synchronized on this instance and call one another under
 * the same reentrant monitor. Name lookups use either the engine's Route API or HTTP GETs against
 * API_REQUEST_HOST, chosen by the isDistributedV2 flag.
 */
package com.lanrilor.iiot.apps.apiadapter.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lanrilor.iiot.apps.apiadapter.utils.OkHttpUtil;
import com.lanrilor.snest.engine.api.distributed.Route;
import com.lanrilor.snest.engine.container.load.WebMode;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.utils.ConfigUtils;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.DataType;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;
import com.lanrilor.snest.sdk.annotation.meta.Property;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resource-to-service registry kept in Redis, plus lookups of the current service, container and
 * application services.
 */
@Model(name = "ApiProxy", parent = "iiot_factory_scope",
        type = Model.ModelType.Buss,isAbstract = Bool.True,
        displayName = "API\u63a5\u53e3\u8f6c\u53d1\u4ee3\u7406"
)
public class ApiProxy extends BaseModel<ApiProxy> {

    private final static Logger LOGGER = LoggerFactory.getLogger(ApiProxy.class);

    /**
     * Set once when the class loads from engine.run.mode, so a mode change takes effect only after
     * a restart.
     */
    private static boolean isDistributedV2 = false;

    static {
        // WebMode.of maps the configured engine.run.mode string to an enum constant, which the
        // loop below compares against the constant named DISTRIBUTED_V2.
        WebMode curRunMode = WebMode.of(ConfigUtils.get("engine.run.mode"));
        String name = "DISTRIBUTED_V2";
        // 检查当前枚举名称是否与目标名称匹配
        for (WebMode mode : WebMode.values()) {
            // Matches only when the configured run mode is the enum constant named DISTRIBUTED_V2,
            // whatever its case.
            if (mode.name().equalsIgnoreCase(name) && mode.equals(curRunMode)) {
                isDistributedV2 = true;
                break; // 找到匹配项后立即退出循环
            }
        }
    }

    /**
     * Time limit in milliseconds for each HTTP lookup against API_REQUEST_HOST.
     */
    private static final int TIMEOUT_MS = 1000;
    /**
     * 默认的租户id，字段
     */
    private static final String DEFAULT_TENANTID = "tenantId";

    /**
     * 默认statestore的key：前缀
     */
    private static final String DEFAULT_STATE_STORE_KEY_PREFIX = "sie-snest-statestore";

    /**
     * 默认statestore的key：连接符
     */
    private static final String DEFAULT_STATE_STORE_KEY_SEPARATOR = "||";

    /**
     * 获取当前容器运行节点名
     */
    private static final String API_REQUEST_HOST = ConfigUtils.getOrDefault("sie.api.adapt.app.requestHost",
            "http://localhost:4500");


    /**
     * All custom data for one tenant lives in a single hash. For tenant "tenantId" the key is
     * sie-snest-statestore||tenantId:customData.
     */
    private String makeStateStoreKey(String tenantId){
        return DEFAULT_STATE_STORE_KEY_PREFIX + DEFAULT_STATE_STORE_KEY_SEPARATOR + tenantId + ":customData";
    }

    /**
     * All custom data for a tenant sits in this one field as a single JSON object string.
     */
    private String makeStateStoreKeyField(){
        return "data";
    }

    @Property(columnName = "app_name", displayName = "\u5e94\u7528\u540d\u79f0", dataType = DataType.STRING, length = 255)
    private String appName;

    /**
     * Sets one key in the tenant's JSON object and keeps every other key. The value is stored as a
     * plain string, so callers that store resource lists pass a JSON array already serialized. Any
     * exception is logged and rethrown, and no result is returned.
     */
    @MethodService(name = "setCustomData", description = "\u8bbe\u7f6e\u7528\u6237\u6570\u636e")
    public synchronized Boolean setCustomData(RecordSet rs, String key, String value, String tenantId) {
        try{
            Map<String, String> dataMap = new HashMap<>();
            // Redis is reached through the engine's redis_utils model, and each call passes the
            // Redis command name followed by its arguments.
            RecordSet redisRs = rs.getMeta().get("redis_utils");
            // HGET returns the stored JSON object string, or nothing when the tenant has no data
            // yet.
            String dataJsonStr = redisRs.call("hget",
                    makeStateStoreKey(tenantId), makeStateStoreKeyField());
            // A missing or blank field starts from an empty map rather than failing to parse.
            if(StringUtils.isNotBlank(dataJsonStr)){
                dataMap = JSON.parseObject(dataJsonStr, Map.class);
            }
            // A key that is already present has its old value replaced, not merged.
            dataMap.put(key, value);
            String newDataJsonStr = JSON.toJSONString(dataMap);
            // The whole object is written back in one HSET. Any key written by another process
            // between the HGET and this HSET is lost, because this instance's monitor does not
            // cover other processes.
            Long result = redisRs.call("hset",
                    makeStateStoreKey(tenantId), makeStateStoreKeyField(), newDataJsonStr);
            // Redis HSET returns 1 when the field is new and 0 when it was updated. Either counts
            // as success.
            return result.equals(1L) || result.equals(0L);
        }catch (Exception e){
            LOGGER.error("ApiProxy.setCustomData\u8c03\u7528\u5f02\u5e38, key:{}, tenantId:{}, value:{}", key, tenantId, value, e);
            throw e;
        }
    }

    /**
     * Returns the raw string stored under key, usually a JSON array of resource names. It returns
     * null when the tenant has no data, because parsing null yields null and MapUtils.getString on
     * a null map gives null. It also returns null when the key is absent. Exceptions are logged
     * and rethrown.
     */
    @MethodService(name = "getCustomData", description = "\u6839\u636eKEY\u83b7\u53d6\u5df2\u8bbe\u7f6e\u7684\u7528\u6237\u6570\u636e")
    public String getCustomData(RecordSet rs, String key, String tenantId) {
        try{
            RecordSet redisRs = rs.getMeta().get("redis_utils");
            String dataJsonStr = redisRs.call("hget",
                    makeStateStoreKey(tenantId), makeStateStoreKeyField());
            Map<String, String> dataMap = JSON.parseObject(dataJsonStr, Map.class);
            return MapUtils.getString(dataMap, key);
        }catch (Exception e){
            LOGGER.error("ApiProxy.getCustomData\u8c03\u7528\u5f02\u5e38, key:{}, tenantId:{}", key, tenantId, e);
            throw e;
        }
    }

    /**
     * Parses every stored value into a JSONArray and returns them keyed by service name.
     * getAllData, searchServiceNameByResource and registerAndRemoveResourcesToService build on
     * this map.
     */
    @MethodService(name = "getCustomMap", description = "\u83b7\u53d6\u6240\u6709\u5df2\u8bbe\u7f6e\u7684\u7528\u6237\u6570\u636e")
    public Map<String, JSONArray> getCustomMap(RecordSet rs, String tenantId) {
        try{
            Map<String, JSONArray> result = new HashMap<>();
            RecordSet redisRs = rs.getMeta().get("redis_utils");
            String dataJsonStr = redisRs.call("hget",
                    makeStateStoreKey(tenantId), makeStateStoreKeyField());
            Map<String, String> dataMap = JSON.parseObject(dataJsonStr, Map.class);
            // With no stored data the parse yields null, and an empty mutable map is returned so
            // that callers can iterate it without a null check.
            if(MapUtils.isEmpty(dataMap)){
                return result;
            }
            for(Map.Entry<String, String> entry : dataMap.entrySet()){
                try{
                    // A value that is not a JSON array is rethrown, so one bad entry fails the
                    // whole call.
                    JSONArray jsonArray = JSONArray.parseArray(entry.getValue());
                    result.put(entry.getKey(), jsonArray);
                }catch (Exception e){
                    LOGGER.error("ApiProxy.getCustomMap\u8c03\u7528\u5f02\u5e38, entry:{}", entry, e);
                    throw e;
                }
            }
            return result;
        }catch (Exception e){
            LOGGER.error("ApiProxy.getCustomMap\u8c03\u7528\u5f02\u5e38, tenantId:{}", tenantId, e);
            throw e;
        }
    }

    /**
     * Takes one of three paths. An empty host setting returns "". DISTRIBUTED_V2 mode asks Route.
     * Any other mode makes an HTTP call. The host check comes first, so an empty host returns ""
     * even in DISTRIBUTED_V2 mode.
     */
    @MethodService(name = "getCurrentSvcName", description = "\u83b7\u53d6\u5f53\u524dSVC\u540d\u79f0")
    public String getCurrentSvcName(RecordSet rs){
        if (StringUtils.isEmpty(API_REQUEST_HOST)) {
            LOGGER.error("\u8bf7\u5148\u8bbe\u7f6e\u8bf7\u6c42\u53c2\u6570\u914d\u7f6e!");
            return "";
        }

        if(isDistributedV2){
            return Route.currentServiceName();
        }

        return OkHttpUtil.get(API_REQUEST_HOST + "/getCurrentSvcName", TIMEOUT_MS);
    }

    /**
     * Published under a second service name and gives the same result as getCurrentSvcName.
     */
    @MethodService(name = "getCurServiceName", description = "\u83b7\u53d6\u5f53\u524d\u670d\u52a1\u540d\u79f0")
    public String getCurServiceName(RecordSet rs){
        return getCurrentSvcName(rs);
    }

    /**
     * Returns the same registry as getCustomMap for the fixed tenant "tenantId", with each
     * JSONArray converted to a List<String>.
     */
    @MethodService(name = "getAllData", description = "\u83b7\u53d6\u5f53\u524d\u79df\u6237\u6240\u6709\u8bbe\u7f6e\u7684\u6570\u636e")
    public Map<String, List<String>> getAllData(RecordSet rs) {
        String tenantId = DEFAULT_TENANTID;
        Map<String, JSONArray> customMap =  getCustomMap(rs, tenantId);
        if(null == customMap || customMap.isEmpty()){
            return new HashMap<>();
        }
        Map<String, List<String>> resultMap = new HashMap<>();
        customMap.forEach((key, value) -> {
            JSONArray jsonArray = value;
            // toJavaList builds a new list, so callers can change the result without touching the
            // stored data.
            List<String> resourceList = jsonArray.toJavaList(String.class);
            resultMap.put(key, resourceList);
        });
        return resultMap;
    }

    /**
     * Reverse lookup from a resource to the service that registered it. It returns "" when the
     * name is empty or when no service lists the resource.
     */
    @MethodService(name = "searchServiceNameByResource", description = "\u6839\u636e\u8d44\u6e90\u67e5\u627e\u670d\u52a1")
    public String searchServiceNameByResource(RecordSet rs,String resourceName){
        if(StringUtils.isEmpty(resourceName)){
            LOGGER.warn("\u8d44\u6e90\u4e3a\u7a7a\uff01");
            return "";
        }
        String tenantId = DEFAULT_TENANTID;
        Map<String, JSONArray> customMap =  getCustomMap(rs, tenantId);

        String searchValue = resourceName;
        // 取第一个包含该资源的服务
        Optional<String> serviceNameKey = customMap.entrySet().stream()
                .filter(entry -> {
                    JSONArray jsonArray = entry.getValue();
                    List<String> registerOneResourceList = jsonArray.toJavaList(String.class);
                    return registerOneResourceList.contains(searchValue);
                })
                .map(Map.Entry::getKey)
                .findFirst();

        if(serviceNameKey.isPresent()){
            return serviceNameKey.get();
        }

        LOGGER.error("\u6839\u636e\u8d44\u6e90{}\u67e5\u627e\u670d\u52a1\u4e3a\u7a7a\uff01", resourceName);
        return "";
    }


    /**
     * Published as registerResourceToService. Appends one resource to the service's list unless it
     * is already there. For stored ["a"] and resource "b", the new list is ["a","b"], and
     * registering "a" again returns true without writing. The nested setCustomData call takes the
     * same monitor again, which Java allows.
     */
    @MethodService(name = "registerResourceToService", description = "\u5355\u4e2a\u8d44\u6e90\u6ce8\u518c\u670d\u52a1")
    public synchronized Boolean registerOneResourceToService(RecordSet rs,String resourceName,String serviceName){
        if(StringUtils.isEmpty(serviceName)){
            LOGGER.error("\u670d\u52a1\u4e3a\u7a7a\uff0c\u65e0\u6cd5\u53d6\u6d88\u6ce8\u518c\uff01");
            return Boolean.FALSE;
        }
        String tenantId = DEFAULT_TENANTID;
        // A null result means either that the tenant has no data or that the service has no entry.
        // Both cases take the branch below.
        String resourceJsonStr = getCustomData(rs,serviceName,tenantId);

        // No stored list yet, so a new one-element list is written.
        if(StringUtils.isEmpty(resourceJsonStr)){
            List<String> registerOneResourceList = new ArrayList<>();
            registerOneResourceList.add(resourceName);
            resourceJsonStr = JSONArray.toJSONString(registerOneResourceList);
            return setCustomData(rs,serviceName,resourceJsonStr,tenantId);
        }

        JSONArray jsonArray = JSONArray.parseArray(resourceJsonStr);
        List<String> registerOneResourceList = jsonArray.toJavaList(String.class);
        // A stored empty array "[]" lands in the else branch, which writes a one-element list just
        // as the empty-string branch does.
        if (CollectionUtils.isNotEmpty(registerOneResourceList)) {
            // 已注册则直接返回
            if(registerOneResourceList.contains(resourceName)){
                return Boolean.TRUE;
            }
            registerOneResourceList.add(resourceName);
            resourceJsonStr = JSONArray.toJSONString(registerOneResourceList);
            return setCustomData(rs,serviceName,resourceJsonStr,tenantId);
        } else {
            registerOneResourceList = new ArrayList<>();
            registerOneResourceList.add(resourceName);
            resourceJsonStr = JSONArray.toJSONString(registerOneResourceList);
            return setCustomData(rs,serviceName,resourceJsonStr,tenantId);
        }
    }

    /**
     * Merges several resources into a service's list. Existing entries keep their order, and new
     * ones are appended.
     */
    @MethodService(name = "registerResourcesToService", description = "\u591a\u4e2a\u8d44\u6e90\u6ce8\u518c\u670d\u52a1")
    public synchronized Boolean registerResourcesToService(RecordSet rs,List<String> resourceNames, String serviceName) {
        if(StringUtils.isEmpty(serviceName)){
            LOGGER.error("\u670d\u52a1\u4e3a\u7a7a\uff0c\u65e0\u6cd5\u6ce8\u518c\uff01");
            return Boolean.FALSE;
        }

        String tenantId = DEFAULT_TENANTID;
        String resourceJsonStr = getCustomData(rs,serviceName,tenantId);

        // With no stored list, the input is written as given, duplicates included.
        if(StringUtils.isEmpty(resourceJsonStr)){
            List<String> registerOneResourceList = new ArrayList<>();
            registerOneResourceList.addAll(resourceNames);
            resourceJsonStr = JSONArray.toJSONString(registerOneResourceList);
            return setCustomData(rs,serviceName,resourceJsonStr,tenantId);
        }
        JSONArray jsonArray = JSONArray.parseArray(resourceJsonStr);
        List<String> registerOneResourceList = jsonArray.toJavaList(String.class);
        // An existing empty list falls to the else branch, which writes the input unchanged, with
        // no de-duplication.
        if (CollectionUtils.isNotEmpty(registerOneResourceList)) {
            registerOneResourceList.addAll(resourceNames);
            // distinct() keeps the first occurrence in order. For stored [a,b] plus input [b,c],
            // the result is [a,b,c].
            List<String> distinctRegisterOneResourceList = registerOneResourceList.stream().distinct().collect(Collectors.toList());
            resourceJsonStr = JSONArray.toJSONString(distinctRegisterOneResourceList);
            return setCustomData(rs,serviceName,resourceJsonStr,tenantId);
        } else {
            registerOneResourceList = new ArrayList<>();
            registerOneResourceList.addAll(resourceNames);
            resourceJsonStr = JSONArray.toJSONString(registerOneResourceList);
            return setCustomData(rs,serviceName,resourceJsonStr,tenantId);
        }
    }

    /**
     * Moves resources to serviceName. Each named resource is first stripped from every service's
     * list, the target included, and then appended to the target. For A:[x,y], B:[y] and input [y]
     * with target B, the result is A:[x], B:[y]. All entries are written back in one batch.
     */
    @MethodService(description = "\u591a\u4e2a\u8d44\u6e90\u6ce8\u518c\u670d\u52a1,\u5e76\u4ece\u539f\u670d\u52a1\u79fb\u9664\u8d44\u6e90")
    public synchronized Boolean registerAndRemoveResourcesToService(RecordSet rs,List<String> resourceNames, String serviceName) {
        if(StringUtils.isEmpty(serviceName)){
            LOGGER.error("\u670d\u52a1\u4e3a\u7a7a\uff0c\u65e0\u6cd5\u6ce8\u518c\uff01");
            return Boolean.FALSE;
        }

        String tenantId = DEFAULT_TENANTID;
        Map<String, JSONArray> customMap =  getCustomMap(rs, tenantId);

        for (Map.Entry<String, JSONArray> entry : customMap.entrySet()) {
            String currentService = entry.getKey();
            JSONArray resources = entry.getValue();
            if (resources != null) {
                // removeAll drops every occurrence of each named resource, not just the first one.
                List<String> resourceList = resources.toJavaList(String.class);
                //移除资源
                resourceList.removeAll(resourceNames);
                // 替换并更新实体
                JSONArray newJsonArray = new JSONArray();
                newJsonArray.addAll(resourceList);
                // Replaces the value of an existing key only, so the map's structure does not
                // change while entrySet is iterated.
                customMap.put(currentService, newJsonArray);
            }
        }

        // The target's list is read after the removal pass, so a resource it already held is not
        // listed twice.
        JSONArray targetResources = customMap.get(serviceName);
        // A target service with no entry yet gets a new empty list and becomes a new key in the
        // stored object.
        if (targetResources == null) {
            // 如果目标服务没有资源，则创建一个新的 JSONArray
            targetResources = new JSONArray();
        }
        List<String> targetResourceList = targetResources.toJavaList(String.class);
        // Appended without de-duplication, so repeated input names stay repeated.
        targetResourceList.addAll(resourceNames);
        JSONArray newJsonArray = new JSONArray();
        newJsonArray.addAll(targetResourceList);
        customMap.put(serviceName, newJsonArray);

        //更新保存
        return setCustomDataBatch(rs, customMap, tenantId);
    }

    /**
     * Merges the given service lists into the tenant's stored object. Keys in customMap overwrite
     * the stored ones, and stored keys missing from customMap are kept. Each JSONArray is stored
     * as its JSON string, the same form that setCustomData stores, so getCustomData and
     * getCustomMap can read both alike.
     */
    @MethodService(description = "\u6279\u91cf\u8bbe\u7f6e\u7528\u6237\u6570\u636e")
    public synchronized Boolean setCustomDataBatch(RecordSet rs, Map<String, JSONArray> customMap, String tenantId) {
        try{
            Map<String, String> dataMap = new HashMap<>();
            RecordSet redisRs = rs.getMeta().get("redis_utils");
            String dataJsonStr = redisRs.call("hget",
                    makeStateStoreKey(tenantId), makeStateStoreKeyField());
            if(StringUtils.isNotBlank(dataJsonStr)){
                dataMap = JSON.parseObject(dataJsonStr, Map.class);
            }
            for(Map.Entry<String, JSONArray> costomEntry : customMap.entrySet()){
                dataMap.put(costomEntry.getKey(), JSONObject.toJSONString(costomEntry.getValue()));
            }
            String newDataJsonStr = JSON.toJSONString(dataMap);
            Long result = redisRs.call("hset",
                    makeStateStoreKey(tenantId), makeStateStoreKeyField(), newDataJsonStr);
            // As in setCustomData, both HSET results count as success.
            return result.equals(1L) || result.equals(0L);
        }catch (Exception e){
            LOGGER.error("ApiProxy.setCustomData\u8c03\u7528\u5f02\u5e38, customMap:{}, tenantId:{}", JSON.toJSONString(customMap), tenantId, e);
            throw e;
        }
    }

    /**
     * Published as searchResourcesByService. Returns the service's resource list, or an immutable
     * empty list when the name is empty, nothing is stored, or the stored value does not parse.
     * Unlike getCustomMap, a parse failure here is logged at info level and not rethrown.
     */
    @MethodService(name = "searchResourcesByService", description = "\u6839\u636e\u670d\u52a1\u540d\u79f0\u83b7\u53d6\u8d44\u6e90\u96c6\u5408")
    public List<String> searchResourceByService(RecordSet rs,String serviceName) {
        if (StringUtils.isEmpty(serviceName)) {
            LOGGER.error("\u670d\u52a1\u4e3a\u7a7a\uff0c\u65e0\u6cd5\u83b7\u53d6\u8d44\u6e90\u96c6\u5408\uff01");
            return Collections.emptyList();
        }
        String tenantId = DEFAULT_TENANTID;
        String resourceJsonStr = getCustomData(rs,serviceName,tenantId);

        if(StringUtils.isNotEmpty(resourceJsonStr)){
            try {
                JSONArray jsonArray = JSONArray.parseArray(resourceJsonStr);
                return jsonArray.toJavaList(String.class);
            }catch (Exception e){
                LOGGER.info("resourceJsonStr\u89e3\u6790\u5f02\u5e38\uff1a\u3010{}\u3011",resourceJsonStr, e);
            }
        }
        return Collections.emptyList();
    }

    /**
     * Removes one resource from one service's list. The call returns true when there was nothing
     * to remove, and false only for an empty service name.
     */
    @MethodService(name = "cancelRegisterResourceToService", description = "\u5355\u4e2a\u8d44\u6e90\u53d6\u6d88\u6ce8\u518c\u670d\u52a1")
    public synchronized Boolean cancelRegisterResourceToService(RecordSet rs,String resourceName,String serviceName) {
        if(StringUtils.isEmpty(serviceName)){
            LOGGER.error("\u670d\u52a1\u4e3a\u7a7a\uff0c\u65e0\u6cd5\u53d6\u6d88\u6ce8\u518c\uff01");
            return Boolean.FALSE;
        }
        if(StringUtils.isEmpty(resourceName)){
            LOGGER.warn("\u8d44\u6e90\u4e3a\u7a7a\uff0c\u65e0\u9700\u53d6\u6d88\u6ce8\u518c\uff01");
            return Boolean.TRUE;
        }
        String tenantId = DEFAULT_TENANTID;
        String resourceJsonStr = getCustomData(rs,serviceName,tenantId);

        if(StringUtils.isEmpty(resourceJsonStr)){
            LOGGER.warn("\u8d44\u6e90{}\u672a\u6ce8\u518c\u670d\u52a1{}",resourceName,serviceName);
            return Boolean.TRUE;
        }

        JSONArray jsonArray = JSONArray.parseArray(resourceJsonStr);
        List<String> registerOneResourceList = jsonArray.toJavaList(String.class);
        // The stored list is written back even when the resource was not in it, so the call
        // returns the HSET outcome, not whether anything was removed.
        if (CollectionUtils.isNotEmpty(registerOneResourceList)) {
            //过滤不存在的情况
            registerOneResourceList.remove(resourceName);
            resourceJsonStr = JSONArray.toJSONString(registerOneResourceList);
            return setCustomData(rs,serviceName,resourceJsonStr,tenantId);
        } else {
            LOGGER.warn("\u8d44\u6e90{}\u672a\u6ce8\u518c\u670d\u52a1{}",resourceName,serviceName);
            return Boolean.TRUE;
        }
    }

    /**
     * Removes several resources from one service's list. It returns true when the resource list is
     * empty or nothing is stored, and false only for an empty service name.
     */
    @MethodService(name = "cancelRegisterResourcesToService", description = "\u591a\u4e2a\u8d44\u6e90\u53d6\u6d88\u6ce8\u518c\u670d\u52a1")
    public synchronized Boolean cancelRegisterResourcesToService(RecordSet rs,List<String> resourceNames, String serviceName) {
        if(StringUtils.isEmpty(serviceName)){
            LOGGER.error("\u670d\u52a1\u4e3a\u7a7a\uff0c\u65e0\u6cd5\u53d6\u6d88\u6ce8\u518c\uff01");
            return Boolean.FALSE;
        }
        if(CollectionUtils.isEmpty(resourceNames)){
            LOGGER.warn("\u8d44\u6e90\u4e3a\u7a7a\uff0c\u65e0\u9700\u53d6\u6d88\u6ce8\u518c\uff01");
            return Boolean.TRUE;
        }
        String tenantId = DEFAULT_TENANTID;
        String resourceJsonStr = getCustomData(rs,serviceName,tenantId);

        if(StringUtils.isEmpty(resourceJsonStr)){
            LOGGER.warn("\u8d44\u6e90\u96c6\u5408{}\u672a\u6ce8\u518c\u670d\u52a1{}",resourceNames,serviceName);
            return Boolean.TRUE;
        }
        JSONArray jsonArray = JSONArray.parseArray(resourceJsonStr);
        List<String> registerOneResourceList = jsonArray.toJavaList(String.class);
        if (CollectionUtils.isNotEmpty(registerOneResourceList)) {
            //过滤不存在的情况
            registerOneResourceList.removeAll(resourceNames);
            resourceJsonStr = JSONArray.toJSONString(registerOneResourceList);
            return setCustomData(rs,serviceName,resourceJsonStr,tenantId);
        } else {
            LOGGER.warn("\u8d44\u6e90\u96c6\u5408{}\u672a\u6ce8\u518c\u670d\u52a1{}",resourceNames,serviceName);
            return Boolean.TRUE;
        }
    }

    /**
     * Uses the same three-way choice as getCurrentSvcName: "" for an empty host, the HOSTNAME
     * variable in DISTRIBUTED_V2 mode, and otherwise a GET to the /getCurrentContainerName path.
     */
    @MethodService(name = "searchCurrentContainerName", description = "\u83b7\u53d6\u5f53\u524d\u5bb9\u5668\u540d\u79f0")
    public String searchCurrentContainerName(RecordSet rs){
        if (StringUtils.isEmpty(API_REQUEST_HOST)) {
            LOGGER.error("\u8bf7\u5148\u8bbe\u7f6e\u8bf7\u6c42\u53c2\u6570\u914d\u7f6e!");
            return "";
        }

        if(isDistributedV2){
            // In DISTRIBUTED_V2 mode the container name is taken from the process HOSTNAME
            // environment variable, which may be null.
            return System.getenv("HOSTNAME");
        }

        return OkHttpUtil.get(API_REQUEST_HOST + "/getCurrentContainerName", TIMEOUT_MS);
    }

    /**
     * Returns one map per service with the keys "name" and "isValid". In DISTRIBUTED_V2 mode the
     * names come from Route. Otherwise the maps are the elements of the JSON array returned by a
     * GET to the /getAllSvcName/ path with appName appended to it.
     */
    @MethodService(name = "searchAllServiceNames", description = "\u6839\u636e\u5e94\u7528\u540d\u79f0\u83b7\u53d6\u6240\u6709\u670d\u52a1\u96c6\u5408")
    public List<Map> searchAllServiceNames(RecordSet rs,String appName){
        if (StringUtils.isEmpty(API_REQUEST_HOST)) {
            LOGGER.error("\u8bf7\u5148\u8bbe\u7f6e\u8bf7\u6c42\u53c2\u6570\u914d\u7f6e!");
            return Collections.emptyList();
        }

        if(isDistributedV2){
            // Services are looked up under the route name appName + ".master".
            List<String> services = Route.getServices(appName + ".master");
            List<Map> allServiceNames = new ArrayList<>();
            // 使用 Set 存储去重的服务名称
            Set<String> serviceSet = new HashSet<>();
            for (String service : services) {
                String serviceName = service;
                serviceSet.add(serviceName); // 添加到 Set 中
            }
            // The names are copied out of a HashSet, so the returned order is not the order Route
            // gave, and duplicates appear only once.
            List<String> serviceList = new ArrayList<>(serviceSet);
            for(String service : serviceList){
                HashMap<String, Object> hashMap = new HashMap<>();
                hashMap.put("name", service);
                // In this branch every service is reported with isValid set to true. The HTTP
                // branch returns whatever fields the remote side sends.
                hashMap.put("isValid", true);
                allServiceNames.add(hashMap);
            }
            return allServiceNames;
        }

        String result = OkHttpUtil.get(API_REQUEST_HOST + "/getAllSvcName/" + appName, TIMEOUT_MS);
        // An empty HTTP response yields an empty list. A non-array body makes the parse throw.
        if(StringUtils.isNotEmpty(result)){
            JSONArray jsonArray = JSONArray.parseArray(result);
            // Each array element becomes a Map with no conversion of its fields.
            return jsonArray.toJavaList(Map.class);
        }
        return Collections.emptyList();
    }

}
