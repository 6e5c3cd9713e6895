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
 * isAutoLog is set to Bool.True on this model. "iiot_thing_order" is also the model name that
 * every parameter script looks up through getMeta().get(...). Renaming it here without changing
 * those scripts would make the lookups target a different model.
 */
@SDK.Model(
        name = "iiot_thing_order",
        type = SDK.Model.ModelType.Buss,
        isAutoLog = Bool.True,
        displayName = "指令模型"
)
public class ThingOrder extends Model
{

    static Property name =
            Property.String().displayName("指令名称")
                    .length(128)
                    .validationType("^[\\u4e00-\\u9fa5\\w]+$")
                    .isRequired()
                    .tooltips("请输入指令名称");

    /**
     * Registers the recipe web API descriptions, each with a display name,
     * a description and a parameter script, into the given list.
     */
    private void installRecipeApis(List<Map<String, Object>> apiMapList)
    {
        // Each entry is a double-brace initialised HashMap, an anonymous subclass. Because this
        // method is not static, every such map also holds a reference to the enclosing ThingOrder
        // instance for as long as the list keeps it.
        apiMapList.add(new HashMap<String, Object>()
                       {{
                               // Every entry uses the same three keys: display_name, description
                               // and parameter. A key spelled differently in one entry would not
                               // be found by code that reads these keys.
                               put("display_name", "CreateRecipe");
                               // Description lines are joined with "\n\n" so that each line shows
                               // as its own paragraph. The first line is the remote method
                               // signature, then a Chinese summary, then one line per argument,
                               // then the return type.
                               put("description", "Boolean CreateRecipe(String recipeFullName , String description)\n\n" +
                                       "创建配方\n\n" +
                                       "recipeFullName:配方全路径\n\n" +
                                       "description:配方描述\n\n" +
                                       "返回：是否成功（bool）\n");
                               // The "parameter" value is script text, not Java. It builds
                               // paramsMap, then loops over $entityIds$ and calls "webapiOrder" on
                               // the iiot_thing_order record chosen by $orderId$. $entityIds$ and
                               // $orderId$ stay in the text as literal tokens. For three entity
                               // ids the loop makes three calls, each with the same paramsMap.
                               put("parameter", "Map paramsMap = [:]\n" +
                                       "paramsMap['parameter'] = ['name','desc']\n" +
                                       "$entityIds$.each { \n" +
                                       "  entityId -> iiot" +
                                       ".rs.getMeta().get(\"iiot_thing_order\").browse($orderId$)" +
                                       ".call(\"webapiOrder\",entityId,\"/dataService/webapi/Recipe/CreateRecipe\",paramsMap)\n" +
                                       "}");
                           }
                       });
        // Entries are appended in a fixed order. The list order is the order in which callers
        // iterate these descriptions.
        apiMapList.add(new HashMap<String, Object>()
                       {{
                               put("display_name", "RemoveRecipe");
                               put("description", "Boolean RemoveRecipe(String recipeFullName)\n\n" +
                                       "删除配方\n\n" +
                                       "recipeFullName:配方全路径\n\n" +
                                       "返回：是否成功（bool）\n");
                               // The names in paramsMap['parameter'] are the argument keys that
                               // webapiOrder receives. Their order matches the order of the quoted
                               // names in the list.
                               put("parameter", "Map paramsMap = [:]\n" +
                                       "paramsMap['parameter'] = ['name']\n" +
                                       "$entityIds$.each { \n" +
                                       "  entityId -> iiot" +
                                       ".rs.getMeta().get(\"iiot_thing_order\").browse($orderId$)" +
                                       ".call(\"webapiOrder\",entityId,\"/dataService/webapi/Recipe/RemoveRecipe\",paramsMap)\n" +
                                       "}");
                           }
                       });
        apiMapList.add(new HashMap<String, Object>()
                       {{
                               put("display_name", "GetRecipeNames");
                               put("description", "Boolean RemoveRecipe(String recipeFullName)\n\n" +
                                       "删除配方\n\n" +
                                       "recipeFullName:配方全路径\n\n" +
                                       "返回：是否成功（bool）\n");
                               // Setting 'parameter' to null, rather than to an empty list, marks
                               // this call as taking no named arguments. The webapiOrder receiver
                               // gets a map whose 'parameter' entry is null.
                               put("parameter", "Map paramsMap = [:]\n" +
                                       "paramsMap['parameter'] = null\n" +
                                       "$entityIds$.each { \n" +
                                       "  entityId -> iiot" +
                                       ".rs.getMeta().get(\"iiot_thing_order\").browse($orderId$)" +
                                       ".call(\"webapiOrder\",entityId,\"/dataService/webapi/Recipe/GetRecipeNames\",paramsMap)\n" +
                                       "}");
                           }
                       });
        apiMapList.add(new HashMap<String, Object>()
                       {{
                               // The import call passes only the file path. No recipe name key is
                               // sent.
                               put("display_name", "ImportRecipe");
                               put("description", "Boolean ImportRecipe(String filePath)\n\n" +
                                       "导入配方文件\n\n" +
                                       "filePath:文件路径\n\n" +
                                       "返回：是否成功（bool）\n");
                               put("parameter", "Map paramsMap = [:]\n" +
                                       "paramsMap['parameter'] = ['filePath']\n" +
                                       "$entityIds$.each { \n" +
                                       "  entityId -> iiot" +
                                       ".rs.getMeta().get(\"iiot_thing_order\").browse($orderId$)" +
                                       ".call(\"webapiOrder\",entityId,\"/dataService/webapi/Recipe/ImportRecipe\",paramsMap)\n" +
                                       "}");
                           }
                       });
        apiMapList.add(new HashMap<String, Object>()
                       {{
                               put("display_name", "ExportRecipe");
                               put("description", "Boolean ExportRecipe(String recipeFullName , String filePath)\n\n" +
                                       "导出配方文件\n\n" +
                                       "recipeFullName:配方全路径\n\n" +
                                       "filePath:文件路径\n\n" +
                                       "返回：是否成功（bool）\n");
                               // paramsMap carries only 'filePath', even though the signature line
                               // above lists two arguments.
                               put("parameter", "Map paramsMap = [:]\n" +
                                       "paramsMap['parameter'] = ['filePath']\n" +
                                       "$entityIds$.each { \n" +
                                       "  entityId -> iiot" +
                                       ".rs.getMeta().get(\"iiot_thing_order\").browse($orderId$)" +
                                       ".call(\"webapiOrder\",entityId,\"/dataService/webapi/Recipe/ExportRecipe\",paramsMap)\n" +
                                       "}");
                           }
                       });
        apiMapList.add(new HashMap<String, Object>()
                       {{
                               put("display_name", "RemoveElement");
                               put("description", "Boolean RemoveElement(String recipeFullName , String elementName)\n\n" +
                                       "删除配方成份\n\n" +
                                       "recipeFullName:配方全路径\n\n" +
                                       "elementName:成份名称\n\n" +
                                       "返回：是否成功（bool）\n");
                               // This argument list is shared by calls that address a recipe
                               // together with one of its elements.
                               put("parameter", "Map paramsMap = [:]\n" +
                                       "paramsMap['parameter'] = ['recipeName','elementName']\n" +
                                       "$entityIds$.each { \n" +
                                       "  entityId -> iiot" +
                                       ".rs.getMeta().get(\"iiot_thing_order\").browse($orderId$)" +
                                       ".call(\"webapiOrder\",entityId,\"/dataService/webapi/Recipe/RemoveElement\",paramsMap)\n" +
                                       "}");
                           }
                       });
        apiMapList.add(new HashMap<String, Object>()
                       {{
                               put("display_name", "GetElements");
                               put("description", "String[] GetElements(String recipeFullName)\n\n" +
                                       "获取所有配方成份名称\n\n" +
                                       "recipeFullName:配方全路径\n\n" +
                                       "返回：所有配方成份名称（string[]）\n");
                               // This call takes a single 'recipeName' argument, and the script
                               // passes only that key.
                               put("parameter", "Map paramsMap = [:]\n" +
                                       "paramsMap['parameter'] = ['recipeName']\n" +
                                       "$entityIds$.each { \n" +
                                       "  entityId -> iiot" +
                                       ".rs.getMeta().get(\"iiot_thing_order\").browse($orderId$)" +
                                       ".call(\"webapiOrder\",entityId,\"/dataService/webapi/Recipe/GetElements\",paramsMap)\n" +
                                       "}");
                           }
                       });
        apiMapList.add(new HashMap<String, Object>()
                       {{
                               put("display_name", "GetElementLinkTag");
                               put("description", "String GetElementLinkTag(String recipeFullName , String elementName)\n\n" +
                                       "获取成份关联变量路径\n\n" +
                                       "recipeFullName:配方全路径\n\n" +
                                       "elementName:成份名称\n\n" +
                                       "返回：关联变量路径（string）\n");
                               put("parameter", "Map paramsMap = [:]\n" +
                                       "paramsMap['parameter'] = ['recipeName','elementName']\n" +
                                       "$entityIds$.each { \n" +
                                       "  entityId -> iiot" +
                                       ".rs.getMeta().get(\"iiot_thing_order\").browse($orderId$)" +
                                       ".call(\"webapiOrder\",entityId,\"/dataService/webapi/Recipe/GetElementLinkTag\",paramsMap)\n" +
                                       "}");
                           }
                       });
        apiMapList.add(new HashMap<String, Object>()
                       {{
                               put("display_name", "SetElementLinkTag");
                               put("description", "Boolean SetElementLinkTag(String recipeFullName , String elementName , String tagPath)\n\n" +
                                       "设置成份关联变量\n\n" +
                                       "recipeFullName:配方全路径\n\n" +
                                       "elementName:成份名称\n\n" +
                                       "tagPath:变量路径\n\n" +
                                       "返回：是否成功（bool）\n");
                               put("parameter", "Map paramsMap = [:]\n" +
                                       "paramsMap['parameter'] = ['recipeName','elementName','tagPath']\n" +
                                       "$entityIds$.each { \n" +
                                       "  entityId -> iiot" +
                                       ".rs.getMeta().get(\"iiot_thing_order\").browse($orderId$)" +
                                       ".call(\"webapiOrder\",entityId,\"/dataService/webapi/Recipe/SetElementLinkTag\",paramsMap)\n" +
                                       "}");
                           }
                       });
        apiMapList.add(new HashMap<String, Object>()
                       {{
                               put("display_name", "AddRecord");
                               // ICollection`1 is written in the generic-arity notation used by
                               // .NET type names. It is kept as literal text in the description.
                               put("description", "Boolean AddRecord(String recipeFullName , String recordName , ICollection`1 values , String description)\n\n" +
                                       "增加配方项\n\n" +
                                       "recipeFullName:配方全路径\n\n" +
                                       "recordName:配方项名称\n\n" +
                                       "values:配方项值组\n\n" +
                                       "description:描述\n\n" +
                                       "返回：是否成功（bool）\n");
                               put("parameter", "Map paramsMap = [:]\n" +
                                       "paramsMap['parameter'] = ['recipeName','elementName','desc']\n" +
                                       "$entityIds$.each { \n" +
                                       "  entityId -> iiot" +
                                       ".rs.getMeta().get(\"iiot_thing_order\").browse($orderId$)" +
                                       ".call(\"webapiOrder\",entityId,\"/dataService/webapi/Recipe/AddRecord\",paramsMap)\n" +
                                       "}");
                           }
                       });
        apiMapList.add(new HashMap<String, Object>()
                       {{
                               put("display_name", "RemoveRecord");
                               put("description", "Boolean RemoveRecord(String recipeFullName , String recordName)\n\n" +
                                       "删除配方项\n\n" +
                                       "recipeFullName:配方全路径\n\n" +
                                       "recordName:配方项名称\n\n" +
                                       "返回：是否成功（bool）\n");
                               // Record-level calls pass 'recipeName' and 'recordName' in that
                               // order.
                               put("parameter", "Map paramsMap = [:]\n" +
                                       "paramsMap['parameter'] = ['recipeName','recordName']\n" +
                                       "$entityIds$.each { \n" +
                                       "  entityId -> iiot" +
                                       ".rs.getMeta().get(\"iiot_thing_order\").browse($orderId$)" +
                                       ".call(\"webapiOrder\",entityId,\"/dataService/webapi/Recipe/RemoveRecord\",paramsMap)\n" +
                                       "}");
                           }
                       });
        apiMapList.add(new HashMap<String, Object>()
                       {{
                               put("display_name", "GetRecordNames");
                               put("description", "String[] GetRecordNames(String recipeFullName)\n\n" +
                                       "获取所有配方项名称\n\n" +
                                       "recipeFullName:配方全路径\n\n" +
                                       "返回：所有配方项名称（string[]）\n");
                               put("parameter", "Map paramsMap = [:]\n" +
                                       "paramsMap['parameter'] = ['recipeName']\n" +
                                       "$entityIds$.each { \n" +
                                       "  entityId -> iiot" +
                                       ".rs.getMeta().get(\"iiot_thing_order\").browse($orderId$)" +
                                       ".call(\"webapiOrder\",entityId,\"/dataService/webapi/Recipe/GetRecordNames\",paramsMap)\n" +
                                       "}");
                           }
                       });
        apiMapList.add(new HashMap<String, Object>()
                       {{
                               put("display_name", "GetRecordValues");
                               put("description", "String[] GetRecordNames(String recipeFullName)\n\n" +
                                       "获取所有配方项名称\n\n" +
                                       "recipeFullName:配方全路径\n\n" +
                                       "返回：所有配方项名称（string[]）");
                               put("parameter", "Map paramsMap = [:]\n" +
                                       "paramsMap['parameter'] = ['recipeName','recordName']\n" +
                                       "$entityIds$.each { \n" +
                                       "  entityId -> iiot" +
                                       ".rs.getMeta().get(\"iiot_thing_order\").browse($orderId$)" +
                                       ".call(\"webapiOrder\",entityId,\"/dataService/webapi/Recipe/GetRecordValues\",paramsMap)\n" +
                                       "}");
                           }
                       });
        apiMapList.add(new HashMap<String, Object>()
                       {{
                               put("display_name", "SetRecordValues");
                               put("description", "Object[] GetRecordValues(String recipeFullName , String recordName)\n\n" +
                                       "获取配方项值组\n\n" +
                                       "recipeFullName:配方全路径\n\n" +
                                       "recordName:配方项名称\n\n" +
                                       "返回：配方项值组（object[]）\n");
                               // The newline sits at the start of the second fragment instead of
                               // the end of the first. The joined script text comes out the same
                               // as in the other entries.
                               put("parameter", "Map paramsMap = [:]" +
                                       "\nparamsMap['parameter'] = ['recipeName','recordName']\n" +
                                       "$entityIds$.each { \n" +
                                       "  entityId -> iiot" +
                                       ".rs.getMeta().get(\"iiot_thing_order\").browse($orderId$)" +
                                       ".call(\"webapiOrder\",entityId,\"/dataService/webapi/Recipe/SetRecordValues\",paramsMap)\n" +
                                       "}");
                           }
                       });
        apiMapList.add(new HashMap<String, Object>()
                       {{
                               put("display_name", "UpdateValueFromTag");
                               put("description", "Boolean UpdateValueFromTag(String recipeFullName , String recordName)\n\n" +
                                       "将关联变量值更新到指定配方项值组中\n\n" +
                                       "recipeFullName:配方全路径\n\n" +
                                       "recordName:配方项名称\n\n" +
                                       "返回：是否成功（bool）\n");
                               put("parameter", "Map paramsMap = [:]\n" +
                                       "paramsMap['parameter'] = ['recipeName','recordName']\n" +
                                       "$entityIds$.each { \n" +
                                       "  entityId -> iiot" +
                                       ".rs.getMeta().get(\"iiot_thing_order\").browse($orderId$)" +
                                       ".call(\"webapiOrder\",entityId,\"/dataService/webapi/Recipe/UpdateValueFromTag\",paramsMap)\n" +
                                       "}");
                           }
                       });
        apiMapList.add(new HashMap<String, Object>()
                       {{
                               put("display_name", "UpdateElementValueFromTag");
                               put("description", "Boolean UpdateElementValueFromTag(String recipeFullName , String recordName , String elementName)\n\n" +
                                       "将关联变量值更新到指定指定成份中\n\n" +
                                       "recipeFullName:配方全路径\n\n" +
                                       "recordName:配方项名称\n\n" +
                                       "elementName:成份名称\n\n" +
                                       "返回：是否成功（bool）\n");
                               // The key order here is recipe, record, element. This differs from
                               // SetElementLinkTag, which puts the element second.
                               put("parameter", "Map paramsMap = [:]\n" +
                                       "paramsMap['parameter'] = ['recipeName','recordName','elementName']\n" +
                                       "$entityIds$.each { \n" +
                                       "  entityId -> iiot" +
                                       ".rs.getMeta().get(\"iiot_thing_order\").browse($orderId$)" +
                                       ".call(\"webapiOrder\",entityId,\"/dataService/webapi/Recipe/UpdateElementValueFromTag\",paramsMap)\n" +
                                       "}");
                           }
                       });
        apiMapList.add(new HashMap<String, Object>()
                       {{
                               put("display_name", "LoadToTag");
                               put("description", "Boolean LoadToTag(String recipeFullName , String recordName)\n\n" +
                                       "将配方项值组下载到关联变量中\n\n" +
                                       "recipeFullName:配方全路径\n\n" +
                                       "recordName:配方项名称\n\n" +
                                       "返回：是否成功（bool）\n");
                               put("parameter", "Map paramsMap = [:]\n" +
                                       "paramsMap['parameter'] = ['recipeName','recordName']\n" +
                                       "$entityIds$.each { \n" +
                                       "  entityId -> iiot" +
                                       ".rs.getMeta().get(\"iiot_thing_order\").browse($orderId$)" +
                                       ".call(\"webapiOrder\",entityId,\"/dataService/webapi/Recipe/LoadToTag\",paramsMap)\n" +
                                       "}");
                           }
                       });
        apiMapList.add(new HashMap<String, Object>()
                       {{
                               put("display_name", "GetCurrentRecordName");
                               put("description", "String GetCurrentRecordName(String recipeFullName)\n\n" +
                                       "获取配方的当前配方项名\n\n" +
                                       "recipeFullName:配方全路径\n\n" +
                                       "返回：配方项名（string）\n");
                               put("parameter", "Map paramsMap = [:]\n" +
                                       "paramsMap['parameter'] = ['recipeName']\n" +
                                       "$entityIds$.each { \n" +
                                       "  entityId -> iiot" +
                                       ".rs.getMeta().get(\"iiot_thing_order\").browse($orderId$)" +
                                       ".call(\"webapiOrder\",entityId,\"/dataService/webapi/Recipe/GetCurrentRecordName\",paramsMap)\n" +
                                       "}");
                           }
                       });
        apiMapList.add(new HashMap<String, Object>()
                       {{
                               put("display_name", "CheckCurrentRecordIsSameForTag");
                               put("description", "Boolean CheckCurrentRecordIsSameForTag(String recipeFullName)\n\n" +
                                       "检查当前配方项与关联的设备值是否一致\n\n" +
                                       "recipeFullName:配方全路径\n\n" +
                                       "返回：是否成功（bool）\n");
                               put("parameter", "Map paramsMap = [:]\n" +
                                       "paramsMap['parameter'] = ['recipeName']\n" +
                                       "$entityIds$.each { \n" +
                                       "  entityId -> iiot" +
                                       ".rs.getMeta().get(\"iiot_thing_order\").browse($orderId$)" +
                                       ".call(\"webapiOrder\",entityId,\"/dataService/webapi/Recipe/CheckCurrentRecordIsSameForTag\",paramsMap)\n" +
                                       "}");
                           }
                       });
        apiMapList.add(new HashMap<String, Object>()
                       {{
                               put("display_name", "UploadTagsDic");
                               // The return type Dictionary`2 uses the same .NET arity notation,
                               // here for a two-parameter generic dictionary.
                               put("description", "Dictionary`2 UploadTagsDic(String recipeName , String recordName)\n\n" +
                                       "获取配方变量的值到词典\n\n" +
                                       "recipeFullName:配方全路径，recordName:配方项名称\n\n" +
                                       "返回：结果词典（Dictionary<string,object>）\n\n");
                               put("parameter", "Map paramsMap = [:]\n" +
                                       "paramsMap['parameter'] = ['recipeName','recordName']\n" +
                                       "$entityIds$.each { \n" +
                                       "  entityId -> iiot" +
                                       ".rs.getMeta().get(\"iiot_thing_order\").browse($orderId$)" +
                                       ".call(\"webapiOrder\",entityId,\"/dataService/webapi/Recipe/UploadTagsDic\",paramsMap)\n" +
                                       "}");
                           }
                       });
        apiMapList.add(new HashMap<String, Object>()
                       {{
                               put("display_name", "CompareRecordValues");
                               put("description", "Boolean CompareRecordValues(String recipeFullName , String srcRecordName , String desRecordName)\n\n" +
                                       "比较同一个配方2个配方项里面的值是否一致\n\n" +
                                       "recipeFullName:配方全路径，srcRecordName：源配方项名称（string），desRecordName：目标配方项名称（string）\n\n" +
                                       "返回：结果词典（Dictionary<string,object>）\n");
                               put("parameter", "Map paramsMap = [:]\n" +
                                       "paramsMap['parameter'] = ['recipeName','srcRecordName','desRecordName']\n" +
                                       "$entityIds$.each { \n" +
                                       "  entityId -> iiot" +
                                       ".rs.getMeta().get(\"iiot_thing_order\").browse($orderId$)" +
                                       ".call(\"webapiOrder\",entityId,\"/dataService/webapi/Recipe/CompareRecordValues\",paramsMap)\n" +
                                       "}");
                           }
                       });
    }
}
