/*
 * Turns stored error files of time-series rows into a browsable data model with repair actions.
 * Each file appears as a member "measurement|fileName|fileKey" in a per-service Redis sorted set,
 * scored by error time. Its content is JSON read through FileRedisUtil, holding an "error" message
 * and a "values" map from sub-table name to row list. search and count page the sorted set, and
 * getMakeupValuesInfo flattens one file's rows into a grid with a generated view. save, batchSave,
 * discard and excelImport retry, drop or replace a file, and a retry writes rows one at a time
 * through batchInsertData.
 */
package com.lanrilor.iiot.apps.datafabric.model.store;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.lanrilor.iiot.apps.datafabric.common.DateUtil;
import com.lanrilor.iiot.apps.datafabric.common.FabricConstant;
import com.lanrilor.iiot.apps.datafabric.common.FileRedisUtil;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.exception.ArgumentNullException;
import com.lanrilor.snest.engine.model.ModelMeta;
import com.lanrilor.snest.engine.model.PropertyMeta;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.IdGenerator;
import com.lanrilor.snest.engine.utils.Tuple;
import com.lanrilor.snest.engine.utils.Tuple3;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;
import com.lanrilor.snest.sdk.annotation.meta.Property;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Records of this model are not read from a table: search and count build them from the Redis
 * sorted set, and the methods below act on the files those records point to.
 */
@Model(name = "iiot_data_fabric_file_makeup",type = Model.ModelType.Data,displayName = "数据编织文件回补模型")
public class FileErrorMakeup extends BaseModel<FileErrorMakeup> {

    private static final Logger logger = LoggerFactory.getLogger(FileErrorMakeup.class);

    /**
     * The declared properties match the keys that each row built by search and getMakeupInfo
     * carries, alongside a generated id.
     */
    @Property(displayName = "表名称")
    private String measurement;
    @Property(displayName = "文件名称")
    String file_name;
    @Property(displayName = "文件key")
    private String file_key;
    @Property(displayName = "异常服务")
    private String service;
    /**
     * 异常时间
     */
    @Property(displayName = "异常时间")
    private String error_time;
    /**
     * 异常值
     */
    @Property(displayName = "异常信息")
    private String error;
    /**
     * Grid view template with a single %s that getLoadView fills with the column list as a JSON
     * array; only its key, type and body are read afterwards.
     */
    private final static String CUSTOM_VIEW_GRID_JSON = "{\n" +
            "            \"name\": \"base_tag协议测点_表格\",\n" +
            "            \"model\": \"iiot_data_fabric_file_makeup\",\n" +
            "            \"key\": \"iiot_data_fabric_file_makeup_grid\",\n" +
            "            \"type\": \"grid\",\n" +
            "            \"mode\": \"primary\",\n" +
            "            \"body\":\n" +
            "            {\n" +
            "                \"type\": \"grid\",\n" +
            "                \"columns\":%s,\n" +
            "                \"buttons\":\n" +
            "                [],\n" +
            "                \"operationProperty\":\n" +
            "                {\n" +
            "                    \"minWidth\": \"100\"\n" +
            "                },\n" +
            "                \"tbar\":\n" +
            "                []\n" +
            "            }\n" +
            "        }";

    @Override
    public List<Map<String, Object>> search(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        // Redis range ends are inclusive, so the end index is offset plus limit minus one: with
        // offset 40 and limit 20 the call asks for indexes 40 to 59, twenty members.
        if(limit > 0){
            limit = limit - 1;
        }
        // Only a filter on service selects a set; without one, null is returned rather than an
        // empty list.
        String serviceFilterValue = (String) getParamsFromFilter(filter, "service");
        if(StringUtils.isBlank(serviceFilterValue)){
            return null;
        }
        // Percent signs are stripped, so a like-style value such as %abc% selects the set for abc.
        String service = serviceFilterValue.replace("%","");
        if(StringUtils.isBlank(service)){
            return null;
        }
        // Same key layout as count, save and discard use, one sorted set per service.
        String key = String.format("iiot:datafabric:file:error:store:%s",  service);
        // zrevrangeWithScores orders members from highest score down, and each Tuple holds the
        // member and its score.
        List<Tuple> results = (List<Tuple>) FabricConstant.Rs.RS_REDIS.call("zrevrangeWithScores", key, offset, offset + limit);
        List<Map<String, Object>> valuesList = new ArrayList<>();
        if(CollectionUtils.isEmpty(results)){
            return valuesList;
        }
        for (Tuple result : results) {
            // The score is the error time; a member without one is skipped.
            Double ts = (Double) result.getItem2();
            if(ts == null){
                continue;
            }
            String time = DateUtil.formatDateSecond(ts.longValue());
            String valueStr = (String) result.getItem1();
            // StringUtils.split drops empty tokens, so a member with an empty part yields fewer
            // than three tokens and is skipped, as is any member with extra separators.
            String[] valueArray = StringUtils.split(valueStr, "|");
            if(ArrayUtils.isNotEmpty(valueArray) && valueArray.length == 3){
                String measurement = valueArray[0];
                String  fileName = valueArray[1];
                String  fileKey = valueArray[2];
                String error = "";
                // The file is read for each row only to show its error message; a blank read
                // leaves the message empty instead of failing the whole page.
                String fileStr = FileRedisUtil.read(rs, FabricConstant.TEMP_DIR, fileName, fileKey);
                if(StringUtils.isNotBlank(fileStr)){
                    Map<String, Object> errorValuesMap = JSON.parseObject(fileStr, Map.class);
                    error = MapUtils.getString(errorValuesMap, "error");
                }
                // Copied into an effectively final local so the anonymous map initializer below
                // can capture it.
                String finalError = error;
                valuesList.add(new HashMap<String, Object>() {
                    {
                        put("measurement", measurement);
                        put("file_name", fileName);
                        put("file_key", fileKey);
                        put("service", service);
                        put("error_time", time);
                        put("error", finalError);
                        // A fresh id is generated on every call, so ids do not identify a file
                        // across searches.
                        put("id",IdGenerator.nextId());
                    }
                });
            }
        }
        return valuesList;
    }

    /**
     * Scans only the top-level items of the filter and returns the value of the first FilterOp
     * whose field matches. Items that are not FilterOp, such as nested groups, are passed over,
     * and null means no match.
     */
    public Object getParamsFromFilter(Filter filter,String field) {
        if(filter == null || StringUtils.isBlank(field)){
            return null;
        }
        for (Object filterOp : filter) {
            if(!(filterOp instanceof Filter.FilterOp)){
                continue;
            }
            Filter.FilterOp child = (Filter.FilterOp) filterOp;
            String fieldByFilter = child.getField().toString();
            if(field.equals(fieldByFilter)){
                return child.getValue();
            }
        }
        return null;
    }


    /**
     * Returns a one-row list for a single file, echoing the caller's values and taking only the
     * error message from the file itself; only a null read is rejected here.
     */
    @MethodService(description = "获取异常文件详细信息")
    public List<Map<String, Object>> getMakeupInfo(RecordSet rs, String measurement, String  fileName, String  fileKey,
                                                   String service,
                                                   String error_time
                                            ) {
        String fileStr = FileRedisUtil.read(rs, FabricConstant.TEMP_DIR, fileName, fileKey);
        if(Objects.isNull(fileStr)){
            throw new AppException("数据文件不存在或者读取数据文件发生异常");
        }
        Map<String, Object> errorValuesMap = JSON.parseObject(fileStr, Map.class);
        String error = MapUtils.getString(errorValuesMap, "error");
        Map<String,Object> values = new HashMap<String,Object>(){
            {
                put("measurement",measurement);
                put("file_name",fileName);
                put("file_key",fileKey);
                put("service",service);
                put("error_time",error_time);
                put("error",error);
                put("id",IdGenerator.nextId());
            }
        };
        return Collections.singletonList(values);
    }

    @MethodService(description = "获取异常文件数据信息")
    public Map<String, Object> getMakeupValuesInfo(RecordSet rs, String  fileName, String  fileKey, long limit, long offset
    ) {
        String fileStr = FileRedisUtil.read(rs, FabricConstant.TEMP_DIR, fileName, fileKey);
        // A blank read is retried: the loop reads again and sleeps one second after each miss, so
        // there are up to six reads over about five seconds before giving up.
        if(StringUtils.isBlank(fileStr)){
            int currentTime = 0;
            while (currentTime < 5 ) {
                fileStr = FileRedisUtil.read(rs, FabricConstant.TEMP_DIR, fileName, fileKey);
                if(StringUtils.isNotBlank(fileStr)){
                    break;
                }
                try {
                    Thread.sleep(1000L);
                    currentTime ++;
                } catch (InterruptedException e) {
                    // Interruption ends the wait at once, surfacing as an unchecked exception.
                    throw new RuntimeException(e);
                }
            }
            if(StringUtils.isBlank(fileStr)) {
                String msg = String.format("获取文件内容失败，fileName：%s, fileKey:%s", fileName, fileKey);
                logger.error(msg);
                throw new AppException(msg);
            }
        }
        Map<String, Object> errorValuesMap = JSON.parseObject(fileStr, Map.class);
        // values maps each sub-table name to its row list; a file without rows is an error here,
        // whereas getMakeupValuesCount returns 0 for it.
        Map<String, List<Map<String, Object>>> valuesMap = MapUtils.getMap(errorValuesMap, "values");
        if(MapUtils.isEmpty(valuesMap)){
            throw new AppException("读取数据文件发生异常,数据为空");
        }
        // A limit of 0 means the default page of 1000 rows, and a negative offset is clamped to 0.
        if(limit == 0){
            limit = 1000L;
        }
        if(offset < 0){
            offset = 0L;
        }
        List<Map<String, Object>> columns = new ArrayList<>();
        Map<String,Map<String, Object>> columnResult = new HashMap<>();
        List<Map<String, Object>> datas = new ArrayList<>();
        // tableName is always a column and read-only, since save and excelImport group rows back
        // by it.
        columnResult.put("tableName", buildColumn("tableName",false,"String"));
        for (Map.Entry<String, List<Map<String, Object>>> tableMap : valuesMap.entrySet()) {
            String tableName = tableMap.getKey();
            List<Map<String, Object>> values = tableMap.getValue();
            // Rows are paged within each table's list, and each table's page is added to the
            // result. The column set is built only from the rows on the page, and each row is
            // tagged with its table name in place.
            datas.addAll(values.stream().skip(offset).limit(limit).map(p -> {
                for (Map.Entry<String, Object> columnMap : p.entrySet()) {
                    String column = columnMap.getKey();
                    Object value = columnMap.getValue();
                    // time and entity_id are read-only because save matches edited rows to stored
                    // rows by exactly these two values; every column is typed String whatever its
                    // value.
                    boolean editable = true;
                    if("time".equals(column) || "entity_id".equals(column)){
                        editable = false;
                    }
                    String type = "String";
                    // Keyed by name, so a column seen in several rows or tables is kept once.
                    columnResult.put(column, buildColumn(column,editable,type));
                }
                // Tagging mutates the parsed row maps, which are the same maps returned under
                // data.
                p.put("tableName",tableName);
                return  p;
            }).collect(Collectors.toList()));
        }
        // Each column is filled with an empty string in rows that lack it, so every row has the
        // same keys: if table a has column v1 and table b has v2, a row of a gets v2 as empty.
        for (Map.Entry<String, Map<String, Object>> columnResultEntry : columnResult.entrySet()) {
            columns.add(columnResultEntry.getValue());
            for (Map<String, Object> data : datas) {
                if(!data.containsKey(columnResultEntry.getKey())) {
                    data.put(columnResultEntry.getKey(), "");
                }
            }
        }

        // The result carries data plus the fields and views keys that getLoadView builds from the
        // same columns.
        Map<String, Object> result = new HashMap<>();
        result.put("data", datas);
        Map<String,Object> loadViewData = getLoadView(rs, columns);
        result.putAll(loadViewData);
        return result;
    }


    /**
     * Builds a grid view definition for any column list. The template is filled and parsed, and
     * its body is turned back into a string and parsed again into a plain Map. The result holds
     * fields keyed by column name and views keyed by the template type, grid, with the template
     * key as view_id.
     */
    @MethodService(description = "获取视图数据")
    public Map<String, Object> getLoadView(RecordSet rs,List<Map<String, Object>> columns) {
        Map<String, Object> viewItem = JSONObject.parseObject(String.format(CUSTOM_VIEW_GRID_JSON, JSON.toJSONString(columns)), Map.class);
        String bodyStr = viewItem.get("body").toString();
        Map body =   JSONObject.parseObject(bodyStr, Map.class);
        Map<String,Object> result = new HashMap<>();
        result.put("fields", getFields(rs, columns));
        Map<String,Object> grid = new HashMap<>();
        grid.put("view_id", viewItem.get("key"));
        grid.put("body", body);
        Map<String,Object> views  = new HashMap<>();
        views.put(viewItem.get("type").toString(), grid);
        result.put("views", views);
        return result;
    }

    /**
     * Uses the ui_view definition of the custom_property_id field as a template: each column gets
     * its own copy with displayName, name and dataType overridden, keyed by column name.
     */
    private Map<String, Object> getFields(RecordSet rs,List<Map<String, Object>> columns) {
        Map<String, Object> fields = getModelFields(rs);
        Map<String, Object> tmpField = MapUtils.getMap(fields, "custom_property_id");
        Map<String,Object> result = new HashMap<>();
        for (Map<String, Object> column : columns) {
            Map<String, Object> newMap = new HashMap<>();
            newMap.putAll(tmpField);
            newMap.put("displayName", column.get("displayName"));
            newMap.put("name", column.get("name"));
            newMap.put("dataType", column.get("dataType"));
            result.put(column.get("name").toString(), newMap);
        }
        return result;
    }


    /**
     * Column definition for the grid; custom is the string "true" while rowEditable is a boolean,
     * and displayName is the raw column name.
     */
    private Map<String, Object> buildColumn(String name, boolean editable, String type) {
      return new HashMap<String, Object>(){
          {
              put("name", name);
              put("minWidth",120);
              put("displayName",name);
              put("custom","true");
              put("dataType",type);
              put("rowEditable",editable);
          }
      };
    }


    /**
     * Collects property names of the iiot_data_field model, leaving out the log access columns
     * unless that model auto-logs. It then asks ui_view.loadFields for their definitions and
     * returns only the fields map.
     */
    private Map<String, Object> getModelFields(RecordSet rs) {
        List<String> fieldList = new ArrayList<>();
        Meta meta = rs.getMeta();
        RecordSet rec = meta.get("iiot_data_field");
        ModelMeta metaModel = rec.getModel();
        for (PropertyMeta property : metaModel.getProperties()) {
            if (!metaModel.isAutoLog() && PropertyMeta.LOG_ACCESS_COLUMNS.contains(property.getName())) {
                continue;
            }
            fieldList.add(property.getName());
        }
        RecordSet uiView = meta.get("ui_view");
        Map<String, Object> loadFieldsData = (Map<String, Object>) uiView.call("loadFields", "iiot_data_field",fieldList);
        return (Map<String, Object>) loadFieldsData.get("fields");
    }

    /**
     * Uses the same service filter and key as search and returns the size of the sorted set,
     * counting every member, including those search skips for not splitting into three parts; a
     * missing or blank service gives 0.
     */
    @Override
    public long count(RecordSet rs, Filter filter) {
        String serviceFilterValue = (String) getParamsFromFilter(filter, "service");
        if(StringUtils.isBlank(serviceFilterValue)){
            return 0L;
        }
        String service = serviceFilterValue.replace("%","");
        if(StringUtils.isBlank(service)){
            return 0L;
        }
        String key = String.format("iiot:datafabric:file:error:store:%s",  service);
        return (long)FabricConstant.Rs.RS_REDIS.call("zcard", key);
    }

    /**
     * Total rows across all sub-tables of one file: for tables with 3 and 4 rows it returns 7. A
     * file without values counts as 0, while a null read throws.
     */
    @MethodService(description = "获取异常文件数据数量")
    public long getMakeupValuesCount(RecordSet rs, String  fileName, String  fileKey
    ) {
        String fileStr = FileRedisUtil.read(rs, FabricConstant.TEMP_DIR,fileName, fileKey);
        if(Objects.isNull(fileStr)){
            throw new AppException("读取数据文件发生异常或者数据文件不存在");
        }
        Map<String, Object> errorValuesMap = JSON.parseObject(fileStr, Map.class);
        Map<String, List<Map<String, Object>>> valuesMap = MapUtils.getMap(errorValuesMap, "values");
        long totalSize = 0;
        if(valuesMap != null){
            for (List<Map<String, Object>> valuesList : valuesMap.values()) {
                totalSize = totalSize + valuesList.size();
            }
        }
        return totalSize;
    }

    /**
     * Retries one error file: rows the caller edited are merged in, every row is written on its
     * own, and rows that still fail become a new error file. Returns a flag, the number of rows
     * written and the number that failed.
     */
    @MethodService(description = "保存")
    public Tuple3<Boolean, Long, Long> save(RecordSet rs, String measurement, String fileName, String fileKey, List<Map<String, Object>> valuesList) {
        //校验redis是否存储此文件的异常，是否正在后台回补
        String key = StringUtils.isBlank(FabricConstant.CURRENT_SERVICE_NAME) ?
                String.format("iiot:datafabric:file:error:store:%s", "server") :
                String.format("iiot:datafabric:file:error:store:%s", FabricConstant.CURRENT_SERVICE_NAME);
        // Built in the same format search parses; zscore gives null when the member is absent from
        // the set.
        String fileFlag = measurement + "|" +  fileName + "|" + fileKey;
        Double score = (Double) FabricConstant.Rs.RS_REDIS.call("zscore", key, fileFlag);
        if (null != score && score >= 0) {
            String fileStr = FileRedisUtil.read(rs, FabricConstant.TEMP_DIR, fileName, fileKey);
            if (StringUtils.isBlank(fileStr)) {
                throw new AppException("读取数据文件发生异常或者数据文件不存在");
            }
            Map<String, Object> errorValuesMap = JSON.parseObject(fileStr, Map.class);
            Map<String, List<Map<String, Object>>> oldValuesList = MapUtils.getMap(errorValuesMap, "values");
            // A file without rows is left in place and reported as not saved, with both counts 0.
            if (MapUtils.isEmpty(oldValuesList)) {
                return new Tuple3<>(false, 0L, 0L);
            }


            // 如果有数据更新，将新的数据与旧的数据进行合并
            Map<String, List<Map<String, Object>>> subTableDatas;
            if (CollectionUtils.isEmpty(valuesList)) {
                subTableDatas = oldValuesList;
            } else {
                // 如果外部修改的数据
                // 外部数据处理为以表名为key, map为value的实体
                Map<String, List<Map<String, Object>>> paramTableDatas = valuesList.stream()
                        .collect(Collectors.groupingBy(map -> (String) map.get("tableName"), Collectors.mapping(map -> {
                            map.remove("tableName");
                            return map;
                        }, Collectors.toList())));

                for (Map.Entry<String, List<Map<String, Object>>> entry : oldValuesList.entrySet()) {
                    String tableName = entry.getKey();
                    List<Map<String, Object>> oldRecords = entry.getValue();
                    List<Map<String, Object>> newRecords = paramTableDatas.get(tableName);
                    if (CollectionUtils.isNotEmpty(newRecords)) {
                        // Each stored row takes the fields of the first edited row with equal time
                        // and entity_id. Edited rows that match no stored row, and tables absent
                        // from the file, are dropped. Example: stored time 5, entity 7, v 1 and
                        // edited time 5, entity 7, v 2 give v 2.
                        for (Map<String, Object> oldRecord : oldRecords) {
                            Object oldTime = oldRecord.get("time");
                            Object oldEntityId = oldRecord.get("entity_id");
                            for (Map<String, Object> newRecord : newRecords) {
                                Object newTime = newRecord.get("time");
                                Object newEntityId = newRecord.get("entity_id");
                                if (Objects.equals(oldTime, newTime) && Objects.equals(oldEntityId, newEntityId)) {
                                    oldRecord.putAll(newRecord);  // Merge new record into old one
                                    break;
                                }
                            }
                        }
                    }
                }
                subTableDatas = oldValuesList;
            }
            // Counted after the merge, so it covers every row of the file, edited or not.
            long totalSize = subTableDatas.values().stream().mapToInt(List::size).sum();

            try {
                logger.info("iiot_data_fabric_file_makeup-->save 开始批量插入数据 [{}]", JSON.toJSONString(subTableDatas));
                Map<String, List<Map<String, Object>>> fieldDatas = new HashMap<>();
                String error = null;
                for (Map.Entry<String, List<Map<String, Object>>> dataEntry : subTableDatas.entrySet()) {
                    String subTableName = dataEntry.getKey();
                    // Rows are inserted one per call so that one bad row does not fail its
                    // neighbours; each call gets a one-row map for its sub-table.
                    for (Map<String, Object> dataMap : dataEntry.getValue()) {
                        Map<String, List<Map<String, Object>>> tmpDatas = new HashMap<>();
                        tmpDatas.put(subTableName, Stream.of(dataMap).collect(Collectors.toList()));
                        try {
                            boolean batchInsertResult = batchInsertData(rs, measurement, tmpDatas);
                            if (!batchInsertResult) {

                                fieldDatas.computeIfAbsent(subTableName, k -> new ArrayList<>());
                                fieldDatas.get(subTableName).add(dataMap);
                            }
                        } catch (Exception e) {
                            // batchInsertData throws for timeout, disconnect and unknown results;
                            // such a row is kept as failed, and the first message becomes the new
                            // file's error.
                            logger.error("iiot_data_fabric_file_makeup-->save, 插入数据异常: fileName: {}, fileKey: {}}, values: {}", fileName, fileKey, JSON.toJSONString(tmpDatas), e);
                            if (error == null) {
                                error = e.getMessage();
                            }
                            fieldDatas.computeIfAbsent(subTableName, k -> new ArrayList<>());
                            fieldDatas.get(subTableName).add(dataMap);
                        }
                    }
                }

                // When all rows are written, the old entry and file are removed and the whole
                // count is returned as successes.
                if (MapUtils.isEmpty(fieldDatas)) {
                    FileRedisUtil.removeRetry(rs, FabricConstant.TEMP_DIR,measurement, fileName, fileKey);
                    return new Tuple3<>(true, totalSize, 0L);
                } else {
                    // Example: 10 rows with 3 failures give true, 7 and 3.
                    long fieldSize = fieldDatas.values().stream().mapToInt(List::size).sum();
                    long successSize = totalSize - fieldSize;

                    // Without an exception message, the failed rows keep the old file's error.
                    if (StringUtils.isEmpty(error)) {
                        error = MapUtils.getString(errorValuesMap, "error");
                    }

                    // The old entry is removed only after the failed rows are stored again as a new
                    // error file. If that store fails, the old file is kept.

                    Tuple<Boolean, String> saveResult = (Tuple<Boolean, String>) FabricConstant.Rs.RS_TD_BATCH_STORE.call("saveToErrorFile", fieldDatas, error, measurement);
                    String newfileFlag = saveResult.getItem2();
                    // The new flag must have three parts like the member format; otherwise the
                    // AppException below is rewrapped by the outer catch and the old file is not
                    // removed.
                    String[] split = newfileFlag.split("\\|");
                    if (split.length != 3) {
                        logger.error("iiot_data_fabric_file_makeup-->save, 异常列表数据存储异常: fileName: {}, fileKey: {}}, values: {}", fileName, fileKey, JSON.toJSONString(fieldDatas));
                        throw new AppException("异常列表数据存储异常，fileFlag：" + newfileFlag);
                    }
                    FileRedisUtil.removeRetry(rs, FabricConstant.TEMP_DIR,measurement, fileName, fileKey);
                    return new Tuple3<>(true, successSize, fieldSize);
                }
            } catch (Exception e) {
                // Any failure in the retry, including a bad new flag, surfaces as an AppException
                // carrying the root cause.
                String message = String.format("iiot_data_fabric_file_makeup-->save, 批量插入数据异常: fileName: %s, fileKey: %s", fileName, fileKey);
                logger.error("iiot_data_fabric_file_makeup-->save, 批量插入数据异常: fileName: {}, fileKey: {}}, values: {}", fileName, fileKey, JSON.toJSONString(subTableDatas), e);
                throw new AppException(message, ExceptionUtils.getRootCause(e));
            }
        }  else {
            // An absent entry is refused without touching the file.
            logger.error("iiot_data_fabric_file_makeup-->save redis不存在: tableName: {}, fileName: {}, fileKey: {}}", measurement, fileName, fileKey);
            // 如果redis不存在，抛出异常
            throw new AppException("数据正在后台回补中，请稍后重试");
        }
    }


    /**
     * Retries several files with no edits, each map naming measurement, fileName and fileKey. A
     * file whose save throws is logged and skipped, so its rows count neither as successes nor as
     * failures. Example: results 7/3 and 5/0 give 12 and 3 and a false flag, since the flag is
     * true only with no failed rows.
     */
    @MethodService(description = "批量保存")
    public Tuple<Boolean, String> batchSave(RecordSet rs, List<Map<String, String>> valueList) {
        // A null or empty list is rejected rather than reporting zero counts.
        if(Objects.isNull(valueList) || valueList.isEmpty()){
            throw  new AppException("valueList不能为空");
        }
        long validCount = 0;
        long invalidCount = 0;
        for (Map<String, String> valueMap : valueList) {
            try {
                String measurement = valueMap.get("measurement");
                String fileName = valueMap.get("fileName");
                String fileKey = valueMap.get("fileKey");
                Tuple3<Boolean, Long, Long> saveResult = this.save(rs,measurement,fileName,fileKey, Collections.emptyList());
                validCount = validCount + saveResult.getItem2();
                invalidCount = invalidCount + saveResult.getItem3();
            } catch (Exception e) {
                logger.error("iiot_data_fabric_file_makeup-->save 批量保存异常[{}]",  JSONObject.toJSONString(valueList), e);
                continue;
            }
        }
        String saveMessage = String.format("成功回补%s条，失败回补%s条", validCount, invalidCount);
        logger.info("iiot_data_fabric_file_makeup-->save {}", saveMessage);
        return new Tuple<>(invalidCount == 0, saveMessage);
    }


    /**
     * Drops one error file after the same presence check as save and returns what
     * removeByManualRetry reports; an absent entry throws.
     */
    @MethodService(description = "丢弃")
    public boolean discard(RecordSet rs, String measurement, String fileName, String fileKey) {
        //校验redis是否存储此文件的异常，是否正在后台回补
        String key = StringUtils.isBlank(FabricConstant.CURRENT_SERVICE_NAME) ?
                String.format("iiot:datafabric:file:error:store:%s", "server") :
                String.format("iiot:datafabric:file:error:store:%s", FabricConstant.CURRENT_SERVICE_NAME);
        String fileFlag = measurement + "|" + fileName + "|" + fileKey;
        Double score = (Double) FabricConstant.Rs.RS_REDIS.call("zscore", key, fileFlag);
        if (null != score && score >= 0) {
            return FileRedisUtil.removeByManualRetry(rs, FabricConstant.TEMP_DIR, measurement , fileName, fileKey);
        } else {
            logger.error("iiot_data_fabric_file_makeup-->discard redis不存在: tableName: {}, fileName: {}, fileKey: {}}", measurement, fileName, fileKey);
            // 如果redis不存在，抛出异常
            throw new AppException("数据正在后台回补中，请稍后重试");
        }
    }

    /**
     * Exports one file's rows as a single sheet named 数据, with column comments from getCommentMap;
     * the output name is the current time in milliseconds plus .xlsx.
     */
    @MethodService(description = "回补的值导出")
    public void excelExport(RecordSet rs, String fileName, String fileKey) {

        // Used as the page size, so up to one million rows per sub-table are taken from offset 0.
        long page = 1000000;
        long offset = 0;
        Map<String, Object> valuesList = this.getMakeupValuesInfo(rs, fileName, fileKey, page, offset);
        List<Map<String, Object>> data = (List<Map<String, Object>>) valuesList.get("data");
        for (Map<String, Object> dataMap : data) {
            for (Map.Entry<String, Object> entry : dataMap.entrySet()) {
                // Only string values are checked; any string over 32767 characters aborts the
                // export before anything is written.
                if(entry.getValue() instanceof String){
                    String strValue = (String) entry.getValue();
                    if (strValue.length() > 32767) {
                        logger.error("FileErrorMakeup 数据[{}]长度超过32767，{}", entry.getKey(), strValue);
                        throw new AppException("失败！数据["+ entry.getKey() +"]长度超过32767");
                    }
                }
            }
        }
        Map<String, Object> fields = (Map<String, Object>) valuesList.get("fields");
        Map<String, List<Map<String, Object>>> exportDatas = new LinkedHashMap<>();
        exportDatas.put("数据", data);
        Map<String, Map<String,String>> commentMaps = getCommentMap(rs,fields);

        rs.getMeta().get("iiot_importexportexcel").call("exportWithStyle", System.currentTimeMillis() + ".xlsx", exportDatas, commentMaps, null);
    }

    /**
     * Replaces an error file with rows from an uploaded workbook. Rows from the sheet 数据 are
     * grouped by tableName and stored as a new error file under the old error message, replacing
     * the file's rows rather than merging with them. Returns the new fileName and fileKey and an
     * import summary that stays empty when no row failed.
     */
    @MethodService(description = "回补的数据导入")
    public Map<String, Object> excelImport(RecordSet rs, String measurement, String fileName, String fileKey, String fileId) {
        if(StringUtils.isBlank(fileId)){
            throw new ArgumentNullException("fileId不能为空");
        }
        // Only the name of the first matching attachment is needed, for the import error record.
        List<Map<String, Object>> fileResult = rs.getMeta().get("meta_attachment").search(Filter.equal("key", fileId), Arrays.asList("name"), 1, 0, "");
        if(Objects.isNull(fileResult) || fileResult.isEmpty()){
            throw new AppException("未找到文件，ID：" + fileId);
        }
        String result = "";
        Integer successCount = 0;
        String excelFileName = (String)fileResult.get(0).get("name");

        Map<String, List<Map<String, Object>>> fileMap =  (Map)rs.getMeta().get("iiot_importexportexcel").call("fileImport", fileId);
        List<Map<String, Object>> excelList = fileMap.get("数据");

        if(CollectionUtils.isEmpty(excelList)){
            throw new AppException("导入的数据不能为空");
        }
        List<Map<String, Object>> errorData = new LinkedList<>();
        Map<String, List<Map<String, Object>>> valuesList = new HashMap<>();
        for (Map<String, Object> excel : excelList) {
            try {

                // tableName is removed from each row in place and becomes the grouping key,
                // matching the layout of the file's values map.
                String tableName = (String)excel.remove("tableName");
                if(valuesList.containsKey(tableName)){
                    valuesList.get(tableName).add(excel);
                }else{
                    List<Map<String, Object>> subTableData = new ArrayList<>();
                    subTableData.add(excel);
                    valuesList.put(tableName, subTableData);
                }

                successCount++;
            } catch (Exception e) {
                // A failed row is recorded with its message first and then its own columns, and
                // all such rows go into one iiot_import_error record.
                LinkedHashMap<String, Object> errorMap = new LinkedHashMap<>();
                String message = e.getMessage();
                if (StringUtils.isBlank(message)) {
                    message = "未知错误";
                }
                errorMap.put("异常信息", message);
                errorMap.putAll(excel);
                errorData.add(errorMap);
            }
        }
        if(!errorData.isEmpty()){
            LinkedHashMap<String, Object> makeupErrorMap = new LinkedHashMap<>();
            makeupErrorMap.put("数据", errorData);
            rs.getMeta().get("iiot_import_error").create(new HashMap<String, Object>() {
                {
                    put("source", "iiot_data_fabric_file_makeup");
                    put("import_file_name", excelFileName);
                    put("import_ts", new Date());
                    put("error_data", JSON.toJSONString(makeupErrorMap, SerializerFeature.WriteMapNullValue));
                }
            });

            result = String.format("共导入成功%s条，失败%s条，详细的数据格式错误请下载导入异常文件", successCount, errorData.size());
        }

        // The old file is read only for its error message, which the new file keeps.
        String fileStr = FileRedisUtil.read(rs, FabricConstant.TEMP_DIR, fileName, fileKey);
        if(Objects.isNull(fileStr)){
            throw new AppException("读取数据文件发生异常或者数据文件不存在");
        }
        Map<String, Object> errorValuesMap = JSON.parseObject(fileStr, Map.class);
        String error = MapUtils.getString(errorValuesMap, "error");
        Tuple<Boolean, String> saveResult = (Tuple<Boolean, String>) FabricConstant.Rs.RS_TD_BATCH_STORE.call("saveToErrorFile",
                valuesList, error,  measurement);


        String fileFlag = saveResult.getItem2();
        String[] split = fileFlag.split("\\|");
        if (split.length != 3) {
            throw new AppException("异常列表数据存储异常，fileFlag：" + fileFlag);
        }
        // The old file is removed only after the new error file is written and its flag checked,
        // so the rows always live somewhere.
        FileRedisUtil.remove(rs, FabricConstant.TEMP_DIR,  measurement, fileName, fileKey);
        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("importResult",  result);
        // Parts 1 and 2 of the new flag are returned as the new file name and key, so the caller
        // can open the replacement file.
        resultMap.put("fileName",  split[1]);
        resultMap.put("fileKey",  split[2]);
        return resultMap;
    }


    /**
     * Writes one map of sub-table rows to TDengine through createDataAndReturn and turns its text
     * result into true, false or an exception. A thrown call gives false and success gives true.
     * Timeout, disconnect and unknown results throw; expire filters out rows past retention and
     * retries with the rest; an unauthorized result is retried three times. Any other path returns
     * false.
     */
    private  boolean  batchInsertData(RecordSet rs, String tableName, Map<String, List<Map<String, Object>>> subTableDatas) {
        long t = System.currentTimeMillis();
        String result = "";
        // Counts sub-table lists, not rows; when called from save it is always 1.
        int size = subTableDatas.values().size();
        try {
            RecordSet timeseriesStore = rs.getMeta().get("iiot_data_fabric_timeseries_store");
            result = (String) timeseriesStore.call("createDataAndReturn", "TDengine", tableName, subTableDatas);
        } catch (Exception e) {
            logger.error("iiot_data_fabric_file_makeup->batchInsertData 回补调用【createDataAndReturn】发生异常：", e);
            return false;
        }
        if ("success".equals(result)) {
            logger.info("iiot_data_fabric_file_makeup->batchInsertData 数据存储[{}]，共存储数据数量({}),花费毫秒数：{}", tableName, size, (System.currentTimeMillis() - t));
            return true;
        } else {
            logger.error("iiot_data_fabric_file_makeup--> batchInsertData 数据存储 [{}]【数据数量-{}】失败：{}", tableName, size, result);
            if (result.startsWith("timeout")) {
                logger.info("iiot_data_fabric_file_makeup--> batchInsertData 存储服务连接超时，准备重试");
                throw new AppException("保存超时，请重试");
            } else if (result.startsWith("disconnect")) {
                logger.info("iiot_data_fabric_file_makeup--> batchInsertData 存储服务连接失败");
                throw new AppException("保存失败，请检查存储服务器运行情况");
            } else if (result.startsWith("expire")) {
                logger.info("iiot_data_fabric_file_makeup--> batchInsertData 包含过期数据，过滤数据后重试");
                RecordSet timeseriesStore = rs.getMeta().get("iiot_data_fabric_timeseries_store");
                // Retention is read on each expire result, in days, for the TDengine database.
                int durationDay = (int) timeseriesStore.call("getRetentionPolicyDayForDatabase", "TDengine");
                if (durationDay <= 0) {
                    logger.error("iiot_data_fabric_file_makeup--> batchInsertData [{}]数据过期策略天数错误", "TDengine");
                }
                // Filters subTableDatas in place; if every row expired the map is empty and false
                // is returned, so save counts those rows as failed.
                updateValidValuesList(subTableDatas, durationDay);
                if (MapUtils.isNotEmpty(subTableDatas)) {
                    // The recursive call treats the filtered map as a fresh write, so it may
                    // succeed, fail or throw by the same rules.
                    return this.batchInsertData(timeseriesStore, tableName, subTableDatas);
                }
            } else if (result.contains("401 (Unauthorized)")) {
                logger.info("iiot_data_fabric_file_makeup--> batchInsertData 存储服务发生401认证异常，准备重试");
                // Three retries, one second apart. Each retry is a single direct store call that
                // does not retry itself.
                RecordSet timeseriesStore = rs.getMeta().get("iiot_data_fabric_timeseries_store");
                for (int i = 0; i < 3; i++) {
                    try {
                        Thread.sleep(1000);
                        logger.info("iiot_data_fabric_file_makeup--> batchInsertData 批量写入数据第【{}】次重试",(i + 1));
                        if ("success".equals(timeseriesStore.call("createDataAndReturn", "TDengine", tableName, subTableDatas))) {
                            return true;
                        }
                    } catch (Exception e) {
                        logger.error("iiot_data_fabric_file_makeup--> batchInsertData 批量写入数据异常",e);
                    }
                }
            } else {
                logger.error("iiot_data_fabric_file_makeup--> batchInsertData 批量写入数据异常, 未知异常: {}", result);
                throw new AppException(result);
            }
        }
        return false;
    }


    /**
     * Keeps rows whose time plus the retention period still lies after the current time in
     * milliseconds. Example: with 30 days, a row 31 days old expired one day ago and is dropped. A
     * table keeps its list when nothing expired, gets the filtered list when some rows did, and is
     * removed when all did.
     */
    public void updateValidValuesList(Map<String, List<Map<String, Object>>> subTableDatas,int durationDay) {
        long currentTimestamp = System.currentTimeMillis();
        for (Map.Entry<String, List<Map<String, Object>>> subTableEntry : subTableDatas.entrySet()) {
            String subTableName = subTableEntry.getKey();
            List<Map<String, Object>> validValuesList = new ArrayList<>();

            List<Map<String, Object>> dataValues = subTableEntry.getValue();
            for (Map<String, Object> value : dataValues) {
                // A missing time reads as 0, so such a row counts as expired once the retention
                // period has passed since the epoch.
                long time = MapUtils.getLongValue(value, "time");
                long expirationTime = time + durationDay * 24 * 60 * 60 * 1000L;
                if (currentTimestamp < expirationTime) {
                    validValuesList.add(value);
                }
            }
            if (!validValuesList.isEmpty()) {
                if (validValuesList.size() != dataValues.size()) {
                    logger.info("iiot_data_fabric_file_makeup--> updateValidValuesList, 有过期无效数据，子表名[{}]原数据大小{}，过滤后大小{}", subTableName, dataValues.size(), validValuesList.size());
                    subTableDatas.put(subTableName, validValuesList);
                }
            } else {
                logger.info("iiot_data_fabric_file_makeup--> updateValidValuesList, 数据全部过期无效，子表名[{}]原数据大小{}", subTableName, dataValues.size());
                subTableDatas.remove(subTableName);
            }
        }
    }

    /**
     * Builds per-column comments for the 数据 sheet: time, entity_id and tableName are marked as not
     * to be modified because save matches by the first two and import groups by the third, and
     * every other field gets an empty comment.
     */
    private Map getCommentMap(RecordSet rs,Map<String, Object> fields){
        Map<String,Map<String,String>> commentMaps   = new HashMap<String, Map<String, String>>(){
            {
                put("数据", new HashMap<String, String>(){
                    {
                        for(Map.Entry<String,Object> fieldEntry : fields.entrySet()){
                            String fieldName = fieldEntry.getKey();
                            if("time".equals(fieldName) || "entity_id".equals(fieldName) || "tableName".equals(fieldName)){
                                put(fieldName,"不允许修改");
                            }else{
                                put(fieldName,"");
                            }
                        }
                    }
                });
            }
        };
        return commentMaps;
    }




}
