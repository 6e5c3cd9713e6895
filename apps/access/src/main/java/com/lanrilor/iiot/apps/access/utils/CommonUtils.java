/*
 * Helpers that resolve model record sets from a Meta and manage a superuser Meta bound to the
 * current thread's context. createMeta and createMetaWithTenant register the new Meta with
 * BaseContextHandler, then store the superuser token in its context. getRbacTokenSuperuser reads
 * through that thread-bound Meta, so the Meta must be registered before the token lookup runs.
 * destroyMeta undoes the registration, then flushes and closes the Meta.
 */
package com.lanrilor.iiot.apps.access.utils;

import com.lanrilor.iiot.apps.access.common.exception.AccessException;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommonUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(CommonUtils.class);

    /**
     * 根据模型名称，获取RecordSet
     * @param rs RecordSet
     * @param mName 模型名称
     */
    public static RecordSet getRecordSetByModelName(RecordSet rs, String mName) {
        return getRecordSetByModelName(rs.getMeta(), mName);
    }

    /**
     * 根据模型名称，获取RecordSet
     * @param meta Meta
     * @param mName 模型名称
     */
    public static RecordSet getRecordSetByModelName(Meta meta, String mName) {
        // Any failure to resolve the model is logged and rethrown as an AccessException that names
        // the model.
        try {
            return meta.get(mName);
        }catch (Exception e) {
            String message = String.format("获取模型【%s】失败，请检查模型是否存在", mName);
            LOGGER.error(message, e);
            throw new AccessException(message, e);
        }
    }

    public static Meta createMeta() {
        Meta meta = new Meta("rbac_user_superuser", new HashMap());
        // Must come before the token lookup, which reads the Meta from BaseContextHandler rather
        // than from a parameter.
        BaseContextHandler.setMeta(meta);
        meta.getContext().put("token", getRbacTokenSuperuser());
        return meta;
    }

    public static Meta createMetaWithTenant(String tenantId,String userId) {
        Meta meta = new Meta("rbac_user_superuser", new HashMap());
        BaseContextHandler.setMeta(meta);
        meta.getContext().put("token", getRbacTokenSuperuser());
        // Tenant and user are set only after the token lookup, so that lookup runs without them.
        meta.setTenantId(tenantId);
        meta.setUserId(userId);
        return meta;
    }

    //超级用户的token
    public static String getRbacTokenSuperuser() {
        // Looks up the rbac_token record with id rbac_token_superuser; returns the token field of
        // the first match, or null when none is found.
        List<Map<String, Object>> tokenList = BaseContextHandler.getMeta().get("rbac_token").search(Filter.equal("id",  "rbac_token_superuser"),
                Collections.singletonList("*"), 0, 0, "");
        if (CollectionUtils.isNotEmpty(tokenList)) {
            return tokenList.get(0).get("token").toString();
        }
        return  null;
    }

    public static void destroyMeta(Meta meta) {
        // A null Meta is ignored; otherwise the thread binding is cleared before the Meta is
        // flushed and closed.
        if (!Objects.isNull(meta)) {
            BaseContextHandler.remove();
            meta.flush();
            meta.close();
        }
    }
}
