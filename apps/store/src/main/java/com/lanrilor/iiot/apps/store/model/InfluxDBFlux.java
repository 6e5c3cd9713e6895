/*
 * Runs a query against InfluxDB through a V1-compatibility client and turns the returned Flux
 * tables into lists of row maps. execSql opens a new client for every call from the static
 * connection settings on InfluxDBStore, with retention policy "autogen", and closes it in finally.
 * On success it returns the client's List<FluxTable>; on failure it returns an error string, so a
 * caller must check the type before handing the result to a parser. parseFluxList joins several
 * tables by row position into one map per row. parseFluxCount reads a single count, and
 * parseFluxAgg stamps every aggregated value with a time that the caller supplies.
 */
package com.lanrilor.iiot.apps.store.model;

import com.influxdb.client.InfluxDBClient;
import com.influxdb.client.InfluxDBClientFactory;
import com.influxdb.query.FluxRecord;
import com.influxdb.query.FluxTable;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @description: 自定义influxdb FluxServer服务
 */
@Model(name = "iiot_influxdb_flux", type = Model.ModelType.Data, displayName = "influxdb_flux查询模型")
public class InfluxDBFlux extends BaseModel<InfluxDBFlux> {
    private static final Logger logger = LoggerFactory.getLogger(InfluxDBStore.class);


    /**
     * 查询sql
     *
     * @param rs
     * @param sql
     * @return
     */
    @MethodService(name = "execSql", auth = "execSql", description = "执行sql")
    public Object execSql(RecordSet rs, String sql) {
        // Declared outside the try so that finally can close it; it stays null if createV1 throws,
        // and the null check then skips close.
        InfluxDBClient client = null;
        try {
            // A missing password is passed through as null rather than turned into an empty char
            // array.
            client = InfluxDBClientFactory.createV1(InfluxDBStore.dbUrl, InfluxDBStore.dbUsername, InfluxDBStore.dbPassword == null ? null : InfluxDBStore.dbPassword.toCharArray()
                    , InfluxDBStore.dbName,
                    "autogen");
            // The synchronous query API returns the complete table list, so the data is already in
            // memory before finally closes the client.
            return client.getQueryApi().query(sql);
        } catch (Exception e) {
            logger.error("influxdb flux服务，查询异常, sql:{}", sql, e);
            // The message text is returned in place of the table list, so callers get an Object
            // that is either List<FluxTable> or String.
            return "查询异常" + e.getMessage();
        } finally {
            if (client != null) {
                try {
                    client.close();
                } catch (Exception e) {
                    logger.error("influxdb服务，state函数的client关闭异常", e);
                    return "查询异常" + e.getMessage();
                }
            }
        }
    }

    /**
     * 解析结果
     *
     * @param rs
     * @param tables
     * @return
     */
    public List<Map<String, Object>> parseFluxList(RecordSet rs, List<FluxTable> tables) {
        List<Map<String, Object>> result = new ArrayList<>();
        // Null or empty input gives an empty list, never null.
        if (tables == null || tables.size() == 0) {
            return result;
        }
        // The first table sets the number of output rows; each of its records becomes one map
        // holding time, custom_property_id and its own field.
        FluxTable table = tables.get(0);
        List<FluxRecord> records = table.getRecords();
        for (int i = 0; i < records.size(); i++) {
            FluxRecord record = records.get(i);
            Map<String, Object> valuesByRecord = record.getValues();

            Map<String, Object> resultItem = new HashMap<>();
            resultItem.put("time", valuesByRecord.get("_time"));
            resultItem.put("custom_property_id", valuesByRecord.get("custom_property_id"));
            // The record's _field name becomes the key, e.g. _field "current_value" with _value
            // 3.2 gives {"current_value": 3.2}; a record without _field throws
            // NullPointerException here.
            resultItem.put(valuesByRecord.get("_field").toString(), valuesByRecord.get("_value"));

            // Every other table adds its field at the same index i, so rows are matched by
            // position, not by timestamp: if table 0 has 3 records and table 1 has 2, row 2 gets
            // only table 0's field.
            for (int otherTableIndex = 1; otherTableIndex < tables.size(); otherTableIndex++) {
                FluxTable otherTable = tables.get(otherTableIndex);
                List<FluxRecord> otherRecords = otherTable.getRecords();
                // Skips tables that have fewer than i + 1 records.
                if (i <= otherRecords.size() - 1) {
                    FluxRecord otherRecord = otherRecords.get(i);
                    Map<String, Object> otherValues = otherRecord.getValues();
                    resultItem.put(otherValues.get("_field").toString(), otherValues.get("_value"));
                }
            }

            result.add(resultItem);
        }
        return result;
    }


    /**
     * 解析结果
     *
     * @param rs
     * @param tables
     * @return
     */
    public Long parseFluxCount(RecordSet rs, List<FluxTable> tables) {
        List<Map<String, Object>> result = new ArrayList<>();
        if (tables == null || tables.size() == 0) {
            return 0L;
        }
        // Reads _value of the first record of the first table and casts it to Long, so that table
        // needs at least one record whose _value is a Long.
        FluxTable table = tables.get(0);
        List<FluxRecord> records = table.getRecords();
        FluxRecord record = records.get(0);
        Map<String, Object> valuesByRecord = record.getValues();
        return (Long) valuesByRecord.get("_value");
    }


    /**
     * 解析聚合结果
     *
     * @param rs
     * @param tables
     * @return
     */
    public List<Map<String, Object>> parseFluxAgg(RecordSet rs, List<FluxTable> tables, Long startTime) {
        List<Map<String, Object>> result = new ArrayList<>();
        if (tables == null || tables.size() == 0) {
            return result;
        }
        FluxTable table = tables.get(0);
        List<FluxRecord> records = table.getRecords();
        for (int i = 0; i < records.size(); i++) {
            FluxRecord record = records.get(i);
            Map<String, Object> valuesByRecord = record.getValues();

            Map<String, Object> resultItem = new HashMap<>();
            // Every row gets the same caller-given startTime in place of the record's _time.
            resultItem.put("time", startTime);
            resultItem.put("custom_property_id", valuesByRecord.get("custom_property_id"));
            // The value is always stored under "value", whatever the record's _field is.
            resultItem.put("value", valuesByRecord.get("_value"));


            result.add(resultItem);
        }
        return result;
    }


}
