/*
 * Request body shape for sending a chat: the model name, a session id and an ordered message list.
 */
package com.lanrilor.iiot.apps.aigc.dto;

import java.util.List;

public class SendDto {
    public String model;
    public String session_id;
    public List<SendDetailDto> messages;

}
