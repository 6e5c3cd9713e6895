/*
 * Stores and queries rows in InfluxDB through the InfluxQL client, plus one Flux query path for
 * state runs. init saves a connection record through the RecordSet and opens a client cached in
 * the static connectionMap, keyed by a hash of url, username and password. Every later call
 * rebuilds that key from its single-record RecordSet and logs or returns early if no client is
 * cached. Writes go through createData as one batch of points, and searches turn a Filter into
 * InfluxQL text. Aggregate, adjacent and state methods read either sequence rows tagged by
 * entity_id and custom_property_id or struct rows with one column per property, then reshape
 * results into maps of entity_id, custom_property_id, value and time.
 */
package com.lanrilor.iiot.apps.store.model;

import com.alibaba.fastjson.JSON;
import com.influxdb.client.InfluxDBClient;
import com.influxdb.client.InfluxDBClientFactory;
import com.influxdb.query.FluxRecord;
import com.influxdb.query.FluxTable;
import com.lanrilor.iiot.apps.store.common.AdjacentType;
import com.lanrilor.iiot.apps.store.common.AdjacentUtils;
import com.lanrilor.iiot.apps.store.common.DateUtil;
import com.lanrilor.iiot.apps.store.common.KeyLogUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.influxdb.InfluxDB;
import org.influxdb.InfluxDBFactory;
import org.influxdb.dto.BatchPoints;
import org.influxdb.dto.Point;
import org.influxdb.dto.Query;
import org.influxdb.dto.QueryResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @description: 存储Model, influxdb, 工业数据库
 */
@SDK.Model(name = "iiot_influxdb_store", type = SDK.Model.ModelType.Data, displayName = "influxdb工业数据库存储操作")
public class InfluxDBAggStore extends Model {

    // 初始化参数
    static Property url = Property.String().displayName("url地址");
    static Property username = Property.String().displayName("用户名");
    /**
     * Stored in the record as given; createConnect puts asterisks in its place in log text.
     */
    static Property password = Property.String().displayName("密码");
    static Property db_name = Property.String().displayName("数据库名称");
    static Property table_name = Property.String().displayName("表名");
    /**
     * Chooses the row layout that every query builder branches on: sequence keeps one value column
     * with entity_id and custom_property_id tags, struct keeps one column per custom property
     * grouped by entity_id; any other value leaves the SQL builders with null.
     */
    static Property agg_mode = Property.Enum().displayName("聚合模式").isRequired().values(new LinkedHashMap<String, String>() {{
        put("sequence", "时序存储");
        put("struct", "结构化存储");
    }}).defaultValue("sequence");

    /**
     * init puts this on the caller's map only after the record has been created, so it is not part
     * of the stored record.
     */
    static Property field_list = Property.List(String.class).displayName("field名称列表");
    /**
     * Names that createData writes as tags instead of fields; init derives it from the keys of
     * table_tags.
     */
    static Property tag_list = Property.List(String.class).displayName("tag名称列表");
    /**
     * Maps each column name to a type name; getFieldTypeMap builds it and createData reads it to
     * decide which values to write as Double.
     */
    static Property columnsTypeMap = Property.Map().displayName("字段类型映射");

    /**
     * Shared by every instance: one client per distinct url, username and password, keyed by
     * getConnectMapId. createConnect adds or replaces entries, and nothing here removes them.
     */
    private static Map<String, InfluxDB> connectionMap=new HashMap<>();
    // 日志描述
    private static final Logger logger = LoggerFactory.getLogger(InfluxDBAggStore.class);
    // InfluxQL 仅支持按 time 排序
    private static final Pattern ORDER_PATTERN = Pattern.compile("(?i)\\s*\"?time\"?(\\s+(asc|desc))?\\s*");

    /**
     * Registers a store from connectMap (url, username, password, db_name, table_name, and
     * table_tags and table_fields as name-to-type maps), creates its record in rs, and makes sure
     * a cached client and the database exist. Every exception is caught and logged, so a failed
     * init shows up only later as a not-initialized log from other methods.
     */
    public void init(RecordSet rs, Map<String, Object> connectMap) {
        String url = (String) connectMap.get("url");
        String username = (String) connectMap.get("username");
        // Missing credentials become empty strings, so the lookup filter and the stored record
        // match records saved without them.
        if (username == null) {
            username = "";
        }
        String password = (String) connectMap.get("password");
        if (password == null) {
            password = "";
        }
        try {
            // Looks for one earlier record with the same url and credentials; whether it exists
            // decides below if a new client must be opened.
            List<Map<String, Object>> storeMapList = rs.search(Filter.AND(new Filter[]{Filter.equal("url", url), Filter.equal("username", username), Filter.equal("password", password)}), Collections.singletonList("id"), 1, 0, "");
            Boolean exist = true;
            if (Objects.isNull(storeMapList) || storeMapList.isEmpty()) {
                exist = false;
            }
            // tag_list is put on the caller's map before the copy below, so it is stored in the
            // record and createData can read it back.
            if (connectMap.containsKey("table_tags")) {
                Map<String, Object> tableTags = (Map<String, Object>) connectMap.get("table_tags");
                Set<String> keySet = tableTags.keySet();
                connectMap.put("tag_list", new ArrayList<>(keySet));
            }
            // The stored record keeps the settings but not the raw table_tags and table_fields
            // maps; their types survive only inside columnsTypeMap.
            Map<String, Object> connectMapNew = new HashMap<>(connectMap);
            connectMapNew.remove("table_fields");
            connectMapNew.remove("table_tags");

            Map<String, Object> tableTags = (Map<String, Object>) connectMap.get("table_tags");
            Map<String, Object> tableFields = (Map<String, Object>) connectMap.get("table_fields");

            // Tag and field types are merged into one map, with Integer and Long turned into
            // Double by getFieldTypeMap.
            Map<String, Object> columnsFieldTypes = getFieldTypeMap(tableTags, tableFields);
            connectMapNew.put("columnsTypeMap", columnsFieldTypes);
            // The created RecordSet carries url, username and password, so getConnectMapId on it
            // gives the same key that later calls compute.
            RecordSet createRs = rs.create(Collections.singletonList(connectMapNew));
            String connectId = getConnectMapId(createRs);
            // A new client is opened when no matching record existed before or none is cached
            // under the key; otherwise the cached client is reused and only the database is
            // created if it is missing.
            if (!exist || !connectionMap.containsKey(connectId)) {
                createConnect(createRs);
            } else if (!connectionMap.get(connectId).databaseExists(createRs.getStr("db_name"))) {
                createDB(createRs, connectionMap.get(connectId), createRs.getStr("db_name"));
            }
            // field_list is added after the record was created, so it reaches only the caller's
            // map.
            Set<String> fieldSet = tableFields.keySet();
            connectMap.put("field_list", new ArrayList<>(fieldSet));
            if (Objects.isNull(tableFields) || tableFields.isEmpty()) {
                return;
            }
            String tableName = (String) connectMap.get("table_name");
            String dbName = (String) connectMap.get("db_name");
        } catch (Exception ex) {
            logger.error("init influxdb_store失败：" + ex.getMessage());
        }
    }

    /**
     * Always reports success without contacting the server, because InfluxDB creates a measurement
     * when its first point is written.
     */
    public boolean createTable(RecordSet rs, String tableName, Map<String, Object> tableFields, Map<String, Object> tableTags) {
        //influxdb不需要建表，在写数据时自动完成
        return true;
    }

    /**
     * Runs a statement for its side effect and discards the QueryResult.
     */
    private void executeSql(InfluxDB influxDB, String sql, String dbName) {
        influxDB.query(new Query(sql, dbName));
    }

    /**
     * Wraps a name in double quotes for InfluxQL, escaping backslashes before quotes so the added
     * escapes are not escaped again; the name a"b becomes "a\"b" including the outer quotes.
     */
    private static String quoteIdentifier(String name) {
        return "\"" + name.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /**
     * Puts a backslash before each regex metacharacter, including the slash that ends an InfluxQL
     * regex literal, so an ID is matched literally; a.b becomes a\.b.
     */
    private static String escapeRegex(String value) {
        StringBuilder sb = new StringBuilder();
        for (char c : value.toCharArray()) {
            if ("\\/.^$|?*+()[]{}".indexOf(c) >= 0) {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Escapes text for a Flux double-quoted string: backslashes first, then quotes, then ${ so
     * Flux does not read it as string interpolation.
     */
    private static String escapeFlux(String value) {
        return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("${", "\\${");
    }

    /**
     * Maps a store type name to a SQL column type: String and JSON to BINARY(1024), Integer and
     * Long to BIGINT, DateTime to TIMESTAMP. Unknown names are logged and give null.
     */
    private static String getColumnType(String type) {
        String columnType = null;
        switch (type) {
            case "String":
            case "JSON":
                columnType = "BINARY(1024)";
                break;
            case "Integer":
            case "Long":
                columnType = "BIGINT";
                break;
            case "Double":
                columnType = "DOUBLE";
                break;
            case "Boolean":
                columnType = "BOOL";
                break;
            case "DateTime":
                //time类型
                columnType = "TIMESTAMP";
                break;
            default:
                logger.error("未支持的类型：{}", type);
                return null;
        }
        return columnType;
    }

    /**
     * Always true: measurements and fields appear when points are written, so there is nothing to
     * alter ahead of time.
     */
    public boolean updateTable(RecordSet rs, String tableName, Map<String, Object> columns) {
        // InfluxDB不需要建表，插入数据时自动建表建字段
        return true;
    }

    /**
     * Returns true when SHOW FIELD KEYS lists at least one field for the measurement. A missing
     * client gives false and a malformed rs throws AppException.
     */
    public boolean existsTable(RecordSet rs, String dbName, String tableName) {
        if (Objects.isNull(rs) || rs.size() != 1) {
            throw new AppException("existsTable参数rs异常，期望单一记录");
        }
        String connectId = getConnectMapId(rs);
        if (!connectionMap.containsKey(connectId)) {
            logger.error("influxdb新增数据失败，连接未初始化");
            return false;
        }
        InfluxDB influxDB = connectionMap.get(connectId);
        String sql = String.format("SHOW FIELD KEYS FROM  %s", tableName);
        List<Map<String, Object>> queryResult = queryResult(rs, influxDB, dbName, sql);
        if (queryResult != null && queryResult.size()>0) {
            return true;
        }
        return false;
    }

    /**
     * Turns the first series of the first result into one map per row, column name to value.
     * Missing or empty series give an empty list; any further series, such as those a GROUP BY
     * produces, are ignored, which is why grouped queries use queryGroupResult.
     */
    public List<Map<String, Object>> queryResult(RecordSet rs, InfluxDB influxDB, String dbName, String sql) {
        QueryResult results = influxDB.query(new Query(sql, dbName));
        QueryResult.Result oneResult = results.getResults().get(0);
        if (oneResult.getSeries() == null || oneResult.getSeries().size() == 0) {
            return new ArrayList<>();
        }
        QueryResult.Series series = oneResult.getSeries().get(0);
        List<String> columns = series.getColumns();
        List<List<Object>> values = series.getValues();
        List<Map<String, Object>> result = new ArrayList<>();
        for (List<Object> value : values) {
            Map<String, Object> row = new HashMap<>();
            for (String column : columns) {
                // Values in a row are positional, so each column name is looked up by its index in
                // the column list.
                int index = columns.indexOf(column);
                Object v = value.get(index);
                row.put(column, v);
            }
            result.add(row);
        }
        return result;
    }

    /**
     * Flattens every series of the first result into rows and copies each series' tags onto its
     * rows, so GROUP BY tags such as entity_id and custom_property_id become ordinary keys. No
     * series gives an empty list.
     */
    public List<Map<String, Object>> queryGroupResult(RecordSet rs, InfluxDB influxDB, String dbName, String sql) {
        QueryResult results = influxDB.query(new Query(sql, dbName));
        QueryResult.Result oneResult = results.getResults().get(0);
        if (oneResult.getSeries() == null || oneResult.getSeries().size() == 0) {
            return new ArrayList<>();
        }
        List<QueryResult.Series> series = oneResult.getSeries();
        List<Map<String, Object>> result = new ArrayList<>();
        for (QueryResult.Series seriesItem : series) {
            List<String> columns = seriesItem.getColumns();
            List<List<Object>> values = seriesItem.getValues();
            Map<String, String> tags = seriesItem.getTags();
            for (List<Object> value : values) {
                Map<String, Object> row = new HashMap<>();
                for (String column : columns) {
                    int index = columns.indexOf(column);
                    Object v = value.get(index);
                    row.put(column, v);
                }
                // Tags are added after the columns, so a tag replaces a column value of the same
                // name.
                row.putAll(tags);
                result.add(row);
            }
        }
        return result;
    }

    /**
     * Same row mapping as queryResult, except that a result without series yields null instead of
     * an empty list.
     */
    public List<Map<String, Object>> query(RecordSet rs, InfluxDB influxDB, String dbName, String sql) {
        QueryResult results = influxDB.query(new Query(sql, dbName));
        QueryResult.Result oneResult = results.getResults().get(0);
        if (oneResult.getSeries() == null || oneResult.getSeries().size() == 0) {
            return null;
        }
        QueryResult.Series series = oneResult.getSeries().get(0);
        List<String> columns = series.getColumns();
        List<List<Object>> values = series.getValues();
        List<Map<String, Object>> result = new ArrayList<>();
        for (List<Object> value : values) {
            Map<String, Object> row = new HashMap<>();
            for (String column : columns) {
                int index = columns.indexOf(column);
                Object v = value.get(index);
                row.put(column, v);
            }
            result.add(row);
        }
        return result;
    }

    /**
     * Drops the record's measurement when existsTable finds fields for it. Failures are logged,
     * not thrown; only a malformed rs throws AppException, before the try.
     */
    public void dropTable(RecordSet rs) {
        if (Objects.isNull(rs) || rs.size() != 1) {
            throw new AppException("dropTable参数rs异常，期望单一记录");
        }

        try {
            String connectId = getConnectMapId(rs);
            if (!connectionMap.containsKey(connectId)) {
                logger.error("influxdb删除表数据失败，连接未初始化");
            }
            String dbName = rs.getStr("db_name");
            String tableName = rs.getStr("table_name");
            InfluxDB influxDB = connectionMap.get(connectId);
            // existsTable repeats the client lookup and returns false when no client is cached, so
            // nothing is dropped in that case.
            boolean existsTable = existsTable(rs, dbName, tableName);
            if (existsTable) {
                // 删除表，执行sql
                String sql = String.format("DROP MEASUREMENT %s", tableName);
                try {
                    executeSql(influxDB, sql, dbName);
                    logger.info("influxdbStore, 删除表成功，{}.{}", dbName, tableName);
                } catch (Exception e) {
                    logger.error("influxdb删除表失败，sql:{}", sql, e);
                }
            }
        } catch (Exception e) {
            logger.error("influxdb删除表失败", e);
        }
    }

    /**
     * Writes each map in fields as one point of the record's measurement, all in one batch. Keys
     * listed in tag_list become string tags, time becomes the point time in milliseconds, and
     * every other key becomes a field. Returns false when the client is missing or any step
     * throws.
     */
    public boolean createData(RecordSet rs, List<Map<String, Object>> fields) {
        if (Objects.isNull(rs) || rs.size() != 1) {
            throw new AppException("createData参数rs异常，期望单一记录");
        }
        if (Objects.isNull(fields) || fields.isEmpty()) {
            logger.error("influxdb createData参数异常，fields不能为空");
        }

        String connectId = getConnectMapId(rs);
        if (!connectionMap.containsKey(connectId)) {
            logger.error("influxdb新增数据失败，连接未初始化");
            return false;
        }
        try {
            String dbName = rs.getStr("db_name");
            String tableName = rs.getStr("table_name");
            // tag_list and columnsTypeMap come from the record that init stored.
            List<String> tagList = (List<String>) rs.get("tag_list");
            String aggMode = rs.getStr("agg_mode");

            Map<String, Object> columnsTypeMap = (Map<String, Object>) rs.get("columnsTypeMap");
            InfluxDB influxDB = connectionMap.get(connectId);
            // ConsistencyLevel.ANY lets the server accept the write once any node has it; the
            // level only matters for clustered InfluxDB.
            BatchPoints batchPoints = BatchPoints
                    .database(dbName)
                    .consistency(InfluxDB.ConsistencyLevel.ANY)
                    .build();
            for (Map<String, Object> fieldItem : fields) {
                // remove takes time out of the caller's own map, so it is not also written as a
                // field and the map no longer holds it after the call.
                Object timeObj = fieldItem.remove("time");
                // The result is used as epoch milliseconds, matching TimeUnit.MILLISECONDS below.
                Long time = DateUtil.getTimeByObj(timeObj);
                Map<String, String> tagMap = new HashMap<>();
                Point.Builder pointBuilder = null;
                Map<String, Object> fieldMap = new HashMap<>();
                for (String fieldKey : fieldItem.keySet()) {
                    Object fieldValue = fieldItem.get(fieldKey);
                    // Tag values are stored through toString, so a numeric tag value becomes a
                    // string.
                    if (tagList.indexOf( fieldKey) > -1) {
                        tagMap.put(fieldKey, fieldValue.toString());
                        continue;
                    }
                    // Columns typed Double are parsed from their text, so 5 and "5" are both
                    // written as 5.0. InfluxDB rejects a value whose type differs from the field's
                    // existing type, so keeping every such value a float avoids integer and float
                    // points clashing.
                    if ("Double".equals(columnsTypeMap.get(fieldKey)) && fieldValue != null) {
                        Double doubleValue = Double.valueOf(fieldValue.toString());
                        fieldMap.put(fieldKey, doubleValue);
                        continue;
                    }
                    fieldMap.put(fieldKey, fieldValue);
                }
                pointBuilder = Point.measurement(tableName)
                        .time(time, TimeUnit.MILLISECONDS)
                        .fields(fieldMap)
                        .tag(tagMap);
                batchPoints.point(pointBuilder.build());
            }
            // The whole batch goes out in one write; an exception is logged with the record id and
            // the fields as JSON, and the method returns false.
            influxDB.write(batchPoints);
            return true;
        } catch (Exception e) {
            logger.error("插入数据失败：id:[{}], fields信息：{}", rs.getId(), JSON.toJSONString(fields), e);
        }
        return false;
    }

    /**
     * Builds a SELECT * from the filter, limit, offset and order and runs it through the retrying
     * query. Returns null when no client is cached.
     */
    public List<Map<String, Object>> searchData(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        if (Objects.isNull(rs) || rs.size() != 1) {
            throw new AppException("searchData参数rs异常，期望单一记录");
        }

        // Caps the page size: a request for 500000 rows asks for 100000.
        if (limit > 100000) {
            limit = 100000;
        }
        String connectId = getConnectMapId(rs);
        if (!connectionMap.containsKey(connectId)) {
            logger.error("influxdb新增数据失败，连接未初始化");
            return null;
        }
        String dbName = rs.getStr("db_name");
        String tableName = rs.getStr("table_name");
        // getSqlFromFilter throws AppException for an unsupported operator or for an order other
        // than by time.
        String sql = getSqlFromFilter(filter, dbName, tableName, limit, offset, order);
        return query(rs, dbName, sql);
    }

    /**
     * Counts the matching values of countField. The count column is read as a Double and narrowed,
     * so 42.0 becomes 42; no rows give 0 and a missing client gives null.
     */
    public Long countData(RecordSet rs, Filter filter, String countField) throws SQLException {
        if (Objects.isNull(rs) || rs.size() != 1) {
            throw new AppException("couninfluxdbata参数rs异常，期望单一记录");
        }
        String connectId = getConnectMapId(rs);
        if (!connectionMap.containsKey(connectId)) {
            logger.error("influxdb新增数据失败，连接未初始化");
            return null;
        }
        String dbName = rs.getStr("db_name");
        String tableName = rs.getStr("table_name");
        String sql = getCountSqlFromFilter(filter, dbName, tableName, countField);
        List<Map<String, Object>> query = query(rs, dbName, sql);
        if (query != null && query.size()>0) {
            return ((Double) (query.get(0).get("count"))).longValue();
        }
        return 0L;
    }

    /**
     * Deletes points of the measurement one timestamp at a time, each entry being epoch
     * milliseconds as text. Once the list is non-empty it returns true, because query turns
     * failures into an empty list instead of throwing.
     */
    public boolean deleteData(RecordSet rs, List<String> timeList) throws SQLException {
        if (Objects.isNull(rs) || rs.size() != 1) {
            throw new AppException("deleteData参数rs异常，期望单一记录");
        }
        if (Objects.isNull(timeList) || timeList.isEmpty()) {
            logger.warn("deleteData参数ids不能为空");
            return false;
        }
        String db = rs.getStr("db_name");
        String tableName = rs.getStr("table_name");

        // 按时间逐条执行删除sql
        for (String time : timeList ) {
            // The entry " 1500 " is trimmed and builds: delete from t where time = 1500ms. An
            // entry that is not a number throws NumberFormatException out of the method.
            String sql = String.format("delete from %s where time = %sms", tableName, Long.parseLong(time.trim()));
            query(rs, db, sql);
        }
        return true;
    }

    /**
     * Points with the same measurement, tag set and time replace each other, so writing again acts
     * as an update; valueMap must carry the same time and tag values as the point it replaces.
     */
    public boolean updateData(RecordSet rs, Map<String, Object> valueMap) {
        return createData(rs, Collections.singletonList(valueMap));
    }

    /**
     * Grouped query with up to three attempts in total.
     */
    public List<Map<String, Object>> queryGroupBy(RecordSet rs, String dbName, String sql) {
        return queryGroupBy(rs, dbName, sql, 3);
    }

    /**
     * Runs the grouped query on the cached client. When the error message mentions Connection
     * reset and attempts remain, the client is reopened with createConnect and the call repeats
     * with one fewer attempt, so tryTimes 3 means at most three runs. Other failures, and the last
     * one, are logged and give an empty list.
     */
    private List<Map<String, Object>> queryGroupBy(RecordSet rs, String dbName, String sql, int tryTimes) {
        String connectId = getConnectMapId(rs);
        if (!connectionMap.containsKey(connectId)) {
            logger.error("influxdb操作数据失败，连接未初始化");
            return null;
        }
        InfluxDB influxDB = connectionMap.get(connectId);
        try {
            return queryGroupResult(rs, influxDB, dbName, sql);
        } catch (Exception e) {
            if (tryTimes > 1 && e.getMessage().contains("Connection reset")) {
                logger.warn("查询数据失败【{}】,准备重试。", sql);
                // createConnect replaces the cached client under the same key, so the retry below
                // uses the new client.
                createConnect(rs);
                return queryGroupBy(rs, dbName, sql, tryTimes - 1);
            } else {
                logger.error("influxdb store, 执行sql异常，sql:{}", sql, e);
                return new ArrayList<>();
            }
        }
    }

    /**
     * Single-series query with up to three attempts; see the private overload for the retry rule.
     */
    public List<Map<String, Object>> query(RecordSet rs, String dbName, String sql) {
        return query(rs, dbName, sql, 3);
    }

    /**
     * Same retry rule as queryGroupBy, but rows come from queryResult, so only the first series is
     * kept. A missing client gives null and a final failure an empty list.
     */
    private List<Map<String, Object>> query(RecordSet rs, String dbName, String sql, int tryTimes) {
        String connectId = getConnectMapId(rs);
        if (!connectionMap.containsKey(connectId)) {
            logger.error("influxdb操作数据失败，连接未初始化");
            return null;
        }
        InfluxDB influxDB = connectionMap.get(connectId);
        try {
            return queryResult(rs, influxDB, dbName, sql);
        } catch (Exception e) {
            if (tryTimes > 1 && e.getMessage().contains("Connection reset")) {
                logger.warn("查询数据失败【{}】,准备重试。", sql);
                createConnect(rs);
                return query(rs, dbName, sql, tryTimes - 1);
            } else {
                logger.error("influxdb store, 执行sql异常，sql:{}", sql, e);
                return new ArrayList<>();
            }
        }
    }

    /**
     * Creates the database and only logs a failure.
     */
    public void createDB(RecordSet rs, InfluxDB influxDB, String dbName) {
        try {
            influxDB.createDatabase(dbName);
        } catch (Exception e) {
            logger.error("influxdb，创建数据库异常，数据库：{}", dbName);
        }
    }

    /**
     * Any exception during the check is reported as the database not existing.
     */
    public boolean existsDB(RecordSet rs, InfluxDB influxDB, String dbName) {
        try {
            return influxDB.databaseExists(dbName);
        } catch (Exception e) {
            // 不存在数据库
            return false;
        }
    }

    /**
     * Opens a client from the record's url and credentials, creates db_name if absent, and caches
     * the client under getConnectMapId. Failures are logged and also passed to KeyLogUtils with
     * the record's iiot_log_loki meta value; nothing is cached then, so later calls see the client
     * as not initialized.
     */
    private void createConnect(RecordSet rs) {
        if (Objects.isNull(rs) || rs.size() != 1) {
            throw new AppException("getConnectId参数rs异常，期望单一记录");
        }
        String url = rs.getStr("url");
        String username = rs.getStr("username");
        String password = rs.getStr("password");
        String dbname = rs.getStr("db_name");
        String connectStr = null;
        try {
            {
                // 日志中不输出明文密码
                connectStr = String.format("url=%s,username=%s,password=%s,database=%s", url, username, "******", dbname);
            }
            assert url != null;
            InfluxDB influxDB = null;
            // A blank username connects without credentials; otherwise username and password are
            // both sent.
            if (StringUtils.isBlank(username)) {
                influxDB = InfluxDBFactory.connect(url);
            } else {
                influxDB = InfluxDBFactory.connect(url, username, password);
            }
            // Creating the database here lets writes and queries name it without checking again.
            if (!influxDB.databaseExists(dbname)) {
                influxDB.createDatabase(dbname);
            }
            // put replaces any client already cached under the same key, which is how the retry
            // paths reconnect.
            connectionMap.put(getConnectMapId(rs), influxDB);
            logger.info("存储服务-->iiot_influxdb_store初始化完成【{}】", connectStr);
            KeyLogUtils.info(rs.getMeta().get("iiot_log_loki"), "存储服务-->iiot_influxdb_store初始化完成：" + connectStr);
        } catch (Exception ex) {
            logger.error("=====================================influxdb无法连接=======================================");
            logger.error("存储服务-->连接异常，请检测配置【{}】，异常信息：", connectStr, ex);
            KeyLogUtils.error(rs.getMeta().get("iiot_log_loki"), "存储服务-->iiot_influxdb_store连接异常，请检测配置【" + connectStr + "】，异常信息：：" + ex);
        }
    }

    /**
     * Translates the Filter's operations into an InfluxQL SELECT * with LIMIT and OFFSET and an
     * optional order by time. Each FilterOp adds one condition joined with and; elements of the
     * filter that are not FilterOp are skipped. getCountSqlFromFilter repeats the same
     * translation, so both must change together.
     */
    private String getSqlFromFilter(Filter filter, String database, String tableName, int limit, int offset, String order) {
        // where 1=1 gives every condition a clause to follow with and, and stays valid when the
        // filter adds nothing.
        StringBuilder whereSql = new StringBuilder("where 1=1 ");
        if (filter != null) {
            for (Object filterOp : filter) {
                if (!(filterOp instanceof Filter.FilterOp)) {
                    continue;
                }
                Filter.FilterOp child = (Filter.FilterOp) filterOp;
                String field = child.getField().toString();
                Object value = child.getValue();
                String op = child.getOp();
                String column = quoteIdentifier(field);

                switch (op) {
                    case "=":
                    case "!=":
                    case ">":
                    case "<":
                    case ">=":
                    case "<=":
                        // time is compared as epoch milliseconds with the ms suffix: a value
                        // DateUtil converts to 1500 gives AND "time" >= 1500ms.
                        if (field.equals("time")) {
                            whereSql.append(String.format("AND %s %s %sms ", column, op, DateUtil.toTimeMillis(value.toString())));
                        } else if (field.equals("start_time") || field.equals("end_time") || field.equals("exec_time")) {
                            whereSql.append(String.format("AND %s %s %s ", column, op, DateUtil.toTimeMillis(value.toString())));
                        } else if (value instanceof String) {
                            // 转义字符串中的反斜杠和单引号
                            String escapedValue = ((String) value).replace("\\", "\\\\").replace("'", "\\'");
                            // Strings are single-quoted after escaping backslashes and then single
                            // quotes; the value it's becomes 'it\'s'.
                            whereSql.append(String.format("and %s %s '%s' ", column, op, escapedValue));
                        } else {
                            // Numbers and booleans are written through toString, unquoted.
                            whereSql.append(String.format("and %s %s %s ", column, op, value));
                        }
                        break;
                    case "like":
                        // like drops every % and matches the rest as an unanchored regex, so %abc%
                        // and abc% both become =~/abc/ and match abc anywhere in the value.
                        String valueStr = value.toString().replace("%", "");
                        whereSql.append(String.format("and %s =~/%s/ ", column, escapeRegex(valueStr)));
                        break;
                    case "in":
                        List<String> valueList = (List<String>) value;
                        // in becomes one anchored alternation: the list a, b.c gives
                        // =~/^a$|^b\.c$/. The value must be a List of strings.
                        String ps = valueList.stream().map(p -> String.format("^%s$", escapeRegex(p))).collect(Collectors.joining("|"));
                        whereSql.append(String.format("and %s =~/%s/ ", column, ps));
                        break;
                    default:
                        throw new AppException(String.format("不支持的逻辑符号:%s", op));
                }
            }
        }
        // limit 20 with offset 40 gives LIMIT 20 OFFSET 40, placed after the where clause and the
        // optional order.
        String limitStr = String.format(" LIMIT %s OFFSET %s", limit, offset);
        if (StringUtils.isBlank(order)) {
            return String.format("SELECT * FROM %s %s %s", tableName, whereSql, limitStr);
        } else {
            // InfluxQL orders only by time, so anything else, such as value desc, is rejected;
            // time, "time" and time DESC all match ORDER_PATTERN.
            if (!ORDER_PATTERN.matcher(order).matches()) {
                throw new AppException(String.format("不支持的排序:%s", order));
            }
            return String.format("SELECT * FROM %s %s order by %s %s", tableName, whereSql, order, limitStr);
        }
    }

    /**
     * Builds the same where clause as getSqlFromFilter and wraps countField in count(), aliased as
     * count so countData can read that key.
     */
    private String getCountSqlFromFilter(Filter filter, String database, String tableName, String countField) {
        StringBuilder whereSql = new StringBuilder("where 1=1 ");
        if (filter != null) {
            for (Object filterOp : filter) {
                if (!(filterOp instanceof Filter.FilterOp)) {
                    continue;
                }
                Filter.FilterOp child = (Filter.FilterOp) filterOp;
                String field = child.getField().toString();
                Object value = child.getValue();
                String op = child.getOp();
                String column = quoteIdentifier(field);

                switch (op) {
                    case "=":
                    case "!=":
                    case ">":
                    case "<":
                    case ">=":
                    case "<=":
                        if (field.equals("time")) {
                            whereSql.append(String.format("AND %s %s %sms ", column, op, DateUtil.toTimeMillis(value.toString())));
                        } else if (field.equals("start_time") || field.equals("end_time") || field.equals("exec_time")) {
                            whereSql.append(String.format("AND %s %s %s ", column, op, DateUtil.toTimeMillis(value.toString())));
                        } else if (value instanceof String) {
                            // 转义字符串中的反斜杠和单引号
                            String escapedValue = ((String) value).replace("\\", "\\\\").replace("'", "\\'");
                            whereSql.append(String.format("and %s %s '%s' ", column, op, escapedValue));
                        } else {
                            whereSql.append(String.format("and %s %s %s ", column, op, value));
                        }
                        break;
                    case "like":
                        String valueStr = value.toString().replace("%", "");
                        whereSql.append(String.format("and %s =~/%s/ ", column, escapeRegex(valueStr)));
                        break;
                    case "in":
                        List<String> valueList = (List<String>) value;
                        String ps = valueList.stream().map(p -> String.format("^%s$", escapeRegex(p))).collect(Collectors.joining("|"));
                        whereSql.append(String.format("and %s =~/%s/ ", column, ps));
                        break;
                    default:
                        throw new AppException(String.format("不支持的逻辑符号:%s", op));
                }
            }
        }
        // No LIMIT or order here: the count covers every matching point.
        return String.format("SELECT count(%s) as count FROM %s %s ", countField, tableName, whereSql);
    }

    /**
     * Derives the client cache key as the decimal hashCode of trimmed url plus trimmed username
     * plus trimmed password; url u with username a and password b keys on the hash of "uab". A
     * blank url throws AppException.
     */
    private String getConnectMapId(RecordSet rs) {
        if (Objects.isNull(rs) || rs.size() != 1) {
            throw new AppException("getConnectMapId参数rs异常，期望单一记录");
        }
        String urlStr = rs.getStr("url");
        String usernameStr = rs.getStr("username");
        String passwordStr = rs.getStr("password");
        if(StringUtils.isBlank(urlStr)){
            throw new AppException("根据recordSet信息获取连接ID失败，缺少配置信息，请检查");
        }
        String resultStr = urlStr.trim() + StringUtils.trimToEmpty(usernameStr) + StringUtils.trimToEmpty(passwordStr);
        return String.valueOf(resultStr.hashCode());
    }

    /**
     * The aggregate wrappers each pass one InfluxQL function name to getAggregationResult over
     * [startTime, endTime).
     */
    public List<Map<String, Object>> max(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        return getAggregationResult(rs, "max", entityIds, customPropertyIds, startTime, endTime);
    }

    public List<Map<String, Object>> min(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        return getAggregationResult(rs, "min", entityIds, customPropertyIds, startTime, endTime);
    }

    public List<Map<String, Object>> sum(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        return getAggregationResult(rs, "sum", entityIds, customPropertyIds, startTime, endTime);
    }

    /**
     * InfluxQL names the average mean.
     */
    public List<Map<String, Object>> avg(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        return getAggregationResult(rs, "mean", entityIds, customPropertyIds, startTime, endTime);
    }

    public List<Map<String, Object>> first(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        return getAggregationResult(rs, "first", entityIds, customPropertyIds, startTime, endTime);
    }

    /**
     * middle maps to InfluxQL's median.
     */
    public List<Map<String, Object>> middle(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        return getAggregationResult(rs, "median", entityIds, customPropertyIds, startTime, endTime);
    }

    public List<Map<String, Object>> last(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        return getAggregationResult(rs, "last", entityIds, customPropertyIds, startTime, endTime);
    }

    public List<Map<String, Object>> count(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        return getAggregationResult(rs, "count", entityIds, customPropertyIds, startTime, endTime);
    }

    public List<Map<String, Object>> spread(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        return getAggregationResult(rs, "spread", entityIds, customPropertyIds, startTime, endTime);
    }

    /**
     * discount is not an InfluxQL function; getAggregationSql rewrites it to count(distinct(...)),
     * the number of different values.
     */
    public List<Map<String, Object>> discount(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        return getAggregationResult(rs, "discount", entityIds, customPropertyIds, startTime, endTime);
    }

    /**
     * variance and stddev are rewritten by InfluxDBStore.getPopulationField inside
     * getAggregationSql.
     */
    public List<Map<String, Object>> variance(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        return getAggregationResult(rs, "variance", entityIds, customPropertyIds, startTime, endTime);
    }

    public List<Map<String, Object>> stddev(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        return getAggregationResult(rs, "stddev", entityIds, customPropertyIds, startTime, endTime);
    }

    /**
     * The adjacent wrappers differ only in the AdjacentType that AdjacentUtils applies to each
     * value and its predecessor.
     */
    public List<Map<String, Object>> adjacentSum(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        return getAdjacentResult(rs, AdjacentType.ADJACENT_SUM, entityIds, customPropertyIds, startTime, endTime);
    }

    public List<Map<String, Object>> adjacentDiff(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        return getAdjacentResult(rs, AdjacentType.ADJACENT_DIFF, entityIds, customPropertyIds, startTime, endTime);
    }

    public List<Map<String, Object>> adjacentMulti(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        return getAdjacentResult(rs, AdjacentType.ADJACENT_MULTI, entityIds, customPropertyIds, startTime, endTime);
    }

    public List<Map<String, Object>> adjacentDiffRate(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        return getAdjacentResult(rs, AdjacentType.ADJACENT_DIFF_RATE, entityIds, customPropertyIds, startTime, endTime);
    }

    /**
     * Finds, for each entity and property pair, the points where the value enters each value it
     * took in the range, and how long each run lasted. distinct supplies the values, one Flux
     * stateCount column per pair and value marks the entries, and getStateResultByFlux adds
     * durations. A failure is logged and the rows of batches that already finished are returned.
     */
    public List<Map<String, Object>> state(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        if (Objects.isNull(rs) || rs.size() != 1) {
            throw new AppException("state参数rs异常，期望单一记录");
        }

        String dbUrl = rs.getStr("url");
        String dbName = rs.getStr("db_name");
        String tableName = rs.getStr("table_name");
        String username = rs.getStr("username");
        String password = rs.getStr("password");

        List<Map<String, Object>> result = new ArrayList<>();

        // Only pairs with at least one distinct value in the range get stateCount columns below;
        // the distinct rows carry entity_id and custom_property_id from the group tags.
        List<Map<String, Object>> distinctResult = distinct(rs, entityIds, customPropertyIds, startTime, endTime);
        if (distinctResult == null || distinctResult.size() == 0) {
            return new ArrayList<>();
        }
        // Key is entityId_propertyId, e.g. e1_p1, the same form the loops below build.
        Map<String, List<Map<String, Object>>> entityIdPropertyIdStatusMap = distinctResult.stream()
                .collect(Collectors.groupingBy(map -> map.get("entity_id") + "_" + map.get("custom_property_id")));
        InfluxDBClient client = null;
        try {
            // Uses the 2.x client in 1.x compatibility mode with the database and the autogen
            // retention policy; a null password becomes an empty char array.
            client = InfluxDBClientFactory.createV1(dbUrl,
                    username,
                    StringUtils.defaultString(password).toCharArray(),
                    dbName,
                    "autogen");
//          过滤字段的集合，用于后续state过滤，filter((r) => (r["col_951_001"]==1 or r["col_951_002"]==1 or r["col_951_003"]==1))
            List<String> customPropertyIdList = new ArrayList<>();
            StringBuilder stateCountBuilder = new StringBuilder();
            List<String> countColList = new ArrayList<>();
            // At most 30 stateCount columns go into one Flux query: 35 columns produce two
            // queries, with 30 and 5.
            int partCount = 30;
            List<Map<String, Object>> colPartList = new ArrayList<>();
            for (String entityId : entityIds) {
                for (String customPropertyId : customPropertyIds) {
                    String entityIdCustomPropertyId = entityId + "_" + customPropertyId;
                    if (!entityIdPropertyIdStatusMap.containsKey(entityIdCustomPropertyId)) {
                        continue;
                    }
//                    stateCount 用于标记当前的status值位一行,这里stateCount是指全量查询叠加的序号
                    String customPropertyIdCondition = String.format("(r.entity_id ==\"%s\" and r.custom_property_id ==\"%s\")", escapeFlux(entityId), escapeFlux(customPropertyId));
                    customPropertyIdList.add(customPropertyIdCondition);
                    List<Map<String, Object>> statusList = entityIdPropertyIdStatusMap.get(entityIdCustomPropertyId);
                    for (Map<String, Object> statusMap : statusList) {
                        Object value = statusMap.get("value");
                        String rValue = null;
                        if (value instanceof String) {
                            // String values are compared as Flux string literals, other values as
                            // toString writes them, e.g. 1 or true.
                            rValue = String.format("\"%s\"", escapeFlux((String) value));
                        } else {
                            rValue = value.toString();
                        }
                        // Column name built from pair and value with dots, spaces, dashes and
                        // colons replaced by underscores: entity e1, property p-2, value 1.5 give
                        // col_e1_p_2_1_5.
                        String countCol = ("col_" + entityIdCustomPropertyId + "_" + value + "").replace(".", "_").replace(" ", "_").replace("-", "_").replace(":", "_");
                        // stateCount adds a column that counts consecutive records of this pair
                        // whose value equals rValue and is -1 for other records, so 1 marks the
                        // first record of each run in that state.
                        stateCountBuilder.append("|> stateCount(fn:(r) => r._field==\"value\" and r.entity_id ==\"" + escapeFlux(entityId) + "\" and r.custom_property_id == \"" + escapeFlux(customPropertyId) + "\" and r._value==" + rValue + ",column: \"" + escapeFlux(countCol) + "\") ");
                        // Later keeps only rows where some state column equals 1, that is the
                        // first point of each run.
                        countColList.add(String.format("r[\"%s\"]==1", escapeFlux(countCol)));
//                      超过一定的列总数，会导致无法返回数据，这里需要使用多个flux查询
                        if (countColList.size() >= partCount) {
                           Map<String, Object> partData = new HashMap<>();
                           List<String> customPropertyIdPart = new ArrayList<>();
                           customPropertyIdPart.addAll(customPropertyIdList);
                           partData.put("customPropertyId", customPropertyIdPart);

                           partData.put("stateCountBuilder", stateCountBuilder.toString());

                           List<String> countColListPart = new ArrayList<>();
                           countColListPart.addAll(countColList);
                           partData.put("countColList", countColListPart);

                           customPropertyIdList.clear();
                           // The current pair's condition is seeded into the next batch because
                           // further values of the same pair may fall into it.
                           customPropertyIdList.add(customPropertyIdCondition);
                           countColList.clear();
                           stateCountBuilder = new StringBuilder();
                           colPartList.add(partData);
                        }
                    }
                }
            }
//          不足一批的剩余部分也一并放入进去
            if (countColList.size() > 0 ) {
                // Stores the last, partly filled batch the same way.
                Map<String, Object> partData = new HashMap<>();
                List<String> customPropertyIdPart = new ArrayList<>();
                customPropertyIdPart.addAll(customPropertyIdList);
                partData.put("customPropertyId", customPropertyIdPart);

                partData.put("stateCountBuilder", stateCountBuilder.toString());

                List<String> countColListPart = new ArrayList<>();
                countColListPart.addAll(countColList);
                partData.put("countColList", countColListPart);

                customPropertyIdList.clear();
                countColList.clear();
                colPartList.add(partData);
            }
            // Measurement filter shared by every batch.
            String measurementFilter = String.format("r._measurement ==\"%s\"", escapeFlux(tableName));
            for (Map<String, Object> partData : colPartList) {
                List<String> customPropertyIdPart = (List<String>)partData.get("customPropertyId");
                String stateCountBuilderPart = (String)partData.get("stateCountBuilder");

                List<String> countColListPart = (List<String>) partData.get("countColList");
                String countColFilter = String.join(" or ", countColListPart);
                String filterCustomPropertyId = String.join(" or ", customPropertyIdPart);

                // startTime 1500000 and endTime 1800000 ms give range(start: 1500, stop: 1800);
                // Flux reads integer range bounds as Unix seconds, so parts below a second are
                // dropped.
                String query = String.format("from(bucket: \"%s/%s\") |> range(start: %s, stop: %s) |> filter(fn:(r) => %s and (%s) and r._field==\"value\") %s |> filter(fn:(r)=>(%s)) ",
                        dbName, "autogen", startTime / 1000, endTime / 1000, measurementFilter, filterCustomPropertyId, stateCountBuilderPart, countColFilter);
                List<FluxTable> tables = client.getQueryApi().query(query);
                // The last run of each pair in this batch lasts until endTime, in milliseconds.
                List<Map<String, Object>> partResult = getStateResultByFlux(tables, endTime);
                if (partResult.size() > 0) {
                    result.addAll(partResult);
                }
            }

        } catch (Exception e) {
            logger.error("influxdb服务，state查询异常, entityIds:{}, customPropertyIds:{}, startTime:{}, endTime:{}", entityIds, customPropertyIds, startTime, endTime, e);
        } finally {
            if (client != null) {
                try {
                    client.close();
                } catch (Exception e) {
                    logger.error("influxdb服务，state函数的client关闭异常", e);
                }
            }
        }
        return result;
    }

    /**
     * Returns each different value per group; state uses it to know which values to build
     * stateCount columns for.
     */
    public List<Map<String, Object>> distinct(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        return getAggregationResult(rs, "distinct", entityIds, customPropertyIds, startTime, endTime);
    }

    /**
     * Pages through raw values and returns adjacent results per entity and property.
     * preCustomPropertyIdValue supplies each pair's previous value and is updated with every
     * current value, so passing the same map to the next page carries the predecessor across page
     * borders. It reads the value column, which only the sequence query names.
     */
    @SDK.MethodService(description = "相邻和、差、积、变化率，分页查询")
    public List<Map<String, Object>> adjacentDataPage(RecordSet rs, String function, Map<String, Double> preCustomPropertyIdValue,
                                                      List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime,
                                                      Integer limit, Integer offset) {
        if (Objects.isNull(rs) || rs.size() != 1) {
            logger.error("getAdjacentResult参数rs异常，期望单一记录， ids:{}", rs.getIds());
            return new ArrayList<>();
        }
        long tempStartPoint = System.currentTimeMillis();
        List<String> finalCustomPropertyIds = new ArrayList<>();
        for (String entityId : entityIds) {
            for (String customPropertyId : customPropertyIds) {
                String finalCustomPropertyId = entityId + "_" + customPropertyId;
                finalCustomPropertyIds.add(finalCustomPropertyId);
            }
        }
        String aggMode = rs.getStr("agg_mode");
        String dbName = rs.getStr("db_name");
        String tableName = rs.getStr("table_name");
        // limit and offset go into the query text; getAdjacentSql uses offset 0 when only limit is
        // given.
        String sql = getAdjacentSql(aggMode, tableName, "value", entityIds, customPropertyIds, startTime, endTime, limit, offset);

        List<Map<String, Object>> queryList = query(rs, dbName, sql);
        if (queryList == null || queryList.size() == 0) {
            return new ArrayList<>();
        }
        AdjacentType adjacentType = AdjacentType.of(function);
        List<Map<String, Object>> result = new ArrayList<>();

        for (Map<String, Object> item : queryList) {
            String customPropertyId = item.get("entity_id") + "_" + item.get("custom_property_id");
            // The value is parsed from its text, so integer and float values are treated alike.
            Double currentValue = Double.parseDouble(item.get("value").toString());
            Map<String, Object> resultItem = new HashMap<>();
            // 数据收到乱序的影响
            resultItem.put("value", AdjacentUtils.getAdjacent(adjacentType, preCustomPropertyIdValue.get(customPropertyId), currentValue));
            // split with limit 2 returns the text before the first underscore as entity and
            // everything after it as property, so a property p_1 stays whole.
            String[] customPropertyIdPart = customPropertyId.split("_", 2);
            resultItem.put("entity_id", customPropertyIdPart[0]);
            resultItem.put("custom_property_id", customPropertyIdPart[1]);
            // 重新转换时间格式
            resultItem.put("time", DateUtil.utcStrToMillis(item.get("time").toString()));
            result.add(resultItem);
            // Stored after computing, so the next row of the same pair sees this value as its
            // predecessor.
            preCustomPropertyIdValue.put(customPropertyId, currentValue);
        }
        return result;
    }

    /**
     * 处理flux 获取的状态的结果
     * 按每个entityId和customPropertyId分组并按time升序排序，然后计算持续时间
     * @param tables
     * @param endTime
     */
    private List<Map<String, Object>> getStateResultByFlux(List<FluxTable> tables, Long endTime) {
        // No tables give an empty list.
        List<Map<String, Object>> result = new ArrayList<>();
        if (tables == null || tables.size() == 0) {
            return result;
        }
//      结果转为 key =  entityId | customPropertyId
        Map<String, List<Map<String, Object>>> customPropertyMap = new HashMap<>();
        for (FluxTable table : tables) {
            List<FluxRecord> records = table.getRecords();
            for (FluxRecord record : records) {
                Map<String, Object> valuesByRecord = record.getValues();
                // Records are grouped under entity_id|custom_property_id, which is split back at
                // the first pipe below.
                String entityId = valuesByRecord.get("entity_id").toString();
                String customPropertyId = valuesByRecord.get("custom_property_id").toString();
                String entityIdCustomPropertyId = entityId + "|" + customPropertyId;
                Object value = valuesByRecord.get("_value");
                Instant timeInstant = (Instant)valuesByRecord.get("_time");
                // The Flux client gives _time as an Instant; it is kept as epoch milliseconds.
                Long time = timeInstant.toEpochMilli();
                Map<String, Object> customPropertyValueItem = new HashMap<>();
                customPropertyValueItem.put("time", time);
                customPropertyValueItem.put("value", value);
                List<Map<String, Object>>  stateList = null;
                if (customPropertyMap.containsKey(entityIdCustomPropertyId)) {
                    stateList = customPropertyMap.get(entityIdCustomPropertyId);
                } else {
                    stateList = new ArrayList<>();
                }
                stateList.add(customPropertyValueItem);
                customPropertyMap.put(entityIdCustomPropertyId, stateList);
            }
        }

//      遍历stateList列表中 相邻的time差值，作为duration
        Comparator<Map<String, Object>> timestampComparator = (m1, m2) -> {
            // Times are Long milliseconds, so the sort is numeric by time.
            Long time1 = (Long)m1.get("time");
            Long time2 = (Long)m2.get("time");
            return time1.compareTo(time2);
        };

        for (String entityIdCustomPropertyId : customPropertyMap.keySet()) {
            List<Map<String, Object>> stateList = customPropertyMap.get(entityIdCustomPropertyId);
            String[] parts = entityIdCustomPropertyId.split("\\|", 2);
            if (parts.length != 2) {
                continue;
            }
            String entityId = parts[0];
            String customPropertyId = parts[1];
            // Records of one pair may come from several tables, so they are sorted before
            // durations are taken between neighbours.
            Collections.sort(stateList, timestampComparator);
            for (int i = 0; i < stateList.size(); i++) {
                Map<String, Object> currentMap = stateList.get(i);
                long duration = 0;
                Long currentTime = (Long)currentMap.get("time");
                if (i < stateList.size() - 1) {
                    Map<String, Object> nextMap = stateList.get(i + 1);
                    Long nextTime = (Long)nextMap.get("time");
                    duration = nextTime - currentTime;
                } else {
                    // Each duration runs to the next start and the last one to endTime: times 1000
                    // and 4000 with endTime 10000 give 3000 and 6000.
                    duration = endTime - currentTime;
                }
                currentMap.put("entity_id", entityId);
                currentMap.put("custom_property_id", customPropertyId);
                currentMap.put("duration", duration);
                result.add(currentMap);
            }
        }
        return result;
    }

    /**
     * 根据entityId和customPropertyId 分组，计算time差
     *
     * @param endTime        结束时间
     * @param temps          原始的状态列表
     * @param result         计算time差
     */
    private void dealStateResult(Long endTime, List<Map<String, Object>> temps, List<Map<String, Object>> result) {
        // 按custom_property_id（entityId_customPropertyId）拆分数据
        Map<String, List<Map<String, Object>>> groupedTemps = temps.stream()
                .collect(Collectors.groupingBy(map -> (String) map.get("custom_property_id")));
        // Groups by custom_property_id, which in these rows holds the combined entityId_propertyId
        // key.
        for (Map.Entry<String, List<Map<String, Object>>> entry : groupedTemps.entrySet()) {
            List<Map<String, Object>> mapList = entry.getValue();
            Comparator<Map<String, Object>> timestampComparator = (m1, m2) -> {
                Object time1 = m1.get("time");
                Object time2 = m2.get("time");
                // Only Timestamp times can be compared; any other time type throws
                // IllegalArgumentException during the sort.
                if (time1 instanceof Timestamp && time2 instanceof Timestamp) {
                    return ((Timestamp) time1).compareTo((Timestamp) time2);
                } else {
                    throw new IllegalArgumentException("数据类型异常");
                }
            };
            Collections.sort(mapList, timestampComparator);
            for (int i = 0; i < mapList.size(); i++) {
                Map<String, Object> currentMap = mapList.get(i);
                long duration = 0;
                Timestamp currentTime = (Timestamp) currentMap.get("time");
                if (i < mapList.size() - 1) {
                    Map<String, Object> nextMap = mapList.get(i + 1);

                    Timestamp nextTime = (Timestamp) nextMap.get("time");
                    duration =  nextTime.getTime() - currentTime.getTime();
                } else {
                    // Same rule as getStateResultByFlux: next start minus this start, and the last
                    // row up to endTime.
                    duration = endTime - currentTime.getTime();
                }
                String tempStr = (String)currentMap.get("custom_property_id");
                // Splits the combined key at the first underscore; a key without one produces no
                // output row.
                String[] parts = tempStr.split("_", 2);
                if (parts.length == 2) {
                    String entityId = parts[0];
                    String customPropertyId = parts[1];
                    Object value = currentMap.get("value");
                    Object time = currentMap.get("time");
                    Map<String, Object> map = new HashMap<>();
                    map.put("entity_id", entityId);
                    map.put("custom_property_id", customPropertyId);
                    map.put("value", value);
                    map.put("time", time);
                    map.put("duration", duration);
                    result.add(map);
                }
            }
        }
    }

    /**
     * Runs one aggregate over [startTime, endTime) and returns one map per entity and property
     * with time set to startTime. A malformed rs or any exception gives an empty list.
     */
    private List<Map<String, Object>> getAggregationResult(RecordSet rs, String method, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        if (Objects.isNull(rs) || rs.size() != 1) {
            logger.error("getAggregationResult参数rs异常，期望单一记录");
            return new ArrayList<>();
        }
        try {
            String aggMode = rs.getStr("agg_mode");
            String dbName = rs.getStr("db_name");
            String tableName = rs.getStr("table_name");
            String sql = getAggregationSql(aggMode, dbName, tableName, method, "value", entityIds, customPropertyIds, startTime, endTime);
            // queryGroupBy keeps every series, one per GROUP BY group.
            List<Map<String, Object>> mapList = queryGroupBy(rs, dbName, sql);
            // Struct rows hold one column per property: entity_id e1 with p1 3 and p2 7 becomes
            // two rows, p1 with 3 and p2 with 7, both timed at startTime.
            if ("struct".equals(aggMode)) {
                List<Map<String, Object>> resultMapList = new ArrayList<>();
                for (Map<String, Object> map : mapList) {
                    String entityId = (String)map.get("entity_id");
                    for (Map.Entry<String, Object> mapEntry : map.entrySet()) {
                        String key = mapEntry.getKey();
                        if ("time".equals(key) || "entity_id".equals(key)) {
                            continue;
                        }
                        Object value = mapEntry.getValue();
                        Map<String, Object> resultMap = new HashMap<>();
                        resultMap.put("time", startTime);
                        resultMap.put("entity_id", entityId);
                        resultMap.put("custom_property_id", key);
                        resultMap.put("value", value);
                        resultMapList.add(resultMap);
                    }
                }
                return resultMapList;
            } else {
//                sequence模式以查询开始时间作为time
                for (Map<String, Object> mapItem : mapList) {
                    // Sequence rows already carry entity_id and custom_property_id from the group
                    // tags; only the server's time column is overwritten with the startTime
                    // number.
                    mapItem.put("time", startTime);
                }
                return mapList;
            }
        } catch (Exception e) {
            logger.error("influxdb_store查询聚合异常, id:{},method:{},entityIds:{},customPropertyIds:{}, startTime:{}, endTime:{}", rs.getIds(), entityIds, customPropertyIds, startTime, endTime, e);
        }

        return new ArrayList<>();
    }

    /**
     * Builds the InfluxQL aggregate over [startTime, endTime) with bounds in milliseconds. An
     * empty entity or property list returns null after a warning.
     */
    private String getAggregationSql(String aggMode, String dbName, String tableName, String method, String field, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        if (Objects.isNull(entityIds) || entityIds.isEmpty()) {
            logger.warn("getAggregationSql实体ID列表不能为空");
            return null;
        }
        if (Objects.isNull(customPropertyIds) || customPropertyIds.isEmpty()) {
            logger.warn("getAggregationSql属性ID列表不能为空");
            return null;
        }
        // IDs become anchored, escaped regex alternatives, so e1 does not also match e10.
        entityIds = entityIds.stream().map(bean -> "^" + escapeRegex(bean) + "$").collect(Collectors.toList());
        String entityIdsStr = String.join("|", entityIds);
        String sql = null;
        if ("sequence".equals(aggMode)) {
            customPropertyIds = customPropertyIds.stream().map(bean -> "^" + escapeRegex(bean) + "$").collect(Collectors.toList());
            String customPropertyIdsStr = String.join("|", customPropertyIds);
            // Sequence example: method max, entities e1 and e2, property p1 give select max(value)
            // as value from t where entity_id =~/^e1$|^e2$/ and custom_property_id =~/^p1$/ and
            // time >= 0ms and time < 1000ms group by entity_id,custom_property_id.
            String methodField = String.format("%s(%s)", method, field);
            // 不同值的情况，统计的是 不同值的数量
            if ("discount".equals(method)) {
                methodField = String.format("count(distinct(%s))", field);
            } else if ("variance".equals(method) || "stddev".equals(method)) {
                methodField = InfluxDBStore.getPopulationField(method, field);
            }
            sql = String.format("select %s as value from %s where entity_id =~/%s/ and custom_property_id =~/%s/ and time >= %sms  and time < %sms  group by entity_id,custom_property_id",
                    methodField, tableName, entityIdsStr, customPropertyIdsStr, startTime, endTime);
        } else if ("struct".equals(aggMode)) {
            List<String> methodCustomPropertyIds = new ArrayList<>();
            for (String customPropertyId : customPropertyIds) {
                String column = quoteIdentifier(customPropertyId);
                // Struct mode aggregates each property column under its own name, e.g. max("p1")
                // as "p1", and groups only by entity_id; property IDs are columns here, not a tag
                // filter.
                String methodField = String.format("%s(%s) as %s", method, column, column);
                // 不同值的情况，统计的是 不同值的数量
                if ("discount".equals(method)) {
                    methodField = String.format("count(distinct(%s)) as %s", column, column);
                } else if ("variance".equals(method) || "stddev".equals(method)) {
                    methodField = String.format("%s as %s", InfluxDBStore.getPopulationField(method, column), column);
                }
                methodCustomPropertyIds.add(methodField);
            }
            String customPropertyIdsStr = String.join(",", methodCustomPropertyIds);
            sql = String.format("select %s from %s where entity_id =~/%s/ and time >= %sms  and time < %sms group by entity_id",
                    customPropertyIdsStr, tableName, entityIdsStr,  startTime, endTime);
        }
        return sql;
    }

    /**
     * Merges tag and field type maps, a field replacing a tag of the same name, and rewrites
     * Integer and Long to Double, so a Long and b String become a Double and b String. createData
     * relies on this to write integer columns as floats.
     */
    private Map<String, Object> getFieldTypeMap( Map<String, Object> tableTags, Map<String, Object> tableFields) {
        Map<String, Object> result = new HashMap<>();
        if (tableTags != null && tableTags.size()>0) {
            result.putAll(tableTags);
        }
        if (tableFields != null && tableFields.size()>0) {
            result.putAll(tableFields);
        }
        // 整型统一转换为Double
        List<String> toDoubleTypeList = Arrays.asList("Integer", "Long");
        // Replacing the value of an existing key while iterating keySet does not change the map's
        // structure, so the loop does not throw ConcurrentModificationException.
        for (String key : result.keySet()) {
            String dataType = result.get(key).toString();
            if (toDoubleTypeList.contains(dataType)) {
                result.put(key, "Double");
            }
        }
        return result;
    }

    /**
     * Reads raw points in [startTime, endTime) and replaces each value with AdjacentUtils' result
     * for the value and the previous value of the same entity and property. The last value in the
     * month before startTime seeds each predecessor, so the first point in range has one too. Null
     * or blank values are skipped and never become predecessors.
     */
    private List<Map<String, Object>> getAdjacentResult(RecordSet rs, AdjacentType adjacentType,  List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        if (Objects.isNull(rs) || rs.size() != 1) {
            logger.error("getAdjacentResult参数rs异常，期望单一记录， ids:{}",rs.getIds());
            return new ArrayList<>();
        }
        try {
            String aggMode = rs.getStr("agg_mode");
            String dbName = rs.getStr("db_name");
            String tableName = rs.getStr("table_name");
            String sql = getAdjacentSql(aggMode, tableName, "value", entityIds, customPropertyIds, startTime, endTime);
            List<Map<String, Object>> mapList = query(rs, dbName, sql);

            Map<String, Double> preCustomPropertyIdValue = new HashMap<>();

            // 前面补齐1个月的数据
            Long beforeOneMonth = startTime - 30 * 24 * 3600 * 1000L;
            // The seed window is 30 days, 30 * 24 * 3600 * 1000 = 2592000000 ms, which exceeds the
            // int range, so the L on 1000 keeps the product long. Pairs with no point in that
            // window start with no predecessor.
            List<Map<String, Object>> lastData = last(rs, entityIds, customPropertyIds, beforeOneMonth, startTime);
            if (lastData != null) {
                for (Map<String, Object> dataItem : lastData) {
                    // 防止null值导致解析异常
                    if (dataItem.get("value") == null) {
                        continue;
                    }
                    // Key is entityId_propertyId, the same form used for every row below.
                    String finalCustomPropertyId = dataItem.get("entity_id") + "_" + dataItem.get("custom_property_id");
                    Double value = Double.parseDouble(dataItem.get("value").toString());
                    preCustomPropertyIdValue.put(finalCustomPropertyId, value);
                }
            }
            if ("struct".equals(aggMode)) {
                List<Map<String, Object>> resultMapList = new ArrayList<>();
                for (Map<String, Object> map : mapList) {
                    String entityId = (String)map.get("entity_id");
                    // A struct row has one time shared by all its property columns.
                    Long timeByData = DateUtil.utcStrToMillis(map.get("time").toString());
                    for (Map.Entry<String, Object> mapEntry : map.entrySet()) {
                        String key = mapEntry.getKey();
                        if ("time".equals(key) || "entity_id".equals(key)) {
                            continue;
                        }
                        if (mapEntry.getValue() == null || StringUtils.isBlank(mapEntry.getValue().toString())) {
                            continue;
                        }
                        Double currentValue = Double.parseDouble(mapEntry.getValue().toString());
                        String customPropertyId = entityId + "_" + key;
                        // The predecessor is read before the current value is stored, so points
                        // must come in time order per pair; InfluxQL returns them ascending by
                        // time by default.
                        Double value = AdjacentUtils.getAdjacent(adjacentType, preCustomPropertyIdValue.get(customPropertyId), currentValue);
                        preCustomPropertyIdValue.put(customPropertyId, currentValue);
                        Map<String, Object> resultMap = new HashMap<>();
                        resultMap.put("time", timeByData);
                        resultMap.put("entity_id", entityId);
                        resultMap.put("custom_property_id", key);
                        resultMap.put("value", value);
                        resultMapList.add(resultMap);
                    }
                }
                return resultMapList;
            } else {
                List<Map<String, Object>> resultMapList = new ArrayList<>();
                for (Map<String, Object> mapItem : mapList) {
                    if (mapItem.get("value") == null || StringUtils.isBlank(mapItem.get("value").toString())) {
                        continue;
                    }
                    String custom_property_id = mapItem.get("entity_id") + "_" + mapItem.get("custom_property_id");
                    Double currentValue = Double.parseDouble(mapItem.get("value").toString());
                    // 数据收到乱序的影响
                    Double value = AdjacentUtils.getAdjacent(adjacentType, preCustomPropertyIdValue.get(custom_property_id), currentValue);
                    preCustomPropertyIdValue.put(custom_property_id, currentValue);

                    mapItem.put("value", value);
                    // Sequence rows keep their map: value becomes the adjacent result and time
                    // turns from UTC text into epoch milliseconds.
                    mapItem.put("time", DateUtil.utcStrToMillis(mapItem.get("time").toString()));
                    resultMapList.add(mapItem);
                }
                return resultMapList;
            }
        } catch (Exception e) {
            logger.error("influxdb_store查询相邻值数据聚合异常, id:{},method:{},entityIds:{},customPropertyIds:{}, startTime:{}, endTime:{}",
                    rs.getIds(), adjacentType.getFunctionName(), entityIds, customPropertyIds, startTime, endTime, e);
        }
        return new ArrayList<>();
    }

    /**
     * No paging: every point in the range.
     */
    private String getAdjacentSql(String aggMode, String tableName, String field, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        return getAdjacentSql(aggMode, tableName, field, entityIds, customPropertyIds, startTime, endTime, null, null);
    }


    /**
     * Selects raw points in [startTime, endTime), optionally paged. Sequence reads the value
     * column with the entity and property tags; struct reads entity_id and each property column
     * quoted.
     */
    private String getAdjacentSql(String aggMode, String tableName, String field, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime, Integer limit, Integer offset) {
        if (Objects.isNull(entityIds) || entityIds.isEmpty()) {
            logger.warn("getAggregationSql实体ID列表不能为空");
            return null;
        }
        if (Objects.isNull(customPropertyIds) || customPropertyIds.isEmpty()) {
            logger.warn("getAggregationSql属性ID列表不能为空");
            return null;
        }
        entityIds = entityIds.stream().map(bean -> "^" + escapeRegex(bean) + "$").collect(Collectors.toList());
        String entityIdsStr = String.join("|", entityIds);
        // limit 50 without offset gives limit 50 offset 0; a null limit adds nothing.
        String limitStr = "";
        if (limit != null) {
            if (offset == null) {
                offset = 0;
            }
            limitStr = String.format(" limit %s offset %s", limit, offset);
        }

        String sql = null;
        if ("sequence".equals(aggMode)) {
            customPropertyIds = customPropertyIds.stream().map(bean -> "^" + escapeRegex(bean) + "$").collect(Collectors.toList());
            String customPropertyIdsStr = String.join("|", customPropertyIds);
            // Without GROUP BY, the rows of all matching series come back as one series, which
            // queryResult reads whole.
            sql = String.format("select entity_id, custom_property_id, %s as value from %s where entity_id =~/%s/ and custom_property_id =~/%s/ and time >= %sms  and time < %sms  %s",
                    field, tableName, entityIdsStr, customPropertyIdsStr, startTime, endTime, limitStr);
        } else if ("struct".equals(aggMode)) {
            // For properties p1 and p2 this gives select entity_id,"p1","p2" from t where
            // entity_id =~/^e1$/ and time >= 0ms and time < 1000ms.
            String customPropertyIdsStr = customPropertyIds.stream().map(InfluxDBAggStore::quoteIdentifier).collect(Collectors.joining(","));
            sql = String.format("select entity_id,%s from %s where entity_id =~/%s/ and time >= %sms  and time < %sms %s",
                    customPropertyIdsStr, tableName, entityIdsStr,  startTime, endTime, limitStr);
        }
        return sql;
    }
}
