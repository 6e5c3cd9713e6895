/*
 * Extends the user-programming quick-add list. It takes the list from the parent model and appends
 * a "消息推送" group holding one "发送消息" entry for the iiot.message.send script call. It returns the
 * combined list ordered by each entry's index.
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

@SDK.Model(name = "iiot_program_user_program", parent = "iiot_program_user_program",
        type = SDK.Model.ModelType.Buss, displayName = "用户编程拓展", displayFormat = "{name}", isAutoLog = Bool.True)
public class UserProgramExt extends Model {

    @SDK.MethodService(description = "快速添加列表")
    public List<Map> searchEasyList(final RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        // The parent result may be null; in that case an empty list is used, so the message group
        // is still returned.
        List<Map> result = (List<Map>) rs.callSuper(UserProgramExt.class, "searchEasyList", filter, properties, limit, offset, order);
        if (result == null) {
            result = new ArrayList<>();
        }
        // 消息推送函数列表
        List<Map> messagePushList = new ArrayList<>();
        Map sendSingle = new HashMap();
        // This template is inserted into scripts; the #...# parts are slots for the channel name,
        // template name, parameter map and receive group list.
        String messagePath = "iiot.message.send(\"#渠道名#\",\"#模板名#\",\"#模板参数(Map)#\",\"#接收组(List)#\")";
        sendSingle.put("id", "sendMessageUser");
        sendSingle.put("label", "发送消息");
        sendSingle.put("path", messagePath);
        sendSingle.put("describe", messagePath + "\n\n消息发送，参数(渠道名称，模板名名称，模板参数，接收组), 其中模板参数类型是Map, 接收组类型是数组");
        messagePushList.add(sendSingle);
        Map messageFunction = new HashMap();
        messageFunction.put("id", "messagePush");
        messageFunction.put("label", "消息推送");
        messageFunction.put("path", "");
        messageFunction.put("children", messagePushList);
        // Index 2 places this group through the sort below; for example, parent entries indexed 1
        // and 3 give the order 1, 2, 3.
        messageFunction.put("index", 2);
        result.add(messageFunction);
        return result.stream().sorted(new Comparator<Map>() {
            @Override
            public int compare(Map o1, Map o2) {
                // An entry without an index compares equal to any other entry; any index value
                // that is present must be an Integer, or the cast below fails.
                if (!o1.containsKey("index") || !o2.containsKey("index")){
                    return 0;
                }
                int index1 = (Integer) o1.get("index");
                int index2 = (Integer) o2.get("index");
                if (index1 > index2){
                    return 1;
                }else if (index1 == index2){
                    return 0;
                }
                return -1;
            }
        }).collect(Collectors.toList());
    }

}
