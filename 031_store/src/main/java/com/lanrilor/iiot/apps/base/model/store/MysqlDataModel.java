/*
 * Exposes data service methods for aggregated data kept in a MySQL-backed store, and hands almost
 * all work to the "iiot_mysql_store" model found through the record set's metadata. Each call
 * first turns a model id, passed either as an aggregation name or inside a filter, into the id of
 * store records to browse, then calls a store method on those records. createData does the most
 * work: it gives every row a new id, turns Long time columns into formatted strings, asks the
 * store which rows already exist, then inserts new rows and updates existing ones one at a time.
 * The aggregate methods all go through execStoreAgg and getAggRuleIdByName, which return an empty
 * list when the name does not resolve. The logger is the only state the class holds.
 */
package com.lanrilor.iiot.apps.base.model.store;

import com.lanrilor.iiot.apps.base.common.AggDataUtil;
import com.lanrilor.iiot.apps.base.common.AggModelUtil;
import com.lanrilor.iiot.apps.base.common.DataModelUtils;
import com.lanrilor.iiot.apps.base.common.DateUtil;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.UserException;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.model.ModelMeta;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.IdGenerator;
import com.lanrilor.snest.engine.utils.Tuple;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @className MysqlDataModel
 * @description mysql的数据模型
 **/
@SDK.Model(name = "iiot_mysql_data_model", displayName = "mysql的数据模型", displayFormat = "{name}", isAutoLog = Bool.True, type = SDK.Model.ModelType.Data)
public class MysqlDataModel extends Model {

    /**
     * Shared by every method; it records the swallowed failure in init and aggregation names that
     * do not resolve to a model.
     */
    private static final Logger logger = LoggerFactory.getLogger(MysqlDataModel.class);

    /**
     * The connection info is passed through unchanged; any exception is logged and swallowed, so
     * the caller gets no sign that initialisation failed.
     */
    @SDK.MethodService(description = "init")
    public void init(RecordSet rs, Map<String,Object> connectInfo) {
        try {
            rs.getMeta().get("iiot_mysql_store").call("init",connectInfo);
        }catch (Exception ex){
            logger.error("初始化失败",ex);
        }
    }

    /**
     * The unchecked cast sits inside the try, so a store failure or a wrong return type both come
     * back as (false, exception text) rather than being thrown.
     */
    @SDK.MethodService(description = "testConnection")
    public Tuple<Boolean, String> testConnection(RecordSet rs, Map<String, Object> connectMap) {
        try {
            return (Tuple<Boolean, String>)rs.getMeta().get("iiot_mysql_store").call("testConnection", connectMap);
        }catch (Exception ex){
            logger.error("testConnection",ex);
            return new Tuple<>(false,ex.toString());
        }
    }

    /**
     * 插入数据
     * @param rs
     * @param aggName：数据库中表名
     * @param dataList
     * @return
     */
    @SDK.MethodService(description = "插入数据")
    public Boolean createData(RecordSet rs, String aggName, List<Map<String,Object>> dataList){

        // aggName is looked up as a model id; an unknown name returns false before any row in
        // dataList is touched.
        ModelMeta modelMeta = AggModelUtil.getModelById(rs,aggName);
        if (modelMeta == null) {
            return false;
        }

        // Same final-to-original id conversion as getAggRuleIdByName; the result picks the store
        // records that this rule's data is written through.
        String aggRuleId = AggDataUtil.transFinalId2OriginalId(modelMeta.getId());

        // 给每一条数据赋予id
        for (Map<String,Object> dataItem : dataList){
            // Rows are changed in place, so the caller's maps see the new id and the reformatted
            // times; any id the caller supplied is overwritten.
            dataItem.put("id", IdGenerator.nextId());
            // The String branch runs first and leaves a formatted String, so the Long branch below
            // cannot convert the same value again; only a Long or String time is normalised.
            if (dataItem.get("time") instanceof String){
                String time = dataItem.get("time").toString();
                Date date = DateUtil.toDate(time);
                dataItem.put("time", DateUtil.formatDateMilliSecond(date.getTime()));
            }
            if (dataItem.get("time") != null && dataItem.get("time") instanceof Long){
                dataItem.put("time", DateUtil.formatDateMilliSecond((Long) dataItem.get("time")));
            }
            // The other time columns are converted only when they arrive as Long epoch
            // milliseconds; String values are kept as given.
            if (dataItem.get("start_time") != null && dataItem.get("start_time") instanceof Long){
                dataItem.put("start_time", DateUtil.formatDateMilliSecond((Long) dataItem.get("start_time")));
            }
            if (dataItem.get("end_time") != null && dataItem.get("end_time") instanceof Long){
                dataItem.put("end_time", DateUtil.formatDateMilliSecond((Long) dataItem.get("end_time")));
            }
            if (dataItem.get("exec_time") != null && dataItem.get("exec_time") instanceof Long){
                dataItem.put("exec_time", DateUtil.formatDateMilliSecond((Long) dataItem.get("exec_time")));
            }
        }
        RecordSet iiotMysqlStore = rs.getMeta().get("iiot_mysql_store")
                .browse(aggRuleId);

        // The whole batch goes in one call, with time, entity_id and custom_property_id as the key
        // columns; the store returns the existing rows that it matches.
        List<Map<String,Object>> checkMapList = (List<Map<String, Object>>) iiotMysqlStore.call("checkExistsData",
                dataList, Arrays.asList("time", "entity_id", "custom_property_id"));

        boolean stored = true;
        // With no existing rows the whole batch is inserted in a single store call, and stored is
        // that call's result.
        if(Objects.isNull(checkMapList)|| checkMapList.isEmpty()){
            stored = (Boolean) iiotMysqlStore.call("createData",dataList);
        }else{
            List<Map<String,Object>> updateList=new ArrayList<>();
            List<Map<String,Object>> addList=new ArrayList<>();

            for (Map<String,Object> dataItem:dataList){
                // entity_id must be present on every row, or toString throws; custom_property_id
                // is cast directly, so a non-String value throws ClassCastException.
                String entityId=dataItem.get("entity_id").toString();
                String customPropertyId= (String) dataItem.get("custom_property_id");
                // By this point time has been rewritten to a formatted string whenever it arrived
                // as a String or Long, and the store returns its own date type, so both are
                // compared as epoch milliseconds; a null time fails at the equals call below.
                Long time = DateUtil.objToTimeMillis(dataItem.get("time"));
                Boolean existData = false;
                // Each row is compared with every returned row, so the cost is rows × matches. A
                // row matches when entity and epoch time are equal and either it has no
                // custom_property_id or the ids are equal. Example: row (e1, 1000, null) matches
                // existing (e1, 1000, p2) and becomes an update; row (e1, 1000, p1) does not and
                // is inserted.
                for (Map<String,Object> checkMap:checkMapList){
                    String entityIdExist=checkMap.get("entity_id").toString();
                    String customPropertyIdExist= (String) checkMap.get("custom_property_id");
                    Long timeExist = DateUtil.objToTimeMillis(checkMap.get("time"));
                    if(entityIdExist.equals(entityId) && time.equals(timeExist)){
                        if(customPropertyId==null){
                            existData = true;
                            // continue only skips to the next existing row; the scan goes on after
                            // a match, which leaves existData true.
                            continue;
                        }
                        if(customPropertyId.equals(customPropertyIdExist)){
                            existData = true;
                            continue;
                        }
                    }
                }
                // The split keeps the input order inside each list, so inserts and updates reach
                // the store in the order the caller gave.
                if(existData){
                    updateList.add(dataItem);
                }else{
                    addList.add(dataItem);
                }
            }
            // Inserts run as one batch before any update, and stored takes that batch's result,
            // replacing its initial true.
            if(!addList.isEmpty()){
                stored = (Boolean) iiotMysqlStore.call("createData",addList);
            }
            if(!updateList.isEmpty()){
                // Updates are sent one row at a time; the compound &= still evaluates each call,
                // so every remaining update runs even after an earlier call returned false.
                for (Map<String,Object> map:updateList){
                    stored &= (Boolean) iiotMysqlStore.call("updateData",map);
                }
            }
        }
        // true only when every store call reported success, whether rows were inserted, updated,
        // or both; a store call that throws still propagates.
        return stored;
    }

    /**
     * 查询数据
     * @param rs
     * @param filter
     * @param properties
     * @param limit
     * @param offset
     * @param order
     * @return
     */
    @SDK.MethodService(description = "查询数据")
    public List<Map<String,Object>> searchData(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order){

        // model_id and aggregation_rule_id must both be non-blank parameters of the filter; either
        // missing raises a UserException before any model lookup.
        String modelId = (String) filter.getParameter("model_id");
        if(StringUtils.isBlank(modelId)) {
            throw new UserException("模型id不能为空");
        }

        String aggregationRuleId = (String) filter.getParameter("aggregation_rule_id");
        if(StringUtils.isBlank(aggregationRuleId)) {
            throw new UserException("聚合规则id不能为空");
        }

        // The store model is chosen from the filter, and the filter sent to the store is the one
        // DataModelUtils derives rather than the caller's own filter.
        String aggModelIdBySearch = DataModelUtils.getAggModelIdBySearch(rs, filter);
        Filter searchFilter = DataModelUtils.getSearchFilter(filter);
        // properties, limit, offset and order go to the store's searchData unchanged, with nulls
        // included.
        return (List<Map<String,Object>>)rs.getMeta().get("iiot_mysql_store").
                browse(aggModelIdBySearch).
                call("searchData",searchFilter,properties,limit,offset,order);
    }

    /**
     * 查询聚合
     * @param rs
     * @param filter
     * @return
     */
    @SDK.MethodService(description = "查询聚合")
    public Long countData(RecordSet rs,Filter filter){

        // Uses the same two required parameters and UserException as searchData, so both methods
        // reject the same filters.
        String modelId = (String) filter.getParameter("model_id");
        if(StringUtils.isBlank(modelId)) {
            throw new UserException("模型id不能为空");
        }

        String aggregationRuleId = (String) filter.getParameter("aggregation_rule_id");
        if(StringUtils.isBlank(aggregationRuleId)) {
            throw new UserException("聚合规则id不能为空");
        }
        String aggModelIdBySearch = DataModelUtils.getAggModelIdBySearch(rs, filter);

        Filter searchFilter = DataModelUtils.getSearchFilter(filter);

        // The store's countData result is cast to Long; the store and searchData receive the same
        // derived filter and model id.
        return (Long) rs.getMeta().get("iiot_mysql_store")
                .browse(aggModelIdBySearch)
                .call("countData",searchFilter);
    }

    /**
     * 获取max值
     * @param rs
     * @param aggName：聚合表名
     * @param entityIds
     * @param customPropertyIds
     * @param startTime
     * @param endTime
     * @return
     */
    @SDK.MethodService(description = "获取max值")
    public List<Map<String,Object>> max(RecordSet rs, String aggName,List<String> entityIds,List<String> customPropertyIds, Long startTime, Long endTime){
        // Each aggregate method only passes its own name as the store method to call, so a new
        // aggregate needs a store method of that name taking the same four arguments.
        return execStoreAgg(rs,"max", aggName, entityIds, customPropertyIds, startTime, endTime);
    }

    /**
     * 获取min值
     * @param rs
     * @param aggName：聚合表名
     * @param entityIds
     * @param customPropertyIds
     * @param startTime
     * @param endTime
     * @return
     */
    @SDK.MethodService(description = "获取min值")
    public List<Map<String,Object>> min(RecordSet rs, String aggName,List<String> entityIds,List<String> customPropertyIds, Long startTime, Long endTime){
        return execStoreAgg(rs,"min", aggName, entityIds, customPropertyIds, startTime, endTime);
    }

    /**
     * 获取sum值
     * @param rs
     * @param aggName：聚合表名
     * @param entityIds
     * @param customPropertyIds
     * @param startTime
     * @param endTime
     * @return
     */
    @SDK.MethodService(description = "获取sum值")
    public List<Map<String,Object>> sum(RecordSet rs, String  aggName,List<String> entityIds,List<String> customPropertyIds, Long startTime, Long endTime){
        return execStoreAgg(rs,"sum", aggName, entityIds, customPropertyIds, startTime, endTime);
    }

    /**
     * 获取avg值
     * @param rs
     * @param aggName：聚合表名
     * @param entityIds
     * @param customPropertyIds
     * @param startTime
     * @param endTime
     * @return
     */
    @SDK.MethodService(description = "获取avg值")
    public List<Map<String,Object>> avg(RecordSet rs, String  aggName,List<String> entityIds,List<String> customPropertyIds, Long startTime, Long endTime){
        return execStoreAgg(rs,"avg", aggName, entityIds, customPropertyIds, startTime, endTime);
    }

    /**
     * 获取first值
     * @param rs
     * @param aggName：聚合表名
     * @param entityIds
     * @param customPropertyIds
     * @param startTime
     * @param endTime
     * @return
     */
    @SDK.MethodService(description = "获取first值")
    public List<Map<String,Object>> first(RecordSet rs, String  aggName,List<String> entityIds,List<String> customPropertyIds, Long startTime, Long endTime){
        return execStoreAgg(rs,"first", aggName, entityIds, customPropertyIds, startTime, endTime);
    }

    /**
     * 获取last值
     * @param rs
     * @param aggName：聚合表名
     * @param entityIds
     * @param customPropertyIds
     * @param startTime
     * @param endTime
     * @return
     */
    @SDK.MethodService(description = "获取last值")
    public List<Map<String,Object>> last(RecordSet rs, String  aggName,List<String> entityIds,List<String> customPropertyIds, Long startTime, Long endTime){
        return execStoreAgg(rs,"last", aggName, entityIds, customPropertyIds, startTime, endTime);
    }

    /**
     * 获取spread值
     * @param rs
     * @param aggName：聚合表名
     * @param entityIds
     * @param customPropertyIds
     * @param startTime
     * @param endTime
     * @return
     */
    @SDK.MethodService(description = "获取spread值")
    public List<Map<String,Object>> spread(RecordSet rs, String  aggName,List<String> entityIds,List<String> customPropertyIds, Long startTime, Long endTime){
        return execStoreAgg(rs,"spread", aggName, entityIds, customPropertyIds, startTime, endTime);
    }

    /**
     * 获取middle值
     * @param rs
     * @param aggName：聚合表名
     * @param entityIds
     * @param customPropertyIds
     * @param startTime
     * @param endTime
     * @return
     */
    @SDK.MethodService(description = "获取middle值")
    public List<Map<String,Object>> middle(RecordSet rs, String  aggName,List<String> entityIds,List<String> customPropertyIds, Long startTime, Long endTime){
        return execStoreAgg(rs,"middle", aggName, entityIds, customPropertyIds, startTime, endTime);
    }

    /**
     * 获取count值
     * @param rs
     * @param aggName：聚合表名
     * @param entityIds
     * @param customPropertyIds
     * @param startTime
     * @param endTime
     * @return
     */
    @SDK.MethodService(description = "获取count值")
    public List<Map<String,Object>> count(RecordSet rs, String  aggName,List<String> entityIds,List<String> customPropertyIds, Long startTime, Long endTime){
        return execStoreAgg(rs,"count", aggName, entityIds, customPropertyIds, startTime, endTime);
    }

    /**
     * 获取discount值
     * @param rs
     * @param aggName：聚合表名
     * @param entityIds
     * @param customPropertyIds
     * @param startTime
     * @param endTime
     * @return
     */
    @SDK.MethodService(description = "获取discount值")
    public List<Map<String,Object>> discount(RecordSet rs, String  aggName,List<String> entityIds,List<String> customPropertyIds, Long startTime, Long endTime){
        return execStoreAgg(rs,"discount", aggName, entityIds, customPropertyIds, startTime, endTime);
    }

    /**
     * 获取variance值
     * @param rs
     * @param aggName：聚合表名
     * @param entityIds
     * @param customPropertyIds
     * @param startTime
     * @param endTime
     * @return
     */
    @SDK.MethodService(description = "获取variance值")
    public List<Map<String,Object>> variance(RecordSet rs, String  aggName,List<String> entityIds,List<String> customPropertyIds, Long startTime, Long endTime){
        return execStoreAgg(rs,"variance", aggName, entityIds, customPropertyIds, startTime, endTime);
    }

    /**
     * 获取standard值
     * @param rs
     * @param aggName：聚合表名
     * @param entityIds
     * @param customPropertyIds
     * @param startTime
     * @param endTime
     * @return
     */
    @SDK.MethodService(description = "获取standard值")
    public List<Map<String,Object>> standard(RecordSet rs, String  aggName,List<String> entityIds,List<String> customPropertyIds, Long startTime, Long endTime){
        return execStoreAgg(rs,"standard", aggName, entityIds, customPropertyIds, startTime, endTime);
    }

    /**
     * 获取state值
     * @param rs
     * @param aggName：聚合表名
     * @param entityIds
     * @param customPropertyIds
     * @param startTime
     * @param endTime
     * @return
     */
    @SDK.MethodService(description = "获取state值")
    public List<Map<String,Object>> state(RecordSet rs, String  aggName,List<String> entityIds,List<String> customPropertyIds, Long startTime, Long endTime){
        return execStoreAgg(rs,"state", aggName, entityIds, customPropertyIds, startTime, endTime);
    }

    /**
     * 删除表
     * @param rs
     * @param aggName：聚合表名
     * @return
     */
    @SDK.MethodService(description = "删除表")
    public List<Map<String,Object>> dropTable(RecordSet rs, String aggName){
        // An unknown aggregation name is logged and gives an empty list instead of an exception,
        // as in execStoreAgg.
        String aggRuleId = this.getAggRuleIdByName(rs, aggName);
        if (StringUtils.isBlank(aggRuleId)) {
            logger.error("聚合服务, 找不到该聚合规则:{}", aggName);
            return new ArrayList<>();
        }

        // The store's dropTable is called with no arguments on the rule's records, and its result
        // is cast to the list type.
        return (List<Map<String,Object>>)rs.getMeta().get("iiot_mysql_store")
                .browse(aggRuleId)
                .call("dropTable");
    }


    /**
     * Common path for every aggregate method: function is the name of the store method to call. An
     * unresolved name gives an empty list, which the caller cannot tell apart from an aggregation
     * with no data.
     */
    private List<Map<String,Object>> execStoreAgg(RecordSet rs,String function, String name, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        String aggRuleId = this.getAggRuleIdByName(rs, name);
        if (StringUtils.isBlank(aggRuleId)) {
            logger.error("聚合服务, 找不到该聚合规则:{}", name);
            return new ArrayList<>();
        }

        // Entity ids, property ids and the time range are forwarded unchanged, with nulls
        // included; filtering by them is left entirely to the store method.
        return (List<Map<String,Object>>)rs.getMeta().get("iiot_mysql_store")
                .browse(aggRuleId)
                .call(function, entityIds, customPropertyIds, startTime, endTime);
    }

    /**
     * Treats name as a model id and returns null when no such model exists, which callers check
     * with isBlank.
     */
    private String getAggRuleIdByName(RecordSet rs, String name) {

        ModelMeta modelMeta = AggModelUtil.getModelById(rs, name);
        if (modelMeta == null) {
            return null;
        }
        // Turns the model's final id into the original rule id that the store records are browsed
        // by.
        return AggDataUtil.transFinalId2OriginalId(modelMeta.getId());
    }
}
