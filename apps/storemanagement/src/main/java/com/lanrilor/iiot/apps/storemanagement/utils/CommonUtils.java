package com.lanrilor.iiot.apps.storemanagement.utils;

import com.lanrilor.iiot.apps.storemanagement.common.StoreConstant;
import com.lanrilor.iiot.apps.storemanagement.common.exception.StoreManagementException;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <pre>
 *  通用 辅助类
 * </pre>
 */
public class CommonUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(CommonUtils.class);

    /**
     * 获取超级管理员登录META
     *
     * @return META
     */
    public static Meta createMeta() {
        // Opens a superuser Meta and stores it in the thread's context. Callers own it and must
        // release it through destroyMeta.
        Meta meta = new Meta("rbac_user_superuser", new HashMap<>());
        // The token lookup reads BaseContextHandler.getMeta(), so the meta being built is
        // registered first; a thread of its own (a manual retry) has no Meta before.
        BaseContextHandler.setMeta(meta);
        meta.getContext().put("token", getRbacTokenSuperuser());
        return meta;
    }

    /**
     * 获取【超级管理员】Token
     *
     * @return token
     */
    public static String getRbacTokenSuperuser() {
        // Only the first matching token row is used. When none exists the method returns null
        // instead of throwing.
        List<Map<String, Object>> tokenList = BaseContextHandler.getMeta().get("rbac_token")
            .search(Filter.equal("id", "rbac_token_superuser"), Collections.singletonList("*"), 0, 0, "");
        if (CollectionUtils.isNotEmpty(tokenList)) {
            return tokenList.get(0).get("token").toString();
        }
        return null;
    }

    /**
     * 销毁当前META
     *
     * @param meta 当前META
     */
    public static void destroyMeta(Meta meta) {
        // A null meta is ignored. Otherwise the thread context is cleared first, and then the meta
        // is flushed and closed in that order.
        if (!Objects.isNull(meta)) {
            BaseContextHandler.remove();
            meta.flush();
            meta.close();
        }
    }

    /**
     * 获取模型的 RecordSet
     *
     * @param rs    当前模型的 RecordSet
     * @param mName 模型名
     * @return RecordSet
     */
    public static RecordSet getRecordSetByModelName(RecordSet rs, String mName) {
        return getRecordSetByModelName(rs.getMeta(), mName);
    }

    /**
     * 获取模型的 RecordSet
     *
     * @param meta  当前 Meta
     * @param mName 模型名
     * @return RecordSet
     */
    public static RecordSet getRecordSetByModelName(Meta meta, String mName) {
        // Any lookup failure is rethrown as StoreManagementException naming the model, with the
        // cause kept.
        try {
            return meta.get(mName);
        } catch (Exception e) {
            String message = String.format("获取模型【%s】失败，请检查模型是否存在", mName);
            LOGGER.error(message, e);
            throw new StoreManagementException(message, e);
        }
    }

    /**
     * 重建超级管理员 META 后获取模型的 RecordSet，失败时重试
     *
     * @param meta  当前 Meta
     * @param mName 模型名
     * @return RecordSet
     */
    public static RecordSet getRecordSetByModelNameInAsync(Meta meta, String mName) {
        // Always discards the Meta passed in and opens a fresh superuser Meta before the lookup.
        // The caller's reference is not updated and should not be reused.
        try {
            destroyMeta(meta);
            meta = createMeta();
            return meta.get(mName);
        } catch (Exception e) {
            // After the first failure it tries up to 3 more times, so 4 attempts in all, with no
            // delay between them. The Meta is rebuilt before every attempt.
            int retryCount = 1;
            while (true) {
                try {
                    destroyMeta(meta);
                    meta = createMeta();
                    return meta.get(mName);
                } catch (Exception exception) {
                    if (retryCount++ >= 3) {
                        throw new StoreManagementException(String.format("获取模型【%s】的【RecordSet】失败", mName), exception);
                    }
                }
            }
        }
    }

    /**
     * 生成 OSS 文件名, 命名规则:<br/>
     * 当前日期目录/文件名
     *
     * @param fileName 文件名
     * @return String OSS 文件名
     */
    public static String generateOssFileName(String fileName) {
        // Prefixes the name with the current date formatted by DATE_DTF, as a directory. Two calls
        // across midnight land in different folders.
        return StoreConstant.DATE_DTF.format(LocalDateTime.now()) + "/" + fileName;
    }

    /**
     * 获取当前主机名
     *
     * @return String
     */
    public static String getHostName() {
        try {
            InetAddress localHost = InetAddress.getLocalHost();
            String hostName = localHost.getHostName();
            // Keeps only the part before the first dot, so "host.example.local" becomes "host". A
            // name that starts with a dot is left whole.
            int endIndex = hostName.indexOf('.');
            if (endIndex > 0) {
                hostName = hostName.substring(0, endIndex);
            }
            return hostName;
        } catch (UnknownHostException unknownHostException) {
            // Falls back to a fixed placeholder instead of failing when the local host cannot be
            // resolved.
            return "UnknownHost";
        }
    }

    /**
     * 温数据过期归档实例记录状态更新
     *
     * @param meta        当前上下文META
     * @param wInstanceId 温数据过期归档的实例ID
     * @param wRecordId   温数据过期归档实例记录ID
     * @param values      待更新的数据
     */
    public static void doWarmRecordUpdateWithRetry(Meta meta, String wInstanceId, String wRecordId, Map<String, Object> values) {
        try {
            // Each try calls getRecordSetByModelNameInAsync, which itself runs up to 4 attempts.
            // Nesting the two loops multiplies the number of tries.
            RecordSet wRecordRs = getRecordSetByModelNameInAsync(meta, "iiot_warm_expire_archive_record");
            wRecordRs.browse(wRecordId).update(values);
        } catch (Exception e) {
            // One initial try plus 3 retries before throwing. The first failure is not logged.
            int retryCount = 1;
            while (true) {
                try {
                    RecordSet wRecordRs = getRecordSetByModelNameInAsync(BaseContextHandler.getMeta(), "iiot_warm_expire_archive_record");
                    wRecordRs.browse(wRecordId).update(values);
                    LOGGER.info("温数据过期归档实例【{}】更新记录【{}】状态成功", wInstanceId, wRecordId);
                    break;
                } catch (Exception ex) {
                    LOGGER.warn("温数据过期归档实例【{}】更新记录【{}】状态失败，第【{}】次重试", wInstanceId, wRecordId, retryCount);
                    if (retryCount++ >= 3) {
                        throw new StoreManagementException(String.format("温数据过期归档实例【%s】更新记录【%s】状态失败", wInstanceId, wRecordId), ex);
                    }
                }
            }
        }
    }

    /**
     * 温数据过期归档实例状态更新
     *
     * @param meta        当前上下文META
     * @param wInstanceId 温数据过期归档的实例ID
     * @param values      待更新的数据
     */
    public static void doWarmInstanceUpdateWithRetry(Meta meta, String wInstanceId, Map<String, Object> values) {
        try {
            RecordSet wInstanceRs = getRecordSetByModelNameInAsync(meta, "iiot_warm_expire_archive_instance");
            wInstanceRs.browse(wInstanceId).update(values);
        } catch (Exception e) {
            int retryCount = 1;
            while (true) {
                try {
                    RecordSet wInstanceRs = getRecordSetByModelNameInAsync(BaseContextHandler.getMeta(), "iiot_warm_expire_archive_instance");
                    wInstanceRs.browse(wInstanceId).update(values);
                    LOGGER.info("温数据过期归档实例【{}】更新状态成功", wInstanceId);
                    break;
                } catch (Exception ex) {
                    LOGGER.warn("温数据过期归档实例【{}】更新状态失败，第【{}】次重试", wInstanceId, retryCount);
                    // Uses ">" here rather than ">=", so this update gets 4 retries after the
                    // initial try, one more than the record updates.
                    if (retryCount++ > 3) {
                        throw new StoreManagementException(String.format("温数据过期归档实例【%s】更新状态失败", wInstanceId), ex);
                    }
                }
            }
        }
    }

    /**
     * 冷数据过期归档实例记录状态更新
     *
     * @param meta      当前上下文META
     * @param cInstanceId 冷数据过期归档的实例ID
     * @param cRecordId   冷数据过期归档实例记录ID
     * @param values      待更新的数据
     */
    public static void doColdRecordUpdateWithRetry(Meta meta, String cInstanceId, String cRecordId, Map<String, Object> values) {
        try {
            RecordSet cRecordRs = getRecordSetByModelNameInAsync(meta, "iiot_cold_expire_archive_record");
            cRecordRs.browse(cRecordId).update(values);
        } catch (Exception e) {
            int retryCount = 1;
            while (true) {
                try {
                    RecordSet cRecordRs = getRecordSetByModelNameInAsync(BaseContextHandler.getMeta(), "iiot_cold_expire_archive_record");
                    cRecordRs.browse(cRecordId).update(values);
                    LOGGER.info("冷数据过期归档实例【{}】更新记录【{}】状态成功", cInstanceId, cRecordId);
                    break;
                } catch (Exception ex) {
                    LOGGER.warn("冷数据过期归档实例【{}】更新记录【{}】状态失败，第【{}】次重试", cInstanceId, cRecordId, retryCount);
                    if (retryCount++ >= 3) {
                        throw new StoreManagementException(String.format("冷数据过期归档实例【%s】更新记录【%s】状态失败", cInstanceId, cRecordId), ex);
                    }
                }
            }
        }
    }

    /**
     * 冷数据过期归档实例状态更新
     *
     * @param meta      当前上下文META
     * @param cInstanceId 冷数据过期归档的实例ID
     * @param values      待更新的数据
     */
    public static void doColdInstanceUpdateWithRetry(Meta meta, String cInstanceId, Map<String, Object> values) {
        try {
            RecordSet CInstanceRs = getRecordSetByModelNameInAsync(meta, "iiot_cold_expire_archive_instance");
            CInstanceRs.browse(cInstanceId).update(values);
        } catch (Exception e) {
            int retryCount = 1;
            while (true) {
                try {
                    RecordSet CInstanceRs = getRecordSetByModelNameInAsync(BaseContextHandler.getMeta(), "iiot_cold_expire_archive_instance");
                    CInstanceRs.browse(cInstanceId).update(values);
                    LOGGER.info("冷数据过期归档实例【{}】更新状态成功", cInstanceId);
                    break;
                } catch (Exception ex) {
                    LOGGER.warn("冷数据过期归档实例【{}】更新状态失败，第【{}】次重试", cInstanceId, retryCount);
                    // Uses ">" like the warm instance update: one initial try plus 4 retries.
                    if (retryCount++ > 3) {
                        throw new StoreManagementException(String.format("冷数据过期归档实例【%s】更新状态失败", cInstanceId), ex);
                    }
                }
            }
        }
    }

}
