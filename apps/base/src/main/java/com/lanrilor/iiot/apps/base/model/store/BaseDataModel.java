/*
 * Routes table and row operations to a database-specific JDBC model picked from the configured
 * data source URL. Every service method resolves that model's name through getJdbcModel, looks the
 * model up in the registry of the incoming RecordSet, and calls a method on it with the same
 * arguments. The chosen name is kept in a static field, so the URL is inspected at most once after
 * a successful match. Each service returns the delegate's result, either cast or replaced by a
 * fixed true.
 */
package com.lanrilor.iiot.apps.base.model.store;

import com.lanrilor.iiot.apps.base.utils.CommonUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Model(name = "iiot_base_data_model", displayName = "基础在线建模", displayFormat = "{name}",
        type = Model.ModelType.Data)
public class BaseDataModel extends BaseModel<BaseDataModel> {

    private static final Logger logger = LoggerFactory.getLogger(BaseDataModel.class);
    /**
     * Once set, this holds for every instance and every later call, so a changed data source URL
     * is not seen again after the first successful resolution.
     */
    private static String jdbcDataModel = null;

    @MethodService(description = "createTable")
    public Boolean createTable(RecordSet rs, String tableName, Map<String, Map<String, Object>> columns) {
        // Each service here resolves the model name first, then calls the method of the same name
        // on that model with the arguments unchanged.
        String baseJdbcModel = getJdbcModel(rs);
        rs.getMeta().get(baseJdbcModel).call("createTable", tableName, columns);
        // True is returned whenever the delegated call returns; the delegate's own result is not
        // used.
        return true;
    }

    @MethodService(description = "updateTable")
    public Boolean updateTable(RecordSet rs, String tableName, Map<String, Map<String, Object>> columns) {
        String baseJdbcModel = getJdbcModel(rs);
        rs.getMeta().get(baseJdbcModel).call("updateTable", tableName, columns);
        return true;
    }

    @MethodService(description = "existsTable")
    public Boolean existsTable(RecordSet rs, String tableName) {
        String baseJdbcModel = getJdbcModel(rs);
        // The delegate's answer is cast straight to Boolean and passed back.
        return (Boolean) rs.getMeta().get(baseJdbcModel).call("existsTable", tableName);
    }

    @MethodService(description = "modifyColumnLength")
    public Boolean modifyColumnLength(RecordSet rs, String tableName, String columnName, Integer stringLength) {
        String baseJdbcModel = getJdbcModel(rs);
        rs.getMeta().get(baseJdbcModel).call("modifyColumnLength", tableName, columnName, stringLength);
        return true;
    }

    @MethodService(description = "dropTable")
    public Boolean dropTable(RecordSet rs, String tableName) {
        String baseJdbcModel = getJdbcModel(rs);
        rs.getMeta().get(baseJdbcModel).call("dropTable", tableName);
        return true;
    }

    @MethodService(description = "dropColumns")
    public Boolean dropColumns(RecordSet rs, String tableName, List<String> columns) {
        String baseJdbcModel = getJdbcModel(rs);
        rs.getMeta().get(baseJdbcModel).call("dropColumns", tableName, columns);
        return true;
    }

    @MethodService(description = "countData")
    public Long countData(RecordSet rs, String tableName, Filter filter) {
        String baseJdbcModel = getJdbcModel(rs);
        // The count comes back from the delegate as an Object and is cast to Long.
        return (Long) rs.getMeta().get(baseJdbcModel).call("countData", tableName, filter);
    }

    @MethodService(description = "createData")
    public RecordSet createData(RecordSet rs, String tableName, List<Map<String, Object>> valueList) {
        String baseJdbcModel = getJdbcModel(rs);
        return (RecordSet) rs.getMeta().get(baseJdbcModel).call("createData", tableName, valueList);
    }

    @MethodService(description = "updateData")
    public boolean updateData(RecordSet rs, String tableName, Map<String, Object> values) {
        String baseJdbcModel = getJdbcModel(rs);
        // browse(rs.getIds()) gives the delegate the same record ids as rs, so it works on the
        // records the caller selected.
        rs.getMeta().get(baseJdbcModel)
                .browse(rs.getIds())
                .call("updateData", tableName, values);
        return true;
    }

    @MethodService(description = "searchData")
    public List<Map<String, Object>> searchData(RecordSet rs, String tableName, Filter filter, List<String> properties,
                                   Integer limit, Integer offset, String order) {
        String baseJdbcModel = getJdbcModel(rs);
        // Filter, property list, limit, offset and order pass through untouched, so paging and
        // sorting are left to the delegate.
        return (List< Map<String, Object> >) rs.getMeta().get(baseJdbcModel)
                .call("searchData", tableName, filter, properties, limit, offset, order);
    }

    @MethodService(description = "deleteData")
    public void deleteData(RecordSet rs, String tableName) {
        String baseJdbcModel = getJdbcModel(rs);
        // Like updateData, the ids of rs are carried over through browse before the delete is
        // called.
        rs.getMeta().get(baseJdbcModel)
                .browse(rs.getIds())
                .call("deleteData", tableName);
    }

    @MethodService(description = "按sql查询数据")
    public List<Map<String, Object>> searchDataBySql(RecordSet rs, String sql) {
        String baseJdbcModel = getJdbcModel(rs);
        // This forwards under the name "query", not its own name, with the raw SQL string and the
        // ids of rs.
        return (List< Map<String, Object> >) rs.getMeta().get(baseJdbcModel)
                .browse(rs.getIds())
                .call("query", sql);
    }

    private String getJdbcModel(RecordSet rs) {
        // The cached name short-circuits the data source lookup on every call after the first
        // match.
        if (jdbcDataModel != null) return jdbcDataModel;
        RecordSet DbDatasourceRs = CommonUtils.getRecordSetByModelName(rs, "iiot_base_db_datasource");
        // The data source model supplies its connection settings; only the url entry is read here.
        Map<String, Object> dbDatasource = (Map<String, Object>) DbDatasourceRs.call("getIiotDatasource");
        String url = MapUtils.getString(dbDatasource, "url");
        // Matching ignores case and takes the first hit in this order. A URL containing
        // "PostgreSQL" lowercases to "postgresql", misses the four earlier checks and yields
        // iiot_postgresql_jdbc_model.
        if (url.toLowerCase().contains("mysql")) {
            jdbcDataModel = "iiot_mysql_jdbc_model";
        } else if (url.toLowerCase().contains("oceanbase")) {
            jdbcDataModel = "iiot_oceanbase_jdbc_model";
        } else if (url.toLowerCase().contains("gaussdb")) {
            jdbcDataModel = "iiot_gaussdb_jdbc_model";
        } else if (url.toLowerCase().contains("oracle")) {
            jdbcDataModel = "iiot_oracle_jdbc_model";
        } else if (url.toLowerCase().contains("postgresql")) {
            jdbcDataModel = "iiot_postgresql_jdbc_model";
        } else {
            // The field stays unset when nothing matches, so the next call repeats the lookup.
            throw new AppException("暂不支持非【MySQL、OceanBase、GaussDB、ORACLE】类型");
        }
        return jdbcDataModel;
    }

}
