/*
 * Stores a conversation header per user: a keyword used as its title, a creation time and the
 * owning user id. createConversation starts a chat and stamps a new record on the server side
 * before saving it. It returns the new id with a welcome text. searchConversationByGroup lists the
 * caller's conversations grouped by creation day, with the newest day first.
 */
package com.lanrilor.iiot.apps.aigc.model;

import com.alibaba.fastjson.JSONObject;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.IdGenerator;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;
import com.lanrilor.snest.sdk.annotation.meta.Property;
import com.lanrilor.snest.sdk.annotation.orm.Ignore;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

@Model(name = "iiot_aigc_user_conversation", displayName = "用户对话", description = "AI应用用户对话", isAutoLog = Bool.True, isLogicDelete = Bool.True)
public class AiUserConversation extends BaseModel<AiUserConversation> {
    @Ignore
    public final static String DEFAULT_KEYWORD = "新的对话";
    @Property(displayName = "对话关键词")
    private String keyword;
    @Property(displayName = "产生时间")
    private Date createAt;

    @Property
    private String userId;

    public String getKeyword() {
        return getStr("keyword");
    }

    public AiUserConversation setKeyword(String keyword) {
        set("keyword", keyword);
        return this;
    }


    public Date getCreateAt() {
        return getDate("createAt");
    }

    public AiUserConversation setCreateAt(Date createAt) {
        set("createAt", createAt);
        return this;
    }

    public String getUserId() {
        return getStr("userId");
    }

    public AiUserConversation setUserId(String userId) {
        set("userId", userId);
        return this;
    }

    @MethodService(description = "创建", auth = "create")
    public JSONObject createConversation(AiUserConversation conversation) {
        // A null or empty argument is replaced by a blank instance; fields the caller did set are
        // kept unless overwritten below.
        if ((conversation == null) || (conversation.isEmpty())) {
            conversation = new AiUserConversation();
        }
        // Owner, id, creation time and keyword are always set here, overriding any values the
        // caller supplied.
        String userId = getMeta().getUserId();
        conversation.setUserId(userId);
        conversation.setId(IdGenerator.nextId());
        conversation.set("createAt", new Date());
        conversation.setKeyword(DEFAULT_KEYWORD);
        conversation.create();
        // Returns only the new id and a fixed Chinese greeting, not the whole record.
        return new JSONObject().fluentPut("id", conversation.getId())
                .fluentPut("welcome", "你好，有什么可以帮助你！");
    }

    @MethodService(description = "分组查询对话")
    public Map<String, List<AiUserConversation>> searchConversationByGroup(Filter filter,
                                                                           List<String> properties,
                                                                           Integer limit,
                                                                           Integer offset,
                                                                           String order) {
        // A null filter becomes an empty one, and results are then narrowed to rows whose
        // create_user equals the calling user.
        filter = Optional.ofNullable(filter).orElse(new Filter());
        filter = filter.and(Filter.equal("create_user", getMeta().getUserId()));
        // limit and offset count conversations, not days, so one day's conversations can be split
        // across two pages.
        List<AiUserConversation> newConversations = search(filter, properties, limit, offset, order);
        Map<String, List<AiUserConversation>> groupedConversations = new HashMap<>();
        // SimpleDateFormat is not thread-safe, so a new one is created on each call instead of
        // being shared.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        for (AiUserConversation conversation : newConversations) {
            Date createAt = conversation.getCreateAt();
            // Keys are day strings in yyyy-MM-dd form in the JVM default time zone, so
            // conversations from the same calendar day share one list.
            String dateKey = sdf.format(createAt);

            // Within a day, conversations keep the order in which search returned them.
            if (!groupedConversations.containsKey(dateKey)) {
                groupedConversations.put(dateKey, new ArrayList<>());
            }
            groupedConversations.get(dateKey).add(conversation);
        }

        // The HashMap has no order, so groups are copied into a LinkedHashMap. Because yyyy-MM-dd
        // strings sort lexically in date order, the reversed key comparator puts the most recent
        // day first.
        Map<String, List<AiUserConversation>> sortedGroupedConversations = new LinkedHashMap<>();

        groupedConversations.entrySet()
                .stream()
                .sorted(Map.Entry.<String, List<AiUserConversation>>comparingByKey().reversed())
                .forEachOrdered(x -> sortedGroupedConversations.put(x.getKey(), x.getValue()));

        return sortedGroupedConversations;
    }
}
