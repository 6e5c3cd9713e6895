/*
 * Provides max, min, avg and sum for script code, each with two overloads. One overload takes
 * BigDecimal varargs. The other takes a list of arbitrary objects, each converted by parsing its
 * toString as a double. All overloads throw a UserException on an empty argument set and skip null
 * elements. getConfigList turns the private MathMethodConfig table into documentation maps under
 * the "iiot.math." prefix.
 */
package com.lanrilor.iiot.apps.program.model.sysFunc;

import com.lanrilor.snest.engine.exception.UserException;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SDK.Model(name = "iiot_program_math_func", parent = "iiot_program_base_func", displayName = "系统日期内置函数", type = SDK.Model.ModelType.Data)
/**
 * 数学运算对象
 */
public class MathFunc extends Model {

    /**
     * Evaluates to "iiot.math." and prefixes the ids, paths and descriptions built in
     * getConfigList.
     */
    public static final String SYSTEM_MATH_FLAG = IiotFunc.IIOT_FLAG + ".math.";


    private static MathFunc instance;

    public static MathFunc getInstance() {
        if (instance == null) {
            synchronized (MathFunc.class) {
                if (instance == null) {
                    instance = new MathFunc();
                }
                return instance;
            }
        }
        return instance;
    }

    public BigDecimal max(BigDecimal... params) {
        if (params.length == 0) {
            throw new UserException("max函数参数不能为空");
        }
        // Nulls are skipped, so when every argument is null the result is null rather than an
        // exception.
        BigDecimal maxResult = null;
        for (BigDecimal item : params) {
            if (item == null) {
                continue;
            }
            if (maxResult == null) {
                maxResult = item;
                continue;
            } else {
                // compareTo ignores scale, so 2.0 and 2.00 compare equal and the earlier one is
                // kept.
                if (maxResult.compareTo(item) < 0) {
                    maxResult = item;
                }
            }
        }
        return maxResult;

    }

    public BigDecimal max(List<Object> params) {
        if (params.size() == 0) {
            throw new UserException("max函数参数不能为空");
        }
        BigDecimal minResult = null;
        for (Object item : params) {
            if (item == null) {
                continue;
            }
            // Text that is not numeric throws NumberFormatException, and precision beyond a double
            // is lost. BigDecimal.valueOf uses the double's string form, so the integer 3 becomes
            // 3.0.
            BigDecimal currData = BigDecimal.valueOf(Double.parseDouble(item.toString()));
            if (minResult == null) {
                minResult = currData;
                continue;
            } else {
                // The kept value is replaced when the current one is larger, so this overload
                // returns the maximum: [3, "7", null, 5] gives 7.0.
                if (minResult.compareTo(currData) < 0) {
                    minResult = currData;
                }
            }
        }
        return minResult;
    }

    public BigDecimal min(BigDecimal... params) {
        if (params.length == 0) {
            throw new UserException("min函数参数不能为空");
        }
        BigDecimal minResult = null;
        for (BigDecimal item : params) {
            if (item == null) {
                continue;
            }
            if (minResult == null) {
                minResult = item;
                continue;
            } else {
                // The kept value is replaced when it is greater than the current one: (4, null,
                // 1.5) gives 1.5.
                if (minResult.compareTo(item) > 0) {
                    minResult = item;
                }
            }
        }
        return minResult;
    }

    public BigDecimal min(List<Object> params) {
        if (params.size() == 0) {
            throw new UserException("min函数参数不能为空");
        }
        BigDecimal minResult = null;
        for (Object item : params) {
            if (item == null) {
                continue;
            }
            // Uses the same toString-to-double conversion as the list max, with the same
            // NumberFormatException on non-numeric text.
            BigDecimal currData = BigDecimal.valueOf(Double.parseDouble(item.toString()));
            if (minResult == null) {
                minResult = currData;
                continue;
            } else {
                if (minResult.compareTo(currData) > 0) {
                    minResult = currData;
                }
            }
        }
        return minResult;
    }

    public BigDecimal avg(BigDecimal... params) {
        if (params.length == 0) {
            throw new UserException("avg函数参数不能为空");
        }
        // Both sum and the count below skip nulls, so nulls drop out of both the numerator and the
        // denominator: avg(2, null, 4) is 6 / 2 = 3.000000000.
        BigDecimal sum = sum(params);
        int count = 0;
        for (BigDecimal item : params) {
            if (item != null) {
                count++;
            }
        }
        // When every argument is null, sum is 0 and is returned directly, which avoids dividing by
        // a zero count.
        if (count == 0) {
            return sum;
        }
        BigDecimal length = new BigDecimal(count);
        // Rounds to nine decimal places, half up: avg(1, 1, 2) is 4 / 3 = 1.333333333.
        return sum.divide(length, 9, RoundingMode.HALF_UP);
    }

    public BigDecimal avg(List<Object> params) {
        if (params.size() == 0) {
            throw new UserException("avg函数参数不能为空");
        }
        BigDecimal sum = sum(params);
        int count = 0;
        for (Object item : params) {
            if (item != null) {
                count++;
            }
        }
        if (count == 0) {
            return sum;
        }
        BigDecimal length = new BigDecimal(count);
        // ROUND_HALF_UP is the int constant for the same rounding as RoundingMode.HALF_UP, so both
        // avg overloads round identically.
        return sum.divide(length, 9, BigDecimal.ROUND_HALF_UP);
    }

    public BigDecimal sum(List<Object> params) {
        if (params.size() == 0) {
            throw new UserException("sum函数参数不能为空");
        }
        // Starts at zero, so an all-null argument set sums to 0, while max and min return null in
        // that case.
        BigDecimal sum = new BigDecimal(0);
        for (Object item : params) {
            if (item == null) {
                continue;
            }
            sum = sum.add(BigDecimal.valueOf(Double.parseDouble(item.toString())));
        }
        return sum;
    }

    public BigDecimal sum(BigDecimal... params) {
        if (params.length == 0) {
            throw new UserException("sum函数参数不能为空");
        }
        BigDecimal sum = new BigDecimal(0);
        for (BigDecimal item : params) {
            if (item == null) {
                continue;
            }
            sum = sum.add(item);
        }
        return sum;
    }

    /**
     * 给文档提供的配置项
     */
    private enum MathMethodConfig {
        MAX("max", "max(#变量1#, #变量2#, #变量n#)", "最大值，多个参数的最大值，参数类型要求数值类型"),
        MIN("min", "min(#变量1#, #变量2#, #变量n#)", "最小值，多个参数的最小值，参数类型要求数值类型"),
        AVG("avg", "avg(#变量1#, #变量2#, #变量n#)", "平均值，多个参数的平均值，参数类型要求数值类型"),
        SUM("sum", "sum(#变量1#, #变量2#, #变量n#)", "求和值，多个参数的求和值，参数类型要求数值类型");

        private String label;
        private String currPath;
        private String describe;

        private MathMethodConfig(String label, String currPath, String describe) {
            this.label = label;
            this.currPath = currPath;
            this.describe = describe;
        }
    }

    public static List<Map> getConfigList() {
        List<Map> result = new ArrayList<>();
        for (MathMethodConfig item : MathMethodConfig.values()) {
            Map itemMap = new HashMap<>();
            // For MAX this gives the id "iiot.math.max" and the path "iiot.math.max(#变量1#, #变量2#,
            // #变量n#)". The describe value is that path, a blank line, then the description.
            itemMap.put("id", MathFunc.SYSTEM_MATH_FLAG + item.label);
            itemMap.put("label", item.label);
            itemMap.put("currPath", item.currPath);
            itemMap.put("path", MathFunc.SYSTEM_MATH_FLAG + item.currPath);
            itemMap.put("describe", MathFunc.SYSTEM_MATH_FLAG + item.currPath + "\n\n" + item.describe);
            result.add(itemMap);
        }
        return result;
    }

}
