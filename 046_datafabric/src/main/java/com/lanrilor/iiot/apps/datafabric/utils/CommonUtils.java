package com.lanrilor.iiot.apps.datafabric.utils;

import com.lanrilor.snest.engine.rule.Filter;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class CommonUtils {

    /**
     * Only the exact string "1" yields true; null, "true" or "0" all yield false.
     */
    public static Boolean parseBoolean(String string) {
        return "1".equals(string);
    }

    public static String getDataModelIdByFilter(Filter filter) {
        if (Objects.isNull(filter)) {
            return null;
        }
        String dataModelId = null;
        // Only top-level FilterOp entries are inspected; nested groups are skipped, so a
        // data_model_id inside one is never found. If several equality terms match, the last one
        // wins.
        for (Object filterOp : filter) {
            if (!(filterOp instanceof Filter.FilterOp)) {
                continue;
            }

            Filter.FilterOp child = (Filter.FilterOp) filterOp;
            String field = child.getField().toString();
            Object value = child.getValue();
            if ("data_model_id".equals(field)
                    && "=".equals(child.getOp())) {
                // Throws ClassCastException if the matched value is not a String.
                dataModelId = (String) value;
            }
        }
        return dataModelId;
    }

    public static Filter removeFieldByFilter(Filter filter, String fieldByRemove) {
        if (Objects.isNull(filter)) {
            return null;
        }
        // Builds a new filter and leaves the input untouched; operators and nested groups are kept
        // (as one flat prefix expression, see flatPolish).
        Filter filterCopy = new Filter();
        for (Object filterOp : flatPolish(filter)) {
            if (!(filterOp instanceof Filter.FilterOp)) {
                //运算符原样保留
                filterCopy.add(filterOp);
                continue;
            }
            Filter.FilterOp child = (Filter.FilterOp) filterOp;
            String field = child.getField().toString();
            Object value = child.getValue();
            // Throws NullPointerException when fieldByRemove is null.
            if (!fieldByRemove.equals(field)) {
                filterCopy.add(Filter.where(field, child.op, value));
            } else {
                //去掉的条件以空Filter占位（不再限制），运算符的操作数保持完整
                filterCopy.add(new Filter());
            }
        }
        return flatPolish(filterCopy);
    }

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
        for (int i = filter.size() - 1; i >= 0; i--) {
            Object item = filter.get(i);
            if ("&".equals(item) || "|".equals(item)) {
                Filter left = stack.poll(), right = stack.poll();
                boolean free = left == null || left.isEmpty() || right == null || right.isEmpty();
                stack.push("&".equals(item) ? Filter.AND(left, right) : free ? new Filter() : Filter.OR(left, right));
            } else if ("!".equals(item)) {
                if (stack.peek() != null && !stack.peek().isEmpty()) stack.peek().add(0, "!");
            } else {
                stack.push(item instanceof Filter ? flatPolish((Filter) item) : new Filter(Collections.singletonList(item)));
            }
        }
        Filter flat = new Filter();
        for (Filter expression : stack) {
            flat.and(expression);
        }
        return flat;
    }

    /**
     * Returns the first map whose "id" equals dataFieldId, or null when none match.
     */
    public static Map<String, Object> getDataFieldById(List<Map<String, Object>> dataFieldList, String dataFieldId) {
        for (Map<String, Object> dataField : dataFieldList) {
            if (dataFieldId.equals(dataField.get("id"))) {
                return dataField;
            }
        }
        return null;
    }
}
