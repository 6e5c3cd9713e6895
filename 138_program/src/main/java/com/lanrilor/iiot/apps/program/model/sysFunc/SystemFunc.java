/*
 * Built-in script functions that read one property's stored history over a time window and return
 * a single aggregated value, plus a second family that queries precomputed aggregation models.
 * Each function comes as a runtime method, a Debug variant that takes mock parameters, and a
 * CheckParams validator that only counts arguments. The time-window functions all go through
 * getAggregationData. It converts the times to epoch milliseconds, resolves the entity's model and
 * custom property id, limits the window to 31 days and calls the history model. Their Debug
 * variants first look for a matching mock value. The agg_ methods go through executeAgg, which
 * finds the aggregation model's data store and forwards the call, while getFinalFunc publishes a
 * name-to-string map under the iiot.sys prefix.
 */
package com.lanrilor.iiot.apps.program.model.sysFunc;

import com.lanrilor.iiot.apps.program.common.AggModelUtil;
import com.lanrilor.iiot.apps.program.common.DateUtil;
import com.lanrilor.iiot.apps.program.common.MockScriptParam;
import com.lanrilor.iiot.apps.program.common.SysFunctionUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.UserException;
import com.lanrilor.snest.engine.model.ModelMeta;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered as a data model whose parent is iiot_program_base_func; getFinalFunc builds on the
 * map that rs.callSuper returns and adds its own entries to it.
 */
@SDK.Model(name = "iiot_program_system_func", displayName = "系统内置函数", type = SDK.Model.ModelType.Data, parent = "iiot_program_base_func")
public class SystemFunc extends Model {

    private static final Logger logger = LoggerFactory.getLogger(SystemFunc.class);
    /**
     * Key prefix used by getFinalFunc, so the service name max becomes the key iiot.sys.max.
     */
    private static final String SYS_FUNC_PRE = "iiot.sys";

    // =======================max begin=======================
    public Object max(RecordSet rs, String entityMark, String propertyName, Object startTime, Object endTime) {
        // Passes the history-model method name searchMax; min, avg, sum, first and last take the
        // same path with a different name, so the aggregation itself is done by the called model,
        // not here.
        return getAggregationData(rs, "searchMax", entityMark, propertyName, startTime, endTime);
    }

    /**
     * When a mock matches this entity mark and property, its value replaces the query; otherwise
     * the result is the same as max.
     */
    public Object maxDebug(RecordSet rs, String entityMark, String propertyName, Object startTime, Object endTime, List<MockScriptParam> mockParams) {
        return getDebugResult(rs, "searchMax", entityMark, propertyName, startTime, endTime, mockParams);
    }

    /**
     * Checks only the argument count, four, matching the arguments max takes after rs. Types and
     * values are not checked; a null list throws, and null is returned when the count fits.
     */
    public Object maxCheckParams(RecordSet rs, List<Object> params) {
        if(params == null) {
            throw new UserException("参数不能为空");
        }
        if(params.size() != 4) {
            throw new UserException("函数参数个数应为4, 当前参数个数为" + params.size());
        }
        return null;
    }
    // =======================max end=======================

    // =======================min begin=======================
    public Object min(RecordSet rs, String entityMark, String propertyName, Object startTime, Object endTime) {
        // Same flow as max, with the history-model method searchMin.
        return getAggregationData(rs, "searchMin", entityMark, propertyName, startTime, endTime);
    }

    /**
     * Unlike sumDebug, the time types are not checked here; a mock match still wins, and an
     * unsupported start type reaches getAggregationData, which returns null.
     */
    public Object minDebug(RecordSet rs, String entityMark, String propertyName, Object startTime, Object endTime, List<MockScriptParam> mockParams) {
        return getDebugResult(rs, "searchMin", entityMark, propertyName, startTime, endTime, mockParams);
    }

    /**
     * Same four-argument rule as maxCheckParams; a null list throws rather than counting as zero
     * arguments.
     */
    public Object minCheckParams(RecordSet rs, List<Object> params) {
        if(params == null) {
            throw new UserException("参数不能为空");
        }
        if(params.size() != 4) {
            throw new UserException("函数参数个数应为4, 当前参数个数为" + params.size());
        }
        return null;
    }
    // =======================min end=======================

    // =======================avg begin=======================
    public Object avg(RecordSet rs, String entityMark, String propertyName, Object startTime, Object endTime) {
        // searchMean is the history-model method that serves the average.
        return getAggregationData(rs, "searchMean", entityMark, propertyName, startTime, endTime);
    }

    /**
     * Same mock-first lookup as maxDebug, with no time-type check.
     */
    public Object avgDebug(RecordSet rs, String entityMark, String propertyName, Object startTime, Object endTime, List<MockScriptParam> mockParams) {
        return getDebugResult(rs, "searchMean", entityMark, propertyName, startTime, endTime, mockParams);
    }

    /**
     * Four arguments, as for the other time-window functions.
     */
    public Object avgCheckParams(RecordSet rs, List<Object> params) {
        if(params == null) {
            throw new UserException("参数不能为空");
        }
        if(params.size() != 4) {
            throw new UserException("函数参数个数应为4, 当前参数个数为" + params.size());
        }
        return null;
    }
    // =======================avg end=======================

    // =======================sum begin=======================
    public Object sum(RecordSet rs, String entityMark, String propertyName, Object startTime, Object endTime) {
        // Same flow as max, with searchSum.
        return getAggregationData(rs, "searchSum", entityMark, propertyName, startTime, endTime);
    }

    /**
     * Rejects a start or end time that is neither String nor Long before any mock lookup, so an
     * Integer timestamp throws even when a matching mock exists. The plain sum path would instead
     * return null for such a start time.
     */
    public Object sumDebug(RecordSet rs, String entityMark, String propertyName, Object startTime, Object endTime, List<MockScriptParam> mockParams) {
        if (!(startTime instanceof String) && !(startTime instanceof Long)) {
            throw new UserException("$Sum函数的开始时间仅支持 字符串或者时间戳");
        }
        if (!(endTime instanceof String) && !(endTime instanceof Long)) {
            throw new UserException("$Sum函数的结束时间仅支持 字符串或者时间戳");
        }
        return getDebugResult(rs, "searchSum", entityMark, propertyName, startTime, endTime, mockParams);
    }

    /**
     * Four-argument count check shared by all time-window functions.
     */
    public Object sumCheckParams(RecordSet rs, List<Object> params) {
        if(params == null) {
            throw new UserException("参数不能为空");
        }
        if(params.size() != 4) {
            throw new UserException("函数参数个数应为4, 当前参数个数为" + params.size());
        }
        return null;
    }
    // =======================sum end=======================

    // =======================first begin=======================
    public Object first(RecordSet rs, String entityMark, String propertyName, Object startTime, Object endTime) {
        // Same flow as max, with searchFirst.
        return getAggregationData(rs, "searchFirst", entityMark, propertyName, startTime, endTime);
    }

    /**
     * Same String-or-Long gate as sumDebug, applied before the mock lookup.
     */
    public Object firstDebug(RecordSet rs, String entityMark, String propertyName, Object startTime, Object endTime, List<MockScriptParam> mockParams) {
        if (!(startTime instanceof String) && !(startTime instanceof Long)) {
            throw new UserException("$First函数的开始时间仅支持 字符串或者时间戳");
        }
        if (!(endTime instanceof String) && !(endTime instanceof Long)) {
            throw new UserException("$First函数的结束时间仅支持 字符串或者时间戳");
        }
        return getDebugResult(rs, "searchFirst", entityMark, propertyName, startTime, endTime, mockParams);
    }

    /**
     * Four-argument count check; the argument values are not inspected.
     */
    public Object firstCheckParams(RecordSet rs, List<Object> params) {
        if(params == null) {
            throw new UserException("参数不能为空");
        }
        if(params.size() != 4) {
            throw new UserException("函数参数个数应为4, 当前参数个数为" + params.size());
        }
        return null;
    }
    // =======================first end=======================

    // =======================last begin=======================
    public Object last(RecordSet rs, String entityMark, String propertyName, Object startTime, Object endTime) {
        // Same flow as max, with searchLast.
        return getAggregationData(rs, "searchLast", entityMark, propertyName, startTime, endTime);
    }

    /**
     * Same type gate as firstDebug, with the same message text, then the mock lookup with
     * searchLast.
     */
    public Object lastDebug(RecordSet rs, String entityMark, String propertyName, Object startTime, Object endTime, List<MockScriptParam> mockParams) {
        if (!(startTime instanceof String) && !(startTime instanceof Long)) {
            throw new UserException("$First函数的开始时间仅支持 字符串或者时间戳");
        }
        if (!(endTime instanceof String) && !(endTime instanceof Long)) {
            throw new UserException("$First函数的结束时间仅支持 字符串或者时间戳");
        }
        return getDebugResult(rs, "searchLast", entityMark, propertyName, startTime, endTime, mockParams);
    }

    /**
     * Four-argument count check; null is returned on success.
     */
    public Object lastCheckParams(RecordSet rs, List<Object> params) {
        if(params == null) {
            throw new UserException("参数不能为空");
        }
        if(params.size() != 4) {
            throw new UserException("函数参数个数应为4, 当前参数个数为" + params.size());
        }
        return null;
    }

    // =======================last end=======================

    private Object getAggregationData(RecordSet rs, String method, String entityMark, String propertyName, Object startTimeObj, Object endTimeObj) {
        // Common body of the six time-window functions. It returns the value field of the first
        // result row, or null when the start time has an unsupported type or the query finds
        // nothing. A String start goes through DateUtil.toDate and Date.getTime; a Long is used as
        // it is.
        Long startTime = null;
        if(startTimeObj instanceof String) {
            Date startDate = DateUtil.toDate((String)startTimeObj);
            startTime = startDate.getTime();
        } else if(startTimeObj instanceof Long) {
            startTime = (Long)startTimeObj;
        } else {
            return null;
        }
        // The end time is converted the same way, but there is no branch that returns early here.
        Long endTime = null;
        if(endTimeObj instanceof String) {
            Date startDate = DateUtil.toDate((String)endTimeObj);
            endTime = startDate.getTime();
        } else if(endTimeObj instanceof Long) {
            endTime = (Long)endTimeObj;
        }
        // The mark is resolved to one entity id; the history query takes lists, so single-element
        // lists are built for both the entity and the property.
        String entityId = SysFunctionUtils.getEntityIdByMark(rs, entityMark);
        List<String> entityIds = new ArrayList<>();
        entityIds.add(entityId);
        // The entity's model id is looked up first because the custom property id is resolved from
        // the model id together with the property name.
        String modelId = (String) rs.getMeta().get("iiot_thing_entity").call("getModelId", entityId);
        String customPropertyId = (String) rs.getMeta().get("iiot_thing_property").call("getCustomPropertyId", modelId, propertyName);
        List<String> customPropertyIds = new ArrayList<>();
        customPropertyIds.add(customPropertyId);
        // 最大查询间隔为一个月,如果传递进来的查询开始时间超过一个月,自动重新赋值
        final Long duration = 2678400000L;  // 31*24*60*60*1000, 一个月时间
        // Example: start 0 and end 3,456,000,000 (40 days) differ by more than 2,678,400,000, so
        // start becomes 777,600,000, nine days in. A window of exactly 31 days is kept, because
        // the test is strictly greater than.
        if(endTime - startTime > duration) {
            startTime = endTime - duration;
        }
        // method picks the history-model operation, such as searchMax; the result is cast to a
        // list of row maps keyed by column name.
        List<Map<String, Object>> searchResult = (List<Map<String, Object>>) rs.getMeta().get("iiot_thing_entity_history_tagvalue").call(method, entityIds, customPropertyIds, startTime, endTime);
        // Only the first row is read; a null or empty list yields null.
        if(searchResult != null && searchResult.size() > 0) {
            return searchResult.get(0).get("value");
        }
        return null;
    }

    /**
     * The mock lookup runs only for a non-empty list. It resolves the same model id and custom
     * property id as getAggregationData so each mock's dataId can be compared with it.
     */
    private Object getDebugResult(RecordSet rs, String method, String entityMark, String propertyName, Object startTime, Object endTime, List<MockScriptParam> mockParams) {
        if(mockParams != null && mockParams.size() > 0) {
            String entityId = SysFunctionUtils.getEntityIdByMark(rs, entityMark);
            String modelId = (String) rs.getMeta().get("iiot_thing_entity").call("getModelId", entityId);
            String customPropertyId = (String) rs.getMeta().get("iiot_thing_property").call("getCustomPropertyId", modelId, propertyName);
            // The first mock that is a property parameter with the same entity mark and a dataId
            // equal to the custom property id wins. Its value is returned as the result whatever
            // the requested window or aggregation.
            for(MockScriptParam mockParamItem : mockParams) {
                if(mockParamItem.isPropertyParam()
                        && entityMark.equals(mockParamItem.entityMark)
                        && customPropertyId.equals(mockParamItem.dataId)) {
                    return mockParamItem.value;
                }
            }
        }
        // No mocks were given, or none matched, so the real history query runs.
        return getAggregationData(rs, method, entityMark, propertyName, startTime, endTime);
    }

    @SDK.MethodService
    public Object agg_max(RecordSet rs, String aggName, List<String> entityIds, List<String> propertyIds, Object startTimeObj, Object endTimeObj) {
        // agg_ services are method services that pass a function name, max here, to executeAgg,
        // which calls the method of that name on the aggregation's data model.
        return executeAgg(rs, "max", aggName, entityIds, propertyIds, startTimeObj, endTimeObj);
    }
    public Object agg_max_debug(RecordSet rs, String aggName, List<String> entityIds, List<String> propertyIds, Object startTimeObj, Object endTimeObj, List<MockScriptParam> mockParams) {
        // The debug variant forwards to agg_max; mockParams takes no part in the result.
        return this.agg_max(rs, aggName, entityIds, propertyIds, startTimeObj, endTimeObj);
    }
    /**
     * Five arguments, matching aggName, entityIds, propertyIds and the two times taken by agg_max.
     */
    public Object aggMaxCheckParams(RecordSet rs, List<Object> params) {
        if(params == null) {
            throw new UserException("参数不能为空");
        }
        if(params.size() != 5) {
            throw new UserException("函数参数个数应为5, 当前参数个数为" + params.size());
        }
        return null;
    }

    @SDK.MethodService
    public Object agg_min(RecordSet rs, String aggName, List<String> entityIds, List<String> propertyIds, Object startTimeObj, Object endTimeObj) {
        // Same flow as agg_max, with the function name min.
        return executeAgg(rs, "min", aggName, entityIds, propertyIds, startTimeObj, endTimeObj);
    }
    public Object agg_min_debug(RecordSet rs, String aggName, List<String> entityIds, List<String> propertyIds, Object startTimeObj, Object endTimeObj, List<MockScriptParam> mockParams) {
        // Forwards to agg_min without using mockParams.
        return this.agg_min(rs, aggName, entityIds, propertyIds, startTimeObj, endTimeObj);
    }
    /**
     * Five-argument count check, as for every agg_ function.
     */
    public Object aggMinCheckParams(RecordSet rs, List<Object> params) {
        if(params == null) {
            throw new UserException("参数不能为空");
        }
        if(params.size() != 5) {
            throw new UserException("函数参数个数应为5, 当前参数个数为" + params.size());
        }
        return null;
    }

    @SDK.MethodService
    public Object agg_sum(RecordSet rs, String aggName, List<String> entityIds, List<String> propertyIds, Object startTimeObj, Object endTimeObj) {
        // Same flow as agg_max, with sum.
        return executeAgg(rs, "sum", aggName, entityIds, propertyIds, startTimeObj, endTimeObj);
    }
    public Object agg_sum_debug(RecordSet rs, String aggName, List<String> entityIds, List<String> propertyIds, Object startTimeObj, Object endTimeObj, List<MockScriptParam> mockParams) {
        // Forwards to agg_sum without using mockParams.
        return this.agg_sum(rs, aggName, entityIds, propertyIds, startTimeObj, endTimeObj);
    }
    public Object aggSumCheckParams(RecordSet rs, List<Object> params) {
        if(params == null) {
            throw new UserException("参数不能为空");
        }
        if(params.size() != 5) {
            throw new UserException("函数参数个数应为5, 当前参数个数为" + params.size());
        }
        return null;
    }

    @SDK.MethodService
    public Object agg_avg(RecordSet rs, String aggName, List<String> entityIds, List<String> propertyIds, Object startTimeObj, Object endTimeObj) {
        // Same flow, with avg.
        return executeAgg(rs, "avg", aggName, entityIds, propertyIds, startTimeObj, endTimeObj);
    }
    public Object agg_avg_debug(RecordSet rs, String aggName, List<String> entityIds, List<String> propertyIds, Object startTimeObj, Object endTimeObj, List<MockScriptParam> mockParams) {
        return this.agg_avg(rs, aggName, entityIds, propertyIds, startTimeObj, endTimeObj);
    }
    public Object aggAvgCheckParams(RecordSet rs, List<Object> params) {
        if(params == null) {
            throw new UserException("参数不能为空");
        }
        if(params.size() != 5) {
            throw new UserException("函数参数个数应为5, 当前参数个数为" + params.size());
        }
        return null;
    }

    @SDK.MethodService
    public Object agg_first(RecordSet rs, String aggName, List<String> entityIds, List<String> propertyIds, Object startTimeObj, Object endTimeObj) {
        // Same flow, with first.
        return executeAgg(rs, "first", aggName, entityIds, propertyIds, startTimeObj, endTimeObj);
    }
    public Object agg_first_debug(RecordSet rs, String aggName, List<String> entityIds, List<String> propertyIds, Object startTimeObj, Object endTimeObj, List<MockScriptParam> mockParams) {
        return this.agg_first(rs, aggName, entityIds, propertyIds, startTimeObj, endTimeObj);
    }
    public Object aggFirstCheckParams(RecordSet rs, List<Object> params) {
        if(params == null) {
            throw new UserException("参数不能为空");
        }
        if(params.size() != 5) {
            throw new UserException("函数参数个数应为5, 当前参数个数为" + params.size());
        }
        return null;
    }

    @SDK.MethodService
    public Object agg_last(RecordSet rs, String aggName, List<String> entityIds, List<String> propertyIds, Object startTimeObj, Object endTimeObj) {
        // Same flow, with last.
        return executeAgg(rs, "last", aggName, entityIds, propertyIds, startTimeObj, endTimeObj);
    }
    public Object agg_last_debug(RecordSet rs, String aggName, List<String> entityIds, List<String> propertyIds, Object startTimeObj, Object endTimeObj, List<MockScriptParam> mockParams) {
        return this.agg_last(rs, aggName, entityIds, propertyIds, startTimeObj, endTimeObj);
    }
    public Object aggLastCheckParams(RecordSet rs, List<Object> params) {
        if(params == null) {
            throw new UserException("参数不能为空");
        }
        if(params.size() != 5) {
            throw new UserException("函数参数个数应为5, 当前参数个数为" + params.size());
        }
        return null;
    }

    @SDK.MethodService
    public Object agg_spread(RecordSet rs, String aggName, List<String> entityIds, List<String> propertyIds, Object startTimeObj, Object endTimeObj) {
        // Same flow, with spread; the meaning of each function name is decided by the called data
        // model.
        return executeAgg(rs, "spread", aggName, entityIds, propertyIds, startTimeObj, endTimeObj);
    }
    public Object agg_spread_debug(RecordSet rs, String aggName, List<String> entityIds, List<String> propertyIds, Object startTimeObj, Object endTimeObj, List<MockScriptParam> mockParams) {
        // Forwards to agg_spread without using mockParams.
        return this.agg_spread(rs, aggName, entityIds, propertyIds, startTimeObj, endTimeObj);
    }
    public Object aggSpreadCheckParams(RecordSet rs, List<Object> params) {
        if(params == null) {
            throw new UserException("参数不能为空");
        }
        if(params.size() != 5) {
            throw new UserException("函数参数个数应为5, 当前参数个数为" + params.size());
        }
        return null;
    }

    @SDK.MethodService
    public Object agg_middle(RecordSet rs, String aggName, List<String> entityIds, List<String> propertyIds, Object startTimeObj, Object endTimeObj) {
        // Same flow, with middle.
        return executeAgg(rs, "middle", aggName, entityIds, propertyIds, startTimeObj, endTimeObj);
    }
    public Object agg_middle_debug(RecordSet rs, String aggName, List<String> entityIds, List<String> propertyIds, Object startTimeObj, Object endTimeObj, List<MockScriptParam> mockParams) {
        return this.agg_middle(rs, aggName, entityIds, propertyIds, startTimeObj, endTimeObj);
    }
    public Object aggMiddleCheckParams(RecordSet rs, List<Object> params) {
        if(params == null) {
            throw new UserException("参数不能为空");
        }
        if(params.size() != 5) {
            throw new UserException("函数参数个数应为5, 当前参数个数为" + params.size());
        }
        return null;
    }

    @SDK.MethodService
    public Object agg_count(RecordSet rs, String aggName, List<String> entityIds, List<String> propertyIds, Object startTimeObj, Object endTimeObj) {
        // Same flow, with count.
        return executeAgg(rs, "count", aggName, entityIds, propertyIds, startTimeObj, endTimeObj);
    }
    public Object agg_count_debug(RecordSet rs, String aggName, List<String> entityIds, List<String> propertyIds, Object startTimeObj, Object endTimeObj, List<MockScriptParam> mockParams) {
        return this.agg_count(rs, aggName, entityIds, propertyIds, startTimeObj, endTimeObj);
    }
    public Object aggCountCheckParams(RecordSet rs, List<Object> params) {
        if(params == null) {
            throw new UserException("参数不能为空");
        }
        if(params.size() != 5) {
            throw new UserException("函数参数个数应为5, 当前参数个数为" + params.size());
        }
        return null;
    }

    @SDK.MethodService
    public Object agg_discount(RecordSet rs, String aggName, List<String> entityIds, List<String> propertyIds, Object startTimeObj, Object endTimeObj) {
        // Same flow, with discount.
        return executeAgg(rs, "discount", aggName, entityIds, propertyIds, startTimeObj, endTimeObj);
    }
    public Object agg_discount_debug(RecordSet rs, String aggName, List<String> entityIds, List<String> propertyIds, Object startTimeObj, Object endTimeObj, List<MockScriptParam> mockParams) {
        return this.agg_discount(rs, aggName, entityIds, propertyIds, startTimeObj, endTimeObj);
    }
    public Object aggDiscountCheckParams(RecordSet rs, List<Object> params) {
        if(params == null) {
            throw new UserException("参数不能为空");
        }
        if(params.size() != 5) {
            throw new UserException("函数参数个数应为5, 当前参数个数为" + params.size());
        }
        return null;
    }

    @SDK.MethodService
    public Object agg_variance(RecordSet rs, String aggName, List<String> entityIds, List<String> propertyIds, Object startTimeObj, Object endTimeObj) {
        // Same flow, with variance.
        return executeAgg(rs, "variance", aggName, entityIds, propertyIds, startTimeObj, endTimeObj);
    }
    public Object agg_variance_debug(RecordSet rs, String aggName, List<String> entityIds, List<String> propertyIds, Object startTimeObj, Object endTimeObj, List<MockScriptParam> mockParams) {
        return this.agg_variance(rs, aggName, entityIds, propertyIds, startTimeObj, endTimeObj);
    }
    public Object aggVarianceCheckParams(RecordSet rs, List<Object> params) {
        if(params == null) {
            throw new UserException("参数不能为空");
        }
        if(params.size() != 5) {
            throw new UserException("函数参数个数应为5, 当前参数个数为" + params.size());
        }
        return null;
    }

    @SDK.MethodService
    public Object agg_standard(RecordSet rs, String aggName, List<String> entityIds, List<String> propertyIds, Object startTimeObj, Object endTimeObj) {
        // Same flow, with standard.
        return executeAgg(rs, "standard", aggName, entityIds, propertyIds, startTimeObj, endTimeObj);
    }
    public Object agg_standard_debug(RecordSet rs, String aggName, List<String> entityIds, List<String> propertyIds, Object startTimeObj, Object endTimeObj, List<MockScriptParam> mockParams) {
        return this.agg_standard(rs, aggName, entityIds, propertyIds, startTimeObj, endTimeObj);
    }
    public Object aggStandardCheckParams(RecordSet rs, List<Object> params) {
        if(params == null) {
            throw new UserException("参数不能为空");
        }
        if(params.size() != 5) {
            throw new UserException("函数参数个数应为5, 当前参数个数为" + params.size());
        }
        return null;
    }

    @SDK.MethodService
    public Object agg_state(RecordSet rs, String aggName, List<String> entityIds, List<String> propertyIds, Object startTimeObj, Object endTimeObj) {
        // Same flow, with state.
        return executeAgg(rs, "state", aggName, entityIds, propertyIds, startTimeObj, endTimeObj);
    }
    public Object agg_state_debug(RecordSet rs, String aggName, List<String> entityIds, List<String> propertyIds, Object startTimeObj, Object endTimeObj, List<MockScriptParam> mockParams) {
        // Forwards to agg_state without using mockParams.
        return this.agg_state(rs, aggName, entityIds, propertyIds, startTimeObj, endTimeObj);
    }
    /**
     * Five-argument count check; a null list throws.
     */
    public Object aggStateCheckParams(RecordSet rs, List<Object> params) {
        if(params == null) {
            throw new UserException("参数不能为空");
        }
        if(params.size() != 5) {
            throw new UserException("函数参数个数应为5, 当前参数个数为" + params.size());
        }
        return null;
    }

    /**
     * Converts the times like getAggregationData but applies no 31-day limit. It returns null for
     * an unsupported start-time type and an empty list when the aggregation model or its
     * dest_store attribute is missing. Otherwise it returns whatever the resolved data model
     * returns for the function name.
     */
    private Object executeAgg(RecordSet rs, String function, String aggName, List<String> entityIds, List<String> propertyIds, Object startTimeObj, Object endTimeObj) {
        Long startTime = null;
        if(startTimeObj instanceof String) {
            Date startDate = DateUtil.toDate((String)startTimeObj);
            startTime = startDate.getTime();
        } else if(startTimeObj instanceof Long) {
            startTime = (Long)startTimeObj;
        } else {
            return null;
        }
        Long endTime = null;
        if(endTimeObj instanceof String) {
            Date startDate = DateUtil.toDate((String)endTimeObj);
            endTime = startDate.getTime();
        } else if(endTimeObj instanceof Long) {
            endTime = (Long)endTimeObj;
        }
        // aggName is used both to find the aggregation model and as the first argument of the
        // final data-model call.
        ModelMeta modelMeta = AggModelUtil.getModelById(rs, aggName);
        if (modelMeta == null) {
            return new ArrayList();
        }
        Map<String , Object> dest_store = (Map)modelMeta.getAttr("dest_store");
        if(dest_store == null) {
            return new ArrayList();
        }
        // The dest_store map goes to iiot_aggregation_rule, which returns the name of the model
        // that holds the results; that model is then called with the function name as its method.
        String dataModelName = (String) rs.getMeta().get("iiot_aggregation_rule").call("getDataModelName", dest_store);
        return rs.getMeta().get(dataModelName).call(function, aggName, entityIds, propertyIds, startTime, endTime);
    }

    public Map<String, String> getFinalFunc(RecordSet rs) {
        // Starts from the map that rs.callSuper returns for getFinalFunc on DateFunc.class, or
        // from a new empty map when that is null, so the result is never null.
        Map<String, String> result = (Map<String, String>) rs.callSuper(DateFunc.class, "getFinalFunc");
        if (result == null) {
            result = new HashMap<>();
        }
        // Exactly seven service names are published: the six time-window functions and agg_max;
        // for example, agg_max is stored under iiot.sys.agg_max.
        List<String> serviceNameList = new ArrayList<>();
        serviceNameList.add("max");
        serviceNameList.add("min");
        serviceNameList.add("avg");
        serviceNameList.add("sum");
        serviceNameList.add("first");
        serviceNameList.add("last");
        serviceNameList.add("agg_max");
        for (String serviceName : serviceNameList) {
            // Each string comes from this record set's getFinalFunctionStr for the service name;
            // put replaces any entry under the same key that came from the parent map.
            String finalFuncStr = (String) rs.call("getFinalFunctionStr", serviceName);
            result.put(SYS_FUNC_PRE + "." + serviceName, finalFuncStr);
        }
        return result;
    }

}
