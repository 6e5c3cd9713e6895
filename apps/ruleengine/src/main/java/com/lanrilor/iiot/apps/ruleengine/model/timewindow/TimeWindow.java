/*
 * Collects incoming data columns into time windows per delayKey and hands each finished window to
 * a configured callback model. A caller first registers a callback model for a delayKey, with a
 * check function, an immediate callback function and a delayed callback function. Added data is
 * then split column by column into groups keyed by data identifier plus a nanosecond stamp. Each
 * new group schedules a delayed task on the scheduler model, and after every add the check
 * function is asked whether the touched group is already complete. A group is dispatched once:
 * immediately after a successful check, which also cancels its timer, or by delayCallback when the
 * timer fires, whichever removes it from the cache first.
 */
package com.lanrilor.iiot.apps.ruleengine.model.timewindow;

import com.alibaba.fastjson.JSONObject;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;
import com.lanrilor.snest.sdk.annotation.orm.Ignore;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.function.Supplier;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Model(name = TimeWindow.modelName, displayName = "时间窗口模型", displayFormat = "{name}", isAutoLog = Bool.True, type = Model.ModelType.Data)
public class TimeWindow extends BaseModel<TimeWindow> {
    private static final Logger logger = LoggerFactory.getLogger(TimeWindow.class);
    /**
     * Also passed to the scheduler as the model to call back, so delayCallback is reached through
     * this name.
     */
    public static final String modelName = "iiot_time_window";
    /**
     * 按delayKey缓存的回调模型及回调函数配置
     */
    @Ignore
    private ConcurrentHashMap<String, Map<String, String>> callbackModelCache = new ConcurrentHashMap<String, Map<String, String>>();
    /**
     * 按delayKey缓存的分组数据,分组ID为"数据标识:纳秒时间"
     */
    @Ignore
    private ConcurrentHashMap<String, ConcurrentSkipListMap<String, Map<String, Object>>> delayDataGroupCache = new ConcurrentHashMap<String, ConcurrentSkipListMap<String, Map<String, Object>>>();

    /**
     * One trace identifier shared by all callers; null turns tracing off. traceLog matches group
     * ids against it by prefix.
     */
    private String traceDataIdentify = null;

    /**
     * Replaces any identifier traced before, so only one identifier is traced at a time.
     */
    @MethodService(description = "开启追踪日志")
    public void startTrace(RecordSet rs, String dataIdentify) {
        traceDataIdentify = dataIdentify;
        logger.info("{}-> startTrace dataIdentify[{}]", TimeWindow.modelName, dataIdentify);
    }

    /**
     * Clears tracing whatever identifier is passed; the argument is only logged.
     */
    @MethodService(description = "停止追踪日志")
    public void stopTrace(RecordSet rs, String dataIdentify) {
        traceDataIdentify = null;
        logger.info("{}-> stopTrace dataIdentify[{}]", TimeWindow.modelName, dataIdentify);
    }

    /**
     * Returns the live cache map itself, so the caller sees later changes to pending groups.
     */
    @MethodService(description = "获取当前延迟存储缓存")
    public Object getDelayCache(RecordSet rs) {
        return delayDataGroupCache;
    }

    /**
     * Returns the live registration map, not a snapshot.
     */
    @MethodService(description = "获取当前模型缓存")
    public Object getModelCache(RecordSet rs) {
        return callbackModelCache;
    }

    /**
     * 初始化-指定自定义回调的模型
     */
    @MethodService(description = "初始化窗口（指定延迟回调）")
    public void initWindowWithDelay(RecordSet rs, String delayKey, String callbackModel, String immediatelyCallbackCheckFunc, String callbackFunc, String delayCallbackFunc) {
        // The first registration for a delayKey wins: a later call with other function names
        // returns here without changing anything or logging.
        if (callbackModelCache.containsKey(delayKey)) {
            return;
        }
        Map<String, String> callbackModelMap = new HashMap<String, String>();
        callbackModelMap.put("callbackModel", callbackModel);
        callbackModelMap.put("immediatelyCallbackCheckFunc", immediatelyCallbackCheckFunc);
        callbackModelMap.put("callbackFunc", callbackFunc);
        callbackModelMap.put("delayCallbackFunc", delayCallbackFunc);
        callbackModelCache.put(delayKey, callbackModelMap);
        logger.info("{}-> initWindowWithDelay 初始化回调模型[{},{},{},{},{}]", TimeWindow.modelName, delayKey, callbackModel, immediatelyCallbackCheckFunc, callbackFunc, delayCallbackFunc);
    }

    /**
     * 初始化
     */
    @MethodService(description = "初始化窗口")
    public void initWindow(RecordSet rs, String delayKey, String callbackModel, String immediatelyCallbackCheckFunc, String callbackFunc) {
        // Registers one function for both the immediate and the timer-driven callback, so
        // callbackFunc receives both kinds of dispatch.
        initWindowWithDelay(rs, delayKey, callbackModel, immediatelyCallbackCheckFunc, callbackFunc, callbackFunc);
    }

    /**
     * 新增窗口数据
     */
    @MethodService(description = "增加窗口数据")
    public void addWindowData(RecordSet rs, String delayKey, String dataIdentify, Long time, Map<String, Object> data, int delay) {
        // A missing registration is only logged: the data is still grouped and a timer still
        // scheduled, but the check and both callbacks then return early for this delayKey.
        if (!callbackModelCache.containsKey(delayKey)) {
            logger.error("iiot_fabric_realtime_store_handler-> addWindowData 不存在回调模型,增加数据失败[{}]", delayKey);
        }
        // The copy is what gets split into columns; new HashMap throws NullPointerException if
        // data is null.
        Map<String, Object> copyData = new HashMap<String, Object>(data);
        // Every put into the returned map uses delayKey as key, so it holds at most one entry: the
        // group that took the last column of data. Only that group is checked below.
        Map<String, String> keyAndGroupMap = addWindowTask(rs, delayKey, dataIdentify, time, copyData, delay);
        for (Entry<String, String> keyAndGroupEntry : keyAndGroupMap.entrySet()) {
            String groupId = keyAndGroupEntry.getValue();
            // 检查分组是否满足条件
            Map<String, Object> immediatelyCallback = immediatelyCallbackCheck(rs, delayKey, groupId, null);
            // A null or empty result means the check returned false, threw, or is not configured;
            // the group then waits for its timer.
            if (MapUtils.isNotEmpty(immediatelyCallback)) {
                // 如果立即回调成功,立即执行并移除缓存
                callback(rs, delayKey, groupId, immediatelyCallback);
            }
        }
    }

    /**
     * 新增窗口数据
     */
    @MethodService(description = "增加窗口数据")
    public void addWindowDataWithArgs(RecordSet rs, String delayKey, String dataIdentify, Long time, Map<String, Object> data, int delay, Object args) {
        // Same flow as addWindowData, except that args goes to the check and to the timers of
        // groups this call creates.
        if (!callbackModelCache.containsKey(delayKey)) {
            logger.error("iiot_fabric_realtime_store_handler-> addWindowDataWithArgs 不存在回调模型,增加数据失败[{}]", delayKey);
        }
        Map<String, Object> copyData = new HashMap<String, Object>(data);
        // Groups this call only joins keep the timer, and so the bizArgs, set by the call that
        // created them; the immediate check below still uses this call's args.
        Map<String, String> keyAndGroupMap = addWindowTaskWithArgs(rs, delayKey, dataIdentify, time, copyData, delay, args);
        for (Entry<String, String> keyAndGroupEntry : keyAndGroupMap.entrySet()) {
            String groupId = keyAndGroupEntry.getValue();
            // 检查分组是否满足条件
            Map<String, Object> immediatelyCallback = immediatelyCallbackCheck(rs, delayKey, groupId, args);
            if (MapUtils.isNotEmpty(immediatelyCallback)) {
                // 如果立即回调成功,立即执行并移除缓存
                callback(rs, delayKey, groupId, immediatelyCallback);
            }
        }
    }

    /**
     * 新增定时任务
     */
    private synchronized Map<String, String> addWindowTask(RecordSet rs, String delayKey, String dataIdentify, Long time, Map<String, Object> datas, int delay) {
        // Places each column of datas into a group for dataIdentify, one column at a time. A
        // column joins the first cached group, in groupId order, that has the same identifier,
        // lacks that column name and is still cached. Otherwise it starts a new group with its own
        // timer. Example: with g1 holding {a}, adding {a, b} with a handled first sends a to a new
        // group g2, then b to whichever of g1 and g2 sorts first. The method is synchronized on
        // this instance, so it excludes the other add method, copyColumns and removeGroup.
        Map<String, String> result = new HashMap<String, String>();
        // The map for a delayKey is created on first use and no method of this class removes it,
        // so later lookups for this key find it.
        ConcurrentSkipListMap<String, Map<String, Object>> entityGroupMap = delayDataGroupCache.computeIfAbsent(delayKey, k -> new ConcurrentSkipListMap<String, Map<String, Object>>());
        for (Entry<String, Object> dataEntry : datas.entrySet()) {
            String dataEntryKey = dataEntry.getKey();
            // An empty window has no group to match, so the column starts a group at once.
            if (entityGroupMap.isEmpty()) {
                // 直接填充并启动定时任务
                Map<String, Object> columns = new HashMap<String, Object>();
                // The wall clock is used only when the caller gives no data time. The nanosecond
                // counter forms the group id and the groupTime later given to callbacks.
                long timestamp = System.currentTimeMillis();
                long nanoTime = System.nanoTime();
                columns.put(dataEntryKey, dataEntry.getValue());
                String groupId = getGroupId(dataIdentify, nanoTime);
                // Readers that go through copyColumns or removeGroup need this instance lock, so
                // they cannot see the group before windowDataTime and its timer are set.
                entityGroupMap.put(groupId, columns);

                // windowDataTime is written after the data column, so it replaces a data column of
                // the same name.
                if (time != null) {
                    columns.put("windowDataTime", time);
                } else {
                    traceLog(groupId, () -> String.format("新分组,没有数据时间使用当前时间->[%s,%s]", dataEntryKey, groupId));
                    columns.put("windowDataTime", timestamp);
                }
                traceLog(groupId, () -> String.format("新分组->[%s,%s]", dataEntryKey, JSONObject.toJSONString(columns)));
                // The timer belongs to the group: columns that later join this group neither
                // extend nor restart it.
                addTimerTask(rs, delayKey, groupId, delay, null);
                result.put(delayKey, groupId);
            } else {
                // 如果所有分组都不适合,则创建新的分组并启动定时任务
                boolean added = false;
                for (Entry<String, Map<String, Object>> groupColumnsEntry : entityGroupMap.entrySet()) {
                    String groupId = groupColumnsEntry.getKey();
                    // Only groups of the same data identifier are candidates. splitGroupId strips
                    // the stamp at the last colon, so an identifier containing ':' still compares
                    // whole.
                    if (splitGroupId(groupId)[0].equals(dataIdentify)) {
                        Map<String, Object> groupColumns = groupColumnsEntry.getValue();
                        // The column is added under the group's lock, and only while the group is
                        // still cached, so a group being dispatched takes no more data.
                        synchronized (groupColumns) {
                            // A group that already has this column name is skipped, so a second
                            // value for the same column goes to another group instead of
                            // overwriting the first.
                            if (!groupColumns.containsKey(dataEntryKey) && entityGroupMap.get(groupId) == groupColumns) {
                                groupColumns.put(dataEntryKey, dataEntry.getValue());
                                added = true;
                            }
                        }
                        // added turns true only inside a matching group, so the scan stops at the
                        // first group that took the column.
                        if (added) {
                            traceLog(groupId, () -> String.format("增加数据->[%s,%s]", dataIdentify, JSONObject.toJSONString(groupColumns)));
                            result.put(delayKey, groupColumnsEntry.getKey());
                            break;
                        }
                    }
                }
                // No cached group accepted the column, so it opens a new group with its own timer,
                // as in the empty case.
                if (!added) {
                    // 直接填充并启动定时任务
                    Map<String, Object> columns = new HashMap<String, Object>();
                    columns.put(dataEntryKey, dataEntry.getValue());
                    long timestamp = System.currentTimeMillis();
                    long nanoTime = System.nanoTime();
                    String groupId = getGroupId(dataIdentify, nanoTime);
                    entityGroupMap.put(groupId, columns);
                    if (time != null) {
                        columns.put("windowDataTime", time);
                    } else {
                        traceLog(groupId, () -> String.format("无匹配新分组,没有数据时间使用当前时间->[%s,%s]", dataEntryKey, groupId));
                        columns.put("windowDataTime", timestamp);
                    }
                    traceLog(groupId, () -> String.format("无匹配新分组->[%s,%s]", dataIdentify, JSONObject.toJSONString(columns)));
                    addTimerTask(rs, delayKey, groupId, delay, null);
                    result.put(delayKey, groupId);
                }
            }
        }
        return result;
    }

    /**
     * 新增定时任务
     */
    private synchronized Map<String, String> addWindowTaskWithArgs(RecordSet rs, String delayKey, String dataIdentify, Long time, Map<String, Object> datas, int delay, Object args) {
        // Matches addWindowTask step for step except that args is attached to the timers of new
        // groups; both methods have to be kept in step.
        Map<String, String> result = new HashMap<String, String>();
        ConcurrentSkipListMap<String, Map<String, Object>> entityGroupMap = delayDataGroupCache.computeIfAbsent(delayKey, k -> new ConcurrentSkipListMap<String, Map<String, Object>>());
        for (Entry<String, Object> dataEntry : datas.entrySet()) {
            String dataEntryKey = dataEntry.getKey();
            if (entityGroupMap.isEmpty()) {
                // 直接填充并启动定时任务
                Map<String, Object> columns = new HashMap<String, Object>();
                long timestamp = System.currentTimeMillis();
                long nanoTime = System.nanoTime();
                columns.put(dataEntryKey, dataEntry.getValue());
                String groupId = getGroupId(dataIdentify, nanoTime);
                entityGroupMap.put(groupId, columns);

                if (time != null) {
                    columns.put("windowDataTime", time);
                } else {
                    traceLog(groupId, () -> String.format("新分组,没有数据时间使用当前时间->[%s,%s]", dataEntryKey, groupId));
                    columns.put("windowDataTime", timestamp);
                }
                traceLog(groupId, () -> String.format("新分组->[%s,%s]", dataEntryKey, JSONObject.toJSONString(columns)));
                // args reaches delayCallback through the scheduler as bizArgs; null args leaves
                // bizArgs out.
                addTimerTask(rs, delayKey, groupId, delay, args);
                result.put(delayKey, groupId);
            } else {
                // 如果所有分组都不适合,则创建新的分组并启动定时任务
                boolean added = false;
                for (Entry<String, Map<String, Object>> groupColumnsEntry : entityGroupMap.entrySet()) {
                    String groupId = groupColumnsEntry.getKey();
                    if (splitGroupId(groupId)[0].equals(dataIdentify)) {
                        Map<String, Object> groupColumns = groupColumnsEntry.getValue();
                        // The column is added under the group's lock, and only while the group is
                        // still cached, so a group being dispatched takes no more data.
                        synchronized (groupColumns) {
                            if (!groupColumns.containsKey(dataEntryKey) && entityGroupMap.get(groupId) == groupColumns) {
                                groupColumns.put(dataEntryKey, dataEntry.getValue());
                                added = true;
                            }
                        }
                        if (added) {
                            traceLog(groupId, () -> String.format("增加数据->[%s,%s]", dataIdentify, JSONObject.toJSONString(groupColumns)));
                            result.put(delayKey, groupColumnsEntry.getKey());
                            break;
                        }
                    }
                }
                if (!added) {
                    // 直接填充并启动定时任务
                    Map<String, Object> columns = new HashMap<String, Object>();
                    columns.put(dataEntryKey, dataEntry.getValue());
                    long timestamp = System.currentTimeMillis();
                    long nanoTime = System.nanoTime();
                    String groupId = getGroupId(dataIdentify, nanoTime);
                    entityGroupMap.put(groupId, columns);
                    if (time != null) {
                        columns.put("windowDataTime", time);
                    } else {
                        traceLog(groupId, () -> String.format("无匹配新分组,没有数据时间使用当前时间->[%s,%s]", dataEntryKey, groupId));
                        columns.put("windowDataTime", timestamp);
                    }
                    traceLog(groupId, () -> String.format("无匹配新分组->[%s,%s]", dataIdentify, JSONObject.toJSONString(columns)));
                    addTimerTask(rs, delayKey, groupId, delay, args);
                    result.put(delayKey, groupId);
                }
            }
        }
        return result;
    }

    /**
     * Joins identifier and stamp with a colon; for example "pump1" and 12345 give "pump1:12345".
     */
    private String getGroupId(String dataIdentify, Long timestamp) {
        return dataIdentify + ":" + timestamp;
    }

    /**
     * Splits at the last colon, so "line:3:12345" gives ["line:3", "12345"]; an id without a colon
     * makes substring(0, -1) throw StringIndexOutOfBoundsException.
     */
    private String[] splitGroupId(String groupId) {
        int lastIndex = groupId.lastIndexOf(":");
        String[] result = new String[2];
        result[0] = groupId.substring(0, lastIndex);
        result[1] = groupId.substring(lastIndex + 1);
        return result;
    }

    /**
     * Copies a group's columns under the same lock used when adding data.
     */
    private synchronized Map<String, Object> copyColumns(Map<String, Map<String, Object>> groupMap, String groupId) {
        // Returns a snapshot taken under the instance lock, so the check runs on a stable copy
        // while adds continue; null if the group is gone.
        Map<String, Object> columns = groupMap.get(groupId);
        return columns == null ? null : new HashMap<String, Object>(columns);
    }

    /**
     * Removes a group under the same lock used when adding data; only one caller gets it back.
     */
    private synchronized Map<String, Object> removeGroup(Map<String, Map<String, Object>> groupMap, String groupId) {
        // Holding the instance lock makes removal exclusive with adds. Whichever of callback and
        // delayCallback calls this first gets the columns; the other gets null and skips dispatch.
        return groupMap.remove(groupId);
    }

    /**
     * 追溯时间日志
     */
    private void traceLog(String groupId, Supplier<String> msgSupplier) {
        // Matches by prefix, so tracing "dev1" also logs groups of "dev10". The supplier runs only
        // on a match, so messages and JSON are built only while tracing applies.
        if (traceDataIdentify != null && groupId != null && groupId.startsWith(traceDataIdentify)) {
            logger.info("{}->traceLog groupId[{}], msg[{}]", modelName, groupId, msgSupplier.get());
        }
    }

    /**
     * 追溯时间日志
     */
    @MethodService(description = "追踪业务数据")
    public void traceLogForBuz(RecordSet rs, String dataIdentify, String groupTime, Supplier<String> msgSupplier) {
        // Builds the id the way getGroupId does, so a callback model can trace with the
        // dataIdentify and groupTime it received.
        String groupId = dataIdentify + ":" + groupTime;
        traceLog(groupId, msgSupplier);
    }

    /**
     * 新增定时任务
     */
    private void addTimerTask(RecordSet rs, String delayKey, String groupId, int delay, Object bizArgs) {
        // The scheduler hands windowArgs back to delayCallback as its args, so these key names
        // have to match the ones read there.
        Map<String, Object> windowArgs = new HashMap<String, Object>();
        windowArgs.put("delayKey", delayKey);
        windowArgs.put("groupId", groupId);
        if (!Objects.isNull(bizArgs)) {
            windowArgs.put("bizArgs", bizArgs);
        }
        // Seconds to milliseconds in long arithmetic; for example, delay 30 gives 30000. The long
        // operand keeps large delays from overflowing int.
        long delayMilli = delay * 1000L;
        // 由定时调度模型在延迟后回调delayCallback
        rs.getMeta().get("iiot_time_window_task_scheduler").call("delayWithArgs", groupId, modelName, "delayCallback", windowArgs, delayMilli, null);
        traceLog(groupId, () -> String.format("添加定时任务->[%s,%s,%d]", delayKey, groupId, delay));
    }

    /**
     * 移除定时任务
     */
    private void removeTimerTask(RecordSet rs, String delayKey, String groupId) {
        // Cancel failures are logged and swallowed, so the immediate dispatch still goes ahead; if
        // the timer fires anyway, delayCallback finds the group removed and returns.
        try {
            rs.getMeta().get("iiot_time_window_task_scheduler").call("cancelTask", groupId);
            traceLog(groupId, () -> String.format("移除定时任务->[%s,%s]", delayKey, groupId));
        } catch (Exception e) {
            traceLog(groupId, () -> String.format("移除定时任务异常->[%s,%s,%s]", delayKey, groupId, e.getMessage()));
            logger.error("{}->traceLog 移除定时任务异常", modelName, e);
        }
    }

    /**
     * 立即触发回调检查
     */
    private Map<String, Object> immediatelyCallbackCheck(RecordSet rs, String delayKey, String groupId, Object bizArgs) {
        // Returns the argument map for callbackFunc when the check function returns true, else
        // null. The group map is not null here because addWindowTask created it for this delayKey
        // before this runs.
        Map<String, Object> result = null;
        ConcurrentSkipListMap<String, Map<String, Object>> groupMap = delayDataGroupCache.get(delayKey);
        if (!groupMap.isEmpty()) {
            Map<String, Object> columns = copyColumns(groupMap, groupId);
            // A group already dispatched gives null from copyColumns and is not checked again.
            if (MapUtils.isNotEmpty(columns)) {
                // 初始化数据
                Map<String, String> callbackModelMap = callbackModelCache.get(delayKey);
                if (MapUtils.isEmpty(callbackModelMap)) {
                    traceLog(groupId, () -> String.format("立刻回调检查失败->不存在回调模型[%s,%s]", delayKey, groupId));
                    return result;
                }
                String callbackModel = callbackModelMap.get("callbackModel");
                String immediatelyCallbackCheckFunc = callbackModelMap.get("immediatelyCallbackCheckFunc");

                if (StringUtils.isEmpty(immediatelyCallbackCheckFunc) || StringUtils.isEmpty(callbackModel)) {
                    traceLog(groupId, () -> String.format("立刻回调检查失败->检查模型或函数为空[%s,%s]", delayKey, groupId));
                    return result;
                }
                String[] split = splitGroupId(groupId);
                String dataIdentify = split[0];
                String groupTime = split[1];
                // windowDataTime is sent as dataTime and removed from data, so the check sees only
                // the added columns.
                Long windowDataTime = MapUtils.getLong(columns, "windowDataTime");
                // 调用定时检查函数
                Map<String, Object> args = new HashMap<String, Object>();
                args.put("delayKey", delayKey);
                args.put("dataIdentify", dataIdentify);
                args.put("groupTime", groupTime);
                args.put("dataTime", windowDataTime);
                if (!Objects.isNull(bizArgs)) {
                    args.put("args", bizArgs);
                }
                Map<String, Object> data = new HashMap<String, Object>(columns);
                data.remove("windowDataTime");
                args.put("data", data);
                try {
                    // The result is cast to boolean; a null or non-Boolean result throws, is
                    // caught below and counts as a failed check.
                    boolean checkResult = (boolean) rs.getMeta().get(callbackModel).call(immediatelyCallbackCheckFunc, args);
                    if (checkResult) {
                        // This same map, holding the snapshot data, becomes the argument passed to
                        // callbackFunc.
                        result = args;
                    }
                    traceLog(groupId, () -> String.format("立刻回调检查结果%s->[%s,%s,%s]", checkResult, delayKey, groupId, JSONObject.toJSONString(args)));
                } catch (Exception e) {
                    logger.error("{}-> immediatelyCallbackCheck 异常", modelName, e);
                    traceLog(groupId, () -> String.format("立刻回调检查异常->[%s,%s,%s]", delayKey, groupId, e.getMessage()));
                }
            }
        }
        return result;
    }

    /**
     * 立即触发回调
     */
    public void callback(RecordSet rs, String delayKey, String groupId, Map<String, Object> args) {
        // Dispatches a group at once: it checks the registration, removes the group and its timer,
        // then calls callbackFunc with args.
        Map<String, String> callbackModelMap = callbackModelCache.get(delayKey);
        if (MapUtils.isEmpty(callbackModelMap)) {
            traceLog(groupId, () -> String.format("立刻回调callback失败->不存在回调模型[%s,%s]", delayKey, groupId));
            return;
        }
        String callbackModel = callbackModelMap.get("callbackModel");
        String callbackFunc = callbackModelMap.get("callbackFunc");

        if (StringUtils.isEmpty(callbackFunc) || StringUtils.isEmpty(callbackModel)) {
            traceLog(groupId, () -> String.format("立刻回调callback失败->检查模型或函数为空[%s,%s]", delayKey, groupId));
            return;
        }
        // 直接删除缓存并移除计时器
        ConcurrentSkipListMap<String, Map<String, Object>> checkGroupMap = delayDataGroupCache.get(delayKey);
        if (!checkGroupMap.isEmpty()) {
            // Only the caller that removes the group dispatches it, so a timer firing at the same
            // moment finds nothing to send.
            if (removeGroup(checkGroupMap, groupId) != null) {
                //移除计时器任务
                removeTimerTask(rs, delayKey, groupId);
                traceLog(groupId, () -> String.format("立刻回调callback->开始并移除缓存[%s,%s,%s]", delayKey, groupId, JSONObject.toJSONString(args)));
                // Exceptions from callbackFunc are not caught here and reach the caller of
                // addWindowData; the group is already removed by then.
                rs.getMeta().get(callbackModel).call(callbackFunc, args);
                traceLog(groupId, () -> String.format("立刻回调callback->结束[%s,%s]", delayKey, groupId));
            } else {
                traceLog(groupId, () -> String.format("立刻回调callback->数据缓存已不在[%s,%s,%s]", delayKey, groupId, JSONObject.toJSONString(args)));
            }
        }
    }

    /**
     * 定时触发存储
     */
    @SuppressWarnings("unchecked")
    public void delayCallback(RecordSet rs, Map<String, Object> args) {
        // Called by the scheduler with the map built in addTimerTask. Empty args are only logged;
        // the "NONE" defaults then have to match a registration and a cached group before anything
        // runs.
        if (MapUtils.isEmpty(args)) {
            logger.error("iiot_fabric_realtime_store_handler-> delayStore 参数为空");
        }
        String delayKey = MapUtils.getString(args, "delayKey", "NONE");
        String groupId = MapUtils.getString(args, "groupId", "NONE");
        traceLog(groupId, () -> String.format("延迟回调delayCallback->开始[%s,%s]", delayKey, groupId));
        try {
            Map<String, String> callbackModelMap = callbackModelCache.get(delayKey);
            if (MapUtils.isEmpty(callbackModelMap)) {
                traceLog(groupId, () -> String.format("延迟回调delayCallback失败->不存在回调模型[%s,%s]", delayKey, groupId));
                return;
            }
            String callbackModel = callbackModelMap.get("callbackModel");
            String delayCallbackFunc = callbackModelMap.get("delayCallbackFunc");

            if (StringUtils.isEmpty(delayCallbackFunc) || StringUtils.isEmpty(callbackModel)) {
                traceLog(groupId, () -> String.format("延迟回调delayCallback失败->检查模型或函数为空[%s,%s]", delayKey, groupId));
                return;
            }
            if (!delayDataGroupCache.containsKey(delayKey)) {
                traceLog(groupId, () -> String.format("延迟回调delayCallback->不存在延迟数据[%s,%s]", delayKey, groupId));
                return;
            }
            ConcurrentSkipListMap<String, Map<String, Object>> groupColumnsMap = delayDataGroupCache.get(delayKey);
            if (!groupColumnsMap.containsKey(groupId)) {
                traceLog(groupId, () -> String.format("延迟回调delayCallback->不存在分组数据[%s,%s]", delayKey, groupId));
                return;
            }
            // removeGroup decides ownership: null means callback already took this group, and
            // MapUtils.isEmpty treats that as empty and returns.
            Map<String, Object> columns = removeGroup(groupColumnsMap, groupId);
            if (MapUtils.isEmpty(columns)) {
                groupColumnsMap.remove(groupId);
                traceLog(groupId, () -> String.format("延迟回调delayCallback->不存在列数据[%s,%s]", delayKey, groupId));
                return;
            }
            synchronized (columns) {
                groupColumnsMap.remove(groupId);
            }
            traceLog(groupId, () -> String.format("延迟回调delayCallback->移除缓存[%s,%s]", delayKey, groupId));
            String[] split = splitGroupId(groupId);
            String dataIdentify = split[0];
            String groupTime = split[1];
            // columns is the removed group map itself, not a copy; windowDataTime is taken out of
            // it so that data holds only the added columns.
            Long windowDataTime = MapUtils.getLong(columns, "windowDataTime");
            columns.remove("windowDataTime");
            Map<String, Object> callbackArgs = new HashMap<String, Object>();
            callbackArgs.put("delayKey", delayKey);
            callbackArgs.put("dataIdentify", dataIdentify);
            callbackArgs.put("groupTime", groupTime);
            callbackArgs.put("dataTime", windowDataTime);
            callbackArgs.put("data", columns);
            // bizArgs is the value stored when this group's timer was created; args from calls
            // that only joined the group never reach here.
            Object bizArgs = MapUtils.getObject(args, "bizArgs");
            if (!Objects.isNull(bizArgs)) {
                callbackArgs.put("args", bizArgs);
            }
            traceLog(groupId, () -> String.format("延迟回调delayCallback->回调开始%s,%s,%s]", delayKey, groupId, JSONObject.toJSONString(callbackArgs)));
            // Exceptions from the callback are caught below and logged; the group is already out
            // of the cache, so a later call for it finds nothing.
            rs.getMeta().get(callbackModel).call(delayCallbackFunc, callbackArgs);
            traceLog(groupId, () -> String.format("延迟回调delayCallback->完成%s,%s,%s]", delayKey, groupId, JSONObject.toJSONString(callbackArgs)));
        } catch (Exception e) {
            logger.error("{}-> delayStore 异常", modelName, e);
            traceLog(groupId, () -> String.format("延迟回调delayCallback->异常[%s,%s,%s]", delayKey, groupId, e.getMessage()));
        }
    }
}
