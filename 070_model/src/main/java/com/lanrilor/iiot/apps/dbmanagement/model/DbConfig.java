/*
 * Stores database connection settings as a business model, deriving the stored is_time_series_db
 * and data_model fields from the chosen type before each create and update, blocking deletion of
 * built-in sources, hiding rows flagged is_delete from search, and testing connectivity. create
 * and update share checkIsTimeSeriesDb and getDataModel, so an unknown type raises AppException
 * before anything is written. search adds is_sys_db to an explicit property list because its
 * result loop reads it, then marks the first built-in row whose type equals the default store
 * model reported by time_series_store with is_ref.
 */
package com.lanrilor.iiot.apps.dbmanagement.model;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@SDK.Model(name = "iiot_db_config", type = SDK.Model.ModelType.Buss, isAutoLog = Bool.True, displayName ="数据库管理配置")
public class DbConfig extends Model {
    static Property name = Property.String().displayName("数据源名称").isRequired().isUnique().length(128);
    /**
     * These keys are the only values getDataModel accepts; each maps to its own data model name
     * there.
     */
    static Property type = Property.Enum().displayName("数据库类型").values(new LinkedHashMap<String, String>() {{
        put("iiot_idb", "IDB");
        put("iiot_influxdb","InfluxDB");
        put("iiot_tdengine","TDengine");
        put("iiot_mysql","mysql");
        put("iiot_oracle","oracle");
    }}).isRequired();

    static Property url = Property.String().displayName("数据存储URL").isRequired();
    static Property database = Property.String().displayName("数据库名").isRequired();
    static Property username = Property.String().displayName("用户名");
    static Property password = Property.String().displayName("密码");
    static Property is_delete = Property.Boolean().defaultValue(false).isRequired();
    static Property is_sys_db = Property.Boolean().defaultValue(false).isRequired();
    /**
     * Filled by create and update from type rather than by the caller.
     */
    static Property data_model = Property.String();
    static Property is_time_series_db = Property.Boolean().defaultValue(false).isRequired();
    static Property description = Property.String().displayName("描述").length(500);

    /**
     * Each map must carry a non-null "type" or toString throws; the maps are changed in place and
     * then handed to the inherited create.
     */
    public RecordSet create(RecordSet recordSet, List<Map<String, Object>> list) {
        for(Map<String, Object> parm : list) {
            String type = parm.get("type").toString();
            boolean isTimeSeriesDb = checkIsTimeSeriesDb(type);
            parm.put("is_time_series_db", isTimeSeriesDb);
            String dataModel = getDataModel(type);
            parm.put("data_model",dataModel);
        }
        return recordSet.callSuper(DbConfig.class, "create", new Object[]{list});
    }

    /**
     * Only the three time-series keys give true, e.g. "iiot_mysql" gives false.
     */
    private boolean checkIsTimeSeriesDb(String type){
        return type.equals("iiot_idb") || type.equals("iiot_influxdb") || type.equals("iiot_tdengine");
    }

    /**
     * For example "iiot_influxdb" gives "iiot_influxdb_data_model", while "iiot_idb" maps to
     * itself.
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
            case "iiot_oracle":
                dataModel = "iiot_oracle_data_model";
                break;
            // Any type outside the five enum keys lands here, aborting the whole create or update.
            default:
                throw new AppException("当前数据库类型未匹配数据基类模型");
        }
        return dataModel;
    }

    @Override
    public boolean delete(RecordSet recordSet){
        String[] ids = recordSet.getIds();
        List<String> idList = Arrays.asList(ids);

        // Fetches only is_sys_db with a limit of one row per selected id.
        List<Map<String, Object>> dbList =  recordSet.search(Filter.in("id", idList),
                Arrays.asList("is_sys_db"),ids.length,0,null);
        for(Map<String, Object> dbItem: dbList){
            // Compared as text, so a Boolean true reads as "true" here.
            String type = dbItem.get("is_sys_db").toString();
            if(type.equals("true")){
                throw new AppException("当前数据库是内置数据源，禁止删除");
            }
        }
        return  recordSet.callSuper(DbConfig.class, "delete");
    }

    @Override
    public RecordSet update(RecordSet recordSet, Map<String,Object> parm){
        // Derived fields are recomputed only when type is part of the update; other partial
        // updates leave them as stored.
        if (parm.get("type") != null) {
            String type = parm.get("type").toString();
            parm.put("is_time_series_db", checkIsTimeSeriesDb(type));
            parm.put("data_model", getDataModel(type));
        }
        return recordSet.callSuper(DbConfig.class, "update", new Object[]{parm});
    }

    @Override
    public List<Map<String, Object>> search(RecordSet recordSet, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        if (filter == null) {
            filter = new Filter();
        }
        // Copying keeps the caller's list unchanged, and a null list is passed through as null.
        List<String> idList = properties == null ? null : new ArrayList<>(properties);
        if(properties != null && !properties.contains("is_sys_db")){
            idList.add("is_sys_db");
        }
        // Rows with is_delete true are excluded whatever filter the caller supplied.
        filter = filter.and(Filter.equal("is_delete", false));
        List<Map<String, Object>> list = recordSet.callSuper(DbConfig.class, "search", new Object[]{filter,idList, limit, offset, order});
        String currentType = (String) recordSet.getMeta().get("time_series_store").call("getDefault_store_model");
        if (currentType != null) {
            // Mark the built-in data source that serves as the default time-series store
            for (Map<String, Object> map : list) {
                // The cast unboxes is_sys_db, so each row needs a non-null value; break leaves at
                // most one row flagged.
                if ((boolean)map.get("is_sys_db") && currentType.equals(map.get("type"))) {
                    map.put("is_ref",true);
                    break;
                }
            }
        }
        return list;
    }

    @SDK.MethodService(name = "testConnection",
            description = "连通性测试",
            auth = "testConnection")
    public String testConnection(RecordSet recordSet){
        String type = recordSet.getStr("type");
        String url = recordSet.getStr("url");
        String username = recordSet.getStr("username");
        String password = recordSet.getStr("password");
        try {
            // The type value names the meta model that performs the check; any exception,
            // including a null result failing to unbox, is turned into the failure message below.
            boolean result = (Boolean) recordSet.getMeta().get(type).call("testConnection", url, username, password);
            if(!result){
                return "连通性测试失败，失败原因：未知";
            }else{
                return "连通性测试通过";
            }
        }catch (Exception e) {
            return "连通性测试失败，失败原因：" + e;
        }
    }
}
