/*
 * Produces random sample values for a thing property. getRandomValue looks up the property's
 * definition in the iiot_thing_property metadata by entity id and custom property id, then picks a
 * generator from its data_type. String and datetime types go to generateRandomString and
 * generateRandomDateTime, while numeric types draw from min_value and max_value. Each method
 * creates its own Random, so no state is shared between calls.
 */
package com.lanrilor.iiot.apps.dataservice.common;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.commons.lang3.StringUtils;

/**
 * 生成随机值
 */
public class RandomHelper {
    /**
     * 生成字母随机
     * @param length
     * @return
     */
    public static String generateRandomString(int length) {
        // A new unseeded Random is made on each call, so the sequence cannot be reproduced.
        Random random = new Random();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            // nextInt(26) gives 0 to 25, so each character is a lowercase letter from 'a' to 'z';
            // a length of zero or less returns an empty string.
            char c = (char) (random.nextInt(26) + 'a');
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * 生成随机时间
     * @return
     */
    public static String generateRandomDateTime() {
        Random random = new Random();
        long currentMillis = System.currentTimeMillis();
        // Adds a non-negative offset below the fixed bound, so the result is never earlier than
        // the current time.
        long randomMillis = currentMillis + random.nextInt(1471228928);
        Date date = new Date(randomMillis);
        // Returned in Date.toString form in the JVM default time zone, not as an ISO string.
        return date.toString();
    }

    /**
     * 生成随机值
     * @param rs
     * @param entityId
     * @param propertyId
     * @return
     */
    public static Object getRandomValue(RecordSet rs,String entityId,String propertyId) {
        Object value = null;
        // Blank ids return null before any metadata query is made.
        if (StringUtils.isBlank(entityId)||StringUtils.isBlank(propertyId)){
            // entityId:propertyId为空，不赋值
            return value;
        }
        // Queries the property definition for this entity and custom property id, selecting only
        // the columns used below; only the first returned row is read.
        List<Map<String, Object>> list = rs.getMeta()
                .get("iiot_thing_property")
                .search(
                        Filter.AND(
                                Filter.equal("entity_id", entityId),
                                Filter.equal("custom_property_id", propertyId)),
                        Arrays.asList("name", "custom_property_id","data_type","min_value","max_value","decimal_digits"),
                        1,
                        0,
                        "");
        if (list.size()==0){
            // 上面 实体:属性 未能获取到,不赋值
            return value;
        }
        Map<String, Object> propertyMap = list.get(0);
        // These defaults give a range of 0 to 1000 when the definition leaves a bound empty.
        Double min = 0.0;
        Double max = 1000.0;
        if (propertyMap.get("min_value") != null) {
            // Stored bounds must be Double, because any other numeric type fails this cast.
            min = (Double) propertyMap.get("min_value");
        }

        if (propertyMap.get("max_value") != null) {
            max = (Double) propertyMap.get("max_value");
        }

        // data_type must be present, since a null value fails at toLowerCase; matching below
        // ignores case.
        String dataType = (String) propertyMap.get("data_type");
        Random random = new Random();
        switch (dataType.toLowerCase()) {
            case "string":
                value = generateRandomString(10);
                break;

            case "integer":
                // Adding 1 lets max be reached after truncation: with min 1 and max 5 the product
                // spans [1, 6), so the cast yields 1 to 5.
                value = (int) (min + (max - min + 1) * random.nextDouble());
                break;

            case "long":
                value = (long) (min + (max - min + 1) * random.nextDouble());
                break;

            case "double":
                // There is no +1 here, so the value stays within [min, max).
                double randomDouble = min + (max - min) * random.nextDouble();
                // decimal_digits is read as a DecimalFormat pattern: with "0.00", 3.14159 is
                // formatted as "3.14" and then parsed back to a double.
                DecimalFormat decimalFormat = new DecimalFormat((String) propertyMap.get("decimal_digits"));
                value = Double.parseDouble(decimalFormat.format(randomDouble));
                break;

            case "boolean":
                value = random.nextBoolean();
                break;
            case "datetime":
                value = generateRandomDateTime();
                break;

            default:
                // An unknown data type throws instead of returning null.
                throw new IllegalArgumentException("Invalid data type: " + dataType);
        }
        return value;
    }
}
