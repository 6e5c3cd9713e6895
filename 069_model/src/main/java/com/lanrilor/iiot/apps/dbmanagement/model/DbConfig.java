/*
 * Stores database connection settings as a business model and normalises them before they are
 * saved. On create and update, the database type decides the time-series flag and the data model
 * name. The connect type then picks a validator that checks the input and fills in the connection
 * fields derived from it. Delete refuses built-in sources, and search hides logically deleted rows
 * and marks the system source that the time-series store uses. The data model name also picks
 * which model's testConnection service is called.
 */
package com.lanrilor.iiot.apps.dbmanagement.model;

import com.lanrilor.iiot.apps.dbmanagement.common.enums.ConnectTypeEnum;
import com.lanrilor.iiot.apps.dbmanagement.common.enums.DbTypeEnum;
import com.lanrilor.iiot.apps.dbmanagement.utils.CommonDbUtils;
import com.lanrilor.iiot.apps.dbmanagement.utils.InfluxDbUtils;
import com.lanrilor.iiot.apps.dbmanagement.utils.OracleDbUtils;
import com.lanrilor.iiot.apps.dbmanagement.utils.SchemaDbUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.Tuple;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registers the model as iiot_db_config under iiot_factory_scope, with automatic logging turned
 * on.
 */
@SDK.Model(
        name = "iiot_db_config",
        parent = "iiot_factory_scope",
        displayName = "数据库管理配置",
        type = SDK.Model.ModelType.Buss,
        isAutoLog = Bool.True

)
public class DbConfig extends Model {
    private static final Logger LOGGER = LoggerFactory.getLogger(DbConfig.class);
    /**
     * Data source name: required, unique and capped at 128 characters.
     */
    static Property name = Property.String().displayName("数据源名称").isRequired().isUnique().length(128);
    static Property type = Property.String().displayName("数据库类型").isRequired();
    /**
     * Defaults to the IP connect type, which is the one that builds url from host, port and
     * database.
     */
    static Property connect_type = Property.Enum().displayName("连接类型").values(ConnectTypeEnum.toMap()).defaultValue(ConnectTypeEnum.IP.getType()).isRequired();
    static Property ip = Property.String().displayName("主机");
    static Property port = Property.Integer().displayName("端口");
    /**
     * Caller input for the JDBC and HTTP connect types. The IP validator writes it for the types
     * it knows.
     */
    static Property url = Property.String().displayName("数据存储URL");
    static Property database = Property.String().displayName("数据库名");
    /**
     * Used only by the GaussDB and PostgreSQL branches, where it becomes the currentSchema URL
     * parameter.
     */
    static Property schema_name = Property.String().displayName("Schema名称");   //用于GaussDB、PostgreSQL
    static Property username = Property.String().displayName("用户名");
    static Property password = Property.String().displayName("密码");
    /**
     * Logical-deletion flag; search always adds is_delete = false, so rows set to true never come
     * back from it.
     */
    static Property is_delete = Property.Boolean().defaultValue(Boolean.FALSE).isRequired();
    /**
     * Built-in sources: delete rejects them, and search uses the flag to pick the row marked
     * is_ref.
     */
    static Property is_sys_db = Property.Boolean().defaultValue(Boolean.FALSE).isRequired();
    /**
     * Keys are the exact strings getDataModel returns, which testConnection also uses as meta
     * names to look up the model to call.
     */
    static Property data_model = Property.Enum().displayName("数据模型").values(
            new LinkedHashMap<String, String>() {{
                put("iiot_influxdb_data_model", "InfluxDB");
                put("iiot_tdengine_data_model", "TDengine");
                put("iiot_mysql_data_model", "mysql");
                put("iiot_oracle_data_model", "oracle");
                put("iiot_gaussdb_data_model", "gaussdb");
                put("iiot_postgresql_data_model", "postgresql");
                put("iiot_oceanbase_data_model", "oceanbase");
                put("iiot_idb", "iiot_idb");
            }}

    );
    /**
     * Never taken from input on create: it is always recomputed from type by checkIsTimeSeriesDb.
     */
    static Property is_time_series_db = Property.Boolean().defaultValue(Boolean.FALSE).isRequired();
    static Property description = Property.String().displayName("描述").length(500);

    /**
     * Each values map is enriched and checked in place before any record is written, so one bad
     * entry throws and nothing from the batch reaches the base create.
     */
    @Override
    public RecordSet create(RecordSet rs, List<Map<String, Object>> valuesList) {
        for (Map<String, Object> values : valuesList) {
            // Type must be present here: getDataModel switches on it directly, so a null type
            // fails in that switch before the validators' blank checks run.
            String type = MapUtils.getString(values, "type");

            values.put("is_time_series_db", checkIsTimeSeriesDb(type));

            values.put("data_model", getDataModel(type));

            String strConnectType = MapUtils.getString(values, "connect_type");
            // The validator chosen here may overwrite url, ip, port, database and schema_name in
            // the same map, so the saved values are the derived ones.
            ConnectTypeEnum enumConnectType = ConnectTypeEnum.of(strConnectType);

            switch (enumConnectType) {
                case IP:
                    //IP连接方式校验参数
                    checkConnectTypeIpParameter(values);
                    break;

                case JDBC:
                    //连接字符串方式校验参数
                    checkConnectTypeJDBCParameter(values);
                    break;

                case HTTP:
                    //HTTP连接字符串方式校验参数
                    checkConnectTypeHttpParameter(values);
                    break;

                default:
                    throw new AppException("系统不支持的连接类型: " + type);
            }

        }
        // Runs the base create with the maps as changed above, then flushes and commits through
        // the meta; update and delete end with the same pair.
        RecordSet rSet = (RecordSet) rs.callSuper(DbConfig.class, "create", new  Object[] {valuesList});

        rs.getMeta().flush();
        rs.getMeta().commit();

        return rSet;
    }

    private void checkConnectTypeIpParameter(Map<String, Object> values) {
        String type = MapUtils.getString(values, "type");
        String ip = MapUtils.getString(values, "ip");
        // getIntValue gives 0 when port is missing or not numeric, so such input fails the range
        // check below rather than throwing a parse error.
        int port = MapUtils.getIntValue(values, "port");
        String database = MapUtils.getString(values, "database");
        String schema = MapUtils.getString(values, "schema_name");
        if (StringUtils.isBlank(type)) {
            throw new AppException("参数错误: 【数据库类型】信息不能为空");
        }

        if (StringUtils.isBlank(ip)) {
            throw new AppException("参数错误: 【主机】信息不能为空");
        }

        if (!(port >= 1 && port <= 65535)) {
            throw new AppException("参数错误: 【端口】信息取值范围是[1, 65535]");
        }

        if (StringUtils.isBlank(database)) {
            throw new AppException("参数错误: 【数据库名/SID】信息不能为空");
        }

        DbTypeEnum enumDbType = DbTypeEnum.of(type);

        switch (enumDbType) {
            case MYSQL:
                //mysql拼接url
                values.put("url", String.format("jdbc:mysql://%s:%d/%s", ip, port, database));
                break;

            case GAUSSDB:
                if (StringUtils.isBlank(schema)) {
                    throw new AppException("参数错误: 【模式名称】信息不能为空");
                }
                //gaussdb拼接url
                values.put("url", String.format("jdbc:gaussdb://%s:%d/%s?currentSchema=%s", ip, port, database, schema));
                break;

            case POSTGRESQL:
                if (StringUtils.isBlank(schema)) {
                    throw new AppException("参数错误: 【模式名称】信息不能为空");
                }
                //postgresql拼接url
                values.put("url", String.format("jdbc:postgresql://%s:%d/%s?currentSchema=%s", ip, port, database, schema));
                break;

            case ORACLE:
                //oracle拼接url
                values.put("url", String.format("jdbc:oracle:thin:@%s:%d:%s", ip, port, database));
                break;

            case TDENGINE:
                //TDengine拼接url
                values.put("url", String.format("jdbc:TAOS-RS://%s:%d/%s", ip, port, database));
                break;

            case INFLUXDB:
                //influxdb拼接url
                values.put("url", String.format("http://%s:%d/%s", ip, port, database));
                break;

            // Types with no branch, such as OCEANBASE, pass validation with url left as the caller
            // sent it.
            default:
                break;
        }
    }

    /**
     * For the JDBC connect type, requires a url and parses it in two passes. The first checks that
     * every needed part is present. The second copies those parts into ip, port and database,
     * replacing any values the caller sent, so the url is the source of truth.
     */
    private void checkConnectTypeJDBCParameter(Map<String, Object> values) {
        String type = MapUtils.getString(values, "type");
        String url = MapUtils.getString(values, "url");

        if (StringUtils.isBlank(type)) {
            throw new AppException("参数错误: 【数据库类型】信息不能为空");
        }
        if (StringUtils.isBlank(url)) {
            throw new AppException("参数错误: 【连接字符串】信息不能为空");
        }
        DbTypeEnum enumDbType = DbTypeEnum.of(type);

        // Three parsers by URL shape: plain host/port/db, host/port/db plus a schema parameter,
        // and Oracle host/port/SID. Any other type, including INFLUXDB, is rejected.
        switch (enumDbType) {
            case MYSQL:
            case TDENGINE:
            case OCEANBASE:

                String commonDbIp = CommonDbUtils.getHostFromJDBCUrl(url);
                String commonDbPort = CommonDbUtils.getPortFromJDBCUrl(url);
                String commonDbDatabase = CommonDbUtils.getDbNameFromJDBCUrl(url);

                if (StringUtils.isBlank(commonDbIp) || StringUtils.isBlank(commonDbPort) || StringUtils.isBlank(commonDbDatabase)) {
                    throw new AppException("参数错误: 【连接字符串】信息格式不正确");
                }

                break;

            case GAUSSDB:
            case POSTGRESQL:

                String schemaDbIp = SchemaDbUtils.getHostFromJDBCUrl(url);
                String schemaDbPort = SchemaDbUtils.getPortFromJDBCUrl(url);
                String schemaDbDatabase = SchemaDbUtils.getDbNameFromJDBCUrl(url);
                String schemaDbSchema = SchemaDbUtils.getSchemaNameFromJDBCUrl(url);

                if (StringUtils.isBlank(schemaDbIp) || StringUtils.isBlank(schemaDbPort) || StringUtils.isBlank(schemaDbDatabase)
                        || StringUtils.isBlank(schemaDbSchema)) { //url需包含模式名称
                    throw new AppException("参数错误: 【连接字符串】信息格式不正确");
                }

                break;

            case ORACLE:

                String oracleDbIp = OracleDbUtils.getHostFromJDBCUrl(url);
                String oracleDbPort = OracleDbUtils.getPortFromJDBCUrl(url);
                String oracleDbSid = OracleDbUtils.getSidFromJDBCUrl(url);

                if (StringUtils.isBlank(oracleDbIp) || StringUtils.isBlank(oracleDbPort) || StringUtils.isBlank(oracleDbSid)) {
                    throw new AppException("参数错误: 【连接字符串】信息格式不正确");
                }

                break;

            default:
                throw new AppException("参数错误: 【数据库类型】信息错误");
        }

        // Runs only after the first switch has confirmed that host, port and database are
        // non-blank. The port string is still parsed with Integer.parseInt, so it must be numeric.
        switch (enumDbType) {
            case MYSQL:
            case TDENGINE:
            case OCEANBASE:
                //mysql, tdengine, oceanbase
                values.put("ip", CommonDbUtils.getHostFromJDBCUrl(url));
                values.put("port", Integer.parseInt(CommonDbUtils.getPortFromJDBCUrl(url)));
                values.put("database", CommonDbUtils.getDbNameFromJDBCUrl(url));

                break;

            case GAUSSDB:
            case POSTGRESQL:
                //gaussdb, postgresql
                values.put("ip", SchemaDbUtils.getHostFromJDBCUrl(url));
                values.put("port", Integer.parseInt(SchemaDbUtils.getPortFromJDBCUrl(url)));
                values.put("database", SchemaDbUtils.getDbNameFromJDBCUrl(url));
                values.put("schema_name", SchemaDbUtils.getSchemaNameFromJDBCUrl(url));

                break;

            case ORACLE:
                //oracle
                values.put("ip", OracleDbUtils.getHostFromJDBCUrl(url));
                values.put("port", Integer.parseInt(OracleDbUtils.getPortFromJDBCUrl(url)));
                // The Oracle SID is stored in the database column, matching how the IP branch uses
                // database as the SID.
                values.put("database", OracleDbUtils.getSidFromJDBCUrl(url));

                break;

            default:
                throw new AppException("参数错误: 【数据库类型】信息错误");
        }
    }

    /**
     * The HTTP connect type is accepted only for INFLUXDB. It checks and then copies host, port
     * and database out of the HTTP url, the same two-pass order as the JDBC validator.
     */
    private void checkConnectTypeHttpParameter(Map<String, Object> values) {
        String type = MapUtils.getString(values, "type");
        String url = MapUtils.getString(values, "url");
        if (StringUtils.isBlank(type)) {
            throw new AppException("参数错误: 【数据库类型】信息不能为空");
        }
        if (StringUtils.isBlank(url)) {
            throw new AppException("参数错误: 【连接字符串】信息不能为空");
        }

        DbTypeEnum enumDbType = DbTypeEnum.of(type);

        if (DbTypeEnum.INFLUXDB.equals(enumDbType)) {
            String influxDbIp = InfluxDbUtils.getHostFromHttpUrl(url);
            String influxDbPort = InfluxDbUtils.getPortFromHttpUrl(url);
            String influxDbDatabase = InfluxDbUtils.getDbNameFromHttpUrl(url);

            if (StringUtils.isBlank(influxDbIp) || StringUtils.isBlank(influxDbPort) || StringUtils.isBlank(influxDbDatabase)) {
                throw new AppException("参数错误: 【连接字符串】信息格式不正确");
            }
        }

        if (DbTypeEnum.INFLUXDB.equals(enumDbType)) {
            values.put("ip", InfluxDbUtils.getHostFromHttpUrl(url));
            values.put("port", Integer.parseInt(InfluxDbUtils.getPortFromHttpUrl(url)));
            values.put("database", InfluxDbUtils.getDbNameFromHttpUrl(url));
        } else {
            // Reached for every type other than INFLUXDB, because the check above does nothing for
            // them.
            throw new AppException("参数错误: 【数据库类型】信息错误");
        }
    }

    /**
     * Plain type strings, not data model keys: only iiot_idb, iiot_influxdb and iiot_tdengine
     * count as time-series, so relational types and any other value give false.
     */
    private boolean checkIsTimeSeriesDb(String type) {
        return "iiot_idb".equals(type) || "iiot_influxdb".equals(type) || "iiot_tdengine".equals(type);
    }

    /**
     * Maps a type string to its data model key, for example iiot_oracle to iiot_oracle_data_model,
     * while iiot_idb maps to itself. Unknown types throw, so the empty starting value is never
     * returned.
     */
    private String getDataModel(String type) {
        String dataModel = "";
        switch (type) {
            case "iiot_idb":
                dataModel = "iiot_idb";
                break;
            case "iiot_influxdb":
                dataModel = "iiot_influxdb_data_model";
                break;
            case "iiot_tdengine":
                dataModel = "iiot_tdengine_data_model";
                break;
            case "iiot_mysql":
                dataModel = "iiot_mysql_data_model";
                break;
            case "iiot_oceanbase":
                dataModel = "iiot_oceanbase_data_model";
                break;
            case "iiot_oracle":
                dataModel = "iiot_oracle_data_model";
                break;

            case "iiot_gaussdb":
                dataModel = "iiot_gaussdb_data_model";
                break;

            case "iiot_postgresql":
                dataModel = "iiot_postgresql_data_model";
                break;
            default:
                throw new AppException("当前数据库类型未匹配数据基类模型");
        }
        return dataModel;
    }

    @Override
    public boolean delete(RecordSet rs) {
        String[] ids = rs.getIds();
        List<String> idList = Arrays.asList(ids);
        List<Map<String, Object>> dbList = rs.search(Filter.in("id", idList), Collections.singletonList("is_sys_db"), ids.length, 0, null);
        for (Map<String, Object> dbItem : dbList) {
            // The flag is compared through its string form, so only a value whose text is "true"
            // blocks the delete.
            String type = dbItem.get("is_sys_db").toString();
            if (type.equals("true")) {
                throw new AppException("当前数据库是内置数据源，禁止删除");
            }
        }
        boolean isSuccess = (boolean) rs.callSuper(DbConfig.class, "delete", new Object[] {});
        rs.getMeta().flush();
        rs.getMeta().commit();
        return isSuccess;
    }

    @Override
    public RecordSet update(RecordSet rs, Map<String, Object> values) {

        String type = MapUtils.getString(values, "type");

        if (StringUtils.isNotBlank(type)) {

            values.put("is_time_series_db", checkIsTimeSeriesDb(type));

            values.put("data_model", getDataModel(type));
        }

        // The validators read only this values map, not the stored record, so an update that sends
        // connect_type must also send every field that connect type requires.
        String strConnectType = MapUtils.getString(values, "connect_type");

        if (StringUtils.isNotBlank(strConnectType)) {
            ConnectTypeEnum enumConnectType = ConnectTypeEnum.of(strConnectType);

            switch (enumConnectType) {
                case IP:
                    //IP连接方式校验参数
                    checkConnectTypeIpParameter(values);
                    break;

                case JDBC:
                    //连接字符串方式校验参数
                    checkConnectTypeJDBCParameter(values);
                    break;

                case HTTP:
                    //HTTP连接字符串方式校验参数
                    checkConnectTypeHttpParameter(values);
                    break;

                default:
                    throw new AppException("系统不支持的连接类型: " + type);
            }
        }



        RecordSet rSet = (RecordSet) rs.callSuper(DbConfig.class, "update", new Object[] {values});
        rs.getMeta().flush();
        rs.getMeta().commit();

        return rSet;
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<Map<String, Object>> search(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        //如果是逻辑删除不在界面显示
        filter = filter == null ? new Filter() : filter;
        // Works on a copy, so the caller's property list is never changed. A null list is passed
        // through as null.
        List<String> propertyList = properties == null ? null : new ArrayList<>(properties);
        // is_sys_db is added when it was not asked for, because the loop below reads it from every
        // row.
        if (properties != null && !properties.contains("is_sys_db")) {
            propertyList.add("is_sys_db");
        }

        filter = filter.and(Filter.equal("is_delete", false));
        List<Map<String, Object>> res = (List<Map<String, Object>>) rs.callSuper(DbConfig.class, "search", new Object[] {filter, propertyList, limit, offset, order});
        // The default store model of time_series_store is compared against each row's type. When
        // it is null, no row is marked.
        String currentType = (String) rs.getMeta().get("time_series_store").call("getDefault_store_model");
        if (currentType != null) {
            for (Map<String, Object> map : res) {
                // The break leaves is_ref on the first built-in row whose type matches, even if
                // later rows match too.
                if ((boolean) map.get("is_sys_db") && currentType.equals(map.get("type"))) {
                    map.put("is_ref", true);
                    break;
                }

            }
        }
        return res;
    }

    @SuppressWarnings("unchecked")
    @SDK.MethodService(name = "testConnection", description = "连通性测试", auth = "testConnection")
    public String testConnection(RecordSet rs, Map<String, Object> dbInfo) {
        // Runs outside the try, so an unknown or missing type reaches the caller as an exception
        // instead of becoming a failure message.
        String dataModel = getDataModel(MapUtils.getString(dbInfo, "type"));
        try {
            // Only connection fields are forwarded. A missing port becomes 0 through getIntValue,
            // and the target model receives no type value.
            Tuple<Boolean, String> result = (Tuple<Boolean, String>) rs.getMeta().get(dataModel).call("testConnection", new HashMap<String, Object>() {{
                put("connect_type", MapUtils.getString(dbInfo, "connect_type"));
                put("ip", MapUtils.getString(dbInfo, "ip"));
                put("port", MapUtils.getIntValue(dbInfo, "port"));
                put("url", MapUtils.getString(dbInfo, "url"));
                put("username", MapUtils.getString(dbInfo, "username"));
                put("password", MapUtils.getString(dbInfo, "password"));
                put("database", MapUtils.getString(dbInfo, "database"));
                put("schema_name", MapUtils.getString(dbInfo, "schema_name"));
            }});

            // Item1 is the pass/fail flag and item2 the failure reason appended to the message.
            if (result.getItem1()) {
                return "连通性测试通过";
            } else {
                return "连通性测试失败，失败原因：" + result.getItem2();
            }
        } catch (Exception e) {
            LOGGER.error("连通性测试失败", e);
            return "连通性测试失败，失败原因：" + e.getMessage();
        }
    }
}
