/*
 * Static helpers shared across the data fabric code. They read or strip conditions in engine
 * Filter objects, look up field maps and model record sets, and make sure a context Meta exists.
 * removeFieldByFilter relies on flatPolish, which rebuilds a filter as one flat prefix expression
 * both before and after a condition is swapped for an empty Filter. createMeta puts a new Meta on
 * the context and then fills its token through getRbacTokenSuperuser. That method caches the token
 * in static fields shared by every caller.
 */
package com.lanrilor.iiot.apps.datafabric.utils;

import com.lanrilor.iiot.apps.datafabric.common.exception.FabricException;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * 工具类
 * </p>
 *
 */
public class CommonUtils {
    private final static Logger logger = LoggerFactory.getLogger(CommonUtils.class);

    /**
     * Cached token and the millis at which it was read; the cache is used only when both are set.
     */
    private static String superUserToken;
    private static Long superUserTokenTs;

    public static Boolean parseBoolean(String value) {
        // Only the exact string "1" is true; null, "true" and "0" all give false.
        return "1".equals(value);
    }

    /**
     * 【工具类】-从过滤条件中获取 data_model_id
     */
    public static String getDataModelIdByFilter(Filter filter) {
        if(Objects.isNull(filter)) {
            return null;
        }

        String dataModelId = null;

        // Only top-level items are scanned. If several data_model_id "=" conditions exist, the
        // last one wins, and a data_model_id condition with another operator is ignored.
        for (Object filterOp: filter) {
            if (!(filterOp instanceof Filter.FilterOp)){
                //非Filter类型过滤直接跳过
                continue;
            }
            Filter.FilterOp child = (Filter.FilterOp) filterOp;
            String field = child.getField().toString();
            Object value = child.getValue();
            if("data_model_id".equals(field)&& "=".equals(child.getOp())){
                // The value is cast, so a value that is not a String fails with
                // ClassCastException.
                dataModelId = (String) value;
            }
        }
        return dataModelId;
    }

    /**
     * 【工具类】-过滤已知字段
     */
    public static Filter removeFieldByFilter(Filter filter, String fieldByRemove) {
        if(Objects.isNull(filter)) {
            return null;
        }

        Filter filterCopy = new Filter();
        // The input is flattened first so that operators and their operands sit in one prefix
        // sequence and each operator keeps its operands when a condition is swapped.
        for (Object filterOp: flatPolish(filter)) {
            if (!(filterOp instanceof Filter.FilterOp)){
                //运算符原样保留
                filterCopy.add(filterOp);
                continue;
            }
            Filter.FilterOp child = (Filter.FilterOp) filterOp;
            String field = child.getField().toString();
            Object value = child.getValue();
            if(!fieldByRemove.equals(field)){
                // Kept conditions are rebuilt through Filter.where from their field, op and value
                // rather than added as the same object.
                filterCopy.add(Filter.where(field, child.op, value));
            } else {
                //去掉的条件以空Filter占位（不再限制），运算符的操作数保持完整
                filterCopy.add(new Filter());
            }
        }
        // The second pass collapses the empty placeholders. For example, an "|" that had the
        // removed field as an operand becomes an empty Filter, so removing a field can widen the
        // filter.
        return flatPolish(filterCopy);
    }

    /**
     * 【工具类】-去除 data_model_id
     */
    public static Filter removeDataModelIdByFilter(Filter filter) {
        return removeFieldByFilter(filter, "data_model_id");
    }

    /**
     * The filter as one flat prefix (Polish) expression, the form the stores' SQL translators read
     * (only "&", "|" and conditions, one expression): top-level expressions are joined by "&" and
     * a nested Filter becomes one expression in place. An empty Filter (a condition taken out)
     * restricts nothing: under "&" the other side is kept, under "|" or "!" the whole expression
     * restricts nothing. Example: [["a","=",1], "|", [], ["b","=",2]] gives [["a","=",1]].
     */
    private static Filter flatPolish(Filter filter) {
        Deque<Filter> stack = new ArrayDeque<>();
        // Prefix order is read from the right: operands are pushed, and each binary operator pops
        // the two expressions that follow it in the list.
        for (int i = filter.size() - 1; i >= 0; i--) {
            Object item = filter.get(i);
            if ("&".equals(item) || "|".equals(item)) {
                Filter left = stack.poll(), right = stack.poll();
                boolean free = left == null || left.isEmpty() || right == null || right.isEmpty();
                stack.push("&".equals(item) ? Filter.AND(left, right) : free ? new Filter() : Filter.OR(left, right));
            } else if ("!".equals(item)) {
                // Negation is prepended to the top expression in place; an empty expression stays
                // empty, so it still restricts nothing.
                if (stack.peek() != null && !stack.peek().isEmpty()) stack.peek().add(0, "!");
            } else {
                stack.push(item instanceof Filter ? flatPolish((Filter) item) : new Filter(Collections.singletonList(item)));
            }
        }
        Filter flat = new Filter();
        // ArrayDeque iterates from the top of the stack, so leftover top-level expressions are
        // ANDed in their original left-to-right order.
        for (Filter expression : stack) {
            flat.and(expression);
        }
        return flat;
    }

    /**
     * 【工具类】-获取数据模型字段
     *
     */
    public static Map<String, Object> getDataFieldById(List<Map<String, Object>> dataFieldList, String dataFieldId) {
        // Linear scan that returns the first map whose "id" equals dataFieldId, or null if none
        // does; a null dataFieldId throws NullPointerException.
        for (Map<String, Object> dataField : dataFieldList) {
            if (dataFieldId.equals(dataField.get("id"))) {
                return dataField;
            }
        }
        return null;
    }

    /**
     * 【工具类】-创建默认Meta
     *
     */
    public static void setMetaIfNull(){
        // An existing Meta is left untouched, so repeated calls create at most one Meta while it
        // stays on the context.
        if (BaseContextHandler.getMeta() != null) return;
        createMeta();
    }

    /**
     * 【工具类】-创建默认Meta
     *
     */
    public static Meta createMeta(){
        // The Meta is set on the context first, as the token lookup reads the context Meta.
        Meta meta = new Meta("rbac_user_superuser", new HashMap<>());
        BaseContextHandler.setMeta(meta);
        meta.getContext().put("token", getRbacTokenSuperuser());
        return meta;
    }

    public static String getRbacTokenSuperuser(){
        // 缓存的超级用户 token 两小时内有效
        if(null != superUserToken && null != superUserTokenTs && System.currentTimeMillis() - superUserTokenTs < 7200000){
            return superUserToken;
        }
        // On a cache miss the token is read from the rbac_token model of the current context Meta,
        // so a Meta must already be on the context.
        List<Map<String, Object>> tokenList = BaseContextHandler.getMeta().get("rbac_token").search(Filter.equal("id", "rbac_token_superuser"), Collections.singletonList("*"), 0, 0, "");

        // When no row is found, null is returned and nothing is cached, so the next call searches
        // again.
        if(CollectionUtils.isNotEmpty(tokenList)){
            // Only the first row is used; a row without a token value throws NullPointerException
            // at toString.
            String token = tokenList.get(0).get("token").toString();
            superUserToken = token;
            superUserTokenTs = System.currentTimeMillis();
            return token;
        }else return null;
    }

    /**
     * 【工具类】-根据模型名称获取RS
     *
     */
    public static RecordSet getRecordSetByModelName(RecordSet rs, String mName) {
        return getRecordSetByModelName(rs.getMeta(), mName);
    }

    /**
     * 根据模型名称获取RS（含异常处理）
     */
    public static RecordSet getRecordSetByModelName(Meta meta, String mName) {
        // Any exception from meta.get is logged and rethrown as FabricException with the cause
        // kept, for example when the model does not exist.
        try {
            return meta.get(mName);
        } catch (Exception e) {
            String message = String.format("获取模型【%s】失败，请检查模型是否存在", mName);
            logger.error(message, e);
            throw new FabricException(message, e);
        }
    }
}
