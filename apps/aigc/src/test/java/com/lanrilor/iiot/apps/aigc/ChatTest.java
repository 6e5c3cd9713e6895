package com.lanrilor.iiot.apps.aigc;

import static com.lanrilor.iiot.apps.aigc.AigcEngine.RUN;
import static com.lanrilor.iiot.apps.aigc.AigcEngine.map;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.rule.Filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** Job 5 (aigc): a chat streamed from the AI server to the HTTP answer as server-sent events; cancel; models. */
class ChatTest {

    /** The response_chunk texts of the events, and whether the stream ended with [DONE]. */
    private static String chunks(List<String> lines, boolean[] done) {
        StringBuilder sb = new StringBuilder();
        for (String line : lines) {
            if (line.startsWith("data:") && line.contains("[DONE]")) {
                done[0] = true;
            } else if (line.startsWith("data:")) {
                sb.append(JSONObject.parseObject(line.substring(5)).getString("response_chunk"));
            }
        }
        return sb.toString();
    }

    private static List<Map<String, Object>> history(String sessionId) {
        return AigcEngine.meta().get("iiot_aigc_user_conversation_history")
                .search(Filter.equal("sessionId", sessionId), Arrays.asList("role", "content"), 100, 0, null);
    }

    @Test
    void chatRelaysTheStreamAndStoresMessagesAndKeyword() {
        String user = "chat_" + RUN;
        String conversation = AigcEngine.rpc("iiot_aigc_user_conversation", "createConversation", map(), user)
                .getJSONObject("result").getString("id");
        String prompt = "设备温度过高怎么办，请给出处理步骤" + RUN;

        List<String> lines = new ArrayList<>();
        AigcEngine.rpcLines("iiot_aigc_chart", "chart", map("message", map("request_id", conversation, "prompt", prompt, "model", "deepseek")), user)
                .body().forEach(lines::add);
        boolean[] done = {false};
        assertEquals("[deepseek] 第1轮: " + prompt, chunks(lines, done));
        assertTrue(done[0], "ends with [DONE]: " + lines);

        // the user's message at once, the assistant's answer in the background
        assertTrue(AigcEngine.waitFor(5000, () -> history(conversation).size() == 2), "history: " + history(conversation));
        // the keyword the server gave (the first user message, cut to 20 characters)
        Map<String, Object> conv = AigcEngine.meta().get("iiot_aigc_user_conversation").browse(conversation).read(Arrays.asList("keyword")).get(0);
        assertEquals(prompt.substring(0, 20), conv.get("keyword"));

        // the next turn sends the stored history along
        lines.clear();
        AigcEngine.rpcLines("iiot_aigc_chart", "chart", map("message", map("request_id", conversation, "prompt", "再说一次", "model", "aigc")), user)
                .body().forEach(lines::add);
        assertEquals("[aigc] 第2轮: 再说一次", chunks(lines, done));
        assertTrue(AigcEngine.waitFor(5000, () -> history(conversation).size() == 4));
    }

    @Test
    void chatWithoutConversationCreatesOneNamedByTheServer() {
        String user = "new_" + RUN;
        List<String> lines = new ArrayList<>();
        AigcEngine.rpcLines("iiot_aigc_chart", "chart", map("message", map("prompt", "新话题" + RUN, "model", "deepseek")), user)
                .body().forEach(lines::add);
        boolean[] done = {false};
        assertEquals("[deepseek] 第1轮: 新话题" + RUN, chunks(lines, done));
        List<Map<String, Object>> rows = AigcEngine.meta().get("iiot_aigc_user_conversation")
                .search(Filter.equal("userId", user), Arrays.asList("keyword"), 10, 0, null);
        assertEquals(1, rows.size());
        assertEquals("新话题" + RUN, rows.get(0).get("keyword"));
        // the events name the new conversation; its messages are stored under it
        String id = rows.get(0).get("id").toString();
        assertEquals(id, JSONObject.parseObject(lines.get(0).substring(5)).getString("request_id"));
        assertTrue(AigcEngine.waitFor(5000, () -> history(id).size() == 2), "history: " + history(id));
    }

    @Test
    void cancelStopsARunningChat() throws Exception {
        String user = "cancel_" + RUN;
        String conversation = AigcEngine.rpc("iiot_aigc_user_conversation", "createConversation", map(), user)
                .getJSONObject("result").getString("id");
        StringBuilder prompt = new StringBuilder();
        for (int i = 0; i < 100; i++) {
            prompt.append("长问题").append(i);
        }
        String full = "[deepseek] 第1轮: " + prompt;
        CompletableFuture<List<String>> stream = CompletableFuture.supplyAsync(() -> {
            List<String> lines = new ArrayList<>();
            Iterator<String> it = AigcEngine.rpcLines("iiot_aigc_chart", "chart",
                    map("message", map("request_id", conversation, "prompt", prompt.toString(), "model", "deepseek")), user).body().iterator();
            while (it.hasNext()) {
                lines.add(it.next());
            }
            return lines;
        });
        Meta meta = AigcEngine.meta();
        // once the stream runs, cancel it through the model
        assertTrue(AigcEngine.waitFor(5000, () -> history(conversation).size() == 1));
        Thread.sleep(200);
        assertEquals(true, meta.get("iiot_aigc_chart").call("cancel", conversation));
        List<String> lines = stream.get(10, TimeUnit.SECONDS);
        boolean[] done = {false};
        String got = chunks(lines, done);
        assertTrue(done[0]);
        assertTrue(!got.isEmpty() && got.length() < full.length() && full.startsWith(got), got);
        // a request the server never saw
        assertEquals(false, meta.get("iiot_aigc_chart").call("cancel", "unknown_" + RUN));
    }

    @Test
    void anUnreachableServerIsAnsweredWithTheErrorEvent() {
        String user = "down_" + RUN;
        String conversation = AigcEngine.rpc("iiot_aigc_user_conversation", "createConversation", map(), user)
                .getJSONObject("result").getString("id");
        Meta meta = AigcEngine.meta();
        AigcEngine.setting(meta, "aigc_server_port", "1");
        try {
            List<String> lines = new ArrayList<>();
            AigcEngine.rpcLines("iiot_aigc_chart", "chart", map("message", map("request_id", conversation, "prompt", "你好", "model", "deepseek")), user)
                    .body().forEach(lines::add);
            assertTrue(lines.stream().anyMatch(l -> l.startsWith("data:") && l.contains("\"error\"")), "the error event: " + lines);
        } finally {
            AigcEngine.setting(meta, "aigc_server_port", String.valueOf(AigcEngine.serverPort()));
        }
    }

    @Test
    void requestModels() {
        assertEquals(map("deepseek", "deepseek", "aigc", "aigc"), AigcEngine.meta().get("iiot_aigc_chart").call("getRequestModels"));
    }
}
