/*
 * Defines a data model whose methods form a time-series store contract, each returning a fixed
 * default without any I/O. Every method takes the RecordSet first and ignores it. Void operations
 * do nothing. Existence checks report true, except existsColumn, which reports false. Most queries
 * return null, while a few return empty collections. Counts, sizes and days return zero, and
 * inserts return "success". A static name field, shared across every instance, holds which store
 * model is the default and starts as this model's own registered name.
 */
package com.lanrilor.iiot.apps.base.model.store;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * <h1>时序数据库存储基础操作</h1><p>
 * 所有方法均为默认空实现
 */
@Model(name = "time_series_store", type = Model.ModelType.Data, displayName = "时序数据库存储基础操作")
public class TimeSeriesStore extends BaseModel<TimeSeriesStore> {
    /**
     * The field is static, non-final and package-visible, so one value is shared by every instance
     * and can also be changed from inside this package.
     */
    static String default_store_model = "time_series_store";

    /**
     * This overwrites the shared value for every caller at once, with no null check or
     * synchronisation. A null storeModel is stored as is.
     */
    public void setDefault_store_model(RecordSet rs, String storeModel) {
        default_store_model = storeModel;
    }

    /**
     * Returns whatever was last set, or "time_series_store" if the setter was never called.
     */
    public String getDefault_store_model(RecordSet rs) {
        return default_store_model;
    }

    /**
     * 初始化
     *
     * @param rs
     * @param dbConfigMap 数据库配置
     */
    public void init(RecordSet rs, Map<String, Object> dbConfigMap) {
    }

    /**
     * Always true, with no connection attempt.
     */
    public boolean ping(RecordSet rs) {
        return true;
    }

    /**
     * Always true. The url, username and password are never used, and this signature differs from
     * the map-based testConnection in TdengineDataModel.
     */
    public boolean testConnection(RecordSet rs, String url, String username, String password) {
        return true;
    }

    /**
     * Reports any dbName as existing, including null.
     */
    public boolean existsDB(RecordSet rs, String dbName) {
        return true;
    }

    /**
     * No database is created.
     */
    public void createDB(RecordSet rs, String dbName) {

    }

    /**
     * No database is deleted.
     */
    public void deleteDB(RecordSet rs, String dbName) {
    }

    /**
     * Reports every table as existing, whatever names are passed.
     */
    public boolean existsTable(RecordSet rs, String dbName, String tableName) {
        return true;
    }

    /**
     * schema is ignored, and no table is created.
     */
    public void createTable(RecordSet rs, String dbName, String tableName, String schema) {
    }

    /**
     * This is the one existence check that defaults to false, and its Boolean result is never null
     * here.
     */
    public Boolean existsColumn(RecordSet rs, String dbName, String tableName, String column) {
        return false;
    }

    /**
     * No change is applied.
     */
    public void alterTable(RecordSet rs, String dbName, String tableName, String schema) {
    }

    /**
     * There is nothing to release.
     */
    public void close(RecordSet rs) {
    }

    /**
     * The filter is ignored, and the result is always 0.
     */
    public double getDiskSize(RecordSet rs, Filter filter) {
        return 0D;
    }

    public List<Map<String, Object>> query(RecordSet rs, String sql) {
        // Returns null rather than an empty list, so callers that iterate the result need a null
        // check.
        return null;
    }

    /**
     * Null as well. limit and offset are ignored.
     */
    public List<Map<String, Object>> queryByFilter(RecordSet rs, Filter filter, String database, String retentionPolicy, String measurement, String propertyStr, int limit, int offset) {
        return null;
    }

    /**
     * The timeList variant returns null too, whatever list is passed.
     */
    public List<Map<String, Object>> queryByFilterTimeList(RecordSet rs, Filter filter, String database, String retentionPolicy, String measurement, String propertyStr, int limit, int offset, List<Map<String, Object>> timeList) {
        return null;
    }


    /**
     * The frequency argument makes no difference to the default result.
     */
    public List<Map<String, Object>> queryByFilterAndFrequency(RecordSet rs, Filter filter, String database, String retentionPolicy, String measurement, String propertyStr, int limit, int offset, String frequency) {
        return null;
    }

    public List<Map<String, Object>> queryByFilterTimeListAndFrequency(RecordSet rs, Filter filter, String database, String retentionPolicy, String measurement, String propertyStr, int limit, int offset, List<Map<String, Object>> timeList, String frequency) {
        return null;
    }

    /**
     * countField and the filter are ignored, and the result is always 0.
     */
    public long queryCountByFilter(RecordSet rs, Filter filter, String countField, String database, String retentionPolicy, String measurement) {
        return 0;
    }

    /**
     * Also 0, whatever the timeList holds.
     */
    public long queryCountByFilterTimeList(RecordSet rs, Filter filter, String countField, String database, String retentionPolicy, String measurement, List<Map<String, Object>> timeList) {
        return 0;
    }

    /**
     * beforeTime, groupBy and interval are ignored, and the result is null.
     */
    public List<Map<String, Object>> queryGroupByFilter(RecordSet rs, Filter filter, String database, String retentionPolicy, String measurement, long beforeTime, String groupBy, String interval) {
        return null;
    }


    /**
     * Null regardless of the entity, property or time range.
     */
    public List<Map<String, Object>> queryFirst(RecordSet rs, String database, String retentionPolicy, String measurement, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        return null;
    }


    /**
     * Null, which differs from queryLastByCustomPropertyId below, which returns an empty list.
     */
    public List<Map<String, Object>> queryLast(RecordSet rs, String database, String retentionPolicy, String measurement, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        return null;
    }

    /**
     * 查询各个属性的最小值
     *
     * @param database          数据库
     * @param retentionPolicy   存储策略
     * @param measurement       表
     * @param entityIds         实体数据
     * @param customPropertyIds 属性数据
     * @param startTime         开始时间
     * @param endTime           结束时间
     * @return 最小值
     */
    public List<Map<String,Object>> queryMin(RecordSet rs, String database, String retentionPolicy, String measurement, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        // Every argument is ignored.
        return null;
    }


    /**
     * Null, like queryMin.
     */
    public List<Map<String,Object>> queryMax(RecordSet rs, String database, String retentionPolicy, String measurement, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        return null;
    }

    /**
     * Null, like queryMin.
     */
    public List<Map<String,Object>> queryMean(RecordSet rs, String database, String retentionPolicy, String measurement, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        return null;
    }


    /**
     * Null, like queryMin.
     */
    public List<Map<String,Object>>  querySum(RecordSet rs, String database, String retentionPolicy, String measurement, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        return null;
    }

    /**
     * Null, like queryMin.
     */
    public List<Map<String,Object>>  queryRange(RecordSet rs, String database, String retentionPolicy, String measurement, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        return null;
    }


    public String insert(RecordSet rs, String database, String measurement, String retentionPolicy, Map<String, String> tags, Map<String, Object> fields, long time, TimeUnit timeUnit) {
        // Reports "success" without writing. time and timeUnit are unused.
        return "success";
    }

    /**
     * Returns "success" even for empty lists or lists of unequal length.
     */
    public String batchInsert(RecordSet rs, String database, String measurement, String retentionPolicy, List<Map<String, String>> tagsList, List<Map<String, Object>> fieldsList) {
        return "success";
    }

    /**
     * subTablePrefix has no effect, and the result is "success".
     */
    public String batchInsertWithSubPre(RecordSet rs, String database, String measurement, String retentionPolicy, String subTablePrefix, List<Map<String, String>> tagsList, List<Map<String, Object>> fieldsList) {
        return "success";
    }

    /**
     * Returns "success" for any valuesList, including null.
     */
    public String batchInsert2(RecordSet rs, String measurement, List<Map<String, Object>> valuesList) {
        return "success";
    }

    /**
     * No policy is created. replication and isDefault are ignored.
     */
    public void createRetentionPolicy(RecordSet rs, String policyName, String duration, int replication, Boolean isDefault) {
    }

    public void createRetentionPolicyForDatabase(RecordSet rs, String database, String policyName, String duration, Boolean isDefault) {
    }

    /**
     * Reports every policy as existing on any database.
     */
    public boolean existsRetentionPolicyForDatabase(RecordSet rs, String database, String policyName) {
        return true;
    }

    public void updateRetentionPolicyForDatabase(RecordSet rs, String database, String policyName, String duration) {
    }

    /**
     * Returns 0 days for any database and policy.
     */
    public int getRetentionPolicyDayForDatabase(RecordSet rs, String database, String policyName) {
        return 0;
    }

    /**
     * The SQL is not executed.
     */
    public void delete(RecordSet rs, String sql) {
    }

    /**
     * Nothing is deleted or rewritten, whatever tags, times or fields are given.
     */
    public void updateByTag(RecordSet rs, List<Map<String, String>> delTagList, List<Long> timeList, List<Map<String, String>> tagsList, List<Map<String, Object>> fieldsList, String database, String retentionPolicy, String measurement) {

    }

    /**
     * Null, like the other filtered queries.
     */
    public List<Map<String, Object>> queryCountGroupByFilter(RecordSet rs, Filter filter, String database, String retentionPolicy, String measurement, String countFiled, String groupByStr){
        return null;
    }

    /**
     * interval and groupBy are ignored, and the result is null.
     */
    public List<Map<String,Object>>  queryLastGroup(RecordSet rs, String database, String retentionPolicy, String measurement, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime, String interval, String groupBy) {
        return null;
    }

    /**
     * The result is a null Long, so assigning it to a primitive long throws NullPointerException
     * on unboxing.
     */
    public Long getFirstTime(RecordSet rs) {
        return null;
    }

    public List<Map<String, Object>> queryLastByCustomPropertyId(RecordSet rs, String database, String retentionPolicy, String measurement, List<String> customPropertyIds, Long startTime, Long endTime){
        // A fresh empty ArrayList rather than null.
        return new ArrayList<>();
    }

    /**
     * SQLException is declared but never thrown by this default, yet callers still have to handle
     * it. The result is a fresh empty HashMap.
     */
    public Map<String,List<Map<String,Object>>> queryBatchLimitByFilterAndFrequency(RecordSet rs, Filter filter, String database, String retentionPolicy, String measurement, String propertyStr, int limit,
                                                                            int offset, String frequency) throws SQLException {
        return new HashMap<>();
    }

    /**
     * Same as above without frequency: an empty map, with the checked exception still declared.
     */
    public Map<String,List<Map<String,Object>>> queryBatchLimitByFilter(RecordSet rs, Filter filter, String database, String retentionPolicy, String measurement, String propertyStr, int limit,
                                                                     int offset) throws SQLException {
        return new HashMap<>();
    }

    public Map<String,List<Map<String,Object>>> queryLastBatchLimit(RecordSet rs, String database, String retentionPolicy, String measurement, String entityId, Map<String, String> propertyId2Frequency, Long startTime, Long endTime, int limit, int offset) {
        // An empty map for any entityId and propertyId2Frequency, with limit and offset ignored.
        return new HashMap<>();
    }
}
