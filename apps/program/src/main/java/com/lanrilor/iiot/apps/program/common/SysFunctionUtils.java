/*
 * Splits a system function call string into its name and argument list, and resolves an entity
 * mark to its id by querying RecordSet metadata, caching the fallback lookup for the whole
 * process.
 */
package com.lanrilor.iiot.apps.program.common;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class SysFunctionUtils {

    /**
     * Holds only results of the second lookup, misses included as empty strings; it is static and
     * never cleared, so entries last as long as the class.
     */
    private static final Map<String, String> entityMark2Id = new HashMap<>();

    /**
     * Returns null when there is no "(", no ")" after it, or the arguments are blank; the first
     * ")" ends the list, so nested calls are cut short. Example: iiotAvg( 'x', y) gives type
     * iiotAvg and params [x, y].
     */
    public static SysFunctionParam parseSysFunc(String functionStr) {
        int leftBracketIndex = functionStr.indexOf("(");
        if (leftBracketIndex < 0) {
            return null;
        }
        String sysFunctionType = functionStr.substring(0, leftBracketIndex);
        int rightBracketIndex = functionStr.indexOf(")");
        if (rightBracketIndex >= 0 && rightBracketIndex >= leftBracketIndex) {
            String paramsStr = functionStr.substring(leftBracketIndex + 1, rightBracketIndex);
            if (StringUtils.isBlank(paramsStr)) {
                return null;
            }
            // Spaces and quotes are removed inside values too, so 'a b' becomes ab.
            paramsStr = paramsStr.replace(" ", "").replace("\"", "").replace("'", "");
            String[] paramsArr = paramsStr.split(",");
            SysFunctionParam sysFunctionParam = new SysFunctionParam();
            sysFunctionParam.sysFunctionType = sysFunctionType;
            sysFunctionParam.params = Arrays.asList(paramsArr);
            return sysFunctionParam;
        } else {
            return null;
        }
    }

    public static String getEntityIdByMark(RecordSet rs, String entityMark) {
        List<Map<String, Object>> entityList = rs.getMeta().get("iiot_entity_info")
                .search(Filter.equal("mark", entityMark), Arrays.asList("id", "mark"), 1, 0, null);
        if (CollectionUtils.isNotEmpty(entityList)) {
            return entityList.get(0).get("id").toString();
        }
        // Checked only after the first table misses, so that query still runs on every call; a
        // cached empty string means the second table had no match.
        if (entityMark2Id.containsKey(entityMark)) {
            return entityMark2Id.get(entityMark);
        }
        List<Map<String, Object>> mapList = rs.getMeta().get(ProgramConstant.IIOT_THING_ENTITY).
                search(Filter.equal("mark", entityMark), Collections.singletonList("id"), 1, 0, "");
        if (CollectionUtils.isNotEmpty(mapList)) {
            String entityId = (String) mapList.get(0).get("id");
            entityMark2Id.put(entityMark, entityId);
            return entityId;
        }
        entityMark2Id.put(entityMark, "");
        return "";
    }
}
