/*
 * Static helpers around the engine's model registry, reached through a RecordSet's Meta or the
 * context Meta. One pair makes sure a record set's context carries a token, falling back to the
 * superuser token record. The other pair looks a model up by name and turns any lookup failure
 * into a logged BaseException.
 */
package com.lanrilor.iiot.apps.base.utils;

import com.lanrilor.iiot.apps.base.common.exception.BaseException;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommonUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(CommonUtils.class);

    /**
     * 检查上下文中的token，如果没有则设置为超级用户的token
     */
    public static void setToken(RecordSet rs) {
        Map<String, Object> context = rs.getMeta().getContext();
        // A non-blank token already in the context is kept; only a missing, null or blank one is
        // replaced, and the context map is changed in place.
        if (StringUtils.isNotBlank((String) context.get("token"))) {
            return;
        }
        context.put("token", CommonUtils.getRbacTokenSuperuser());
    }

    /**
     * 获取超级用户的token
     */
    public static String getRbacTokenSuperuser() {
        // Uses BaseContextHandler's Meta rather than a caller's, selecting all fields of records
        // whose id equals rbac_token_superuser.
        List<Map<String, Object>> tokenList = BaseContextHandler.getMeta().get("rbac_token").search(
                Filter.equal("id", "rbac_token_superuser"),
                Collections.singletonList("*"),
                0,
                0,
                ""
        );
        // Only the first match is used; with no match the method returns null rather than failing,
        // so setToken may store null.
        if (CollectionUtils.isNotEmpty(tokenList)) {
            return tokenList.get(0).get("token").toString();
        }
        return null;
    }

    /**
     * 通过RecordSet对象获取其他RecordSet对象，报错抛异常
     * @param rs RecordSet对象，提供一些上下文信息
     * @param mName 要获取的模型名称
     * @return 获取到的模型
     */
    public static RecordSet getRecordSetByModelName(RecordSet rs, String mName) {
        return getRecordSetByModelName(rs.getMeta(), mName);
    }

    /**
     * 通过Meta对象获取其他RecordSet对象，报错抛异常
     * @param meta Meta对象，提供一些上下文信息
     * @param mName 要获取的模型名称
     * @return 获取到的模型
     */
    public static RecordSet getRecordSetByModelName(Meta meta, String mName) {
        try {
            // Any exception from the lookup is logged with the model name and rethrown wrapped in
            // BaseException, so callers handle only that type.
            return meta.get(mName);
        } catch (Exception e) {
            String message = String.format("获取模型【%s】失败，请检查模型是否存在", mName);
            LOGGER.error(message, e);
            throw new BaseException(message, e);
        }
    }

}
