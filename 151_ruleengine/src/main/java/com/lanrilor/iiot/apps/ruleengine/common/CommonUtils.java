/*
 * Helpers that bind a superuser metadata context to the current thread, look up and cache the
 * superuser token, read simple values out of filters, and pad date-time strings. createMeta and
 * createMetaWithTenant bind the new Meta through BaseContextHandler before asking for the token,
 * because getRbacTokenSuperuser queries through whatever meta is bound when its cache is stale.
 * destroyMeta undoes that binding and closes the meta. The token and its fetch time live in two
 * static fields shared by every caller, so one lookup serves all threads for two hours.
 */
package com.lanrilor.iiot.apps.ruleengine.common;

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
     * Cached token; only assigned together with superUserTokenTs, and only after a successful
     * lookup.
     */
    private static String superUserToken;

    private static Long superUserTokenTs;

    /**
     * 设置token
     *
     * @param rs
     */
    public static void setToken(RecordSet rs) {
        Map<String, Object> context = rs.getMeta().getContext();
        // A non-blank token already in the record set's context is kept; only a missing or blank
        // one is filled in. On a cache miss the lookup needs a meta bound to the thread.
        if (StringUtils.isNotBlank((String) context.get("token"))) {
            return;
        }
        context.put("token", CommonUtils.getRbacTokenSuperuser());
    }

    /**
     * 创建元数据(使用超级管理员token)
     */
    public static Meta createMeta() {
        Meta meta = new Meta("rbac_user_superuser", new HashMap<>());
        // Binding must happen before the token lookup below, which reads the bound meta when the
        // cache is empty or expired.
        BaseContextHandler.setMeta(meta);
        meta.getContext().put("token", CommonUtils.getRbacTokenSuperuser());
        return meta;
    }

    public static void setMetaIfNull() {
        // Leaves an existing bound meta untouched; only when none is bound does it create and bind
        // a superuser one.
        if (BaseContextHandler.getMeta() != null) {
            return;
        }
        createMeta();
    }


    /**
     * 创建元数据(使用超级管理员token)
     *
     * @param tenantId 租户ID
     * @param userId   用户ID
     * @return 元数据对象
     */
    public static Meta createMetaWithTenant(String tenantId, String userId) {
        // Same as createMeta, plus tenant and user ids set on the bound meta.
        Meta meta = new Meta("rbac_user_superuser", new HashMap<>());
        BaseContextHandler.setMeta(meta);
        meta.getContext().put("token", CommonUtils.getRbacTokenSuperuser());
        meta.setTenantId(tenantId);
        meta.setUserId(userId);
        return meta;
    }

    /**
     * 获取超级管理员token
     *
     * @return super user token
     */
    public static String getRbacTokenSuperuser() {
        // A cached token is reused while younger than 2 * 60 * 60 * 1000 = 7,200,000 ms, that is
        // two hours; older or missing values fall through to a fresh lookup.
        if (superUserToken != null && superUserTokenTs != null) {
            if (System.currentTimeMillis() - superUserTokenTs < 2 * 60 * 60 * 1000) {
                return superUserToken;
            }
        }
        // Searches rbac_token for the row with id rbac_token_superuser, all fields; requires
        // BaseContextHandler to hold a meta, otherwise getMeta() returns null here.
        List<Map<String, Object>> tokenList = BaseContextHandler.getMeta().get("rbac_token").search(
                Filter.equal("id", "rbac_token_superuser"),
                Collections.singletonList("*"), 0, 0, "");
        if (CollectionUtils.isNotEmpty(tokenList)) {
            // Only the first row is used; its token is cached with the current time as the start
            // of the two-hour window.
            String token = tokenList.get(0).get("token").toString();
            superUserToken = token;
            superUserTokenTs = System.currentTimeMillis();
            return token;
        }
        // A failed lookup leaves the cache as it was, so the next call searches again.
        return null;
    }

    /**
     * 销毁元数据
     *
     * @param meta
     */
    public static void destroyMeta(Meta meta) {
        if (Objects.isNull(meta)) {
            return;
        }
        // The thread binding is removed before the meta is flushed and closed.
        BaseContextHandler.remove();
        meta.flush();
        meta.close();
    }

    /**
     * 获取filter中指定字段值(简单的filter)
     *
     * @param filter filter
     * @param propertyId 字段
     * @return 字段值
     */
    public static String  getPropertyIdByFilter(Filter filter, String propertyId){
        if (filter == null) {
            return null;
        }
        // Only top-level FilterOp elements are examined; other elements are skipped. The first one
        // whose field equals propertyId wins, whatever its operator. propertyId must not be null.
        for (Object filterOp : filter){
            if (filterOp instanceof Filter.FilterOp){
                Filter.FilterOp child = (Filter.FilterOp)filterOp;
                String field = child.getField().toString();
                Object value = child.getValue();
                if (propertyId.equals(field) ) {
                    if(value==null) return null;
                    return value.toString();
                }
            }
        }
        return null;
    }

    /**
     * 获取filter中指定字段的in条件值列表(简单的filter)
     *
     * @param filter filter
     * @param propertyId 字段
     * @return 字段值列表
     */
    public static List<String>  getPropertyIdListByFilter(Filter filter, String propertyId){
        if (filter == null) {
            return null;
        }
        for (Object filterOp : filter){
            if (filterOp instanceof Filter.FilterOp){
                Filter.FilterOp child = (Filter.FilterOp)filterOp;
                String op = child.getOp();
                // Unlike getPropertyIdByFilter, only elements with operator "in" are considered;
                // the value is cast to List<String> without checking its element type.
                if(!op.equals("in")) continue;
                String field = child.getField().toString();
                Object value = child.getValue();
                if (propertyId.equals(field) ) {
                    if(value==null) return null;
                    return (List<String>) value;
                }
            }
        }
        return null;
    }

    /**
     * Normalises "date time" to hours:minutes:seconds.millis with three millisecond digits; e.g. a
     * time of 10:30 becomes 10:30:00.000, and 10:30:15.5 becomes 10:30:15.500. The input must
     * contain a space followed by a time part, or tokens[1] fails.
     */
    public static String padZero(String dtStr) {
        String[] tokens = dtStr.split(" ");
        String[] times = tokens[1].split(":");
        if (times.length==1){
            dtStr = tokens[0] + " " + times[0]+":00:00.000";
        }else if(times.length==2){
            dtStr = tokens[0] + " " + times[0]+":"+times[1]+":00.000";
        }
        // At this point a one- or two-part time already ends in ".000"; only a three-part time may
        // still lack a fraction, which gets ".000" appended below.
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
