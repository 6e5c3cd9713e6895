/*
 * Overrides executeAPI on the mi_base_data_set model. When the data set id matches an
 * iiot_thing_entity, the HTTP request is built and sent here with Hutool; otherwise the parent
 * handles it. getResult reloads the data set row and resolves the URL through the entity model's
 * getIpAddressById. It fills the header and body templates through the parent's getParams and
 * parses both as JSON objects. It then sends a GET with form parameters or a POST with the raw
 * body text, and the caller returns the unparsed response body as datas.
 */
package com.lanrilor.iiot.apps.datasource.model;

import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;

import com.alibaba.fastjson.JSONObject;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.UserException;
import com.lanrilor.snest.engine.exception.ValidationException;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "mi_base_data_set", parent = "mi_base_data_set")
public class ApiSet extends Model {

    private static final Logger logger = LoggerFactory.getLogger(ApiSet.class);

    public Map<String, Object> executeAPI(RecordSet rs, Map<String, Object> dataSet, List<Map<String, Object>> params, boolean isFreshMeta) {
        String dataSetId = (String) dataSet.get("id");
        if (StringUtils.isBlank(dataSetId)) {
            throw new UserException("数据集ID不能为空");
        }
        // Searches for an entity by the data set id, limit 1; with no match the parent executes
        // the data set as usual.
        List<Map<String, Object>> entities = (List<Map<String, Object>>) rs.getMeta().get("iiot_thing_entity").call("search", Filter.equal("id", dataSetId), Arrays.asList("name"), 1, 0, "");
        if (Objects.isNull(entities) || entities.isEmpty()) {
            return (Map<String, Object>) rs.callSuper(ApiSet.class, "executeAPI", dataSet, params, isFreshMeta);
        }
        HttpResponse response;
        try {
            // Any exception from getResult, including UserException and ValidationException raised
            // inside it, is rethrown as a UserException carrying e.toString().
            response = getResult(rs, dataSet, params);
        } catch (Exception e) {
            throw new UserException(e.toString());
        }
        Map<String, Object> result = new HashMap<>();
        // dataSetMetaList is the literal string "{}", and datas is the response body string
        // without parsing.
        result.put("dataSetMetaList", "{}");
        result.put("datas", response.body());
        return result;
    }

    private HttpResponse getResult(RecordSet rs, Map<String, Object> dataSet, List<Map<String, Object>> params) {
        String dataSetId = (String) dataSet.get("id");
        // Reloads the data set row by id; if none is found, a UserException naming the id is
        // thrown.
        List<Map<String, Object>> dataSetList = rs.search(Filter.equal("id", dataSetId), Arrays.asList(""), 1, 0, "");
        if (Objects.isNull(dataSetList) || dataSetList.isEmpty()) {
            throw new UserException(String.format("没有相关数据集信息：数据集ID：%s", dataSetId));
        }
        Map<String, Object> apiSet = dataSetList.get(0);
        String dataSourceId, fullUrl, methodType;
        Object dataSource = apiSet.get("dataSource");
        // dataSource may be a label/value map (display form) or a bare id string, and both yield
        // the id.
        if (dataSource instanceof Map) {
            dataSourceId = (String) ((Map<String, ?>) dataSource).get("value");
        } else {
            dataSourceId = (String) dataSource;
        }
        // The request URL comes from the entity model for this id with the "api" kind, not from
        // the row's stationAddress.
        fullUrl = (String) rs.getMeta().get("iiot_thing_entity").call("getIpAddressById", dataSetId, "api");
        logger.info("iiot-DataSource--> fullurl:" + fullUrl);
        methodType = (String) apiSet.get("methodType");
        // The parent's getParams fills the header and body templates from params before they are
        // parsed.
        String headerParameters = (String) rs.callSuper(ApiSet.class, "getParams", apiSet.get("header"), params);
        String requiredParameters = (String) rs.callSuper(ApiSet.class, "getParams", apiSet.get("requiredParameters"), params);
        logger.info("iiot-DataSource--> requiredParameters:" + requiredParameters);
        JSONObject jsonHeaderParameters, jsonRequiredParameters;
        // Text that is not valid JSON, in either the header or the body, becomes a
        // ValidationException.
        try {
            jsonHeaderParameters = JSONObject.parseObject(headerParameters);
            jsonRequiredParameters = JSONObject.parseObject(requiredParameters);
        } catch (Exception e) {
            throw new ValidationException("参数格式需要为json格式!" + e.getMessage());
        }
        Map<String, String> headerMap = new HashMap<>();
        Map<String, Object> reqeustParametersMap = new HashMap<>();
        // Header values are stringified with toString before being passed to Hutool.
        for (Map.Entry<String, Object> entry : jsonHeaderParameters.entrySet()) {
            headerMap.put(entry.getKey(), entry.getValue().toString());
        }
        // Body values are stringified as well; this map is used only as GET form data, while POST
        // sends requiredParameters unchanged.
        for (Map.Entry<String, Object> entry : jsonRequiredParameters.entrySet()) {
            reqeustParametersMap.put(entry.getKey(), entry.getValue().toString());
        }
        HttpResponse res = null;
        // The method is matched after upper-casing; Hutool timeouts are in milliseconds, so GET
        // waits 50 000 ms and POST waits 500 000 ms.
        if ("GET".equals(methodType.toUpperCase())) {
            res = HttpRequest.get(fullUrl)
                    .headerMap(headerMap, true)
                    .form(reqeustParametersMap)
                    .timeout(50000)
                    .execute();
        } else if ("POST".equals(methodType.toUpperCase())) {
            res = HttpRequest.post(fullUrl)
                    .headerMap(headerMap, true)
                    .body(requiredParameters)
                    .timeout(500000)
                    .execute();
        } else {
            // Any method other than GET or POST ends in a RuntimeException.
            throw new RuntimeException(String.format("不支持的请求方式"));
        }
        return res;
    }
}
