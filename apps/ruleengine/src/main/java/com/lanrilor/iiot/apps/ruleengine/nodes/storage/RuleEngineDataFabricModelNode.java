/*
 * Lets a flow either write incoming records into a data-fabric model or query one, through the
 * iiot_data_model target of the runtime Meta. The enableSearch setting picks the mode. In store
 * mode the payload (a map or a list of maps) goes to createData. In search mode searchData builds
 * the query and its result becomes the JSON payload. The query comes from node settings, but
 * message props searchParams, remainFields, customSql, limit and offset take precedence over them.
 * Failures are logged rather than thrown, so the node always returns a clone of the incoming
 * message.
 */
package com.lanrilor.iiot.apps.ruleengine.nodes.storage;

import com.lanrilor.iiot.apps.ruleengine.common.Message;
import com.lanrilor.iiot.apps.ruleengine.context.RuntimeContext;
import com.lanrilor.iiot.apps.ruleengine.nodes.AbsNode;
import com.lanrilor.iiot.apps.ruleengine.utils.PropertyUtils;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.rule.Filter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RuleEngineDataFabricModelNode extends AbsNode {

    private static final Logger LOGGER = LoggerFactory.getLogger(RuleEngineDataFabricModelNode.class);

    private String fabricName;
    private String fabricIdentify;
    private String fabricType;
    /**
     * Defaults to false, which means store mode.
     */
    private Boolean enableSearch;
    // 这里的条件只弄一个层级的
    private List<Map<String,Object>> searchParams;
    private List<String> remainFields;
    private Integer limit;
    private Integer offset;
    /**
     * Only used when there are neither search conditions nor remain fields.
     */
    private String customSql;

    public RuleEngineDataFabricModelNode(Map<String, Object> ruleEngineNodeMap) {
        super(ruleEngineNodeMap);
        Map<String, Object> settings = MapUtils.getMap(ruleEngineNodeMap, "settings");
        fabricName = MapUtils.getString(settings, "fabricName");
        fabricIdentify = MapUtils.getString(settings, "fabricIdentify");
        fabricType = MapUtils.getString(settings, "fabricType");
        enableSearch = MapUtils.getBoolean(settings, "enableSearch", false);
        searchParams = (List<Map<String, Object>>) settings.get("searchParams");
        remainFields = (List<String>) settings.get("remainFields");
        // Defaults are limit 30 and offset 0. searchData later replaces a non-positive limit with
        // 100 and a negative offset with 0.
        limit = MapUtils.getInteger(settings, "limit", 30);
        offset = MapUtils.getInteger(settings, "offset", 0);
        customSql = MapUtils.getString(settings, "customSql");

    }

    @Override
    public void init(RuntimeContext context) {
        super.init(context);
    }

    @Override
    public void start() {

        // 是否激活，激活状态才能启动服务
        if(!getActive()){
            LOGGER.info("规则引擎【{}】数据编织模型节点【{}】未激活",getFlowName(),getName());
            return;
        }

        super.start();

    }

    @Override
    public void stop() {
        super.stop();

    }

    @Override
    public void complete(Message message) {
        super.complete(message);
    }

    @Override
    public Message processMessage(Message message) {

        // The incoming message stays untouched. In store mode the clone goes out with its original
        // payload.
        Message newMessage = message.clone();

        RuntimeContext context = getRuntimeContext();

        Meta meta = context.getMeta();

        try{

            if(enableSearch){

                List<Map<String, Object>> dataList = null;

                try{
                    dataList = searchData(meta, message);

                }catch(Exception e){
                    LOGGER.error("规则引擎【{}】数据编织模型节点【{}】查询数据异常",getFlowName(),getName(),e);
                }

                // A failed search yields an empty list, so downstream nodes always see a list
                // payload in search mode, never the old payload.
                if(dataList==null){
                    // 查询失败时输出空列表
                    dataList = new ArrayList<>();
                }

                newMessage.setJsonPayload(dataList);

            }else{
                storeData(meta, message);
            }

            // Flushed after either branch. A failure in storing or flushing is only logged by the
            // outer catch.
            meta.flush();

        }catch(Exception ex){
            LOGGER.error("规则引擎【{}】数据编织模型节点【{}】存储数据异常",getFlowName(),getName(), ex);

        }

        return newMessage;

    }

    private void storeData(Meta meta, Message message) {

        Object payload = message.getPayload();

        List<Map<String, Object>> dataList = new ArrayList<>();

        // A Map becomes one row and a List is taken as rows. Any other payload, such as a string
        // or null, results in nothing being stored.
        if(payload instanceof Map){
            dataList.add((Map<String, Object>)payload);
        }else if(payload instanceof List){
            dataList.addAll((List)payload);
        }


        if(dataList.size() > 0){
            meta.get("iiot_data_model").call("createData", fabricIdentify, dataList, true);
        }


    }

    private List<Map<String, Object>> searchData(Meta meta, Message message) {

        // 如果msg里携带的searchParams,则以msg携带的为准，更改为params
        Object paramsByMessageObj = message.getProp("searchParams");
        // 最终的条件
        List<Map<String, Object>> finalSearchParams = new ArrayList<>();
        if(paramsByMessageObj != null && paramsByMessageObj instanceof List){
            // A list in the message is used as-is even if empty; an empty one falls through to the
            // configured params below.
            finalSearchParams = (List<Map<String, Object>>) paramsByMessageObj;
        }
        // 没有携带，或者携带的错误，则用节点配置的
        if(CollectionUtils.isEmpty(finalSearchParams) && CollectionUtils.isNotEmpty(searchParams)){

            for(Map<String, Object> searchParam:searchParams){
                Object value = searchParam.get("value");
                Object op = searchParam.get("op");
                // A configured condition with a blank value is dropped unless its op needs no
                // value. For example, {field: a, op: "=", value: ""} is skipped, while {field: a,
                // op: "is null"} is kept.
                if((value != null && StringUtils.isNotBlank(value.toString()))
                        || "is null".equals(op)
                        || "is not null".equals(op)
                        ){
                    finalSearchParams.add(searchParam);
                }
            }
        }

        // 是否有条件生成
        Boolean hasSearchParam = false;
        if(finalSearchParams!=null && finalSearchParams.size() > 0){
            hasSearchParam = true;
        }

        // 如果msg里携带的remainFields,则以msg携带的为准，更改为params
        List<String> finalRemainFields = new ArrayList<>();
        Object remainFieldsByMsg = message.getProp("remainFields");
        if(remainFieldsByMsg != null && remainFieldsByMsg instanceof List){
            finalRemainFields = (List<String>) remainFieldsByMsg;
        }
        // 没有携带，或者携带的错误，则用节点配置的
        if(CollectionUtils.isEmpty(finalRemainFields) && CollectionUtils.isNotEmpty(remainFields)){
            finalRemainFields.addAll(remainFields);
        }

        // 留字段
        if(CollectionUtils.isNotEmpty(finalRemainFields)){
            // Remain fields alone also mark the query as parameterised, which rules out the custom
            // SQL path.
            hasSearchParam = true;
        }

        // 是否使用自定义查询
        String finalCustomSql = null;
        if(!hasSearchParam){
            // 如果msg里携带的customSql,则以msg携带的为准，更改为params
            Object customSqlByMsg = message.getProp("customSql");
            // A non-blank customSql prop in the message wins over the configured one.
            if(customSqlByMsg!=null && StringUtils.isNotBlank(customSqlByMsg.toString())){
                finalCustomSql = customSqlByMsg.toString();
            }else {
                finalCustomSql = customSql;
            }
        }


        // 如果是没有条件的自定义查询，就走自定义查询逻辑
        if(!hasSearchParam && StringUtils.isNotBlank(finalCustomSql)){
            String trimmedSql = finalCustomSql.trim().toUpperCase();
            // The trimmed, upper-cased SQL must start with SELECT; " select * from t" passes.
            // Otherwise AppException is thrown, which processMessage turns into an empty list.
            if(!trimmedSql.startsWith("SELECT")){
                throw new AppException("数据编织查询 方法只能执行 SELECT 语句，当前 SQL: "+finalCustomSql);
            }

            return (List<Map<String, Object>>)meta.get("iiot_data_model").call("searchDataBySql", fabricIdentify, finalCustomSql);

        }


        // 构建查询条件
        Filter filter = new Filter();

        if(hasSearchParam){

            for(Map<String, Object> paramItem:finalSearchParams){

                String field = MapUtils.getString(paramItem, "field");
                // 这里注意，拿出来的值是对应节点引擎的值
                Object value = paramItem.get("value");
                // "is null" ,"is not null"
                String op = MapUtils.getString(paramItem, "op", "=");

                // The null checks ignore value entirely and never pass through the valueType
                // conversion.
                if("is null".equals(op)){
                    filter.and(Filter.equalNull(field));
                }else if("is not null".equals(op)){
                    filter.and(Filter.notEqualNull(field));
                }else if(value!=null && StringUtils.isNotBlank(value.toString())){

                    // 如果是时间，不走配置的对比符，而走between 到 between and的，因为区间的问题
                    if("time".equals(field)){
                        if(value instanceof List){
                            List<Object> valueList = (List<Object>)value;
                            if(valueList.size() == 1){
                                filter.and(Filter.equal(field, valueList.get(0)));
                            }else{

                                filter.and(Filter.greaterOrEqual(field, valueList.get(0)));
                                filter.and(Filter.lessOrEqual(field, valueList.get(1)));
                            }
                        }else {
                            String timeStr = value.toString();
                            String[] timeArr = timeStr.split(",");

                            filter.and(Filter.greaterOrEqual(field, timeArr[0]));
                            filter.and(Filter.lessOrEqual(field, timeArr[1]));
                        }
                        continue;
                    }

                    String valueType = MapUtils.getString(paramItem, "valueType", "str");

                    // The raw value is converted according to valueType (default "str") with the
                    // runtime context and current message before being used in the condition.
                    Object finalValue = PropertyUtils.getPropertyValue(valueType, value.toString(), getRuntimeContext(), message, null);

                    filter.and(Filter.where(field, op, finalValue));
                }

            }

        }

        // "*" stands for all fields, both in the search call and in the trimming check below.
        if(CollectionUtils.isEmpty(finalRemainFields)) finalRemainFields.add("*");

        Integer limit = this.limit;
        // 如果msg里携带的limit,则以msg携带的为准，更改为params
        Object limitByMsg = message.getProp("limit");
        // Only Integer props override; a Long or String limit in the message is ignored.
        if(limitByMsg != null && limitByMsg instanceof Integer){
            limit = (Integer) limitByMsg;
        }

        Integer offset = this.offset;
        // 如果msg里携带的offset,则以msg携带的为准，更改为params
        Object offsetByMsg = message.getProp("offset");
        if(offsetByMsg != null && offsetByMsg instanceof Integer){
            offset = (Integer) offsetByMsg;
        }
        // For example, limit 0 becomes 100 and offset -5 becomes 0.
        if(limit == null || limit <= 0) limit = 100;
        if(offset == null || offset < 0) offset = 0;

       List<Map<String, Object>> dataList = (List<Map<String, Object>>) meta.get("iiot_data_model").call("searchData", fabricType, fabricIdentify, filter, finalRemainFields, limit, offset, null);

        // 有"*"时保留全部字段，否则只保留指定字段
        if(CollectionUtils.isEmpty(dataList) || finalRemainFields.contains("*")){
            return dataList;
        }

        for(Map<String, Object> dataItem:dataList){
            // 剔除未指定保留的字段
            Set<String> keys = new HashSet<>(dataItem.keySet());
            for(String key : keys){
                if(!finalRemainFields.contains(key)){
                    dataItem.remove(key);
                }
            }
        }

        return dataList;
    }

}
