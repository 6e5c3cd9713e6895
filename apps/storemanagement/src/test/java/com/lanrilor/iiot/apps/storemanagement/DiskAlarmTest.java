package com.lanrilor.iiot.apps.storemanagement;

import static com.lanrilor.iiot.apps.storemanagement.StoreEngine.RUN;
import static com.lanrilor.iiot.apps.storemanagement.StoreEngine.map;
import static com.lanrilor.iiot.apps.storemanagement.StoreEngine.model;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lanrilor.iiot.wecom.WeComStub;
import com.lanrilor.snest.engine.rule.Filter;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The disk check (checkDish) of the default store against its alarm thresholds: a storage alarm is
 * kept in iiot_store_alarm_history and sent through the storage-alarm send policy
 * (messagepolicystoremanagement) to the WeCom stand-in's webhook robot.
 */
class DiskAlarmTest {
    /**
     * The channel URL is built from port(), so the stub must be started before the send chain is
     * made.
     */
    private static WeComStub wecom;

    /**
     * Builds the send chain once: a user, a group holding that user, a webhook channel to the
     * stub, a text template and an enabled storemanagement policy joining them. RUN in every name
     * keeps runs apart.
     */
    @BeforeAll
    static void sendPolicy() throws Exception {
        wecom = WeComStub.start(0);
        StoreEngine.engine();
        String user = model("rbac_user").create(map("login", "sm_" + RUN, "name", "S", "mobile", "13700000001")).getId();
        String group = model("iiot_messagepush_receive_group").create(map("name", "smg_" + RUN)).getId();
        model("iiot_messagepush_receive_group_detail").call("batch_update", group, new HashSet<>(Collections.singletonList(user)));
        String channel = model("iiot_messagepush_channel").create(map("type_key", "webhook", "name", "smh_" + RUN,
                "webhook_url", "http://127.0.0.1:" + wecom.port() + "/cgi-bin/webhook/send?key=" + RUN)).getId();
        // The template joins condition and content with ": ", which is the text the stub is
        // expected to receive.
        String template = model("iiot_messagepush_template").create(map("type_key", "webhook", "name", "smt_" + RUN,
                "content", "#condition#: #content#", "content_type", "text")).getId();
        model("iiot_message_sendpolicy").create(map("type_key", "storemanagement", "name", "smp_" + RUN, "is_enable", "1",
                "receive_group_ids", Collections.singletonList(group),
                "channel_configs", JSON.toJSONString(Collections.singletonList(map("channel_type", "webhook", "channel_id", channel, "template_id", template)))));
    }

    @AfterAll
    static void stop() {
        wecom.stop();
    }

    /**
     * Replaces the config with one disk alarm; RUN in the content lets alarms() find only this
     * run's rows.
     */
    private static void alarmWhen(String condition, double threshold) {
        model("iiot_store_config").call("update", map("default_db", "iiot_influxdb", "alarms", Collections.singletonList(
                map("id", "1", "alarm_type", "disk", "alarm_condition", condition, "alarm_threshold", threshold,
                        "alarm_content", "node #host# " + RUN + " at #store#G"))));
    }

    private static List<Map<String, Object>> alarms() {
        return model("iiot_store_alarm_history").search(Filter.like("content", RUN), Arrays.asList("time", "condition", "content"), 100, 0, "");
    }

    @Test
    void aDiskPastTheThresholdRaisesAStorageAlarmThatIsSent() {
        // ">=" with a threshold of 0.0 holds for any disk, so exactly one alarm must follow.
        alarmWhen(">=", 0.0);
        model("iiot_store_config").call("checkDish");

        List<Map<String, Object>> raised = alarms();
        assertEquals(1, raised.size(), String.valueOf(raised));
        assertEquals("磁盘空间>=0.0G", raised.get(0).get("condition"));
        String content = (String) raised.get(0).get("content");
        // #host# is filled with the node address and #store# with a size to four decimals.
        assertTrue(content.matches("node 127\\.0\\.0\\.1 " + RUN + " at \\d+\\.\\d{4}G"), content);
        String expected = "磁盘空间>=0.0G: " + content;
        // The stub is polled for up to 5 s rather than checked once.
        assertTrue(StoreEngine.waitFor(5000, () -> wecom.received().stream()
                .anyMatch(m -> expected.equals(m.getJSONObject("body").getJSONObject("text").getString("content")))), String.valueOf(wecom.received()));

        // below the threshold of an alarm on "<" nothing is raised
        alarmWhen("<", 0.0);
        model("iiot_store_config").call("checkDish");
        // Still one, because no size is below 0.
        assertEquals(1, alarms().size());
    }
}
