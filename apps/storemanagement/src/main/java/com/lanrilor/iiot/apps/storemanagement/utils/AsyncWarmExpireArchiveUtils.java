/*
 * Creates, searches, updates and deletes rows of the warm-expire archive instance model and the
 * archive record model through the record engine. Each public static method makes its own Meta
 * with CommonUtils, asks for the RecordSet of one model name and runs a single engine call, then
 * destroys that Meta in its finally block. No state is shared between calls apart from the static
 * logger, so callers may use these methods in any order. When every attempt fails, the caller gets
 * a StoreManagementException whose message carries the operation's parameters.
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
 * Synchronous create, search, update and delete helpers for warm-expire archive instances and
 * records. Every method makes one attempt and then up to 3 retries, all on a single Meta.
 */
public class AsyncWarmExpireArchiveUtils {
    /**
     * One logger serves the whole class: each success goes to info with its parameters serialized
     * by fastjson, and each failed retry goes to warn with its attempt number.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(AsyncWarmExpireArchiveUtils.class);


    /* 以下方法定义为同步实现的方式 */

    /**
     * 创建实例
     */
    public static RecordSet doCreateWarmArchiveInstance(final List<Map<String, Object>> valuesList) {
        // Declared outside the try so that the catch and finally blocks can reach it.
        Meta meta = null;
        // If createMeta itself throws here, meta stays null and the retry loop creates a new one;
        // if a later step throws, the Meta already made is kept and reused.
        try {
            meta = CommonUtils.createMeta();
            RecordSet wInstanceRs = CommonUtils.getRecordSetByModelName(meta, "iiot_warm_expire_archive_instance");
            // valuesList may hold several rows. The log below reports only getId() of the returned
            // set.
            RecordSet wInstanceResult = wInstanceRs.create(valuesList);
            // The retry branch logs the same success text, so this line alone does not show
            // whether retries were needed; only any warn lines before it do.
            LOGGER.info("温数据过期归档实例【{}】创建成功，参数valuesList: {}", wInstanceResult.getId(), JSON.toJSONString(valuesList));
            return wInstanceResult;
        } catch (final Exception e) {
            // A retry repeats the whole create call. If the first create had already been written
            // before a later step threw, for example logging, the retry creates the rows again.
            int retryCount = 1;
            // The loop has no exit other than the return on success or the throw once the counter
            // passes 3, and attempts follow each other with no pause between them.
            while (true) {
                try {
                    // meta is null here only when createMeta failed in the first attempt or in an
                    // earlier retry; otherwise the Meta from before is used again.
                    if (meta == null) {
                        meta = CommonUtils.createMeta();
                    }
                    RecordSet wInstanceRs = CommonUtils.getRecordSetByModelName(meta, "iiot_warm_expire_archive_instance");
                    RecordSet wInstanceResult = wInstanceRs.create(valuesList);
                    LOGGER.info("温数据过期归档实例【{}】创建成功，参数valuesList: {}", wInstanceResult.getId(), JSON.toJSONString(valuesList));
                    return wInstanceResult;
                } catch (final Exception ex) {
                    // The first failure, e, is never logged; this warn fires only when a retry
                    // fails. Trace: retry 1 fails and logs 1, then the counter becomes 2; retry 2
                    // logs 2; retry 3 logs 3, the counter becomes 4 and the method throws.
                    LOGGER.warn("温数据过期归档实例创建失败，第【{}】次重试，参数valuesList: {}", retryCount, JSON.toJSONString(valuesList));
                    retryCount++;
                    // retryCount reaches 4 after the 3rd failed retry. The exception keeps only
                    // the last cause, ex; the first failure, e, is dropped.
                    if(retryCount > 3){
                        // The message embeds the whole serialized valuesList, so its length grows
                        // with the number and size of the rows passed in.
                        throw new StoreManagementException(String.format("温数据过期归档实例创建失败，参数valuesList: %s", JSON.toJSONString(valuesList)), ex);
                    }
                }
            }
        } finally {
            // The Meta is destroyed once for all attempts, whether the method returns or throws.
            CommonUtils.destroyMeta(meta);
        }
    }

    /**
     * Searches archive instances with up to 3 retries. limit, offset and order are passed through
     * unchanged to RecordSet.search.
     */
    public static List<Map<String, Object>> doSearchWarmArchiveInstance(final Filter filter,
                                                                        final List<String> properties,
                                                                        final Integer limit,
                                                                        final Integer offset,
                                                                        final String order) {
        Meta meta = null;
        try {
            meta = CommonUtils.createMeta();
            RecordSet wInstanceRs = CommonUtils.getRecordSetByModelName(meta, "iiot_warm_expire_archive_instance");
            // Only an exception starts the retry path; an empty list from search is returned as it
            // is and causes no retry.
            return wInstanceRs.search(filter, properties, limit, offset, order);
        } catch (final Exception e) {
            // Each retry gets a fresh RecordSet from the same Meta instead of reusing the one from
            // the failed attempt.
            int retryCount = 1;
            while (true) {
                try {
                    if (meta == null) {
                        meta = CommonUtils.createMeta();
                    }
                    RecordSet wInstanceRs = CommonUtils.getRecordSetByModelName(meta, "iiot_warm_expire_archive_instance");
                    // The retry returns the engine's list directly, just as the first attempt
                    // does, so callers cannot tell from the result whether retries took place.
                    return wInstanceRs.search(filter, properties, limit, offset, order);
                } catch (final Exception ex) {
                    LOGGER.warn("温数据过期归档实例查询失败，第【{}】次重试", retryCount);
                    retryCount++;
                    if(retryCount > 3){
                        throw new StoreManagementException("温数据过期归档实例查询失败", ex);
                    }
                }
            }
        } finally {
            // meta can still be null here when every createMeta call failed, and it is handed to
            // destroyMeta as it is.
            CommonUtils.destroyMeta(meta);
        }
    }

    /**
     * 更新实例
     */
    public static void doUpdateWarmArchiveInstance(final String id,
                                                   final Map<String, Object> values) {
        Meta meta = null;
        try {
            // No check that id exists is made in this class; how browse and update treat an
            // unknown id is up to the engine.
            meta = CommonUtils.createMeta();
            RecordSet wInstanceRs = CommonUtils.getRecordSetByModelName(meta, "iiot_warm_expire_archive_instance");
            // browse(id) addresses the record by id, so only that record is changed.
            wInstanceRs.browse(id).update(values);
            LOGGER.info("温数据过期归档实例【{}】更新成功，参数: {}", id, JSON.toJSONString(values));
        } catch (final Exception e) {
            // The counting matches the create method: at most three retries after the first
            // attempt, then a throw.
            int retryCount = 1;
            while (true) {
                try {
                    if (meta == null) {
                        meta = CommonUtils.createMeta();
                    }
                    RecordSet wInstanceRs = CommonUtils.getRecordSetByModelName(meta, "iiot_warm_expire_archive_instance");
                    wInstanceRs.browse(id).update(values);
                    LOGGER.info("温数据过期归档实例【{}】更新成功，参数values: {}", id, JSON.toJSONString(values));
                    // This method returns void, so the explicit return is what ends the loop;
                    // without it the update would run again on every pass.
                    return;
                } catch (final Exception ex) {
                    // The id appears in each warn and in the final exception message, so failed
                    // updates can be traced to one record.
                    LOGGER.warn("温数据过期归档实例【{}】更新失败，第【{}】次重试，参数values: {}", id, retryCount, JSON.toJSONString(values));
                    retryCount++;
                    if(retryCount > 3){
                        throw new StoreManagementException(String.format("温数据过期归档实例【%s】更新失败，参数values: %s", id, JSON.toJSONString(values)), ex);
                    }
                }
            }
        } finally {
            CommonUtils.destroyMeta(meta);
        }
    }

    /**
     * 删除实例
     */
    public static void doDeleteWarmArchiveInstance(final Filter filter,
                                                  final Boolean cascade) {
        Meta meta = null;
        try {
            meta = CommonUtils.createMeta();
            RecordSet wInstanceRs = CommonUtils.getRecordSetByModelName(meta, "iiot_warm_expire_archive_instance");
            // cascade is passed straight through to deleteByFilter; nothing in this class reads or
            // changes it.
            wInstanceRs.deleteByFilter(filter, cascade);
            // The filter reaches the log in its string form, the same form that String.format uses
            // in the exception message below.
            LOGGER.info("温数据过期归档实例删除成功，参数filter: {}", filter);
        } catch (final Exception e) {
            int retryCount = 1;
            while (true) {
                try {
                    if (meta == null) {
                        meta = CommonUtils.createMeta();
                    }
                    RecordSet wInstanceRs = CommonUtils.getRecordSetByModelName(meta, "iiot_warm_expire_archive_instance");
                    // Repeating a delete by filter only removes whatever still matches, so a retry
                    // after a partial delete does not touch other rows.
                    wInstanceRs.deleteByFilter(filter, cascade);
                    LOGGER.info("温数据过期归档实例删除成功，参数filter: {}", filter);
                    return;
                } catch (final Exception ex) {
                    LOGGER.warn("温数据过期归档实例删除失败，第【{}】次重试，参数filter: {}", retryCount, filter);
                    retryCount++;
                    if(retryCount > 3){
                        // String.format turns the filter into text with %s, so a null filter
                        // prints as null and does not throw here.
                        throw new StoreManagementException(String.format("温数据过期归档实例删除失败，参数filter: %s", filter), ex);
                    }
                }
            }
        } finally {
            CommonUtils.destroyMeta(meta);
        }
    }

    /**
     * 创建记录
     */
    public static RecordSet doCreateWarmArchiveRecord(final List<Map<String, Object>> valuesList) {
        Meta meta = null;
        try {
            meta = CommonUtils.createMeta();
            // Record methods use the record model name, and instance methods use the instance
            // model name; the two are never mixed within one method.
            RecordSet wRecordRs = CommonUtils.getRecordSetByModelName(meta, "iiot_warm_expire_archive_record");
            RecordSet wRecordResult = wRecordRs.create(valuesList);
            // This reads instance_id from the created result set. With several rows in valuesList,
            // it reflects whatever getStr returns for that set.
            String wInstanceId = wRecordResult.getStr("instance_id");
            // Two ids reach this line: the instance id read back from the created set and the new
            // set's own id.
            LOGGER.info("温数据过期归档实例【{}】创建记录【{}】创建成功，参数valuesList: {}", wInstanceId, wRecordResult.getId(), JSON.toJSONString(valuesList));
            return wRecordResult;
        } catch (final Exception e) {
            int retryCount = 1;
            while (true) {
                try {
                    if (meta == null) {
                        meta = CommonUtils.createMeta();
                    }
                    RecordSet wRecordRs = CommonUtils.getRecordSetByModelName(meta, "iiot_warm_expire_archive_record");
                    // As with instance creation, a retry re-runs the create with the same
                    // valuesList.
                    RecordSet wRecordResult = wRecordRs.create(valuesList);
                    String wInstanceId = wRecordResult.getStr("instance_id");
                    LOGGER.info("温数据过期归档实例【{}】创建记录【{}】创建成功，参数valuesList: {}", wInstanceId, wRecordResult.getId(), JSON.toJSONString(valuesList));
                    return wRecordResult;
                } catch (final Exception ex) {
                    // This warn names records rather than instances, which keeps failures of the
                    // two create methods apart in the logs.
                    LOGGER.warn("温数据过期归档记录创建失败，第【{}】次重试，参数valuesList: {}", retryCount, JSON.toJSONString(valuesList));
                    retryCount++;
                    if(retryCount > 3){
                        throw new StoreManagementException(String.format("温数据过期归档记录创建失败，参数valuesList: %s", JSON.toJSONString(valuesList)), ex);
                    }
                }
            }
        } finally {
            CommonUtils.destroyMeta(meta);
        }
    }

    /**
     * Searches archive records with the same retry limit of 3 as the other methods.
     */
    public static List<Map<String, Object>> doSearchWarmArchiveRecord(final Filter filter,
                                                                      final List<String> properties,
                                                                      final Integer limit,
                                                                      final Integer offset,
                                                                      final String order) {
        Meta meta = null;
        try {
            meta = CommonUtils.createMeta();
            RecordSet wRecordRs = CommonUtils.getRecordSetByModelName(meta, "iiot_warm_expire_archive_record");
            // limit, offset and order go to search unchanged, as in the instance search, so paging
            // rules are the engine's.
            return wRecordRs.search(filter, properties, limit, offset, order);
        } catch (final Exception e) {
            int retryCount = 1;
            while (true) {
                try {
                    if (meta == null) {
                        meta = CommonUtils.createMeta();
                    }
                    RecordSet wRecordRs = CommonUtils.getRecordSetByModelName(meta, "iiot_warm_expire_archive_record");
                    // The retry rebuilds the RecordSet from the same Meta and repeats the search
                    // with the same filter and paging values.
                    return wRecordRs.search(filter, properties, limit, offset, order);
                } catch (final Exception ex) {
                    LOGGER.warn("温数据过期归档记录查询失败，第【{}】次重试", retryCount);
                    retryCount++;
                    if(retryCount > 3){
                        throw new StoreManagementException("温数据过期归档记录查询失败", ex);
                    }
                }
            }
        } finally {
            CommonUtils.destroyMeta(meta);
        }
    }

    /**
     * 更新记录
     */
    public static void doUpdateWarmArchiveRecord(final String wInstanceId,
                                                 final String wRecordId,
                                                 final Map<String, Object> values) {
        Meta meta = null;
        try {
            meta = CommonUtils.createMeta();
            RecordSet wRecordRs = CommonUtils.getRecordSetByModelName(meta, "iiot_warm_expire_archive_record");
            // wInstanceId plays no part in the update call; it only labels the log line below and
            // any failure message.
            wRecordRs.browse(wRecordId).update(values);
            LOGGER.info("温数据过期归档实例【{}】更新记录【{}】成功，参数values: {}", wInstanceId, wRecordId, JSON.toJSONString(values));
        } catch (final Exception e) {
            int retryCount = 1;
            while (true) {
                try {
                    if (meta == null) {
                        meta = CommonUtils.createMeta();
                    }
                    RecordSet wRecordRs = CommonUtils.getRecordSetByModelName(meta, "iiot_warm_expire_archive_record");
                    // Only the record named by wRecordId is updated. Its instance is not checked
                    // against wInstanceId.
                    wRecordRs.browse(wRecordId).update(values);
                    LOGGER.info("温数据过期归档实例【{}】更新记录【{}】成功，参数values: {}", wInstanceId, wRecordId, JSON.toJSONString(values));
                    return;
                } catch (final Exception ex) {
                    // Both ids and the attempt number are logged. For example, the second failed
                    // retry logs 2 along with the instance and record ids.
                    LOGGER.warn("温数据过期归档实例【{}】更新记录【{}】失败，第【{}】次重试，参数values: {}", wInstanceId, wRecordId, retryCount, JSON.toJSONString(values));
                    retryCount++;
                    if(retryCount > 3){
                        throw new StoreManagementException(String.format("温数据过期归档实例【%s】更新记录【%s】失败，参数values: %s", wInstanceId, wRecordId, JSON.toJSONString(values)), ex);
                    }
                }
            }
        } finally {
            CommonUtils.destroyMeta(meta);
        }
    }

    /**
     * 删除记录
     */
    public static void doDeleteWarmArchiveRecord(final Filter filter,
                                                  final Boolean cascade) {
        Meta meta = null;
        try {
            meta = CommonUtils.createMeta();
            RecordSet wRecordRs = CommonUtils.getRecordSetByModelName(meta, "iiot_warm_expire_archive_record");
            wRecordRs.deleteByFilter(filter, cascade);
            // This success line logs cascade as well, which the instance delete's log does not.
            LOGGER.info("温数据过期归档记录删除成功，参数filter: {}, cascade: {}", filter, cascade);
        } catch (final Exception e) {
            int retryCount = 1;
            while (true) {
                try {
                    if (meta == null) {
                        meta = CommonUtils.createMeta();
                    }
                    RecordSet wRecordRs = CommonUtils.getRecordSetByModelName(meta, "iiot_warm_expire_archive_record");
                    // Each retry runs deleteByFilter again with the same filter and cascade values
                    // it was first given.
                    wRecordRs.deleteByFilter(filter, cascade);
                    LOGGER.info("温数据过期归档记录删除成功，参数filter: {}, cascade: {}", filter, cascade);
                    return;
                } catch (final Exception ex) {
                    LOGGER.warn("温数据过期归档记录删除失败，第【{}】次重试，参数filter: {}, cascade: {}", retryCount, filter, cascade);
                    retryCount++;
                    // Tracing the counter: the third failed retry raises it from 3 to 4, so this
                    // check is the only way out of the loop when nothing succeeds.
                    if(retryCount > 3){
                        // Thrown after the 3rd failed retry, carrying the last cause.
                        throw new StoreManagementException(String.format("温数据过期归档记录删除失败，参数filter: %s, cascade: %s", filter, cascade), ex);
                    }
                }
            }
        } finally {
            // This cleanup runs after the last throw as well as after a normal return, so the Meta
            // outlives every attempt.
            CommonUtils.destroyMeta(meta);
        }
    }

}
