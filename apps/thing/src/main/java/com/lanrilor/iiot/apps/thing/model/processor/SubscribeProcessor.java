/*
 * Handles a subscription request that arrives on a session. It parses the JSON message and, for
 * each model in "entity" mode, stores one row per (session, entity, property) in
 * iiot_thing_subscribe, then reads the current tag values for those properties. Entities that have
 * current values are gathered into a subscribe response, which is serialized and written back as
 * UTF-8 bytes through the session's netty_channel record. GetCurrentValues shapes those values
 * into timestamp groups. A request that is empty, marked as a response, or malformed ends with
 * false and no reply is written.
 */
package com.lanrilor.iiot.apps.thing.model.processor;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.thing.common.JSONHelper;
import com.lanrilor.iiot.apps.thing.common.PropertyUtil;
import com.lanrilor.iiot.apps.thing.common.message.Entity;
import com.lanrilor.iiot.apps.thing.common.message.Message;
import com.lanrilor.iiot.apps.thing.common.message.MessageHelper;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.UserException;
import com.lanrilor.snest.engine.model.PropertyMeta;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_subscribe_processor", displayName = "订阅请求处理", type = SDK.Model.ModelType.Data)
public class SubscribeProcessor extends Model {
    private static final Logger logger = LoggerFactory.getLogger(SubscribeProcessor.class);

    /**
     * Returns true only after the reply is written, and each early exit returns false. A
     * UserException thrown while storing subscriptions propagates out of this method.
     */
    public Object execute(RecordSet rs, String msg, String sessionId){
        Message message = JSON.parseObject(msg, Message.class);
        if(message.data == null || CollectionUtils.isEmpty(message.data.models)){
            logger.debug("设备服务-->接收到的订阅请求数据【{}】为空，处理结束", msg);
            return false;
        }

        // A message whose dataType is "Response" is ignored, so no subscription is stored and
        // nothing is written back.
        if("Response".equals(message.data.dataType)) return false;

        ArrayList<Entity> entities = new ArrayList<>();
        for(Entity model:message.data.models){
            String id = model.id;
            String mode = model.mode;
            // An entity with no subps stops the whole request before later models are looked at,
            // and false is returned.
            if(MapUtils.isEmpty(model.subps)){
                logger.error("错误的消息协议格式");
                return false;
            }
            if("entity".equals(mode)){
                Entity entity = AddSubscribeForEntity(rs, sessionId, id,model.subps);
                // An entity with no current tag values is left out of the response, but its
                // subscriptions were still stored.
                if(entity != null) entities.add(entity);
            }else{
                logger.error("不支持的模式");
                return false;
            }
        }
        Message result = MessageHelper.getSubscribeResponse(entities);
        String responseStr = JSONHelper.toJSONString(result,true);
        // The reply goes to the channel record browsed by sessionId, so the sessionId passed in
        // must identify a netty_channel record.
        rs.getMeta().get("netty_channel").browse(sessionId).call("write", responseStr.getBytes(StandardCharsets.UTF_8));
        logger.debug("【设备服务-->发送消息】【{}】{}", sessionId, responseStr);
        return true;
    }

    /**
     * Each value in ps must be a map holding exactly one entry whose value is a non-empty list of
     * property ids; neither key is read. For example, {"a": {"b": ["p1","p2"]}} stores rows for p1
     * and p2 and queries current values for [p1, p2]. Any other shape throws UserException, and
     * rows for entries handled earlier may already be created. Returns null when no tag values
     * come back.
     */
    private Entity AddSubscribeForEntity(RecordSet rs,String session_id, String id, Map<String,Map<String,ArrayList<String>>> ps) {
        RecordSet tag_model = rs.getMeta().get("iiot_thing_entity_tagvalue");
        RecordSet subscribe_model = rs.getMeta().get("iiot_thing_subscribe");
        ArrayList<String> all_property_ids = new ArrayList<>();
        for (Map.Entry<String,Map<String,ArrayList<String>>> dataProperty : ps.entrySet()){
            if(dataProperty.getValue() != null && dataProperty.getValue().size() == 1){
                for(Map.Entry<String,ArrayList<String>> property_ids_Map:dataProperty.getValue().entrySet()){
                    ArrayList<String> property_ids = property_ids_Map.getValue();
                    if(CollectionUtils.isEmpty(property_ids)) throw new UserException("错误的消息协议格式");

                    for(String pid:property_ids){
                        // Looks up an existing row for this exact session, entity and property, so
                        // a repeated subscribe request does not create a second row.
                        Filter filter =  Filter.equal("session_id",session_id).and(Filter.equal("entity_id",id)).and(Filter.equal("property_id",pid));
                        RecordSet subRs = subscribe_model.find(filter,null,null,"");
                        if(null == subRs || !subRs.any()){
                            Map<String,Object> temp = new HashMap<String,Object>(){
                                {
                                    put("session_id",session_id);
                                    put("entity_id",id);
                                    put("property_id",pid);
                                }
                            };
                            subscribe_model.create(temp);
                        }
                    }
                    // Current values are looked up only after the subscriptions of every subps
                    // entry are stored.
                    all_property_ids.addAll(property_ids);
                }
            }else{
                throw new UserException("错误的消息协议格式");
            }
        }
        // Property ids from all subps entries are queried in one call. A null or empty result
        // yields null, and the entity is omitted from the reply.
        RecordSet tags = (RecordSet) tag_model.call("getTagValuesByEntityId",id,all_property_ids);
        if(null != tags && tags.any()){
            Entity entity = new Entity();
            entity.id = id;
            entity.ps = GetCurrentValues(tags);
            return entity;
        }
        return null;
    }

    // Groups tag values by timestamp; each group also holds a "qs" map listing properties with bad quality
    private Map<String,Map<String,Object>> GetCurrentValues(RecordSet tagValues){
        // Keys are timestamps as strings, and a blank or missing ts is grouped under "0". Each
        // group maps custom_property_id to the tag value, plus the "qs" entry. Example: tags p1
        // (ts "100", qs "good") and p2 (ts "100", qs null) give {"100": {p1: v1, p2: v2, qs: {bad:
        // [p2]}}}.
        Map<String,Map<String,Object>> ps = new HashMap<String,Map<String,Object>>();

        for(RecordSet tagValue : tagValues){
            String ts = tagValue.getStr("ts","0");

            if(StringUtils.isBlank(ts)) ts="0";

            // The group is created before the metadata check, so a timestamp whose tags all lack
            // property metadata stays in the result as an empty map.
            if(!ps.containsKey(ts)) ps.put(ts,new HashMap<String, Object>());

            String entity_id = tagValue.getStr("entity_id");
            // The model id is fetched for each tag from iiot_thing_entity and used with the tag's
            // name to find its property metadata. Tags without metadata are skipped entirely and
            // get neither a value nor a quality entry.
            String model_id = (String) tagValue.getMeta().get("iiot_thing_entity").call("getModelId",entity_id);
            String property_id = tagValue.getStr("custom_property_id");
            String property_name = tagValue.getStr("name");
            PropertyMeta propertyMeta = PropertyUtil.getProperty(tagValues, model_id, property_name);
            if(propertyMeta==null){
                continue;
            }
            Object value = tagValue.get("value");
            ps.get(ts).put(property_id,value);


            String qs = tagValue.getStr("qs");
            if(!ps.get(ts).containsKey("qs")) ps.get(ts).put("qs",new HashMap<String, ArrayList<String>>());
            // Any quality other than exactly "good", null included, counts as bad. The "bad" list
            // is created on first use and appended to after that.
            if(!"good".equals(qs)){
                HashMap<String, ArrayList<String>> qsMap = (HashMap<String, ArrayList<String>>) ps.get(ts).get("qs");
                if(!qsMap.containsKey("bad")){
                    qsMap.put("bad", new ArrayList<String>()
                    {{ add(property_id); }});
                }else{
                    qsMap.get("bad").add(property_id);
                }

            }
        }
        return ps;
    }
}
