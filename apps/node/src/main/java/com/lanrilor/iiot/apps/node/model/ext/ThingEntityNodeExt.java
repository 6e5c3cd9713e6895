/*
 * Extends the thing entity model with edge log control and two hidden property fields. update
 * turns hide_real_property and hide_recent_property lists into JSON text, and search parses them
 * back into lists. delete, update, startUsing and stopUsing build an "edgeLog" order with
 * getOrderMessage. If net_manager finds a live netty_channel session for the entity, the order
 * goes straight to the device. If not, it is handed to saveStatusToRedis, or in update's online
 * case published as "update|<id>" on the log channel. Errors while sending are logged and do not
 * undo the base operation.
 */
package com.lanrilor.iiot.apps.node.model.ext;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.node.common.EdgeNodeConstant;
import com.lanrilor.iiot.apps.node.common.message.OrderData;
import com.lanrilor.iiot.apps.node.common.message.OrderMessage;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = EdgeNodeConstant.IIOT_THING_ENTITY,parent = EdgeNodeConstant.IIOT_THING_ENTITY,displayName = "物实体拓展",displayFormat = "{name}")
public class ThingEntityNodeExt extends Model {

    /**
     * Stored as text; update writes a List as JSON and search turns it back into a List.
     */
    static Property hide_real_property = Property.Text().displayName("隐藏的实时工况").tooltips("实时工况属性");

    static Property hide_recent_property = Property.Text().displayName("隐藏的折线图属性").tooltips("隐藏的折线图属性");

    /**
     * When true, delete, startUsing, stopUsing and changes in update send log orders.
     */
    static Property log_status = Property.Boolean().displayName("边缘日志启用状态").defaultValue(false);

    /**
     * Read as a List and passed in the order as a String[] "parameter".
     */
    static Property log_level = Property.List().displayName("日志级别").length(200);

    private final static Logger logger = LoggerFactory.getLogger(ThingEntityNodeExt.class);

    /**
     * The base delete runs first, then the remote IP index is cleared for every id. That call is
     * outside the try, so its exception propagates. Next, each record with log_status true is sent
     * a "close" order. Any failure in the loop ends it for the remaining records, but the base
     * result is still returned.
     */
    public boolean delete(RecordSet rs){
        boolean result = rs.callSuper(ThingEntityNodeExt.class,"delete");
        //更新网关 实体ID对应的IP索引。
        rs.getMeta().get("iiot_edge_node_manage").call("removeOtherNodeRemoteIp",null,Arrays.asList(rs.getIds()));

        try{
            RecordSet edgeNodeLogRs = rs.getMeta().get("iiot_edge_node_log");
            RecordSet netManager = rs.getMeta().get("net_manager");
            RecordSet thingOrderRs = rs.getMeta().get("iiot_thing_order");
            String app_name = "iiot_access";
            // Unlike update, startUsing and stopUsing, delete does not check entity_type.
            for(RecordSet r:rs) {
                if (r.getBoolean("log_status")) {
                    String smdcId = r.getId();
                    String sn = r.getStr("mark");
                    //发送指令
                    OrderMessage msg = getOrderMessage(smdcId, sn, "close", null);
                    RecordSet sessions = (RecordSet) netManager.call("findSessions", "netty_channel", app_name, "1", smdcId);
                    // With no live session, the order is stored through saveStatusToRedis instead
                    // of being sent.
                    if (sessions == null || !sessions.any()) {
                        edgeNodeLogRs.call("saveStatusToRedis", smdcId, JSON.toJSONString(msg));
                        continue;
                    }
                    thingOrderRs.call("sendOrderToDevice", smdcId, sn, msg);
                }
            }
        }catch (Exception ex){
            logger.error("边缘节点-->删除物实体扩展-->发送关闭日志指令失败："+ex.getMessage());
        }
        return result;
    }

    /**
     * Builds an OrderIssued request whose requestId and ts both come from the same millisecond
     * clock value. For example, ("e1","SN1","close",null) gives params client_id=e1, id=e1,
     * ordertype=edgeLog, order=close, sn=SN1 and parameter=null.
     */
    private OrderMessage getOrderMessage(String smdcId,String sn,String operation,String[] levels){
        long currentTimeMillis = System.currentTimeMillis();
        OrderMessage msg = new OrderMessage();
        msg.requestId=String.valueOf(currentTimeMillis);
        msg.ts=currentTimeMillis;
        msg.reporter="iiot";
        msg.type="OrderIssued";
        // An anonymous subclass whose initializer sets dataType and creates an empty params map
        // before the puts below.
        msg.data =new OrderData(){
            {
                dataType="Request";
                params=new HashMap<>();
            }
        };
        msg.data.params.put("client_id",smdcId);
        msg.data.params.put("id",smdcId);
        msg.data.params.put("ordertype","edgeLog");
        msg.data.params.put("order",operation);
        msg.data.params.put("sn",sn);
        msg.data.params.put("parameter",levels);
        return msg;
    }

    /**
     * Converts the hidden property lists to JSON text and runs the base update. It then decides
     * whether the log switch or the log levels changed, and if so sends an "open" or "close"
     * order. Because the order is sent after the update, a send failure leaves the update in place
     * and is only logged.
     */
    public RecordSet update(RecordSet rs,Map<String,Object> values){
        if(values.get("hide_real_property")!= null && values.get("hide_real_property") instanceof List){
            values.put("hide_real_property",JSON.toJSONString(values.get("hide_real_property")));
        }
        if(values.get("hide_recent_property")!= null && values.get("hide_recent_property") instanceof List){
            values.put("hide_recent_property",JSON.toJSONString(values.get("hide_recent_property")));
        }
        // The stored record is read only when the update carries a non-null log_status.
        Boolean needToCheckLogStatus = false;
        if(values.get("log_status")!= null){
            needToCheckLogStatus = true;
        }

        Map<String,Object> oldValues = null;
        try{
            if(needToCheckLogStatus){
                // Reads the record as it is before the update, taking just the first row for
                // rs.getId().
                List<Map<String, Object>> entityList = (List<Map<String, Object>>)rs.getMeta().get(EdgeNodeConstant.IIOT_THING_ENTITY).call("search_origin",
                        Filter.equal("id", rs.getId()), Arrays.asList("*"), 1, 0, null);
                if(CollectionUtils.isNotEmpty(entityList)){
                    oldValues = entityList.get(0);
                }
            }
        }catch (Exception e){
            // If the lookup fails, the update still runs but no log order is sent.
            logger.error("物实体不存在：{}", rs.getId());
            return rs.callSuper(ThingEntityNodeExt.class,"update",values);
        }

        RecordSet result = rs.callSuper(ThingEntityNodeExt.class,"update",values);
        try{
            // Read after the base update, so it reflects any new entity_type.
            String entityType = rs.getStr("entity_type");
            Boolean changeLogStatus = false;
            if("2".equals(entityType) || "3".equals(entityType)){
                //只有边缘设备和网关有日志开关
                if(values.get("log_status")!=null){
                    // No stored status to compare against counts as a change.
                    if(oldValues == null || oldValues.get("log_status")==null){
                        changeLogStatus = true;
                    }else {
                        Boolean oldLogStatus = (Boolean)oldValues.get("log_status");
                        if(values.get("log_status") != oldLogStatus){
                            changeLogStatus = true;
                        }else{
                            // With the status unchanged, an order is still sent when the toString
                            // forms of the old and new log_level differ. Both values must be
                            // non-null for this check.
                            if(oldValues.get("log_level")!=null && values.get("log_level")!=null){
                                String oldLevelStr = oldValues.get("log_level").toString();
                                String newLevelStr = values.get("log_level").toString();
                                if(!oldLevelStr.equals(newLevelStr)){
                                    changeLogStatus = true;
                                }
                            }
                        }
                    }
                }
            }

            // Nothing changed, or the type is not 2 or 3, so no order is sent.
            if(!changeLogStatus){
                return result;
            }

            //更新redis 日志状态,mqtt 发送指令
            String sieOnline = MapUtils.getString(oldValues,"sie_online");
            // changeLogStatus is only true when log_status is non-null, so this unboxing does not
            // hit a null.
            boolean logStatus = (boolean)values.get("log_status");
            String smdcId = rs.getId();
            // The mark from this update wins over the stored one.
            String sn = values.containsKey("mark")?(String)values.get("mark"):rs.getStr("mark");
            // log_level is taken from the update when present, otherwise from the stored record;
            // if neither has it the order carries null levels.
            Object levelValue = values.containsKey("log_level")?values.get("log_level"):rs.get("log_level");
            // A non-List log_level throws here; the exception is caught below after the update has
            // already been saved.
            String[] levels = levelValue==null?null:(String[])((List)levelValue).toArray(new String[]{});
            //发送指令
            OrderMessage msg = getOrderMessage(smdcId,sn,logStatus?"open":"close",levels);
            String app_name = "iiot_access";
            RecordSet sessions = (RecordSet)rs.getMeta().get("net_manager").call("findSessions", "netty_channel",app_name, "1", smdcId);
            // There are three cases. A live session means the order is sent now. No session and
            // sie_online not "1" means it is stored through saveStatusToRedis. Otherwise
            // "update|<id>" (for example "update|e1") is published on the channel that Startup
            // subscribed.
            if(sessions != null && sessions.any()){
                rs.getMeta().get("iiot_thing_order").call("sendOrderToDevice",smdcId,sn,msg);
            } else if(!"1".equals(sieOnline)){
                rs.getMeta().get("iiot_edge_node_log").call("saveStatusToRedis", smdcId, JSON.toJSONString(msg));
            }else{
                String message = String.format("update|%s",rs.getId());
                RecordSet redis = rs.getMeta().get("redis_utils");
                redis.call("publish", EdgeNodeConstant.RedisKey.ENTITY_LOG_CHANNEL,message);
            }

        }catch (Exception ex){
            logger.error("边缘管理扩展物实体更新执行异常："+ex.getMessage());
        }
        return result;
    }

    /**
     * Runs the base search. When the requested properties include "*" or either hidden field, it
     * parses their non-blank JSON text back into Lists. Any exception, including a null properties
     * list, is swallowed, which can leave rows only partly converted.
     */
    public List<Map<String,Object>> search(RecordSet rs,Filter filter, List<String> properties,Integer limit, Integer offset, String order){
        List<Map<String,Object>> result = rs.callSuper(ThingEntityNodeExt.class,"search",filter,properties,limit,offset,order);
        if(CollectionUtils.isNotEmpty(result)){
            try{
                if(properties.contains("*")
                        || properties.contains("hide_real_property")
                        || properties.contains("hide_recent_property")){
                    for(Map<String,Object> item:result){
                        if(item.get("hide_real_property")!=null && StringUtils.isNotBlank(item.get("hide_real_property").toString())){
                            item.put("hide_real_property",JSON.parseObject(item.get("hide_real_property").toString(),List.class));
                        }
                        if(item.get("hide_recent_property")!=null && StringUtils.isNotBlank(item.get("hide_recent_property").toString())){
                            item.put("hide_recent_property",JSON.parseObject(item.get("hide_recent_property").toString(),List.class));
                        }
                    }
                }
            }catch (Exception ignored){
            }
        }
        return result;
    }


    /**
     * The base startUsing runs first, then an "open" order with the stored levels goes to type 2
     * or 3 entities whose log is on. A null log_level fails the cast, and that is only logged.
     */
    public boolean startUsing(RecordSet rs) {
        boolean result = rs.callSuper(ThingEntityNodeExt.class,"startUsing");

        try{
            String entityType = rs.getStr("entity_type");
            if("2".equals(entityType) || "3".equals(entityType)) {
                //只有边缘设备和网关有日志开关
                boolean logStatus = rs.getBoolean("log_status");
                if(logStatus){
                    String smdcId = rs.getId();
                    String sn = rs.getStr("mark");
                    String[] levels = (String[])((List)rs.get("log_level")).toArray(new String[]{});
                    //发送指令
                    OrderMessage msg = getOrderMessage(smdcId,sn,"open",levels);
                    String app_name = "iiot_access";
                    RecordSet sessions = (RecordSet)rs.getMeta().get("net_manager").call("findSessions", "netty_channel", app_name, "1", smdcId);
                    if(sessions != null && sessions.any()){
                        rs.getMeta().get("iiot_thing_order").call("sendOrderToDevice",smdcId,sn,msg);
                    }else{
                        rs.getMeta().get("iiot_edge_node_log").call("saveStatusToRedis", smdcId, JSON.toJSONString(msg));
                    }
                }
            }
        }catch (Exception ex){
            logger.error("边缘管理扩展物实体启用执行异常："+ex.getMessage());
        }
        return result;
    }

    /**
     * The "close" order is built before the base stopUsing runs, using the record as it still is.
     * The base call runs even if sending fails.
     */
    public boolean stopUsing(RecordSet rs) {
        //关闭日志指令
        try{
            String entityType = rs.getStr("entity_type");
            if("2".equals(entityType) || "3".equals(entityType)){
                //只有边缘设备和网关有日志开关
                boolean logStatus = rs.getBoolean("log_status");
                if(logStatus){
                    String smdcId = rs.getId();
                    String sn = rs.getStr("mark");
                    String[] levels = (String[])((List)rs.get("log_level")).toArray(new String[]{});
                    //发送指令
                    OrderMessage msg = getOrderMessage(smdcId,sn,"close",levels);
                    String app_name = "iiot_access";
                    RecordSet sessions = (RecordSet)rs.getMeta().get("net_manager").call("findSessions", "netty_channel",app_name, "1", smdcId);
                    if(sessions != null && sessions.any()){
                        rs.getMeta().get("iiot_thing_order").call("sendOrderToDevice",smdcId,sn,msg);
                    }else{
                        rs.getMeta().get("iiot_edge_node_log").call("saveStatusToRedis", smdcId, JSON.toJSONString(msg));
                    }
                }
            }
        }catch (Exception ex){
            logger.error("边缘管理扩展物实体停用执行异常："+ex.getMessage());
        }

        // Its result is what the caller gets, whatever happened in the log step.
        return rs.callSuper(ThingEntityNodeExt.class,"stopUsing");
    }
}
