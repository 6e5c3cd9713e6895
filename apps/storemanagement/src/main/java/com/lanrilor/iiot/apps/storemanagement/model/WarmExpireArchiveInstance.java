/*
 * Defines the business model for warm-data expire-archive instances and controls how their status
 * changes. create always starts an instance as pending. search limits results to the default
 * time-series store unless the caller names a store type. retry checks and updates a FAILED
 * instance under a static lock, setting it to RETRYING and counting the manual retry. It then
 * re-reads the row and gives it to a WarmExpireArchiveRetryTask on a new thread. create and update
 * commit at once, so those status changes are visible outside the current call.
 */
package com.lanrilor.iiot.apps.storemanagement.model;

import com.lanrilor.iiot.apps.storemanagement.common.DataSourceType;
import com.lanrilor.iiot.apps.storemanagement.common.ExpireArchiveInstanceStatus;
import com.lanrilor.iiot.apps.storemanagement.common.RetryType;
import com.lanrilor.iiot.apps.storemanagement.common.StoreConstant;
import com.lanrilor.iiot.apps.storemanagement.tasks.WarmExpireArchiveRetryTask;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;
import com.lanrilor.snest.sdk.properties.DateProperty;
import com.lanrilor.snest.sdk.properties.DateTimeProperty;
import com.lanrilor.snest.sdk.properties.EnumProperty;
import com.lanrilor.snest.sdk.properties.IntegerProperty;
import com.lanrilor.snest.sdk.properties.LongProperty;
import com.lanrilor.snest.sdk.properties.TextProperty;

import java.time.LocalDateTime;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_warm_expire_archive_instance", type = SDK.Model.ModelType.Buss, isAutoLog = Bool.True, displayName = "温数据过期归档实例")
public class WarmExpireArchiveInstance extends Model {

    private static final Logger LOGGER = LoggerFactory.getLogger(WarmExpireArchiveInstance.class);

    /**
     * Shared by every retry call in this JVM. It makes the status check and the status update one
     * step, so two concurrent retries of the same failed instance cannot both pass the FAILED
     * check.
     */
    private static final Object RETRY_LOCK = new Object();

    /**
     * Indexed because search always adds an equality filter on this field.
     */
    static Property store_type = Property.Enum().displayName("存储类型").isDbIndex().isRequired().values(DataSourceType.toL2Map());

    static Property execute_date = Property.Date().dateFormat().displayName("归档日期").isDbIndex().isRequired();

    static Property archive_start_time = Property.DateTime().dateFormat("yyyy-MM-dd HH:mm:ss.SSS").length(3).displayName("归档起始时间").isRequired(Bool.False);

    static Property archive_end_time = Property.DateTime().dateFormat("yyyy-MM-dd HH:mm:ss.SSS").length(3).displayName("归档结束时间").isRequired(Bool.False);

    static Property execute_start_time = Property.DateTime().dateFormat("yyyy-MM-dd HH:mm:ss").displayName("执行起始时间").isRequired(Bool.False);

    static Property execute_end_time = Property.DateTime().dateFormat("yyyy-MM-dd HH:mm:ss").displayName("执行结束时间").isRequired(Bool.False);

    static Property status = Property.Enum().displayName("状态").isRequired().values(ExpireArchiveInstanceStatus.toMap()).defaultValue("0");

    static Property data_archive_cnt = Property.Long().displayName("归档数据量").isRequired().defaultValue(Integer.valueOf(0));

    /**
     * Both retry counters start at 0; retry adds one to manu_retry_cnt each time it is accepted.
     */
    static Property auto_retry_cnt = Property.Integer().displayName("自动重试次数").isRequired().defaultValue(Integer.valueOf(0));

    static Property manu_retry_cnt = Property.Integer().displayName("手动重试次数").isRequired().defaultValue(Integer.valueOf(0));

    static Property description = Property.Text().length(20000).displayName("备注").isRequired(Bool.False);

    /**
     * Same single-record rule as update: exactly one value map, and status is forced to pending
     * whatever the caller sent.
     */
    public RecordSet create(RecordSet rs, List<Map<String, Object>> valuesList) {
        if (valuesList.size() != 1) {
            throw new AppException("参数【valuesList】长度限制是: 1");
        }
        Map<String, Object> values = valuesList.get(0);
        values.put("status", ExpireArchiveInstanceStatus.PENDING.getV());

        RecordSet result = (RecordSet) rs.callSuper(WarmExpireArchiveInstance.class, "create", valuesList);
        rs.getMeta().flush();
        rs.getMeta().commit();
        return result;
    }

    /**
     * A null filter becomes an empty one, so the store_type condition below can still be added.
     */
    public List<Map<String, Object>> search(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        if (Objects.isNull(filter)) {
            filter = new Filter();
        }
        // Only when the caller gives no store_type does the time_series_store model's default
        // store model decide it. That name is mapped through DataSourceType.ofL2 to the enum value
        // stored in store_type.
        if (Objects.isNull(filter.getParameter("store_type"))) {
            String storeType = (String) rs.getMeta().get("time_series_store").call("getDefault_store_model");
            filter.and(Filter.equal("store_type", DataSourceType.ofL2(storeType).getV()));
        }
        return (List) rs.callSuper(WarmExpireArchiveInstance.class, "search", filter, properties, limit, offset, order);
    }

    /**
     * Rejects an empty value map or any selection other than one record, then commits the update
     * at once.
     */
    public RecordSet update(RecordSet rs, Map<String, Object> values) {
        if (!MapUtils.isEmpty(values) && rs.size() == 1) {
            RecordSet result = (RecordSet) rs.callSuper(WarmExpireArchiveInstance.class, "update", values);
            rs.getMeta().flush();
            rs.getMeta().commit();
            return result;
        }
        throw new AppException("请选择温数据过期归档实例");
    }

    /**
     * Manual retry entry point. It returns true once the background task has started, not when the
     * archive finishes.
     */
    @SDK.MethodService(name = "retry", description = "温数据过期归档实例-重试")
    public boolean retry(RecordSet rs) {
        // A null record set, or any selection other than one instance, is rejected before the lock
        // is taken.
        if (Objects.isNull(rs) || rs.size() != 1) {
            throw new AppException("请选择温数据过期归档实例");
        }
        LocalDateTime now = LocalDateTime.now();
        String wInstanceId = rs.getId();
        List<Map<String, Object>> wInstanceList;
        Map<String, Object> wInstance;
        synchronized (RETRY_LOCK) {
            // Re-reads the row inside the lock so the status check sees current stored data, not
            // what the caller's record set held.
            wInstanceList = rs.search(Filter.equal("id", wInstanceId), Collections.singletonList("*"), 1, 0, "");
            if (CollectionUtils.isEmpty(wInstanceList)) {
                throw new AppException("温数据过期归档实例【{}】不存在", wInstanceId);
            }
            wInstance = wInstanceList.get(0);
            ExpireArchiveInstanceStatus status = ExpireArchiveInstanceStatus.of(MapUtils.getIntValue(wInstance, "status"));
            // Only FAILED can be retried; a second click on an instance already RETRYING throws
            // here.
            if (!status.equals(ExpireArchiveInstanceStatus.FAILED)) {
                throw new AppException("温数据过期归档实例【{}】状态【{}】不支持该操作", wInstanceId, status.getL());
            }
            int manuRetryCnt = MapUtils.getIntValue(wInstance, "manu_retry_cnt");
            // The increment uses the count read under the lock, e.g. 2 becomes 3, so concurrent
            // retries cannot lose an increment.
            rs.browse(wInstanceId).update(new HashMap<String, Object>() {
                {
                    put("execute_start_time", now.format(StoreConstant.DATE_SECOND_DTF));
                    // Clears the end time left by the failed run, so the new run starts with an
                    // open window.
                    put("execute_end_time", null);
                    put("status", ExpireArchiveInstanceStatus.RETRYING.getV());
                    put("manu_retry_cnt", manuRetryCnt + 1);
                }
            });
        }

        // Reads the row again after the update, so the task gets the RETRYING status, the new
        // start time and the new retry count.
        wInstanceList = rs.search(Filter.equal("id", wInstanceId), Collections.singletonList("*"), 1, 0, "");
        wInstance = wInstanceList.get(0);
        // Runs on a plain new thread; retry does not wait for it or see its outcome.
        Thread thread = new Thread(new WarmExpireArchiveRetryTask(wInstance, RetryType.MANU_RETRY));
        thread.start();
        return true;
    }
}
