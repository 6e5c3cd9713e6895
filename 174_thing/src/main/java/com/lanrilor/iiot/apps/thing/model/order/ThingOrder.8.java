package com.lanrilor.iiot.apps.thing.model.order;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;
import com.lanrilor.snest.sdk.properties.StringProperty;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * isAutoLog is turned on, and the model name is the same string the scripts below pass to
 * getMeta().get(); both must change together.
 */
@SDK.Model(name = "iiot_thing_order", type = SDK.Model.ModelType.Buss, isAutoLog = Bool.True, displayName = "指令模型")
public class ThingOrder extends Model {
    //region 属性
    /**
     * 指令名称
     */
    static Property name = ((StringProperty) ((StringProperty) ((StringProperty) Property.String().displayName("指令名称")).length(128)).validationType("^[\\u4e00-\\u9fa5\\w]+$").isRequired()).tooltips("请输入指令名称");

    //endregion

    /**
     * 向列表中追加 Tag 相关 WebAPI 的名称、说明和调用脚本模板
     */
    private void installTagApis(List<Map<String, Object>> apiMapList) {
        //region 第1个
        apiMapList.add(new HashMap<String, Object>() {{
            put("display_name", "WriteTags");
            // The description keeps the remote signature as written, with backticks and generic
            // arity. Blank lines separate its sections.
            put("description", "Boolean WriteTags(IDictionary`2 values)\n\n批量写入变量值\n\nvalues:字典集合\n\n键值对：（Key：全路径（string），Value：变量值（Object））\n\n返回：是否成功（bool）\n");
            // The template is Groovy source stored as text; $entityIds$ and $orderId$ are literal
            // tokens left in it. The values map is wrapped in a one-element list so that the whole
            // dictionary is passed as the single "values" argument.
            put("parameter", "Map paramsMap = [:]\n" +
                    "paramsMap['parameter'] = [['name1':'value1','name2':'value2']]\n" +
                    "$entityIds$.each { \n" +
                    "  entityId -> iiot.rs.getMeta().get(\"iiot_thing_order\").browse($orderId$).call(\"webapiOrder\",entityId,\"/dataService/webapi/Tag/WriteTags\",paramsMap)\n" +
                    "}");
        }});
        //endregion

        //region 第2个
        apiMapList.add(new HashMap<String, Object>() {{
            put("display_name", "WriteTag");
            put("description", "Boolean WriteTag(String fullName , Object value)\n\n写入变量值\n\nfullName:变量的全路径名（string）\n\nvalue:变量值（object）\n\n返回：是否成功（bool）\n");
            // The parameter list is positional and follows the signature order: full name first,
            // then value.
            put("parameter", "Map paramsMap = [:]\n" +
                    "paramsMap['parameter'] = ['name','object']\n" +
                    "$entityIds$.each { \n" +
                    "  entityId -> iiot.rs.getMeta().get(\"iiot_thing_order\").browse($orderId$).call(\"webapiOrder\",entityId,\"/dataService/webapi/Tag/WriteTag\",paramsMap)\n" +
                    "}");
        }});
        //endregion

        //region 第3个
        apiMapList.add(new HashMap<String, Object>() {{
            put("display_name", "ReadTag");
            put("description", "IList`1 ReadTags(IList`1 fullNames)\n\n批量读变量值\n\nfullNames:变量的全路径名集合（List<string>）\n\n返回：变量值集合（List<object>）\n");
            // A one-element list carries the single fullNames argument. The endpoint path is taken
            // from this entry's own display name.
            put("parameter", "Map paramsMap = [:]\n" +
                    "paramsMap['parameter'] = ['name']\n" +
                    "$entityIds$.each { \n" +
                    "  entityId -> iiot.rs.getMeta().get(\"iiot_thing_order\").browse($orderId$).call(\"webapiOrder\",entityId,\"/dataService/webapi/Tag/ReadTag\",paramsMap)\n" +
                    "}");
        }});
        //endregion

        //region 第4个
        apiMapList.add(new HashMap<String, Object>() {{
            put("display_name", "ReadTags");
            put("description", "IList`1 ReadTags(IList`1 fullNames)\n\n批量读变量值\n\nfullNames:变量的全路径名集合（List<string>）\n\n返回：变量值集合（List<object>）\n");
            // Every template runs webapiOrder once for each entity id. If entityIds is empty, no
            // call is made.
            put("parameter", "Map paramsMap = [:]\n" +
                    "paramsMap['parameter'] = ['name1','name2']\n" +
                    "$entityIds$.each { \n" +
                    "  entityId -> iiot.rs.getMeta().get(\"iiot_thing_order\").browse($orderId$).call(\"webapiOrder\",entityId,\"/dataService/webapi/Tag/ReadTags\",paramsMap)\n" +
                    "}");
        }});
        //endregion

        //region 第5个
        apiMapList.add(new HashMap<String, Object>() {{
            put("display_name", "GetTagExtendedDomainList");
            put("description", "List`1 GetTagExtendedDomainList(String extendedDomain)\n\n获取扩展域的所有变量（返回：List）\n\nextendedDomain:扩展域的名称\n\n返回：变量集合（List）\n");
            // Each entry uses the same three keys: display_name, description and parameter.
            put("parameter", "Map paramsMap = [:]\n" +
                    "paramsMap['parameter'] = ['extendedDomain']\n" +
                    "$entityIds$.each { \n" +
                    "  entityId -> iiot.rs.getMeta().get(\"iiot_thing_order\").browse($orderId$).call(\"webapiOrder\",entityId,\"/dataService/webapi/Tag/GetTagExtendedDomainList\",paramsMap)\n" +
                    "}");
        }});
        //endregion

        //region 第6个
        apiMapList.add(new HashMap<String, Object>() {{
            put("display_name", "GetTagCount");
            put("description", "Int32 GetTagCount(String groupName)\n\n获取Tag点数\n\ngroupName:变量组名，为空时返回所有Tag点数（string）\n\n返回：Tag点数（int）\n");
            // If groupName is sent as empty, the description says the call returns the count of
            // all tags.
            put("parameter", "Map paramsMap = [:]\n" +
                    "paramsMap['parameter'] = ['groupName']\n" +
                    "$entityIds$.each { \n" +
                    "  entityId -> iiot.rs.getMeta().get(\"iiot_thing_order\").browse($orderId$).call(\"webapiOrder\",entityId,\"/dataService/webapi/Tag/GetTagCount\",paramsMap)\n" +
                    "}");
        }});
        //endregion
    }

}
