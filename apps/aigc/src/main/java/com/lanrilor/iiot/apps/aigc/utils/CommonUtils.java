/*
 * Helpers that make sure the current request context carries a token, falling back to the
 * superuser token stored in the rbac_token model.
 */
package com.lanrilor.iiot.apps.aigc.utils;

import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class CommonUtils {
    /**
     * @desc: 设置上下文中的token
     */
    public static void setToken(RecordSet rs) {
        // 获取context
        Map<String, Object> context = rs.getMeta().getContext();
        // 判断是否已经设置了token
        String token = (String) context.get("token");
        // An existing non-blank token is kept; the superuser lookup runs only when none is set,
        // and may store null.
        if (StringUtils.isNotBlank(token)) {
            return;
        }
        context.put("token", getRbacTokenSuperuser());
    }

    /**
     * @desc: 获取超级管理员token
     */
    public static String getRbacTokenSuperuser(){
        RecordSet recordSet = BaseContextHandler.getMeta().get("rbac_token");
        // Looks up the record with id rbac_token_superuser and uses its token field; returns null
        // when no such record exists.
        List<Map<String, Object>> list = recordSet.search(Filter.equal("id", "rbac_token_superuser"), Collections.singletonList("*"), 0, 0, "");
        if(CollectionUtils.isNotEmpty(list)){
            return list.get(0).get("token").toString();
        }
        return null;
    }
}
