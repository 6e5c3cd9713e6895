/*
 * Validates and stores configurations for external data sources as platform model records, adding
 * rules around the parent's create, update, delete and search. Create and update derive the
 * time-series flag and data model name from the type. They then run one of three connect-type
 * checks, which either build a url from host, port and database or parse a given url back into
 * those fields, writing results into the same values map handed to the parent call. Delete refuses
 * records flagged as system data sources. Search hides deleted-flagged records and marks the
 * system source matching the current default time-series store, while connection testing is
 * delegated to the model named by the derived data model.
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
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.DataType;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;
import com.lanrilor.snest.sdk.annotation.meta.Property;
import com.lanrilor.snest.sdk.annotation.orm.Option;
import com.lanrilor.snest.sdk.annotation.orm.Selection;
import com.lanrilor.snest.sdk.annotation.validate.Validate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The overrides below wrap the parent's create, update, delete and search; each mutating one
 * reaches the parent through callSuper and then flushes and commits the meta, in that order,
 * before returning.
 */
@Model(name = "iiot_db_config", parent = "iiot_factory_scope", type = Model.ModelType.Buss, isAutoLog = Bool.True, displayName = "数据库管理配置")
public class DbConfig extends BaseModel<DbConfig> {
    private static final Logger LOGGER = LoggerFactory.getLogger(DbConfig.class);

    /**
     * Marked unique only in the property metadata; none of the overrides below check uniqueness
     * themselves.
     */
    @Property(displayName = "数据源名称", dataType = DataType.STRING, length = 128, toolTips = "请输入数据源名称", unique = true)
    @Validate.NotBlank
    private String name;

    /**
     * 数据库类型
     */
    @Property(displayName = "数据库类型", dataType = DataType.STRING, toolTips = "请选择数据库类型")
    @Validate.NotBlank
    private String type;

    /**
     * 连接类型：直接使用IP地址、使用JDBC、使用HTTP、未知
     */
    @Property(displayName = "连接类型", dataType = DataType.SELECTION, toolTips = "请选择连接类型", defaultValue = "ip")
    @Selection(values = {
            @Option(label = "使用主机地址", value = "ip"),
            @Option(label = "使用JDBC", value = "jdbc"),
            @Option(label = "使用HTTP", value = "http"),
            @Option(label = "未知", value = "unknown")
    })
    @Validate.NotBlank
    private String connect_type;

    /**
     * IP地址
     */
    @Property(displayName = "主机", dataType = DataType.STRING, toolTips = "请输入主机地址")
    private String ip;

    /**
     * 端口号
     */
    @Property(displayName = "端口", dataType = DataType.INTEGER, toolTips = "请输入端口号")
    private Integer port;

    /**
     * 连接字符串
     */
    @Property(displayName = "数据存储 URL", dataType = DataType.STRING, toolTips = "请输入数据存储 URL")
    private String url;

    /**
     * 数据库名
     */
    @Property(displayName = "数据库名", dataType = DataType.STRING, toolTips = "请输入数据库名")
    private String database;

    /**
     * Schema名
     */
    @Property(displayName = "Schema 名称", dataType = DataType.STRING, toolTips = "请输入 Schema 名称")
    private String schema_name;

    /**
     * 用户名
     */
    @Property(displayName = "用户名", dataType = DataType.STRING, toolTips = "请输入用户名")
    private String username;

    /**
     * 密码
     */
    @Property(displayName = "密码", dataType = DataType.STRING, toolTips = "请输入密码")
    private String password;

    /**
     * 是否被删除
     */
    @Property(displayName = "是否删除", defaultValue = "false", toolTips = "是否删除标识")
    private Boolean is_delete;

    /**
     * Read by delete, which rejects any selection containing a record where this is true, and by
     * search, which only considers such records when setting is_ref.
     */
    @Property(displayName = "是否系统数据源", defaultValue = "false", toolTips = "是否系统数据源")
    private Boolean is_sys_db;

    /**
     * 数据模型
     */
    @Property(displayName = "数据模型", dataType = DataType.SELECTION, toolTips = "请选择数据模型")
    @Selection(values = {
            @Option(label = "InfluxDB", value = "iiot_influxdb_data_model"),
            @Option(label = "TDengine", value = "iiot_tdengine_data_model"),
            @Option(label = "mysql", value = "iiot_mysql_data_model"),
            @Option(label = "oracle", value = "iiot_oracle_data_model"),
            @Option(label = "gaussdb", value = "iiot_gaussdb_data_model"),
            @Option(label = "postgresql", value = "iiot_postgresql_data_model"),
            @Option(label = "oceanbase", value = "iiot_oceanbase_data_model"),
            @Option(label = "iiot_idb", value = "iiot_idb")
    })
    private String data_model;

    /**
     * Never kept from the caller on create, since create overwrites it from checkIsTimeSeriesDb;
     * update does the same whenever a non-blank type is supplied.
     */
    @Property(displayName = "是否时序数据库", defaultValue = "false", toolTips = "是否时序数据库")
    @Validate.NotBlank
    private Boolean is_time_series_db;

    /**
     * 数据库说明
     */
    @Property(displayName = "描述", dataType = DataType.STRING, length = 500, toolTips = "请输入描述信息")
    private String description;

    /**
     * Each values map is mutated in place, so derived fields and built or parsed connection fields
     * reach the parent create; one invalid map throws and aborts the whole batch before the parent
     * call.
     */
    @Override
    public RecordSet create(RecordSet rs, List<Map<String, Object>> valuesList) {
        // 创建外部数据库数据源时，检查参数的可用性，
        // 将合理的参数一致化存储到实例中。
        for (Map<String, Object> values : valuesList) {
            String type = MapUtils.getString(values, "type");

            // Overwrites any caller-supplied flag and data model. getDataModel throws for a type
            // outside its list, and a null type makes its string switch throw
            // NullPointerException, so unknown types are rejected before the connect-type checks
            // run.
            values.put("is_time_series_db", this.checkIsTimeSeriesDb(type));
            values.put("data_model", getDataModel(type));

            String strConnectType = MapUtils.getString(values, "connect_type");
            ConnectTypeEnum enumConnectType = ConnectTypeEnum.of(strConnectType);
            // IP builds url from the parts, while JDBC and HTTP parse url into ip, port and
            // database; every branch writes its results back into values.
            switch (enumConnectType) {
                case IP:
                    this.checkConnectTypeIpParameter(values);
                    break;
                case JDBC:
                    this.checkConnectTypeJDBCParameter(values);
                    break;
                case HTTP:
                    this.checkConnectTypeHttpParameter(values);
                    break;
                default:
                    //出现未处理的连接类型时，直接返回错误
                    throw new AppException("系统不支持的连接类型: " + type);
            }
        }

        RecordSet rSet = rs.callSuper(DbConfig.class, "create", valuesList);
        rs.getMeta().flush();
        rs.getMeta().commit();

        return rSet;
    }

    private void checkConnectTypeIpParameter(Map<String, Object> values) {
        String type = MapUtils.getString(values, "type");
        String ip = MapUtils.getString(values, "ip");
        // getIntValue yields 0 when port is missing or not convertible, so a missing port fails
        // the range check below instead of throwing.
        int port = MapUtils.getIntValue(values, "port");
        String database = MapUtils.getString(values, "database");
        String schema = MapUtils.getString(values, "schema_name");

        if (StringUtils.isBlank(type)) {
            throw new AppException("参数错误: 【数据库类型】信息不能为空");
        }

        if (StringUtils.isBlank(ip)) {
            throw new AppException("参数错误: 【主机】信息不能为空");
        }

        if (port < 1 || port > 65535) {
            throw new AppException("参数错误: 【端口】信息取值范围是[1, 65535]");
        }

        if (StringUtils.isBlank(database)) {
            throw new AppException("参数错误: 【数据库名/SID】信息不能为空");
        }

        DbTypeEnum enumDbType = DbTypeEnum.of(type);
        switch (enumDbType) {
            case MYSQL:
                values.put("url", String.format("jdbc:mysql://%s:%d/%s", ip, port, database));
                break;
            case GAUSSDB:
                // GAUSSDB and POSTGRESQL carry the schema in the url as currentSchema, so
                // schema_name is mandatory only for these two types.
                if (StringUtils.isBlank(schema)) {
                    throw new AppException("参数错误: 【模式名称】信息不能为空");
                }
                values.put("url", String.format("jdbc:gaussdb://%s:%d/%s?currentSchema=%s", ip, port, database, schema));
                break;
            case POSTGRESQL:
                if (StringUtils.isBlank(schema)) {
                    throw new AppException("参数错误: 【模式名称】信息不能为空");
                }
                values.put("url", String.format("jdbc:postgresql://%s:%d/%s?currentSchema=%s", ip, port, database, schema));
                break;
            case ORACLE:
                // The database value is placed after a colon as the SID, so host db1, port 1521
                // and database ORCL give jdbc:oracle:thin:@db1:1521:ORCL.
                values.put("url", String.format("jdbc:oracle:thin:@%s:%d:%s", ip, port, database));
                break;
            case TDENGINE:
                values.put("url", String.format("jdbc:TAOS-RS://%s:%d/%s", ip, port, database));
                break;
            case INFLUXDB:
                values.put("url", String.format("http://%s:%d/%s", ip, port, database));
                break;
            // Types without a case leave url as the caller supplied it.
            default:
        }
    }

    /**
     * In JDBC mode url is the source of truth. It is parsed with the utility matching the type's
     * family, and the parts overwrite any ip, port, database and schema_name the caller sent.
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
        // This first pass only checks that every required part parses to a non-blank string; the
        // map is written only after the whole url is known to be complete.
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
                if (StringUtils.isBlank(schemaDbIp) || StringUtils.isBlank(schemaDbPort) || StringUtils.isBlank(schemaDbDatabase) || StringUtils.isBlank(schemaDbSchema)) {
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

        // 若连接字符串格式正确，则初始化 ip、port、database、schema_name。
        switch (enumDbType) {
            case MYSQL:
            case TDENGINE:
            case OCEANBASE:
                values.put("ip", CommonDbUtils.getHostFromJDBCUrl(url));
                // The port text was checked non-blank, but Integer.parseInt still throws
                // NumberFormatException if it is not numeric.
                values.put("port", Integer.parseInt(CommonDbUtils.getPortFromJDBCUrl(url)));
                values.put("database", CommonDbUtils.getDbNameFromJDBCUrl(url));
                break;
            case GAUSSDB:
            case POSTGRESQL:
                values.put("ip", SchemaDbUtils.getHostFromJDBCUrl(url));
                values.put("port", Integer.parseInt(SchemaDbUtils.getPortFromJDBCUrl(url)));
                values.put("database", SchemaDbUtils.getDbNameFromJDBCUrl(url));
                values.put("schema_name", SchemaDbUtils.getSchemaNameFromJDBCUrl(url));
                break;
            case ORACLE:
                values.put("ip", OracleDbUtils.getHostFromJDBCUrl(url));
                values.put("port", Integer.parseInt(OracleDbUtils.getPortFromJDBCUrl(url)));
                // The SID is stored in database, matching how the IP branch reads database as the
                // SID for this type.
                values.put("database", OracleDbUtils.getSidFromJDBCUrl(url));
                break;
            default:
                throw new AppException("参数错误: 【数据库类型】信息错误");
        }
    }

    /**
     * HTTP mode accepts only INFLUXDB. Host, port and database name are parsed from url and
     * written back the same way as in the JDBC branch.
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
        } else {
            throw new AppException("参数错误: 【数据库类型】信息错误");
        }

        // 若连接字符串格式正确，则初始化 ip、port、database。
        if (DbTypeEnum.INFLUXDB.equals(enumDbType)) {
            values.put("ip", InfluxDbUtils.getHostFromHttpUrl(url));
            // A non-numeric port string makes Integer.parseInt throw NumberFormatException here as
            // well.
            values.put("port", Integer.parseInt(InfluxDbUtils.getPortFromHttpUrl(url)));
            values.put("database", InfluxDbUtils.getDbNameFromHttpUrl(url));
        } else {
            throw new AppException("参数错误: 【数据库类型】信息错误");
        }
    }

    /**
     * Compares raw type strings, not enum values: only iiot_idb, iiot_influxdb and iiot_tdengine
     * count as time series, and every other type, including null, gives false.
     */
    private boolean checkIsTimeSeriesDb(String type) {
        return "iiot_idb".equals(type) || "iiot_influxdb".equals(type) || "iiot_tdengine".equals(type);
    }

    /**
     * @param type 数据库类型
     */
    private String getDataModel(String type) {
        // Maps a type string to the name of the model that handles it. iiot_idb maps to itself and
        // the others gain a _data_model suffix, so iiot_mysql becomes iiot_mysql_data_model. Any
        // other value throws AppException, and null throws NullPointerException from the string
        // switch.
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
        // Fetches only is_sys_db for the selected ids, with limit equal to the id count and offset
        // 0, so one query covers the whole selection.
        List<Map<String, Object>> dbList = rs.search(Filter.in("id", idList), Collections.singletonList("is_sys_db"), ids.length, 0, null);
        for (Map<String, Object> dbItem : dbList) {
            // Comparing the toString form treats a Boolean true and the string "true" alike; a
            // single system record blocks the entire delete before the parent delete runs.
            String type = dbItem.get("is_sys_db").toString();
            if (type.equals("true")) {
                throw new AppException("当前数据库是内置数据源，禁止删除");
            }
        }
        boolean isSuccess = rs.callSuper(DbConfig.class, "delete");
        rs.getMeta().flush();
        rs.getMeta().commit();
        return isSuccess;
    }

    @Override
    public RecordSet update(RecordSet rs, Map<String, Object> values) {
        // The derived fields are recomputed only when the update carries a non-blank type;
        // otherwise the stored values stay as they are.
        String type = MapUtils.getString(values, "type");
        if (StringUtils.isNotBlank(type)) {
            values.put("is_time_series_db", this.checkIsTimeSeriesDb(type));
            values.put("data_model", getDataModel(type));
        }

        String strConnectType = MapUtils.getString(values, "connect_type");
        // Connection checks run only when connect_type is in the update, and they read solely from
        // this map, never the stored record. Changing connect_type therefore needs type and the
        // matching connection fields in the same update, and updates without connect_type skip
        // connection validation.
        if (StringUtils.isNotBlank(strConnectType)) {
            ConnectTypeEnum enumConnectType = ConnectTypeEnum.of(strConnectType);
            switch (enumConnectType) {
                case IP:
                    this.checkConnectTypeIpParameter(values);
                    break;
                case JDBC:
                    this.checkConnectTypeJDBCParameter(values);
                    break;
                case HTTP:
                    this.checkConnectTypeHttpParameter(values);
                    break;
                default:
                    //出现未处理的连接类型时，直接返回错误
                    throw new AppException("系统不支持的连接类型: " + type);
            }
        }

        RecordSet rSet = rs.callSuper(DbConfig.class, "update", values);
        rs.getMeta().flush();
        rs.getMeta().commit();
        return rSet;
    }

    @Override
    public List<Map<String, Object>> search(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        // A null filter becomes an empty one so the is_delete condition can be chained onto it.
        if (filter == null) {
            filter = new Filter();
        }
        // The list is copied so the caller's own properties list is not changed when is_sys_db is
        // appended. A null list stays null and is passed on as is, and the appended column appears
        // in the returned rows.
        ArrayList<String> propertyList = properties == null ? null : new ArrayList<>(properties);
        if (properties != null && !properties.contains("is_sys_db")) {
            propertyList.add("is_sys_db");  // 下方判断内置数据源需要该字段
        }

        // Deleted-flagged rows are always excluded, whatever filter the caller passed.
        filter = filter.and(Filter.equal("is_delete", false));
        List<Map<String, Object>> res = rs.callSuper(DbConfig.class, "search", filter, propertyList, limit, offset, order);

        // Asks the time_series_store model for its default store model, which is then compared
        // against each row's type.
        String currentType = (String) rs.getMeta().get("time_series_store").call("getDefault_store_model");
        if (currentType != null) {
            for (Map<String, Object> map : res) {
                // Only the first system row whose type equals currentType gets is_ref; the loop
                // breaks after it, so no other row carries the key.
                if ((Boolean) map.get("is_sys_db")) {
                    if (currentType.equals(map.get("type"))) {
                        map.put("is_ref", true);  // 内置数据源是当前配置的默认时序数据库
                        break;
                    }
                }
            }
        }

        return res;
    }

    @MethodService(name = "testConnection", description = "连通性测试", auth = "testConnection")
    public String testConnection(RecordSet rs, Map<String, Object> dbInfo) {
        // getDataModel runs outside the try, so an unknown or null type propagates as an exception
        // instead of becoming a failure message.
        String dataModel = this.getDataModel(MapUtils.getString(dbInfo, "type"));
        try {
            //noinspection unchecked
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
            if (result.getItem1()) {
                return "连通性测试通过";
            } else {
                return "连通性测试失败，失败原因：" + result.getItem2();
            }
        } catch (Exception e) {
            // Any exception from the call or the cast is logged with its stack trace and turned
            // into a failure string, so this path always returns a string.
            LOGGER.error("连通性测试失败", e);
            return "连通性测试失败，失败原因：" + e.getMessage();
        }
    }
}
