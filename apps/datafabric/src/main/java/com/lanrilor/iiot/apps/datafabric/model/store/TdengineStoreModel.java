/*
 * Exposes TDengine table management and data access as a platform data model. It builds SQL and
 * DDL text and passes it, with the default database name, to the model registered as iiot_tdengine
 * through RecordSet.call. Each public operation first looks up that model and the database name,
 * and gives up with a failure value when the name is empty. Column and tag types come from
 * getColumnType. WHERE clauses come from getWhereSql, which renders each filter condition and
 * hands the prefix-ordered list to parsePolishToSQL to combine with AND and OR. Most failures are
 * logged and reported as false, null or -1 rather than thrown.
 */
package com.lanrilor.iiot.apps.datafabric.model.store;

import com.lanrilor.iiot.apps.datafabric.common.DateUtil;
import com.lanrilor.iiot.apps.datafabric.common.HexStringUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Most methods return a marker value instead of throwing. Boolean operations give false, counts
 * give null when no database name is set and -1 when the query fails, and searchData gives null,
 * so callers must tell these apart from real results. Exceptions from getWhereSql, from existence
 * checks placed before a try block, and from searchDataBySql still reach the caller.
 */
@Model(name = "iiot_data_fabric_tdengine_store", displayName = "tdengine的数据模型", displayFormat = "{name}", isAutoLog = Bool.True, type = Model.ModelType.Data)
public class TdengineStoreModel extends BaseModel<TdengineStoreModel> {

    private static final Logger logger = LoggerFactory.getLogger(TdengineStoreModel.class);

    /**
     * Key under which the TDengine access model is looked up in rs.getMeta(); every statement in
     * this class runs by calling named methods on that model.
     */
    private final String TD_MODEL = "iiot_tdengine";

    /**
     * 获取系统默认数据库
     *
     * @param rs
     * @return
     */
    private String getSystemDefaultDbName(RecordSet rs) {
        RecordSet tdModel = rs.getMeta().get(TD_MODEL);
        // The name is the model's getDatabase result turned into a String; every public method
        // checks it with StringUtils.isEmpty and stops when it is empty.
        Object systemDefaultDbName = tdModel.call("getDatabase");
        return systemDefaultDbName.toString();
    }

    /**
     * ping测试
     *
     * @param rs
     * @return
     */
    public Boolean ping(RecordSet rs) {
        RecordSet tdModel = rs.getMeta().get(TD_MODEL);
        // Returns the Boolean from the ping call as is, with no exception handling, so a failing
        // call reaches the caller.
        return (Boolean) tdModel.call("ping");
    }

    /**
     * 获取数据类型为对应的物理存储类型
     *
     * @param type
     * @return
     */
    private String getColumnType(String type, Integer length) {
        // Maps a logical type name to a TDengine column type, using length only for String and
        // JSON, so ("String", 50) gives BINARY(50). An unrecognized name logs an error and returns
        // null, and every caller treats null as a reason to stop before sending any DDL. type must
        // be non-null, since a switch on a null String throws NullPointerException.
        String columnType = null;
        switch (type) {
            case "Integer": {
                columnType = "INT";
                break;
            }
            case "Long": {
                columnType = "BIGINT";
                break;
            }
            case "Float": {
                columnType = "FLOAT";
                break;
            }
            case "Double": {
                columnType = "DOUBLE";
                break;
            }
            // DateTime and Date share TIMESTAMP, and String and JSON share BINARY, so two logical
            // types map to one physical type.
            case "DateTime":
            case "Date": {
                columnType = "TIMESTAMP";
                break;
            }
            case "String":
            case "JSON": {
                columnType = String.format("BINARY(%s)", length);
                break;
            }
            case "Text": {
                columnType = "BLOB";
                break;
            }
            case "Decimal": {
                // Decimal is fixed at precision 38 and scale 18; searchData casts columns listed
                // under Decimal to varchar(60) when reading them back.
                columnType = "DECIMAL(38, 18)";
                break;
            }
            case "Boolean": {
                columnType = "BOOL";
                break;
            }
            default: {
                logger.error("未支持的类型：{}", type);
                return null;
            }
        }
        return columnType;
    }

    /**
     * 获取数据类型为对应的物理存储类型
     * 特殊处理String和JSON类型，它们的类型形如：String,50
     *
     * @param type
     * @return
     */
    private String getColumnType(String type) {
        String columnType = null;
        // Accepts a combined text such as "String,50" or "JSON,100": the part before the comma is
        // the type and the part after is the length, so "JSON,100" gives BINARY(100). Any type
        // containing String or JSON must split into exactly two parts, otherwise it logs and
        // returns null. Other types pass through with a null length.
        if (type.contains("String") || type.contains("JSON")) {
            String[] split = type.split(",");
            if (split.length != 2) {
                logger.error("iiot_data_fabric_tdengine_store-> getColumnType String或JSON类型不正确请检查：" + type);
                return columnType;
            }
            type = split[0];
            // A non-numeric length such as "String,abc" makes Integer.parseInt throw
            // NumberFormatException, which is not caught here.
            int length = Integer.parseInt(split[1]);
            columnType = getColumnType(type, length);
        } else {
            columnType = getColumnType(type, null);
        }
        return columnType;
    }

    /**
     * TDengine建表
     * 注意数据类型长度问题，值超过长度之后如何处理？
     *
     * @param rs
     * @param tableName   表名
     * @param tableFields 字段列表
     * @param tableTags   分类列表
     * @return
     */
    @MethodService(description = "新建超表")
    public Boolean createTable(RecordSet rs, String tableName, Map<String, Map<String, Object>> tableFields, Map<String, Map<String, Object>> tableTags) {
        // Builds a super-table definition shaped like (`time` TIMESTAMP,`a` INT) TAGS (`site`
        // BINARY(20)). Nothing is sent to TDengine until every field and tag type has been mapped,
        // so a single bad type aborts the whole call with false.
        RecordSet tdModel = rs.getMeta().get(TD_MODEL);
        String systemDefaultDbName = getSystemDefaultDbName(rs);
        if (StringUtils.isEmpty(systemDefaultDbName)) {
            logger.warn("iiot_data_fabric_tdengine_store-> createTable 系统默认TDengine数据库不存在，请检查");
            return false;
        }
        // 字段sql
        List<String> fieldStrs = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> columnEntry : tableFields.entrySet()) {
            String key = columnEntry.getKey();
            Map valueMap = columnEntry.getValue();
            // Each value map must hold a type string. length is read only when present and must be
            // an Integer, otherwise the cast throws ClassCastException outside the try block.
            String type = (String) valueMap.get("type");
            Integer length = null;
            if (valueMap.containsKey("length")) {
                length = (Integer) valueMap.get("length");
            }
            String columnType = getColumnType(type, length);
            if (columnType == null) {
                logger.error("iiot_data_fabric_tdengine_store-> createTable 创建表失败，Fields type类型不正确请检查：" + type);
                return false;
            }
            // Names are wrapped in backticks exactly as given; unlike query identifiers, they are
            // not passed through escapeIdentifier.
            fieldStrs.add(String.format("`%s` %s", key, columnType));
        }
        // time is inserted at index 0 after the loop so it is always the first column, the
        // timestamp column TDengine requires first. Other columns follow the iteration order of
        // tableFields.
        fieldStrs.add(0, "`time` TIMESTAMP");
        String schema = String.format("(%s)", String.join(",", fieldStrs));
        // 分类字段sql
        String tagSchema = "";
        // With no tags the tag part stays empty and the schema ends in a trailing space. A tag map
        // such as {site: {type: String, length: 20}} becomes TAGS (`site` BINARY(20)).
        if (MapUtils.isNotEmpty(tableTags)) {
            tagSchema = "TAGS (%s)";
            List<String> tagStrs = new ArrayList<>();
            // Tags use the same value-map layout and type mapping as fields.
            for (Map.Entry<String, Map<String, Object>> tagEntry : tableTags.entrySet()) {
                String key = tagEntry.getKey();
                Map valueMap = tagEntry.getValue();
                String type = (String) valueMap.get("type");
                Integer length = null;
                if (valueMap.containsKey("length")) {
                    length = (Integer) valueMap.get("length");
                }
                String columnType = getColumnType(type, length);
                if (columnType == null) {
                    logger.error("iiot_data_fabric_tdengine_store-> createTable 创建表失败，Tags type类型不正确请检查：" + type);
                    return false;
                }
                tagStrs.add(String.format("`%s` %s", key, columnType));
            }
            tagSchema = String.format(tagSchema, String.join(",", tagStrs));
        }
        String createSchema = String.format("%s %s", schema, tagSchema);
        try {
            // 创建数据表
            tdModel.call("createTable", systemDefaultDbName, tableName, createSchema);
            // Success is decided by checking existence after createTable, not by createTable's own
            // return value.
            Boolean result = (Boolean) tdModel.call("existsTable", systemDefaultDbName, tableName);
            if(result && MapUtils.isNotEmpty(tableTags)) {
                // An index is requested for every tag; a failed index is only logged and does not
                // change the returned result.
                for(String tag : tableTags.keySet()) {
                    // 创建索引
                    Boolean indexResult = (Boolean)tdModel.call("createIndex", systemDefaultDbName, tableName, tag);
                    if(!indexResult) {
                        logger.error("iiot_data_fabric_tdengine_store-> createTable 创建索引[{}]失败", tag);
                    }
                }
            }
            return result;
        } catch (Exception e) {
            logger.error("iiot_data_fabric_tdengine_store-> createTable 创建超级表失败", e);
            return false;
        }
    }

    /**
     * TDengine创建普通建表
     * 注意数据类型长度问题，值超过长度之后如何处理？
     *
     * @param rs
     * @param tableName   表名
     * @param tableFields 字段列表
     * @return
     */
    @MethodService(description = "新建普通表")
    public Boolean createNormalTable(RecordSet rs, String tableName, Map<String, Map<String, Object>> tableFields) {
        // Builds columns exactly as createTable does but with no tag clause.
        RecordSet tdModel = rs.getMeta().get(TD_MODEL);
        String systemDefaultDbName = getSystemDefaultDbName(rs);
        if (StringUtils.isEmpty(systemDefaultDbName)) {
            logger.warn("iiot_data_fabric_tdengine_store-> createNormalTable 系统默认TDengine数据库不存在，请检查");
            return false;
        }
        // 字段sql
        List<String> fieldStrs = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> columnEntry : tableFields.entrySet()) {
            String key = columnEntry.getKey();
            Map valueMap = columnEntry.getValue();
            String type = (String) valueMap.get("type");
            Integer length = null;
            if (valueMap.containsKey("length")) {
                length = (Integer) valueMap.get("length");
            }
            String columnType = getColumnType(type, length);
            if (columnType == null) {
                logger.error("iiot_data_fabric_tdengine_store-> createTable 创建表失败，Fields type类型不正确请检查：" + type);
                return false;
            }
            fieldStrs.add(String.format("`%s` %s", key, columnType));
        }
        fieldStrs.add(0, "`time` TIMESTAMP");
        String schema = String.format("(%s)", String.join(",", fieldStrs));
        // Formatting with %s leaves the schema text unchanged.
        String createSchema = String.format("%s", schema);
        try {
            // 创建数据表
            tdModel.call("createNormalTable", systemDefaultDbName, tableName, createSchema);
            // The result comes from existsNormalTable after the create call, so a table that
            // already existed also yields true.
            return (Boolean) tdModel.call("existsNormalTable", systemDefaultDbName, tableName);
        } catch (Exception e) {
            logger.error("iiot_data_fabric_tdengine_store-> createNormalTable 创建普通数据表失败", e);
            return false;
        }
    }

    /**
     * 删除超级表
     *
     * @param rs
     * @param tableName
     * @return
     */
    @MethodService(description = "删除超表")
    public Boolean dropTable(RecordSet rs, String tableName) {
        // The super table is dropped only when existsTable reports it; the result is whatever
        // dropSTable returns.
        RecordSet tdModel = rs.getMeta().get(TD_MODEL);
        String systemDefaultDbName = getSystemDefaultDbName(rs);
        if (StringUtils.isEmpty(systemDefaultDbName)) {
            logger.warn("iiot_data_fabric_tdengine_store-> dropTable 系统默认TDengine数据库不存在，请检查");
            return false;
        }
        // 判断表是否存在，只有存在时才删除
        Boolean existsTable = (Boolean) tdModel.call("existsTable", systemDefaultDbName, tableName);
        // A missing super table returns false just like a failed drop. The existence check sits
        // before the try block, so an exception from it propagates to the caller.
        if (!existsTable) {
            logger.warn("iiot_data_fabric_tdengine_store-> dropTable 超表[{}]不存在", tableName);
            return false;
        }
        try {
            // 删除数据表
            return (Boolean) tdModel.call("dropSTable", systemDefaultDbName, tableName);
        } catch (Exception e) {
            logger.error("iiot_data_fabric_tdengine_store-> dropTable 删除超级表[{}]失败", tableName, e);
            return false;
        }
    }

    /**
     * 删除子表
     *
     * @param rs
     * @param tableName
     * @return
     */
    @MethodService(description = "删除子表")
    public Boolean dropSubTable(RecordSet rs, String tableName) {
        // Checks with existsSubTable and drops with dropSubTable. A missing sub-table returns
        // false, and the check runs outside the try block as in dropTable.
        RecordSet tdModel = rs.getMeta().get(TD_MODEL);
        String systemDefaultDbName = getSystemDefaultDbName(rs);
        if (StringUtils.isEmpty(systemDefaultDbName)) {
            logger.warn("iiot_data_fabric_tdengine_store-> dropSubTable 系统默认TDengine数据库不存在，请检查");
            return false;
        }
        // 判断子表是否存在，只有存在时才删除
        Boolean existsTable = (Boolean) tdModel.call("existsSubTable", systemDefaultDbName, tableName);
        if (!existsTable) {
            logger.warn("iiot_data_fabric_tdengine_store-> dropSubTable 表[{}]不存在", tableName);
            return false;
        }
        try {
            // 删除子表
            return (Boolean) tdModel.call("dropSubTable", systemDefaultDbName, tableName);
        } catch (Exception e) {
            logger.error("iiot_data_fabric_tdengine_store-> dropSubTable 删除子表[{}]失败", tableName, e);
            return false;
        }
    }

    /**
     * 判断超级表是否存在
     *
     * @param rs
     * @param tableName
     * @return
     */
    @MethodService(description = "存在超表")
    public Boolean existsTable(RecordSet rs, String tableName) {
        RecordSet tdModel = rs.getMeta().get(TD_MODEL);
        String systemDefaultDbName = getSystemDefaultDbName(rs);
        if (StringUtils.isEmpty(systemDefaultDbName)) {
            logger.warn("iiot_data_fabric_tdengine_store-> existsTable 系统默认TDengine数据库不存在，请检查");
            return false;
        }
        // false covers an absent table, a missing database name and a failed check alike, because
        // the exception is logged and swallowed.
        try {
            // 查询超级表是否存在
            return (Boolean) tdModel.call("existsTable", systemDefaultDbName, tableName);
        } catch (Exception e) {
            logger.error("iiot_data_fabric_tdengine_store-> existsTable 查询超级表是否存在[{}]失败", tableName, e);
            return false;
        }
    }

    /**
     * 判断普通表是否存在
     *
     * @param rs
     * @param tableName
     * @return
     */
    @MethodService(description = "存在普通表")
    public Boolean existsNormalTable(RecordSet rs, String tableName) {
        RecordSet tdModel = rs.getMeta().get(TD_MODEL);
        String systemDefaultDbName = getSystemDefaultDbName(rs);
        if (StringUtils.isEmpty(systemDefaultDbName)) {
            logger.warn("iiot_data_fabric_tdengine_store-> existsNormalTable 系统默认TDengine数据库不存在，请检查");
            return false;
        }
        // Same handling as existsTable but asks existsNormalTable.
        try {
            // 查询普通表是否存在
            return (Boolean) tdModel.call("existsNormalTable", systemDefaultDbName, tableName);
        } catch (Exception e) {
            logger.error("iiot_data_fabric_tdengine_store-> existsNormalTable 判断普通表是否存在[{}]失败", tableName, e);
            return false;
        }
    }

    /**
     * 更新表结构
     * 新增列，也就是需要同步修改表结构
     *
     * @param rs
     * @param tableName
     * @param columns   字段，键为列名，值中包含type及可选的length
     * @return
     */
    @MethodService(description = "新增列")
    public Boolean addColumns(RecordSet rs, String tableName, Map<String, Map<String, Object>> columns) {
        // Works in two passes. The first maps every requested type and asks existsColumn about
        // each name; the second sends one ALTER fragment per new column. A bad type returns false
        // before any ALTER runs, though existsColumn may already have been called for earlier
        // entries.
        RecordSet tdModel = rs.getMeta().get(TD_MODEL);
        String systemDefaultDbName = getSystemDefaultDbName(rs);
        if (StringUtils.isEmpty(systemDefaultDbName)) {
            logger.warn("iiot_data_fabric_tdengine_store-> addColumns系统默认TDengine数据库不存在，请检查");
            return false;
        }
        // 过滤表中已存在的列
        Map<String, String> needAddColumns = new HashMap<>();
        for (Map.Entry<String, Map<String, Object>> entry : columns.entrySet()) {
            String columnName = entry.getKey();
            Map valueMap = entry.getValue();
            String type = (String) valueMap.get("type");
            Integer length = null;
            if (valueMap.containsKey("length")) {
                length = (Integer) valueMap.get("length");
            }
            // Type mapping comes before the existence check, so an unsupported type fails the call
            // even for a column that already exists.
            String columnType = getColumnType(type, length);
            if (columnType == null) {
                logger.error("iiot_data_fabric_tdengine_store-> addColumns失败，Tags type类型不正确请检查：" + type);
                return false;
            }
            // 判断表中列是否存在
            Boolean existsColumn = (Boolean) tdModel.call("existsColumn", systemDefaultDbName, tableName, columnName);
            // Existing columns are skipped with an info log, so repeating the call with the same
            // map sends no ALTER for them.
            if (!existsColumn) {
                needAddColumns.put(columnName, columnType);
            } else {
                logger.info("addColumns 表[{}]已存在列：{}", tableName, columnName);
            }
        }
        // Returns false when every column already exists, so false here means nothing changed
        // rather than an error.
        if (needAddColumns.isEmpty()) {
            logger.info("addColumns没有需要新增的列");
            return false;
        }
        List<String> sqlList = new ArrayList<>();
        // needAddColumns is a HashMap, so the ALTER statements do not follow the input order.
        for (Map.Entry<String, String> entry : needAddColumns.entrySet()) {
            String key = entry.getKey();
            String type = entry.getValue();
            // ALTER TABLE tb1 ADD COLUMN column1 BINARY(16)
            String tempSql = String.format("ADD COLUMN `%s` %s;", key, type);
            sqlList.add(tempSql);
        }
        try {
            // Each fragment, for example ADD COLUMN `speed` DOUBLE;, is its own alterTableOrStable
            // call. If one throws, the earlier ones stay applied and the method returns false.
            for (String sql : sqlList) {
                tdModel.call("alterTableOrStable", systemDefaultDbName, tableName, sql);
                logger.info("iiot_data_fabric_tdengine_store-> addColumns sql:" + sql);
            }
            return true;
        } catch (Exception e) {
            logger.error("iiot_data_fabric_tdengine_store-> createTable新增列失败", e);
            return false;
        }
    }

    /**
     * 更新表结构
     * 新增标签，也就是需要同步修改表结构
     *
     * @param rs
     * @param tableName
     * @param tags      标签，键为标签名，值中包含type及可选的length
     * @return
     */
    @MethodService(description = "新增标签")
    public Boolean addTags(RecordSet rs, String tableName, Map<String, Map<String, Object>> tags) {
        // Same two-pass flow as addColumns, but with ADD TAG fragments; tag presence is also
        // checked through existsColumn.
        RecordSet tdModel = rs.getMeta().get(TD_MODEL);
        String systemDefaultDbName = getSystemDefaultDbName(rs);
        if (StringUtils.isEmpty(systemDefaultDbName)) {
            logger.warn("iiot_data_fabric_tdengine_store-> addTags系统默认TDengine数据库不存在，请检查");
            return false;
        }
        // 过滤表中已存在的TAG
        Map<String, String> needAddTags = new HashMap<>();
        for (Map.Entry<String, Map<String, Object>> entry : tags.entrySet()) {
            String tagName = entry.getKey();
            Map valueMap = entry.getValue();
            String type = (String) valueMap.get("type");
            Integer length = null;
            if (valueMap.containsKey("length")) {
                length = (Integer) valueMap.get("length");
            }
            // As in addColumns, the type is mapped before the existence check, so a bad type fails
            // even for an existing tag.
            String tagType = getColumnType(type, length);
            if (tagType == null) {
                logger.error("iiot_data_fabric_tdengine_store-> addTags失败，Tags type类型不正确请检查：" + type);
                return false;
            }
            // 判断表中列是否存在
            Boolean existsTag = (Boolean) tdModel.call("existsColumn", systemDefaultDbName, tableName, tagName);
            if (!existsTag) {
                needAddTags.put(tagName, tagType);
            } else {
                logger.info("addTags 表[{}]已存在TAG：{}", tableName, tagName);
            }
        }
        // An empty needAddTags returns false even though no error occurred.
        if (needAddTags.isEmpty()) {
            logger.info("addTags没有需要新增的TAG");
            return false;
        }
        List<String> sqlList = new ArrayList<>();
        for (Map.Entry<String, String> entry : needAddTags.entrySet()) {
            String key = entry.getKey();
            String type = entry.getValue();
            // ALTER TABLE tb1 ADD TAG tag1 BINARY(16)
            String tempSql = String.format("ADD TAG `%s` %s;", key, type);
            sqlList.add(tempSql);
        }
        try {
            // Tags are added one call at a time in HashMap order; a failure part-way leaves
            // earlier tags added and returns false.
            for (String sql : sqlList) {
                tdModel.call("alterTableOrStable", systemDefaultDbName, tableName, sql);
                logger.info("iiot_data_fabric_tdengine_store-> addTags sql:" + sql);
            }
            return true;
        } catch (Exception e) {
            logger.error("iiot_data_fabric_tdengine_store-> addTags新增TAG失败", e);
            return false;
        }
    }

    /**
     * 修改列字段宽度
     *
     * @param rs
     * @param tableName  表名
     * @param columnName 字段名称
     * @param length     修改后的长度
     * @return
     */
    @MethodService(description = "修改列宽")
    public Boolean modifyColumnLength(RecordSet rs, String tableName, String columnName, Integer length) {
        RecordSet tdModel = rs.getMeta().get(TD_MODEL);
        String systemDefaultDbName = getSystemDefaultDbName(rs);
        if (StringUtils.isEmpty(systemDefaultDbName)) {
            logger.warn("iiot_data_fabric_tdengine_store-> modifyColumnLength 系统默认TDengine数据库不存在，请检查");
            return false;
        }
        // 判断数据列是否存在，只有存在时才修改
        Boolean existsColumn = (Boolean) tdModel.call("existsColumn", systemDefaultDbName, tableName, columnName);
        // Only an existing column is modified. The check runs before the try block, so its
        // exceptions propagate.
        if (!existsColumn) {
            logger.warn("iiot_data_fabric_tdengine_store-> modifyColumnLength 表[{}]不存在列：{}", tableName, columnName);
            return false;
        }
        // 新建字段类型为String
        String columnType = getColumnType("String", length);
        // ALTER TABLE tb1 MODIFY COLUMN col1 BINARY(200)
        String sql = String.format("MODIFY COLUMN `%s` %s;", columnName, columnType);
        // The new type is always built as String, so length 200 gives MODIFY COLUMN `col1`
        // BINARY(200); whatever the column's current type.
        try {
            tdModel.call("alterTableOrStable", systemDefaultDbName, tableName, sql);
            logger.info("iiot_data_fabric_tdengine_store-> modifyColumnLength sql:" + sql);
            return true;
        } catch (Exception e) {
            logger.error("iiot_data_fabric_tdengine_store-> modifyColumnLength 失败", e);
            return false;
        }
    }

    /**
     * 删除列
     *
     * @param rs
     * @param tableName 表名
     * @param columns   列名列表
     * @return
     */
    @MethodService(description = "删除列")
    public Boolean dropColumns(RecordSet rs, String tableName, List<String> columns) {
        RecordSet tdModel = rs.getMeta().get(TD_MODEL);
        String systemDefaultDbName = getSystemDefaultDbName(rs);
        if (StringUtils.isEmpty(systemDefaultDbName)) {
            logger.warn("iiot_data_fabric_tdengine_store-> dropColumns 系统默认TDengine数据库不存在，请检查");
            return false;
        }
        // 处理需要删除的字段是否存在
        List<String> needDeleteColumn = new ArrayList<>(columns.size());
        // Names the table lacks are logged and skipped instead of failing the call, so [a,
        // missing] drops only a.
        for (String column : columns) {
            Boolean existsColumn = (Boolean) tdModel.call("existsColumn", systemDefaultDbName, tableName, column);
            if (existsColumn) {
                needDeleteColumn.add(column);
            } else {
                logger.warn("iiot_data_fabric_tdengine_store-> dropColumns 表[{}]不存在列：{}", tableName, column);
            }
        }
        // Returns false when none of the names exist, which is also the result of a failed drop.
        if (needDeleteColumn.isEmpty()) {
            logger.info("iiot_data_fabric_tdengine_store-> dropColumns 没有需要删除的列");
            return false;
        }
        List<String> sqlList = new ArrayList<>();
        for (String deleteColumn : needDeleteColumn) {
            // ALTER TABLE tb1 DROP COLUMN col1
            String tempSql = String.format("DROP COLUMN `%s`;", deleteColumn);
            sqlList.add(tempSql);
        }
        try {
            // Columns are dropped in input order, one ALTER each; a failure stops the loop with
            // earlier drops already done.
            for (String sql : sqlList) {
                tdModel.call("alterTableOrStable", systemDefaultDbName, tableName, sql);
                logger.info("iiot_data_fabric_tdengine_store-> dropColumns sql:" + sql);
            }
            return true;
        } catch (Exception e) {
            logger.error("iiot_data_fabric_tdengine_store-> dropColumns 失败", e);
            return false;
        }
    }

    /**
     * 删除标签
     *
     * @param rs
     * @param tableName
     * @param tags
     * @return
     */
    @MethodService(description = "删除标签")
    public Boolean dropTags(RecordSet rs, String tableName, List<String> tags) {
        RecordSet tdModel = rs.getMeta().get(TD_MODEL);
        String systemDefaultDbName = getSystemDefaultDbName(rs);
        if (StringUtils.isEmpty(systemDefaultDbName)) {
            logger.warn("iiot_data_fabric_tdengine_store-> dropTags 系统默认TDengine数据库不存在，请检查");
            return false;
        }
        // 处理需要删除的TAG是否存在
        List<String> needDeleteTag = new ArrayList<>(tags.size());
        // Tags are checked through existsColumn like columns, and missing ones are skipped with a
        // warning.
        for (String tag : tags) {
            Boolean existsTag = (Boolean) tdModel.call("existsColumn", systemDefaultDbName, tableName, tag);
            if (existsTag) {
                needDeleteTag.add(tag);
            } else {
                logger.warn("iiot_data_fabric_tdengine_store-> dropTags 表[{}]不存在TAG：{}", tableName, tag);
            }
        }
        // false is returned both when no listed tag exists and when an ALTER call throws.
        if (needDeleteTag.isEmpty()) {
            logger.info("iiot_data_fabric_tdengine_store-> dropTags 没有需要删除的TAG");
            return false;
        }
        List<String> sqlList = new ArrayList<>();
        for (String deleteTag : needDeleteTag) {
            // ALTER TABLE tb9 DROP TAG t1
            String tempSql = String.format("DROP TAG `%s`;", deleteTag);
            sqlList.add(tempSql);
        }
        try {
            // One DROP TAG call per tag in input order; earlier drops remain if a later one fails.
            for (String sql : sqlList) {
                tdModel.call("alterTableOrStable", systemDefaultDbName, tableName, sql);
                logger.info("iiot_data_fabric_tdengine_store-> dropTags sql:" + sql);
            }
            return true;
        } catch (Exception e) {
            logger.error("iiot_data_fabric_tdengine_store-> dropTags 失败", e);
            return false;
        }
    }

    /**
     * 创建数据
     *
     * @param rs
     * @param tableName 表
     * @param valueList 值列表
     * @return
     */
    public Boolean createData(RecordSet rs, String tableName, Map<String, List<Map<String, Object>>> valueList) {
        RecordSet tdModel = rs.getMeta().get(TD_MODEL);
        String systemDefaultDbName = getSystemDefaultDbName(rs);
        if (StringUtils.isEmpty(systemDefaultDbName)) {
            logger.warn("iiot_data_fabric_tdengine_store-> createData 系统默认TDengine数据库不存在，请检查");
            return false;
        }
        try {
            // Only the exact string success counts as a successful insert; any other returned text
            // gives false without being logged.
            String result = (String) tdModel.call("batchInsertBySTable", systemDefaultDbName, tableName, valueList);
            if ("success".equals(result)) {
                // The logged count sums the sizes of all lists in valueList, so lists of 3 and 2
                // rows log 5.
                int totalLength = valueList.values().stream().mapToInt(List::size).sum();
                logger.info("iiot_data_fabric_tdengine_store-> createData success[{}]条", totalLength);
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            logger.error("iiot_data_fabric_tdengine_store-> createData 失败", e);
            return false;
        }
    }

    /**
     * 创建数据并返回结果
     *
     * @param rs
     * @param tableName 表
     * @param valueList 值列表
     * @return
     */
    public String createDataWithResult(RecordSet rs, String tableName, Map<String, List<Map<String, Object>>> valueList) {
        RecordSet tdModel = rs.getMeta().get(TD_MODEL);
        String systemDefaultDbName = getSystemDefaultDbName(rs);
        if (StringUtils.isEmpty(systemDefaultDbName)) {
            logger.warn("iiot_data_fabric_tdengine_store-> createData 系统默认TDengine数据库不存在，请检查");
            return "系统默认TDengine数据库不存在，请检查";
        }
        try {
            // Returns the insert call's string unchanged, leaving callers to compare it with
            // success. A missing database returns a fixed message, and an exception returns its
            // getMessage, which can be null.
            String result = (String) tdModel.call("batchInsertBySTableWithDiscard", systemDefaultDbName, tableName, valueList);
            if ("success".equals(result)) {
                int totalLength = valueList.values().stream().mapToInt(List::size).sum();
                logger.info("iiot_data_fabric_tdengine_store-> createData success[{}]条", totalLength);
            }
            return result;
        } catch (Exception e) {
            logger.error("iiot_data_fabric_tdengine_store-> createData 失败", e);
            return e.getMessage();
        }
    }

    /**
     * 创建数据并返回结果
     *
     * @param rs
     * @param tableName 表
     * @param valueList 值列表
     * @return
     */
    public String createDataAndReturn(RecordSet rs, String tableName, Map<String, List<Map<String, Object>>> valueList) {
        RecordSet tdModel = rs.getMeta().get(TD_MODEL);
        String systemDefaultDbName = getSystemDefaultDbName(rs);
        if (StringUtils.isEmpty(systemDefaultDbName)) {
            logger.warn("iiot_data_fabric_tdengine_store-> createDataAndReturn 系统默认TDengine数据库不存在，请检查");
            return "default TDengine not found";
        }
        try {
            // Same as createDataWithResult except for the returned text: a missing database gives
            // default TDengine not found, and an exception gives e.toString(), which includes the
            // exception class name.
            String result = (String) tdModel.call("batchInsertBySTableWithDiscard", systemDefaultDbName, tableName, valueList);
            if ("success".equals(result)) {
                int totalLength = valueList.values().stream().mapToInt(List::size).sum();
                logger.info("iiot_data_fabric_tdengine_store-> createDataAndReturn success[{}]条", totalLength);
            }
            return result;
        } catch (Exception e) {
            logger.error("iiot_data_fabric_tdengine_store-> createDataAndReturn 失败", e);
            return e.toString();
        }
    }

    /**
     * 获取TDengine数据留存策略保留时间
     *
     * @param rs
     * @return 数据保存天数
     */
    public int getRetentionPolicyDayForDatabase(RecordSet rs) {
        RecordSet tdModel = rs.getMeta().get(TD_MODEL);
        String systemDefaultDbName = getSystemDefaultDbName(rs);
        if (StringUtils.isEmpty(systemDefaultDbName)) {
            logger.warn("iiot_data_fabric_tdengine_store-> getRetentionPolicyDayForDatabase 系统默认TDengine数据库不存在，请检查");
            return -1;
        }
        try {
            // The second argument is passed as null and the Integer result is unboxed on return;
            // -1 stands for both a missing database name and a failed call.
            Integer result = (Integer) tdModel.call("getRetentionPolicyDayForDatabase", systemDefaultDbName, null);
            logger.info("iiot_data_fabric_tdengine_store-> getRetentionPolicyDayForDatabase 库[{}]返回值[{}]", systemDefaultDbName, result);
            return result;
        } catch (Exception e) {
            logger.error("iiot_data_fabric_tdengine_store-> getRetentionPolicyDayForDatabase 失败", e);
            return -1;
        }
    }

    /**
     * 创建数据 原始表
     *
     * @param rs
     * @param tableName 表
     * @param valueList 值列表
     * @return
     */
    public Boolean createDataToNormalTable(RecordSet rs, String tableName, List<Map<String, Object>> valueList) {
        RecordSet tdModel = rs.getMeta().get(TD_MODEL);
        String systemDefaultDbName = getSystemDefaultDbName(rs);
        if (StringUtils.isEmpty(systemDefaultDbName)) {
            logger.warn("iiot_data_fabric_tdengine_store-> createDataToNormalTable 系统默认TDengine数据库不存在，请检查");
            return false;
        }
        try {
            // The call's return value is ignored, so true means only that no exception was thrown;
            // the log line prints the row list itself, not a count.
            tdModel.call("batchInsertToNormalTable", systemDefaultDbName, tableName, valueList);
            logger.info("iiot_data_fabric_tdengine_store-> createDataToNormalTable success[{}]条", valueList);
            return true;
        } catch (Exception e) {
            logger.error("iiot_data_fabric_tdengine_store-> createDataToNormalTable 失败", e);
            return false;
        }
    }

    /**
     * 查询数据
     *
     * @param rs
     * @param tableName
     * @param filter
     * @param properties
     * @param limit
     * @param offset
     * @param order
     */
    public List<Map<String, Object>> searchData(RecordSet rs, String tableName, Filter filter, List<String> properties, Integer limit, Integer offset, String order, Map<String, List<String>> type2PropertyList) {
        RecordSet tdModel = rs.getMeta().get(TD_MODEL);
        String systemDefaultDbName = getSystemDefaultDbName(rs);
        // type2PropertyList must be non-null because it is read before any other check. Its
        // Decimal list adds casts to the SELECT, and its Text list drives hex decoding of the
        // results.
        List<String> decimalFieldList = type2PropertyList.get("Decimal");
        List<String> textFieldList = type2PropertyList.get("Text");
        // 检查系统默认Td数据库是否存在
        if (StringUtils.isEmpty(systemDefaultDbName)) {
            logger.warn("iiot_data_fabric_tdengine_store-> searchData 系统默认TDengine数据库不存在，请检查");
            return null;
        }
        // getWhereSql runs before the try block, so an unsupported operator's AppException reaches
        // the caller instead of producing null.
        String whereSql = getWhereSql(filter);
        // limit and offset are inserted with %s, so they appear in the SQL as their toString text.
        String limitStr = String.format(" LIMIT %s OFFSET %s", limit, offset);
        String selectProperty = "*";
        // With Decimal fields the select list becomes, for example, *,cast(amt as varchar(60)) as
        // amt, so each decimal value also comes back as text.
        if (CollectionUtils.isNotEmpty(decimalFieldList)) {
            selectProperty = getSelectPropertyByDecimalList(decimalFieldList);
        }
        String selectSql;
        // order is copied into the statement after order by unchanged. The table name has
        // backticks removed and is then wrapped in backticks, while the database name is used as
        // is.
        if (StringUtils.isBlank(order)) {
            selectSql = String.format("SELECT %s FROM %s.`%s` %s %s", selectProperty, systemDefaultDbName, escapeIdentifier(tableName), whereSql, limitStr);
        } else {
            selectSql = String.format("SELECT %s FROM %s.`%s` %s order by %s %s", selectProperty, systemDefaultDbName, escapeIdentifier(tableName), whereSql, order, limitStr);
        }
        try {
            List<Map<String, Object>> result = (List<Map<String, Object>>) tdModel.call("query", selectSql);
            // 过滤数据
            if (CollectionUtils.isNotEmpty(result)) {
                for (Map<String, Object> map : result) {
                    // Keys are copied into a new set so entries can be removed from the map while
                    // iterating without ConcurrentModificationException.
                    Set<String> keys = new HashSet<>(map.keySet());
                    for (String propertyKey : keys) {
                        // Columns are pruned in Java after the query. When properties is non-empty
                        // and lacks *, every unlisted key is removed, but time is always kept, so
                        // for properties [a] a row {time, a, b} becomes {time, a}.
                        if (CollectionUtils.isNotEmpty(properties) && !properties.contains("*") && !properties.contains(propertyKey) && !"time".equals(propertyKey)) {
                            map.remove(propertyKey);
                        }
                    }
                    if (CollectionUtils.isNotEmpty(textFieldList)) {
                        // Text类型字段的值为十六进制串，需解码为字符串
                        for (String textField : textFieldList) {
                            // Null values are left alone; other values are replaced by
                            // HexStringUtils.hexToString of their toString, and fields already
                            // pruned above stay absent.
                            if (map.get(textField) != null) {
                                map.put(textField, HexStringUtils.hexToString(map.get(textField).toString()));
                            }
                        }
                    }
                }
            }
            // A null or empty query result is returned as is; null is also returned on failure or
            // when no database name is set.
            return result;
        } catch (Exception e) {
            logger.error("iiot_data_fabric_tdengine_store-> searchData 失败", e);
            return null;
        }
    }

    /**
     * 根据自定义SQL查询数据
     *
     * @param rs  RecordSet
     * @param sql SQL字符串
     * @return 查询结果
     */
    @MethodService
    public List<Map<String, Object>> searchDataBySql(RecordSet rs, String sql) {
        // Only a trimmed, upper-cased copy is tested for the leading keyword, so lower-case select
        // is accepted while the original sql is what runs. A null sql throws NullPointerException,
        // and query failures are not caught here.
        String trimmedSql = sql.trim().toUpperCase();
        if (!trimmedSql.startsWith("SELECT")) {
            throw new AppException("searchDataBySql 方法只能执行 SELECT 语句，当前 SQL: " + sql);
        }

        RecordSet tdModel = rs.getMeta().get(TD_MODEL);
        return (List<Map<String, Object>>) tdModel.call("query", sql);
    }

    /**
     * 根据Decimal字段列表构建SQL查询属性字段
     *
     * @param decimalList
     */
    private String getSelectPropertyByDecimalList(List<String> decimalList) {
        // Returns * for a null or empty list; otherwise appends one cast per field, so [a, b]
        // gives *,cast(a as varchar(60)) as a,cast(b as varchar(60)) as b.
        if (CollectionUtils.isEmpty(decimalList)) {
            return "*";
        }
        List<String> castDecimalList = new ArrayList<>();
        for (String decimal : decimalList) {
            castDecimalList.add(String.format("cast(%s as varchar(60)) as %s", decimal, decimal));
        }
        return "*," + String.join(",", castDecimalList);
    }

    /**
     * 删除数据
     *
     * @param rs
     * @param tableName
     * @param filter
     */
    public void deleteData(RecordSet rs, String tableName, Filter filter) {
        RecordSet tdModel = rs.getMeta().get(TD_MODEL);
        String systemDefaultDbName = getSystemDefaultDbName(rs);
        // 检查系统默认Td数据库是否存在
        if (StringUtils.isEmpty(systemDefaultDbName)) {
            logger.warn("iiot_data_fabric_tdengine_store-> searchData 系统默认TDengine数据库不存在，请检查");
            return;
        }
        // A null or empty filter makes getWhereSql return an empty string, so the delete has no
        // WHERE clause and covers the whole table.
        String whereSql = getWhereSql(filter);
        String deleteSql = String.format("delete FROM %s.`%s` %s", systemDefaultDbName, escapeIdentifier(tableName), whereSql);
        try {
            // The delete goes through the query call. Failures are only logged, and since the
            // method is void the caller cannot see them.
            tdModel.call("query", deleteSql);
        } catch (Exception e) {
            logger.error("iiot_data_fabric_tdengine_store-> deleteData 失败", e);
        }
    }

    /**
     * count data
     *
     * @param rs
     * @param tableName
     * @param filter
     */
    @MethodService(description = "countData")
    public Long countData(RecordSet rs, String tableName, Filter filter) {

        RecordSet tdModel = rs.getMeta().get(TD_MODEL);
        String systemDefaultDbName = getSystemDefaultDbName(rs);
        // 检查系统默认Td数据库是否存在
        if (StringUtils.isEmpty(systemDefaultDbName)) {
            logger.warn("iiot_data_fabric_tdengine_store-> countData 系统默认TDengine数据库不存在，请检查");
            return null;
        }
        String whereSql = getWhereSql(filter);
        // Counts rows by counting the time column, then parses the first row's count value as a
        // Long. A missing database name gives null, and any failure, including an empty result,
        // gives -1.
        String selectSql = String.format("SELECT count(`time`) as `count` FROM %s.`%s` %s ", systemDefaultDbName, escapeIdentifier(tableName), whereSql);
        try {
            List<Map<String, Object>> result = (List<Map<String, Object>>) tdModel.call("query", selectSql);
            return Long.parseLong(result.get(0).get("count").toString());
        } catch (Exception e) {
            logger.error("iiot_data_fabric_tdengine_store-> countData 失败", e);
            return -1L;
        }
    }

    /**
     * 统计超表单包含的子表个数
     *
     * @param rs
     * @param tableName
     * @return
     */
    @MethodService(description = "tableCount")
    public Long tableCount(RecordSet rs, String tableName) {
        RecordSet tdModel = rs.getMeta().get(TD_MODEL);
        String systemDefaultDbName = getSystemDefaultDbName(rs);
        // 检查系统默认Td数据库是否存在
        if (StringUtils.isEmpty(systemDefaultDbName)) {
            logger.warn("iiot_data_fabric_tdengine_store-> tableCount 系统默认TDengine数据库不存在，请检查");
            return null;
        }
        // Counts the distinct TBNAME values read from the named table through a subquery.
        String selectSql = String.format("select count(*) as `count` from (SELECT DISTINCT TBNAME FROM %s.`%s`)", systemDefaultDbName, escapeIdentifier(tableName));
        try {
            List<Map<String, Object>> result = (List<Map<String, Object>>) tdModel.call("query", selectSql);
            // An empty result is logged, after which result.get(0) throws and the catch returns
            // -1.
            if (CollectionUtils.isEmpty(result)) {
                logger.warn("iiot_data_fabric_tdengine_store-> tableCount 未查询到表[{}]的子表数量，请检查", tableName);
            }
            return Long.parseLong(result.get(0).get("count").toString());
        } catch (Exception e) {
            logger.error("iiot_data_fabric_tdengine_store-> tableCount 失败", e);
            return -1L;
        }
    }

    /**
     * 分页查询子表列表
     *
     * @param rs
     * @param tableName
     * @param limit
     * @param offset
     * @return
     */
    @MethodService(description = "子表列表")
    public List<String> subTableList(RecordSet rs, String tableName, Integer limit, Integer offset) {
        // Groups rows by tbname, keeps groups with at least one row, pages them with limit and
        // offset, and returns only each tbname in the order the query gives.
        RecordSet tdModel = rs.getMeta().get(TD_MODEL);
        String systemDefaultDbName = getSystemDefaultDbName(rs);
        // 检查系统默认Td数据库是否存在
        if (StringUtils.isEmpty(systemDefaultDbName)) {
            logger.warn("iiot_data_fabric_tdengine_store-> tableCount 系统默认TDengine数据库不存在，请检查");
            return null;
        }
        // SELECT tbname, count(*) FROM test.`test_super_table` GROUP BY tbname HAVING count(*) > 0 LIMIT 1 offset 1
        String selectSql = String.format("SELECT tbname, count(*) FROM %s.`%s` GROUP BY tbname HAVING count(*) > 0 limit %s offset %s", systemDefaultDbName, escapeIdentifier(tableName), limit, offset);
        try {
            List<Map<String, Object>> result = (List<Map<String, Object>>) tdModel.call("query", selectSql);
            // No rows and a failed query both give an empty list, while a missing database name
            // gives null.
            if (CollectionUtils.isEmpty(result)) {
                return new ArrayList<>();
            }
            return result.stream().map(p -> p.get("tbname").toString()).collect(Collectors.toList());
        } catch (Exception e) {
            logger.error("iiot_data_fabric_tdengine_store-> subTableList 失败", e);
            return new ArrayList<>();
        }
    }

    /**
     * where条件拼接
     *
     * @param filter
     * @return
     */
    private String getWhereSql(Filter filter) {
        // Returns an empty string for a null filter or one with no items. Otherwise the text
        // starts with a space, such as " where (`a` = 1  AND `b` > 2 )", so it can follow the
        // table name directly.
        StringBuilder whereSql = new StringBuilder("");
        if (filter != null) {
            ArrayList<String> whereListTmp = new ArrayList<>();
            for (int i = 0; i < filter.size(); i++) {
                Object filterOp = filter.get(i);
                // Items that are not FilterOp, such as the & and | operators of the prefix
                // expression, go in by toString for parsePolishToSQL to combine.
                if (!(filterOp instanceof Filter.FilterOp)) {
                    whereListTmp.add(filterOp.toString());
                } else {
                    Filter.FilterOp child = (Filter.FilterOp) filterOp;
                    // Backticks are removed from the field name before it is wrapped in backticks,
                    // so the name stays one quoted identifier.
                    String field = escapeIdentifier(child.getField().toString());
                    Object value = child.getValue();
                    String op = child.getOp();
                    String whereItem = "";
                    switch (op) {
                        // For is, only String values are quoted; for is not, the value is always
                        // written raw, as in is not null.
                        case "is": {
                            if (value instanceof String) {
                                whereItem = String.format("`%s` %s '%s' ", field, op, escapeString(value));
                            } else {
                                whereItem = String.format("`%s` %s %s ", field, op, value);
                            }
                            break;
                        }
                        case "is not": {
                            whereItem = String.format("`%s` %s %s ", field, op, value);
                            break;
                        }
                        case "=":
                        case "!=":
                        case ">":
                        case "<":
                        case ">=":
                        case "<=": {
                            // The four time-like fields are written without backticks, with the
                            // value converted by DateUtil.objToTimeMillis and left unquoted.
                            if (field.equals("time") || field.equals("start_time") || field.equals("end_time") || field.equals("exec_time")) {
                                whereItem = String.format("%s %s %s ", field, op, DateUtil.objToTimeMillis(value));
                            } else {
                                // String values are escaped and single-quoted; other values use
                                // their toString, so 5 gives `f` = 5 and a null value gives `f` =
                                // null.
                                if (value instanceof String) {
                                    whereItem = String.format("`%s` %s '%s' ", field, op, escapeString(value));
                                } else {
                                    // value为原始数据类型，包括0‘’null在内
                                    whereItem = String.format("`%s` %s %s ", field, op, value);
                                }
                            }
                            break;
                        }
                        case "in": {
                            // value must be a non-empty List, and its first element decides
                            // quoting for the whole list. Strings are quoted, numeric-looking
                            // values go through formatNumericValue and anything else is quoted, so
                            // [1, 2] gives `f` in (1,2).
                            List<Object> valueList = (List) value;
                            Object valueObj = valueList.get(0);
                            String ps = null;
                            if (valueObj instanceof String) {
                                ps = valueList.stream().map(p -> String.format("'%s'", escapeString(p))).collect(Collectors.joining(","));
                            } else if (NumberUtils.isCreatable(valueObj.toString())) {
                                ps = valueList.stream().map(TdengineStoreModel::formatNumericValue).collect(Collectors.joining(","));
                            } else {
                                ps = valueList.stream().map(p -> String.format("'%s'", escapeString(p))).collect(Collectors.joining(","));
                            }
                            // For time-like fields the list built above is discarded and rebuilt
                            // from DateUtil.objToTimeMillis of each element, unquoted.
                            if (field.equals("time") || field.equals("start_time") || field.equals("end_time") || field.equals("exec_time")) {
                                ps = valueList.stream().map(p -> String.format("%s", DateUtil.objToTimeMillis(p))).collect(Collectors.joining(","));
                                whereItem = String.format("%s %s (%s) ", field, op, ps);
                            } else {
                                whereItem = String.format("`%s` %s (%s) ", field, op, ps);
                            }
                            break;
                        }
                        case "not in": {
                            // Same rules as in, producing for example `f` not in ('a','b').
                            List<Object> notInValueList = (List) value;
                            Object valueObjByNotIn = notInValueList.get(0);
                            String notInValues = null;
                            if (valueObjByNotIn instanceof String) {
                                notInValues = notInValueList.stream().map(p -> String.format("'%s'", escapeString(p))).collect(Collectors.joining(","));
                            } else if (NumberUtils.isCreatable(valueObjByNotIn.toString())) {
                                notInValues = notInValueList.stream().map(TdengineStoreModel::formatNumericValue).collect(Collectors.joining(","));
                            } else {
                                notInValues = notInValueList.stream().map(p -> String.format("'%s'", escapeString(p))).collect(Collectors.joining(","));
                            }
                            if (field.equals("time") || field.equals("start_time") || field.equals("end_time") || field.equals("exec_time")) {
                                notInValues = notInValueList.stream().map(p -> String.format("%s", DateUtil.objToTimeMillis(p))).collect(Collectors.joining(","));
                                whereItem = String.format("%s %s (%s) ", field, op, notInValues);
                            } else {
                                whereItem = String.format("`%s` %s (%s) ", field, op, notInValues);
                            }
                            break;
                        }
                        case "like":
                        case "not like": {
                            // Every % is removed from the value, and the rest is escaped and
                            // wrapped in %, so the match is always a contains test: ab%c becomes
                            // '%abc%'.
                            String valueStr = escapeString(value.toString().replace("%", ""));
                            whereItem = String.format("`%s` %s '%%%s%%' ", field, op, valueStr);
                            break;
                        }
                        default: {
                            // Unknown operators throw AppException, which getWhereSql does not
                            // catch.
                            throw new AppException(String.format("iiot_data_fabric_tdengine_store-> getWhereSql 不支持的逻辑符号:%s", op));
                        }
                    }
                    whereListTmp.add(whereItem);
                }
            }
            if (!whereListTmp.isEmpty()) {
                // The collected conditions and operators are in prefix order, and parsePolishToSQL
                // combines them into one parenthesized expression.
                whereSql.append(" where ").append(parsePolishToSQL(whereListTmp));
            }
        }
        return whereSql.toString();
    }

    /**
     * 转义SQL字符串字面量中的反斜杠和单引号
     */
    private static String escapeString(Object value) {
        // Backslashes are doubled before quotes are escaped, so the backslash added in front of a
        // quote is not doubled again; it's becomes it\'s.
        return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * 去除标识符中的反引号
     */
    private static String escapeIdentifier(String name) {
        // null stays null; otherwise every backtick is removed, so a`b becomes ab.
        return name == null ? null : name.replace("`", "");
    }

    /**
     * 数值原样输出，其他值按字符串字面量输出
     */
    private static String formatNumericValue(Object value) {
        // null becomes the text null. Values NumberUtils.isCreatable accepts, such as 42 or 3.5,
        // are written unquoted; anything else, such as abc, is escaped and written as 'abc'.
        if (value == null || NumberUtils.isCreatable(value.toString())) {
            return String.valueOf(value);
        }
        return String.format("'%s'", escapeString(value));
    }

    /**
     * 解析波兰表达式（前缀表达式）
     *
     * @param expression
     * @return
     */
    public static String parsePolishToSQL(List<String> expression) {
        // Returns an empty string for null or empty input, which getWhereSql never passes because
        // it checks for emptiness first.
        if (expression == null || expression.isEmpty()) {
            return "";
        }
        List<String> stack = new ArrayList<>();
        // Scans from the end so operands are pushed before the operator that uses them, and each &
        // or | pops two entries, the first popped being the left operand. For [&, a, |, b, c]:
        // push c, push b, then | gives (b OR c), push a, then & gives (a AND (b OR c)).
        for (int i = expression.size() - 1; i >= 0; i--) {
            String token = expression.get(i);
            if (token.equals("|") || token.equals("&")) {
                String operand1 = stack.remove(stack.size() - 1);
                String operand2 = stack.remove(stack.size() - 1);
                String newCondition;
                if (token.equals("|")) {
                    newCondition = "(" + operand1 + " OR " + operand2 + ")";
                } else {
                    newCondition = "(" + operand1 + " AND " + operand2 + ")";
                }
                stack.add(newCondition);
            } else {
                stack.add(token);
            }
        }
        // For a well-formed prefix list exactly one entry remains, and it is returned; any token
        // other than & or | is treated as an operand.
        return stack.get(0);
    }

}
