package com.lanrilor.iiot.apps.aigc.dto;

/**
 * The conversation a chat request belongs to (ChatDTO.conversation); no members are read.
 */
public class ConversationDTO {
}
