/*
 * Writes one conversation message as a new history row, stamped with the current time and tagged
 * with its session and role.
 */
package com.lanrilor.iiot.apps.aigc.model;

import com.lanrilor.snest.sdk.BaseModel;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public class AiTransponder extends BaseModel<AiTransponder> {
    public AiUserConversationHistory conversationRecord(String role, String content, String sessionId) {
        // Blank or null content returns null without writing anything, so callers must handle a
        // null result.
        if (StringUtils.isBlank(content)) {
            return null;
        }
        return new AiUserConversationHistory()
                .setCreateAt(new Date())
                .setSessionId(sessionId)
                .setContent(content)
                .setRole(role)
                .create();
    }
}
