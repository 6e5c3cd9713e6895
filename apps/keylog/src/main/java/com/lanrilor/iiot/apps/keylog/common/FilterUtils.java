package com.lanrilor.iiot.apps.keylog.common;

import com.lanrilor.snest.engine.rule.Filter;

public class FilterUtils {

    /**
     * 提取filter中某字段小于等于的参数
     */
    public static Object getLessOrEqualParameter(final Filter filter, final String name) {
        // Only the entries directly in this filter are checked, not nested groups. The first "<="
        // condition on the field wins. null means the field has no upper bound here.
        for (int i = 0; i < filter.size(); i++) {
            Object obj = filter.get(i);
            if (obj instanceof Filter.FilterOp) {
                Filter.FilterOp test = (Filter.FilterOp) obj;
                if (name.equals(test.getField()) && "<=".equals(test.getOp())) {
                    return test.getValue();
                }
            }
        }

        return null;
    }

    /**
     * 提取filter中某字段大于等于的参数
     */
    public static Object getGreaterOrEqualParameter(final Filter filter, final String name) {
        // Same scan as above, for the first ">=" condition; null when there is none.
        for (int i = 0; i < filter.size(); i++) {
            Object obj = filter.get(i);
            if (obj instanceof Filter.FilterOp) {
                Filter.FilterOp test = (Filter.FilterOp) obj;
                if (name.equals(test.getField()) && ">=".equals(test.getOp())) {
                    return test.getValue();
                }
            }
        }

        return null;
    }

}
