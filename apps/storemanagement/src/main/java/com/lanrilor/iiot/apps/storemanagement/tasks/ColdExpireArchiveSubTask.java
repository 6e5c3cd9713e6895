/*
 * Runs one unit of cold-data expire archiving for a single cold record and target path: it deletes
 * the data through a MinIO-backed executor, then writes the outcome to the cold record, the cold
 * instance and the warm record. Sub-tasks for the same instance can share one AtomicLong, so the
 * archived count written to the instance is their running total. A failure marks both the record
 * and the instance as failed and is rethrown. Only the sub-task built with hasNext false marks the
 * instance as succeeded.
 */
package com.lanrilor.iiot.apps.storemanagement.tasks;

import com.lanrilor.iiot.apps.storemanagement.common.ColdExpireArchiveRecordStatus;
import com.lanrilor.iiot.apps.storemanagement.common.ExpireArchiveInstanceStatus;
import com.lanrilor.iiot.apps.storemanagement.common.exception.StoreManagementException;
import com.lanrilor.iiot.apps.storemanagement.utils.CommonUtils;
import com.lanrilor.snest.engine.container.Meta;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.lanrilor.iiot.apps.storemanagement.common.StoreConstant.DATE_SECOND_DTF;

public class ColdExpireArchiveSubTask implements Runnable {

    private static final Logger LOGGER = LoggerFactory.getLogger(ColdExpireArchiveSubTask.class);

    private final Map<String, Object> cInstance;
    private final Map<String, Object> cRecord;
    private final Map<String, Object> datasource;
    /**
     * Rows archived by this sub-task alone, stored on its own record and added to the shared
     * counter.
     */
    private final long dataArchiveCnt;
    private final String targetArchivePath;
    /**
     * False means this is the final sub-task of the instance, the one that closes it as succeeded.
     */
    private final boolean hasNext;
    /**
     * Counter that may be shared by several sub-tasks of one instance, so additions must stay
     * atomic.
     */
    private final AtomicLong atomicDataArchiveCnt;

    public ColdExpireArchiveSubTask(Map<String, Object> cInstance, Map<String, Object> cRecord, Map<String, Object> datasource, long dataArchiveCnt, String targetArchivePath, boolean hasNext, AtomicLong atomicDataArchiveCnt) {
        this.cInstance = cInstance;
        this.cRecord = cRecord;
        this.datasource = datasource;
        this.dataArchiveCnt = dataArchiveCnt;
        this.targetArchivePath = targetArchivePath;
        this.hasNext = hasNext;
        this.atomicDataArchiveCnt = atomicDataArchiveCnt;
    }

    @Override
    public void run() {
        Meta meta = null;
        try {
            String cInstanceId = MapUtils.getString(cInstance, "id");
            String cRecordId = MapUtils.getString(cRecord, "id");
            String wRecordId = MapUtils.getString(cRecord, "warm_record_id");

            // A new executor is built for each run, bound to this instance, datasource and target
            // path.
            IColdExpireArchiveTaskExecutor executor = new MinioExpireArchiveTaskExecutor(cInstance, datasource, targetArchivePath);
            try {
                // Any exception thrown here skips every success update below and goes to the
                // failure branch.
                executor.dataDelete();
                // 3.3、更新冷数据过期归档记录的执行结果信息
                CommonUtils.doColdRecordUpdateWithRetry(meta, cInstanceId, cRecordId, new HashMap<String, Object>() {{
                    put("execute_end_time", LocalDateTime.now().format(DATE_SECOND_DTF));
                    put("status", ColdExpireArchiveRecordStatus.SUCCEED.getV());
                    put("data_archive_cnt", dataArchiveCnt);
                }});
                // The add comes before the read so the instance receives the combined total, e.g.
                // shared 100 plus this task's 40 writes 140.
                atomicDataArchiveCnt.addAndGet(dataArchiveCnt);
                // 3.4、更新冷数据过期归档实例的已归档数据量
                CommonUtils.doColdInstanceUpdateWithRetry(meta, cInstanceId, new HashMap<String, Object>() {{
                    put("data_archive_cnt", atomicDataArchiveCnt.get());
                }});
            } catch (Exception e) {
                // 3.7、异常流程，更新冷数据过期归档记录的执行结果信息
                CommonUtils.doColdRecordUpdateWithRetry(meta, cInstanceId, cRecordId, new HashMap<String, Object>() {{
                    put("execute_end_time", LocalDateTime.now().format(DATE_SECOND_DTF));
                    put("status", ColdExpireArchiveRecordStatus.FAILED.getV());
                }});
                // 3.8、更新冷数据过期归档实例的执行结果信息（失败原因...）
                String message= String.format("冷数据过期归档任务实例【%s】针对【%s】清理失败", cInstanceId, targetArchivePath);
                CommonUtils.doColdInstanceUpdateWithRetry(meta, cInstanceId, new HashMap<String, Object>() {{
                    put("execute_end_time", LocalDateTime.now().format(DATE_SECOND_DTF));
                    put("status", ExpireArchiveInstanceStatus.FAILED.getV());
                    // The description holds the summary message and the full stack trace.
                    put("description", String.format("%s, 详情:\n%s", message, ExceptionUtils.getStackTrace(e)));
                }});
                // 抛出异常信息
                throw new StoreManagementException(message, e);
            }
            LOGGER.info("冷数据过期归档实例【{}】针对表【{}】流程执行完毕【{}】....", cInstanceId, targetArchivePath, hasNext);
            // 3.9、标记温数据is_expire_archive字段
            CommonUtils.doWarmRecordUpdateWithRetry(meta, cInstanceId, wRecordId, new HashMap<String, Object>() {{
                put("is_expire_archive", true);
            }});

            // Earlier sub-tasks leave the instance status alone, so SUCCEED is written once and
            // its description is cleared.
            if (!hasNext) {
                LOGGER.info("冷数据过期归档任务【{}】执行完毕", cInstanceId);
                // 3.5、最后一个子任务完成后，标记冷数据过期归档实例执行成功
                CommonUtils.doColdInstanceUpdateWithRetry(meta, cInstanceId, new HashMap<String, Object>() {{
                    put("execute_end_time", LocalDateTime.now().format(DATE_SECOND_DTF));
                    put("status", ExpireArchiveInstanceStatus.SUCCEED.getV());
                    put("description", "");
                }});
            }
        } finally {
            // 在 finally 块中清理线程级别的 meta 实例
            CommonUtils.destroyMeta(meta);
        }
    }
}
