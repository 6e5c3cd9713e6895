/*
 * Exposes model service methods that forward to an HTTP API at a configured host, storing
 * per-tenant key/value strings there and reading them back. On top of that store, a registry
 * keeps, under each service name, a JSON array of resource names. Register and cancel methods
 * first read the current array with getCustomData, change it locally, then write the whole array
 * back with setCustomData. Lookups by resource instead fetch every entry at once through
 * getCustomMap and scan them. All registry methods use the fixed tenant id literal from
 * DEFAULT_TENANTID, and all share the host value that is read once when the class loads.
 */
package com.lanrilor.snest.apiadapt.model;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lanrilor.snest.apiadapt.utils.OkHttpUtil;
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
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * API接口转发代理
 *
 */
@Model(
        name = "ApiProxy",
        type = Model.ModelType.Buss,
        description = "API接口转发代理",
        isAbstract = Bool.True
)
public class ApiProxy extends BaseModel<ApiProxy> {

    private static final Logger log = LoggerFactory.getLogger(ApiProxy.class);

    /**
     * APIADAPT:HTTP请求等待超时时间,毫秒
     */
    private static final int TIMEOUT_MS = 1000;

    /**
     * APIADAPT:DEFAULT_TENANTID
     */
    private static final String DEFAULT_TENANTID = "tenantId";

    /**
     * APIADAPT:api请求地址
     */
    private static final String API_REQUEST_HOST = ConfigUtils.getOrDefault("sie.api.adapt.app.requestHost", "http://localhost:4500");

    /**
     * Persisted as column app_name; searchAllServiceNames takes its own appName parameter instead
     * of reading this field.
     */
    @Property(columnName = "app_name", displayName = "应用名称", dataType = DataType.STRING, length = 255)
    private String appName;

    /**
     * 设置用户数据
     *
     * @param tenantId
     * @param key
     * @param value
     */
    @MethodService(name = "setCustomData", description = "设置用户数据")
    public Boolean setCustomData(String key, String value, String tenantId) {
        // The host has a non-empty default, so this guard only trips if configuration yields an
        // empty value; then no request is sent and FALSE comes back.
        if (StringUtils.isEmpty(API_REQUEST_HOST)) {
            log.error("请先设置请求参数配置!");
            return Boolean.FALSE;
        }
        HashMap<String, Object> requestBodyMap = new HashMap<>();
        requestBodyMap.put("key", key);
        requestBodyMap.put("value", value);
        requestBodyMap.put("tenantId", tenantId);
        // Fastjson leaves map entries with null values out of the output by default, so a null
        // key, value or tenantId is simply absent from the body.
        String requestBodyJson = JSONObject.toJSONString(requestBodyMap);
        /**
         * APIADAPT:调用HTTP请求设置用户数据
         */
        try {
            // Boolean.parseBoolean returns TRUE only for the text "true" in any case, so a body
            // such as "ok" or "1" still yields FALSE, and a null body falls through to the FALSE
            // below.
            String resultStr = OkHttpUtil.postByRetry(API_REQUEST_HOST + "/setCustomData", requestBodyJson);
            if (null != resultStr) {
                return Boolean.parseBoolean(resultStr);
            }
        } catch (Exception e) {
            // Any exception from the request reaches the caller unchanged rather than being turned
            // into FALSE.
            throw e;
        }
        return Boolean.FALSE;
    }

    @MethodService(name = "getCustomData", description = "根据KEY获取已设置的用户数据")
    public String getCustomData(String key, String tenantId) {
        if (StringUtils.isEmpty(API_REQUEST_HOST)) {
            log.error("请先设置请求参数配置!");
            return "";
        }
        HashMap<String, Object> requestBodyMap = new HashMap<>();
        requestBodyMap.put("key", key);
        requestBodyMap.put("tenantId", tenantId);
        String requestBodyJson = JSONObject.toJSONString(requestBodyMap);
        /**
         * APIADAPT:调用HTTP请求获取数据
         */
        return OkHttpUtil.post(API_REQUEST_HOST + "/getCustomData", requestBodyJson, TIMEOUT_MS);
    }

    @MethodService(name = "getCustomMap", description = "获取所有已设置的用户数据")
    public Map<String, JSONArray> getCustomMap(String tenantId) {
        if (StringUtils.isEmpty(API_REQUEST_HOST)) {
            log.error("请先设置请求参数配置!");
            return Collections.EMPTY_MAP;
        }
        Map<String, JSONArray> result = new HashMap<>();
        String resultStr = OkHttpUtil.get(API_REQUEST_HOST + "/getCustomMap/" + tenantId, TIMEOUT_MS);
        log.info("getCustomMap返回为:{}", resultStr);
        // An empty reply gives an empty map rather than null, so callers can stream over it
        // directly.
        if (StringUtils.isEmpty(resultStr)) {
            return result;
        }
        // Stored values are themselves JSON text, so they arrive as quoted, escaped strings. For
        // example, {"svcA":"[\"r1\",\"r2\"]"} becomes {"svcA":["r1","r2"]} once every backslash
        // and each quote beside a bracket or brace is removed, letting the values parse as arrays.
        // This also strips backslashes that belong inside the values.
        resultStr = resultStr.replaceAll("\\\\", "").replace("\"[", "[").replace("]\"", "]").replace("\"{", "{").replace("}\"", "}");
        log.info("getCustomMap转化为:{}", resultStr);
        Object obj = JSONObject.parseObject(resultStr);
        // The instanceof check also rejects a null parse result, which leaves the empty map from
        // above.
        if (obj instanceof JSONObject) {
            JSONObject jsonObject = (JSONObject) obj;
            result = jsonObject.toJavaObject(Map.class);
        }
        // The cast is unchecked; callers read every value as a JSONArray.
        return (Map<String, JSONArray>) result;
    }

    @MethodService(name = "getCurrentSvcName", description = "获取当前SVC名称")
    public String getCurrentSvcName() {
        if (StringUtils.isEmpty(API_REQUEST_HOST)) {
            log.error("请先设置请求参数配置!");
            return "";
        }
        /**
         * APIADAPT:调用HTTP请求获取数据
         */
        return OkHttpUtil.get(API_REQUEST_HOST + "/getCurrentSvcName", TIMEOUT_MS);
    }

    @MethodService(name = "getCurServiceName", description = "获取当前服务名称")
    public String getCurServiceName() {
        // Alias that only delegates, so both service names give the same result.
        return getCurrentSvcName();
    }

    @MethodService(name = "getAllData", description = "获取当前租户所有设置的数据")
    public Map<String, List<String>> getAllData() {
        // Uses the literal tenant id from DEFAULT_TENANTID, the same one the register methods
        // write with, not a caller-supplied tenant.
        String tenantId = DEFAULT_TENANTID;
        Map<String, JSONArray> customMap = getCustomMap(tenantId);
        if (null != customMap && !customMap.isEmpty()) {
            Map<String, List<String>> resultMap = new HashMap<>();
            customMap.forEach((key, value) -> {
                        JSONArray jsonArray = value;
                        // Turns each stored array into a plain list of strings, e.g. ["r1","r2"]
                        // becomes a List with r1 and r2.
                        List<String> resourceList = jsonArray.toJavaList(String.class);
                        resultMap.put(key, resourceList);
                    }
            );
            return resultMap;
        }
        return new HashMap<>();
    }

    /**
     * 根据资源值来查找服务
     *
     * @param resourceName
     * @return
     */
    @MethodService(name = "searchServiceNameByResource", description = "根据资源查找服务")
    public String searchServiceNameByResource(String resourceName) {
        // A blank resource gives an empty string without any request; an empty string is also the
        // "not found" result below.
        if (StringUtils.isEmpty(resourceName)) {
            log.warn("资源为空！");
            return "";
        }
        String tenantId = DEFAULT_TENANTID;
        Map<String, JSONArray> customMap = getCustomMap(tenantId);
        String searchValue = resourceName;
        // Linear scan over all services. If a resource is registered under several services,
        // findFirst returns whichever the map's iteration order reaches first.
        Optional<String> serviceNameKey = customMap.entrySet()
                .stream()
                .filter((entry) -> {
                            JSONArray jsonArray = entry.getValue();
                            List<String> registerOneResourceList = jsonArray.toJavaList(String.class);
                            return registerOneResourceList.contains(searchValue);
                        }
                )
                .map(Map.Entry::getKey).findFirst();
        if (serviceNameKey.isPresent()) {
            return serviceNameKey.get();
        }
        log.error("根据资源{}查找服务为空！", resourceName);
        return "";
    }

    /**
     * 注册单个资源到服务
     *
     * @param resourceName
     * @param serviceName
     */
    @MethodService(name = "registerResourceToService", description = "单个资源注册服务")
    public Boolean registerOneResourceToService(String resourceName, String serviceName) {
        // Only the service name is checked; the resource name is stored as given.
        if (StringUtils.isEmpty(serviceName)) {
            log.error("服务为空，无法取消注册！");
            return Boolean.FALSE;
        }
        String tenantId = DEFAULT_TENANTID;
        // Read-modify-write: the current array for this service is fetched here and replaced as a
        // whole by setCustomData below.
        String resourceJsonStr = getCustomData(serviceName, tenantId);
        if (StringUtils.isEmpty(resourceJsonStr)) {
            // No stored value yet, so a one-element array is written, e.g. "r1" becomes ["r1"].
            List<String> registerOneResourceList = new ArrayList<>();
            registerOneResourceList.add(resourceName);
            resourceJsonStr = JSONArray.toJSONString(registerOneResourceList);
            return setCustomData(serviceName, resourceJsonStr, tenantId);
        } else {
            JSONArray jsonArray = JSONArray.parseArray(resourceJsonStr);
            List<String> registerOneResourceList = jsonArray.toJavaList(String.class);
            if (CollectionUtils.isNotEmpty(registerOneResourceList)) {
                // Already registered, so TRUE is returned without a write, which makes repeated
                // calls harmless.
                if (registerOneResourceList.contains(resourceName)) {
                    return Boolean.TRUE;
                } else {
                    registerOneResourceList.add(resourceName);
                    resourceJsonStr = JSONArray.toJSONString(registerOneResourceList);
                    return setCustomData(serviceName, resourceJsonStr, tenantId);
                }
            } else {
                // A stored empty array "[]" is handled like the no-data case.
                registerOneResourceList = new ArrayList<>();
                registerOneResourceList.add(resourceName);
                resourceJsonStr = JSONArray.toJSONString(registerOneResourceList);
                return setCustomData(serviceName, resourceJsonStr, tenantId);
            }
        }
    }

    /**
     * 注册一组资源到服务
     *
     * @param resourceNames
     * @param serviceName
     */
    @MethodService(name = "registerResourcesToService", description = "多个资源注册服务")
    public Boolean registerResourcesToService(List<String> resourceNames, String serviceName) {
        // resourceNames must be non-null, because addAll below throws NullPointerException on
        // null.
        if (StringUtils.isEmpty(serviceName)) {
            log.error("服务为空，无法注册！");
            return Boolean.FALSE;
        }
        String tenantId = DEFAULT_TENANTID;
        String resourceJsonStr = getCustomData(serviceName, tenantId);
        if (StringUtils.isEmpty(resourceJsonStr)) {
            // On a first registration the names are copied as given, so duplicates inside
            // resourceNames are kept in this branch.
            List<String> registerOneResourceList = new ArrayList<>();
            registerOneResourceList.addAll(resourceNames);
            resourceJsonStr = JSONArray.toJSONString(registerOneResourceList);
            return setCustomData(serviceName, resourceJsonStr, tenantId);
        } else {
            JSONArray jsonArray = JSONArray.parseArray(resourceJsonStr);
            List<String> registerOneResourceList = jsonArray.toJavaList(String.class);
            if (CollectionUtils.isNotEmpty(registerOneResourceList)) {
                registerOneResourceList.addAll(resourceNames);
                // Merges and then drops duplicates, keeping first-occurrence order: stored
                // ["a","b"] plus ["b","c"] gives ["a","b","b","c"] and then ["a","b","c"].
                List<String> distinctRegisterOneResourceList = registerOneResourceList.stream().distinct().collect(Collectors.toList());
                resourceJsonStr = JSONArray.toJSONString(distinctRegisterOneResourceList);
                return setCustomData(serviceName, resourceJsonStr, tenantId);
            } else {
                // When the stored array is empty, no distinct step is applied, as in the
                // first-registration branch.
                registerOneResourceList = new ArrayList<>();
                registerOneResourceList.addAll(resourceNames);
                resourceJsonStr = JSONArray.toJSONString(registerOneResourceList);
                return setCustomData(serviceName, resourceJsonStr, tenantId);
            }
        }
    }

    @MethodService(name = "searchResourcesByService", description = "根据服务名称获取资源集合")
    public List<String> searchResourceByService(String serviceName) {
        if (StringUtils.isEmpty(serviceName)) {
            log.error("服务为空，无法获取资源集合！");
            return Collections.emptyList();
        }
        String tenantId = DEFAULT_TENANTID;
        // Returns the stored array as a list in stored order, or an empty list when nothing is
        // stored or the service name is blank.
        String resourceJsonStr = getCustomData(serviceName, tenantId);
        if (StringUtils.isNotEmpty(resourceJsonStr)) {
            JSONArray jsonArray = JSONArray.parseArray(resourceJsonStr);
            List<String> registerOneResourceList = jsonArray.toJavaList(String.class);
            return registerOneResourceList;
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * 单个资源取消注册服务
     *
     * @param resourceName
     * @param serviceName
     */
    @MethodService(name = "cancelRegisterResourceToService", description = "单个资源取消注册服务")
    public Boolean cancelRegisterResourceToService(String resourceName, String serviceName) {
        if (StringUtils.isEmpty(serviceName)) {
            log.error("服务为空，无法取消注册！");
            return Boolean.FALSE;
        }
        // A blank resource counts as success with nothing to remove, while a blank service counts
        // as failure.
        if (StringUtils.isEmpty(resourceName)) {
            log.warn("资源为空，无需取消注册！");
            return Boolean.TRUE;
        }
        String tenantId = DEFAULT_TENANTID;
        String resourceJsonStr = getCustomData(serviceName, tenantId);
        // Nothing stored for the service is also reported as success.
        if (StringUtils.isEmpty(resourceJsonStr)) {
            log.warn("资源{}未注册服务{}", resourceName, serviceName);
            return Boolean.TRUE;
        } else {
            JSONArray jsonArray = JSONArray.parseArray(resourceJsonStr);
            List<String> registerOneResourceList = jsonArray.toJavaList(String.class);
            if (CollectionUtils.isNotEmpty(registerOneResourceList)) {
                // List.remove drops only the first occurrence, e.g. ["a","b","a"] minus "a" gives
                // ["b","a"]. The list is written back even when the resource was not present.
                registerOneResourceList.remove(resourceName);
                resourceJsonStr = JSONArray.toJSONString(registerOneResourceList);
                return setCustomData(serviceName, resourceJsonStr, tenantId);
            } else {
                log.warn("资源{}未注册服务{}", resourceName, serviceName);
                return Boolean.TRUE;
            }
        }
    }

    /**
     * 多个资源取消注册服务
     *
     * @param resourceNames
     * @param serviceName
     */
    @MethodService(name = "cancelRegisterResourcesToService", description = "多个资源取消注册服务")
    public Boolean cancelRegisterResourcesToService(List<String> resourceNames, String serviceName) {
        if (StringUtils.isEmpty(serviceName)) {
            log.error("服务为空，无法取消注册！");
            return Boolean.FALSE;
        }
        if (CollectionUtils.isEmpty(resourceNames)) {
            log.warn("资源为空，无需取消注册！");
            return Boolean.TRUE;
        }
        String tenantId = DEFAULT_TENANTID;
        String resourceJsonStr = getCustomData(serviceName, tenantId);
        if (StringUtils.isEmpty(resourceJsonStr)) {
            log.warn("资源集合{}未注册服务{}", resourceNames, serviceName);
            return Boolean.TRUE;
        } else {
            JSONArray jsonArray = JSONArray.parseArray(resourceJsonStr);
            List<String> registerOneResourceList = jsonArray.toJavaList(String.class);
            if (CollectionUtils.isNotEmpty(registerOneResourceList)) {
                // removeAll drops every occurrence of each given name, e.g. ["a","b","a","c"]
                // minus ["a","c"] gives ["b"]. The result is written back even if it is now an
                // empty array.
                registerOneResourceList.removeAll(resourceNames);
                resourceJsonStr = JSONArray.toJSONString(registerOneResourceList);
                return setCustomData(serviceName, resourceJsonStr, tenantId);
            } else {
                log.warn("资源集合{}未注册服务{}", resourceNames, serviceName);
                return Boolean.TRUE;
            }
        }
    }

    @MethodService(name = "searchCurrentContainerName", description = "获取当前容器名称")
    public String searchCurrentContainerName() {
        if (StringUtils.isEmpty(API_REQUEST_HOST)) {
            log.error("请先设置请求参数配置!");
            return "";
        }
        /**
         * APIADAPT:调用HTTP请求获取数据
         */
        return OkHttpUtil.get(API_REQUEST_HOST + "/getCurrentContainerName", TIMEOUT_MS);
    }

    @MethodService(name = "searchAllServiceNames", description = "根据应用名称获取所有服务集合")
    public List<Map> searchAllServiceNames(String appName) {
        if (StringUtils.isEmpty(API_REQUEST_HOST)) {
            log.error("请先设置请求参数配置!");
            return Collections.emptyList();
        }
        // The app name is appended as a path segment; the reply must be a JSON array, and each
        // element is read as a Map.
        String result = OkHttpUtil.get(API_REQUEST_HOST + "/getAllSvcName/" + appName, TIMEOUT_MS);
        if (StringUtils.isNotEmpty(result)) {
            JSONArray jsonArray = JSONArray.parseArray(result);
            List<Map> allServiceNames = jsonArray.toJavaList(Map.class);
            return allServiceNames;
        }
        return Collections.emptyList();
    }
}
