/*
 * Helpers around the engine's Meta context: they look up a model's RecordSet by name, create a
 * Meta under a fixed superuser name and install it in BaseContextHandler, and fill its "token"
 * context entry. The token is read from the "rbac_token" record whose id is
 * "rbac_token_superuser", using whatever Meta the handler currently holds. For that reason the
 * creating methods install the new Meta before they fetch the token. destroyMeta undoes creation
 * by clearing the handler and then flushing and closing the Meta.
 */
package com.lanrilor.iiot.apps.dataserviceopcua.common;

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
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommonUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(CommonUtils.class);

    /**
     * 根据 模型名称 查询 模型的 recordSet
     *
     * @param rs
     * @param mName
     * @return
     */
    public static RecordSet getRecordSetByModelName(RecordSet rs, String mName) throws Exception {
        return getRecordSetByModelName(rs.getMeta(), mName);
    }

    /**
     * 根据 模型名称 查询 模型的 recordSet
     *
     * @param meta
     * @param mName
     * @return
     */
    public static RecordSet getRecordSetByModelName(Meta meta, String mName) throws Exception {
        try {
            return meta.get(mName);
        } catch (Exception e) {
            String message = String.format("获取模型【%s】失败，请检查模型是否存在", mName);
            LOGGER.error(message, e);
            // Rethrows with a message naming the model and keeps the original exception as the
            // cause, so callers see which model name failed.
            throw new Exception(message, e);
        }
    }

    /**
     * 创建meta
     *
     * @return 返回创建好的meta
     */
    public static Meta createMeta() {
        Meta meta = new Meta("rbac_user_superuser", new HashMap<>());
        // This must run before the token lookup, because getRbacTokenSuperuser queries through
        // BaseContextHandler.getMeta() and would otherwise use an older Meta or none.
        BaseContextHandler.setMeta(meta);
        //顶级用户
        //顶级用户的token
        meta.getContext().put("token", getRbacTokenSuperuser());
        return meta;
    }

    public static void setToken(RecordSet rs) {
        Map<String, Object> context = rs.getMeta().getContext();
        // A token that is already non-blank is kept, and only a missing or blank one is filled in.
        if (StringUtils.isNotBlank((String) context.get("token"))) return;
        context.put("token", getRbacTokenSuperuser());
    }

    /**
     * 当meta为null 或者 meta中的token为空时，重新创建meta
     */
    public static void setMetaIfNull() {
        // Creates a new Meta when the handler has none or its token is blank. The new Meta
        // replaces the handler's current one.
        if (BaseContextHandler.getMeta() == null || StringUtils.isBlank((String) BaseContextHandler.getMeta().getContext().get("token"))) {
            createMeta();
        }

    }

    /**
     * 创建meta
     *
     * @return 返回创建好的meta
     */
    public static Meta createMetaWithTenant(String tenantId, String userId) {
        Meta meta = new Meta("rbac_user_superuser", new HashMap<>());
        BaseContextHandler.setMeta(meta);
        //顶级用户
        //顶级用户的token
        meta.getContext().put("token", getRbacTokenSuperuser());
        meta.setTenantId(tenantId);
        meta.setUserId(userId);
        return meta;
    }

    /**
     * 获取顶级用户的token
     *
     * @return
     */
    public static String getRbacTokenSuperuser() {

        // Searches "rbac_token" for the row whose id equals "rbac_token_superuser", requesting all
        // fields ("*").
        List<Map<String, Object>> tokenList = BaseContextHandler.getMeta().get("rbac_token").search(Filter.equal("id", "rbac_token_superuser"), Collections.singletonList("*"), 0, 0, "");
        // Only the first matching row's "token" is used. An empty or null result returns null.
        if (CollectionUtils.isNotEmpty(tokenList))
            return tokenList.get(0).get("token").toString();
        else return null;
    }

    public static void destroyMeta(Meta meta) {
        // A null Meta is ignored. Otherwise the handler is cleared first, so nothing keeps using
        // the Meta while it is flushed and closed.
        if (!Objects.isNull(meta)) {
            // 清除上下文并关闭meta
            BaseContextHandler.remove();
            meta.flush();
            meta.close();
        }
    }
}
