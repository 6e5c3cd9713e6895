/*
 * Wraps the engine's Meta context for this service: model lookup by name with a logged
 * AppException on failure, and building, binding and tearing down a superuser Meta on the current
 * thread through BaseContextHandler. The superuser token is read from the rbac_token model through
 * whichever Meta is bound, so the token helpers first make sure one is bound. A Meta created here
 * should later go to destroyMeta, which unbinds, flushes and closes it.
 */
package com.lanrilor.iiot.apps.dataservice.common;

import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.rule.Filter;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 通用工具类
 *
 */
public class CommonUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(CommonUtils.class);

    /**
     * 根据模型名称获取对应的RecordSet
     *
     * @param rs
     * @param mName
     */
    public static RecordSet getRecordSetByModelName(RecordSet rs, String mName) {
        // Delegates to the Meta overload using the record set's own meta, so lookup failures are
        // reported the same way.
        return getRecordSetByModelName(rs.getMeta(), mName);
    }


    /**
     * 根据模型名称获取对应的RecordSet
     *
     * @param meta
     * @param mName
     */
    public static RecordSet getRecordSetByModelName(Meta meta, String mName) {
        // Any exception from the lookup, such as an unknown model name, is logged and rethrown as
        // an AppException naming the model.
        try {
            return meta.get(mName);
        } catch (Exception e) {
            String errorStr = String.format("获取模型【%s】失败，请检查模型是否存在", mName);
            LOGGER.error(errorStr, e);
            throw new AppException(errorStr, e);
        }
    }

    /**
     * Builds a meta for the superuser, binds it to the current thread and stores the superuser
     * token in its context.
     */
    public static Meta createMeta() {
        Map<String, Object> context = new HashMap<>();
        Meta meta = new Meta("rbac_user_superuser", context);
        Map<String, Object> metaContext = meta.getContext();
        // The meta is bound before getRbacTokenSuperuser, so the token lookup reads through it.
        BaseContextHandler.setMeta(meta);
        // Since the meta is already bound, getRbacTokenSuperuser sees a non-null meta and does not
        // call createMeta again, which would otherwise recurse without end.
        metaContext.put("token", getRbacTokenSuperuser());
        return meta;
    }

    // 上下文中没有token时，写入超级用户的token
    public static void setToken(RecordSet rs) {
        Map<String, Object> metaContext = rs.getMeta().getContext();
        String context_token = (String) metaContext.get("token");
        // A non-blank token already in the record set's context is kept; only a missing or blank
        // one is replaced.
        if (StringUtils.isNotBlank(context_token)) {
            LOGGER.debug("setToken return");
            return;
        }
        Meta meta = BaseContextHandler.getMeta();
        // The lookup needs a thread-bound meta; createMeta binds one, yet the token is still
        // written into the record set's context, not the new meta's.
        if (meta == null) {
            createMeta();
        }
        metaContext.put("token", getRbacTokenSuperuser());
    }

    public static void setMetaIfNull() {
        Meta meta = BaseContextHandler.getMeta();
        if (meta != null) {
            return;
        }
        createMeta();
    }

    public static Meta createMetaWithTenant(String tenantId, String userId) {
        Map<String, Object> context = new HashMap<>();
        Meta meta = new Meta("rbac_user_superuser", context);
        // Bound before the token lookup, as in createMeta; tenant and user ids are set only
        // afterwards, so the lookup runs without them.
        BaseContextHandler.setMeta(meta);
        Map<String, Object> metaContext = meta.getContext();
        metaContext.put("token", getRbacTokenSuperuser());
        meta.setTenantId(tenantId);
        meta.setUserId(userId);
        return meta;
    }


    public static String getRbacTokenSuperuser() {
        Meta meta = BaseContextHandler.getMeta();
        if (meta == null) {
            createMeta();
        }
        // Finds the rbac_token row whose id is rbac_token_superuser and returns the token field of
        // the first match, or null when none matches.
        List<Map<String, Object>> tokenList = BaseContextHandler.getMeta().get("rbac_token")
                .search(Filter.equal("id", "rbac_token_superuser"), Collections.singletonList("*"), 0, 0, "");
        if (CollectionUtils.isNotEmpty(tokenList)) {
            return tokenList.get(0).get("token").toString();
        }
        return null;
    }


    public static void destroyMeta(Meta meta) {
        // A null meta is ignored; otherwise the thread binding is removed before the meta is
        // flushed and closed.
        if (!Objects.isNull(meta)) {
            BaseContextHandler.remove();
            meta.flush();
            meta.close();
        }
    }
}
