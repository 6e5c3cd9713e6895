/*
 * Moves a list of records between a JSON array file and in-memory maps. fileImport builds a MinIO
 * client from system configuration, streams the object named by fileId as an array, and turns four
 * nested fields of each element into plain HashMap and ArrayList values through toPureMapList.
 * fileExport writes a list straight to the current HTTP response as a downloadable JSON
 * attachment. Both methods log any failure and rethrow it as an AppException that names the file.
 */
package com.lanrilor.iiot.apps.base.model;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONReader;
import com.alibaba.fastjson.JSONWriter;
import com.lanrilor.iiot.apps.base.utils.SysConfigUtils;
import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.utils.MinioTemplate;
import com.lanrilor.snest.engine.utils.OssProperties;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Model(name = "iiot_importexportjson", type = Model.ModelType.Data, displayName = "Json 导入导出模型")
public class ImportExportJson extends BaseModel<ImportExportJson> {
    private static final Logger LOGGER = LoggerFactory.getLogger(ImportExportJson.class);


    /**
     * json 导入
     */
    @MethodService(description = "json 导入")
    public List<Map<String, Object>> fileImport(RecordSet rs, String fileId) {
        // 准备工作
        String minioEndpoint = SysConfigUtils.getByKey(rs, "minio.endpoint");
        String minioAccessKey = SysConfigUtils.getByKey(rs, "minio.accessKey");
        String minioSecretKey = SysConfigUtils.getByKey(rs, "minio.secretKey");
        // The bucket falls back to "apps" when no minio.bucketName setting exists; the endpoint
        // and the two keys have no default.
        String minioBucketName = SysConfigUtils.getByKeyOrDefault(rs, "minio.bucketName", "apps");
        OssProperties ossProperties = new OssProperties(minioEndpoint, minioAccessKey, minioSecretKey, minioBucketName);
        MinioTemplate minioTemplate = MinioTemplate.getInstance(ossProperties);
        // An absent bucket is created before the object is read, so later reads and writes against
        // this store find the bucket in place.
        if (!minioTemplate.bucketExists(minioBucketName)) {
            minioTemplate.makeBucket(minioBucketName);
        }

        InputStream inputStream = minioTemplate.getObject(minioBucketName, fileId);
        // 解析
        List<Map<String, Object>> dataMapList = new ArrayList<>();
        // The file must hold one top-level JSON array, read element by element; try-with-resources
        // closes the reader, and with it the MinIO stream, whether parsing succeeds or fails.
        try (JSONReader jsonReader = new JSONReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
            jsonReader.startArray();
            while (jsonReader.hasNext()) {
                Map<String, Object> dataMap = jsonReader.readObject(Map.class);
                // 格式处理
                dataMap.put("condition_script", toPureMapList(MapUtils.getObject(dataMap, "condition_script")));
                dataMap.put("main_program_script", toPureMapList(MapUtils.getObject(dataMap, "main_program_script")));
                dataMap.put("group_id", toPureMapList(MapUtils.getObject(dataMap, "group_id")));
                dataMap.put("nodes", toPureMapList(MapUtils.getObject(dataMap, "nodes")));

                dataMapList.add(dataMap);
            }
            jsonReader.endArray();

            return dataMapList;
        } catch (Exception e) {
            LOGGER.error("从文件【{}】解析数据失败，请检查", fileId, e);
            throw new AppException(String.format("从文件【%s】解析数据失败，请检查", fileId), e);
        }
    }

    /**
     * json 导出
     */
    @MethodService(description = "json 导出")
    public void fileExport(RecordSet rs, List<Map<String, Object>> dataMapList, String fileName) {
        // Null and empty lists are both rejected before any header is set on the response.
        if (CollectionUtils.isEmpty(dataMapList)) {
            throw new AppException("fileExport 导出数据不能为空");
        }

        rs.getMeta().getArguments().put("@file_return", "@file_return");
        // The response is taken from the request context under the key "response"; the file name
        // is appended to the filename* header form exactly as given, with no encoding applied
        // here.
        HttpServletResponse response = (HttpServletResponse) BaseContextHandler.get("response");
        response.setContentType("application/json");
        response.setCharacterEncoding("utf-8");
        response.setHeader("Content-disposition", "attachment;filename*=utf-8''" + fileName);

        // The list is written as one array, e.g. two maps give "[{...},{...}]"; the writer is then
        // flushed and closed, which closes the servlet output stream.
        JSONWriter jsonWriter = null;
        try {
            jsonWriter = new JSONWriter(new OutputStreamWriter(response.getOutputStream(), StandardCharsets.UTF_8));
            jsonWriter.writeObject(dataMapList);
            jsonWriter.flush();
        } catch (Exception e) {
            LOGGER.error("导出数据至文件【{}】失败", fileName, e);
            throw new AppException(String.format("导出数据至文件【%s】失败", fileName), e);
        } finally {
            if (jsonWriter != null) {
                jsonWriter.close();
            }
        }
    }

    /**
     * Recursively copies fastjson values into plain collections: a JSONObject becomes a HashMap, a
     * JSONArray an ArrayList, and anything else, such as strings and numbers, is returned
     * unchanged. For example {"a":[{"b":1}]} gives HashMap{a=[HashMap{b=1}]}. Key order is not
     * kept because HashMap is used, and null gives null.
     */
    private Object toPureMapList(Object obj) {
        if (obj == null) {
            return null;
        } else if (obj instanceof JSONObject) {
            JSONObject jsonObj = (JSONObject) obj;
            Map<String, Object> map = new HashMap<>();
            for (String key : jsonObj.keySet()) {
                map.put(key, toPureMapList(jsonObj.get(key)));
            }
            return map;
        } else if (obj instanceof JSONArray) {
            JSONArray jsonArray = (JSONArray) obj;
            List<Object> list = new ArrayList<>();
            for (Object jsonArrayItem : jsonArray) {
                list.add(toPureMapList(jsonArrayItem));
            }
            return list;
        } else {
            return obj;
        }
    }

}
