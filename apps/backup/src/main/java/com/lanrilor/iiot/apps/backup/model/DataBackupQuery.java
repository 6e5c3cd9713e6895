/*
 * Answers read-only queries against a TDengine backup database whose connection settings are
 * stored as a row of the iiot_db_config model: it lists the instance's databases and one
 * database's super tables, and pages or counts history tag values, aggregation results and alarms
 * for one entity inside a time window. Every method follows the same path: validate arguments in
 * order, resolve the needed model rows through CommonUtils.getRecordSetByModelName, require the
 * configured type to be TDENGINE, build SQL with SqlUtils, open a connection with TDengineUtils
 * and turn result rows into lists or a single count. Each call opens and closes its own connection
 * and keeps nothing between calls. Each search method has a count method taking the same filters,
 * so a caller can fetch one page with the search and the total with the count.
 */
package com.lanrilor.iiot.apps.backup.model;

import com.lanrilor.iiot.apps.backup.common.BackupConstants;
import com.lanrilor.iiot.apps.backup.common.SourceType;
import com.lanrilor.iiot.apps.backup.utils.CommonUtils;
import com.lanrilor.iiot.apps.backup.utils.SqlUtils;
import com.lanrilor.iiot.apps.backup.utils.TDengineUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.Tuple;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Declared as the data model iiot_data_backup_query; the class declares no instance fields, so
 * every service method works only from its arguments and the RecordSet it is handed.
 */
@Model(name = "iiot_data_backup_query", type = Model.ModelType.Data, displayName = "备份数据查询模型")
public class DataBackupQuery extends BaseModel<DataBackupQuery> {

    private static final Logger LOGGER = LoggerFactory.getLogger(DataBackupQuery.class);

    /**
     * @param dbInstanceName 数据库实例名称
     */
    @MethodService(name = "searchBackupDbInstDbs", description = "查询数据库实例数据库列表")
    public List<String> searchBackupDbInstDbs(RecordSet rs, String dbInstanceName) {
        // isBlank rejects null, empty and whitespace-only names alike, so no lookup is attempted
        // with a name that could not match a config row.
        if (StringUtils.isBlank(dbInstanceName)) {
            throw new AppException("参数【dbInstanceName】不允许空值");
        }

        // The config model is reached through the caller's RecordSet; a null result means the
        // model itself is unavailable, which is reported by model name rather than as a missing
        // instance.
        RecordSet dbConfigRs = CommonUtils.getRecordSetByModelName(rs, "iiot_db_config");
        if (Objects.isNull(dbConfigRs)) {
            throw new AppException(String.format("模型【%s】不存在", "iiot_db_config"));
        }
        // Exact match on name, asking only for the connection fields, at most one row from offset
        // 0 with an empty order string; if several configs share a name, the first one the search
        // returns is used.
        List<Map<String, Object>> dbConfigList = dbConfigRs.search(
                Filter.equal("name", dbInstanceName),
                Arrays.asList("url", "type", "database", "username", "password"), 1, 0, "");
        if (CollectionUtils.isEmpty(dbConfigList)) {
            throw new AppException(String.format("备份数据库【%s】不存在", dbInstanceName));
        }
        Map<String, Object> datasource = dbConfigList.get(0);
        // The stored type string is mapped to a SourceType and compared with TDENGINE; any other
        // type ends the call, and the message shows that type's L2 text.
        SourceType dsType = SourceType.ofL2(MapUtils.getString(datasource, "type"));
        if (!dsType.equals(SourceType.TDENGINE)) {
            throw new AppException(String.format("备份数据库类型【%s】暂不支持", dsType.getL2()));
        }

        List<String> rows = new ArrayList<>();

        // MapUtils.getString returns null for a missing key, so an incomplete config row reaches
        // TDengineUtils with null fields instead of failing here.
        String dsUrl = MapUtils.getString(datasource, "url");
        String dsUsername = MapUtils.getString(datasource, "username");
        String dsPassword = MapUtils.getString(datasource, "password");
        String dsDatabase = MapUtils.getString(datasource, "database");

        // Connects to the database named in the config row itself, because listing databases does
        // not depend on a caller-chosen one; the final argument is false here, while every other
        // method in the class passes true.
        try (Connection conn = TDengineUtils.getConnection(dsUrl, dsUsername, dsPassword, dsDatabase, false);
             Statement stmt = conn.createStatement();
             ResultSet resultSet = stmt.executeQuery("SHOW DATABASES");) {
            // SHOW DATABASES yields one row per database with its name in column name; the two
            // system schema databases are skipped, so the list holds only the remaining databases
            // in the order the server returns them.
            while (resultSet.next()) {
                String dbName = resultSet.getString("name");
                if (!dbName.equals("information_schema") && !dbName.equals("performance_schema")) {
                    rows.add(dbName);
                }
            }
        } catch (Exception e) {
            // Any failure while connecting, executing or reading, including driver SQLExceptions,
            // is rethrown as one AppException with the cause attached; try-with-resources has
            // already closed the result set, statement and connection in reverse order.
            throw new AppException("查询备份数据库实例失败", e);
        }

        // Empty when the instance holds nothing but the two skipped schema databases.
        return rows;
    }

    /**
     * @param dbInstanceName 数据库实例名称
     * @param dbName         数据库名称
     */
    @MethodService(name = "searchBackupDbInstTables", description = "查询数据库实例某数据库的表列表")
    public List<String> searchBackupDbInstTables(RecordSet rs, String dbInstanceName, String dbName) {
        // Both names are required; dbInstanceName selects the config row and dbName selects the
        // database the connection opens on.
        if (StringUtils.isBlank(dbInstanceName)) {
            throw new AppException("参数【dbInstanceName】不允许空值");
        }
        if (StringUtils.isBlank(dbName)) {
            throw new AppException("参数【dbName】不允许空值");
        }

        // Same config lookup and type check as the database listing, so an unknown instance or a
        // non-TDengine type fails identically here.
        RecordSet dbConfigRs = CommonUtils.getRecordSetByModelName(rs, "iiot_db_config");
        if (Objects.isNull(dbConfigRs)) {
            throw new AppException(String.format("模型【%s】不存在", "iiot_db_config"));
        }
        List<Map<String, Object>> dbConfigList = dbConfigRs.search(
                Filter.equal("name", dbInstanceName),
                Arrays.asList("url", "type", "database", "username", "password"), 1, 0, "");
        if (CollectionUtils.isEmpty(dbConfigList)) {
            throw new AppException(String.format("备份数据库【%s】不存在", dbInstanceName));
        }
        Map<String, Object> datasource = dbConfigList.get(0);
        SourceType dsType = SourceType.ofL2(MapUtils.getString(datasource, "type"));
        if (!dsType.equals(SourceType.TDENGINE)) {
            throw new AppException(String.format("备份数据库类型【%s】暂不支持", dsType.getL2()));
        }

        List<String> rows = new ArrayList<>();

        String dsUrl = MapUtils.getString(datasource, "url");
        String dsUsername = MapUtils.getString(datasource, "username");
        String dsPassword = MapUtils.getString(datasource, "password");

        // Opens on the caller's dbName rather than the database stored in the config row, so the
        // tables of any database on the instance can be listed with one config entry.
        try (Connection conn = TDengineUtils.getConnection(dsUrl, dsUsername, dsPassword, dbName, true);
             Statement stmt = conn.createStatement();
             ResultSet resultSet = stmt.executeQuery("SHOW STABLES");) {
            // SHOW STABLES returns TDengine super tables, one per row, with the name in column
            // stable_name; the list keeps server order.
            while (resultSet.next()) {
                rows.add(resultSet.getString("stable_name"));
            }
        } catch (Exception e) {
            throw new AppException("查询备份数据库实例失败", e);
        }

        return rows;
    }

    /**
     * @param dbInstanceName    数据库实例名称
     * @param customPropertyIds 自定义属性ID
     * @param dbName            数据库名称
     * @param entityId          实体ID
     * @param limit             分页取值范围[1, 10000]
     * @param offset            分页取值范围[0, ~)
     */
    @MethodService(name = "searchHistoryTagValue", description = "查询备份库历史工况数据列表")
    public List<Map<String, Object>> searchHistoryTagValue(RecordSet rs,
                                                           String dbInstanceName,
                                                           String dbName,
                                                           String entityId,
                                                           List<String> customPropertyIds,
                                                           String queryStartTime,
                                                           String queryEndTime,
                                                           List<String> properties,
                                                           Integer limit,
                                                           Integer offset,
                                                           String order) {
        // All arguments are checked before any model or database is touched, in parameter order,
        // so the first failing check decides the message.
        if (StringUtils.isBlank(dbInstanceName)) {
            throw new AppException("参数【dbInstanceName】不允许空值");
        }
        if (StringUtils.isBlank(dbName)) {
            throw new AppException("参数【dbName】不允许空值");
        }
        if (StringUtils.isBlank(entityId)) {
            throw new AppException("参数【entityId】不允许空值");
        }
        // At least one custom property id is required; each one is later resolved against the
        // entity's model and also handed to the SQL builder.
        if (CollectionUtils.isEmpty(customPropertyIds)) {
            throw new AppException("参数【customPropertyIds】不允许空值");
        }
        LocalDateTime qStartTime = null;
        if (StringUtils.isBlank(queryStartTime)) {
            throw new AppException("参数【queryStartTime】不允许空值");
        } else {
            try {
                // Both times must parse with DATE_SECOND_DTF; a parse failure becomes a
                // format-error AppException and the parse exception itself is not attached as the
                // cause.
                qStartTime = LocalDateTime.parse(queryStartTime, BackupConstants.DATE_SECOND_DTF);
            } catch (Exception e) {
                throw new AppException("参数【queryStartTime】格式错误");
            }
        }
        LocalDateTime qEndTime = null;
        if (StringUtils.isBlank(queryEndTime)) {
            throw new AppException("参数【queryEndTime】不允许空值");
        } else {
            try {
                // Parsed with the same formatter as the start; the two times are then passed on as
                // a start, end pair.
                qEndTime = LocalDateTime.parse(queryEndTime, BackupConstants.DATE_SECOND_DTF);
            } catch (Exception e) {
                throw new AppException("参数【queryEndTime】格式错误");
            }
        }
        // An empty or null column list is rejected; the list decides which columns the generated
        // SELECT returns.
        if (CollectionUtils.isEmpty(properties)) {
            throw new AppException("参数【properties】不允许空值");
        }
        // Only when more than one entry is given, one occurrence each of "*" and "property_name"
        // is removed from the caller's own list, which the caller therefore sees changed; ["*",
        // "ts", "val"] becomes ["ts", "val"], while ["*"] alone stays. property_name is not sent
        // as a column because it is filled in after the query from pNameMap.
        if (properties.size() > 1) {
            properties.remove("*");
            properties.remove("property_name");
        }
        // The null check comes first because comparing a null Integer with 1 would throw on
        // unboxing; then 1 and 10000 pass while 0 and 10001 fail.
        if (Objects.isNull(limit)) {
            throw new AppException("参数【limit】不允许空值");
        }
        if (limit < 1 || limit > 10000) {
            throw new AppException("参数【limit】取值范围[1, 10000]");
        }
        // Offset has only a lower bound; 0 starts at the first matching row.
        if (Objects.isNull(offset)) {
            throw new AppException("参数【offset】不允许空值");
        }
        if (offset < 0) {
            throw new AppException("参数【offset】取值范围[0, ~)");
        }

        // The entity is fetched by id with all fields; from it only model_id is used, to scope the
        // property lookups that follow.
        RecordSet entityRs = CommonUtils.getRecordSetByModelName(rs, "iiot_thing_entity");
        if (Objects.isNull(entityRs)) {
            throw new AppException(String.format("模型【%s】不存在", "iiot_thing_entity"));
        }
        List<Map<String, Object>> entityList = entityRs.search(Filter.equal("id", entityId),
                Collections.singletonList("*"), 1, 0, "");
        if (CollectionUtils.isEmpty(entityList)) {
            throw new AppException(String.format("实体【%s】不存在", entityId));
        }
        Map<String, Object> entity = entityList.get(0);

        RecordSet propertyRs = CommonUtils.getRecordSetByModelName(rs, "iiot_thing_property");
        if (Objects.isNull(propertyRs)) {
            throw new AppException(String.format("模型【%s】不存在", "iiot_thing_property"));
        }
        // pNameMap maps "entityId_customPropertyId" to the property's display name, the same form
        // the custom_property_id column holds in backup rows; entity E1 with property temp gives
        // key "E1_temp".
        Map<String, String> pNameMap = new HashMap<>();
        // One property search per id, matched on both custom_property_id and the entity's
        // model_id; the first id with no property stops the whole call, and a repeated id only
        // overwrites the same map key.
        for (String customPropertyId : customPropertyIds) {
            List<Map<String, Object>> propertyList = propertyRs.search(
                    Filter.AND(Filter.equal("custom_property_id", customPropertyId),
                            Filter.equal("model_id", entity.get("model_id"))), Collections.singletonList("*"), 1, 0
                    , "");
            if (CollectionUtils.isEmpty(propertyList)) {
                throw new AppException(String.format("实体【%s】没有属性【%s】", entityId, customPropertyId));
            }
            Map<String, Object> property = propertyList.get(0);
            pNameMap.put(entityId + "_" + customPropertyId, MapUtils.getString(property, "name"));
        }

        // The instance is resolved only after entity and properties check out, so an unknown
        // entity is reported before an unknown instance.
        RecordSet dbConfigRs = CommonUtils.getRecordSetByModelName(rs, "iiot_db_config");
        if (Objects.isNull(dbConfigRs)) {
            throw new AppException(String.format("模型【%s】不存在", "iiot_db_config"));
        }
        List<Map<String, Object>> dbConfigList = dbConfigRs.search(
                Filter.equal("name", dbInstanceName),
                Arrays.asList("url", "type", "database", "username", "password"), 1, 0, "");
        if (CollectionUtils.isEmpty(dbConfigList)) {
            throw new AppException(String.format("备份数据库实例【%s】不存在", dbInstanceName));
        }
        Map<String, Object> datasource = dbConfigList.get(0);
        SourceType dsType = SourceType.ofL2(MapUtils.getString(datasource, "type"));
        if (!dsType.equals(SourceType.TDENGINE)) {
            throw new AppException(String.format("备份数据库实例类型【%s】暂不支持", dsType.getL2()));
        }

        List<Map<String, Object>> rows = new ArrayList<>();

        String dsUrl = MapUtils.getString(datasource, "url");
        String dsUsername = MapUtils.getString(datasource, "username");
        String dsPassword = MapUtils.getString(datasource, "password");

        // Start goes first and end second; the pair is the only form in which SqlUtils receives
        // the time window.
        Tuple<LocalDateTime, LocalDateTime> timeRange = new Tuple(qStartTime, qEndTime);

        // The SQL text is assembled by SqlUtils from the entity, the ids, the window, the trimmed
        // column list, the paging values and the order string, which is passed through unchanged.
        String selectSQL = SqlUtils.makeHistoryTagValueSelectSQL(entityId, customPropertyIds, timeRange, properties,
                limit, offset, order);

        // Opens on the caller's dbName, as the table listing does.
        try (Connection conn = TDengineUtils.getConnection(dsUrl, dsUsername, dsPassword, dbName, true);
             Statement stmt = conn.createStatement();
             ResultSet resultSet = stmt.executeQuery(selectSQL);) {
            // The column count is read once; names and types are then read per column from the
            // metadata for every row.
            int columnCount = resultSet.getMetaData().getColumnCount();
            while (resultSet.next()) {
                Map<String, Object> row = new HashMap<>();
                for (int i = 1; i <= columnCount; i++) {
                    String columnName = resultSet.getMetaData().getColumnName(i);
                    int columnType = resultSet.getMetaData().getColumnType(i);
                    // TIMESTAMP columns become strings formatted with DATE_TIME_DTF while every
                    // other column keeps the driver's object; a NULL timestamp comes back from
                    // getTimestamp as null, and the chained call then throws, which the catch
                    // below reports as the generic query failure.
                    if (columnType == Types.TIMESTAMP) {
                        row.put(columnName, resultSet.getTimestamp(i).toLocalDateTime().format(BackupConstants.DATE_TIME_DTF));
                    } else {
                        row.put(columnName, resultSet.getObject(i));
                    }
                }
                // Must run before custom_property_id is rewritten, because the lookup key is the
                // raw column value: for entity E1 and value "E1_temp", property_name becomes
                // pNameMap.get("E1_temp"), then substring(3) leaves "temp". A value with no
                // matching key gives a null property_name.
                row.put("property_name", pNameMap.get(MapUtils.getString(row, "custom_property_id")));
                // custom_property_id去掉实体id_
                row.put("custom_property_id",
                        MapUtils.getString(row, "custom_property_id").substring(entityId.length() + 1));
                // Rows keep the result order from the query; each row is a HashMap, so column
                // order inside a row is not preserved.
                rows.add(row);
            }
        } catch (Exception e) {
            // Same wrapping as the listing methods; a failure on any row discards the rows already
            // collected.
            throw new AppException("查询备份数据库实例失败", e);
        }

        // Holds at most limit rows, since limit is part of the generated SQL.
        return rows;
    }

    /**
     * @param dbInstanceName    数据库实例名称
     * @param customPropertyIds 自定义属性ID
     * @param dbName            数据库名称
     * @param entityId          实体ID
     */
    @MethodService(name = "countHistoryTagValue", description = "查询备份库历史工况数据量")
    public long countHistoryTagValue(RecordSet rs,
                                     String dbInstanceName,
                                     String dbName,
                                     String entityId,
                                     List<String> customPropertyIds,
                                     String queryStartTime,
                                     String queryEndTime) {
        // Same checks as searchHistoryTagValue except that properties, limit, offset and order are
        // not taken, because a count returns no columns and no page.
        if (StringUtils.isBlank(dbInstanceName)) {
            throw new AppException("参数【dbInstanceName】不允许空值");
        }
        if (StringUtils.isBlank(dbName)) {
            throw new AppException("参数【dbName】不允许空值");
        }
        if (StringUtils.isBlank(entityId)) {
            throw new AppException("参数【entityId】不允许空值");
        }
        if (CollectionUtils.isEmpty(customPropertyIds)) {
            throw new AppException("参数【customPropertyIds】不允许空值");
        }
        LocalDateTime qStartTime = null;
        if (StringUtils.isBlank(queryStartTime)) {
            throw new AppException("参数【queryStartTime】不允许空值");
        } else {
            try {
                qStartTime = LocalDateTime.parse(queryStartTime, BackupConstants.DATE_SECOND_DTF);
            } catch (Exception e) {
                throw new AppException("参数【queryStartTime】格式错误");
            }
        }
        LocalDateTime qEndTime = null;
        if (StringUtils.isBlank(queryEndTime)) {
            throw new AppException("参数【queryEndTime】不允许空值");
        } else {
            try {
                qEndTime = LocalDateTime.parse(queryEndTime, BackupConstants.DATE_SECOND_DTF);
            } catch (Exception e) {
                throw new AppException("参数【queryEndTime】格式错误");
            }
        }

        // Entity lookup identical to the search, so the count and the search for the same entity
        // fail the same way.
        RecordSet entityRs = CommonUtils.getRecordSetByModelName(rs, "iiot_thing_entity");
        if (Objects.isNull(entityRs)) {
            throw new AppException(String.format("模型【%s】不存在", "iiot_thing_entity"));
        }
        List<Map<String, Object>> entityList = entityRs.search(Filter.equal("id", entityId),
                Collections.singletonList("*"), 1, 0, "");
        if (CollectionUtils.isEmpty(entityList)) {
            throw new AppException(String.format("实体【%s】不存在", entityId));
        }
        Map<String, Object> entity = entityList.get(0);

        RecordSet propertyRs = CommonUtils.getRecordSetByModelName(rs, "iiot_thing_property");
        if (Objects.isNull(propertyRs)) {
            throw new AppException(String.format("模型【%s】不存在", "iiot_thing_property"));
        }
        // Each id is verified against the entity's model just as in the search, but no name map is
        // built because no rows come back.
        for (String customPropertyId : customPropertyIds) {
            List<Map<String, Object>> propertyList = propertyRs.search(
                    Filter.AND(Filter.equal("custom_property_id", customPropertyId),
                            Filter.equal("model_id", entity.get("model_id"))), Collections.singletonList("*"), 1, 0
                    , "");
            if (CollectionUtils.isEmpty(propertyList)) {
                throw new AppException(String.format("实体【%s】没有属性【%s】", entityId, customPropertyId));
            }
        }

        // Config lookup and type check identical to the other methods.
        RecordSet dbConfigRs = CommonUtils.getRecordSetByModelName(rs, "iiot_db_config");
        if (Objects.isNull(dbConfigRs)) {
            throw new AppException(String.format("模型【%s】不存在", "iiot_db_config"));
        }
        List<Map<String, Object>> dbConfigList = dbConfigRs.search(
                Filter.equal("name", dbInstanceName),
                Arrays.asList("url", "type", "database", "username", "password"), 1, 0, "");
        if (CollectionUtils.isEmpty(dbConfigList)) {
            throw new AppException(String.format("备份数据库实例【%s】不存在", dbInstanceName));
        }
        Map<String, Object> datasource = dbConfigList.get(0);
        SourceType dsType = SourceType.ofL2(MapUtils.getString(datasource, "type"));
        if (!dsType.equals(SourceType.TDENGINE)) {
            throw new AppException(String.format("备份数据库实例类型【%s】暂不支持", dsType.getL2()));
        }

        long rowCount = 0;

        String dsUrl = MapUtils.getString(datasource, "url");
        String dsUsername = MapUtils.getString(datasource, "username");
        String dsPassword = MapUtils.getString(datasource, "password");

        // Same start, end pair as the search builds, so with equal inputs both query the same
        // window.
        Tuple<LocalDateTime, LocalDateTime> timeRange = new Tuple<>(qStartTime, qEndTime);

        // The count SQL uses only the entity, the ids and the window; paging and order do not
        // affect a total.
        String selectSQL = SqlUtils.makeHistoryTagValueCountSQL(entityId, customPropertyIds, timeRange);

        try (Connection conn = TDengineUtils.getConnection(dsUrl, dsUsername, dsPassword, dbName, true);
             Statement stmt = conn.createStatement();
             ResultSet resultSet = stmt.executeQuery(selectSQL);) {
            // Only the first row is read, and the total is taken from its cnt column; the initial
            // 0 is overwritten on every successful path.
            resultSet.next();
            rowCount = resultSet.getLong("cnt");
        } catch (Exception e) {
            throw new AppException("查询备份数据库实例失败", e);
        }

        // The total of matching rows, meant to be paired with searchHistoryTagValue pages over the
        // same inputs.
        return rowCount;
    }

    /**
     * @param dbInstanceName      数据库实例名称
     * @param dbName              数据库名称
     * @param entityId            实体ID
     * @param aggregationRuleId   aggregationRuleId
     * @param queryStartTime      queryStartTime
     * @param queryEndTime        queryEndTime
     * @param limit               分页取值范围[1, 10000]
     * @param offset              分页取值范围[0, ~)
     * @param order               排序
     */
    @MethodService(name = "searchHistoryAggregation", description = "查询备份库历史聚合数据列表")
    public List<Map<String, Object>> searchHistoryAggregation(RecordSet rs,
                                                              String dbInstanceName,
                                                              String dbName,
                                                              String entityId,
                                                              String aggregationRuleId,
                                                              String queryStartTime,
                                                              String queryEndTime,
                                                              List<String> properties,
                                                              Integer limit,
                                                              Integer offset,
                                                              String order) {
        // Argument checks run in the same order as the tag value search, with aggregationRuleId in
        // place of the custom property ids.
        if (StringUtils.isBlank(dbInstanceName)) {
            throw new AppException("参数【dbInstanceName】不允许空值");
        }
        if (StringUtils.isBlank(dbName)) {
            throw new AppException("参数【dbName】不允许空值");
        }
        if (StringUtils.isBlank(entityId)) {
            throw new AppException("参数【entityId】不允许空值");
        }
        // isEmpty, unlike isBlank, lets a whitespace-only id through; it then fails at the rule
        // lookup below with a not-found message if no rule carries that id.
        if (StringUtils.isEmpty(aggregationRuleId)) {
            throw new AppException("参数【aggregationRuleId】不允许空值");
        }
        LocalDateTime qStartTime = null;
        if (StringUtils.isBlank(queryStartTime)) {
            throw new AppException("参数【queryStartTime】不允许空值");
        } else {
            try {
                // Same DATE_SECOND_DTF parsing and error messages as the other searches.
                qStartTime = LocalDateTime.parse(queryStartTime, BackupConstants.DATE_SECOND_DTF);
            } catch (Exception e) {
                throw new AppException("参数【queryStartTime】格式错误");
            }
        }
        LocalDateTime qEndTime = null;
        if (StringUtils.isBlank(queryEndTime)) {
            throw new AppException("参数【queryEndTime】不允许空值");
        } else {
            try {
                qEndTime = LocalDateTime.parse(queryEndTime, BackupConstants.DATE_SECOND_DTF);
            } catch (Exception e) {
                throw new AppException("参数【queryEndTime】格式错误");
            }
        }
        // An empty or null column list is rejected before the paging checks.
        if (CollectionUtils.isEmpty(properties)) {
            throw new AppException("参数【properties】不允许空值");
        }
        // Only one "*" occurrence is removed here, not "property_name", because aggregation rows
        // get no added property name; ["*", "avg"] becomes ["avg"] while ["*"] alone stays.
        if (properties.size() > 1) {
            properties.remove("*");
        }
        // Null checks precede the range checks to avoid unboxing a null Integer; the ranges match
        // the tag value search.
        if (Objects.isNull(limit)) {
            throw new AppException("参数【limit】不允许空值");
        }
        if (limit < 1 || limit > 10000) {
            throw new AppException("参数【limit】取值范围[1, 10000]");
        }
        if (Objects.isNull(offset)) {
            throw new AppException("参数【offset】不允许空值");
        }
        if (offset < 0) {
            throw new AppException("参数【offset】取值范围[0, ~)");
        }

        // The entity is only checked for existence; no field of it is read afterwards.
        RecordSet entityRs = CommonUtils.getRecordSetByModelName(rs, "iiot_thing_entity");
        if (Objects.isNull(entityRs)) {
            throw new AppException(String.format("模型【%s】不存在", "iiot_thing_entity"));
        }
        List<Map<String, Object>> entityList = entityRs.search(Filter.equal("id", entityId),
                Collections.singletonList("*"), 1, 0, "");
        if (CollectionUtils.isEmpty(entityList)) {
            throw new AppException(String.format("实体【%s】不存在", entityId));
        }

        // The instance must exist and be TDengine before the aggregation rule is even looked up.
        RecordSet dbConfigRs = CommonUtils.getRecordSetByModelName(rs, "iiot_db_config");
        if (Objects.isNull(dbConfigRs)) {
            throw new AppException(String.format("模型【%s】不存在", "iiot_db_config"));
        }
        List<Map<String, Object>> dbConfigList = dbConfigRs.search(
                Filter.equal("name", dbInstanceName),
                Arrays.asList("url", "type", "database", "username", "password"), 1, 0, "");
        if (CollectionUtils.isEmpty(dbConfigList)) {
            throw new AppException(String.format("备份数据库实例【%s】不存在", dbInstanceName));
        }
        Map<String, Object> datasource = dbConfigList.get(0);
        SourceType dsType = SourceType.ofL2(MapUtils.getString(datasource, "type"));
        if (!dsType.equals(SourceType.TDENGINE)) {
            throw new AppException(String.format("备份数据库实例类型【%s】暂不支持", dsType.getL2()));
        }

        // The rule is matched on its aggregation_rule_id field, not its id; of the fields fetched
        // only agg_dest_table is used, and it is passed to the SQL builder as the table to read.
        RecordSet aggRuleRs = CommonUtils.getRecordSetByModelName(rs, "iiot_aggregation_rule");
        if (Objects.isNull(aggRuleRs)) {
            throw new AppException(String.format("模型【%s】不存在", "iiot_aggregation_rule"));
        }
        List<Map<String, Object>> aggRuleList = aggRuleRs.search(Filter.equal("aggregation_rule_id", aggregationRuleId),
                Arrays.asList("id", "name", "agg_data_type", "agg_dest_table"), 1, 0, "");
        if (CollectionUtils.isEmpty(aggRuleList)) {
            throw new AppException(String.format("聚合规则【%s】不存在", aggregationRuleId));
        }
        Map<String, Object> aggRule = aggRuleList.get(0);
        String aggDestTable = MapUtils.getString(aggRule, "agg_dest_table");

        // Filled only inside the try block; an exception there leaves the call without returning
        // any partial rows.
        List<Map<String, Object>> rows = new ArrayList<>();

        String dsUrl = MapUtils.getString(datasource, "url");
        String dsUsername = MapUtils.getString(datasource, "username");
        String dsPassword = MapUtils.getString(datasource, "password");

        // Same start, end order as the other methods.
        Tuple<LocalDateTime, LocalDateTime> timeRange = new Tuple<>(qStartTime, qEndTime);

        // Unlike the tag value query, the builder gets the rule's destination table instead of
        // property ids.
        String selectSQL = SqlUtils.makeHistoryAggregationSelectSQL(entityId, aggDestTable, timeRange, properties, limit
                , offset, order);

        try (Connection conn = TDengineUtils.getConnection(dsUrl, dsUsername, dsPassword, dbName, true);
             Statement stmt = conn.createStatement();
             ResultSet resultSet = stmt.executeQuery(selectSQL);) {
            // Same row mapping as the tag value search, with timestamps formatted by
            // DATE_TIME_DTF, but rows are returned as read with no property_name added and no
            // column rewritten.
            int columnCount = resultSet.getMetaData().getColumnCount();
            while (resultSet.next()) {
                Map<String, Object> row = new HashMap<>();
                for (int i = 1; i <= columnCount; i++) {
                    String columnName = resultSet.getMetaData().getColumnName(i);
                    int columnType = resultSet.getMetaData().getColumnType(i);
                    if (columnType == Types.TIMESTAMP) {
                        row.put(columnName, resultSet.getTimestamp(i).toLocalDateTime().format(BackupConstants.DATE_TIME_DTF));
                    } else {
                        row.put(columnName, resultSet.getObject(i));
                    }
                }
                rows.add(row);
            }
        } catch (Exception e) {
            // Same wrapping as the other queries, with the cause kept.
            throw new AppException("查询备份数据库实例失败", e);
        }
        LOGGER.info("2222");
        // Holds at most limit rows, each a HashMap keyed by the column names the metadata reports.
        return rows;
    }

    /**
     * @param dbInstanceName    数据库实例名称
     * @param dbName            数据库名称
     * @param entityId          实体ID
     * @param aggregationRuleId aggregationRuleId
     * @param queryStartTime    queryStartTime
     * @param queryEndTime      queryEndTime
     */
    @MethodService(name = "countHistoryAggregation", description = "查询备份库历史聚合数据量")
    public long countHistoryAggregation(RecordSet rs,
                                        String dbInstanceName,
                                        String dbName,
                                        String entityId,
                                        String aggregationRuleId,
                                        String queryStartTime,
                                        String queryEndTime) {
        // Same checks as searchHistoryAggregation without the column list and paging values.
        if (StringUtils.isBlank(dbInstanceName)) {
            throw new AppException("参数【dbInstanceName】不允许空值");
        }
        if (StringUtils.isBlank(dbName)) {
            throw new AppException("参数【dbName】不允许空值");
        }
        if (StringUtils.isBlank(entityId)) {
            throw new AppException("参数【entityId】不允许空值");
        }
        if (StringUtils.isEmpty(aggregationRuleId)) {
            throw new AppException("参数【aggregationRuleId】不允许空值");
        }
        LocalDateTime qStartTime = null;
        if (StringUtils.isBlank(queryStartTime)) {
            throw new AppException("参数【queryStartTime】不允许空值");
        } else {
            try {
                qStartTime = LocalDateTime.parse(queryStartTime, BackupConstants.DATE_SECOND_DTF);
            } catch (Exception e) {
                throw new AppException("参数【queryStartTime】格式错误");
            }
        }
        LocalDateTime qEndTime = null;
        if (StringUtils.isBlank(queryEndTime)) {
            throw new AppException("参数【queryEndTime】不允许空值");
        } else {
            try {
                qEndTime = LocalDateTime.parse(queryEndTime, BackupConstants.DATE_SECOND_DTF);
            } catch (Exception e) {
                throw new AppException("参数【queryEndTime】格式错误");
            }
        }

        // Entity existence check identical to the aggregation search.
        RecordSet entityRs = CommonUtils.getRecordSetByModelName(rs, "iiot_thing_entity");
        if (Objects.isNull(entityRs)) {
            throw new AppException(String.format("模型【%s】不存在", "iiot_thing_entity"));
        }
        List<Map<String, Object>> entityList = entityRs.search(Filter.equal("id", entityId),
                Collections.singletonList("*"), 1, 0, "");
        if (CollectionUtils.isEmpty(entityList)) {
            throw new AppException(String.format("实体【%s】不存在", entityId));
        }

        // Config lookup and TDENGINE check are the same as everywhere else in the class.
        RecordSet dbConfigRs = CommonUtils.getRecordSetByModelName(rs, "iiot_db_config");
        if (Objects.isNull(dbConfigRs)) {
            throw new AppException(String.format("模型【%s】不存在", "iiot_db_config"));
        }
        List<Map<String, Object>> dbConfigList = dbConfigRs.search(
                Filter.equal("name", dbInstanceName),
                Arrays.asList("url", "type", "database", "username", "password"), 1, 0, "");
        if (CollectionUtils.isEmpty(dbConfigList)) {
            throw new AppException(String.format("备份数据库实例【%s】不存在", dbInstanceName));
        }
        Map<String, Object> datasource = dbConfigList.get(0);
        SourceType dsType = SourceType.ofL2(MapUtils.getString(datasource, "type"));
        if (!dsType.equals(SourceType.TDENGINE)) {
            throw new AppException(String.format("备份数据库实例类型【%s】暂不支持", dsType.getL2()));
        }

        // The rule is resolved exactly as in the search, so with equal inputs the count covers the
        // same destination table.
        RecordSet aggRuleRs = CommonUtils.getRecordSetByModelName(rs, "iiot_aggregation_rule");
        if (Objects.isNull(aggRuleRs)) {
            throw new AppException(String.format("模型【%s】不存在", "iiot_aggregation_rule"));
        }
        List<Map<String, Object>> aggRuleList = aggRuleRs.search(Filter.equal("aggregation_rule_id", aggregationRuleId),
                Arrays.asList("id", "name", "agg_data_type", "agg_dest_table"), 1, 0, "");
        if (CollectionUtils.isEmpty(aggRuleList)) {
            throw new AppException(String.format("聚合规则【%s】不存在", aggregationRuleId));
        }
        Map<String, Object> aggRule = aggRuleList.get(0);
        String aggDestTable = MapUtils.getString(aggRule, "agg_dest_table");

        long rowCount = 0;

        String dsUrl = MapUtils.getString(datasource, "url");
        String dsUsername = MapUtils.getString(datasource, "username");
        String dsPassword = MapUtils.getString(datasource, "password");

        Tuple<LocalDateTime, LocalDateTime> timeRange = new Tuple<>(qStartTime, qEndTime);

        // The count SQL uses only the entity, the destination table and the window.
        String selectSQL = SqlUtils.makeHistoryAggregationCountSQL(entityId, aggDestTable, timeRange);

        try (Connection conn = TDengineUtils.getConnection(dsUrl, dsUsername, dsPassword, dbName, true);
             Statement stmt = conn.createStatement();
             ResultSet resultSet = stmt.executeQuery(selectSQL);) {
            // The total is read from the cnt column of the first row.
            resultSet.next();
            rowCount = resultSet.getLong("cnt");
        } catch (Exception e) {
            throw new AppException("查询备份数据库实例失败", e);
        }

        // Pairs with searchHistoryAggregation for the same entity, rule and window.
        return rowCount;
    }

    /**
     * @param dbInstanceName    数据库实例名称
     * @param dbName            数据库名称
     * @param entityId          实体ID
     * @param queryStartTime    queryStartTime
     * @param queryEndTime      queryEndTime
     * @param limit             分页取值范围[1, 10000]
     * @param offset            分页取值范围[0, ~)
     * @param order             排序
     */
    @MethodService(name = "searchHistoryAlarm", description = "查询备份库历史报警数据列表")
    public List<Map<String, Object>> searchHistoryAlarm(RecordSet rs,
                                                        String dbInstanceName,
                                                        String dbName,
                                                        String entityId,
                                                        String queryStartTime,
                                                        String queryEndTime,
                                                        List<String> properties,
                                                        Integer limit,
                                                        Integer offset,
                                                        String order) {
        // Alarm queries need no custom property ids or aggregation rule; the entity id and the
        // time window are the only filters besides paging.
        if (StringUtils.isBlank(dbInstanceName)) {
            throw new AppException("参数【dbInstanceName】不允许空值");
        }
        if (StringUtils.isBlank(dbName)) {
            throw new AppException("参数【dbName】不允许空值");
        }
        if (StringUtils.isBlank(entityId)) {
            throw new AppException("参数【entityId】不允许空值");
        }
        // Start and end times follow the same DATE_SECOND_DTF parsing rule as the other searches.
        LocalDateTime qStartTime = null;
        if (StringUtils.isBlank(queryStartTime)) {
            throw new AppException("参数【queryStartTime】不允许空值");
        } else {
            try {
                qStartTime = LocalDateTime.parse(queryStartTime, BackupConstants.DATE_SECOND_DTF);
            } catch (Exception e) {
                throw new AppException("参数【queryStartTime】格式错误");
            }
        }
        LocalDateTime qEndTime = null;
        if (StringUtils.isBlank(queryEndTime)) {
            throw new AppException("参数【queryEndTime】不允许空值");
        } else {
            try {
                qEndTime = LocalDateTime.parse(queryEndTime, BackupConstants.DATE_SECOND_DTF);
            } catch (Exception e) {
                throw new AppException("参数【queryEndTime】格式错误");
            }
        }
        // An empty or null column list is rejected before trimming.
        if (CollectionUtils.isEmpty(properties)) {
            throw new AppException("参数【properties】不允许空值");
        }
        // As in the aggregation search, only one "*" occurrence is removed and only when other
        // columns are also asked for.
        if (properties.size() > 1) {
            properties.remove("*");
        }
        // Null checks come first so the range comparisons never unbox a null Integer.
        if (Objects.isNull(limit)) {
            throw new AppException("参数【limit】不允许空值");
        }
        if (limit < 1 || limit > 10000) {
            throw new AppException("参数【limit】取值范围[1, 10000]");
        }
        if (Objects.isNull(offset)) {
            throw new AppException("参数【offset】不允许空值");
        }
        if (offset < 0) {
            throw new AppException("参数【offset】取值范围[0, ~)");
        }

        // The entity is checked for existence only; its fields are not used.
        RecordSet entityRs = CommonUtils.getRecordSetByModelName(rs, "iiot_thing_entity");
        if (Objects.isNull(entityRs)) {
            throw new AppException(String.format("模型【%s】不存在", "iiot_thing_entity"));
        }
        List<Map<String, Object>> entityList = entityRs.search(Filter.equal("id", entityId),
                Collections.singletonList("*"), 1, 0, "");
        if (CollectionUtils.isEmpty(entityList)) {
            throw new AppException(String.format("实体【%s】不存在", entityId));
        }

        // Config lookup and type check as in every other method.
        RecordSet dbConfigRs = CommonUtils.getRecordSetByModelName(rs, "iiot_db_config");
        if (Objects.isNull(dbConfigRs)) {
            throw new AppException(String.format("模型【%s】不存在", "iiot_db_config"));
        }
        List<Map<String, Object>> dbConfigList = dbConfigRs.search(
                Filter.equal("name", dbInstanceName),
                Arrays.asList("url", "type", "database", "username", "password"), 1, 0, "");
        if (CollectionUtils.isEmpty(dbConfigList)) {
            throw new AppException(String.format("备份数据库实例【%s】不存在", dbInstanceName));
        }
        Map<String, Object> datasource = dbConfigList.get(0);
        SourceType dsType = SourceType.ofL2(MapUtils.getString(datasource, "type"));
        if (!dsType.equals(SourceType.TDENGINE)) {
            throw new AppException(String.format("备份数据库实例类型【%s】暂不支持", dsType.getL2()));
        }

        List<Map<String, Object>> rows = new ArrayList<>();

        String dsUrl = MapUtils.getString(datasource, "url");
        String dsUsername = MapUtils.getString(datasource, "username");
        String dsPassword = MapUtils.getString(datasource, "password");

        Tuple<LocalDateTime, LocalDateTime> timeRange = new Tuple<>(qStartTime, qEndTime);

        // The SQL is built from the entity, the window, the trimmed column list, the paging values
        // and the order string.
        String selectSQL = SqlUtils.makeHistoryAlarmSelectSQL(entityId, timeRange, properties, limit, offset, order);

        try (Connection conn = TDengineUtils.getConnection(dsUrl, dsUsername, dsPassword, dbName, true);
             Statement stmt = conn.createStatement();
             ResultSet resultSet = stmt.executeQuery(selectSQL);) {
            // Same per-column mapping as the aggregation search: TIMESTAMP columns become
            // DATE_TIME_DTF strings and other columns keep their driver objects.
            int columnCount = resultSet.getMetaData().getColumnCount();
            while (resultSet.next()) {
                Map<String, Object> row = new HashMap<>();
                for (int i = 1; i <= columnCount; i++) {
                    String columnName = resultSet.getMetaData().getColumnName(i);
                    int columnType = resultSet.getMetaData().getColumnType(i);
                    if (columnType == Types.TIMESTAMP) {
                        row.put(columnName, resultSet.getTimestamp(i).toLocalDateTime().format(BackupConstants.DATE_TIME_DTF));
                    } else {
                        row.put(columnName, resultSet.getObject(i));
                    }
                }
                rows.add(row);
            }
        } catch (Exception e) {
            // Same wrapping into one AppException with the cause kept.
            throw new AppException("查询备份数据库实例失败", e);
        }

        // At most limit alarm rows in query order.
        return rows;
    }

    /**
     * @param dbInstanceName 数据库实例名称
     * @param dbName         数据库名称
     * @param entityId       实体ID
     * @param queryStartTime queryStartTime
     * @param queryEndTime   queryEndTime
     */
    @MethodService(name = "countHistoryAlarm", description = "查询备份库历史报警数据量")
    public long countHistoryAlarm(RecordSet rs,
                                  String dbInstanceName,
                                  String dbName,
                                  String entityId,
                                  String queryStartTime,
                                  String queryEndTime) {
        // Same checks as searchHistoryAlarm without the column list and paging values.
        if (StringUtils.isBlank(dbInstanceName)) {
            throw new AppException("参数【dbInstanceName】不允许空值");
        }
        if (StringUtils.isBlank(dbName)) {
            throw new AppException("参数【dbName】不允许空值");
        }
        if (StringUtils.isBlank(entityId)) {
            throw new AppException("参数【entityId】不允许空值");
        }
        LocalDateTime qStartTime = null;
        if (StringUtils.isBlank(queryStartTime)) {
            throw new AppException("参数【queryStartTime】不允许空值");
        } else {
            try {
                qStartTime = LocalDateTime.parse(queryStartTime, BackupConstants.DATE_SECOND_DTF);
            } catch (Exception e) {
                throw new AppException("参数【queryStartTime】格式错误");
            }
        }
        LocalDateTime qEndTime = null;
        if (StringUtils.isBlank(queryEndTime)) {
            throw new AppException("参数【queryEndTime】不允许空值");
        } else {
            try {
                qEndTime = LocalDateTime.parse(queryEndTime, BackupConstants.DATE_SECOND_DTF);
            } catch (Exception e) {
                throw new AppException("参数【queryEndTime】格式错误");
            }
        }

        // Entity existence check identical to the alarm search.
        RecordSet entityRs = CommonUtils.getRecordSetByModelName(rs, "iiot_thing_entity");
        if (Objects.isNull(entityRs)) {
            throw new AppException(String.format("模型【%s】不存在", "iiot_thing_entity"));
        }
        List<Map<String, Object>> entityList = entityRs.search(Filter.equal("id", entityId),
                Collections.singletonList("*"), 1, 0, "");
        if (CollectionUtils.isEmpty(entityList)) {
            throw new AppException(String.format("实体【%s】不存在", entityId));
        }

        // Config lookup and TDENGINE check shared with every other method.
        RecordSet dbConfigRs = CommonUtils.getRecordSetByModelName(rs, "iiot_db_config");
        if (Objects.isNull(dbConfigRs)) {
            throw new AppException(String.format("模型【%s】不存在", "iiot_db_config"));
        }
        List<Map<String, Object>> dbConfigList = dbConfigRs.search(
                Filter.equal("name", dbInstanceName),
                Arrays.asList("url", "type", "database", "username", "password"), 1, 0, "");
        if (CollectionUtils.isEmpty(dbConfigList)) {
            throw new AppException(String.format("备份数据库实例【%s】不存在", dbInstanceName));
        }
        Map<String, Object> datasource = dbConfigList.get(0);
        SourceType dsType = SourceType.ofL2(MapUtils.getString(datasource, "type"));
        if (!dsType.equals(SourceType.TDENGINE)) {
            throw new AppException(String.format("备份数据库实例类型【%s】暂不支持", dsType.getL2()));
        }

        long rowCount = 0;

        String dsUrl = MapUtils.getString(datasource, "url");
        String dsUsername = MapUtils.getString(datasource, "username");
        String dsPassword = MapUtils.getString(datasource, "password");

        Tuple<LocalDateTime, LocalDateTime> timeRange = new Tuple<>(qStartTime, qEndTime);

        // The count SQL depends only on the entity and the window, matching the filters of
        // searchHistoryAlarm.
        String selectSQL = SqlUtils.makeHistoryAlarmCountSQL(entityId, timeRange);

        try (Connection conn = TDengineUtils.getConnection(dsUrl, dsUsername, dsPassword, dbName, true);
             Statement stmt = conn.createStatement();
             ResultSet resultSet = stmt.executeQuery(selectSQL);) {
            // The total comes from the cnt column of the first row.
            resultSet.next();
            rowCount = resultSet.getLong("cnt");
        } catch (Exception e) {
            throw new AppException("查询备份数据库实例失败", e);
        }

        // Pairs with searchHistoryAlarm pages over the same entity and window.
        return rowCount;
    }

}
