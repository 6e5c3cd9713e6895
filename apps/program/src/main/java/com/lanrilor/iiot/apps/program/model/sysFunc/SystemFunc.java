/*
 * Exposes time-series statistics as methods on an SDK data model, in three families, each with
 * debug twins and argument-count checks. Raw functions such as max go through getAggregationData,
 * which converts both bounds to Long timestamps and maps each entity id through
 * SysFunctionUtils.getEntityIdByMark. It then caps the window at 31 days and calls the operation
 * by name on the model that time_series_store reports as its default store. The agg_ family goes
 * through executeAgg, which resolves aggName to an aggregation model and queries the data model
 * that iiot_aggregation_rule derives from its dest_store. The ByTime family goes through
 * executeByTime, which repeats the raw path with an extra interval argument; the class keeps no
 * mutable fields, so every call depends only on its RecordSet and arguments.
 */
package com.lanrilor.iiot.apps.program.model.sysFunc;

import com.lanrilor.iiot.apps.program.common.AggModelUtil;
import com.lanrilor.iiot.apps.program.common.DateUtil;
import com.lanrilor.iiot.apps.program.common.MockScriptParam;
import com.lanrilor.iiot.apps.program.common.SysFunctionUtils;
import com.lanrilor.iiot.apps.program.common.enums.SysFunctionEnum;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.UserException;
import com.lanrilor.snest.engine.model.ModelMeta;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered with the SDK as a data model named iiot_program_system_func whose parent model is
 * iiot_program_base_func.
 */
@SDK.Model(name = "iiot_program_system_func",
    parent = "iiot_program_base_func",
     displayName = "系统内置函数",type = SDK.Model.ModelType.Data)
public class SystemFunc extends Model {

  private static final Logger logger = LoggerFactory.getLogger(SystemFunc.class);

    /**
     * Prefix for every key that getFinalFunc adds: the prefix, a dot, then a system function name.
     */
    private static final String SYS_FUNC_PRE = "iiot.sys";

  /**
   * The operation string "max" is not interpreted here; getAggregationData forwards it as the
   * method name to invoke on the default store model, so it must match a method that model offers.
   */
  public Object max(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Object startTime, Object endTime) {
    return getAggregationData(rs, "max", entityIds, customPropertyIds, startTime, endTime);
  }

  /**
   * Like min and avg, this debug variant has no type guard on the bounds, so any value reaches
   * DateUtil.getTimestamp and an unparsable bound ends in a null result instead of a
   * UserException.
   */
  public Object maxDebug(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Object startTime, Object endTime, List<MockScriptParam> mockParams) {
        return getDebugResult(rs, "max", entityIds, customPropertyIds, startTime, endTime, mockParams);
  }

    /**
     * Argument-count rule for the raw statistics: a null list or any size other than 4 throws a
     * UserException, and a list of exactly 4 returns null. Four equals the non-rs parameter count
     * of max and its peers (entity ids, property ids, start, end).
     */
    public Object sysCheckParams (RecordSet rs, List<Object> params) {
        if (null == params) {
            throw new UserException("参数不能为空");
        }
        // The message reports the actual size, so a list of 3 produces an error that names 3.
        if (params.size() != 4) {
            throw new UserException("函数参数个数应为4, 当前参数个数为" + params.size());
        }
        return null;
    }

  /**
   * Same path as max with the operation "min"; whatever the store model returns is passed back
   * untouched as Object.
   */
  public Object min(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Object startTime, Object endTime) {
    return getAggregationData(rs, "min", entityIds, customPropertyIds, startTime, endTime);
  }

  public Object minDebug(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Object startTime, Object endTime, List<MockScriptParam> mockParams) {
    return getDebugResult(rs, "min", entityIds, customPropertyIds, startTime, endTime, mockParams);
  }

  /**
   * Forwards "avg"; the averaging itself happens inside the store model, not in this class.
   */
  public Object avg(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Object startTime, Object endTime) {
    return getAggregationData(rs, "avg", entityIds, customPropertyIds, startTime, endTime);
  }

  public Object avgDebug(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Object startTime, Object endTime, List<MockScriptParam> mockParams) {
        return getDebugResult(rs, "avg", entityIds, customPropertyIds, startTime, endTime, mockParams);
  }

  /**
   * Forwards "sum" with no type guard; contrast sumDebug, which rejects bounds that are not String
   * or Long.
   */
  public Object sum(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Object startTime, Object endTime) {
    return getAggregationData(rs, "sum", entityIds, customPropertyIds, startTime, endTime);
  }

  /**
   * Debug entry for sum: both bounds are type-checked before delegating. null fails both
   * instanceof tests, so a null bound throws here, whereas sum passes it on to
   * DateUtil.getTimestamp.
   */
  public Object sumDebug(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Object startTime, Object endTime, List<MockScriptParam> mockParams) {
      // Only exact String and Long pass: an Integer timestamp such as 1000 is rejected, while
      // 1000L is accepted.
      if (!(startTime instanceof String) && !(startTime instanceof Long ))  {
          throw new UserException("$Sum函数的开始时间仅支持 字符串或者时间戳");
      }
      if (!(endTime instanceof String) && !(endTime instanceof Long ))  {
          throw new UserException("$Sum函数的结束时间仅支持 字符串或者时间戳");
      }

      return getDebugResult(rs, "sum", entityIds, customPropertyIds, startTime, endTime, mockParams);
  }

  /**
   * Forwards "first" through the same conversion, id mapping and 31-day cap as max.
   */
  public Object first(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Object startTime, Object endTime) {
      return getAggregationData(rs, "first", entityIds, customPropertyIds, startTime, endTime);
  }

  /**
   * Same String-or-Long guard as sumDebug; startTime is checked first, so when both bounds are bad
   * only the start error is reported.
   */
  public Object firstDebug(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Object startTime, Object endTime, List<MockScriptParam> mockParams) {
      if (!(startTime instanceof String) && !(startTime instanceof Long ))  {
          throw new UserException("$First函数的开始时间仅支持 字符串或者时间戳");
      }
      if (!(endTime instanceof String) && !(endTime instanceof Long ))  {
          throw new UserException("$First函数的结束时间仅支持 字符串或者时间戳");
      }

      return getDebugResult(rs, "first", entityIds, customPropertyIds, startTime, endTime, mockParams);
  }

  /**
   * Forwards "last" to the default store model via getAggregationData.
   */
  public Object last(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Object startTime, Object endTime) {
        return getAggregationData(rs, "last", entityIds, customPropertyIds, startTime, endTime);
  }

  /**
   * Guarded like sumDebug before forwarding "last"; the check happens before any id mapping or
   * store lookup, so a bad bound costs no model calls.
   */
  public Object lastDebug(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Object startTime, Object endTime, List<MockScriptParam> mockParams) {
      if (!(startTime instanceof String) && !(startTime instanceof Long ))  {
          throw new UserException("$First函数的开始时间仅支持 字符串或者时间戳");
      }
      if (!(endTime instanceof String) && !(endTime instanceof Long ))  {
          throw new UserException("$First函数的结束时间仅支持 字符串或者时间戳");
      }

      return getDebugResult(rs, "last", entityIds, customPropertyIds, startTime, endTime, mockParams);
  }

  /**
   * Forwards "spread" via getAggregationData.
   */
  public Object spread(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Object startTime, Object endTime) {
      return getAggregationData(rs, "spread", entityIds, customPropertyIds, startTime, endTime);
  }

      /**
       * Type guard on both bounds, then the debug path with "spread".
       */
      public Object spreadDebug(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Object startTime, Object endTime, List<MockScriptParam> mockParams) {
          if (!(startTime instanceof String) && !(startTime instanceof Long ))  {
              throw new UserException("$First函数的开始时间仅支持 字符串或者时间戳");
          }
          if (!(endTime instanceof String) && !(endTime instanceof Long ))  {
              throw new UserException("$First函数的结束时间仅支持 字符串或者时间戳");
          }

          return getDebugResult(rs, "spread", entityIds, customPropertyIds, startTime, endTime, mockParams);
      }

  /**
   * Forwards "middle" via getAggregationData.
   */
  public Object middle(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Object startTime, Object endTime) {
      return getAggregationData(rs, "middle", entityIds, customPropertyIds, startTime, endTime);
  }

      /**
       * Type guard on both bounds, then the debug path with "middle".
       */
      public Object middleDebug(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Object startTime, Object endTime, List<MockScriptParam> mockParams) {
          if (!(startTime instanceof String) && !(startTime instanceof Long ))  {
              throw new UserException("$First函数的开始时间仅支持 字符串或者时间戳");
          }
          if (!(endTime instanceof String) && !(endTime instanceof Long ))  {
              throw new UserException("$First函数的结束时间仅支持 字符串或者时间戳");
          }

          return getDebugResult(rs, "middle", entityIds, customPropertyIds, startTime, endTime, mockParams);
      }

  /**
   * Forwards "count"; the count is produced by the store model, so its result type depends on that
   * model.
   */
  public Object count(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Object startTime, Object endTime) {
      return getAggregationData(rs, "count", entityIds, customPropertyIds, startTime, endTime);
  }

      /**
       * Type guard on both bounds, then the debug path with "count".
       */
      public Object countDebug(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Object startTime, Object endTime, List<MockScriptParam> mockParams) {
          if (!(startTime instanceof String) && !(startTime instanceof Long ))  {
              throw new UserException("$First函数的开始时间仅支持 字符串或者时间戳");
          }
          if (!(endTime instanceof String) && !(endTime instanceof Long ))  {
              throw new UserException("$First函数的结束时间仅支持 字符串或者时间戳");
          }

          return getDebugResult(rs, "count", entityIds, customPropertyIds, startTime, endTime, mockParams);
      }

  /**
   * Forwards "discount" via getAggregationData.
   */
  public Object discount(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Object startTime, Object endTime) {
      return getAggregationData(rs, "discount", entityIds, customPropertyIds, startTime, endTime);
  }

      /**
       * Type guard on both bounds, then the debug path with "discount".
       */
      public Object discountDebug(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Object startTime, Object endTime, List<MockScriptParam> mockParams) {
          if (!(startTime instanceof String) && !(startTime instanceof Long ))  {
              throw new UserException("$First函数的开始时间仅支持 字符串或者时间戳");
          }
          if (!(endTime instanceof String) && !(endTime instanceof Long ))  {
              throw new UserException("$First函数的结束时间仅支持 字符串或者时间戳");
          }

          return getDebugResult(rs, "discount", entityIds, customPropertyIds, startTime, endTime, mockParams);
      }

  /**
   * Forwards "state" via getAggregationData.
   */
  public Object state(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Object startTime, Object endTime) {
      return getAggregationData(rs, "state", entityIds, customPropertyIds, startTime, endTime);
  }

  /**
   * Type guard on both bounds, then the debug path with "state".
   */
  public Object stateDebug(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Object startTime, Object endTime, List<MockScriptParam> mockParams) {
      if (!(startTime instanceof String) && !(startTime instanceof Long ))  {
          throw new UserException("$First函数的开始时间仅支持 字符串或者时间戳");
      }
      if (!(endTime instanceof String) && !(endTime instanceof Long ))  {
          throw new UserException("$First函数的结束时间仅支持 字符串或者时间戳");
      }

      return getDebugResult(rs, "state", entityIds, customPropertyIds, startTime, endTime, mockParams);
  }

  /**
   * The exposed name is standard, but the operation sent to the store model is "stddev"; any
   * rename must keep this mapping on both sides.
   */
  public Object standard(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Object startTime, Object endTime) {
      return getAggregationData(rs, "stddev", entityIds, customPropertyIds, startTime, endTime);
  }

      /**
       * Sends "stddev" as well, matching standard rather than its own method name.
       */
      public Object standardDebug(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Object startTime, Object endTime, List<MockScriptParam> mockParams) {
          if (!(startTime instanceof String) && !(startTime instanceof Long ))  {
              throw new UserException("$First函数的开始时间仅支持 字符串或者时间戳");
          }
          if (!(endTime instanceof String) && !(endTime instanceof Long ))  {
              throw new UserException("$First函数的结束时间仅支持 字符串或者时间戳");
          }

          return getDebugResult(rs, "stddev", entityIds, customPropertyIds, startTime, endTime, mockParams);
      }

  /**
   * Forwards "variance" via getAggregationData.
   */
  public Object variance(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Object startTime, Object endTime) {
      return getAggregationData(rs, "variance", entityIds, customPropertyIds, startTime, endTime);
  }

      /**
       * Type guard on both bounds, then the debug path with "variance".
       */
      public Object varianceDebug(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Object startTime, Object endTime, List<MockScriptParam> mockParams) {
          if (!(startTime instanceof String) && !(startTime instanceof Long ))  {
              throw new UserException("$First函数的开始时间仅支持 字符串或者时间戳");
          }
          if (!(endTime instanceof String) && !(endTime instanceof Long ))  {
              throw new UserException("$First函数的结束时间仅支持 字符串或者时间戳");
          }

          return getDebugResult(rs, "variance", entityIds, customPropertyIds, startTime, endTime, mockParams);
      }

    /**
     * 函数级聚合接口
     * 作为基础函数, 禁止外部调用
     */
    private Object getAggregationData(RecordSet rs, String method, List<String> entityIds, List<String> customPropertyIds, Object startTimeObj, Object endTimeObj) {
        // The start bound is converted first; if DateUtil.getTimestamp yields null the method
        // returns null at once, without converting the end or touching any model.
        Long startTime = DateUtil.getTimestamp(startTimeObj);
        if (startTime == null) {
            return null;
        }
        // Same null rule for the end. A reversed range gives a negative difference, does not
        // exceed the cap below and reaches the store unchanged.
        Long endTime = DateUtil.getTimestamp(endTimeObj);
        if (endTime == null) {
            return null;
        }
        //查询实体的名称
        List<String> finalEntityIds = entityIds.stream().map(entityId -> SysFunctionUtils.getEntityIdByMark(rs, entityId)).collect(Collectors.toList());

        //支持最大查询时间为31天, 所以当时间范围大于31天时, 重新计算时间范围
        Long duration = 31 * 24 * 3600 * 1000L;
        // Worked example: duration is 31*24*3600 = 2,678,400 as an int, then times 1000L gives
        // 2,678,400,000 as a long (without the L suffix the product would overflow int). For start
        // 0 and end 3,456,000,000 (40 days) the gap exceeds the cap, so start becomes 777,600,000,
        // keeping the last 31 days and leaving end as is.
        if (endTime - startTime > duration) {
            startTime = endTime - duration;
        }
        // Two-step lookup: the method getDefault_store_model is called on the model
        // time_series_store, and its result is cast to String and used as a model name on the next
        // line.
        final String storeModel = (String) rs.getMeta().get("time_series_store").call("getDefault_store_model");
        // The chosen store model is called with the operation name as the method, followed by
        // mapped ids, property ids and the two Long timestamps in that order.
        return rs.getMeta().get(storeModel).call(method, finalEntityIds, customPropertyIds, startTime, endTime);
    }

    /**
     * 调试方法
     */
   private Object getDebugResult(RecordSet rs, String method, List<String> entityIds, List<String> customPropertyIds, Object startTime, Object endTime, List<MockScriptParam> mockParams) {
       if (mockParams != null && mockParams.size() > 0) {
       }

       //查询实体的名称
       List<String> finalEntityIds = entityIds.stream().map(entityId -> SysFunctionUtils.getEntityIdByMark(rs, entityId)).collect(Collectors.toList());

       // The ids mapped above go to getAggregationData, which maps each through getEntityIdByMark
       // again before converting bounds, capping the window and querying the store.
       return getAggregationData(rs, method, finalEntityIds, customPropertyIds, startTime, endTime);
    }

    @SDK.MethodService
    public Object agg_max(RecordSet rs, String aggName, List<String> entityIds, List<String> customPropertyIds, Object startTimeObj, Object endTimeObj) {
        return executeAgg(rs, "max", aggName, entityIds, customPropertyIds, startTimeObj, endTimeObj);
    }

    /**
     * Delegates to agg_max with the same five query arguments; mockParams is not forwarded, so
     * debug and normal calls reach the same data.
     */
    public Object agg_max_debug(RecordSet rs, String aggName, List<String> entityIds, List<String> customPropertyIds, Object startTimeObj, Object endTimeObj, List<MockScriptParam> mockParams) {
        return agg_max(rs, aggName, entityIds, customPropertyIds, startTimeObj, endTimeObj);
    }

    /**
     * Five-argument rule: null or a size other than 5 throws a UserException, otherwise null is
     * returned. Five equals aggName plus the four query arguments of agg_max.
     */
    public Object aggMaxCheckParams (RecordSet rs, List<Object> params) {
        if (null == params) {
            throw new UserException("参数不能为空");
        }
        if (params.size() != 5) {
            throw new UserException("函数参数个数应为5, 当前参数个数为" + params.size());
        }
        return null;
    }

    /**
     * Same executeAgg path with the function "min".
     */
    @SDK.MethodService
    public Object agg_min(RecordSet rs, String aggName, List<String> entityIds, List<String> customPropertyIds, Object startTimeObj, Object endTimeObj) {
        return executeAgg(rs, "min", aggName, entityIds, customPropertyIds, startTimeObj, endTimeObj);
    }

    public Object agg_min_debug(RecordSet rs, String aggName, List<String> entityIds, List<String> customPropertyIds, Object startTimeObj, Object endTimeObj, List<MockScriptParam> mockParams) {
       return agg_min(rs, aggName, entityIds, customPropertyIds, startTimeObj, endTimeObj);
    }

    /**
     * Same executeAgg path with the function "sum".
     */
    @SDK.MethodService
    public Object agg_sum(RecordSet rs, String aggName, List<String> entityIds, List<String> customPropertyIds, Object startTimeObj, Object endTimeObj) {
        return executeAgg(rs, "sum", aggName, entityIds, customPropertyIds, startTimeObj, endTimeObj);
    }

    public Object agg_sum_debug(RecordSet rs, String aggName, List<String> entityIds, List<String> customPropertyIds, Object startTimeObj, Object endTimeObj, List<MockScriptParam> mockParams) {
       return agg_sum(rs, aggName, entityIds, customPropertyIds, startTimeObj, endTimeObj);
    }

    /**
     * Identical five-argument rule to aggMaxCheckParams, with the same messages.
     */
    public Object aggSysCheckParams (RecordSet rs, List<Object> params) {
        if (null == params) {
            throw new UserException("参数不能为空");
        }
        if (params.size() != 5) {
            throw new UserException("函数参数个数应为5, 当前参数个数为" + params.size());
        }
        return null;
    }

    /**
     * Same executeAgg path with the function "avg".
     */
    @SDK.MethodService
    public Object agg_avg(RecordSet rs, String aggName, List<String> entityIds, List<String> customPropertyIds, Object startTimeObj, Object endTimeObj) {
        return executeAgg(rs, "avg", aggName, entityIds, customPropertyIds, startTimeObj, endTimeObj);
    }

    public Object agg_avg_debug(RecordSet rs, String aggName, List<String> entityIds, List<String> customPropertyIds, Object startTimeObj, Object endTimeObj, List<MockScriptParam> mockParams) {
        return agg_avg(rs, aggName, entityIds, customPropertyIds, startTimeObj, endTimeObj);
    }

    /**
     * Same executeAgg path with the function "first".
     */
    @SDK.MethodService
    public Object agg_first(RecordSet rs, String aggName, List<String> entityIds, List<String> customPropertyIds, Object startTimeObj, Object endTimeObj) {
        return executeAgg(rs, "first", aggName, entityIds, customPropertyIds, startTimeObj, endTimeObj);
    }

    public Object agg_first_debug(RecordSet rs, String aggName, List<String> entityIds, List<String> customPropertyIds, Object startTimeObj, Object endTimeObj, List<MockScriptParam> mockParams) {
        return agg_first(rs, aggName, entityIds, customPropertyIds, startTimeObj, endTimeObj);
    }

    /**
     * Same executeAgg path with the function "last".
     */
    @SDK.MethodService
    public Object agg_last(RecordSet rs, String aggName, List<String> entityIds, List<String> customPropertyIds, Object startTimeObj, Object endTimeObj) {
        return executeAgg(rs, "last", aggName, entityIds, customPropertyIds, startTimeObj, endTimeObj);
    }

    public Object agg_last_debug(RecordSet rs, String aggName, List<String> entityIds, List<String> customPropertyIds, Object startTimeObj, Object endTimeObj, List<MockScriptParam> mockParams) {
        return agg_last(rs, aggName, entityIds, customPropertyIds, startTimeObj, endTimeObj);
    }

    /**
     * Same executeAgg path with the function "spread".
     */
    @SDK.MethodService
    public Object agg_spread(RecordSet rs, String aggName, List<String> entityIds, List<String> customPropertyIds, Object startTimeObj, Object endTimeObj) {
        return executeAgg(rs, "spread", aggName, entityIds, customPropertyIds, startTimeObj, endTimeObj);
    }

    public Object agg_spread_debug(RecordSet rs, String aggName, List<String> entityIds, List<String> customPropertyIds, Object startTimeObj, Object endTimeObj, List<MockScriptParam> mockParams) {
        return agg_spread(rs, aggName, entityIds, customPropertyIds, startTimeObj, endTimeObj);
    }

    /**
     * Same executeAgg path with the function "middle".
     */
    @SDK.MethodService
    public Object agg_middle(RecordSet rs, String aggName, List<String> entityIds, List<String> customPropertyIds, Object startTimeObj, Object endTimeObj) {
        return executeAgg(rs, "middle", aggName, entityIds, customPropertyIds, startTimeObj, endTimeObj);
    }

    public Object agg_middle_debug(RecordSet rs, String aggName, List<String> entityIds, List<String> customPropertyIds, Object startTimeObj, Object endTimeObj, List<MockScriptParam> mockParams) {
        return agg_middle(rs, aggName, entityIds, customPropertyIds, startTimeObj, endTimeObj);
    }

    /**
     * Same executeAgg path with the function "count".
     */
    @SDK.MethodService
    public Object agg_count(RecordSet rs, String aggName, List<String> entityIds, List<String> customPropertyIds, Object startTimeObj, Object endTimeObj) {
        return executeAgg(rs, "count", aggName, entityIds, customPropertyIds, startTimeObj, endTimeObj);
    }

    public Object agg_count_debug(RecordSet rs, String aggName, List<String> entityIds, List<String> customPropertyIds, Object startTimeObj, Object endTimeObj, List<MockScriptParam> mockParams) {
        return agg_count(rs, aggName, entityIds, customPropertyIds, startTimeObj, endTimeObj);
    }

    /**
     * Same executeAgg path with the function "discount".
     */
    @SDK.MethodService
    public Object agg_discount(RecordSet rs, String aggName, List<String> entityIds, List<String> customPropertyIds, Object startTimeObj, Object endTimeObj) {
        return executeAgg(rs, "discount", aggName, entityIds, customPropertyIds, startTimeObj, endTimeObj);
    }

    public Object agg_discount_debug(RecordSet rs, String aggName, List<String> entityIds, List<String> customPropertyIds, Object startTimeObj, Object endTimeObj, List<MockScriptParam> mockParams) {
        return agg_discount(rs, aggName, entityIds, customPropertyIds, startTimeObj, endTimeObj);
    }

    /**
     * Same executeAgg path with the function "variance".
     */
    @SDK.MethodService
    public Object agg_variance(RecordSet rs, String aggName, List<String> entityIds, List<String> customPropertyIds, Object startTimeObj, Object endTimeObj) {
        return executeAgg(rs, "variance", aggName, entityIds, customPropertyIds, startTimeObj, endTimeObj);
    }

    public Object agg_variance_debug(RecordSet rs, String aggName, List<String> entityIds, List<String> customPropertyIds, Object startTimeObj, Object endTimeObj, List<MockScriptParam> mockParams) {
        return agg_variance(rs, aggName, entityIds, customPropertyIds, startTimeObj, endTimeObj);
    }

    /**
     * As with standard, the function sent to the aggregation data model is "stddev", not the
     * method's own name.
     */
    @SDK.MethodService
    public Object agg_standard(RecordSet rs, String aggName, List<String> entityIds, List<String> customPropertyIds, Object startTimeObj, Object endTimeObj) {
        return executeAgg(rs, "stddev", aggName, entityIds, customPropertyIds, startTimeObj, endTimeObj);
    }

    public Object agg_standard_debug(RecordSet rs, String aggName, List<String> entityIds, List<String> customPropertyIds, Object startTimeObj, Object endTimeObj, List<MockScriptParam> mockParams) {
        return agg_standard(rs, aggName, entityIds, customPropertyIds, startTimeObj, endTimeObj);
    }

    /**
     * Same executeAgg path with the function "state".
     */
    @SDK.MethodService
    public Object agg_state(RecordSet rs, String aggName, List<String> entityIds, List<String> customPropertyIds, Object startTimeObj, Object endTimeObj) {
        return executeAgg(rs, "state", aggName, entityIds, customPropertyIds, startTimeObj, endTimeObj);
    }

    public Object agg_state_debug(RecordSet rs, String aggName, List<String> entityIds, List<String> customPropertyIds, Object startTimeObj, Object endTimeObj, List<MockScriptParam> mockParams) {
        return agg_state(rs, aggName, entityIds, customPropertyIds, startTimeObj, endTimeObj);
    }

    /**
     * Bucketed variant: executeByTime sends the method name "maxByTime" plus interval to the
     * default store model. interval is passed through as given, with no null or range check in
     * this class.
     */
    @SDK.MethodService
    public Object maxByTime(RecordSet rs, List<String> entityIds, List<String> customPropertyIds,Integer interval, Object startTimeObj, Object endTimeObj) {
        return executeByTime(rs, "maxByTime", entityIds, customPropertyIds, interval,startTimeObj, endTimeObj);
    }

    /**
     * Delegates to maxByTime; mockParams is dropped, as in every ByTime debug twin.
     */
    public Object maxByTimeDebug(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Integer interval,Object startTimeObj, Object endTimeObj, List<MockScriptParam> mockParams) {
        return maxByTime(rs, entityIds, customPropertyIds, interval,startTimeObj, endTimeObj);
    }

    /**
     * Sends "minByTime" through executeByTime.
     */
    @SDK.MethodService
    public Object minByTime(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Integer interval,Object startTimeObj, Object endTimeObj) {
        return executeByTime(rs, "minByTime", entityIds, customPropertyIds,interval, startTimeObj, endTimeObj);
    }

    public Object minByTimeDebug(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Integer interval,Object startTimeObj, Object endTimeObj, List<MockScriptParam> mockParams) {
        return minByTime(rs, entityIds, customPropertyIds, interval,startTimeObj, endTimeObj);
    }

    /**
     * Sends "sumByTime" through executeByTime.
     */
    @SDK.MethodService
    public Object sumByTime(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Integer interval,Object startTimeObj, Object endTimeObj) {
        return executeByTime(rs, "sumByTime", entityIds, customPropertyIds, interval,startTimeObj, endTimeObj);
    }

    public Object sumByTimeDebug(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Integer interval,Object startTimeObj, Object endTimeObj, List<MockScriptParam> mockParams) {
        return sumByTime(rs, entityIds, customPropertyIds, interval,startTimeObj, endTimeObj);
    }

    /**
     * Sends "avgByTime" through executeByTime.
     */
    @SDK.MethodService
    public Object avgByTime(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Integer interval,Object startTimeObj, Object endTimeObj) {
        return executeByTime(rs, "avgByTime", entityIds, customPropertyIds,interval, startTimeObj, endTimeObj);
    }

    public Object avgByTimeDebug(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Integer interval,Object startTimeObj, Object endTimeObj, List<MockScriptParam> mockParams) {
        return avgByTime(rs, entityIds, customPropertyIds, interval,startTimeObj, endTimeObj);
    }

    /**
     * Sends "firstByTime" through executeByTime.
     */
    @SDK.MethodService
    public Object firstByTime(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Integer interval,Object startTimeObj, Object endTimeObj) {
        return executeByTime(rs, "firstByTime", entityIds, customPropertyIds, interval,startTimeObj, endTimeObj);
    }

    public Object firstByTimeDebug(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Integer interval, Object startTimeObj, Object endTimeObj, List<MockScriptParam> mockParams) {
        return firstByTime(rs, entityIds, customPropertyIds,interval, startTimeObj, endTimeObj);
    }

    /**
     * Sends "lastByTime" through executeByTime.
     */
    @SDK.MethodService
    public Object lastByTime(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Integer interval,Object startTimeObj, Object endTimeObj) {
        return executeByTime(rs, "lastByTime", entityIds, customPropertyIds,interval, startTimeObj, endTimeObj);
    }

    public Object lastByTimeDebug(RecordSet rs, List<String> entityIds, List<String> customPropertyIds,  Integer interval,Object startTimeObj, Object endTimeObj, List<MockScriptParam> mockParams) {
        return lastByTime(rs, entityIds, customPropertyIds,interval, startTimeObj, endTimeObj);
    }

    /**
     * Sends "spreadByTime" through executeByTime.
     */
    @SDK.MethodService
    public Object spreadByTime(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Integer interval,Object startTimeObj, Object endTimeObj) {
        return executeByTime(rs, "spreadByTime", entityIds, customPropertyIds,interval, startTimeObj, endTimeObj);
    }

    public Object spreadByTimeDebug(RecordSet rs, List<String> entityIds, List<String> customPropertyIds,   Integer interval,Object startTimeObj, Object endTimeObj, List<MockScriptParam> mockParams) {
        return spreadByTime(rs, entityIds, customPropertyIds,interval, startTimeObj, endTimeObj);
    }

    /**
     * Sends "middleByTime" through executeByTime.
     */
    @SDK.MethodService
    public Object middleByTime(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Integer interval,Object startTimeObj, Object endTimeObj) {
        return executeByTime(rs, "middleByTime", entityIds, customPropertyIds,interval, startTimeObj, endTimeObj);
    }

    public Object middleByTimeDebug(RecordSet rs, List<String> entityIds, List<String> customPropertyIds,  Integer interval,Object startTimeObj, Object endTimeObj, List<MockScriptParam> mockParams) {
        return middleByTime(rs, entityIds, customPropertyIds,interval, startTimeObj, endTimeObj);
    }

    /**
     * Sends "countByTime" through executeByTime.
     */
    @SDK.MethodService
    public Object countByTime(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Integer interval,Object startTimeObj, Object endTimeObj) {
        return executeByTime(rs, "countByTime", entityIds, customPropertyIds,interval, startTimeObj, endTimeObj);
    }

    public Object countByTimeDebug(RecordSet rs, List<String> entityIds, List<String> customPropertyIds,  Integer interval,Object startTimeObj, Object endTimeObj, List<MockScriptParam> mockParams) {
        return countByTime(rs, entityIds, customPropertyIds,interval, startTimeObj, endTimeObj);
    }

    /**
     * Sends "discountByTime" through executeByTime.
     */
    @SDK.MethodService
    public Object discountByTime(RecordSet rs, List<String> entityIds, List<String> customPropertyIds,  Integer interval,Object startTimeObj, Object endTimeObj) {
        return executeByTime(rs, "discountByTime", entityIds, customPropertyIds,interval, startTimeObj, endTimeObj);
    }

    public Object discountByTimeDebug(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Integer interval, Object startTimeObj, Object endTimeObj, List<MockScriptParam> mockParams) {
        return discountByTime(rs, entityIds, customPropertyIds,interval, startTimeObj, endTimeObj);
    }

    /**
     * Sends "varianceByTime" through executeByTime.
     */
    @SDK.MethodService
    public Object varianceByTime(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Integer interval,Object startTimeObj, Object endTimeObj) {
        return executeByTime(rs, "varianceByTime", entityIds, customPropertyIds,interval, startTimeObj, endTimeObj);
    }

    public Object varianceByTimeDebug(RecordSet rs, List<String> entityIds, List<String> customPropertyIds,  Integer interval,Object startTimeObj, Object endTimeObj, List<MockScriptParam> mockParams) {
        return varianceByTime(rs, entityIds, customPropertyIds,interval, startTimeObj, endTimeObj);
    }

    /**
     * The store method name here is "standardByTime", whereas standard and agg_standard send
     * "stddev", so the two families use different operation names for this statistic.
     */
    @SDK.MethodService
    public Object standardByTime(RecordSet rs, List<String> entityIds, List<String> customPropertyIds,  Integer interval,Object startTimeObj, Object endTimeObj) {
        return executeByTime(rs, "standardByTime", entityIds, customPropertyIds,interval, startTimeObj, endTimeObj);
    }

    public Object standardByTimeDebug(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Integer interval,Object startTimeObj, Object endTimeObj, List<MockScriptParam> mockParams) {
        return standardByTime(rs, entityIds, customPropertyIds,interval, startTimeObj, endTimeObj);
    }

    /**
     * Shared body of the agg_ methods. Unlike getAggregationData it does not cap the window at 31
     * days and does not map ids through getEntityIdByMark; ids reach the data model as given.
     * Unparsable bounds return null, while a missing model or dest_store returns an empty list.
     */
    private Object executeAgg(RecordSet rs, String function, String aggName, List<String> entityIds, List<String> customPropertyIds, Object startTimeObj, Object endTimeObj) {
        Long startTime = DateUtil.getTimestamp(startTimeObj);
        if (startTime == null) {
            return null;
        }
        Long endTime = DateUtil.getTimestamp(endTimeObj);
        if (endTime == null) {
            return null;
        }
        // Metadata of the aggregation model named by aggName; null means it was not found and
        // gives an empty ArrayList rather than null.
        ModelMeta modelMeta = AggModelUtil.getModelById(rs, aggName);
        if (modelMeta == null) {
            return new ArrayList<>();
        }
        // dest_store is read as a map through an unchecked cast; an attribute of another type
        // would throw ClassCastException here.
        Map<String, Object> dest_store = (Map<String, Object>) modelMeta.getAttr("dest_store");
        if (dest_store == null) {
            return new ArrayList<>();
        }
        // The model iiot_aggregation_rule converts the dest_store map into the name of the data
        // model that holds the aggregated rows; the result is cast to String.
        String dataModelName = (String) rs.getMeta().get("iiot_aggregation_rule").call("getDataModelName", dest_store);
        // Here aggName travels as the first argument ahead of the ids, property ids and the two
        // Long timestamps, unlike the raw path, which has no aggName.
        return rs.getMeta().get(dataModelName).call(function, aggName, entityIds, customPropertyIds, startTime, endTime);
    }

    /**
     * Shared body of the ByTime methods: same null returns, 31-day cap and id mapping as
     * getAggregationData, with the cap applied before the ids are mapped, so an unparsable bound
     * skips the mapping calls.
     */
    private Object executeByTime(RecordSet rs, String function, List<String> entityIds, List<String> customPropertyIds, Integer interval,Object startTimeObj, Object endTimeObj) {
        Long startTime = DateUtil.getTimestamp(startTimeObj);
        if (startTime == null) {
            return null;
        }
        Long endTime = DateUtil.getTimestamp(endTimeObj);
        if (endTime == null) {
            return null;
        }
        //支持最大查询时间为31天, 所以当时间范围大于31天时, 重新计算时间范围
        Long duration = 31 * 24 * 3600 * 1000L;
        // A 10-day range (864,000,000 ms) stays below the 2,678,400,000 ms cap and is left
        // untouched; only larger gaps move the start forward.
        if (endTime - startTime > duration) {
            startTime = endTime - duration;
        }
        //查询实体的名称
        List<String> finalEntityIds = entityIds.stream().map(entityId -> SysFunctionUtils.getEntityIdByMark(rs, entityId)).collect(Collectors.toList());

        final String storeModel = (String) rs.getMeta().get("time_series_store").call("getDefault_store_model");
        // interval sits between the property ids and the start time, so the store's ByTime methods
        // must accept arguments in this order.
        return rs.getMeta().get(storeModel).call(function, finalEntityIds, customPropertyIds,  interval, startTime, endTime);
    }

    /**
     * Same five-argument rule as aggSysCheckParams; five equals the non-rs parameter count of
     * maxByTime and its peers (ids, property ids, interval, start, end).
     */
    public Object aggTimeCheckParams (RecordSet rs, List<Object> params) {
        if (null == params) {
            throw new UserException("参数不能为空");
        }
        if (params.size() != 5) {
            throw new UserException("函数参数个数应为5, 当前参数个数为" + params.size());
        }

        return null;
    }

    /**
     * Collects the final function strings that the DateFunc implementation of getFinalFunc
     * supplies and adds one entry per system function name.
     */
    @SuppressWarnings("all")
    public Map<String, String> getFinalFunc(RecordSet rs) {
        // rs.callSuper with DateFunc.class runs getFinalFunc as DateFunc defines it; the unchecked
        // cast assumes the result is a Map of String to String.
        Map<String, String> result = (Map<String, String>) rs.callSuper(DateFunc.class, "getFinalFunc");

        // A null from DateFunc becomes a fresh HashMap so the loop below always has a map to write
        // into.
        if (null == result) {
            result = new HashMap<>();
        }

        // The system function names come from SysFunctionEnum, so adding a function there adds an
        // entry here without changes to this method.
        List<String> serviceNameList = SysFunctionEnum.getSysFunctionName();

        for (String serviceName : serviceNameList) {
            // getFinalFunctionStr is invoked through rs by name for each service, so it must exist
            // on this model or one it inherits from; a null string is still stored.
            String finalFuncStr = (String) rs.call("getFinalFunctionStr", serviceName);
            // For a service name abc the key is iiot.sys.abc; if DateFunc already produced that
            // key, this put overwrites its value.
            result.put(SYS_FUNC_PRE + "." + serviceName, finalFuncStr);
        }

        return result;
    }
}
