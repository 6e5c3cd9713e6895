/*
 * Receives address-point data that a gateway uploads in numbered packets and stores each packet in
 * iiot_config_address_info_package. When the packet whose currIndex equals total arrives, it
 * rebuilds the full JSON from all stored packets in order of current. The rebuilt text and a
 * flattened tree from getTreeList are saved on the iiot_config_address_info record named by
 * requestId, and sendAddressResToSmdc then queues an EdgeConfigAddressAck reply to the gateway.
 * dealErrorLog marks that record finished and failed and writes a failed log row. A packet that is
 * processed without error ends with one iiot_config_log row.
 */
package com.lanrilor.iiot.apps.config.model.main;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lanrilor.iiot.apps.config.common.message.Data;
import com.lanrilor.iiot.apps.config.common.message.Message;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.data.access.ModelDataAccessFactory;
import com.lanrilor.snest.engine.data.access.ModelTypeEnum;
import com.lanrilor.snest.engine.exception.UserException;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_config_address_processor", displayName = "地址位上报处理", type = SDK.Model.ModelType.Data)
public class ConfigAddressProcessor extends Model {

    private static final Logger logger = LoggerFactory.getLogger(ConfigAddressProcessor.class);

    /**
     * Service entry for testing: it passes msg straight to execute and returns a fixed success
     * text, so any exception from execute reaches the caller.
     */
    @SDK.MethodService(name = "testReport", description = "上报测试", auth = "testReport")
    public String testReport(RecordSet rs, String msg) {
        execute(rs, msg);
        return "执行成功";
    }

    public void execute(RecordSet rs, String msg) {
        logger.info("工程配置，地址位接收到消息：" + msg);
        //解析json串
        Message message = JSON.parseObject(msg, Message.class);
        String msgCategory = "edgeconfigaddress"; //消息类型
        // Messages of any other type are dropped without logging.
        if (msgCategory.equalsIgnoreCase(message.type)) {
            if (StringUtils.isBlank(message.reporter)) {
                logger.error("工程配置，地址位信息异常，message.reporter不能为空");
                return;
            }
            //根据上报者标识查询实体信息，如果找不到，报错
            RecordSet smdc_entity = rs.getMeta().get("iiot_thing_entity").find(Filter.equal("id", message.reporter), 1, 0, "");
            // Unlike the ack handler, an unknown reporter ends processing here and writes no log
            // row.
            if (Objects.isNull(smdc_entity) || !smdc_entity.any()) {
                logger.error("工程配置，地址位信息错误，未找到Id为" + message.reporter + "的实体信息");
                return;
            }
            //序列对象
            RecordSet session = (RecordSet) rs.getMeta().get("net_manager").call("findSessions", "netty_channel", null, "1", message.reporter);
            String remoteIp = null;
            if (session != null && session.any()) {
                remoteIp = session.getStr("remote_ip");
            }

            //地址位信息id
            String addressInfoId = message.requestId;

            Data data = message.data;
            Map<String, Object> params = data.params;
            //记录信息
            String msgContent = "";
            if (params.get("msg") != null) {
                msgContent = params.get("msg").toString();
            }
            Integer currIndex = null;
            //当前分包数
            if (message.data.params.get("currIndex") != null) {
                currIndex = (Integer) message.data.params.get("currIndex");
            }
            //总包数
            Integer total = null;
            if (message.data.params.get("total") != null) {
                total = (Integer) message.data.params.get("total");
            }
            //处理smdc返回的地址位异常
            if ((Integer) message.data.params.get("code") == 400) {
                final Map<String, Object> valueItem = new HashMap<>();
                valueItem.put("address_info_id", addressInfoId);
                //记录smdc返回的错误信息
                dealErrorLog(rs, addressInfoId, (String) message.data.params.get("error"), "smdc返回异常", message, remoteIp);
                return;
            }
            //通过地址数据的id获得地址位信息
            Filter filterAddress = Filter.equal("id", addressInfoId);
            // Here this is only an existence check; device_type and config are read again in
            // sendAddressResToSmdc.
            List<Map<String, Object>> addressInfoList = rs.getMeta().get("iiot_config_address_info").search(filterAddress, Arrays.asList("device_type", "config"), 1, 0, null);
            if (addressInfoList == null || addressInfoList.size() == 0) {
                logger.error("参数错误，地址位请求id:{} 错误", addressInfoId);
                dealErrorLog(rs, addressInfoId, (String) message.data.params.get("error"), "参数错误，地址位请求id" + addressInfoId + "不存在", message, remoteIp);
                return;
            }
            //参数无问题
            //插入数据到地址位信息包表
            final Map<String, Object> valueItem = new HashMap<>();
            valueItem.put("address_info_id", addressInfoId);
            valueItem.put("total", total);
            valueItem.put("current", currIndex);
            valueItem.put("content", msgContent);
            //放入包数据表
            rs.getMeta().get("iiot_config_address_info_package").create(valueItem);

            //如果是最后一包
            if (Objects.equals(total, currIndex)) {
                //从数据库中查出包数据表的所有地址位信息,并按照顺序排列
                List<Map<String, Object>> packageList = rs.getMeta().get("iiot_config_address_info_package").search(
                        Filter.equal("address_info_id", addressInfoId), Arrays.asList("total", "current", "content"), 100000, 0, "current");
                //正确的索引
                int nextIndex = 1;
                //存在索引
                Integer existIndex = null;
                //包数据
                StringBuilder stringBuilder = new StringBuilder();
                // Walks the sorted rows expecting 1, 2, 3 and so on. For example, currents 1, 1,
                // 2, 3 with total 3 append 1 (nextIndex becomes 2), skip the second 1, then append
                // 2 and 3, leaving nextIndex at 4 = total + 1. Rows 1 and 3 fail at 3, because
                // nextIndex is 2 there.
                for (Map<String, Object> addressInfo : packageList) {
                    //跳过重复的包
                    if (existIndex != null && existIndex.equals(addressInfo.get("current"))) {
                        continue;
                    }
                    existIndex = (Integer) addressInfo.get("current");
                    //检查包是否正确
                    if (nextIndex != (Integer) addressInfo.get("current")) {
                        String errorMsg = "该地址位数据有误，无法序列化，请稍后重试";
                        String remark = "包缺失， 总包数:" + total + ", 缺失包:" + nextIndex;
                        dealErrorLog(rs, addressInfoId, errorMsg, remark, message, remoteIp);
                        // The error log is written before the UserException, so the address record
                        // shows the failure even though execute stops here.
                        throw new UserException(remark);
                    }
                    //如果对了
                    stringBuilder.append(addressInfo.get("content"));
                    nextIndex++;
                }
                // After the loop, this confirms that exactly total distinct packets were joined.
                if (total + 1 != nextIndex) {
                    String errorMsg = "该地址位数据有误，无法序列化，请稍后重试";
                    String remark = "包缺失， 总包数:" + total + ", 缺失包:" + nextIndex;
                    dealErrorLog(rs, addressInfoId, errorMsg, remark, message, remoteIp);
                    throw new UserException(remark);
                }
                Map<String, Object> dataMap = null;
                try {
                    // Packets are joined as raw text, so a packet boundary may split a JSON token;
                    // only the joined string has to parse.
                    dataMap = (Map<String, Object>) JSONObject.parseObject(stringBuilder.toString(), Map.class);
                } catch (Exception e) {
                    String errorMsg = "该地址位数据有误，无法序列化，请稍后重试";
                    String remark = "smdc发送的地址数据有误";
                    dealErrorLog(rs, addressInfoId, errorMsg, remark, message, remoteIp);
                    throw new UserException("该地址位数据有误，无法序列化，请稍后重试");
                }
                //造成平台中的树结构所需要的数据
                List<Map<String, Object>> treeData = getTreeList(null, dataMap);
                //更新地址位表里面的信息
                rs.getMeta().get("iiot_config_address_info").browse(addressInfoId).<String, Object>update(new HashMap<String, Object>() {
                    {
                        put("finished", true);
                        put("content", stringBuilder.toString());
                        put("content_tree", JSON.toJSONString(treeData));
                        put("success", true);
                    }
                });
                //地址位请求对象
                sendAddressResToSmdc(rs, session, message, remoteIp);
            }

            //更新日志
            rs.getMeta().commit();
            rs.getMeta().flush();
            String result;
            // Uses the same mapping as the ack handler: 100 gives received, 200 in progress, 201
            // success, and anything else failure.
            if (message.data.params.get("code").toString().equals("100")) {
                result = "收到消息";
            } else if (message.data.params.get("code").toString().equals("200")) {
                result = "进行中";
            } else if (message.data.params.get("code").toString().equals("201")) {
                result = "成功";
            } else {
                result = "失败";
            }
            Integer finalTotal = total;
            Integer finalCurrIndex = currIndex;
            String finalRemoteIp = remoteIp;
            //记录日志
            rs.getMeta().get("iiot_config_log").create(new HashMap<String, Object>() {
                {
                    put("belong_smdc", message.reporter);
                    put("operation_time", new Date());
                    put("operation", "地址位信息接收");
                    put("code", message.data.params.get("code"));
                    put("result", result);
                    // Here progress holds the current packet index, not a percentage.
                    put("remark", "总包数：" + finalTotal + ", 异常信息：" + message.data.params.get("error"));
                    put("progress", finalCurrIndex);
                    put("ip", finalRemoteIp);
                }
            });

            // Closes the Buss data access on this meta after logging.
            ModelDataAccessFactory.getDataAccess(ModelTypeEnum.Buss).close(rs.getMeta());


        }
    }

    /**
     * 递归获得树结构的地址列表数据
     *
     * @param parentKey 父级key
     * @param map       地址数据
     * @return key-value
     */
    private List<Map<String, Object>> getTreeList(String parentKey, Map<String, Object> map) {
        if (map == null) {
            return null;
        }
        List<Map<String, Object>> childrenData = (List<Map<String, Object>>) map.get("Children");
        //如果没有子数据
        if (childrenData == null || childrenData.size() == 0) {
            return null;
        }
        List<Map<String, Object>> result = new ArrayList<>();
        //根据父级ParentKey与自身的Name生成符合树结构的Id作为平台地址位树的唯一Id
        Map<String, Object> resultItem = new HashMap<>();
        String currentKey = null;
        if (StringUtils.isNotBlank(parentKey)) {
            currentKey = parentKey + "." + map.get("Name");
            //父id
            resultItem.put("parent_id", parentKey);
        } else {//如果没有父数据，则为顶层数据
            currentKey = map.get("Name").toString();
        }
        resultItem.put("id", currentKey);
        resultItem.put("name", map.get("Name"));//当前项名称
        result.add(resultItem);
        // Each node's descendants are added right after it, giving a pre-order list.
        for (Map<String, Object> childrenItem : childrenData) {
            List<Map<String, Object>> childItemResult = getTreeList(currentKey, childrenItem);
            if (childItemResult != null && childItemResult.size() > 0) {
                result.addAll(childItemResult);
            }
        }
        return result;
    }


    /**
     * 记录异常信息
     *
     * @param rs            数据库查询
     * @param addressInfoId 地址位id
     * @param error_msg     错误信息
     * @param remark        其他信息
     * @param message       消息体
     * @param remoteIp      ip地址
     */
    private void dealErrorLog(RecordSet rs, final String addressInfoId, String error_msg, String remark, Message message, String remoteIp) {
        rs.getMeta().get("iiot_config_address_info").browse(addressInfoId).<String, Object>update(new HashMap<String, Object>() {
            {
                put("finished", true);
                put("success", false);
                put("error_msg", error_msg);
            }
        });
        rs.getMeta().get("iiot_config_log").create(new HashMap<String, Object>() {
            {
                put("belong_smdc", message.reporter);
                put("operation_time", new Date());
                put("operation", "地址位信息接收");
                put("code", message.data.params.get("code"));
                put("result", "失败");
                put("remark", remark);
                put("progress", message.data.params.get("currIndex"));
                put("ip", remoteIp);
            }
        });
    }

    /**
     * 获取地址位的响应
     *
     * @param rs            对象
     * @param sessions      网关的netty序列
     * @param message       消息体
     * @param remoteIp      网关ip地址
     */
    private void sendAddressResToSmdc(RecordSet rs, RecordSet sessions, Message message, String remoteIp) {
        String addressInfoId = message.requestId;
        List<Map<String, Object>> addressInfoList = rs.getMeta().get("iiot_config_address_info").search(Filter.equal("id", addressInfoId), Arrays.asList("device_type", "config"), 1, 0, null);
        //设置类型
        String deviceType = null;
        //配置参数
        String config = null;
        if (addressInfoList != null && addressInfoList.size() > 0) {
            Map<String, Object> addressInfo = addressInfoList.get(0);
            deviceType = (String) addressInfo.get("device_type");
            config = (String) addressInfo.get("config");
        }
        //网关id
        String gatewayId = message.reporter;
        //网关对象
        List<Map<String, Object>> gatewayList = rs.getMeta().get("iiot_thing_entity").search(Filter.equal("id", gatewayId), Arrays.asList("mark"), 1, 0, null);
        //网关
        if (gatewayList != null && gatewayList.size() != 0) {
            //获得网关的mark,组装出topic
            String gatewayMark = (String) gatewayList.get(0).get("mark");
            String topic = String.format("SIIOT/Edge/%s", gatewayMark);
            long ts = System.currentTimeMillis();
            //消息体
            Message msg = new Message();
            msg.ts = ts;
            msg.reporter = "iiot";
            msg.requestId = "";
            msg.type = "EdgeConfigAddressAck";
            //校验参数对象
            Data data = new Data();
            data.dataType = "response";
            // LinkedHashMap keeps the params in insertion order in the serialized JSON.
            Map<String, Object> params = new LinkedHashMap<>();
            params.put("code", 200);
            params.put("msg", "接收地址数据成功");
            params.put("deviceType", deviceType);
            params.put("config", config);
            data.params = params;
            msg.data = data;
            //消息转成json串
            String sendStr = JSON.toJSONString(msg);
            //是否成功
            Boolean isSuccess = true;
            //最终消息
            String sendMsg = String.format("地址位获取响应：topic:【%s】,消息内容：【%s】", topic, sendStr);
            logger.info("地址位接收响应:{}", sendMsg);
            try {
                //redis操作对象
                RecordSet redis = rs.getMeta().get("redis_utils");
                //拿到可用于发送给netty队列的消息
                String msgByOrder = (String) rs.getMeta().get("iiot_order_common_schedule").call("getMsg", gatewayId, topic, sendStr);
                //放入执行队列
                redis.call("publish", "iiot:queue:data:execute_order_common", msgByOrder);
            } catch (Exception ex) {
                isSuccess = false;
                sendMsg += ex.toString();
                logger.error("发送指令异常", ex);
            }
            String finalSendMsg = sendMsg;
            Boolean finalIsSuccess = isSuccess;
            //记录日志
            rs.getMeta().get("iiot_config_log").create(new HashMap<String, Object>() {
                {
                    put("belong_smdc", gatewayId);
                    put("operation_time", new Date());
                    put("operation", "获取地址位的响应");
                    put("result", finalIsSuccess ? "成功" : "失败");
                    put("remark", finalSendMsg);
                    put("ip", remoteIp);
                }
            });
        } else {
            throw new UserException("该设备关联的网关：" + gatewayId + "已不存在");
        }
    }
}
