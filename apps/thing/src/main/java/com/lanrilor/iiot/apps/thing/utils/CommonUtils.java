/*
 * Builds and tears down the thread-bound Meta session, supplies a superuser token, looks up model
 * record sets, extracts single conditions from a Filter and normalises date-time strings. The
 * superuser token is cached in static fields for two hours. On a miss it is queried through the
 * Meta that BaseContextHandler holds, so a Meta must be bound to the thread first; createMeta
 * binds one before asking.
 */
package com.lanrilor.iiot.apps.thing.utils;

import com.lanrilor.iiot.apps.thing.common.exception.ThingException;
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
     * Shared by every caller; both stay null until a lookup finds a token, and the timestamp is in
     * epoch milliseconds.
     */
    private static String superUserToken = null;
    private static Long superUserTokenTs = null;

    public static void setToken(RecordSet rs) {
        Map<String, Object> context = rs.getMeta().getContext();
        // Keeps an existing non-blank token; only a missing or blank one is replaced, possibly
        // with null.
        if (StringUtils.isNotBlank((String)context.get("token"))) {
            return;
        }
        context.put("token", getRbacTokenSuperuser());
    }
    /**
     * 根据模型名，获取模型curd记录集对象
     */
    public static RecordSet getRecordSetByModelName(RecordSet rs, String mName){
        return getRecordSetByModelName(rs.getMeta(), mName);
    }
    public static RecordSet getRecordSetByModelName(Meta meta, String mName){
        try {
            return meta.get(mName);
        } catch (Exception e){
            String message = String.format("获取模型【%s】失败，请检查模型是否存在", mName);
            LOGGER.error(message, e);
            throw new ThingException(message, e);
        }
    }

    public static Meta createMeta() {
        Meta meta = new Meta("rbac_user_superuser", new HashMap<>());
        // Bound before the token is fetched, since a cache miss reads
        // BaseContextHandler.getMeta().
        BaseContextHandler.setMeta(meta);
        // 获取token
        meta.getContext().put("token", getRbacTokenSuperuser());
        return meta;
    }

    public static void setMetaIfNull() {
        if (BaseContextHandler.getMeta() != null) {
            return;
        }
        createMeta();
    }

    /**
     * Tenant and user are set after the token lookup, so that query runs under the new Meta
     * without them.
     */
    public static Meta createMetaWithTenant(String tenantId, String userId) {
        Meta meta = new Meta("rbac_user_superuser", new HashMap<>());
        // 设置会话
        BaseContextHandler.setMeta(meta);
        // 获取token
        meta.getContext().put("token", getRbacTokenSuperuser());
        // 设置租户
        meta.setTenantId(tenantId);
        meta.setUserId(userId);
        return meta;
    }

    public static String getRbacTokenSuperuser() {
        // Reuses the cached token while it is younger than 2 * 60 * 60 * 1000 = 7,200,000 ms; at
        // exactly 7,200,000 ms it is reloaded.
        if (superUserToken != null && superUserTokenTs != null) {
            // 检查是否过期
            if (System.currentTimeMillis() - superUserTokenTs < 2 * 60 * 60 * 1000) {
                // 未过期
                return superUserToken;
            }
        }
        // 查询超级用户token
        List<Map<String, Object>> tokenList = BaseContextHandler.getMeta().get("rbac_token")
                .search(Filter.equal("id", "rbac_token_superuser"), Collections.singletonList("*"), 0, 0, "");
        // With no match, null is returned and the old cache is kept; otherwise the first row's
        // token is cached with the current time.
        if (CollectionUtils.isNotEmpty(tokenList)) {
            String token = tokenList.get(0).get("token").toString();
            superUserToken = token;
            superUserTokenTs = System.currentTimeMillis();
            return token;
        }
        return null;
    }
    public static void destroyMeta(Meta meta){
        if(!Objects.isNull(meta)){
            BaseContextHandler.remove();
            meta.flush();
            meta.close();
        }
    }
    /**
     * Returns, as a string, the value of the first top-level single condition whose field equals
     * propertyId, whatever its operator; returns null for a null filter, no match or a null value.
     */
    public static String getPropertyIdByFilter(Filter filter, String propertyId) {
        if(filter == null){
            return null;
        }
        for(Object filterOp : filter){
            if(filterOp instanceof Filter.FilterOp){
                //单个条件
                Filter.FilterOp child = (Filter.FilterOp) filterOp;
                String field = child.getField().toString();
                Object value = child.getValue();
                if(propertyId.equals(field)){
                    if(value == null){
                        return null;
                    }
                    return value.toString();
                }
            }
        }
        return null;
    }
    public static List<String> getPropertyIdListByFilter(Filter filter, String propertyId) {
        if(filter == null){
            return null;
        }
        for(Object filterOp : filter){
            if(filterOp instanceof Filter.FilterOp){
                //单个条件
                Filter.FilterOp child = (Filter.FilterOp) filterOp;
                String op = child.getOp();
                if(!op.equals("in")){
                    continue;
                }
                String field = child.getField().toString();
                Object value = child.getValue();
                if(propertyId.equals(field)){
                    if(value == null){
                        return null;
                    }
                    // The cast checks only that the value is a List; its elements are not checked
                    // to be strings.
                    return (List<String>)value;
                }
            }
        }
        return null;
    }

    /**
     * dtStr needs a space before the time, else tokens[1] throws. Example: "D 08" becomes "D
     * 08:00:00.000"; "D 08:30:15.5" becomes "D 08:30:15.500"; "D 08:30:15" gets ".000" appended.
     */
    public static String padZero(String dtStr) {
        String[] tokens = dtStr.split(" ");
        String[] times = tokens[1].split(":");
        if (times.length==1){
            dtStr = tokens[0] + " " + times[0]+":00:00.000";
        }else if(times.length==2){
            dtStr = tokens[0] + " " + times[0]+":"+times[1]+":00.000";
        }
        if(dtStr.contains(".")){
            String[] parts = dtStr.split("\\.");
            if(parts[1].length()==1){
                dtStr = parts[0]+"."+parts[1]+"00";
            }else if(parts[1].length()==2){
                dtStr = parts[0]+"."+parts[1]+"0";
            }
        }else {
            dtStr += ".000";
        }
        return dtStr;
    }
}
