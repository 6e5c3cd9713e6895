package com.lanrilor.iiot.apps.aigc;

import static com.lanrilor.iiot.apps.aigc.AigcEngine.RUN;
import static com.lanrilor.iiot.apps.aigc.AigcEngine.map;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lanrilor.iiot.apps.aigc.common.Constant;
import com.lanrilor.iiot.apps.aigc.dto.ChatDTO;
import com.lanrilor.iiot.apps.aigc.model.Chart;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.rule.Filter;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Job 6 (aigc): conversations, their history, the platform registry, the server address changed live. */
class ConversationTest {

    @Test
    void conversationsGroupedByDayPerUserAndDeleted() {
        String user = "conv_" + RUN;
        JSONObject created = AigcEngine.rpc("iiot_aigc_user_conversation", "createConversation", map(), user).getJSONObject("result");
        String id = created.getString("id");
        assertEquals("你好，有什么可以帮助你！", created.getString("welcome"));
        String other = AigcEngine.rpc("iiot_aigc_user_conversation", "createConversation", map(), "other_" + RUN)
                .getJSONObject("result").getString("id");

        JSONObject groups = AigcEngine.rpc("iiot_aigc_user_conversation", "searchConversationByGroup",
                map("properties", Arrays.asList("*"), "limit", 100, "offset", 0), user).getJSONObject("result");
        // grouped by the day of createAt as stored
        String day = AigcEngine.meta().get("iiot_aigc_user_conversation").browse(id).read(Arrays.asList("createAt"))
                .get(0).get("createAt").toString().substring(0, 10);
        JSONArray todays = groups.getJSONArray(day);
        assertTrue(todays != null, groups.toJSONString());
        assertEquals(1, todays.size(), groups.toJSONString());
        assertEquals(id, todays.getJSONObject(0).getString("id"));
        assertEquals("新的对话", todays.getJSONObject(0).getString("keyword"));
        assertEquals(user, todays.getJSONObject(0).getString("userId"));
        assertTrue(!groups.toJSONString().contains(other));

        AigcEngine.rpc("iiot_aigc_user_conversation", "delete", map("ids", Arrays.asList(id)), user);
        groups = AigcEngine.rpc("iiot_aigc_user_conversation", "searchConversationByGroup",
                map("properties", Arrays.asList("*"), "limit", 100, "offset", 0), user).getJSONObject("result");
        assertTrue(groups.isEmpty(), groups.toJSONString());
    }

    @Test
    void historyInTimeOrder() {
        Meta meta = AigcEngine.meta();
        RecordSet history = meta.get("iiot_aigc_user_conversation_history");
        String session = "s_" + RUN;
        String later = history.create(map("sessionId", session, "role", Constant.AI_CONVERSATION_ROLE_ASSISTANT, "content", "答",
                "createAt", new Date(System.currentTimeMillis() + 1000))).getId();
        history.create(map("sessionId", session, "role", Constant.AI_CONVERSATION_ROLE_USER, "content", "问", "createAt", new Date()));
        List<Map<String, Object>> rows = history.search(Filter.equal("sessionId", session), Arrays.asList("role", "content"), 10, 0, null);
        assertEquals(Arrays.asList("问", "答"), Arrays.asList(rows.get(0).get("content"), rows.get(1).get("content")));
        history.browse(later).update(map("content", "新答"));
        history.browse(later).delete();
        rows = history.search(Filter.equal("sessionId", session), Arrays.asList("content"), 10, 0, null);
        assertEquals(1, rows.size());
    }

    @Test
    void platformDefaultsFillTheChatRequest() {
        Meta meta = AigcEngine.meta();
        String code = "p_" + RUN;
        meta.get("iiot_aigc_platform").create(map("name", "平台", "code", code, "maxtokens", 2048L));

        ChatDTO chat = new ChatDTO();
        chat.setPlatform(code);
        chat.setPrompt("hi");
        chat.validate();
        assertEquals(code, chat.initPlatform().getCode());
        assertEquals(0.25f, chat.getTemperature(), 1e-6);
        assertEquals(2048L, chat.getMaxTokens());

        ChatDTO own = new ChatDTO();
        own.setPlatform(code);
        own.setTemperature(0.9f);
        own.initPlatform();
        assertEquals(0.9f, own.getTemperature(), 1e-6);

        ChatDTO unknown = new ChatDTO();
        unknown.setPlatform("none_" + RUN);
        assertThrows(AppException.class, unknown::initPlatform);
        assertThrows(IllegalArgumentException.class, new ChatDTO()::validate);
    }

    @Test
    void serverAddressFollowsTheSettingsLive() {
        Meta meta = AigcEngine.meta();
        String url = AigcEngine.serverUrl();
        try {
            AigcEngine.setting(meta, "aigc_server_ip", "127.0.0.2");
            assertTrue(AigcEngine.waitFor(5000, () -> Chart.CANCEL_SERVICE_URL.equals(
                    "http://127.0.0.2:" + AigcEngine.serverPort() + "/api/cancel_request")), Chart.CANCEL_SERVICE_URL);
            AigcEngine.setting(meta, "aigc_server_port", "1");
            assertTrue(AigcEngine.waitFor(5000, () -> Chart.EXTERNAL_SERVICE_URL.equals("http://127.0.0.2:1/api/chat/stream")),
                    Chart.EXTERNAL_SERVICE_URL);
        } finally {
            AigcEngine.setting(meta, "aigc_server_ip", "127.0.0.1");
            AigcEngine.setting(meta, "aigc_server_port", String.valueOf(AigcEngine.serverPort()));
            assertTrue(AigcEngine.waitFor(5000, () -> Chart.EXTERNAL_SERVICE_URL.equals(url + "/api/chat/stream")));
        }
        // a message of another key changes nothing
        RecordSet async = meta.get("iiot_aigc_config_async");
        assertEquals("", async.call("analysisMessageFlag", "other_key|a|b"));
        async.call("messageCallBack", "iiot:queue:data:config_update", "other_key|a|b");
        assertEquals(url + "/api/chat/stream", Chart.EXTERNAL_SERVICE_URL);
    }
}
