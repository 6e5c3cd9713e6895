/*
 * Creates, searches, updates and deletes rows of two models, iiot_cold_expire_archive_instance and
 * iiot_cold_expire_archive_record, and each method opens its own Meta and destroys it in finally.
 * Every method has the same shape: one attempt inside the try, then, on any exception, a loop that
 * rebuilds the Meta if the first createMeta threw. The loop repeats the whole operation until it
 * succeeds or fails four more times, and then the last exception is wrapped in
 * StoreManagementException. Successful creates, updates and deletes are logged at info level with
 * their arguments; searches log only their failures.
 */
package com.lanrilor.iiot.apps.storemanagement.utils;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.storemanagement.common.exception.StoreManagementException;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 异步操作冷数据过期归档实例和记录
 *
 */
public class AsyncColdExpireArchiveUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(AsyncColdExpireArchiveUtils.class);
    /**
     * 创建冷数据过期归档实例
     *
     * @param valuesList 字段值集合列表
     * @return RecordSet 创建成功的结果集
     */
    public static RecordSet doCreateColdArchiveInstance(List<Map<String, Object>> valuesList) {
        // meta starts as null so that the finally block can still pass it to destroyMeta when
        // createMeta throws before assigning it.
        Meta meta = null;
        try {
            meta = CommonUtils.createMeta();
            RecordSet cInstanceRs = CommonUtils.getRecordSetByModelName(meta, "iiot_cold_expire_archive_instance");
            // create sends the whole valuesList in one call and returns the new rows as a single
            // RecordSet, whose getId goes into the success log and which is returned to the
            // caller.
            RecordSet cInstanceResult = cInstanceRs.create(valuesList);
            LOGGER.info("冷数据过期归档实例【{}】创建成功，参数valuesList: {}", cInstanceResult.getId(), JSON.toJSONString(valuesList));
            return cInstanceResult;
        } catch (Exception e) {
            // Counts retries only; the first attempt above is not counted, so the loop allows four
            // retries after it.
            int retryCount = 1; // 重试次数
            while (true) {
                try {
                    // meta is still null only when createMeta threw in the first attempt; creating
                    // it here lets the retry reach the model, and the finally block then destroys
                    // this Meta.
                    if (meta == null) {
                        meta = CommonUtils.createMeta();
                    }
                    RecordSet cInstanceRs = CommonUtils.getRecordSetByModelName(meta, "iiot_cold_expire_archive_instance");
                    // Each retry calls create again with the same valuesList.
                    RecordSet cInstanceResult = cInstanceRs.create(valuesList);
                    LOGGER.info("冷数据过期归档实例【{}】创建成功，参数valuesList: {}", cInstanceResult.getId(), JSON.toJSONString(valuesList));
                    return cInstanceResult;
                } catch (Exception ex) {
                    LOGGER.warn("冷数据过期归档实例创建失败，第【{}】次重试，参数valuesList: {}", retryCount, JSON.toJSONString(valuesList));
                    // The test reads retryCount before the increment: values 1, 2 and 3 keep
                    // looping and 4 throws, so a lasting failure gives four warnings, numbered 1
                    // to 4, and then the exception carrying valuesList as JSON.
                    if (retryCount++ > 3) {
                        throw new StoreManagementException(String.format("冷数据过期归档实例创建失败，参数valuesList: %s", JSON.toJSONString(valuesList)), ex);
                    }
                }
            }
        } finally {
            // Runs once per call, after the return or the throw alike, so whichever Meta the try
            // or the retry loop created is released.
            CommonUtils.destroyMeta(meta);
        }
    }
    /**
     * 查询冷数据过期归档实例
     *
     * @param filter 过滤条件
     * @param properties 属性名集合
     * @param limit 每页显示数
     * @param offset 页码
     * @param order 排序顺序
     * @return List<Map<String,Object>> 结果集
     */
    public static List<Map<String, Object>> doSearchColdArchiveInstance(Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        Meta meta = null;
        try {
            meta = CommonUtils.createMeta();
            RecordSet cInstanceRs = CommonUtils.getRecordSetByModelName(meta, "iiot_cold_expire_archive_instance");
            // filter, properties, limit, offset and order go to search unchanged, and the list of
            // maps it returns is handed back as is.
            return cInstanceRs.search(filter, properties, limit, offset, order);
        } catch (Exception e) {
            int retryCount = 1; // 重试次数
            while (true) {
                try {
                    if (meta == null) {
                        meta = CommonUtils.createMeta();
                    }
                    // The search retry rebuilds the Meta the same way as the create retry and
                    // fetches the RecordSet again on each pass.
                    RecordSet cInstanceRs = CommonUtils.getRecordSetByModelName(meta, "iiot_cold_expire_archive_instance");
                    return cInstanceRs.search(filter, properties, limit, offset, order);
                } catch (Exception ex) {
                    // Unlike the write methods, this warning carries only the attempt number, not
                    // the query arguments.
                    LOGGER.warn("冷数据过期归档实例查询失败，第【{}】次重试", retryCount);
                    if (retryCount++ > 3) {
                        throw new StoreManagementException("冷数据过期归档实例查询失败", ex);
                    }
                }
            }
        } finally {
            CommonUtils.destroyMeta(meta);
        }
    }
    /**
     * 更新冷数据过期归档实例
     *
     * @param id 实例ID
     * @param values 字段值集合
     */
    public static void doUpdateColdArchiveInstance(String id, Map<String, Object> values) {
        Meta meta = null;
        try {
            meta = CommonUtils.createMeta();
            RecordSet cInstanceRs = CommonUtils.getRecordSetByModelName(meta, "iiot_cold_expire_archive_instance");
            // browse(id) picks the row with that id and update writes values onto it; there is no
            // result, so a caller learns of failure only from the StoreManagementException thrown
            // once the retries are spent.
            cInstanceRs.browse(id).update(values);
            LOGGER.info("冷数据过期归档实例【{}】更新成功，参数values: {}", id, JSON.toJSONString(values));
        } catch (Exception e) {
            int retryCount = 1; // 重试次数
            while (true) {
                try {
                    if (meta == null) {
                        meta = CommonUtils.createMeta();
                    }
                    // The RecordSet is fetched again on every pass instead of reusing the one from
                    // the failed attempt.
                    RecordSet cInstanceRs = CommonUtils.getRecordSetByModelName(meta, "iiot_cold_expire_archive_instance");
                    cInstanceRs.browse(id).update(values);
                    LOGGER.info("冷数据过期归档实例【{}】更新成功，参数values: {}", id, JSON.toJSONString(values));
                    // The method is void, so this return is what leaves the while(true) loop after
                    // a successful update; without it the update would repeat forever.
                    return;
                } catch (Exception ex) {
                    // Each warning logs id, the current retry number and values as JSON, so the
                    // four warnings of a lasting failure can be matched to one update.
                    LOGGER.warn("冷数据过期归档实例【{}】更新失败，第【{}】次重试，参数values: {}", id, retryCount, JSON.toJSONString(values));
                    if (retryCount++ > 3) {
                        throw new StoreManagementException(String.format("冷数据过期归档实例【%s】更新失败，参数values: %s", id, JSON.toJSONString(values)), ex);
                    }
                }
            }
        } finally {
            CommonUtils.destroyMeta(meta);
        }
    }
    /**
     * 删除冷数据过期归档实例
     *
     * @param filter 过滤条件
     * @param cascade 是否级联删除
     */
    public static void doDeleteColdArchiveInstance(Filter filter, Boolean cascade) {
        Meta meta = null;
        try {
            meta = CommonUtils.createMeta();
            RecordSet cInstanceRs = CommonUtils.getRecordSetByModelName(meta, "iiot_cold_expire_archive_instance");
            // Removes the rows the filter matches and passes cascade through as given; the success
            // log prints the filter through its toString and leaves cascade out.
            cInstanceRs.deleteByFilter(filter, cascade);
            LOGGER.info("冷数据过期归档实例删除成功，参数filter: {}", filter);
        } catch (Exception e) {
            int retryCount = 1; // 重试次数
            while (true) {
                try {
                    // Rebuilds the Meta only if the first createMeta failed; otherwise every pass
                    // shares the Meta from the first attempt.
                    if (meta == null) {
                        meta = CommonUtils.createMeta();
                    }
                    RecordSet cInstanceRs = CommonUtils.getRecordSetByModelName(meta, "iiot_cold_expire_archive_instance");
                    cInstanceRs.deleteByFilter(filter, cascade);
                    LOGGER.info("冷数据过期归档实例删除成功，参数filter: {}", filter);
                    // Ends the loop after a successful delete; without it the delete would run
                    // again on each pass.
                    return;
                } catch (Exception ex) {
                    LOGGER.warn("冷数据过期归档实例删除失败，第【{}】次重试，参数filter: {}", retryCount, filter);
                    if (retryCount++ > 3) {
                        throw new StoreManagementException(String.format("冷数据过期归档实例删除失败，参数filter: %s", filter), ex);
                    }
                }
            }
        } finally {
            CommonUtils.destroyMeta(meta);
        }
    }

    /**
     * 创建冷数据过期归档记录
     *
     * @param valuesList 字段值集合列表
     * @return RecordSet 创建成功的结果集
     */
    public static RecordSet doCreateColdArchiveRecord(List<Map<String, Object>> valuesList) {
        Meta meta = null;
        try {
            meta = CommonUtils.createMeta();
            RecordSet cRecordRs = CommonUtils.getRecordSetByModelName(meta, "iiot_cold_expire_archive_record");
            RecordSet cRecordResult = cRecordRs.create(valuesList);
            // instance_id is read from the created rows only so that the success log can name the
            // instance that owns the new record.
            String cInstanceId = cRecordResult.getStr("instance_id");
            LOGGER.info("冷数据过期归档实例【{}】创建记录【{}】成功，参数valuesList: {}", cInstanceId, cRecordResult.getId(), JSON.toJSONString(valuesList));
            return cRecordResult;
        } catch (Exception e) {
            int retryCount = 1; // 重试次数
            while (true) {
                try {
                    if (meta == null) {
                        meta = CommonUtils.createMeta();
                    }
                    RecordSet cRecordRs = CommonUtils.getRecordSetByModelName(meta, "iiot_cold_expire_archive_record");
                    RecordSet cRecordResult = cRecordRs.create(valuesList);
                    String cInstanceId = cRecordResult.getStr("instance_id");
                    LOGGER.info("冷数据过期归档实例【{}】创建记录【{}】成功，参数valuesList: {}", cInstanceId, cRecordResult.getId(), JSON.toJSONString(valuesList));
                    return cRecordResult;
                } catch (Exception ex) {
                    LOGGER.warn("冷数据过期归档记录创建失败，第【{}】次重试，参数valuesList: {}", retryCount, JSON.toJSONString(valuesList));
                    // Gives up after the fourth retry, as the other methods do, with valuesList as
                    // JSON in the message.
                    if (retryCount++ > 3) {
                        throw new StoreManagementException(String.format("冷数据过期归档记录创建失败，参数valuesList: %s", JSON.toJSONString(valuesList)), ex);
                    }
                }
            }
        } finally {
            CommonUtils.destroyMeta(meta);
        }
    }

    /**
     * 查询冷数据过期归档记录
     *
     * @param filter 过滤条件
     * @param properties 属性名集合
     * @param limit 每页显示数
     * @param offset 页码
     * @param order 排序顺序
     * @return List<Map<String,Object>> 结果集
     */
    public static List<Map<String, Object>> doSearchColdArchiveRecord(Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        Meta meta = null;
        try {
            meta = CommonUtils.createMeta();
            RecordSet cRecordRs = CommonUtils.getRecordSetByModelName(meta, "iiot_cold_expire_archive_record");
            // Searches the record model with the arguments exactly as given and returns the list
            // from search.
            return cRecordRs.search(filter, properties, limit, offset, order);
        } catch (Exception e) {
            int retryCount = 1; // 重试次数
            while (true) {
                try {
                    if (meta == null) {
                        meta = CommonUtils.createMeta();
                    }
                    RecordSet cRecordRs = CommonUtils.getRecordSetByModelName(meta, "iiot_cold_expire_archive_record");
                    return cRecordRs.search(filter, properties, limit, offset, order);
                } catch (Exception ex) {
                    LOGGER.warn("冷数据过期归档记录查询失败，第【{}】次重试", retryCount);
                    if (retryCount++ > 3) {
                        throw new StoreManagementException("冷数据过期归档记录查询失败", ex);
                    }
                }
            }
        } finally {
            CommonUtils.destroyMeta(meta);
        }
    }
    /**
     * 更新冷数据过期归档记录
     *
     * @param cInstanceId
     *          实例ID
     * @param cRecordId
     *          记录ID
     * @param values
     *          字段值集合
     */
    public static void doUpdateColdArchiveRecord(String cInstanceId, String cRecordId, Map<String, Object> values) {
        Meta meta = null;
        try {
            meta = CommonUtils.createMeta();
            RecordSet cRecordRs = CommonUtils.getRecordSetByModelName(meta, "iiot_cold_expire_archive_record");
            // Only cRecordId selects the row to update; cInstanceId takes no part in the update
            // and appears only in the log lines and the exception message.
            cRecordRs.browse(cRecordId).update(values);
            LOGGER.info("冷数据过期归档实例【{}】更新记录【{}】成功，参数values: {}", cInstanceId, cRecordId, JSON.toJSONString(values));
        } catch (Exception e) {
            int retryCount = 1; // 重试次数
            while (true) {
                try {
                    if (meta == null) {
                        meta = CommonUtils.createMeta();
                    }
                    RecordSet cRecordRs = CommonUtils.getRecordSetByModelName(meta, "iiot_cold_expire_archive_record");
                    cRecordRs.browse(cRecordId).update(values);
                    LOGGER.info("冷数据过期归档实例【{}】更新记录【{}】成功，参数values: {}", cInstanceId, cRecordId, JSON.toJSONString(values));
                    // Leaves the loop once the update succeeds.
                    return;
                } catch (Exception ex) {
                    LOGGER.warn("冷数据过期归档实例【{}】更新记录【{}】失败，第【{}】次重试，参数values: {}", cInstanceId, cRecordId, retryCount, JSON.toJSONString(values));
                    if (retryCount++ > 3) {
                        throw new StoreManagementException(String.format("冷数据过期归档实例【%s】更新记录【%s】失败，参数values: %s", cInstanceId, cRecordId, JSON.toJSONString(values)), ex);
                    }
                }
            }
        } finally {
            CommonUtils.destroyMeta(meta);
        }
    }
    /**
     * 删除冷数据过期归档记录
     *
     * @param filter 过滤条件
     * @param cascade 是否级联删除
     */
    public static void doDeleteColdArchiveRecord(Filter filter, Boolean cascade) {
        Meta meta = null;
        try {
            meta = CommonUtils.createMeta();
            RecordSet cRecordRs = CommonUtils.getRecordSetByModelName(meta, "iiot_cold_expire_archive_record");
            // deleteByFilter removes every row the filter matches, with cascade passed through;
            // unlike the instance delete, the logs here also print cascade.
            cRecordRs.deleteByFilter(filter, cascade);
            LOGGER.info("冷数据过期归档记录删除成功，参数filter: {}, cascade: {}", filter, cascade);
        } catch (Exception e) {
            int retryCount = 1; // 重试次数
            while (true) {
                try {
                    if (meta == null) {
                        meta = CommonUtils.createMeta();
                    }
                    RecordSet cRecordRs = CommonUtils.getRecordSetByModelName(meta, "iiot_cold_expire_archive_record");
                    cRecordRs.deleteByFilter(filter, cascade);
                    LOGGER.info("冷数据过期归档记录删除成功，参数filter: {}, cascade: {}", filter, cascade);
                    return;
                } catch (Exception ex) {
                    // Warnings print retryCount before it is incremented, so they read 1 to 4.
                    LOGGER.warn("冷数据过期归档记录删除失败，第【{}】次重试，参数filter: {}, cascade: {}", retryCount, filter, cascade);
                    if (retryCount++ > 3) {
                        throw new StoreManagementException(String.format("冷数据过期归档记录删除失败，参数filter: %s, cascade: %s", filter, cascade), ex);
                    }
                }
            }
        } finally {
            // Releases the Meta after the delete, whether it succeeded on the first attempt or on
            // a retry, or ended in the exception.
            CommonUtils.destroyMeta(meta);
        }
    }
}
