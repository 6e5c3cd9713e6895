/*
 * Persisted model for cold-tier expire-archive runs, tracking store type, archive date, archive
 * window, execution times, status, archived count and retry counters. create forces PENDING,
 * search defaults store_type to the configured default store, and update needs exactly one record;
 * both writes flush and commit at once. retry moves a FAILED record to RETRYING under a class-wide
 * lock, then starts ColdExpireArchiveRetryTask on a new thread. doSubTask unpacks an argument map
 * and runs one ColdExpireArchiveSubTask on the caller's thread.
 */
package com.lanrilor.iiot.apps.storemanagement.model;

import com.lanrilor.iiot.apps.storemanagement.common.DataSourceType;
import com.lanrilor.iiot.apps.storemanagement.common.ExpireArchiveInstanceStatus;
import com.lanrilor.iiot.apps.storemanagement.common.RetryType;
import com.lanrilor.iiot.apps.storemanagement.common.StoreConstant;
import com.lanrilor.iiot.apps.storemanagement.tasks.ColdExpireArchiveRetryTask;
import com.lanrilor.iiot.apps.storemanagement.tasks.ColdExpireArchiveSubTask;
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
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = StoreConstant.IIOT_COLD_EXPIRE_ARCHIVE_INSTANCE, type = SDK.Model.ModelType.Buss, isAutoLog = Bool.True, displayName = "冷数据过期归档实例")
public class ColdExpireArchiveInstance extends Model {
    private static final Logger LOGGER = LoggerFactory.getLogger(ColdExpireArchiveInstance.class);

    /**
     * A static monitor shared by all instances in this JVM. It serializes retry's read, check and
     * update across threads.
     */
    private static final Object RETRY_LOCK = new Object();
    /**
     * Choices come from DataSourceType.toL2Map, so stored values are codes such as "1000" or
     * "1001"; 9999 is not among them.
     */
    static Property store_type = Property.Enum()
            .displayName("存储类型")
            .isDbIndex()
            .isRequired()
            .values(DataSourceType.toL2Map());
    static Property execute_date = Property.Date()
            .dateFormat()
            .displayName("归档日期")
            .isDbIndex()
            .isRequired();
    /**
     * The archive window bounds keep milliseconds, while the execute times below keep only
     * seconds.
     */
    static Property archive_start_time = Property.DateTime()
            .dateFormat("yyyy-MM-dd HH:mm:ss.SSS")
            .length(3)
            .displayName("归档起始时间")
            .isRequired(Bool.False);
    static Property archive_end_time = Property.DateTime()
            .dateFormat("yyyy-MM-dd HH:mm:ss.SSS")
            .length(3)
            .displayName("归档结束时间")
            .isRequired(Bool.False);
    static Property execute_start_time = Property.DateTime()
            .dateFormat("yyyy-MM-dd HH:mm:ss")
            .displayName("执行起始时间")
            .isRequired(Bool.False);
    static Property execute_end_time = Property.DateTime()
            .dateFormat("yyyy-MM-dd HH:mm:ss")
            .displayName("执行结束时间")
            .isRequired(Bool.False);
    /**
     * The "0" default is overwritten by create, which always sets PENDING's value.
     */
    static Property status = Property.Enum()
            .displayName("状态")
            .isRequired()
            .values(ExpireArchiveInstanceStatus.toMap())
            .defaultValue("0");
    static Property data_archive_cnt = Property.Long()
            .displayName("归档数据量")
            .isRequired()
            .defaultValue(0);
    /**
     * Automatic and manual retries are counted separately; retry increments only manu_retry_cnt.
     */
    static Property auto_retry_cnt = Property.Integer()
            .displayName("自动重试次数")
            .isRequired()
            .defaultValue(0);
    static Property manu_retry_cnt = Property.Integer()
            .displayName("手动重试次数")
            .isRequired()
            .defaultValue(0);
    static Property description = Property.Text()
            .length(20000)
            .displayName("备注")
            .isRequired(Bool.False);

    /**
     * Only a single-record create is accepted. The caller's map is changed in place, so any status
     * it supplied is replaced by PENDING before the super create runs.
     */
    @Override
    public RecordSet create(RecordSet rs, List<Map<String, Object>> valuesList) {
        if (valuesList.size() != 1) {
            throw new AppException("参数【valuesList】长度限制是: " + 1);
        }
        Map<String, Object> values = valuesList.get(0);
        values.put("status", ExpireArchiveInstanceStatus.PENDING.getV());

        // Flush then commit right after the super call, so the new record is persisted before
        // returning.
        RecordSet result = (RecordSet) rs.callSuper(ColdExpireArchiveInstance.class,"create", valuesList);
        rs.getMeta().flush();
        rs.getMeta().commit();
        return result;
    }

    @Override
    public List<Map<String, Object>> search(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        // An absent filter is replaced with an empty one so the store_type condition below can be
        // added to it.
        if (Objects.isNull(filter)) {
            filter = new Filter();
        }

        // Without a store_type condition, the default store label (e.g. "iiot_tdengine") is read
        // from the time_series_store model and turned into its code (1000). An unrecognized label
        // becomes 9999, NULL's code.
        if (Objects.isNull(filter.getParameter("store_type"))) {
            String storeType = (String) rs.getMeta().get("time_series_store").call("getDefault_store_model");
            filter.and(Filter.equal("store_type", DataSourceType.ofL2(storeType).getV()));
        }

        return (List<Map<String, Object>>) rs.callSuper(ColdExpireArchiveInstance.class,"search", filter, properties, limit, offset, order);
    }

    @Override
    public RecordSet update(RecordSet rs, Map<String, Object> values) {
        // Rejects an empty values map and any record set that does not hold exactly one record.
        if (MapUtils.isEmpty(values) || rs.size() != 1) {
            throw new AppException("请选择冷数据过期归档实例");
        }
        RecordSet result = (RecordSet) rs.callSuper(ColdExpireArchiveInstance.class,"update", values);
        rs.getMeta().flush();
        rs.getMeta().commit();
        return result;
    }

    @SDK.MethodService(name = "retry", description = "冷数据过期归档实例-重试")
    public boolean retry(RecordSet rs) {
        if (Objects.isNull(rs) || rs.size() != 1) {
            throw new AppException("请选择冷数据过期归档实例");
        }

        // Captured before the lock, so execute_start_time records when retry was called, not when
        // the lock was acquired.
        LocalDateTime now = LocalDateTime.now();
        String cInstanceId = rs.getId();
        List<Map<String, Object>> cInstanceList;
        Map<String, Object> cInstance;
        // The lock covers the search, the status check and the update, so two threads retrying the
        // same record cannot both see FAILED and both start a task.
        synchronized (RETRY_LOCK) {
            // Fetches all properties, with limit 1, offset 0 and no ordering.
            cInstanceList = rs.search(Filter.equal("id", cInstanceId), Collections.singletonList("*"),1 ,0, "");
            if (CollectionUtils.isEmpty(cInstanceList)) {
                throw new AppException("冷数据过期归档实例【{}】不存在", cInstanceId);
            }

            cInstance = cInstanceList.get(0);
            // getIntValue yields 0 if status is absent. Only FAILED gets past the check.
            ExpireArchiveInstanceStatus status = ExpireArchiveInstanceStatus.of(MapUtils.getIntValue(cInstance, "status"));
            if (!status.equals(ExpireArchiveInstanceStatus.FAILED)) {
                throw new AppException("冷数据过期归档实例【{}】状态【{}】不支持该操作", cInstanceId, status.getL());
            }

            int manuRetryCnt = MapUtils.getIntValue(cInstance, "manu_retry_cnt");
            // Clears execute_end_time and marks the record RETRYING; e.g. manu_retry_cnt 2 becomes
            // 3.
            rs.browse(cInstanceId).update(new HashMap<String, Object>() {{
                put("execute_start_time", now.format(StoreConstant.DATE_SECOND_DTF));
                put("execute_end_time", null);
                put("status", ExpireArchiveInstanceStatus.RETRYING.getV());
                put("manu_retry_cnt", manuRetryCnt +1);
            }});
        }

        // Re-read after the update so the task gets the new state (RETRYING, the new start time,
        // the bumped count) rather than the copy read before it.
        cInstanceList = rs.search(Filter.equal("id", cInstanceId), Collections.singletonList("*"),1 ,0, "");
        cInstance = cInstanceList.get(0);
        // The task runs on a plain new thread; retry returns true once the thread starts, not when
        // archiving finishes.
        Thread thread = new Thread(new ColdExpireArchiveRetryTask(cInstance, RetryType.MANU_RETRY));
        thread.start();
        return true;
    }

    @SDK.MethodService(name = "doSubTask", description = "执行子任务")
    public void doSubTask(RecordSet rs, Map<String, Object> args, AtomicLong atomicDataArchiveCnt){
        Map<String, Object> cInstance = MapUtils.getMap(args, "instance");
        Map<String, Object> cRecord = MapUtils.getMap(args, "record");
        Map<String, Object> datasource = MapUtils.getMap(args, "datasource");
        long dataArchiveCnt = MapUtils.getLongValue(args, "data_archive_cnt", 0L);
        String targetArchivePath = MapUtils.getString(args, "target_archive_path");
        // has_next must be present: getBoolean returns null for a missing key, and unboxing that
        // into the boolean throws NullPointerException.
        boolean hasNext = MapUtils.getBoolean(args, "has_next");
        // run() is called directly, so the sub-task completes on the caller's thread before
        // doSubTask returns.
        new ColdExpireArchiveSubTask(cInstance, cRecord, datasource, dataArchiveCnt, targetArchivePath, hasNext, atomicDataArchiveCnt).run();
    }
}
