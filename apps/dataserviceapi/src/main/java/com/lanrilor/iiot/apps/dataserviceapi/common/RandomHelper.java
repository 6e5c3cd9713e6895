/*
 * Produces sample values for thing properties. getRandomValue reads a property's definition from
 * the iiot_thing_property model and, when no value is stored, builds a random one that fits its
 * data type, using the string, date-time and JSON generators defined here.
 */
package com.lanrilor.iiot.apps.dataserviceapi.common;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.commons.lang3.StringUtils;

public class RandomHelper {
    /**
     * Uses lowercase letters a to z only; a length of zero or less gives an empty string.
     */
    public static String generateRandomString(int length) {
        Random random = new Random();
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < length; i++) {
            char c = (char) (random.nextInt(26) + 'a');
            sb.append(c);
        }

        return sb.toString();
    }

    public static String generateRandomDateTime() {
        Random random = new Random();
        long currentMillis = System.currentTimeMillis();
        // The offset is never negative, so the result is never earlier than now; Date.toString
        // renders it in the default time zone.
        long randomMillis = currentMillis + random.nextInt(1471228928);

        return new java.util.Date(randomMillis).toString();
    }

    public static Map generateRandomJson() {
        Map<String, Object> json = new HashMap<>();
        json.put("value", generateRandomString(5));

        return json;
    }
    public static Object getRandomValue(RecordSet rs,String entityId, String propertyId){
        Object value = null;
        if ((StringUtils.isBlank(entityId))||(StringUtils.isBlank(propertyId))) {
           return value;
        }
        List<Map<String, Object>> list = rs.getMeta().get("iiot_thing_property").search(Filter.AND(com.lanrilor.snest.engine.rule.Filter.equal("entity_id", entityId), com.lanrilor.snest.engine.rule.Filter.equal("custom_property_id", propertyId)), Arrays.asList("name","custom_property_id", "data_type", "min_value", "max_value", "decimal_digits","value"), 1, 0, "");
        // Returns null when no row matches; otherwise only the first row returned is used, and a
        // stored value takes precedence over a random one.
        if (list.size()==0) {
            return value;
        }
        Map<String, Object> propertyMap = list.get(0);
        if (propertyMap.get("value")!=null) {
            return propertyMap.get("value");
        }
        Double min=0.0;
        Double max=1000.0;
        // min_value and max_value must be stored as Double for these casts; when a bound is
        // absent, the range falls back to 0 to 1000.
        if (propertyMap.get("min_value")!=null) {min=(Double)propertyMap.get("min_value");}
        if (propertyMap.get("max_value")!=null) {max=(Double)propertyMap.get("max_value");}
        String dataType=(String)propertyMap.get("data_type");

        Random random = new Random();

        // Matching is case-insensitive. data_type must be present, and an unknown type throws
        // IllegalArgumentException.
        switch (dataType.toLowerCase()) {
            case "string":
                value=RandomHelper.generateRandomString(10);
                break;
            case "integer":
                // Scaling by max - min + 1 and truncating makes both ends reachable: with 0 and
                // 1000, nextDouble in [0,1) gives 0 to 1000.99..., which casts to 0 to 1000.
                value=(int) (min+ (max - min + 1) * random.nextDouble());
                break;
            case "long":
                value= (long) (min+ (max - min + 1) * random.nextDouble());
                break;
            case "double":
                // 生成指定范围内的随机double值并保留精度
                double randomDouble = min + (max - min) * random.nextDouble();
                // decimal_digits is used as a DecimalFormat pattern. With "0.00", 12.3456 formats
                // to "12.35" and parses back to 12.35. The double range excludes max itself.
                DecimalFormat decimalFormat = new DecimalFormat((String) propertyMap.get("decimal_digits"));
                value=Double.parseDouble(decimalFormat.format(randomDouble));
                break;
            case "boolean":
                value=random.nextBoolean();
                break;
            case "datetime":
                value=generateRandomDateTime();
                break;
            case "json":
                value=generateRandomJson();
                break;
            default:
                throw new IllegalArgumentException("Invalid data type: " + dataType);
        }

        return value;
    }
}
