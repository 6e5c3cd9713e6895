/*
 * Defines a RabbitMQ forwarding protocol as a business model whose properties hold the broker
 * connection settings: host, port, virtual host, credentials, timeouts, recovery flags and
 * certificate files. Connectivity checks ask the rabbitmq_utils model for a cached connection
 * record for the channel id, and open a temporary test connection only when none exists. Create,
 * update, delete, enable and disable each run the parent implementation, then flush and commit,
 * then publish a "rabbitmq|<action>|<ids>" message through redis_utils. Committing before
 * publishing means listeners that reload the forward from the database see the new state.
 */
package com.lanrilor.iiot.apps.dataservice.model.forward;

import com.lanrilor.iiot.apps.dataservice.common.DataServiceConstant;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.exception.ArgumentNullException;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;
import com.lanrilor.snest.sdk.properties.BooleanProperty;
import com.lanrilor.snest.sdk.properties.IntegerProperty;
import com.lanrilor.snest.sdk.properties.StringProperty;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name="iiot_forward_rabbitmq", parent = {"iiot_forward", "iiot_factory_scope"}, type = SDK.Model.ModelType.Buss,isAutoLog= Bool.True,displayName="RabbitMQ转发协议")
public class RabbitMQForward extends Model {

    //typeKey
    static Property type_key = Property.String().isStore(Bool.False).displayName("协议类型key").defaultValue("rabbitmq");
    //typeValue
    static Property type_value = Property.String().isStore(Bool.False).displayName("协议类型名称").defaultValue("RabbitMQ");
    //虚拟主机
    static Property virtual_host = Property.String().displayName("虚拟主机").isRequired().defaultValue("/");
    //远程服务器的ip
    static Property ip = Property.String().displayName("远程服务器的ip").validationType("^((25[0-5])|(2[0-4]\\d)|(1\\d\\d)|([1-9]\\d)|\\d)(\\.((25[0-5])|(2[0-4]\\d)|(1\\d\\d)|([1-9]\\d)|\\d)){3}$|^([a-zA-Z0-9]([a-zA-Z0-9\\-]{0,61}[a-zA-Z0-9])?\\.)+[a-zA-Z]{2,6}$");
    //port
    static Property port = Property.Integer().displayName("端口号").isRequired();
    //账号
    static Property account = Property.String().displayName("账号");
    //密码
    static Property password = Property.String().password().displayName("密码");
    //心跳请求
    static Property heartbeat = Property.Integer().displayName("心跳请求").isRequired().defaultValue(60);
    //连接请求超时ms
    static Property request_overtime = Property.Integer().displayName("连接请求超时（ms）").isRequired().defaultValue(30000);
    //网络恢复间隔
    static Property net_recoverytime = Property.Integer().displayName("网络恢复间隔（ms）").isRequired().defaultValue(5000);
    //发送消息主题前缀
    static Property send_topic_prefix = Property.String().displayName("发送消息主题前缀").isRequired();
    //接收消息主题前缀
    static Property receive_topic_prefix = Property.String().displayName("接收消息主题前缀").isRequired();
    //最大请求通道数
    static Property max_request_passageway = Property.Integer().displayName("最大请求通道数").isRequired();
    //请求帧最大值
    static Property max_request_frame = Property.Integer().displayName("请求帧最大值").isRequired();
    //启用拓扑恢复
    static Property is_topology_recovery = Property.Boolean().displayName("启用拓扑恢复").defaultValue(true);
    //启用自动恢复
    static Property is_automatic_recovery = Property.Boolean().displayName("启用自动恢复");
    //是否证书登录
    static Property is_certify = Property.Boolean().displayName("是否证书登录");
    //ca 文件
    static Property ca_file_path = Property.File().displayName("CA文件");
    //客户端证书文件
    static Property cert_file_path = Property.File().displayName("客户端证书文件");
    //客户端密钥文件
    static Property secret_file_path = Property.File().displayName("客户端秘钥文件");

    //是否已建立连接
    static Property is_connected = Property.Boolean()
            .isStore(Bool.False)
            .displayName("是否已建立连接")
            .computeMethod("computeConnected")
            .defaultValue(false);

    // Static, so every instance of this model logs through the same logger.
    private static Logger logger = LoggerFactory.getLogger(RabbitMQForward.class);

    // Static and public, so every instance and any other class share one map of per-name forward
    // data for the life of the JVM.
    public static Map<String, Map<String, Object>> nameToForwardData = new HashMap<>();

    // Static lookup from id to name, shared the same way as nameToForwardData.
    public static Map<String, String> idToName = new HashMap<>();

    // Compute method named by is_connected, which is not stored, so it is evaluated on each read.
    // A channel counts as connected only when rabbitmq_utils has a live connection record for it.
    public Object computeConnected(RecordSet rs, String propertyName) {
        //查询此通道下 是否有 子设备启动连接，有则通道已连接，否则通道未连接
        RecordSet rabbitmqManager = rs.getMeta().get("rabbitmq_utils");
        // The record's own id doubles as the channel id under which rabbitmq_utils caches
        // connections.
        RecordSet rabbitmqRecordSet = (RecordSet)rabbitmqManager.call("getRecordSetByChannelId", rs.getId());
        // A null or empty result means no connection was ever started for this channel, so the
        // answer is false and no broker is contacted.
        if(rabbitmqRecordSet == null || !rabbitmqRecordSet.any()){
            //rabbitmq未启动连接
            return false;
        }
        // The cached record decides by itself, so the value reflects the live connection and not
        // the saved settings.
        return rabbitmqRecordSet.call("isConnected");
    }

    /**
     * 批量连通性测试
     */
    @SDK.MethodService(description = "批量连通性测试")
    public Map<String,Boolean> getConnectedStatus(RecordSet rs) {
        // An empty selection is rejected up front, because otherwise the method would return an
        // empty map and the caller could not tell that nothing was tested.
        if (rs == null || !rs.any()) {
            throw new AppException("请选择要测试的协议");
        }
        // Re-reads only the connection fields for all selected ids in one query; the returned maps
        // also carry "id", which is used as the result key.
        List<Map<String, Object>> search_result = rs.search(Filter.in("id", Arrays.asList(rs.getIds())),
                Arrays.asList("ip", "port", "account", "password"), 0, 0, "");
        // LinkedHashMap keeps the results in the order the search returned them, so a caller can
        // show them in that order.
        Map<String, Boolean> result = new LinkedHashMap<>();
        RecordSet rabbitmq_utils = rs.getMeta().get("rabbitmq_utils");
        for (Map<String, Object> forward_map : search_result) {
            String id = (String) forward_map.get("id");
            String ip = (String) forward_map.get("ip");
            // Port may come back as a String or an Integer. For example, "5672" is parsed to 5672,
            // and any other type, such as null, leaves it at 0. A non-numeric string throws
            // NumberFormatException and aborts the whole batch.
            Integer port = 0;
            if (forward_map.get("port") instanceof String) {
                port = Integer.parseInt((String) forward_map.get("port"));
            } else if (forward_map.get("port") instanceof Integer) {
                port = (Integer) forward_map.get("port");
            }
            String account = (String) forward_map.get("account");
            String password = (String) forward_map.get("password");
            //首先查询缓存中是否存在连接，存在直接用缓存的判断连接，不存在再另起连接
            RecordSet rabbitmqManager = rs.getMeta().get("rabbitmq_utils");
            RecordSet rabbitmqRecordSet = (RecordSet)rabbitmqManager.call("getRecordSetByChannelId",id);
            Boolean canConnect;
            // A cached connection is trusted as the answer, which avoids opening a second
            // connection to a broker that is already in use.
            if(rabbitmqRecordSet!= null && rabbitmqRecordSet.any()){
                canConnect = (Boolean) rabbitmqRecordSet.call("isConnected");
            }else{
                //不存在缓存 临时连接
                canConnect = (Boolean)rabbitmq_utils.call("testConnect", ip,  port, account, password,3000);
            }
            // Each id gets exactly one entry, true or false, whichever branch produced it.
            result.put(id, canConnect);
        }
        return result;
    }

    /**
     * 新增或修改中测试连接
     */
    @SDK.MethodService(description = "连接测试")
    public boolean tryConnect(RecordSet rs, Map<String, Object> valuesList) {
        // Reads form values that have not been saved yet, so the test uses what the user typed
        // rather than the stored record.
        String id = (String) valuesList.get("id");
        String ip = (String) valuesList.get("ip");
        // Both port and request_overtime must be present in valuesList. A missing one fails with
        // NullPointerException through toString, and non-numeric text fails in parseInt.
        Integer port = Integer.parseInt(valuesList.get("port").toString());
        String account = (String) valuesList.get("account");
        String password = (String) valuesList.get("password");
        Integer request_overtime = Integer.parseInt(valuesList.get("request_overtime").toString());
        Boolean isAdd = false;
        // A blank id means the record has not been created yet, so no cached connection can exist
        // for it.
        if (StringUtils.isBlank(id)) {
            //新增操作
            isAdd = true;
        }
        try {
            // Resolves the host first, so that an unknown name or an unreachable host returns
            // false within about 3 s, before any broker login is tried.
            InetAddress address = InetAddress.getByName(ip);
            // isReachable uses ICMP or a TCP echo probe, so a host that blocks both is reported
            // unreachable even when the broker port is open.
            if (!address.isReachable(3000)) {
                logger.info("m连接测试主机地址不可达，ip:" + ip);
                return false;
            }
        } catch (UnknownHostException e) {
            logger.error("连接测试主机校验失败：UnknownHostException:" + e.getMessage());
            return false;
        } catch (IOException e) {
            logger.error("连接测试主机校验失败：IOException:" + e.getMessage());
            return false;
        }
        RecordSet rabbitmqRecord = rs.getMeta().get("rabbitmq_utils" );
        Boolean canConnect;
        // New records always get a temporary test connection. Existing records reuse the cached
        // connection when one exists, as getConnectedStatus does.
        if (isAdd) {
            //创建时先判断 能否连接得上
            canConnect = (Boolean)rabbitmqRecord.call("testConnect", ip, port, account, password,3000);
        } else {
            //修改时先看本地连接是否存在，如果存在就不需要重新连接
            RecordSet optionalRecord = (RecordSet)rabbitmqRecord.call("getRecordSetByChannelId",id);
            if (optionalRecord != null && optionalRecord.any()) {
                //rabbitmq连接存在即不用重连
                canConnect = (Boolean)optionalRecord.call("isConnected");
            } else {
                //不存在的rabbitmq连接 临时连接 连接完后销毁
                canConnect = (Boolean)rabbitmqRecord.call("testConnect", ip, port, account, password,3000);
            }
        }
        return canConnect;
    }

    /**
     * 启用rabbitmq数据转发
     */
    @SDK.MethodService(description = "启用")
    public boolean startUsing(RecordSet rs) {
        // Sets the flag through the parent update rather than this class's update, so no forward
        // "update" message is published at this step.
        RecordSet updateResult = (RecordSet) rs.callSuper(RabbitMQForward.class,"update", new HashMap<String, Object>() {{
            put("is_enable", "1");
        }});
        //新增转发配置启动转发
        Filter filter = Filter.AND(new Filter[]{Filter.equal("forward_id", rs.getId()), Filter.equal("is_enable", "1")});
        // Finds up to 10000 enabled forward configs that point at this forward. If there are none,
        // the method returns after the flag update with nothing to start.
        RecordSet configExists = rs.getMeta().get("iiot_forwardconfig_rabbitmq").find(filter, 10000, 0, "");
        if(Objects.isNull(configExists)||!configExists.any()){
            return true;
        }
        // In distributed deployments other nodes hold the caches, so the change is committed and
        // then announced through Redis. A single node instead reloads its own cache directly with
        // the same filter.
        if("distributed".equals(DataServiceConstant.DEPLOYMENT) || "docker-distributed".equals(DataServiceConstant.DEPLOYMENT)){
            // 分布式下将操作加入队列
            rs.getMeta().flush();
            // The commit must happen before publishing, or a listener could reload the configs
            // before they are visible in the database.
            rs.getMeta().commit();
            RecordSet redis = rs.getMeta().get("redis_utils");
            for (RecordSet configExist : configExists) {
                // One message per config. For example, configs c1 and c2 give "rabbitmq|update|c1"
                // and "rabbitmq|update|c2".
                String message = String.format("rabbitmq|update|%s", configExist.getId());
                redis.call("publish", "iiot:queue:data:forward", message);
            }
        }else{
            //单机下直接更新缓存
            rs.getMeta().get("iiot_forwardconfig_rabbitmq").call("initForwardConfig", filter);
        }
        return true;
    }

    // Unlike startUsing, stopping publishes through Redis in every deployment mode, and it also
    // tells listeners to drop the cached configs of this forward.
    @SDK.MethodService(description = "停用")
    public boolean stopUsing(RecordSet rs) {
        // Clears the flag through the parent update so that the publish below is the only
        // forward-level message.
        RecordSet updateResult = (RecordSet) rs.callSuper(RabbitMQForward.class,"update", new HashMap<String, Object>() {{
            put("is_enable", "0");
        }});
        rs.getMeta().flush();
        rs.getMeta().commit();
        RecordSet redis = rs.getMeta().get("redis_utils");
        // Uses rs.getId(), so the message names a single forward.
        String message = String.format("rabbitmq|update|%s", rs.getId());
        redis.call("publish", "iiot:queue:data:forward", message);
        // Collects the config ids cached for this forward, up to 10000 rows. If there are none,
        // only the forward update message goes out.
        List<Map<String, Object>> cacheMapList = rs.getMeta().get("iiot_forwardconfig_cache").search(
                Filter.equal("forward_id", rs.getId()),
                Collections.singletonList("forward_config_id"),
                10000, 0, "");
        if (CollectionUtils.isEmpty(cacheMapList)) {
            return true;
        }
        // For example, cached configs c1 and c2 become the message "rabbitmq|delete|c1,c2" on the
        // forward_config channel.
        List<String> forwardConfigIds = cacheMapList.stream().map(u -> (String) u.get("forward_config_id")).collect(Collectors.toList());
        String idStr = StringUtils.join(forwardConfigIds, ",");
        String msg = String.format("rabbitmq|delete|%s", idStr);
        redis.call("publish", "iiot:queue:data:forward_config", msg);
        return true;
    }

    // Deletion is refused while any forward config still references a selected forward.
    @Override
    public boolean delete(RecordSet rs) {
        //判断协议id是否被引用
        for (RecordSet r : rs) {
            // Checks each record in the selection, and the first one with a referencing config
            // aborts the whole delete before anything is removed.
            long count = rs.getMeta().get("iiot_forwardconfig_rabbitmq").count(Filter.equal("forward_id", r.getId()));
            if (count > 0L) {
                throw new AppException(r.getStr("name") + "被转发配置引用，不能删除");
            }
        }
        // The parent delete runs only after every record has passed the reference check.
        boolean result = (boolean) rs.callSuper(RabbitMQForward.class ,"delete");
        rs.getMeta().flush();
        rs.getMeta().commit();
        //redis修改通道 成功才能修改
        if (result) {
            // Listeners are told only when the parent reports success.
            RecordSet redis = rs.getMeta().get("redis_utils");
            // All selected ids are joined, so one message covers a batch delete, for example
            // "rabbitmq|delete|a,b".
            String idStr = StringUtils.join(rs.getIds(), ",");
            String message = String.format("rabbitmq|delete|%s", idStr);
            redis.call("publish", "iiot:queue:data:forward", message);
        }
        return result;
    }

    // Creates through the parent, commits, and then announces every new id in one "add" message.
    @Override
    public RecordSet create(RecordSet rs, List<Map<String, Object>> valuesList) {
        RecordSet createResult = (RecordSet)rs.callSuper(RabbitMQForward.class,"create",valuesList);
        rs.getMeta().flush();
        rs.getMeta().commit();
        //redis修改通道 成功才能修改
        RecordSet redis = rs.getMeta().get("redis_utils");
        // The ids come from the created result, because the new ids exist only there.
        String idStr = StringUtils.join(createResult.getIds(), ",");
        String message = String.format("rabbitmq|add|%s", idStr);
        redis.call("publish", "iiot:queue:data:forward", message);
        return createResult;
    }

    // Checks ip and label first, so an invalid change throws before anything is written or
    // published.
    @Override
    public RecordSet update(RecordSet rs, Map<String, Object> values) {
        // The check applies only when ip is being changed. An absent key passes, and a key that is
        // present but blank throws.
        if(values.containsKey("ip") && StringUtils.isBlank(values.get("ip").toString())) {
            throw new ArgumentNullException("域名设置不能为空，请检查");
        }
        // Labels are one comma-separated string. A blank or missing value skips both limits.
        if(values.containsKey("label")) {
            String label_str = (String) values.get("label");
            if(StringUtils.isNotBlank(label_str)) {
                String[] label_splits = label_str.split(",");
                // At most 20 labels. For example, "a,b,...,u" with 21 parts throws.
                if(label_splits.length>20) {
                    throw new AppException("标签数量不能大于20");
                }
                for(String label_split : label_splits) {
                    // The byte count uses the platform default charset. Under UTF-8, for example,
                    // 43 CJK characters take 129 bytes and are rejected.
                    if(label_split.getBytes().length > 128) {
                        throw new AppException("每个标签长度不能大于128字节");
                    }
                }
            }
        }
        RecordSet updateResult = (RecordSet) rs.callSuper(RabbitMQForward.class,"update", values);
        rs.getMeta().flush();
        rs.getMeta().commit();
        //redis修改通道 成功才能修改
        RecordSet redis = rs.getMeta().get("redis_utils");
        // Uses rs.getId(), so the message names a single forward even when the update succeeds.
        String message = String.format("rabbitmq|update|%s", rs.getId());
        redis.call("publish", "iiot:queue:data:forward", message);
        return updateResult;
    }




}
