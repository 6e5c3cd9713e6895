/*
 * Parses the host, port, database and schema out of a PostgreSQL JDBC URL, and turns driver
 * PgArray values into Java lists. The URL getters each apply one shared named-group pattern and
 * return null when it finds no match. toArray returns every non-PgArray value unchanged, so it can
 * be called on values of any type.
 */
package com.lanrilor.iiot.apps.systemstore.utils;

import com.lanrilor.iiot.apps.systemstore.common.SystemStoreConstant;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import org.postgresql.jdbc.PgArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PostgresqlDbUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(PostgresqlDbUtils.class);


    /**
     * Each getter matches on its own and takes its group from the first match find() locates; the
     * port is left as a string.
     */
    public static String getHostFromJDBCUrl(String url) {
        Matcher matcher = SystemStoreConstant.POSTGRESQL_JDBC_URL_PATTERN.matcher(url);
        if (matcher.find()) {
            return matcher.group("host");
        }
        return null;
    }

    public static String getPortFromJDBCUrl(String url) {
        Matcher matcher = SystemStoreConstant.POSTGRESQL_JDBC_URL_PATTERN.matcher(url);
        if (matcher.find()) {
            return matcher.group("port");
        }
        return null;
    }

    public static String getDbNameFromJDBCUrl(String url) {
        Matcher matcher = SystemStoreConstant.POSTGRESQL_JDBC_URL_PATTERN.matcher(url);
        if (matcher.find()) {
            return matcher.group("database");
        }
        return null;
    }

    public static String getSchemaNameFromJDBCUrl(String url) {
        Matcher matcher = SystemStoreConstant.POSTGRESQL_JDBC_URL_PATTERN.matcher(url);
        if (matcher.find()) {
            return matcher.group("schema");
        }
        return null;
    }

    /**
     * Unwraps a PgArray through getArray and returns a List of its elements; for example, an int[]
     * {1, 2} becomes a List<Integer> [1, 2]. Input that is not a PgArray, including null, comes
     * back unchanged.
     */
    public static Object toArray(Object value) {
        if (value instanceof PgArray) {
            try {
                Object array = ((PgArray) value).getArray();
                if (array instanceof Object[]) {
                    Object[] objects = (Object[]) array;
                    // Arrays.asList gives a fixed-size list backed by the driver's array, so add
                    // or remove on it throws.
                    value = Arrays.asList(objects);
                } else if (array instanceof int[]) {
                    int[] objects = (int[]) array;
                    // Primitive int, long and double arrays have matching streams, so boxed()
                    // turns them into lists of wrapper objects.
                    value = Arrays.stream(objects).boxed().collect(Collectors.toList());
                } else if (array instanceof long[]) {
                    long[] objects = (long[]) array;
                    value = Arrays.stream(objects).boxed().collect(Collectors.toList());
                } else if (array instanceof double[]) {
                    double[] objects = (double[]) array;
                    value = Arrays.stream(objects).boxed().collect(Collectors.toList());
                } else if (array instanceof float[]) {
                    float[] objects = (float[]) array;
                    // The JDK has no float or boolean streams, so these two types are boxed with a
                    // plain loop.
                    List<Float> floats = new ArrayList<>();
                    for (float o : objects) {
                        floats.add(o);
                    }
                    value = floats;
                } else if (array instanceof boolean[]) {
                    boolean[] objects = (boolean[]) array;
                    List<Boolean> booleans = new ArrayList<>();
                    for (boolean o : objects) {
                        booleans.add(o);
                    }
                    value = booleans;
                } else {
                    // Any other result from getArray is passed back as is, not as a list.
                    value = array;
                }
            } catch (Exception e) {
                // A failed conversion is logged as a warning and yields null, so the caller gets
                // null instead of an exception.
                LOGGER.warn("PgArray数据类型转换失败", e);
                value = null;
            }
        }
        return value;
    }

}
