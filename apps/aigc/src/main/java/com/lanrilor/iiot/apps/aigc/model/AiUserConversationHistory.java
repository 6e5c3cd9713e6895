/*
 * Stores one message of a conversation: its role, required non-blank text, creation time, token
 * use, and a session id linking it to its conversation. Rows are ordered by createAt ascending by
 * default, so a session's messages read back in the order they were written.
 * AiTransponder.conversationRecord creates these rows. convertToObject turns one row back into a
 * JSON object holding just role and content.
 */
package com.lanrilor.iiot.apps.aigc.model;

import com.alibaba.fastjson.JSONObject;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.DataType;
import com.lanrilor.snest.sdk.annotation.meta.Model;
import com.lanrilor.snest.sdk.annotation.meta.Property;
import com.lanrilor.snest.sdk.annotation.validate.Validate;

import java.util.Date;

@Model(name = "iiot_aigc_user_conversation_history", displayName = "用户对话历史", description = "AI用户对话历史", isAutoLog = Bool.True, isLogicDelete = Bool.True, orderBy = "createAt asc")
public class AiUserConversationHistory extends BaseModel<AiUserConversationHistory> {
    @Property(displayName = "角色")
    private String role;

    @Validate.NotBlank
    @Property(displayName = "内容",dataType = DataType.TEXT)
    private String content;
    @Property(displayName = "产生时间")
    private Date createAt;

    /**
     * This field has no getter or setter here, so it can only be reached through the base model by
     * the name token.
     */
    @Property(displayName = "单次对话token消耗")
    private Long token;

    @Property(displayName = "会话ID")
    private String sessionId;

    public String getRole() {
        return getStr("role");
    }

    public AiUserConversationHistory setRole(String role) {
        set("role", role);
        return this;
    }

    public String getContent() {
        return getStr("content");
    }

    public AiUserConversationHistory setContent(String content) {
        set("content", content);
        return this;
    }

    public Date getCreateAt() {
        return getDate("createAt");
    }

    public AiUserConversationHistory setCreateAt(Date createAt) {
        set("createAt", createAt);
        return this;
    }

    public String getSessionId() {
        return getStr("sessionId");
    }

    public AiUserConversationHistory setSessionId(String sessionId) {
        set("sessionId", sessionId);
        return this;
    }

    /**
     * Keeps only role and content and leaves out id, time, token and session id.
     */
    public JSONObject convertToObject(){
    JSONObject jsonObject=new JSONObject();
    jsonObject.put("role",getRole());
    jsonObject.put("content",getContent());
    return jsonObject;

    }
}
