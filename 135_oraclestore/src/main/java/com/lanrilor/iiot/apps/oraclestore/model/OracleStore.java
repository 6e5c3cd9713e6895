/*
 * Keeps one Oracle connection setting plus a target table as a platform model record, and runs
 * table setup, row CRUD, filtered search and time-window aggregations against that table over
 * plain JDBC. Every data method takes a RecordSet that must hold exactly one record. It opens a
 * fresh connection through getConnection, builds SQL text, and turns result rows into maps. Tables
 * use one of two layouts chosen by agg_mode. In "sequence" tables each row holds one ENTITY_ID,
 * CUSTOM_PROPERTY_ID, TIME and VALUE. In "struct" tables each row holds ENTITY_ID, TIME and one
 * column per property. init must run first: it saves the record with columnsMap and
 * columnsTypeMap, which later calls use to restore field-name case and value types.
 */
package com.lanrilor.iiot.apps.oraclestore.model;

import com.lanrilor.iiot.apps.oraclestore.common.AdjacentType;
import com.lanrilor.iiot.apps.oraclestore.common.AdjacentUtils;
import com.lanrilor.iiot.apps.oraclestore.common.DateUtil;
import com.lanrilor.iiot.apps.oraclestore.common.KeyLogUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.Tuple;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;
import com.lanrilor.snest.sdk.annotation.meta.Property;
import com.lanrilor.snest.sdk.annotation.orm.Option;
import com.lanrilor.snest.sdk.annotation.orm.Selection;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import oracle.sql.TIMESTAMP;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Model(name = "iiot_oracle_store", type = Model.ModelType.Data, displayName = "oracle存储操作模型")
public class OracleStore extends BaseModel<OracleStore> {
    /**
     * Selects how getConnection and testConnection build the JDBC URL: "ip" combines ip_port with
     * sid, "jdbc" uses url; any other value makes getConnection throw.
     */
    @Property(displayName = "连接类型ip、jdbc")
    private String connect_type;
    /**
     * Used unchanged as the connection URL for the "jdbc" type; init also takes the third
     * colon-separated part after "@" from it and stores that as sid.
     */
    @Property(displayName = "url地址")
    private String url;
    /**
     * Combined with sid as "jdbc:oracle:thin:@<ip_port>:<sid>" when connect_type is "ip".
     */
    @Property(displayName = "ip:端口")
    private String ip_port;
    /**
     * The credentials here are read from the stored record by getConnection; testConnection reads
     * its own copy from the map it is given.
     */
    @Property(displayName = "用户名")
    private String username;
    @Property(displayName = "密码")
    private String password;
    /**
     * For the "jdbc" type init overwrites this with the value taken from url; for the "ip" type it
     * is saved as the caller supplied it.
     */
    @Property(displayName = "SID")
    private String sid;
    /**
     * Upper-cased wherever SQL is built, so it matches the name createTable produces; one record
     * serves exactly one table.
     */
    @Property(displayName = "表名")
    private String table_name;
    /**
     * Code only ever compares this with "sequence" and "struct"; any other value falls through the
     * mode branches, giving null SQL or an explicit error depending on the method.
     */
    @Property(displayName = "聚合模式")
    @Selection(values = {@Option(label = "sequence", value = "时序存储"), @Option(label = "struct", value = "结构化存储")}, multiple = true)
    private String agg_mode;
    /**
     * Upper-case column name mapped to the original field name, built by init from table_tags and
     * table_fields; transferUpperResultToOrigin reads it to rename result keys.
     */
    @Property(displayName = "字段映射")
    private Map<String, String> columnsMap;
    /**
     * Original field name mapped to a type name such as "Integer" or "DateTime";
     * getFirstOrLastValue uses it to turn struct values read back as text into typed values.
     */
    @Property(displayName = "字段类型映射")
    private Map<String, Object> columnsTypeMap;

    private final static Logger logger = LoggerFactory.getLogger(OracleStore.class);

    /**
     * Saves the connection record and then prepares the table. It looks up an existing record by
     * the map's id, updates it or creates a new one, then creates or extends the table from
     * table_fields and table_tags. Failures are logged and never thrown, so callers get no signal
     * that init failed.
     */
    @Override
    public void init(RecordSet rs, Map<String, Object> connectMap) {
        String connectType = (String) connectMap.get("connect_type");
        String username = (String) connectMap.get("username");
        String password = (String) connectMap.get("password");
        // A blank connect_type returns before anything is saved, so no record or table is created.
        if (StringUtils.isBlank(connectType)) {
            logger.error("oracle init失败，参数connect_type不能为空");
            return;
        }

        Connection conn = null;
        try {

            List<Map<String, Object>> storeMapList = null;
            if ("jdbc".equals(connectType)) {
                String url = (String) connectMap.get("url");
                // The search is limited to one row and only checks whether a record with this id
                // already exists.
                storeMapList = rs.search(Filter.equal("id", connectMap.get("id")), Collections.singletonList("id"), 1, 0, "");
                String sid = getSidFromUrl(url);
                // Written into the caller's map before the copy below is taken, so the derived sid
                // is saved with the record and getConnection can read it later.
                connectMap.put("sid", sid);
            } else if ("ip".equals(connectType)) {
                String ipPort = (String) connectMap.get("ip_port");
                storeMapList = rs.search(Filter.equal("id", connectMap.get("id")), Collections.singletonList("id"), 1, 0, "");
            }


            // A null list (neither known connect_type) counts the same as no match, so a new
            // record is created.
            boolean exist = !(Objects.isNull(storeMapList) || storeMapList.isEmpty());
            // A copy is saved, so removing the raw tag and field maps does not change the caller's
            // map; in the stored record they are replaced by the derived columnsMap and
            // columnsTypeMap.
            Map<String, Object> connectMapNew = new HashMap<>(connectMap);
            connectMapNew.remove("table_fields");
            connectMapNew.remove("table_tags");

            // Tags are the identifying columns and fields are the measured ones; both map a field
            // name to a type name understood by getColumnType.
            Map<String, Object> tableTags = (Map<String, Object>) connectMap.get("table_tags");
            Map<String, Object> tableFields = (Map<String, Object>) connectMap.get("table_fields");

            // Example: tags {"entity_id":"String"} and fields {"value":"Double"} give
            // {"ENTITY_ID":"entity_id","VALUE":"value"}.
            Map<String, String> columnsFields = getUpperFieldMap(tableTags, tableFields);
            connectMapNew.put("columnsMap", columnsFields);

            Map<String, Object> columnsFieldTypes = getFieldTypeMap(tableTags, tableFields);
            connectMapNew.put("columnsTypeMap", columnsFieldTypes);

            // rs is replaced by the single created or browsed record, because createOrUpdateTable
            // and getConnection reject a RecordSet whose size is not 1.
            if (!exist) {
                rs = rs.create(Collections.singletonList(connectMapNew));
            } else {
                rs = rs.browse(new String[]{MapUtils.getString(storeMapList.get(0), "id")});
                rs.update(connectMapNew);
            }

            //初始化加入建库建表相关操作
            if (Objects.isNull(tableFields) || tableFields.isEmpty()) {
                // A record may be saved without any field definitions; then no DDL runs.
                return;
            }

            String tableName = (String) connectMap.get("table_name");
            // On an existing table only tableFields are checked for missing columns; tags are used
            // only when the table is first created.
            createOrUpdateTable(rs, tableName, tableFields, tableTags);

        } catch (Exception ex) {
            // Any exception, including connection failures rethrown by getConnection, ends here.
            logger.error("init oracle_store失败：" + ex);
        }
    }

    /**
     * Checks the settings in the given map without saving or reading any record. It connects, runs
     * SELECT 1 FROM DUAL, and returns (true, "") on success or (false, reason) on any failure.
     * Closing the resources can still throw the declared SQLException.
     */
    @Override
    public Tuple<Boolean, String> testConnection(RecordSet rs, Map<String, Object> connectMap) throws SQLException {

        String connectType = (String) connectMap.get("connect_type");
        String username = (String) connectMap.get("username");
        String password = (String) connectMap.get("password");
        if (StringUtils.isBlank(connectType)) {
            return new Tuple<>(false, "connectType不能为空");
        }

        Connection connection = null;
        Statement statement = null;
        ResultSet resultSet = null;

        try {
            String connectUrl;
            // The "ip" type takes sid straight from the map, because here there is no url to
            // derive it from.
            if ("ip".equals(connectType)) {
                String ipPort = (String) connectMap.get("ip_port");
                String sid = MapUtils.getString(connectMap, "sid");
                connectUrl = String.format("jdbc:oracle:thin:@%s:%s", ipPort, sid);
            } else if ("jdbc".equals(connectType)) {
                String url = (String) connectMap.get("url");
                String sid = getSidFromUrl(url);
                // Cuts the url right after the sid, which drops a trailing "?..." part. Example:
                // "jdbc:oracle:thin:@h:1521:ORCL?x=1" gives sid "ORCL" and connects to
                // "jdbc:oracle:thin:@h:1521:ORCL".
                connectUrl = url.substring(0, url.indexOf(sid) + sid.length());
            } else {
                // Thrown inside the try, so the catch below turns it into (false, message) instead
                // of letting it escape.
                throw new AppException("不支持的connectType：" + connectType);
            }

            connection = DriverManager.getConnection(connectUrl, username, password);
            statement = connection.createStatement();
            resultSet = statement.executeQuery("SELECT 1 FROM DUAL");

            // DUAL yields exactly one row on a working connection, so a missing first row is
            // reported as a failed connection.
            boolean isConnected = resultSet.next();
            if (isConnected == false) {
                return new Tuple<>(false, "连接失败");
            }

            return new Tuple<>(true, "");
        } catch (Exception e) {
            logger.error("oracle test connection发生异常: " + e);
            return new Tuple<>(false, e.getMessage());
        } finally {
            // Closed in reverse order of opening, and each is checked for null because an early
            // failure leaves the later ones unset.
            if (resultSet != null) resultSet.close();
            if (statement != null) statement.close();
            if (connection != null) connection.close();
        }
    }

    @Override
    public boolean existsDB(Connection conn, String sid) {
        return true;
    }

    @Override
    public void createDB(Connection conn, String dbname) {

    }

    /**
     * Opens a connection only for this check. query(Connection) already logs SQL errors and
     * returns an empty list, so a failed lookup also reports false.
     */
    public boolean existsTable(RecordSet rs, String tableName) {
        if (Objects.isNull(rs) || rs.size() != 1) {
            throw new AppException("createData参数rs异常，期望单一记录");
        }
        try (Connection connection = getConnection(rs);) {
            return existsTable(connection, tableName);
        } catch (SQLException e) {
            logger.error("oracle existsTable发生异常：" + e);
            return false;
        }
    }

    /**
     * Unlike the sibling wrappers, an invalid rs is logged and gives false instead of throwing.
     */
    public boolean createTable(RecordSet rs, String tableName, Map<String, Object> tableFields, Map<String, Object> tableTags) {
        if (rs == null || rs.size() != 1) {
            logger.warn("oracle创建表失败，参数rs期望单一记录");
            return false;
        }
        try (Connection connection = getConnection(rs);) {
            return createTable(connection, tableName, tableFields, tableTags);
        } catch (SQLException e) {
            logger.error("oracle createTable发生异常：" + e);
            return false;
        }
    }

    /**
     * Empty or null columns return false before any connection is opened; otherwise only columns
     * missing from the table are added.
     */
    @Override
    public boolean updateTable(RecordSet rs, String tableName, Map<String, Object> columns) {
        if (Objects.isNull(rs) || rs.size() != 1) {
            throw new AppException("createData参数rs异常，期望单一记录");
        }
        if (Objects.isNull(columns) || columns.isEmpty()) {
            return false;
        }
        try (Connection connection = getConnection(rs);) {
            return updateTable(connection, tableName, columns);
        } catch (SQLException e) {
            logger.error("oracle updateTable发生异常：" + e);
            return false;
        }
    }

    /**
     * Drops the table named in the record. A blank name does nothing, and SQL or connection
     * failures are logged, not thrown.
     */
    @Override
    public void dropTable(RecordSet rs) {
        if (Objects.isNull(rs) || rs.size() != 1) {
            throw new AppException("dropTable参数rs异常，期望单一记录");
        }
        try (Connection connection = getConnection(rs);) {

            String tableName = rs.getStr("table_name");
            if (StringUtils.isNotBlank(tableName)) {

                // Upper-cased to match the unquoted upper-case name createTable used.
                String sql = "DROP TABLE " + tableName.toUpperCase() + "";

                try (PreparedStatement statement = connection.prepareStatement(sql)) {
                    statement.executeUpdate();
                } catch (SQLException e) {
                    logger.error("oracle dropTable发生异常【" + sql + "】：" + e);
                }
            }
        } catch (Exception e) {
            logger.error("oracle dropTable发生异常：" + e);
        }
    }

    /**
     * Finds which of the given rows already exist. Each row becomes a parenthesised AND of column
     * equalities, and the rows are ORed into one SELECT. Result keys use original field names and
     * time columns become epoch milliseconds. Empty dataList, null columns or any failure give
     * null.
     */
    @Override
    public List<Map<String, Object>> checkExistsData(RecordSet rs, List<Map<String, Object>> dataList, List<String> columns) {
        if (Objects.isNull(rs) || rs.size() != 1) {
            throw new AppException("createData参数rs异常，期望单一记录");
        }
        if (Objects.isNull(dataList) || dataList.isEmpty()) {
            return null;
        }
        if (Objects.isNull(columns)) {
            return null;
        }
        // Copied so the removal below does not alter the caller's list.
        List<String> columnsFinal = new ArrayList<>(columns);
        try {
            String tableName = rs.getStr("table_name").toUpperCase();
            String sql = String.format("SELECT * FROM %s WHERE ", tableName);
            List<String> whereList = new ArrayList<>();

            String aggMode = rs.getStr("agg_mode");

            // Only sequence tables have a CUSTOM_PROPERTY_ID column, so struct tables are matched
            // without it.
            if (!"sequence".equals(aggMode)) {
                columnsFinal.remove("custom_property_id");
            }

            for (Map<String, Object> data : dataList) {

                StringBuilder whereBuilder = new StringBuilder();
                whereBuilder.append("(");
                List<String> andWheres = new ArrayList<>();

                for (String column : columnsFinal) {
                    // The loop stops at the first column this row lacks, so the row is matched
                    // only on the columns before it. Example: with columns [entity_id, time] and a
                    // row without time, only ENTITY_ID is compared.
                    if (!data.containsKey(column)) {
                        break;
                    }
                    Object value = data.get(column);
                    String valueStr;
                    if (column.equals("time")) {
                        // The time value must be text in the 'YYYY-MM-DD HH24:MI:SS.FF' form;
                        // toLiteral only quotes it.
                        valueStr = "TO_TIMESTAMP(" + toLiteral(value) + ",'YYYY-MM-DD HH24:MI:SS.FF')";
                    } else if ((value instanceof Number) || (value instanceof Boolean)) {
                        // Numbers and booleans go in unquoted; all other values are quoted by
                        // toLiteral, which doubles embedded single quotes.
                        valueStr = String.valueOf(value);
                    } else {
                        valueStr = toLiteral(value);
                    }
                    // The column is upper-cased and double-quoted so it matches the upper-case
                    // names createTable gave the columns exactly.
                    andWheres.add(String.format("%s=%s", toIdentifier(column.toUpperCase()), valueStr));
                }

                whereBuilder.append(String.join(" AND ", andWheres));
                whereBuilder.append(")");
                whereList.add(whereBuilder.toString());
            }
            // Example: rows {entity_id:e1} and {entity_id:e2} give SELECT * FROM T WHERE
            // ("ENTITY_ID"='e1') OR ("ENTITY_ID"='e2').
            sql += String.join(" OR ", whereList);

            List<Map<String, Object>> queryResult = query(rs, sql);

            // Renames upper-case keys back to the original field names through columnsMap, so the
            // checks below use lower-case names.
            List<Map<String, Object>> result = transferUpperResultToOrigin(rs, queryResult);

            if (result != null) {
                for (Map<String, Object> resultItem : result) {

                    if (resultItem.containsKey("ID")) {
                        resultItem.put("id", resultItem.remove("ID"));
                    }
                    if (resultItem.containsKey("time")) {
                        // Time columns come back as driver timestamp objects; DateUtil turns them
                        // into epoch milliseconds so callers can compare them with their input.
                        resultItem.put("time", DateUtil.getTimestampFromOracleTime(resultItem.get("time")));
                    }
                    if (resultItem.containsKey("exec_time")) {
                        resultItem.put("exec_time", DateUtil.getTimestampFromOracleTime(resultItem.get("exec_time")));
                    }
                    if (resultItem.containsKey("start_time")) {
                        resultItem.put("start_time", DateUtil.getTimestampFromOracleTime(resultItem.get("start_time")));
                    }
                    if (resultItem.containsKey("end_time")) {
                        resultItem.put("end_time", DateUtil.getTimestampFromOracleTime(resultItem.get("end_time")));
                    }
                }
            }
            return result;
        } catch (Exception e) {
            // Errors are logged with the stack trace and end in the same null that empty input
            // returns.
            logger.error("checkExistsData异常", e);
        }

        return null;
    }

    @Override
    public boolean createData(RecordSet rs, List<Map<String, Object>> fields) throws SQLException {
        if (Objects.isNull(rs) || rs.size() != 1) {
            throw new AppException("createData参数rs异常，期望单一记录");
        }

        Connection connection = null;
        PreparedStatement statement = null;

        String tableName = rs.getStr("table_name").toUpperCase();
        StringBuilder sql = new StringBuilder();
        sql.append("INSERT INTO ").append(tableName).append(" (");

        try {
            List<Map<String, Object>> finalFields = new ArrayList<>();
            List<String> columnList = new ArrayList<>();

            // Keys are upper-cased to match the table's columns; columnList keeps first-seen
            // order, and that order fixes both the column list and the placeholder positions.
            for (Map<String, Object> fieldItem : fields) {
                Map<String, Object> fieldNew = new HashMap<>();
                for (String key : fieldItem.keySet()) {
                    String keyUpper = key.toUpperCase();
                    fieldNew.put(keyUpper, fieldItem.get(key));
                    if (columnList.indexOf(keyUpper) < 0) {
                        columnList.add(keyUpper);
                    }
                }
                finalFields.add(fieldNew);
            }

            // 创建插入语句
            Map<String, Object> firstRecord = fields.get(0);
            for (String columnName : columnList) {
                sql.append(columnName.toUpperCase()).append(",");
            }
            // Removes the trailing comma left by the loop; the same is done after the
            // placeholders.
            sql.setLength(sql.length() - 1);
            sql.append(") VALUES ");
            sql.append("(");
            for (int i = 0; i < columnList.size(); i++) {
                sql.append("?,");
            }
            sql.setLength(sql.length() - 1);
            sql.append(")");

            connection = getConnection(rs);
            statement = connection.prepareStatement(sql.toString());

            for (Map<String, Object> record : finalFields) {
                // JDBC parameter indexes are 1-based.
                int parameterIndex = 1; // Start parameter index from 1

                for (String column : columnList) {
                    Object value = record.get(column);
                    // The four time columns must hold text that Timestamp.valueOf accepts
                    // ("yyyy-mm-dd hh:mm:ss[.f...]"); other text throws IllegalArgumentException,
                    // which this catch for SQLException does not handle.
                    if (value != null && (column.equals("START_TIME") || column.equals("END_TIME") ||
                            ((column.equals("TIME") || column.equals("EXEC_TIME"))))) {
                        value = Timestamp.valueOf(value.toString());
                    }
                    statement.setObject(parameterIndex, value);
                    parameterIndex++;
                }

                statement.addBatch();
            }

            // Sends every batched row in one round trip; the array holds one entry per row, so its
            // length is what gets logged.
            int[] result = statement.executeBatch();

            logger.info("oracle成功插入 " + result.length + " 条数据");
            return true;
        } catch (SQLException e) {
            logger.error("oracle createData发生异常【" + sql + "】：", e);
            return false;
        } finally {
            // Statement is closed before the connection; close failures here propagate as the
            // declared SQLException.
            if (statement != null) {
                statement.close();
            }

            if (connection != null) {
                connection.close();
            }
        }
    }

    @Override
    public boolean updateData(RecordSet rs, Map<String, Object> valueMap) throws SQLException {
        if (Objects.isNull(rs) || rs.size() != 1) {
            throw new AppException("updateData参数rs异常，期望单一记录");
        }

        Connection connection = null;
        PreparedStatement statement = null;

        String tableName = rs.getStr("table_name").toUpperCase();
        StringBuilder sql = new StringBuilder();
        sql.append("UPDATE ").append(tableName).append(" SET ");

        try {
            for (String columnName : valueMap.keySet()) {
                // Example: {id:"x", v:2} gives UPDATE T SET ID = ?, V = ? WHERE ID = ? (SET order
                // follows the map's key order).
                sql.append(columnName.toUpperCase()).append(" = ?, ");
            }

            // Trims the trailing ", " left after the last assignment.
            sql.setLength(sql.length() - 2);
            sql.append(" WHERE ID = ?");

            connection = getConnection(rs);
            statement = connection.prepareStatement(sql.toString());

            int index = 1;
            // values() iterates in the same order as the keySet() used above, so each value lands
            // on its own placeholder.
            for (Object value : valueMap.values()) {
                statement.setObject(index++, value);
            }

            // The lookup uses the lower-case key "id"; if it is absent, null is bound and WHERE ID
            // = NULL matches no row.
            statement.setObject(index, valueMap.get("id"));

            int result = statement.executeUpdate();

            logger.debug("oracle成功更新 " + result + " 条数据");
            // Returns true even when zero rows changed; only SQL errors give false.
            return true;
        } catch (SQLException e) {
            logger.error("oracle updateData发生异常【" + sql + "】：" + e);
            return false;
        } finally {
            if (statement != null) {
                statement.close();
            }

            if (connection != null) {
                connection.close();
            }
        }
    }

    /**
     * Deletes by ID with one placeholder per id, so ids are bound, not inlined. Empty or null ids
     * return false before any connection is opened.
     */
    public boolean deleteData(RecordSet rs, List<String> ids) {
        if (Objects.isNull(rs) || rs.size() != 1) {
            throw new AppException("deleteData参数rs异常，期望单一记录");
        }

        if (Objects.isNull(ids) || ids.isEmpty()) {
            logger.warn("deleteData参数ids不能为空");
            return false;
        }

        Connection connection = null;
        PreparedStatement statement = null;

        String tableName = rs.getStr("table_name");
        StringBuilder sql = new StringBuilder();
        // The table name goes in unquoted, so Oracle folds it to upper case and reaches the same
        // table the other methods name in upper case.
        sql.append("DELETE FROM ").append(tableName).append(" WHERE ID IN (");

        try {
            for (int i = 0; i < ids.size(); i++) {
                sql.append("?,");
            }
            sql.setLength(sql.length() - 1);
            sql.append(")");

            connection = getConnection(rs);
            statement = connection.prepareStatement(sql.toString());

            for (int i = 0; i < ids.size(); i++) {
                statement.setString(i + 1, ids.get(i));
            }

            int result = statement.executeUpdate();

            logger.debug("成功删除 " + result + " 条数据");

            return true;
        } catch (SQLException e) {
            logger.error("oracle deleteData发生异常【" + sql + "】：" + e);
            return false;
        } finally {
            if (statement != null) {
                // Close failures are swallowed here, so this method declares no SQLException.
                try {
                    statement.close();
                } catch (SQLException e) {
                    // close failure is ignored
                }
            }

            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException e) {
                    // close failure is ignored
                }
            }
        }
    }

    @Override
    public List<Map<String, Object>> searchData(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        if (Objects.isNull(rs) || rs.size() != 1) {
            throw new AppException("createData参数rs异常，期望单一记录");
        }

        String tableName = rs.getStr("table_name");

        String sql = getSqlFromFilter(filter, tableName, limit, offset, order);

        List<Map<String, Object>> resultByQuery = query(rs, sql);
        for (Map<String, Object> dataItem : resultByQuery) {
            // Only values of existing keys are replaced while iterating, which is not a structural
            // change, so the HashMap iteration stays valid.
            for (String key : dataItem.keySet()) {
                Object value = dataItem.get(key);
                if (value == null) {
                    continue;
                }

                if (value instanceof LocalDateTime) {
                    // The LocalDateTime is read as UTC when converted to epoch milliseconds before
                    // formatting.
                    String timeStr = DateUtil.formatDateMilliSecond(((LocalDateTime) value).toInstant(ZoneOffset.UTC).toEpochMilli());
                    dataItem.put(key, timeStr);
                } else if (value instanceof TIMESTAMP) {
                    // Driver TIMESTAMP values go through timestampValue(); its checked
                    // SQLException is rethrown unchecked because the method declares none.
                    String timeStr;
                    try {
                        timeStr = DateUtil.formatDateMilliSecond(((TIMESTAMP) value).timestampValue().getTime());
                    } catch (SQLException e) {
                        throw new RuntimeException(e);
                    }
                    dataItem.put(key, timeStr);
                }
            }
        }
        // Renaming happens after time formatting, so the loop above sees the upper-case keys the
        // query produced.
        List<Map<String, Object>> result = transferUpperResultToOrigin(rs, resultByQuery);
        return result;
    }

    @Override
    public Long countData(RecordSet rs, Filter filter) {
        if (Objects.isNull(rs) || rs.size() != 1) {
            throw new AppException("countData参数rs异常，期望单一记录");
        }

        String tableName = rs.getStr("table_name");

        String sql = getCountSqlFromFilter(filter, tableName);

        List<Map<String, Object>> result = query(rs, sql);
        if (result.size() > 0) {
            // The unquoted alias count is folded by Oracle to COUNT, hence the upper-case key.
            return Long.parseLong(result.get(0).get("COUNT").toString());
        }

        // An empty result, which query also returns after an SQL error, counts as zero.
        return Long.valueOf(0);
    }

    /**
     * Runs any SELECT and returns each row as a map keyed by column name from the result metadata.
     * Callers rely on quoted aliases such as "entity_id" staying lower case and unquoted names
     * coming back upper case. SQL errors are logged and yield the rows read so far, which is
     * usually an empty list, so this never throws SQLException.
     */
    private List<Map<String, Object>> query(Connection conn, String sql) {
        List<Map<String, Object>> resultList = new ArrayList<>();

        try (PreparedStatement statement = conn.prepareStatement(sql);
             ResultSet resultSet = statement.executeQuery()) {
            int columnCount = resultSet.getMetaData().getColumnCount();
            List<String> columnNames = new ArrayList<>();
            // Names are read once before the row loop; JDBC column indexes start at 1.
            for (int i = 1; i <= columnCount; i++) {
                columnNames.add(resultSet.getMetaData().getColumnName(i));
            }
            while (resultSet.next()) {
                Map<String, Object> row = new HashMap<>();
                for (String columnName : columnNames) {
                    Object value = resultSet.getObject(columnName);
                    row.put(columnName, value);
                }
                resultList.add(row);
            }
        } catch (SQLException e) {
            logger.error("oracle query发生异常【" + sql + "】：" + e);
        }
        return resultList;
    }

    /**
     * Opens a new connection for this one statement and closes it through try-with-resources.
     * Connection failures still surface as the exception getConnection throws.
     */
    public List<Map<String, Object>> query(RecordSet rs, String sql) {
        if (Objects.isNull(rs) || rs.size() != 1) {
            throw new AppException("query参数rs异常，期望单一记录");
        }
        try (Connection conn = getConnection(rs);) {
            return query(conn, sql);
        } catch (SQLException e) {
            logger.error("oracle query发生异常【" + sql + "】：" + e);
            return new ArrayList<>();
        }
    }

    /**
     * These five wrappers pass the SQL aggregate name straight into getNormalAggregation, so each
     * returns one value per entity and property for the half-open window [startTime, endTime).
     */
    @MethodService(description = "最大值")
    public List<Map<String, Object>> max(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        return getNormalAggregation(rs, "MAX", entityIds, customPropertyIds, startTime, endTime);
    }

    @MethodService(description = "最小值")
    public List<Map<String, Object>> min(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        return getNormalAggregation(rs, "MIN", entityIds, customPropertyIds, startTime, endTime);
    }

    @MethodService(description = "求和值")
    public List<Map<String, Object>> sum(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        return getNormalAggregation(rs, "SUM", entityIds, customPropertyIds, startTime, endTime);
    }

    @MethodService(description = "平均值")
    public List<Map<String, Object>> avg(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        return getNormalAggregation(rs, "AVG", entityIds, customPropertyIds, startTime, endTime);
    }

    @MethodService(description = "计数值")
    public List<Map<String, Object>> count(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        // middle relies on this COUNT result to learn how many non-null values each entity and
        // property pair holds.
        return getNormalAggregation(rs, "COUNT", entityIds, customPropertyIds, startTime, endTime);
    }

    @MethodService(description = "极差值")
    public List<Map<String, Object>> spread(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        if (Objects.isNull(rs) || rs.size() != 1) {
            throw new AppException("spread参数rs异常，期望单一记录");
        }

        String aggMode = rs.getStr("agg_mode");
        String tableName = rs.getStr("table_name");

        if (Objects.isNull(entityIds) || entityIds.isEmpty()) {
            logger.warn("spread实体ID列表不能为空");
            return null;
        }
        if (Objects.isNull(customPropertyIds) || customPropertyIds.isEmpty()) {
            logger.warn("spread属性ID列表不能为空");
            return null;
        }


        tableName = tableName.toUpperCase();

        String entityIdsStr = toLiteralList(entityIds);
        // Both bounds become formatted text for TO_TIMESTAMP; the window includes startTime and
        // excludes endTime.
        String startTimeStr = DateUtil.formatDateMilliSecond(startTime);
        String endTimeStr = DateUtil.formatDateMilliSecond(endTime);

        String sql = null;

        if ("sequence".equals(aggMode)) {

            String customPropertyIdsStr = toLiteralList(customPropertyIds);

            sql = "SELECT MAX(VALUE)-MIN(VALUE) AS \"value\", ENTITY_ID AS \"entity_id\", CUSTOM_PROPERTY_ID AS \"custom_property_id\" FROM " + tableName +
                    " WHERE ENTITY_ID IN (" + entityIdsStr + ") " +
                    " AND CUSTOM_PROPERTY_ID IN (" + customPropertyIdsStr + ") AND TIME >= TO_TIMESTAMP('" + startTimeStr + "','YYYY-MM-DD HH24:MI:SS.FF') AND TIME < TO_TIMESTAMP('" + endTimeStr + "','YYYY-MM-DD HH24:MI:SS.FF') GROUP BY ENTITY_ID, CUSTOM_PROPERTY_ID";

        } else if ("struct".equals(aggMode)) {
            // Example: property "temp" gives MAX("TEMP")-MIN("TEMP") AS "temp"; the quoted alias
            // keeps the caller's case so getStructResult can use it as custom_property_id.
            String customPropertyIdsStr = customPropertyIds.stream().map(bean -> String.format("MAX(%s)-MIN(%s) AS %s", toIdentifier(bean.toUpperCase()), toIdentifier(bean.toUpperCase()), toIdentifier(bean))).collect(Collectors.joining(","));
            sql = "SELECT ENTITY_ID AS \"entity_id\"," + customPropertyIdsStr + " FROM " + tableName +
                    " WHERE ENTITY_ID IN (" + entityIdsStr + ") " +
                    " AND TIME >= TO_TIMESTAMP('" + startTimeStr + "','YYYY-MM-DD HH24:MI:SS.FF') AND TIME < TO_TIMESTAMP('" + endTimeStr + "','YYYY-MM-DD HH24:MI:SS.FF') GROUP BY ENTITY_ID";
        }

        try {
            List<Map<String, Object>> mapList = query(rs, sql);
            if ("struct".equals(aggMode)) {
                return getStructResult(mapList, startTime);
            } else {
                for (Map<String, Object> map : mapList) {
                    // Each aggregate row is stamped with the window start as its time.
                    map.put("time", startTime);
                }
                return mapList;
            }
        } catch (Exception e) {
            logger.error("oracle spread发生异常【" + sql + "】：" + e);
        }

        return null;
    }

    @MethodService(description = "第一条值")
    public List<Map<String, Object>> first(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        // FIRST_VALUE makes getFirstOrLastValue sort by TIME ascending.
        return getFirstOrLastValue(rs, "FIRST_VALUE", entityIds, customPropertyIds, startTime, endTime);
    }

    @MethodService(description = "中位数值")
    public List<Map<String, Object>> middle(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        if (Objects.isNull(rs) || rs.size() != 1) {
            throw new AppException("middle参数rs异常，期望单一记录");
        }

        String aggMode = rs.getStr("agg_mode");
        String tableName = rs.getStr("table_name").toUpperCase();

        if (Objects.isNull(entityIds) || entityIds.isEmpty()) {
            logger.warn("middle实体ID列表不能为空");
            return null;
        }
        if (Objects.isNull(customPropertyIds) || customPropertyIds.isEmpty()) {
            logger.warn("middle属性ID列表不能为空");
            return null;
        }

        String startTimeStr = DateUtil.formatDateMilliSecond(startTime);
        String endTimeStr = DateUtil.formatDateMilliSecond(endTime);

        List<Map<String, Object>> result = new ArrayList<>();

        List<Map<String, Object>> countsList = count(rs, entityIds, customPropertyIds, startTime, endTime);

        int pageSize = 100;
        // Ceiling division: 250 pairs give (250 + 99) / 100 = 3 pages.
        int pageCount = (countsList.size() + pageSize - 1) / pageSize;
        for (int i = 0; i < pageCount; i++) {
            List<Map<String, Object>> currentList = countsList.stream().skip(i * pageSize).limit(pageSize).collect(Collectors.toList());
            List<String> sqlList = new ArrayList<>();
            for (Map<String, Object> counts : currentList) {
                String entityId = MapUtils.getString(counts, "entity_id");
                String custom_property_id = MapUtils.getString(counts, "custom_property_id");
                // COUNT skips nulls here just as the IS NOT NULL filters below do, so the offsets
                // stay inside the rows those queries see.
                int count = MapUtils.getIntValue(counts, "value");
                if (count == 0) {
                    continue;
                }
                String entityIdLiteral = toLiteral(entityId);
                String customPropertyIdLiteral = toLiteral(custom_property_id);

                if ("sequence".equals(aggMode)) {
                    String sql;
                    // Odd count n takes the single row at offset n / 2. Example: n = 5 gives
                    // OFFSET 2, the third row.
                    if (count % 2 == 1) {
                        sql = String.format("(SELECT TIME AS \"time\",VALUE AS \"value\",%s AS \"entity_id\",%s AS \"custom_property_id\" FROM %s WHERE " +
                                        "ENTITY_ID=%s AND CUSTOM_PROPERTY_ID=%s AND TIME>=TO_TIMESTAMP('%s','YYYY-MM-DD HH24:MI:SS.FF') AND TIME<TO_TIMESTAMP('%s','YYYY-MM-DD HH24:MI:SS.FF')  " +
                                        "AND VALUE IS NOT NULL ORDER BY TIME OFFSET %s ROWS FETCH NEXT 1 ROWS ONLY)",
                                entityIdLiteral, customPropertyIdLiteral, tableName, entityIdLiteral, customPropertyIdLiteral, startTimeStr, endTimeStr, count / 2);
                    } else {
                        // Even count n averages the two rows at offsets n / 2 - 1 and n / 2,
                        // reporting the earlier time. Example: n = 4 gives OFFSET 1 FETCH NEXT 2.
                        // The %S specifier only upper-cases the formatted digits, which leaves
                        // them unchanged.
                        sql = String.format("(SELECT MIN(TIME) AS \"time\", AVG(VALUE) AS \"value\",%s AS \"entity_id\",%s AS \"custom_property_id\" " +
                                        "from (SELECT * FROM %s WHERE ENTITY_ID=%s AND CUSTOM_PROPERTY_ID=%s AND " +
                                        "TIME >= TO_TIMESTAMP('%s','YYYY-MM-DD HH24:MI:SS.FF') and TIME < TO_TIMESTAMP('%s','YYYY-MM-DD HH24:MI:SS.FF') AND VALUE IS NOT NULL ORDER BY TIME OFFSET %S ROWS FETCH NEXT 2 ROWS ONLY))",
                                entityIdLiteral, customPropertyIdLiteral, tableName, entityIdLiteral, customPropertyIdLiteral, startTimeStr, endTimeStr, count / 2 - 1);
                    }
                    sqlList.add(sql);
                } else {
                    // For struct tables the property is a column, so its upper-cased quoted name
                    // is both the value read and the null check.
                    String customPropertyColumn = toIdentifier(custom_property_id.toUpperCase());
                    String sql;
                    if (count % 2 == 1) {
                        sql = String.format("(SELECT TIME AS \"time\",%s AS \"value\",%s AS \"entity_id\",%s AS \"custom_property_id\" FROM %s WHERE " +
                                        "ENTITY_ID=%s AND %s IS NOT NULL AND TIME>=TO_TIMESTAMP('%s','YYYY-MM-DD HH24:MI:SS.FF') AND TIME<TO_TIMESTAMP('%s','YYYY-MM-DD HH24:MI:SS.FF')  " +
                                        "ORDER BY TIME OFFSET %s ROWS FETCH NEXT 1 ROWS ONLY)",
                                customPropertyColumn, entityIdLiteral, customPropertyIdLiteral, tableName, entityIdLiteral, customPropertyColumn, startTimeStr, endTimeStr, count / 2);
                    } else {
                        sql = String.format("(SELECT MIN(TIME) AS \"time\", AVG(%s) AS \"value\",%s AS \"entity_id\",%s AS \"custom_property_id\" " +
                                        "FROM (SELECT * FROM %s WHERE ENTITY_ID=%s AND %s IS NOT NULL AND " +
                                        "TIME>=TO_TIMESTAMP('%s','YYYY-MM-DD HH24:MI:SS.FF') AND TIME<TO_TIMESTAMP('%s','YYYY-MM-DD HH24:MI:SS.FF')  " +
                                        "ORDER BY TIME OFFSET %S ROWS FETCH NEXT 2 ROWS ONLY))",
                                customPropertyColumn, entityIdLiteral, customPropertyIdLiteral, tableName, entityIdLiteral, customPropertyColumn, startTimeStr, endTimeStr, count / 2 - 1);
                    }
                    sqlList.add(sql);
                }
            }
            if (sqlList.size() > 0) {
                // Each subquery is parenthesised and the union is wrapped in an outer SELECT named
                // TMP, so the whole page runs as one statement.
                String resultSql = String.format("SELECT * FROM (%s) TMP", String.join(" UNION ALL ", sqlList));
                List<Map<String, Object>> currentResult = query(rs, resultSql);
                for (Map<String, Object> item : currentResult) {
                    // The chosen row's own TIME is replaced by the window start, in line with the
                    // other aggregations.
                    item.put("time", startTime);
                }
                result.addAll(currentResult);
            }
        }

        return result;
    }

    @MethodService(description = "最后一条值")
    public List<Map<String, Object>> last(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        // LAST_VALUE makes getFirstOrLastValue sort by TIME descending.
        return getFirstOrLastValue(rs, "LAST_VALUE", entityIds, customPropertyIds, startTime, endTime);
    }

    @MethodService(description = "去重计数值")
    public List<Map<String, Object>> discount(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        if (Objects.isNull(rs) || rs.size() != 1) {
            throw new AppException("discount参数rs异常，期望单一记录");
        }
        String aggMode = rs.getStr("agg_mode");
        String tableName = rs.getStr("table_name").toUpperCase();

        String entityIdsStr = toLiteralList(entityIds);
        String customPropertyIdsStr = toLiteralList(customPropertyIds);
        String startTimeStr = DateUtil.formatDateMilliSecond(startTime);
        String endTimeStr = DateUtil.formatDateMilliSecond(endTime);
        String sql = null;
        try {
            if ("sequence".equals(aggMode)) {
                // Example: entity 'e1' with values 1, 1 and 2 for property 'p' in the window gives
                // one row (e1, p, 2).
                sql = "SELECT ENTITY_ID AS \"entity_id\",CUSTOM_PROPERTY_ID AS \"custom_property_id\",COUNT(DISTINCT VALUE) AS \"value\" FROM " + tableName +
                        " WHERE CUSTOM_PROPERTY_ID IN(" + customPropertyIdsStr + ") AND ENTITY_ID IN(" + entityIdsStr + ") AND TIME >= TO_TIMESTAMP('" + startTimeStr + "','YYYY-MM-DD HH24:MI:SS.FF') AND TIME < TO_TIMESTAMP('" + endTimeStr + "','YYYY-MM-DD HH24:MI:SS.FF') GROUP BY ENTITY_ID,CUSTOM_PROPERTY_ID";
            } else if ("struct".equals(aggMode)) {
                // One COUNT(DISTINCT) per property column, each aliased back to the caller's
                // spelling of the property id.
                String countStr = customPropertyIds.stream().map(p -> "COUNT(DISTINCT " + toIdentifier(p.toUpperCase()) + ") as " + toIdentifier(p)).collect(Collectors.joining(","));
                sql = "SELECT ENTITY_ID AS \"entity_id\"," + countStr + " FROM " + tableName + " WHERE ENTITY_ID IN(" + entityIdsStr + ") AND " +
                        "TIME >= TO_TIMESTAMP('" + startTimeStr + "','YYYY-MM-DD HH24:MI:SS.FF') AND TIME < TO_TIMESTAMP('" + endTimeStr + "','YYYY-MM-DD HH24:MI:SS.FF') GROUP BY ENTITY_ID";
            }

            List<Map<String, Object>> mapList = query(rs, sql);

            if ("struct".equals(aggMode)) {
                List<Map<String, Object>> resultMapList = new ArrayList<>();
                // Example: the row {entity_id:e1, a:3, b:1} becomes (e1, a, 3) and (e1, b, 1),
                // each with time startTime.
                for (Map<String, Object> map : mapList) {
                    String entityId = (String) map.get("entity_id");
                    for (Map.Entry<String, Object> entry : map.entrySet()) {
                        String key = entry.getKey();
                        if (!"entity_id".equals(key)) {
                            Object value = entry.getValue();
                            Map<String, Object> resultMap = new HashMap<>();
                            resultMap.put("time", startTime);
                            resultMap.put("entity_id", entityId);
                            resultMap.put("custom_property_id", key);
                            resultMap.put("value", value);
                            resultMapList.add(resultMap);
                        }
                    }
                }
                return resultMapList;
            } else {
                for (Map<String, Object> map : mapList) {
                    map.put("time", startTime);
                }
                return mapList;
            }
        } catch (Exception e) {
            logger.error("oracle discount发生异常【" + sql + "】：" + e);
        }
        return null;
    }

    @MethodService(description = "状态聚合值")
    public List<Map<String, Object>> state(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        if (Objects.isNull(rs) || rs.size() != 1) {
            throw new AppException("state参数rs异常，期望单一记录");
        }
        String tableName = rs.getStr("table_name").toUpperCase();
        String aggMode = rs.getStr("agg_mode");

        List<Map<String, Object>> result = new ArrayList<>();
        String sql = null;

        String entityIdsStr = toLiteralList(entityIds);
        String startTimeStr = DateUtil.formatDateMilliSecond(startTime);
        String endTimeStr = DateUtil.formatDateMilliSecond(endTime);
        try {
            if ("sequence".equals(aggMode)) {
                String customPropertyIdsStr = toLiteralList(customPropertyIds);
                // Raw rows are read ordered by TIME, since durations are measured between
                // neighbouring rows.
                sql = "SELECT ENTITY_ID AS \"entity_id\", CUSTOM_PROPERTY_ID AS \"custom_property_id\", VALUE as \"value\", TIME as \"time\" FROM " + tableName +
                        " WHERE ENTITY_ID IN   (" + entityIdsStr + ") AND CUSTOM_PROPERTY_ID IN (" + customPropertyIdsStr + ") AND TIME >= TO_TIMESTAMP('" + startTimeStr + "','YYYY-MM-DD HH24:MI:SS.FF') AND TIME < TO_TIMESTAMP('" + endTimeStr + "','YYYY-MM-DD HH24:MI:SS.FF') ORDER BY TIME";
                dealStateResult(endTime, query(rs, sql), result);
            } else if ("struct".equals(aggMode)) {
                String customPropertyIdsStr = customPropertyIds.stream().map(bean -> toIdentifier(bean.toUpperCase()) + " AS " + toIdentifier(bean)).collect(Collectors.joining(","));
                sql = "SELECT ENTITY_ID AS \"entity_id\", TIME as \"time\"," + customPropertyIdsStr + " FROM " + tableName + " WHERE " +
                        "ENTITY_ID IN(" + entityIdsStr + ") AND TIME >= TO_TIMESTAMP('" + startTimeStr + "','YYYY-MM-DD HH24:MI:SS.FF') AND " +
                        "TIME < TO_TIMESTAMP('" + endTimeStr + "','YYYY-MM-DD HH24:MI:SS.FF') ORDER BY TIME";
                List<Map<String, Object>> temps = query(rs, sql);
                List<Map<String, Object>> temps1 = new ArrayList<>();
                for (Map<String, Object> temp : temps) {
                    for (String customPropertyId : customPropertyIds) {
                        // A property that is null in a struct row adds no row, so the null does
                        // not break or end a run.
                        if (temp.get(customPropertyId) != null) {
                            // The double-brace initializer builds an anonymous HashMap subclass
                            // that captures temp and customPropertyId for this one entry.
                            temps1.add(new HashMap<String, Object>() {{
                                put("entity_id", temp.get("entity_id"));
                                put("custom_property_id", customPropertyId);
                                put("value", temp.get(customPropertyId));
                                put("time", temp.get("time"));
                            }});
                        }
                    }
                }

                dealStateResult(endTime, temps1, result);

            } else {
                logger.error("oracle state异常：不支持的聚合模式");
                // Any mode other than the two known ones gives null instead of an empty list.
                return null;
            }
        } catch (Exception e) {
            logger.error("oracle state发生异常【" + sql + "】：" + e);
            return null;
        }

        return result;
    }

    @MethodService(description = "相邻和")
    public List<Map<String, Object>> adjacentSum(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        // The four adjacent wrappers differ only in the AdjacentType passed on;
        // AdjacentUtils.getAdjacent does the arithmetic for each value.
        return getAdjacentResult(rs, AdjacentType.ADJACENT_SUM, entityIds, customPropertyIds, startTime, endTime);
    }

    @MethodService(description = "相邻差")
    public List<Map<String, Object>> adjacentDiff(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        return getAdjacentResult(rs, AdjacentType.ADJACENT_DIFF, entityIds, customPropertyIds, startTime, endTime);
    }

    @MethodService(description = "相邻和")
    public List<Map<String, Object>> adjacentMulti(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        return getAdjacentResult(rs, AdjacentType.ADJACENT_MULTI, entityIds, customPropertyIds, startTime, endTime);
    }

    @MethodService(description = "相邻和")
    public List<Map<String, Object>> adjacentDiffRate(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        return getAdjacentResult(rs, AdjacentType.ADJACENT_DIFF_RATE, entityIds, customPropertyIds, startTime, endTime);
    }

    /**
     * Groups rows by entity_id and custom_property_id, sorts each group by time, and merges
     * consecutive equal values into runs. Each run gets its first row's time, and its duration
     * reaches the next different value's time, or endTime for the last run. Example: times 0, 10
     * and 20 ms with values A, A and B, and endTime 30, give (A, time 0, duration 20) and (B, time
     * 20, duration 10).
     */
    private void dealStateResult(Long endTime, List<Map<String, Object>> temps, List<Map<String, Object>> result) {
        // SimpleEntry compares its key and value, so it serves as a two-part grouping key.
        Map<AbstractMap.SimpleEntry<String, String>, List<Map<String, Object>>> groupedTemps = temps.stream()
                .collect(Collectors.groupingBy(
                        temp -> new AbstractMap.SimpleEntry<>(temp.get("entity_id").toString(), temp.get("custom_property_id").toString())
                        , Collectors.toList()));

        for (Map.Entry<AbstractMap.SimpleEntry<String, String>, List<Map<String, Object>>> entry : groupedTemps.entrySet()) {
            List<Map<String, Object>> mapList = entry.getValue();

            // Handles the three time types the driver may return; two different types in the same
            // pair throw AppException and stop the whole state call.
            Comparator<Map<String, Object>> timestampComparator = (m1, m2) -> {
                Object time1 = m1.get("time");
                Object time2 = m2.get("time");

                if (time1 instanceof LocalDateTime && time2 instanceof LocalDateTime) {
                    return ((LocalDateTime) time1).compareTo((LocalDateTime) time2);
                } else if (time1 instanceof Timestamp && time2 instanceof Timestamp) {
                    return ((Timestamp) time1).compareTo((Timestamp) time2);
                } else if (time1 instanceof TIMESTAMP && time2 instanceof TIMESTAMP) {
                    try {
                        Timestamp t1 = ((TIMESTAMP) time1).timestampValue();
                        Timestamp t2 = ((TIMESTAMP) time2).timestampValue();

                        return t1.compareTo(t2);
                    } catch (SQLException e) {
                        logger.error("时间解析异常：{},{}", time1, time2, e);
                        throw new AppException("时间解析异常：{},{}", time1, time2);
                    }
                } else {
                    throw new AppException("time数据类型异常:" + "time1类型为：" + time1.getClass().getSimpleName());
                }
            };
            // Sorting each group on its own keeps the run scan correct whatever order the rows
            // arrived in.
            mapList.sort(timestampComparator);

            for (int i = 0; i < mapList.size(); i++) {
                Map<String, Object> currentMap = mapList.get(i);
                long duration = 0;

                Long currentTime = DateUtil.getTimestampFromOracleTime(currentMap.get("time"));
                Object value = currentMap.get("value");
                Boolean nextIsSame = true;


                // Moves i to the last row of the current run; the outer loop's i++ then starts at
                // the first row with a different value.
                while (i < mapList.size() - 1 && nextIsSame) {
                    Map<String, Object> nextMap = mapList.get(i + 1);
                    if (Objects.equals(value, nextMap.get("value"))) {
                        i++;
                    } else {
                        nextIsSame = false;
                    }
                }

                if (i < mapList.size() - 1) {
                    Map<String, Object> nextMap = mapList.get(i + 1);
                    Long nextTime = DateUtil.getTimestampFromOracleTime(nextMap.get("time"));
                    duration = nextTime - currentTime;
                } else {
                    // The last run is closed at endTime, not at a row's time.
                    duration = endTime - currentTime;
                }

                String tempStr = (String) currentMap.get("custom_property_id");
                String[] parts = tempStr.split("_", 2);
                // A run is added only when its custom_property_id contains an underscore; ids
                // without one give no output.
                if (parts.length == 2) {
                    String entityId = currentMap.get("entity_id").toString();
                    String customPropertyId = currentMap.get("custom_property_id").toString();
                    long timestamp = DateUtil.getTimestampFromOracleTime(currentMap.get("time"));
                    Map<String, Object> map = new HashMap<>();
                    map.put("entity_id", entityId);
                    map.put("custom_property_id", customPropertyId);
                    map.put("value", value);
                    map.put("time", timestamp);
                    map.put("duration", duration);
                    result.add(map);
                }
            }
        }
    }

    /**
     * Returns, for each entity and property, the earliest or latest non-null value in [startTime,
     * endTime), stamped with startTime. method picks the sort direction; rs must hold one record,
     * and empty id lists give null.
     */
    private List<Map<String, Object>> getFirstOrLastValue(RecordSet rs, String method, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        if (Objects.isNull(rs) || rs.size() != 1) {
            throw new AppException("last参数rs异常，期望单一记录");
        }
        if (Objects.isNull(entityIds) || entityIds.isEmpty()) {
            logger.warn("getFirstOrLastValue实体ID列表不能为空");
            return null;
        }
        if (Objects.isNull(customPropertyIds) || customPropertyIds.isEmpty()) {
            logger.warn("getFirstOrLastValue属性ID列表不能为空");
            return null;
        }

        String aggMode = rs.getStr("agg_mode");
        String tableName = rs.getStr("table_name").toUpperCase();

        String entityIdsStr = toLiteralList(entityIds);
        String startTimeStr = DateUtil.formatDateMilliSecond(startTime);
        String endTimeStr = DateUtil.formatDateMilliSecond(endTime);

        String sql = null;
        // Any method other than FIRST_VALUE sorts descending, which yields the last value.
        String order = Objects.equals(method, "FIRST_VALUE") ? "ASC" : "DESC";
        try {
            if ("sequence".equals(aggMode)) {
                String customPropertyIdsStr = toLiteralList(customPropertyIds);

                // ROW_NUMBER restarts for each pair, and RN = 1 keeps only the first row in the
                // chosen direction.
                sql = "SELECT ENTITY_ID as \"entity_id\", CUSTOM_PROPERTY_ID as \"custom_property_id\", VALUE as \"value\" " +
                        "FROM ( " +
                        "   SELECT ENTITY_ID, CUSTOM_PROPERTY_ID, VALUE, " +
                        "          ROW_NUMBER() OVER(PARTITION BY ENTITY_ID, CUSTOM_PROPERTY_ID ORDER BY TIME " + order + ") AS RN " +
                        "   FROM " + tableName + " " +
                        "   WHERE ENTITY_ID IN (" + entityIdsStr + ") " +
                        "     AND CUSTOM_PROPERTY_ID IN (" + customPropertyIdsStr + ") " +
                        "AND TIME >= TO_TIMESTAMP('" + startTimeStr + "','YYYY-MM-DD HH24:MI:SS.FF') AND TIME < TO_TIMESTAMP('" + endTimeStr + "','YYYY-MM-DD HH24:MI:SS.FF') AND VALUE IS NOT NULL " +
                        ") A WHERE RN = 1";
            } else if ("struct".equals(aggMode)) {
                List<String> sqlList = new ArrayList<>();

                for (String customPropertyId : customPropertyIds) {
                    String column = toIdentifier(customPropertyId.toUpperCase());
                    // TO_CHAR gives every union branch a string value column whatever the
                    // property's type; columnsTypeMap restores the type afterwards.
                    String sqlItem = "(SELECT ENTITY_ID AS \"entity_id\"," + toLiteral(customPropertyId) + " as \"custom_property_id\",TO_CHAR(" + column + ") as \"value\" " +
                            "FROM ( SELECT ENTITY_ID," + column + ", ROW_NUMBER() OVER (PARTITION BY ENTITY_ID ORDER BY TIME " + order + ") AS RN FROM " + tableName + " " +
                            " WHERE ENTITY_ID IN(" + entityIdsStr + ") AND TIME >= TO_TIMESTAMP('" + startTimeStr + "','YYYY-MM-DD HH24:MI:SS.FF') AND TIME < TO_TIMESTAMP('" + endTimeStr + "','YYYY-MM-DD HH24:MI:SS.FF') AND " + column + " IS NOT NULL " +
                            " ) A WHERE RN=1)";
                    sqlList.add(sqlItem);
                }

                sql = String.format("SELECT * FROM (%s) TMP", String.join(" UNION ALL ", sqlList));
            } else {
                throw new AppException("不支持的聚合模式");
            }

            List<Map<String, Object>> mapList = query(rs, sql);

            // Read from the record saved by init, keyed by original field name.
            Map<String, Object> columnsTypeMap = (Map<String, Object>) rs.get("columnsTypeMap");

            for (Map<String, Object> map : mapList) {
                map.put("time", startTime);

                if ("struct".equals(aggMode)) {
                    String customPropertyId = map.get("custom_property_id").toString();
                    if (columnsTypeMap.containsKey(customPropertyId)) {
                        // The value cannot be null here because each subquery filters IS NOT NULL.
                        // Example: type "Integer" with text "42" becomes 42, and type "Boolean"
                        // with text "1" becomes true.
                        Object value = getColumnValue(columnsTypeMap.get(customPropertyId).toString(), map.get("value").toString());
                        map.put("value", value);
                    }

                }
            }

            return mapList;
        } catch (Exception e) {
            logger.error("oracle getFirstOrLastValue发生异常【" + sql + "】：" + e);
        }

        return null;
    }

    /**
     * Shared by max, min, sum, avg and count. It builds the SQL with getNormalAggregationSql, runs
     * it, and either reshapes struct rows or stamps sequence rows with startTime. Query errors are
     * logged and give null.
     */
    private List<Map<String, Object>> getNormalAggregation(RecordSet rs, String method, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        if (Objects.isNull(rs) || rs.size() != 1) {
            throw new AppException("getNormalAggregation参数rs异常，期望单一记录");
        }

        String aggMode = rs.getStr("agg_mode");
        String tableName = rs.getStr("table_name");

        String sql = getNormalAggregationSql(aggMode, tableName, method, entityIds, customPropertyIds, startTime, endTime);

        try {
            List<Map<String, Object>> mapList = query(rs, sql);
            if ("struct".equals(aggMode)) {
                return getStructResult(mapList, startTime);
            } else {
                for (Map<String, Object> map : mapList) {
                    map.put("time", startTime);
                }
                return mapList;
            }
        } catch (Exception e) {
            logger.error("oracle getNormalAggregation发生异常【" + sql + "】：" + e);
        }
        return null;
    }

    /**
     * Turns each wide struct row into one long-format row per property column, taking the property
     * id from the column key. Every row gets startTime as its time. Example: {entity_id:e1, a:5}
     * gives (e1, a, 5).
     */
    private static List<Map<String, Object>> getStructResult(List<Map<String, Object>> mapList, Long startTime) {
        List<Map<String, Object>> resultMapList = new ArrayList<>();
        for (Map<String, Object> map : mapList) {
            String entityId = (String) map.get("entity_id");
            for (Map.Entry<String, Object> mapEntry : map.entrySet()) {
                String key = mapEntry.getKey();
                if (!"entity_id".equals(key)) {
                    Object value = mapEntry.getValue();
                    Map<String, Object> resultMap = new HashMap<>();
                    resultMap.put("time", startTime);
                    resultMap.put("entity_id", entityId);
                    resultMap.put("custom_property_id", key);
                    resultMap.put("value", value);
                    resultMapList.add(resultMap);
                }
            }
        }
        return resultMapList;
    }

    /**
     * Builds the GROUP BY query for one SQL aggregate. Sequence tables aggregate VALUE per entity
     * and property; struct tables aggregate each property column per entity. Empty id lists, or an
     * unknown mode, give null.
     */
    private String getNormalAggregationSql(String aggMode, String tableName, String method, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        if (Objects.isNull(entityIds) || entityIds.isEmpty()) {
            logger.warn("getAggregationSql实体ID列表不能为空");
            return null;
        }
        if (Objects.isNull(customPropertyIds) || customPropertyIds.isEmpty()) {
            logger.warn("getAggregationSql属性ID列表不能为空");
            return null;
        }

        tableName = tableName.toUpperCase();

        String entityIdsStr = toLiteralList(entityIds);
        String startTimeStr = DateUtil.formatDateMilliSecond(startTime);
        String endTimeStr = DateUtil.formatDateMilliSecond(endTime);

        String sql = null;

        if ("sequence".equals(aggMode)) {

            String customPropertyIdsStr = toLiteralList(customPropertyIds);

            // VALUE IS NOT NULL excludes missing values, so COUNT counts only stored values.
            sql = "SELECT " + method + "(VALUE) AS \"value\", ENTITY_ID AS \"entity_id\", CUSTOM_PROPERTY_ID AS \"custom_property_id\" FROM " + tableName +
                    " WHERE ENTITY_ID IN (" + entityIdsStr + ") " +
                    " AND CUSTOM_PROPERTY_ID IN (" + customPropertyIdsStr + ") AND TIME >= TO_TIMESTAMP('" + startTimeStr + "','YYYY-MM-DD HH24:MI:SS.FF') AND TIME < TO_TIMESTAMP('" + endTimeStr + "','YYYY-MM-DD HH24:MI:SS.FF') AND VALUE IS NOT NULL " +
                    " GROUP BY ENTITY_ID, CUSTOM_PROPERTY_ID";

        } else if ("struct".equals(aggMode)) {
            // Example: method AVG and property "speed" give AVG("SPEED") AS "speed".
            String customPropertyIdsStr = customPropertyIds.stream().map(bean -> String.format("%s(%s) AS %s", method, toIdentifier(bean.toUpperCase()), toIdentifier(bean))).collect(Collectors.joining(","));
            sql = "SELECT ENTITY_ID AS \"entity_id\"," + customPropertyIdsStr + " FROM " + tableName +
                    " WHERE ENTITY_ID IN (" + entityIdsStr + ") " +
                    " AND TIME >= TO_TIMESTAMP('" + startTimeStr + "','YYYY-MM-DD HH24:MI:SS.FF') AND TIME < TO_TIMESTAMP('" + endTimeStr + "','YYYY-MM-DD HH24:MI:SS.FF') GROUP BY ENTITY_ID";
        }

        return sql;
    }

    /**
     * Builds SELECT * with paging from the filter. Only top-level FilterOp items are read, and
     * every condition is joined with AND. Starting from 1=1 lets each condition begin with AND,
     * even when none follow.
     */
    private String getSqlFromFilter(Filter filter, String tableName, Integer limit, Integer offset, String order) {

        StringBuilder whereSql = new StringBuilder("WHERE 1=1 ");
        if (filter != null) {
            for (Object filterOp : filter) {
                if (filterOp instanceof Filter.FilterOp) {
                    Filter.FilterOp child = (Filter.FilterOp) filterOp;
                    String field = child.getField().toString();
                    Object value = child.getValue();
                    // Field names are upper-cased and quoted to match the stored column names
                    // exactly.
                    String column = toIdentifier(field.toUpperCase());

                    String op = child.getOp();
                    switch (op) {
                        case "=":
                        case "!=":
                        case ">":
                        case "<":
                        case ">=":
                        case "<=":
                            // These four fields are compared as timestamps, so their value must be
                            // text in the 'YYYY-MM-DD HH24:MI:SS.FF' form.
                            if (field.equals("time") || field.equals("start_time") || field.equals("end_time") || field.equals("exec_time")) {
                                whereSql.append(String.format("AND %s %s TO_TIMESTAMP(%s,'YYYY-MM-DD HH24:MI:SS.FF') ", column, op, toLiteral(value)));
                            } else if (value == null || (value instanceof Number) || (value instanceof Boolean)) {
                                // Numbers and booleans are printed as-is; other values are quoted
                                // by toLiteral.
                                whereSql.append(String.format("AND %s %s %s ", column, op, value));
                            } else {
                                whereSql.append(String.format("AND %s %s %s ", column, op, toLiteral(value)));
                            }
                            break;
                        case "like":
                            // Any % in the value is removed and the value is wrapped in %...%, so
                            // "like" is always a contains-match; _ still matches any single
                            // character.
                            String valueStr = value.toString().replace("%", "");
                            whereSql.append(String.format("AND %s LIKE %s ", column, toLiteral("%" + valueStr + "%")));
                            break;
                        case "in":
                            // The value must be a List; each element is quoted on its own and the
                            // results are joined with commas.
                            List<String> valueList = (List<String>) value;
                            String ps = valueList.stream().map(OracleStore::toLiteral).collect(Collectors.joining(","));
                            whereSql.append(String.format("AND %s IN (%s) ", column, ps));
                            break;
                        default:
                            throw new AppException(String.format("不支持的逻辑符号:%s", op));
                    }
                }
            }
        }

        if (StringUtils.isBlank(order)) {
            // Example: offset 20 and limit 10 give "... OFFSET 20 ROWS FETCH NEXT 10 ROWS ONLY".
            return String.format("SELECT * FROM %s %s  OFFSET %s ROWS FETCH NEXT %s ROWS ONLY", tableName.toUpperCase(), whereSql, offset, limit);
        } else {
            // order may contain only word characters, whitespace and commas, for example "time
            // desc, id"; quotes, parentheses and operators are rejected. It is then upper-cased to
            // match the column names.
            if (!order.matches("[\\w\\s,]+")) {
                throw new AppException("非法的排序：" + order);
            }
            return String.format("SELECT * FROM %s %s order by %s  OFFSET %s ROWS FETCH NEXT %s ROWS ONLY", tableName.toUpperCase(), whereSql, order.toUpperCase(), offset, limit);
        }
    }

    /**
     * Builds the WHERE clause with the same rules as getSqlFromFilter, so both must change
     * together to keep counts matching search results.
     */
    private String getCountSqlFromFilter(Filter filter, String tableName) {

        StringBuilder whereSql = new StringBuilder("WHERE 1=1 ");
        if (filter != null) {
            for (Object filterOp : filter) {
                if (filterOp instanceof Filter.FilterOp) {
                    Filter.FilterOp child = (Filter.FilterOp) filterOp;
                    String field = child.getField().toString();
                    Object value = child.getValue();
                    String column = toIdentifier(field.toUpperCase());

                    String op = child.getOp();
                    switch (op) {
                        case "=":
                        case "!=":
                        case ">":
                        case "<":
                        case ">=":
                        case "<=":
                            if (field.equals("time") || field.equals("start_time") || field.equals("end_time") || field.equals("exec_time")) {
                                whereSql.append(String.format("AND %s %s TO_TIMESTAMP(%s,'YYYY-MM-DD HH24:MI:SS.FF') ", column, op, toLiteral(value)));
                            } else if (value == null || (value instanceof Number) || (value instanceof Boolean)) {
                                whereSql.append(String.format("AND %s %s %s ", column, op, value));
                            } else {
                                whereSql.append(String.format("AND %s %s %s ", column, op, toLiteral(value)));
                            }
                            break;
                        case "like":
                            String valueStr = value.toString().replace("%", "");
                            whereSql.append(String.format("AND %s LIKE %s ", column, toLiteral("%" + valueStr + "%")));
                            break;
                        case "in":
                            List<String> valueList = (List<String>) value;
                            String ps = valueList.stream().map(OracleStore::toLiteral).collect(Collectors.joining(","));
                            whereSql.append(String.format("AND %s IN (%s) ", column, ps));
                            break;
                        default:
                            throw new AppException(String.format("不支持的逻辑符号:%s", op));
                    }
                }
            }
        }

        // The alias is unquoted, which is why countData reads the key COUNT.
        return String.format("SELECT COUNT(1) AS count FROM %s %s ", tableName.toUpperCase(), whereSql);
    }

    /**
     * Uses one connection both to check for the table and to create or alter it.
     */
    private void createOrUpdateTable(RecordSet rs, String tableName, Map<String, Object> tableFields, Map<String, Object> tableTags) {
        if (Objects.isNull(rs) || rs.size() != 1) {
            throw new AppException("createOrUpdateTable参数rs异常，期望单一记录");
        }
        try (Connection connection = getConnection(rs)) {
            if (!existsTable(connection, tableName)) {
                createTable(connection, tableName, tableFields, tableTags);
            } else {
                updateTable(connection, tableName, tableFields);
            }
        } catch (SQLException e) {
            logger.error("oracle createOrUpdateTable发生异常：" + e);
        }
    }

    /**
     * Builds CREATE TABLE with an ID VARCHAR2(255) primary key, one column per field and tag, and
     * a UNIQUE constraint over all tag columns when tags exist. Example: table "t", fields
     * {value:Double} and tags {entity_id:String} give CREATE TABLE T (ID VARCHAR2(255) PRIMARY
     * KEY,VALUE NUMBER(38,9),ENTITY_ID VARCHAR2(255), CONSTRAINT idx_T_ENTITY_ID UNIQUE
     * (ENTITY_ID)).
     */
    private boolean createTable(Connection connection, String tableName, Map<String, Object> tableFields, Map<String, Object> tableTags) {

        tableName = tableName.toUpperCase();

        StringBuilder sql = new StringBuilder();
        sql.append("CREATE TABLE ");
        sql.append(tableName);
        sql.append(" (");
        sql.append("ID VARCHAR2(255) PRIMARY KEY,");
        try (Statement statement = connection.createStatement();) {
            for (Map.Entry<String, Object> entry : tableFields.entrySet()) {
                String columnName = entry.getKey().toUpperCase();
                String dataType = (String) entry.getValue();
                String dbType = getColumnType(dataType);
                sql.append(columnName).append(" ").append(dbType).append(",");
            }
            // Without tags the trailing comma is trimmed; with tags it stays as the separator
            // before the CONSTRAINT clause.
            if (MapUtils.isEmpty(tableTags)) {
                sql.setLength(sql.length() - 1);
            } else {
                // keySet and entrySet of the same map iterate in the same order, so the constraint
                // lists the tag columns in the order they were defined.
                List<String> columnNames = tableTags.keySet().stream().map(String::toUpperCase).collect(Collectors.toList());
                for (Map.Entry<String, Object> entry : tableTags.entrySet()) {
                    String columnName = entry.getKey().toUpperCase();
                    String dataType = (String) entry.getValue();
                    String dbType = getColumnType(dataType);
                    sql.append(columnName).append(" ").append(dbType).append(",");
                }
                // The constraint name is built from the upper-cased table name and tag column
                // names.
                String indexName = "idx_" + tableName + "_" + String.join("_", columnNames);
                String indexSql = "CONSTRAINT " + indexName + " UNIQUE (" + String.join(",", columnNames) + ")";
                sql.append(" ").append(indexSql);
            }
            sql.append(")");
            statement.execute(sql.toString());
            logger.info("oracle" + "成功创建表 " + tableName);
            return true;
        } catch (SQLException e) {
            logger.error("oracle createTable发生异常【" + sql + "】：" + e);
            return false;
        }
    }

    private boolean existsTable(Connection connection, String tableName) {
        // USER_TABLES lists only tables owned by the connected user and stores names in upper
        // case, hence the upper-cased literal.
        String sql = "SELECT TABLE_NAME FROM USER_TABLES WHERE TABLE_NAME =" + toLiteral(tableName.toUpperCase());
        List<Map<String, Object>> result = query(connection, sql);
        return CollectionUtils.isNotEmpty(result);
    }

    /**
     * Adds the given columns that the table lacks, all in one ALTER TABLE ... ADD (...). It never
     * drops or retypes columns, and returns false when nothing was added or on an SQL error.
     */
    private boolean updateTable(Connection connection, String tableName, Map<String, Object> columns) {
        tableName = tableName.toUpperCase();

        StringBuilder sql = new StringBuilder();
        sql.append("ALTER TABLE ").append(tableName).append(" ");

        try (Statement statement = connection.createStatement()) {
            String columnSql = "SELECT COLUMN_NAME FROM USER_TAB_COLUMNS WHERE TABLE_NAME = " + toLiteral(tableName);
            List<Map<String, Object>> columnList = query(connection, columnSql);
            // USER_TAB_COLUMNS stores unquoted names upper-cased, so they compare directly with
            // the upper-cased keys below.
            List<String> existingColumns = columnList.stream().map(p -> MapUtils.getString(p, "COLUMN_NAME")).collect(Collectors.toList());


            Map<String, String> addColumns = new HashMap<>();

            for (Map.Entry<String, Object> entry : columns.entrySet()) {
                String columnName = entry.getKey().toUpperCase();
                String dataType = (String) entry.getValue();
                String dbType = getColumnType(dataType);


                if (!existingColumns.contains(columnName)) {
                    addColumns.put(columnName, dbType);
                }
            }

            if (MapUtils.isEmpty(addColumns)) {
                logger.info("oracle表结构未变更，update表结构结束");
                return false;
            }

            // Example: a missing column "flag" of type "Boolean" gives ALTER TABLE T ADD (FLAG
            // NUMBER(1)).
            sql.append("ADD (");
            for (Map.Entry<String, String> entry : addColumns.entrySet()) {
                String columnName = entry.getKey();
                String dbType = entry.getValue();
                sql.append(columnName).append(" ").append(dbType).append(",");
            }
            sql.setLength(sql.length() - 1);
            sql.append(")");
            statement.executeUpdate(sql.toString());
            logger.info("oracle成功修改表 " + tableName);
            return true;
        } catch (SQLException e) {
            logger.error("oracle updateTable发生异常【" + sql + "】：" + e);
            return false;
        }
    }

    /**
     * Maps a field type name to an Oracle column type. Integer, Long and Double all become
     * NUMBER(38,9), and Boolean becomes NUMBER(1). An unknown name is logged and yields null.
     */
    private static String getColumnType(String type) {
        String columnType = null;
        switch (type) {
            case "String":
                columnType = "VARCHAR2(255)";
                break;
            case "JSON":
                columnType = "VARCHAR2(255)";
                break;
            case "Integer":
                columnType = "NUMBER(38,9)";
                break;
            case "Boolean":
                columnType = "NUMBER(1)";
                break;
            case "DateTime":
                columnType = "TIMESTAMP(3)";
                break;
            case "Long":
                columnType = "NUMBER(38,9)";
                break;
            case "Double":
                columnType = "NUMBER(38,9)";
                break;
            default:
                logger.error("未支持的类型：{}", type);
        }
        return columnType;
    }

    /**
     * Turns text read back from the table into the Java type named by type, the reverse of
     * getColumnType. Boolean accepts "1" as true and otherwise uses Boolean.valueOf, so "0" gives
     * false. Unknown types return the text unchanged.
     */
    private static Object getColumnValue(String type, String value) {
        if (value == null) {
            return null;
        }
        switch (type) {
            case "String":
                return value.toString();
            case "JSON":
                return value.toString();
            case "Integer":
                return Integer.valueOf(value.toString());
            case "Boolean":
                if ("1".equals(value)) {
                    return true;
                }
                return Boolean.valueOf(value.toString());
            case "DateTime":
                return value.toString();
            case "Long":
                return Long.valueOf(value.toString());
            case "Double":
                return Double.valueOf(value.toString());
            default:
                logger.error("未支持的类型：{}", type);
        }
        return value;
    }

    private static String toLiteral(Object value) {
        // Example: O'Neil becomes 'O''Neil'. Doubling the quote keeps it inside the SQL literal; a
        // null value becomes the text 'null'.
        return "'" + String.valueOf(value).replace("'", "''") + "'";
    }

    private static String toLiteralList(List<String> values) {
        // Quotes each value and joins them with commas for an IN (...) list; an empty list gives
        // an empty string.
        return values.stream().map(OracleStore::toLiteral).collect(Collectors.joining(","));
    }

    private static String toIdentifier(String name) {
        // Quoted identifiers are case-sensitive in Oracle, which is why callers upper-case stored
        // column names but not output aliases. A name containing a double quote is rejected, since
        // it would end the identifier early.
        if (name.indexOf('"') >= 0) {
            throw new AppException("非法的字段名：" + name);
        }
        return "\"" + name + "\"";
    }

    private String getSidFromUrl(String url) {

        if (!url.startsWith("jdbc:oracle:thin:")) {
            throw new AppException("Invalid Oracle JDBC URL");
        }
        // Example: "jdbc:oracle:thin:@h:1521:ORCL?x=1" becomes "h:1521:ORCL?x=1", then
        // "h:1521:ORCL" after the query part is cut, and split gives sid "ORCL".
        url = url.substring("jdbc:oracle:thin:@".length());

        if (url.contains("?")) {
            url = url.substring(0, url.indexOf("?"));
        }

        // Fewer than three colon-separated parts means no host:port:sid form, which is rejected.
        String[] parts = url.split(":");
        if (parts.length < 3) {
            throw new AppException("sid not found in the URL");
        }
        return parts[2];
    }

    /**
     * 需要上级调用者自行关闭
     *
     * @param rs 参数
     * @return Connection
     */
    private Connection getConnection(RecordSet rs) {
        // The connection settings are read only from this one stored record.
        if (Objects.isNull(rs) || rs.size() != 1) {
            throw new AppException("getConnectId参数rs异常，期望单一记录");
        }

        String connectType = rs.getStr("connect_type");
        String url = rs.getStr("url");
        String username = rs.getStr("username");
        String password = rs.getStr("password");
        String sid = rs.getStr("sid");

        try {
            // Loads the Oracle driver class so DriverManager can find it for the URL.
            Class.forName("oracle.jdbc.driver.OracleDriver");

            String firstUrl;
            if ("ip".equals(connectType)) {
                String ipPort = rs.getStr("ip_port");
                firstUrl = String.format("jdbc:oracle:thin:@%s:%s", ipPort, sid);
            } else if ("jdbc".equals(connectType)) {
                // The stored url is used unchanged, including any query part.
                firstUrl = url;
            } else {
                throw new AppException("不支持的connectType：" + connectType);
            }

            // Each call opens a new physical connection; nothing is pooled here.
            return DriverManager.getConnection(firstUrl, username, password);
        } catch (Exception ex) {
            // Failures are logged, sent to KeyLogUtils with the record's "iiot_log_loki" meta
            // entry, then rethrown as AppException. That type must be unchecked, since this method
            // declares no throws.
            logger.error("=====================================oracle无法连接=======================================");
            logger.error("存储服务-->oracle连接异常，请检测配置【{}】，异常信息：", url, ex);
            KeyLogUtils.error(rs.getMeta().get("iiot_log_loki"), "存储服务-->iiot_oracle_store连接异常，请检测配置【" + url + "】，异常信息：：" + ex);
            throw new AppException(ex);
        }
    }


    /**
     * Maps each upper-case column name to its original field name. Fields are added after tags, so
     * if both define the same name in any case, the field's spelling wins.
     */
    private Map<String, String> getUpperFieldMap(Map<String, Object> tableTags, Map<String, Object> tableFields) {

        Map<String, String> result = new HashMap<>();

        if (tableTags != null && tableTags.size() > 0) {
            for (String field : tableTags.keySet()) {
                result.put(field.toUpperCase(), field);
            }
        }

        if (tableFields != null && tableFields.size() > 0) {
            for (String field : tableFields.keySet()) {
                result.put(field.toUpperCase(), field);
            }
        }

        return result;
    }

    /**
     * Merges tag and field types into one map keyed by original name, with fields overriding tags
     * of the same name.
     */
    private Map<String, Object> getFieldTypeMap(Map<String, Object> tableTags, Map<String, Object> tableFields) {

        Map<String, Object> result = new HashMap<>();

        if (tableTags != null && tableTags.size() > 0) {
            result.putAll(tableTags);
        }

        if (tableFields != null && tableFields.size() > 0) {
            result.putAll(tableFields);
        }

        return result;
    }

    /**
     * Returns new maps whose keys are the original field names, with ID renamed to id. Keys not
     * found in columnsMap, such as quoted lower-case aliases, are kept as they are. The ID rename
     * changes the input maps in place.
     */
    private List<Map<String, Object>> transferUpperResultToOrigin(RecordSet rs, List<Map<String, Object>> upperDataList) {

        List<Map<String, Object>> result = new ArrayList<>();

        if (upperDataList == null || upperDataList.size() == 0) {
            return result;
        }

        Map<String, String> columnsMap = (Map<String, String>) rs.get("columnsMap");

        for (Map<String, Object> upperDataItem : upperDataList) {

            if (upperDataItem.containsKey("ID")) {
                upperDataItem.put("id", upperDataItem.remove("ID"));
            }

            Map<String, Object> resultItem = new HashMap<>();
            for (String key : upperDataItem.keySet()) {
                if (columnsMap.containsKey(key)) {
                    resultItem.put(columnsMap.get(key), upperDataItem.get(key));
                } else {
                    resultItem.put(key, upperDataItem.get(key));
                }
            }
            result.add(resultItem);
        }

        return result;
    }

    /**
     * Combines each raw value in [startTime, endTime) with a starting value for its entity and
     * property, through AdjacentUtils.getAdjacent. The starting value is the last non-null value
     * found by last() in the 30 days before startTime. Struct rows are split into one result per
     * property, and any failure is logged and gives an empty list.
     */
    private List<Map<String, Object>> getAdjacentResult(RecordSet rs, AdjacentType adjacentType, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        if (Objects.isNull(rs) || rs.size() != 1) {
            logger.error("getAdjacentResult参数rs异常，期望单一记录， ids:{}", rs.getIds());
            return new ArrayList<>();
        }
        try {
            String aggMode = rs.getStr("agg_mode");
            String dbName = rs.getStr("db_name");
            String tableName = rs.getStr("table_name");
            String sql = getAdjacentSql(aggMode, dbName, tableName, entityIds, customPropertyIds, startTime, endTime);

            List<Map<String, Object>> mapList = query(rs, sql);

            // 0. last获取startTime时间点前一条数据作为计算相邻关系初始值
            Map<String, Double> preCustomPropertyIdValue = new HashMap<>();
            // 1000L makes the product a long: 30 days is 2,592,000,000 ms, which is above
            // Integer.MAX_VALUE (2,147,483,647) and would overflow in int arithmetic.
            Long beforeOneMonth = startTime - 1000L * 60 * 60 * 24 * 30;
            List<Map<String, Object>> lastData = last(rs, entityIds, customPropertyIds, beforeOneMonth, startTime);
            if (lastData != null) {
                for (Map<String, Object> map : lastData) {
                    if (map.get("value") == null) {
                        continue;
                    }
                    // The key joins entity and property ids with "_", for example "e1_temp",
                    // matching the lookups below.
                    String finalCustomPropertyId = map.get("entity_id") + "_" + map.get("custom_property_id");
                    // Values must parse as numbers; a NumberFormatException reaches the catch
                    // below, and then the whole call returns an empty list.
                    Double value = Double.parseDouble(map.get("value").toString());
                    preCustomPropertyIdValue.put(finalCustomPropertyId, value);
                }
            }

            if ("struct".equals(aggMode)) {
                List<Map<String, Object>> resultMapList = new ArrayList<>();
                for (Map<String, Object> map : mapList) {
                    String entityId = (String) map.get("entity_id");
                    // Converts the driver's time object to epoch milliseconds for the result rows.
                    Long timeByData = DateUtil.objToTimeMillis(map.get("time"));

                    for (Map.Entry<String, Object> mapEntry : map.entrySet()) {
                        String key = mapEntry.getKey();
                        if (!"time".equals(key) && !"entity_id".equals(key)) {
                            if (mapEntry.getValue() == null || StringUtils.isBlank(mapEntry.getValue().toString())) {
                                continue;
                            }
                            Double currentValue = Double.parseDouble(mapEntry.getValue().toString());

                            String customPropertyId = key;
                            // The seed is null when nothing was found in the 30 days before
                            // startTime, and getAdjacent receives that null.
                            Double value = AdjacentUtils.getAdjacent(adjacentType, preCustomPropertyIdValue.get(entityId + "_" + customPropertyId), currentValue);

                            Map<String, Object> resultMap = new HashMap<>();
                            resultMap.put("time", timeByData);
                            resultMap.put("entity_id", entityId);
                            resultMap.put("custom_property_id", key);
                            resultMap.put("value", value);
                            resultMapList.add(resultMap);
                        }
                    }
                }
                return resultMapList;
            } else {
                List<Map<String, Object>> resultMapList = new ArrayList<>();
                for (Map<String, Object> mapItem : mapList) {
                    // Null or blank values are skipped and produce no result row.
                    if (mapItem.get("value") == null || StringUtils.isBlank(mapItem.get("value").toString())) {
                        continue;
                    }
                    String custom_property_id = mapItem.get("custom_property_id").toString();
                    Double currentValue = Double.parseDouble(mapItem.get("value").toString());

                    Double value = AdjacentUtils.getAdjacent(adjacentType, preCustomPropertyIdValue.get(mapItem.get("entity_id") + "_" + custom_property_id), currentValue);

                    mapItem.put("value", value);
                    // The query's own row map is reused as the result row, with value and time
                    // replaced in place.
                    mapItem.put("time", DateUtil.objToTimeMillis(mapItem.get("time")));
                    resultMapList.add(mapItem);
                }
                return resultMapList;
            }

        } catch (Exception e) {
            logger.error("iiot_oracle_store查询相邻值数据聚合异常, id:{},method:{},entityIds:{},customPropertyIds:{}, startTime:{}, endTime:{}",
                    rs.getIds(), adjacentType.getFunctionName(), entityIds, customPropertyIds, startTime, endTime, e);
        }
        return new ArrayList<>();
    }

    /**
     * Builds the raw-row query for getAdjacentResult over [startTime, endTime). Sequence tables
     * select one row per stored value, and struct tables select every requested property column
     * per row. Empty id lists, or an unknown mode, give null.
     */
    private String getAdjacentSql(String aggMode, String dbName, String tableName, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        if (Objects.isNull(entityIds) || entityIds.isEmpty()) {
            logger.warn("getAdjacentSql实体ID列表不能为空");
            return null;
        }
        if (Objects.isNull(customPropertyIds) || customPropertyIds.isEmpty()) {
            logger.warn("getAdjacentSql属性ID列表不能为空");
            return null;
        }

        String sql = null;
        String startTimeStr = DateUtil.formatDateMilliSecond(startTime);
        String endTimeStr = DateUtil.formatDateMilliSecond(endTime);

        // Unquoted lower-case names are folded to upper case by Oracle, while the quoted aliases
        // keep the lower-case keys that getAdjacentResult reads.
        if ("sequence".equals(aggMode)) {
            // 时序数据
            sql = String.format("select time as \"time\", entity_id as \"entity_id\", custom_property_id as \"custom_property_id\", value as \"value\" from %s where entity_id in (%s) and custom_property_id in (%s)" +
                    " and time >= TO_TIMESTAMP('%s','YYYY-MM-DD HH24:MI:SS.FF') " +
                    "  and time < TO_TIMESTAMP('%s','YYYY-MM-DD HH24:MI:SS.FF')" +
                    "   ", tableName, toLiteralList(entityIds), toLiteralList(customPropertyIds), startTimeStr, endTimeStr);
        } else if ("struct".equals(aggMode)) {
            // 结构化数据
            String customPropertyIdsStr = customPropertyIds.stream().map(p -> toIdentifier(p.toUpperCase()) + " AS " + toIdentifier(p)).collect(Collectors.joining(","));
            // Each property column is upper-cased for lookup and aliased back to the caller's
            // spelling, which becomes custom_property_id in the split rows.
            sql = String.format("select entity_id as \"entity_id\", time as \"time\",%s from %s where entity_id in (%s)" +
                    " and time >= TO_TIMESTAMP('%s','YYYY-MM-DD HH24:MI:SS.FF') and time < TO_TIMESTAMP('%s','YYYY-MM-DD HH24:MI:SS.FF') " +
                    "", customPropertyIdsStr, tableName, toLiteralList(entityIds), startTimeStr, endTimeStr);
        }

        return sql;
    }
}
