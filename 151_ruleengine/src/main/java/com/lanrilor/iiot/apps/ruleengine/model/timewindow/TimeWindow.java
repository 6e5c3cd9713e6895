/*
 * Keeps per-key time windows that collect data columns into groups. Each group goes to a
 * registered model either as soon as that model's check function accepts it or when a scheduled
 * delay runs out. A caller first registers the callback model and function names under a delay key
 * with initWindowWithDelay or initWindow. It then feeds values with addWindowData, which spreads
 * each column into a group for its data identifier, schedules one delayed task per new group
 * through the iiot_time_window_task_scheduler model, and asks the check function whether the
 * touched group can be released now. Whichever of callback or delayCallback reaches a cached group
 * first removes it, and the other path finds it gone and skips it; locking on each group's column
 * map keeps additions and delayed removal apart.
 */
package com.lanrilor.iiot.apps.ruleengine.model.timewindow;

import com.alibaba.fastjson.JSONObject;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.sdk.SDK;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.function.Supplier;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 通用时间窗口
 */
@SDK.Model(name = "iiot_time_window", displayName = "时间窗口模型", displayFormat = "{name}", isAutoLog = Bool.True, type = SDK.Model.ModelType.Data)
public class TimeWindow {
    private static final Logger logger = LoggerFactory.getLogger(TimeWindow.class);

    /**
     * 回调模型参数缓存
     */
    private ConcurrentHashMap<String, Map<String, String>> callbackModelCache = new ConcurrentHashMap<>();

    /**
     * 缓存的数据分组
     */
    private ConcurrentHashMap<String, ConcurrentSkipListMap<String, Map<String, Object>>> delayDataGroupCache = new ConcurrentHashMap<>();

    /**
     * 日志追踪发送实体id,null:不追踪,not null:追踪使用实体id
     */
    private String traceDataIdentify = null;

    /**
     * Sets one identifier for the whole instance; traceLog then prints only for group ids that
     * start with it, so "dev" also traces "dev1:1000". Calling it again replaces the previous
     * identifier.
     */
    @SDK.MethodService(description = "开启追踪日志")
    public void startTrace(RecordSet rs, String dataIdentify) {
        this.traceDataIdentify = dataIdentify;
        logger.info("{}-> startTrace dataIdentify[{}]", "iiot_time_window", dataIdentify);
    }

    @SDK.MethodService(description = "停止追踪日志")
    public void stopTrace(RecordSet rs, String dataIdentify) {
        // Setting null turns off every trace message; the dataIdentify argument is only echoed in
        // the log.
        this.traceDataIdentify = null;
        logger.info("{}-> stopTrace dataIdentify[{}]", "iiot_time_window", dataIdentify);
    }

    @SDK.MethodService(description = "获取当前延迟存储缓存")
    public Object getDelayCache(RecordSet rs) {
        // Returns the live cache map itself, not a snapshot, so a caller sees later changes and
        // can alter pending groups.
        return this.delayDataGroupCache;
    }

    @SDK.MethodService(description = "获取当前模型缓存")
    public Object getModelCache(RecordSet rs) {
        // Also the live map; each value holds the four names callbackModel,
        // immediatelyCallbackCheckFunc, callbackFunc and delayCallbackFunc.
        return this.callbackModelCache;
    }

    /**
     * 初始化窗口(指定延迟回调)
     *
     * @param rs                            上下文
     * @param delayKey                      键
     * @param callbackModel                 回调模型名
     * @param immediatelyCallbackCheckFunc  立刻回调检查函数
     * @param callbackFunc                  立刻回调函数
     * @param delayCallbackFunc             延迟回调函数
     */
    @SDK.MethodService(description = "初始化窗口（指定延迟回调）")
    public void initWindowWithDelay(RecordSet rs, String delayKey, String callbackModel, String immediatelyCallbackCheckFunc, String callbackFunc, String delayCallbackFunc) {
        // The first registration for a delay key wins: later calls with the same key return here
        // and leave the stored names unchanged, even if they differ.
        if (callbackModelCache.containsKey(delayKey)) {
            return;
        }
        // These four key names are the ones immediatelyCallbackCheck, callback and delayCallback
        // read back, so a rename here must be matched in those readers.
        Map<String, String> callbackModelMap = new HashMap<>();
        callbackModelMap.put("callbackModel", callbackModel);
        callbackModelMap.put("immediatelyCallbackCheckFunc", immediatelyCallbackCheckFunc);
        callbackModelMap.put("callbackFunc", callbackFunc);
        callbackModelMap.put("delayCallbackFunc", delayCallbackFunc);
        callbackModelCache.put(delayKey, callbackModelMap);
        logger.info("{}-> initWindowWithDelay 初始化回调模型[{},{},{},{},{}]", "iiot_time_window", delayKey, callbackModel, immediatelyCallbackCheckFunc, callbackFunc, delayCallbackFunc);
    }

    /**
     * 初始化增加时间窗口数据
     *
     * @param rs                            上下文
     * @param delayKey                      键
     * @param callbackModel                 回调模型名
     * @param immediatelyCallbackCheckFunc  立刻回调检查函数
     * @param callbackFunc                  回调函数
     */
    @SDK.MethodService(description = "初始化窗口")
    public void initWindow(RecordSet rs, String delayKey, String callbackModel, String immediatelyCallbackCheckFunc, String callbackFunc) {
        // Passes callbackFunc twice, so one function serves both the immediate release and the
        // delayed release for this key.
        this.initWindowWithDelay(rs, delayKey, callbackModel, immediatelyCallbackCheckFunc, callbackFunc, callbackFunc);
    }

    /**
     * 增加窗口数据
     *
     * @param rs            上下文
     * @param delayKey      键
     * @param dataIdentify  数据标识
     * @param time          数据时间
     * @param data          数据
     * @param delay         延迟时间单位秒
     */
    @SDK.MethodService(description = "增加窗口数据")
    public void addWindowData(RecordSet rs, String delayKey, String dataIdentify, Long time, Map<String, Object> data, int delay) {
        // Only logs; the data is still grouped and timers are still scheduled, and the later
        // lookups of callback names then find nothing and return.
        if (!callbackModelCache.containsKey(delayKey)) {
            logger.error("iiot_fabric_realtime_store_handler-> addWindowData 不存在回调模型,增加数据失败[{}]", delayKey);
        }
        // Iteration in addWindowTask runs over this snapshot of the caller's entries.
        Map<String, Object> copyData = new HashMap<>(data);
        // 添加任务
        final Map<String, String> keyAndGroupMap = addWindowTask(rs, delayKey, dataIdentify, time, copyData, delay);
        // 立刻回调检查及回调
        final Set<Map.Entry<String, String>> keyAndGroupEntries = keyAndGroupMap.entrySet();
        // addWindowTask stores every group under the single key delayKey, so this map holds at
        // most one entry, the group touched by the last column. With an empty data map it is empty
        // and no check runs.
        for (Map.Entry<String, String> keyAndGroupEntry : keyAndGroupEntries) {
            String groupId = keyAndGroupEntry.getValue();
            Map<String, Object> immediatelyCallback = this.immediatelyCallbackCheck(rs, keyAndGroupEntry.getKey(), groupId);
            // A null or empty result means the check declined, failed or found the group already
            // gone; only a non-empty args map triggers the release.
            if (MapUtils.isNotEmpty(immediatelyCallback)) {
                this.callback(rs, keyAndGroupEntry.getKey(), groupId, immediatelyCallback);
            }
        }
    }

    /**
     * 添加数据到延迟数据缓存组
     *
     * @param rs            上下文
     * @param delayKey      延迟键
     * @param dataIdentify  数据标识
     * @param time          数据时间
     * @param datas         数据
     * @param delay         延迟时间单位秒
     * @return 分组id
     */
    private Map<String, String> addWindowTask(RecordSet rs, String delayKey, String dataIdentify, Long time, Map<String, Object> datas, int delay) {
        // Keyed by delayKey alone, so each later put overwrites the earlier one and the caller
        // gets the last group used.
        Map<String, String> result = new HashMap<>();
        // computeIfAbsent creates the per-key skip list atomically, so concurrent first calls
        // share one map; the skip list keeps group ids in string order, which sets the scan order
        // below.
        final ConcurrentSkipListMap<String, Map<String, Object>> entityGroupMap = delayDataGroupCache.computeIfAbsent(delayKey, k -> new ConcurrentSkipListMap<>());
        // Each column is placed on its own: it joins the first group of the same identifier that
        // lacks that column, otherwise it opens a new group. Example: {a=1,b=2} for "d" on an
        // empty key makes group "d:1000" with a, then b joins it; a later {a=3} finds a already in
        // "d:1000" and opens a new group.
        for (Map.Entry<String, Object> dataEntry : datas.entrySet()) {
            final String dataEntryKey = dataEntry.getKey();
            // 分组为空
            if (entityGroupMap.isEmpty()) {
                // 增加一个新分组
                Map<String, Object> columns = new HashMap<>();
                // The group id uses wall-clock millis, not the data time. If the id is already
                // taken, the millis are moved forward until the id is free.
                columns.put(dataEntryKey, dataEntry.getValue());
                // putNewGroup returns the millis it actually claimed, so the id rebuilt here
                // matches the cache key.
                final long timestamp = putNewGroup(entityGroupMap, dataIdentify, columns);
                final String groupId = getGroupId(dataIdentify, timestamp);
                // windowDataTime holds the caller's data time; with no time given, the group's own
                // millis are used, e.g. group "d:1000" gets windowDataTime 1000.
                if (time != null) {
                    columns.put("windowDataTime", time);
                } else {
                    this.traceLog(groupId, () -> String.format("新分组,没有数据时间使用当前时间->[%s,%s]", dataEntryKey, groupId));
                    columns.put("windowDataTime", timestamp);
                }
                this.traceLog(groupId, () -> String.format("新分组->[%s,%s]", dataEntryKey, JSONObject.toJSONString(columns)));
                // 添加定时任务
                this.addTimerTask(rs, delayKey, groupId, delay);
                result.put(delayKey, groupId);
                // Skips the matching scan, since the group just created is the only one.
                continue;
            }
            // 查找同一数据标识且不含当前列的分组
            boolean added = false;
            for (Map.Entry<String, Map<String, Object>> groupColumnsEntry : entityGroupMap.entrySet()) {
                final String groupId = groupColumnsEntry.getKey();
                // Matching is by the identifier part of the id, so groups of other identifiers
                // under the same delay key are never joined.
                if (!splitGroupId(groupId)[0].equals(dataIdentify)) {
                    // 不匹配当前分组
                    continue;
                }
                final Map<String, Object> groupColumns = groupColumnsEntry.getValue();
                // Locking the column map and re-checking that it is still the mapped value keeps
                // this from writing into a group that delayCallback removed under the same lock
                // meanwhile. Such a group is skipped like one that already has the column.
                synchronized (groupColumns) {
                    if (groupColumns.containsKey(dataEntryKey) || entityGroupMap.get(groupId) != groupColumns) {
                        continue;
                    }
                    groupColumns.put(dataEntryKey, dataEntry.getValue());
                }
                added = true;
                this.traceLog(groupId, () -> String.format("增加数据->[%s,%s]", dataIdentify, JSONObject.toJSONString(groupColumns)));
                result.put(delayKey, groupColumnsEntry.getKey());
                // Stops at the first suitable group, so a column fills the earliest-sorted open
                // group first.
                break;
            }
            // 没有匹配当前的分组
            if (!added) {
                // Same steps as the empty-cache branch: the new group holds only this column and
                // gets its own timer.
                Map<String, Object> columns = new HashMap<>();
                columns.put(dataEntryKey, dataEntry.getValue());
                final long timestamp = putNewGroup(entityGroupMap, dataIdentify, columns);
                final String groupId = getGroupId(dataIdentify, timestamp);
                if (time != null) {
                    columns.put("windowDataTime", time);
                } else {
                    this.traceLog(groupId, () -> String.format("无匹配新分组,没有数据时间使用当前时间->[%s,%s]", dataEntryKey, groupId));
                    columns.put("windowDataTime", timestamp);
                }
                this.traceLog(groupId, () -> String.format("无匹配新分组->[%s,%s]", dataIdentify, JSONObject.toJSONString(columns)));
                // 添加定时任务
                this.addTimerTask(rs, delayKey, groupId, delay);
                result.put(delayKey, groupId);
            }
        }
        return result;
    }

    /**
     * 获取任务id
     *
     * @param dataIdentify 区分数据名
     * @param timestamp    时间戳
     * @return task id
     */
    private String getGroupId(String dataIdentify, Long timestamp) {
        // Ids have the form identifier, colon, millis, e.g. "d:1000"; the identifier may itself
        // contain colons because splitGroupId cuts at the last one.
        return dataIdentify + ":" + timestamp;
    }

    /**
     * 以未占用的分组id放入新分组
     *
     * @return 分组时间戳
     */
    private long putNewGroup(ConcurrentSkipListMap<String, Map<String, Object>> entityGroupMap, String dataIdentify, Map<String, Object> columns) {
        // Example: if "d:1000" is already a key, putIfAbsent returns the existing value and
        // "d:1001" is tried next. putIfAbsent makes each claim atomic against other threads.
        long timestamp = System.currentTimeMillis();
        while (entityGroupMap.putIfAbsent(getGroupId(dataIdentify, timestamp), columns) != null) {
            timestamp++;
        }
        return timestamp;
    }

    /**
     * 拆分任务id
     *
     * @param groupId 组id
     * @return index0:区分数据名,index1:时间戳
     */
    private String[] splitGroupId(String groupId) {
        // Cuts at the last colon, so "a:b:1000" gives identifier "a:b" and time "1000". The id
        // must contain a colon, and every id built by getGroupId does.
        int lastIndex = groupId.lastIndexOf(":");
        // split[0]: 区分数据名,split[1]: 时间戳
        String[] result = new String[2];
        result[0] = groupId.substring(0, lastIndex);
        result[1] = groupId.substring(lastIndex + 1);
        return result;
    }

    /**
     * 追踪信息打印
     *
     * @param groupId   id
     * @param msgSupplier LogMsg
     */
    private void traceLog(String groupId, Supplier<String> msgSupplier) {
        // The supplier is evaluated only when tracing matches, so callers' JSON serialisation
        // costs nothing otherwise.
        if (traceDataIdentify != null && (groupId != null && groupId.startsWith(traceDataIdentify))) {
            logger.info("{}->traceLog groupId[{}], msg[{}]", "iiot_time_window", groupId, msgSupplier.get());
        }
    }

    /**
     * 业务追踪信息打印
     *
     * @param dataIdentify      数据id
     * @param groupTime         分组时间
     * @param msgSupplier       msg
     */
    @SDK.MethodService(description = "追踪业务数据")
    public void traceLogForBuz(RecordSet rs, String dataIdentify, String groupTime , Supplier<String> msgSupplier) {
        // Builds the same id form as getGroupId, so business callers can trace with the
        // dataIdentify and groupTime they received in callback arguments.
        String groupId = dataIdentify + ":" + groupTime;
        traceLog(groupId, msgSupplier);
    }

    /**
     * 添加时间窗口定时任务(延时回调)
     *
     * @param groupId 任务id
     * @param delay   延迟时间，单位秒
     */
    private void addTimerTask(RecordSet rs, String delayKey, String groupId, int delay) {
        Map<String, Object> args = new HashMap<>();
        args.put("delayKey", delayKey);
        args.put("groupId", groupId);
        // 延迟启动任务
        final long delayMilli = delay * 1000L;
        // Asks the scheduler model to run this model's delayCallback with args after delayMilli,
        // using the group id as task name; removeTimerTask cancels by that same name.
        rs.getMeta().get("iiot_time_window_task_scheduler").call(
                "delayWithArgs",
                groupId,
                "iiot_time_window", "delayCallback",
                args,
                delayMilli,
                null
        );
        this.traceLog(groupId, () -> String.format("添加定时任务->[%s,%s,%s]", delayKey, groupId, delay));
    }

    /**
     * 移除定时任务
     *
     * @param rs        上下文
     * @param delayKey  键
     * @param groupId   组id
     */
    private void removeTimerTask(RecordSet rs, String delayKey, String groupId) {
        // A failed cancellation is logged and swallowed, so callback still goes on to invoke the
        // callback model.
        try {
            rs.getMeta().get("iiot_time_window_task_scheduler").call(
                    "cancelTask",
                    groupId
            );
            this.traceLog(groupId, () -> String.format("移除定时任务->[%s,%s]", delayKey, groupId));
        } catch (Exception e) {
            this.traceLog(groupId, () -> String.format("移除定时任务异常->[%s,%s,%s]", delayKey, groupId, e.getMessage()));
            logger.error("{}->traceLog 移除定时任务异常", "iiot_time_window", e);
        }
    }

    /**
     * 立即回调检查
     *
     * @param delayKey  键
     * @param groupId   组id
     * @return callback 参数
     */
    private Map<String, Object> immediatelyCallbackCheck(RecordSet rs, String delayKey, String groupId) {
        Map<String, Object> result = null;
        // 检测组对应的信息
        final ConcurrentSkipListMap<String, Map<String, Object>> groupMap = delayDataGroupCache.get(delayKey);
        // Returning null here and below tells addWindowData to skip the immediate release.
        if (groupMap.isEmpty()) {
            return result;
        }
        // 检测columns是否还存在
        final Map<String, Object> columns = groupMap.get(groupId);
        // The group may already have been taken by callback or delayCallback.
        if (MapUtils.isEmpty(columns)) {
            return result;
        }
        // 检测回调模型和参数是否存在
        final Map<String, String> callbackModelMap = callbackModelCache.get(delayKey);
        if (MapUtils.isEmpty(callbackModelMap)) {
            this.traceLog(groupId, () -> String.format("立刻回调检查失败->不存在回调模型[%s,%s]", delayKey, groupId));
            return result;
        }
        final String callbackModel = callbackModelMap.get("callbackModel");
        final String immediatelyCallbackCheckFunc = callbackModelMap.get("immediatelyCallbackCheckFunc");
        // With no check function configured, a key's groups are released only through the delayed
        // task.
        if (StringUtils.isEmpty(immediatelyCallbackCheckFunc) || StringUtils.isEmpty(callbackModel)) {
            this.traceLog(groupId, () -> String.format("立刻回调检查失败->检查模型或函数为空[%s,%s]", delayKey, groupId));
            return result;
        }
        String[] split = this.splitGroupId(groupId);
        // split[0] 分组中当前数据标识 split[1] 分组时间戳
        final String dataIdentify = split[0];
        final String groupTime = split[1];
        // The check gets a copy of the columns without windowDataTime, which moves to dataTime. If
        // accepted, the same args map becomes the callback arguments, so the callback sees the
        // data as it was at check time.
        final Long windowDataTime = MapUtils.getLong(columns, "windowDataTime");
        Map<String, Object> args = new HashMap<>();
        args.put("delayKey", delayKey);
        args.put("dataIdentify", dataIdentify);
        args.put("groupTime", groupTime);
        args.put("dataTime", windowDataTime);
        Map<String, Object> data = new HashMap<>(columns);
        data.remove("windowDataTime");
        args.put("data", data);
        // 调用判断是否需要立刻回调
        boolean checkResult;
        try {
            // The reply is cast to boolean; a null or non-boolean reply throws into the catch
            // below, which leaves the result null.
            checkResult = (boolean) rs.getMeta().get(callbackModel).call(
                    immediatelyCallbackCheckFunc,
                    args
            );
            if (checkResult) {
                result = args;
            }
            this.traceLog(groupId, () -> String.format("立刻回调检查结果%s->[%s,%s,%s]", checkResult, delayKey, groupId, JSONObject.toJSONString(args)));
        } catch (Exception e) {
            logger.error("{}-> immediatelyCallbackCheck 异常", "iiot_time_window", e);
            this.traceLog(groupId, () -> String.format("立刻回调检查异常->[%s,%s,%s]", delayKey, groupId, e.getMessage()));
        }
        return result;
    }

    /**
     * 立刻回调
     *
     * @param rs        上下文
     * @param delayKey  键
     * @param groupId   组id
     * @param args      参数
     */
    public void callback(RecordSet rs, String delayKey, String groupId, Map<String, Object> args) {
        // Releases a group only if it is still cached; it is public, so it can also be called from
        // outside addWindowData.
        final Map<String, String> callbackModelMap = callbackModelCache.get(delayKey);
        if (MapUtils.isEmpty(callbackModelMap)) {
            this.traceLog(groupId, () -> String.format("立刻回调callback失败->不存在回调模型[%s,%s]", delayKey, groupId));
            return;
        }
        final String callbackModel = callbackModelMap.get("callbackModel");
        final String callbackFunc = callbackModelMap.get("callbackFunc");
        if (StringUtils.isEmpty(callbackFunc) || StringUtils.isEmpty(callbackModel)) {
            this.traceLog(groupId, () -> String.format("立刻回调callback失败->检查模型或函数为空[%s,%s]", delayKey, groupId));
            return;
        }
        // 检测组对应的信息
        final ConcurrentSkipListMap<String, Map<String, Object>> checkGroupMap = delayDataGroupCache.get(delayKey);
        if (!checkGroupMap.isEmpty()) {
            // The group is removed before the timer is cancelled and the model called, so a
            // delayCallback firing in between finds no group and returns without a second
            // callback.
            if (checkGroupMap.containsKey(groupId)) {
                // 移除缓存信息
                checkGroupMap.remove(groupId);
                // 删除定时器
                this.removeTimerTask(rs, delayKey, groupId);
                this.traceLog(groupId, () -> String.format("立刻回调callback->开始并移除缓存[%s,%s,%s]", delayKey, groupId, JSONObject.toJSONString(args)));
                // 当前组需要存储的数据,调用回调模型进行回调
                rs.getMeta().get(callbackModel).call(callbackFunc, args);
                this.traceLog(groupId, () -> String.format("立刻回调callback->结束[%s,%s]", delayKey, groupId));
            } else {
                this.traceLog(groupId, () -> String.format("立刻回调callback->数据缓存已不在[%s,%s,%s]", delayKey, groupId, JSONObject.toJSONString(args)));
            }
        }
    }

    /**
     * 延迟回调
     * rs        上下文
     * args      延迟key参数
     */
    public void delayCallback(RecordSet rs, Map<String, Object> args) {
        // Only logs; missing entries then default to "NONE", and the lookups below use that key.
        if (MapUtils.isEmpty(args)) {
            logger.error("iiot_fabric_realtime_store_handler-> delayStore 参数为空");
        }
        String delayKey = MapUtils.getString(args, "delayKey", "NONE");
        String groupId = MapUtils.getString(args, "groupId", "NONE");
        // Called by the scheduler with the args built in addTimerTask once the group's delay has
        // passed.
        this.traceLog(groupId, () -> String.format("延迟回调delayCallback->开始[%s,%s]", delayKey, groupId));
        try {
            // 检测回调模型和参数是否存在
            final Map<String, String> callbackModelMap = callbackModelCache.get(delayKey);
            if (MapUtils.isEmpty(callbackModelMap)) {
                this.traceLog(groupId, () -> String.format("延迟回调delayCallback失败->不存在回调模型[%s,%s]", delayKey, groupId));
                return;
            }
            String callbackModel = callbackModelMap.get("callbackModel");
            String delayCallbackFunc = callbackModelMap.get("delayCallbackFunc");
            if (StringUtils.isEmpty(delayCallbackFunc) || StringUtils.isEmpty(callbackModel)) {
                this.traceLog(groupId, () -> String.format("延迟回调delayCallback失败->检查模型或函数为空[%s,%s]", delayKey, groupId));
                return;
            }
            if (!delayDataGroupCache.containsKey(delayKey)) {
                this.traceLog(groupId, () -> String.format("延迟回调delayCallback->不存在延迟数据[%s,%s]", delayKey, groupId));
                return;
            }
            // 检测组对应的信息
            ConcurrentSkipListMap<String, Map<String, Object>> groupColumnsMap = delayDataGroupCache.get(delayKey);
            // A missing group means callback already released it.
            if (!groupColumnsMap.containsKey(groupId)) {
                this.traceLog(groupId, () -> String.format("延迟回调delayCallback->不存在分组数据[%s,%s]", delayKey, groupId));
                return;
            }
            Map<String, Object> columns = groupColumnsMap.get(groupId);
            // An empty group is dropped without any callback.
            if (MapUtils.isEmpty(columns)) {
                groupColumnsMap.remove(groupId);
                this.traceLog(groupId, () -> String.format("延迟回调delayCallback->不存在列数据[%s,%s]", delayKey, groupId));
                return;
            }
            // 回调前先移除缓存
            synchronized (columns) {
                groupColumnsMap.remove(groupId);
            }
            this.traceLog(groupId, () -> String.format("延迟回调delayCallback->移除缓存[%s,%s]", delayKey, groupId));
            String[] split = this.splitGroupId(groupId);
            // split[0] 分组中当前数据标识 split[1] 分组时间戳
            final String dataIdentify = split[0];
            final String groupTime = split[1];
            final Long windowDataTime = MapUtils.getLong(columns, "windowDataTime");
            // Unlike the immediate path, the cached column map itself, not a copy, is passed as
            // data, with windowDataTime moved out to dataTime.
            columns.remove("windowDataTime");
            // 组装回调参数
            Map<String, Object> callbackArgs = new HashMap<>();
            callbackArgs.put("delayKey", delayKey);
            callbackArgs.put("dataIdentify", dataIdentify);
            callbackArgs.put("groupTime", groupTime);
            callbackArgs.put("dataTime", windowDataTime);
            callbackArgs.put("data", columns);
            this.traceLog(groupId, () -> String.format("延迟回调delayCallback->回调开始%s,%s,%s]", delayKey, groupId, JSONObject.toJSONString(callbackArgs)));
            // 当前组需要存储的数据,调用回调模型进行回调
            rs.getMeta().get(callbackModel).call(delayCallbackFunc, callbackArgs);
            this.traceLog(groupId, () -> String.format("延迟回调delayCallback->完成%s,%s,%s]", delayKey, groupId, JSONObject.toJSONString(callbackArgs)));
        } catch (Exception e) {
            logger.error("{}-> delayStore 异常", "iiot_time_window", e);
            this.traceLog(groupId, () -> String.format("延迟回调delayCallback->异常[%s,%s,%s]", delayKey, groupId, e.getMessage()));
        }
    }
}
