/*
 * Extends the user program model so that its quick-add list gains a message push group holding one
 * snippet for sending a message. searchEasyList takes the inherited result, or an empty list if
 * that is null, appends the group map with an index of 2, and returns every entry sorted by index.
 */
package com.lanrilor.iiot.apps.messagepolicyruleengine.model.ext;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@SDK.Model(name = "iiot_program_user_program", parent = "iiot_program_user_program", type = SDK.Model.ModelType.Buss, isAutoLog = Bool.True, displayName = "用户编程拓展", displayFormat = "{name}")
public class UserProgramExt  extends Model {

    @SDK.MethodService(description = "快速添加列表")
    public List<Map> searchEasyList(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order){
        // callSuper runs the inherited searchEasyList with the same filter, fields, paging and
        // order.
        List<Map> result = (List<Map>) rs.callSuper(UserProgramExt.class, "searchEasyList", filter, properties, limit, offset, order);
        if (result == null){
            result = new ArrayList<>();
        }

        List<Map> messagePushList = new ArrayList<>();

        Map sendSingle = new HashMap();
        // Snippet inserted into user code; the #-delimited markers are placeholders the user
        // replaces with channel, template, template parameters and receive groups.
        String messagePath = "iiot.message.send(\"#渠道名#\",\"#模板名#\",\"#模板参数(Map)#\",\"#接收组(List)#\")";
        sendSingle.put("id", "sendMessageUser");
        sendSingle.put("label", "发送消息");
        sendSingle.put("path", messagePath);
        sendSingle.put("describe", messagePath + "\n\n消息发送，参数(渠道名称，模板名名称，模板参数，接收组), 其中模板参数类型是Map, 接收组类型是数组");
        messagePushList.add(sendSingle);

        Map messageFunction = new HashMap();
        messageFunction.put("id", "messagePush");
        messageFunction.put("label", "消息推送");
        // Empty path marks this entry as a group; the insertable text is in its child entry.
        messageFunction.put("path", "");
        messageFunction.put("children", messagePushList);
        // Index 2 decides where this group sits among the entries that carry an index.
        messageFunction.put("index", 2);

        result.add(messageFunction);


        return result.stream().sorted(new Comparator<Map>() {
            @Override
            public int compare(Map o1,Map o2) {
                // Entries without an index compare equal to any other entry; index values are cast
                // to int, so they must be Integers.
                if (o1.containsKey("index") && o2.containsKey("index")) {
                    int index1 = (int)o1.get("index");
                    int index2 = (int)o2.get("index");
                    // Ascending order, e.g. entries with indexes 3, 1 and 2 come out as 1, 2, 3.
                    if (index1 > index2) {
                        return 1;
                    } else if (index1 == index2) {
                        return 0;
                    } else {
                        return -1;
                    }
                } else {
                    return 0;
                }
            }
        }).collect(Collectors.toList());




    }
}
