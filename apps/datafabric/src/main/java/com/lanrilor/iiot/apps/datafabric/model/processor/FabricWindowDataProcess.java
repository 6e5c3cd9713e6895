/*
 * Buffers data model rows in time windows and writes them to storage. addWindowData builds a delay
 * key from a realtime or history prefix plus the model identify. It registers that key once with
 * iiot_time_window, naming this model's check and store methods, then hands the row over with its
 * time and delay. The check methods accept a row when it holds every model column except time and
 * unique fields. The store methods strip the prefix back off to find the model and write the row:
 * thingDevice rows go to a batched time-series subtable, other types to a normal table. A static
 * set, guarded by the class lock, records which keys are registered.
 */
package com.lanrilor.iiot.apps.datafabric.model.processor;

import com.alibaba.fastjson.JSONObject;
import com.lanrilor.iiot.apps.datafabric.common.DataModelUtil;
import com.lanrilor.iiot.apps.datafabric.model.store.TimeSeriesStoreModel;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Model(name = "iiot_fabric_window_data_process", displayName = "数据编织时间窗口处理器", displayFormat = "{name}", isAutoLog = Bool.True, type = Model.ModelType.Data)
public class FabricWindowDataProcess extends BaseModel<FabricWindowDataProcess> {

    private static final Logger logger = LoggerFactory.getLogger(FabricWindowDataProcess.class);
    /**
     * Shared by every instance; read and written only inside the class-level synchronized block in
     * addWindowData.
     */
    private static Set<String> windowInitIdentifies = new HashSet<>();
    private static final String REALTIME_DELAY_KEY_PRE = "window_realtime_";
    private static final String HISTORY_DELAY_KEY_PRE = "window_history_";

    /**
     * For example, model "m1" gives "window_realtime_m1".
     */
    public static String getRealtimeDelayKey(String modelIdentify) {
        return REALTIME_DELAY_KEY_PRE + modelIdentify;
    }

    public static String getIdentifyByDelayKey(String delayKey) {
        // replaceFirst treats the prefix as a regex, but it holds only letters and underscores, so
        // "window_realtime_m1" gives "m1"; a key without the prefix comes back unchanged.
        return delayKey.replaceFirst(REALTIME_DELAY_KEY_PRE, "");
    }

    public static String getHistoryDelayKey(String modelIdentify) {
        return HISTORY_DELAY_KEY_PRE + modelIdentify;
    }

    public static String getIdentifyByHistoryDelayKey(String delayKey) {
        // Mirror of getIdentifyByDelayKey for the history prefix: "window_history_m1" gives "m1".
        return delayKey.replaceFirst(HISTORY_DELAY_KEY_PRE, "");
    }

    public boolean checkHistoryWindowData(RecordSet rs, Map<String, Object> args) {
        return checkWindowDataProcess(rs, args, true);
    }

    public boolean checkWindowData(RecordSet rs, Map<String, Object> args) {
        return checkWindowDataProcess(rs, args, false);
    }

    /**
     * Example: model fields {time, a, b, dev} with unique field dev leave {a, b} as required; data
     * {a:1, b:2, x:0} passes, data {a:1} fails. Extra keys never cause a failure.
     */
    public boolean checkWindowDataProcess(RecordSet rs, Map<String, Object> args, Boolean isHistory) {
        if (MapUtils.isEmpty(args)) {
            return false;
        }
        // A null flag is treated as realtime; the flag must match the prefix the key was built
        // with, or the prefix is not stripped.
        if (isHistory == null) {
            isHistory = false;
        }
        String fabricIdentify;
        String delayKey = MapUtils.getString(args, "delayKey");
        if (isHistory) {
            fabricIdentify = getIdentifyByHistoryDelayKey(delayKey);
        } else {
            fabricIdentify = getIdentifyByDelayKey(delayKey);
        }

        String dataIdentify = MapUtils.getString(args, "dataIdentify");
        Long dataTime = MapUtils.getLong(args, "dataTime");
        Map<String, Object> columns = MapUtils.getMap(args, "data");

        //获取模型列
        Set<String> allColumnsByIdentify = (Set<String>) rs.getMeta().get("iiot_data_model").call("getIdentify2FieldsMap", fabricIdentify);
        // Removals act on a local copy rather than on the set returned by iiot_data_model.
        Set<String> allColumns = new HashSet<>(allColumnsByIdentify);
        allColumns.remove("time");

        //获取唯一列
        List<String> uniqueFields = (List<String>) rs.getMeta().get("iiot_data_model").call("getIdentify2UniqueFieldMap", fabricIdentify);
        if (CollectionUtils.isNotEmpty(uniqueFields)) {
            allColumns.removeAll(uniqueFields);
        }
        // If every column is time or unique, the required set is empty and any data map passes.
        if (columns.keySet().containsAll(allColumns)) {
            return true;
        }
        return false;
    }


    public void storeHistoryCallback(RecordSet rs, Map<String, Object> args) {
        storeCallbackProcess(rs, args, true);
    }

    public void storeCallback(RecordSet rs, Map<String, Object> args) {
        storeCallbackProcess(rs, args, false);
    }

    /**
     * Writes one window row. isHistory selects which prefix is stripped from delayKey and is
     * passed on to fillValue.
     */
    public void storeCallbackProcess(RecordSet rs, Map<String, Object> args, Boolean isHistory) {
        if (MapUtils.isEmpty(args)) {
            logger.error("{}-> storeCallbackProcess args 参数为空", "iiot_fabric_window_data_process");
        }
        if (isHistory == null) {
            isHistory = false;
        }
        // With no delayKey, "NONE" is used and comes back unchanged as the model identify.
        String delayKey = MapUtils.getString(args, "delayKey", "NONE");

        String dataModelIdentify;
        if (!isHistory) {
            dataModelIdentify = getIdentifyByDelayKey(delayKey);
        } else {
            dataModelIdentify = getIdentifyByHistoryDelayKey(delayKey);
        }

        String dataIdentify = MapUtils.getString(args, "dataIdentify", "NONE");
        String groupTime = MapUtils.getString(args, "groupTime");

        Long dataTime = MapUtils.getLong(args, "dataTime");

        Map<String, Object> columns = MapUtils.getMap(args, "data");

        // 参数中的唯一键列合并到列数据中
        Map<String, Object> uniqueColumns = MapUtils.getMap(args, "args");
        // Unique field values travel separately as "args" (see getUniqueIdentifyMap in
        // addWindowData) and are merged back here so the stored row holds them.
        if (uniqueColumns != null && uniqueColumns.size() > 0) {
            columns.putAll(uniqueColumns);
        }

        columns.put("time", dataTime);
        windowTraceLog(rs, dataIdentify, groupTime, () -> String.format("立即落库->开始[%s,%s]", dataModelIdentify, dataIdentify));
        try {
            if (MapUtils.isEmpty(columns)) {
                windowTraceLog(rs, dataIdentify, groupTime, () -> String.format("立即落库->不存在列数据[%s,%s]", dataModelIdentify, dataIdentify));
                return;
            }

            // Model metadata supplies dest_source, the storage target, and type, which chooses the
            // write path.
            Map<String, Object> fabricData = (Map<String, Object>) rs.getMeta().get("iiot_data_model").call("getIdentify2Map", dataModelIdentify);

            String destSource = MapUtils.getString(fabricData, "dest_source");
            String type = MapUtils.getString(fabricData, "type");
            String tableName = DataModelUtil.getTableName(dataModelIdentify);
            List<Map<String, Object>> insertMap = new ArrayList<>();

            if ("thingDevice".equals(type)) {
                String entityId = MapUtils.getString(columns, "entity_id");
                // Device rows cannot be routed without entity_id, so a blank one is traced with
                // the row's JSON and the row is skipped.
                if (StringUtils.isBlank(entityId)) {
                    String columnStr = JSONObject.toJSONString(columns);
                    windowTraceLog(rs, dataIdentify, groupTime, () -> String.format("时间窗口回调->设备ID为空无法落库[%s,%s]，数据[%s]", dataModelIdentify, dataIdentify, columnStr));
                    return;
                }
                // From here on the map returned by fillValue is the row that is stored and used
                // for the subtable name.
                columns = (Map<String, Object>) rs.getMeta().get("iiot_data_model").call("fillValue", dataModelIdentify, entityId, columns, isHistory);
                insertMap.add(columns);

                String subTableName = getSubTableName(rs, dataModelIdentify, entityId, columns);
                Map<String, List<Map<String, Object>>> valueList = new HashMap<>();
                valueList.put(subTableName, insertMap);
                // The batch is keyed by subtable name and holds this single row; writing it is
                // left to TimeSeriesStoreModel.
                TimeSeriesStoreModel.addBatchStoreData(destSource, tableName, valueList);
            } else {
                insertMap.add(columns);
                rs.getMeta().get("iiot_data_fabric_timeseries_store").call("createDataToNormalTable", destSource, tableName, insertMap);
            }

            Long time = dataTime;
            // When the row had no dataTime, the current time is reported in the trace message.
            if (null == time) {
                time = System.currentTimeMillis();
                Long finalTime = time;
                windowTraceLog(rs, dataIdentify, groupTime, () -> String.format("立即落库->补充列时间[%s,%s,%s]", dataModelIdentify, dataIdentify, finalTime));
            }
            windowTraceLog(rs, dataIdentify, groupTime, () -> String.format("立即落库->完成落库[%s,%s,%s]", dataModelIdentify, dataIdentify, JSONObject.toJSONString(insertMap)));
        } catch (Exception e) {
            logger.error("{}-> storeCallbackProcess->异常[{},{}]", "iiot_fabric_window_data_process", dataModelIdentify, dataIdentify, e);
            windowTraceLog(rs, dataIdentify, groupTime, () -> String.format("立即落库->异常[%s,%s,%s]", dataModelIdentify, dataIdentify, e.getMessage()));
        }
    }

    public void addHistoryWindowData(RecordSet rs, String dataModelIdentify, Map<String, Object> data, int delay) {
        addWindowData(rs, dataModelIdentify, data, delay, true);
    }

    /**
     * delay is passed unchanged to iiot_time_window; a null isHistory means realtime.
     */
    public void addWindowData(RecordSet rs, String dataModelIdentify, Map<String, Object> data, int delay, Boolean isHistory) {
        if (isHistory == null) {
            isHistory = false;
        }
        String delayKey;
        if (!isHistory) {
            delayKey = getRealtimeDelayKey(dataModelIdentify);
        } else {
            delayKey = getHistoryDelayKey(dataModelIdentify);
        }
        // The class lock makes the contains check, initWindow call and add one atomic step, so
        // concurrent calls register a key once while it stays in the set.
        synchronized (FabricWindowDataProcess.class) {
            if (!windowInitIdentifies.contains(delayKey)) {
                // Past 100000 keys the whole set is cleared, so later rows cause each key to be
                // registered with initWindow again.
                if (windowInitIdentifies.size() > 100000) {
                    windowInitIdentifies.clear();
                }
                if (!isHistory) {
                    rs.getMeta().get("iiot_time_window").call("initWindow", delayKey, "iiot_fabric_window_data_process", "checkWindowData", "storeCallback");
                } else {
                    rs.getMeta().get("iiot_time_window").call("initWindow", delayKey, "iiot_fabric_window_data_process", "checkHistoryWindowData", "storeHistoryCallback");
                }
                windowInitIdentifies.add(delayKey);
            }
        }
        Map<String, Object> fabricData = (Map<String, Object>) rs.getMeta().get("iiot_data_model").call("getIdentify2Map", dataModelIdentify);
        String type = MapUtils.getString(fabricData, "type");

        // 取出时间列
        Long time = (Long) data.remove("time");
        if (time == null) {
            time = System.currentTimeMillis();
        }

        if ("thingDevice".equals(type)) {
            String entity_id = (String) data.get("entity_id");
            // Each device subtable becomes its own window entry. The name must be built before
            // getUniqueIdentifyMap, which removes the unique fields from data.
            String dataIdentify = getSubTableName(rs, dataModelIdentify, entity_id, data);
            Map<String, Object> uniqueIdentifyMap = getUniqueIdentifyMap(rs, dataModelIdentify, dataIdentify, data);
            rs.getMeta().get("iiot_time_window").call("addWindowDataWithArgs", delayKey, dataIdentify, time, data, delay, uniqueIdentifyMap);
        } else {
            // Non-device rows use the model identify as the entry identifier and carry no separate
            // unique-field args.
            rs.getMeta().get("iiot_time_window").call("addWindowData", delayKey, dataModelIdentify, time, data, delay);
        }
    }

    /**
     * The Supplier lets iiot_time_window build the message only when it uses it.
     */
    private void windowTraceLog(RecordSet rs, String entityId, String groupTime, Supplier<String> msgSupplier) {
        rs.getMeta().get("iiot_time_window").call("traceLogForBuz", entityId, groupTime, msgSupplier);
    }

    private String getSubTableName(RecordSet rs, String dataModelIdentify, String entityId, Map<String, Object> columns) {
        // 获取在columns中的唯一标识
        List<String> uniqueIdentifyList = (List<String>) rs.getMeta().get("iiot_data_model").call("getIdentify2UniqueFieldMap", dataModelIdentify);
        Map<String, Object> tapValueMap = new HashMap<>();
        // Only unique fields with a non-null value in the row feed the subtable name; missing or
        // null ones are skipped.
        for (String uniqueIdentifyItem : uniqueIdentifyList) {
            if (columns.get(uniqueIdentifyItem) != null) {
                tapValueMap.put(uniqueIdentifyItem, columns.get(uniqueIdentifyItem));
            }
        }
        return DataModelUtil.getSubTableName(dataModelIdentify, entityId, tapValueMap);
    }

    /**
     * Moves unique fields out of columns: unique [line] and row {line:"L1", v:3} return
     * {line:"L1"} and leave the row as {v:3}. Null-valued fields stay in the row.
     */
    private Map<String, Object> getUniqueIdentifyMap(RecordSet rs, String dataModelIdentify, String entityId, Map<String, Object> columns) {
        Map<String, Object> uniqueIdentifyMap = new HashMap<>();
        // 获取在columns中的唯一标识
        List<String> uniqueIdentifyList = (List<String>) rs.getMeta().get("iiot_data_model").call("getIdentify2UniqueFieldMap", dataModelIdentify);
        for (String uniqueIdentifyItem : uniqueIdentifyList) {
            if (columns.get(uniqueIdentifyItem) != null) {
                uniqueIdentifyMap.put(uniqueIdentifyItem, columns.remove(uniqueIdentifyItem));
            }
        }
        return uniqueIdentifyMap;
    }
}
