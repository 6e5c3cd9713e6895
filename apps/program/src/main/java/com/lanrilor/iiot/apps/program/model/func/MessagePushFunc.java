/*
 * Lets user scripts push a template message through a named channel to receive groups. Unlike the
 * sibling function classes, this class does not extend Model. sendDebug only validates argument
 * types and sends nothing; sendCheckParams requires four arguments.
 */
package com.lanrilor.iiot.apps.program.model.func;

import com.lanrilor.iiot.apps.program.common.MockScriptParam;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.UserException;
import com.lanrilor.snest.sdk.SDK;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_program_message_func", displayName = "消息推送相关函数", type = SDK.Model.ModelType.Data)
public class MessagePushFunc {

    private static final Logger logger = LoggerFactory.getLogger(MessagePushFunc.class);

    /**
     * Marks the request origin as the user programming app in the meta context before delegating.
     * Params and group names reach the sender unchecked, and the result is true once the sender
     * returns.
     */
    public Object send(RecordSet rs, String channel_name, String template_name, Map params, List<String> receive_group_names) {
        Map<String, Object> context = rs.getMeta().getContext();
        context.put("from","用户编程APP");
        rs.getMeta().get("iiot_messagepush_sender").call("send_template_to_receive_groups", channel_name, template_name, params, receive_group_names);
        return true;
    }


    /**
     * Sends nothing during debugging. A null third or fourth argument fails the instanceof check
     * and throws like a wrong type. When both checks pass, the result is null.
     */
    public Object sendDebug(RecordSet rs, String channel_name, String template, Object params, Object receive_group_names, List<MockScriptParam> mockParams) {
        if (!(params instanceof Map)){
            throw new UserException("iiot.message.send" + " 第三个参数应为map类型");
        } else if (!(receive_group_names instanceof List)){
            throw new UserException("iiot.message.send" + " 第四个参数应为数组类型");
        }
        return null;
    }

    /**
     * The four arguments are channel name, template name, params map and receive group names.
     */
    public Object sendCheckParams(RecordSet rs, List<Object> params) {
        if (params == null){
            throw new UserException("参数不能为空");
        }else if (params.size() != 4){
            throw new UserException("函数参数个数应为4, 当前参数个数为"+params.size());
        }
        return null;
    }

}
