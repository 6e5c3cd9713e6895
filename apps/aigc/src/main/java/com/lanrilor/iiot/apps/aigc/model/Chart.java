/*
 * Relays a user's chat prompt, together with the stored history of the same session, to an
 * external streaming chat service, and re-streams the reply to the caller as server-sent events.
 * chart builds the outgoing body with getJsonBody and prepares the servlet response with
 * findResponseFromMeta. It then forwards only the content chunks of the reply and hands the
 * accumulated answer to conversationRecord. A static map links each session id to a fresh per-call
 * id sent as X-Request-ID, so cancel can name the running call to the cancel endpoint; chart
 * removes that entry when it ends. getContentFromDataBody is a standalone dotted-path JSON lookup.
 */
package com.lanrilor.iiot.apps.aigc.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lanrilor.iiot.apps.aigc.dto.ChatDTO;
import com.lanrilor.iiot.apps.aigc.dto.SendDetailDto;
import com.lanrilor.iiot.apps.aigc.dto.SendDto;
import com.lanrilor.iiot.apps.aigc.utils.OkHttpPostUtil;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.IdGenerator;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletResponse;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Model(name = "iiot_aigc_chart", displayName = "aigc会话管理器模型", type = Model.ModelType.Data)
public class Chart extends BaseModel<Chart> {


    /**
     * Shared by all instances and threads. Keyed by session id, so a second concurrent chart on
     * the same session overwrites the first call's temporary id.
     */
    private static Map<String, String> requestId2TempId = new ConcurrentHashMap<>();


    /**
     * Both endpoints are public, static and non-final, so any code can reassign them at runtime
     * for every instance.
     */
    public static String EXTERNAL_SERVICE_URL = "http://ip:port/api/chat/stream";
    public static String CANCEL_SERVICE_URL = "http://ip:port/api/cancel_request";

    private final OkHttpClient okHttpClient;
    {
        // A read timeout of 0 disables OkHttp's read timeout, so a long-running event stream is
        // never cut off while idle; connecting and writing are still bounded at 180 seconds.
        okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(180, TimeUnit.SECONDS)
                .readTimeout(0, TimeUnit.SECONDS)
                .writeTimeout(180, TimeUnit.SECONDS)
                .build();
    }

    private static final Logger logger = LoggerFactory.getLogger(Chart.class);

    /**
     * aigc会话
     *
     * @param rs      RecordSet
     * @param message ChatDTO
     */

    @MethodService
    public Boolean chart(RecordSet rs, ChatDTO message) throws IOException {
        //1. 获取请求
        String requestId = message.request_id;
        AiUserConversation aiUserConversation = null;
        boolean hasSetKeyword = false;
        Meta meta = BaseContextHandler.getMeta();
        String userId = meta.getUserId();
        String token = meta.getToken();
        // A blank request_id starts a new session under a generated id. The conversation row is
        // only prepared here; it is saved once the stream delivers a talk_tag.
        if (StringUtils.isBlank(requestId)) {
            requestId = IdGenerator.nextId();
            aiUserConversation = new AiUserConversation().setCreateAt(new Date()).setUserId(userId);
            // the conversation is the session its messages are stored under
            aiUserConversation.setId(requestId);
        }
        // Effectively-final copy for the async lambda and the finally block.
        String finalRequestId = requestId;

        // 2. 获取响应
        HttpServletResponse response = findResponseFromMeta();
        OutputStream outputStream = response.getOutputStream();
        // The server-sent-events field prefix; only upstream lines starting with it are processed.
        String endCode = "data:";

        // 3. 请求外部资源
        String body = getJsonBody(rs, requestId, message);
        RequestBody requestBody = RequestBody.create(body, MediaType.parse("application/json"));

        AiTransponder aiTransponder = new AiTransponder();
        aiTransponder.conversationRecord("user", message.getPrompt(), finalRequestId);

        // A new temporary id is made for every call, even when the session id is reused.
        String tempRequestId = IdGenerator.nextId();
        requestId2TempId.put(requestId, tempRequestId);
        Request request = new Request.Builder()
                .url(EXTERNAL_SERVICE_URL)
                .post(requestBody)
                .header("X-Request-ID", tempRequestId)
                .addHeader("Connection", "keep-alive")
                .addHeader("Accept", "text/event-stream")
                .addHeader("Cache-Control", "no-cache")
                .addHeader("Content-Type", "application/json")
                .addHeader("Authorization", "Bearer " + token)
                .build();


        // opened before the call, so that an error reaches the caller through it
        PrintWriter writer = new PrintWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8));
        // try-with-resources closes both the upstream response and its body on every exit path.
        try (Response response2 = okHttpClient.newCall(request).execute();
             ResponseBody responseBody = response2.body()) {
            if (!response2.isSuccessful()) {
                // A non-2xx status becomes an IOException. The catch below sends it to the client
                // as an error event and returns false.
                throw new IOException("请求失败: " + response2.code());
            }

            BufferedSource source = responseBody.source();
            String line;
            StringBuilder stringBuilder = new StringBuilder();
            // endCode is a non-blank constant, so this is always true and lines without the
            // "data:" prefix are skipped.
            Boolean isContainEndCode = StringUtils.isNotBlank(endCode);
            // 4. 对于后端的返回消息，只取key=content的返回信息，然后进行流式返回
            while (!source.exhausted()) {
                line = source.readUtf8Line();
                // 本行内容为空，则跳过
                if (line.isEmpty()) {
                    continue;
                }
                String content = line;
                // For example, "data: {"type":"content"}" is stripped to "{"type":"content"}"
                // before parsing.
                if (!isContainEndCode || (isContainEndCode && content.startsWith(endCode))) {
                    try {
                        if (isContainEndCode) {
                            content = content.substring(endCode.length()).trim(); // 去掉 "data:" 前缀
                        }
                        // The upstream end marker is forwarded and the loop stops, so any lines
                        // after it are never read.
                        if (content.contains("[DONE]")) {
                            writer.write(endCode + content + "\n\n");
                            writer.flush();
                            break;
                        }

                        JSONObject contentJson = JSONObject.parseObject(content);
                        if (requestId == null && contentJson.containsKey("request_id")) {
                            requestId = contentJson.getString("request_id");
                        }
                        // For a new session, the first talk_tag becomes the keyword and the
                        // conversation row is created. The continue then skips the rest of that
                        // event, so any content it carries is not forwarded. For an existing
                        // session, hasSetKeyword stays false, so every talk_tag event updates the
                        // keyword again.
                        if (contentJson.containsKey("talk_tag") && !hasSetKeyword) {
                            String talk_tag = contentJson.getString("talk_tag");
                            if (aiUserConversation != null) {
                                aiUserConversation.setKeyword(talk_tag);
                                aiUserConversation.create();
                                hasSetKeyword = true;
                                continue;
                            } else {
                                RecordSet recordSet = rs.getMeta().get("iiot_aigc_user_conversation");
                                Filter filter = Filter.equal("id", requestId);
                                // Existence check only: fetches at most one row and just the id
                                // field, and updates only when a row is found.
                                List<Map<String, Object>> searchResult = recordSet.search(filter, Collections.singletonList("id"), 1, 0, "");
                                if (CollectionUtils.isNotEmpty(searchResult)) {
                                    recordSet.browse(requestId).update(new HashMap<String, Object>() {
                                        {
                                            this.put("keyword", talk_tag);
                                        }
                                    });
                                }
                            }
                        }

                        // 只接受content的数据
                        if (!"content".equals(contentJson.get("type"))) {
                            continue;
                        }

                        content = (String) contentJson.get("content");
                        // Both a JSON null and the literal text "null" are skipped.
                        if (content == null || "null".equals(content.trim())) {
                            continue;
                        }
                        stringBuilder.append(content);
                    } catch (Exception e) {
                        logger.error("对话ID：{} , 错误的结构：{}", requestId, content, e);
                        continue;
                    }
                    // Each chunk is re-wrapped for the client. For example, upstream
                    // {"type":"content","content":"Hi"} goes out as
                    // data:{"response_chunk":"Hi","request_id":...} followed by a blank line.
                    JSONObject jsonObject = new JSONObject().fluentPut("response_chunk", content).fluentPut("request_id", requestId);
                    content = "data:" + jsonObject.toJSONString() + "\n\n";
                    writer.write(content);
                    writer.flush();
                }
            }
            writer.write("data: [DONE]");
            writer.flush();
            // 5. 保存对话记录
            String finalContent = stringBuilder.toString();
            // The full reply is assembled from the forwarded chunks and recorded under the
            // original session id through runAsync.
            runAsync(() -> new AiTransponder().conversationRecord("assistant", finalContent, finalRequestId));
        } catch (Exception e) {
            logger.error("[AI对话异常]\n" +
                    " 用户:{},\n" +
                    " 会话:{}, \n" +
                    " 原因:{}", this.getMeta().getUserName(), requestId, e.getMessage(), e);
            // The exception message is placed into the JSON text unescaped.
            String errorResponse = "data: {\"error\":\"" + e.getMessage() + "\"}\n\n";
            writer.print(errorResponse);
            writer.flush();
            return false;
        } finally {
            // The two-argument remove deletes the entry only if it still holds this call's
            // temporary id, so a newer call on the same session keeps its own mapping.
            requestId2TempId.remove(finalRequestId, tempRequestId);
            if (outputStream != null) {
                try {
                    // Closing the servlet output stream ends the event stream for the client, on
                    // success and on failure alike.
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return true;
    }

    private String getJsonBody(RecordSet rs, String requestId, ChatDTO message) {
        SendDto sendDto = new SendDto();
        // The session id doubles as the session_id the external service receives.
        sendDto.session_id = requestId;
        sendDto.model = message.getModel();
        sendDto.messages = new LinkedList<>();
        RecordSet recordSet = rs.getMeta().get("iiot_aigc_user_conversation_history");
        // Loads up to 10000 stored messages of this session, oldest first, so the model sees the
        // dialogue in order. A new session finds none.
        List<Map<String, Object>> searchResult = recordSet.search(Filter.equal("sessionId", requestId), Collections.singletonList("*"), 10000, 0, "createAt asc");
        if (CollectionUtils.isNotEmpty(searchResult)) {
            for (Map<String, Object> map : searchResult) {
                SendDetailDto sendDetailDto = new SendDetailDto();
                sendDetailDto.role = (String) map.get("role");
                sendDetailDto.content = (String) map.get("content");
                sendDto.messages.add(sendDetailDto);
            }
        }
        // The current prompt is always the last message.
        sendDto.messages.add(new SendDetailDto("user", message.getPrompt()));
        return JSON.toJSONString(sendDto);
    }

    public HttpServletResponse findResponseFromMeta() {
        // The servlet response is fetched from the request context under the key "response". The
        // event-stream headers are set here, before chart opens the output stream and writes
        // anything.
        HttpServletResponse response = (HttpServletResponse) BaseContextHandler.get("response");
        response.setContentType("text/event-stream");
        response.setHeader("Cache-Control", "no-cache");
        response.setHeader("Connection", "keep-alive");
        response.setHeader("Accept", "text/event-stream");
        return response;
    }


    /**
     * 解析像 data.result[0].value 这样的key，找到对应的值
     */
    public static String getContentFromDataBody(JSONObject body, String messageKey) {
        // Walks one dot-separated segment per step. For example, "data.result[0].value" reads
        // object data, then element 0 of array result, then the string value.
        String[] split = messageKey.split("\\.");
        int i = 0;
        for (String s : split) {
            if (body == null) {
                return null;
            }
            // In a segment like "result[0]", the key is the text before '[' and the index the text
            // between the brackets; a non-numeric index throws NumberFormatException.
            if (s.endsWith("]")) {
                String key = s.substring(0, s.indexOf("["));
                int idx = Integer.parseInt(s.substring(s.indexOf("[") + 1, s.indexOf("]")));
                // When the array segment is last, the element itself is returned as a string.
                if (i == split.length - 1) {
                    //只有查找""类型的key->value
                    return Optional.ofNullable(body.getJSONArray(key)).map(e1 -> e1.getString(idx)).orElse(null);
                }
                // A missing array or a missing element sets body to null, and the next iteration
                // returns null.
                body = Optional.ofNullable(body.getJSONArray(key)).map(e1 -> e1.getJSONObject(idx)).orElse(null);
            } else {
                if (i == split.length - 1) {
                    //只有查找""类型的key->value
                    return body.getString(s);
                }
                body = body.getJSONObject(s);
            }
            i++;
        }
        // Reached only when the key splits into no segments, for example ".".
        return null;
    }

    /**
     * Returns a fixed map of model names; rs is not used.
     */
    @MethodService
    public Map<String, Object> getRequestModels(RecordSet rs) {
        Map<String, Object> hashMap = new HashMap<>();
        hashMap.put("deepseek", "deepseek");
        hashMap.put("aigc", "aigc");
        return hashMap;
    }

    @MethodService
    public Boolean cancel(RecordSet rs, String request_id) {
        // With no call in progress for this session, tempId is null and the request sends the text
        // "null" as the id.
        String tempId = requestId2TempId.get(request_id);
        String json = "{\"request_id\": \"" + tempId + "\"}";
        try {
            // Uses the same client as chart, so the same timeouts apply. Only an IOException leads
            // to false.
            String response = OkHttpPostUtil.postJsonSync(okHttpClient, CANCEL_SERVICE_URL, json);
            logger.info("同步请求响应：\n" + response);
            return true;
        } catch (IOException e) {
            logger.error("同步请求失败：", e);
        }
        return false;
    }
}
