/*
 * Exercises three base helpers. The iiot_base_db_datasource RPC must echo the url and username
 * from dbcp.properties. The iiot_base_group model must refuse duplicate names under one parent and
 * model. iiot_cron_utils must validate expressions and work out the next fire. The group test
 * names every row with the run id and removes children before the root in finally, using callSuper
 * on Group to bypass the group's own delete.
 */
package com.lanrilor.iiot.apps.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.lanrilor.iiot.apps.base.common.DateUtil;
import com.lanrilor.iiot.apps.base.model.group.Group;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.ConfigUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The datasource lookup from dbcp.properties, groups and the cron helper.
 */
class ToolsTest {

    @Test
    void datasourceFromDbcpProperties() {
        JSONObject answer = TestEngine.rpc("iiot_base_db_datasource", "getIiotDatasource", Map.of());
        JSONObject ds = answer.getJSONObject("result");
        // The expected url and username are read from the same dbcp.properties file. The type is
        // always "iiot_mysql".
        assertEquals(ConfigUtils.load("dbcp.properties").getProperty("url"), ds.get("url"));
        assertEquals("iiot_mysql", ds.get("type"));
        assertEquals(ConfigUtils.load("dbcp.properties").getProperty("username"), ds.get("username"));
    }

    @Test
    void groupsAreUniquePerParentAndModel() {
        RecordSet groups = TestEngine.meta().get("iiot_base_group");
        String name = "line_" + TestEngine.RUN;
        // A null parent makes this a root-level group.
        RecordSet root = groups.create(group(name, null));
        try {
            RecordSet child = groups.create(group("cell_" + TestEngine.RUN, root.getId()));
            // the same name under the same parent and model is refused; under another parent it is not
            assertThrows(RuntimeException.class, () -> groups.create(group("cell_" + TestEngine.RUN, root.getId())));
            RecordSet other = groups.create(group("cell_" + TestEngine.RUN, null));
            // Moving the child to root level under the root's own name clashes with the root,
            // which has the same null parent and model.
            assertThrows(RuntimeException.class, () -> child.update(new HashMap<String, Object>() {{
                put("name", name);
                put("parent_id", null);
            }}));
            other.update(new HashMap<String, Object>() {{
                put("name", "cell2_" + TestEngine.RUN);
            }});
            // The rename of the root-level duplicate is accepted, leaving exactly one group with
            // the new name.
            assertEquals(1, groups.count(Filter.equal("name", "cell2_" + TestEngine.RUN)));
            // This group has no parent, so the cleanup below, which only covers the root's
            // children and the root, would not reach it.
            groups.browse(other.getId()).callSuper(Group.class, "delete");
        } finally {
            // the group's own delete asks the resource model (iiot_thing_entity, thing app) first
            groups.search(Filter.equal("parent_id", root.getId()), Arrays.asList("id"))
                    .forEach(r -> groups.browse((String) r.get("id")).callSuper(Group.class, "delete"));
            groups.browse(root.getId()).callSuper(Group.class, "delete");
        }
    }

    @Test
    void cronValidateAndNextTime() {
        RecordSet cron = TestEngine.meta().get("iiot_cron_utils");
        assertTrue((Boolean) cron.call("validate", "0 0/5 * * * ?"));
        assertFalse((Boolean) cron.call("validate", "not a cron"));
        long now = System.currentTimeMillis();
        // the time from the given moment to the next fire
        long wait = (Long) cron.call("getNextExecutionTimestamp", "0 0/5 * * * ?", now);
        // For a five-minute schedule the wait lies in the range greater than 0 and at most 300000
        // ms. With now 299000 ms past a boundary, the wait is 1000.
        assertTrue(wait > 0 && wait <= 5 * 60 * 1000L, "wait " + wait);
        // Adding the wait lands on a whole multiple of five minutes since the epoch, such as
        // 300000 or 600000.
        assertEquals(0, (now + wait) % (5 * 60 * 1000L));
        // the next fire as text (the wait is added to the clock when the text is made)
        String text = cron.call("getNextExecutionTime", "0 0/5 * * * ?", null);
        long parsed = DateUtil.toTimeMillis(text);
        // The parsed text is at least now + wait and under a second after it, because the text is
        // made a little after now.
        assertTrue(parsed >= now + wait && parsed - (now + wait) < 1000, text);
    }

    @Test
    void cronNextTimeFromGivenLastExecution() {
        RecordSet cron = TestEngine.meta().get("iiot_cron_utils");
        // A last run 24 hours back shows the result is counted from the given moment, not from the
        // clock.
        long last = System.currentTimeMillis() - 24 * 60 * 60 * 1000L;
        long wait = (Long) cron.call("getNextExecutionTimestamp", "0 0/5 * * * ?", last);
        String text = cron.call("getNextExecutionTime", "0 0/5 * * * ?", last);
        // With an explicit start, the text and the timestamp agree to the millisecond.
        assertEquals(last + wait, DateUtil.toTimeMillis(text), text);
    }

    /**
     * Every group uses the same resource model, so uniqueness in the test depends only on name and
     * parent.
     */
    private static Map<String, Object> group(String name, String parent) {
        Map<String, Object> g = new HashMap<>();
        g.put("name", name);
        g.put("resource_model_name", "iiot_thing_entity");
        g.put("parent_id", parent);
        return g;
    }
}
