package com.lanrilor.iiot.apps.datafabric.utils;

import com.lanrilor.snest.engine.rule.Filter;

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
        // Builds a new filter and leaves the input untouched, but non-FilterOp entries are dropped
        // and every kept term is rejoined with AND.
        Filter filterCopy = new Filter();
        for (Object filterOp : filter) {
            if (!(filterOp instanceof Filter.FilterOp)) {
                continue;
            }
            Filter.FilterOp child = (Filter.FilterOp) filterOp;
            String field = child.getField().toString();
            Object value = child.getValue();
            // Throws NullPointerException when fieldByRemove is null.
            if (!fieldByRemove.equals(field)) {
                filterCopy.and(Filter.where(field, child.op, value));
            }
        }
        return filterCopy;
    }

    public static Filter removeDataModelIdByFilter(Filter filter) {
        if (Objects.isNull(filter)) {
            return null;
        }
        Filter filterCopy = new Filter();
        for (Object filterOp : filter) {
            if (!(filterOp instanceof Filter.FilterOp)) {
                continue;
            }
            Filter.FilterOp child = (Filter.FilterOp) filterOp;
            String field = child.getField().toString();
            Object value = child.getValue();
            if (!"data_model_id".equals(field)) {
                filterCopy.and(Filter.where(field, child.op, value));
            }
        }
        return filterCopy;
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
