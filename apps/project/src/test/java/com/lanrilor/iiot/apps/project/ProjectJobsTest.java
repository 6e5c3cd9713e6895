package com.lanrilor.iiot.apps.project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanrilor.snest.engine.boot.EngineBoot;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** Job 14 (project): projects are created and searched with a leading "all" row; default values get a time suffix. */
class ProjectJobsTest {

    private static RecordSet projects() {
        Meta meta = EngineBoot.start().meta();
        return meta.get("iiot_project");
    }

    @Test
    void searchIncludeAllPutsAllRowFirst() {
        // A random name keeps the filter to this test's one row.
        String name = "prj_" + UUID.randomUUID().toString().substring(0, 8);
        Map<String, Object> values = new HashMap<>();
        values.put("name", name);
        values.put("project_code", name + "_code");
        values.put("desc", "line 1");
        RecordSet created = projects().create(values);

        @SuppressWarnings("unchecked")
        List<Map<String, Object>> rows = (List<Map<String, Object>>) projects().call("searchIncludeAll",
                Filter.equal("name", name), new ArrayList<>(Arrays.asList("name", "desc")), 10, 0, null);
        // The synthetic "all" row comes first with id "0" and "全部" in each requested field, then
        // the real match.
        assertEquals(2, rows.size());
        assertEquals("0", rows.get(0).get("id"));
        assertEquals("全部", rows.get(0).get("name"));
        assertEquals("全部", rows.get(0).get("desc"));
        assertEquals(created.getId(), rows.get(1).get("id"));
        assertEquals(name, rows.get(1).get("name"));
    }

    @Test
    void defaultValueGetsTimeSuffix() {
        Map<String, String> fields = new HashMap<>();
        fields.put("name", "项目");
        @SuppressWarnings("unchecked")
        Map<String, Object> result = (Map<String, Object>) projects().call("getDefaultValue", fields);
        String value = (String) result.get("name");
        // The suffix is "_" and three two-digit groups, then six digits.
        assertTrue(value.matches("项目_\\d{2}_\\d{2}_\\d{2}_\\d{6}"), value);
    }
}
