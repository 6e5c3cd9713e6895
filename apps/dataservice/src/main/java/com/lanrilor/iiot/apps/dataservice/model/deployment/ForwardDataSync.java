/*
 * Keeps the in-memory forward caches in MqttForward and RabbitMQForward in step with add, update
 * and delete events. Each event arrives as a "typeKey|flag|ids" string with comma-separated
 * forward ids. add loads forward records into the id-to-name and name-to-record maps. update
 * pushes enabled configs to the datasync model, refreshes the cached record and, for mqtt and
 * rabbitmq, makes the client model exit. delete removes configs, cache entries and, for mqtt and
 * rabbitmq, clients. A typeKey other than mqtt, rabbitmq or api is silently ignored.
 */
package com.lanrilor.iiot.apps.dataservice.model.deployment;

import com.lanrilor.iiot.apps.dataservice.common.ForwardCache;
import com.lanrilor.iiot.apps.dataservice.model.forward.MqttForward;
import com.lanrilor.iiot.apps.dataservice.model.forward.RabbitMQForward;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_forward_datasync", parent = "iiot_base_deployment", type = SDK.Model.ModelType.Data, displayName = "转发协议数据调度模型")
public class ForwardDataSync extends Model {
    private final static Logger logger = LoggerFactory.getLogger(ForwardDataSync.class);

    /**
     * Returns the middle field of a pipe-separated message, or null if there are fewer than three
     * fields; for example, "mqtt|f1|a,b" gives "f1".
     */
    public String analysisMessageFlag(RecordSet rs, String message) {
        String[] arrays = message.split("\\|");
        if (arrays.length < 3) {
            return null;
        }
        return arrays[1];
    }


    public void add(RecordSet rs, String message) {
        // String.split drops trailing empty fields, so "mqtt|f1|" yields two parts and is ignored
        // by the length check below.
        String[] arrays = message.split("\\|");

        // Exactly three fields are required here, while analysisMessageFlag accepts three or more.
        if (arrays.length != 3) {
            return;
        }

        /**
         * typeKey : 用于获取缓存数据的key
         */
        String typeKey = arrays[0];

        String params = arrays[2];

        // StringUtils.split skips empty tokens, so params "a,,b" gives [a, b] and "," gives an
        // empty array, which stops processing.
        String[] ids = StringUtils.split(params, ",");
        if (ArrayUtils.isEmpty(ids)) {
            return;
        }
        // Loads the whole id batch with one query.
        init(rs, typeKey, Arrays.asList(ids));
    }

    public void delete(RecordSet rs, String message) {

        String[] arrays = message.split("\\|");
        if (arrays.length != 3) {
            return;
        }

        /**
         * typeKey : 用于获取缓存数据的key
         */
        String typeKey = arrays[0];

        String params = arrays[2];

        String[] ids = StringUtils.split(params, ",");
        if (ArrayUtils.isEmpty(ids)) {
            return;
        }

        // Deletes the whole id batch at once, unlike update, which works id by id.
        del(rs, typeKey, Arrays.asList(ids));
    }

    public void update(RecordSet rs, String message) {
        String[] arrays = message.split("\\|");
        if (arrays.length != 3) {
            return;
        }

        /**
         * typeKey : 用于获取缓存数据的key
         */
        String typeKey = arrays[0];

        String params = arrays[2];

        String[] ids = StringUtils.split(params, ",");
        if (ArrayUtils.isEmpty(ids)) {
            return;
        }

        // Each id is refreshed separately, including its own client exit.
        for (String id : ids) {
            upd(rs, typeKey, id);
        }

    }

    /**
     * For one forward id: pushes each enabled config to the datasync model, reloads the forward
     * record, replaces the cache entries (dropping the old name key on rename) and, for mqtt and
     * rabbitmq, exits the running client.
     */
    private void upd(RecordSet rs, String typeKey, String id) {
        if ("mqtt".equals(typeKey)) {
            // Only configs with is_enable "1" are re-sent; disabled configs of this forward are
            // not touched here.
            RecordSet mqttConfigRs = rs.getMeta().get("iiot_forwardconfig_mqtt")
                    .find(Filter.AND(Filter.equal("forward_id",id),Filter.equal("is_enable","1")),100000,0,"");
            if (!Objects.isNull(mqttConfigRs) && mqttConfigRs.any()){
                for (RecordSet mqttConfig : mqttConfigRs) {
                    rs.getMeta().get("iiot_forwardconfig_datasync").call("updateConfig",typeKey,mqttConfig.getId());
                }
            }

            // Limited to one row by id. If the forward record no longer exists, get(0) throws and
            // the cache is not updated.
            List<Map<String, Object>> mapList = rs.getMeta().get("iiot_forward_mqtt").search(
                    Filter.equal("id", id), Collections.singletonList("*"), 1, 0, "");
            String name = MapUtils.getString(mapList.get(0), "name");

            String oldName = MqttForward.idToName.get(id);
            // On a rename, the old keys are removed before the new ones are put, so no stale name
            // entry remains. For example, id "7" renamed from "A" to "B" drops 7→A and A→record,
            // then stores 7→B and B→record. On first sight, oldName is null and the removes find
            // nothing.
            if (!name.equals(oldName)){
                MqttForward.idToName.remove(id);
                MqttForward.nameToForwardData.remove(oldName);
            }
            MqttForward.idToName.put(id, name);
            MqttForward.nameToForwardData.put(name, mapList.get(0));
            // Runs after the cache update, so a client started after the exit sees the new record.
            exitClient(rs, typeKey, id);
        } else if ("rabbitmq".equals(typeKey)) {
            RecordSet mqttConfigRs = rs.getMeta().get("iiot_forwardconfig_rabbitmq")
                    .find(Filter.AND(Filter.equal("forward_id",id),Filter.equal("is_enable","1")),100000,0,"");
            if (!Objects.isNull(mqttConfigRs) && mqttConfigRs.any()){
                for (RecordSet mqttConfig : mqttConfigRs) {
                    rs.getMeta().get("iiot_forwardconfig_datasync").call("updateConfig",typeKey,mqttConfig.getId());
                }
            }

            List<Map<String, Object>> mapList = rs.getMeta().get("iiot_forward_rabbitmq").search(
                    Filter.equal("id", id), Collections.singletonList("*"), 1, 0, "");
            String name = MapUtils.getString(mapList.get(0), "name");

            String oldName = RabbitMQForward.idToName.get(id);
            if (!name.equals(oldName)){
                RabbitMQForward.idToName.remove(id);
                RabbitMQForward.nameToForwardData.remove(oldName);
            }
            RabbitMQForward.idToName.put(id, name);
            RabbitMQForward.nameToForwardData.put(name, mapList.get(0));
            exitClient(rs, typeKey, id);
        } else if ("api".equals(typeKey)) {
            RecordSet mqttConfigRs = rs.getMeta().get("iiot_forwardconfig_api")
                    .find(Filter.AND(Filter.equal("forward_id",id),Filter.equal("is_enable","1")),100000,0,"");
            if (!Objects.isNull(mqttConfigRs) && mqttConfigRs.any()){
                for (RecordSet mqttConfig : mqttConfigRs) {
                    rs.getMeta().get("iiot_forwardconfig_datasync").call("updateConfig",typeKey,mqttConfig.getId());
                }
            }

            List<Map<String, Object>> mapList = rs.getMeta().get("iiot_forward_api").search(
                    Filter.equal("id", id), Collections.singletonList("*"), 1, 0, "");
            String name = MapUtils.getString(mapList.get(0), "name");

            // The api type reads and writes the RabbitMQForward maps, and this branch does not
            // call exitClient.
            String oldName = RabbitMQForward.idToName.get(id);
            if (!name.equals(oldName)){
                RabbitMQForward.idToName.remove(id);
                RabbitMQForward.nameToForwardData.remove(oldName);
            }
            RabbitMQForward.idToName.put(id, name);
            RabbitMQForward.nameToForwardData.put(name, mapList.get(0));
        }
    }

    /**
     * Fills the name-to-record and id-to-name maps from one batch query of up to 100000 rows. Ids
     * with no record are simply absent from the result and leave the caches untouched.
     */
    private void init(RecordSet rs, String typeKey, List<String> ids) {
        if ("mqtt".equals(typeKey)) {
            List<Map<String, Object>> mapList = rs.getMeta().get("iiot_forward_mqtt").search(
                    Filter.in("id", ids), Arrays.asList("*"), 100000, 0, "");
            for (Map<String, Object> map : mapList) {
                String id = MapUtils.getString(map, "id");
                String name = MapUtils.getString(map, "name");
                // Entries are overwritten, not merged; an existing name key gets the freshly
                // loaded record.
                MqttForward.nameToForwardData.put(name, map);
                MqttForward.idToName.put(id, name);
            }

        } else if ("rabbitmq".equals(typeKey)) {
            List<Map<String, Object>> mapList = rs.getMeta().get("iiot_forward_rabbitmq").search(
                    Filter.in("id", ids), Arrays.asList("*"), 100000, 0, "");
            for (Map<String, Object> map : mapList) {
                String id = MapUtils.getString(map, "id");
                String name = MapUtils.getString(map, "name");
                RabbitMQForward.nameToForwardData.put(name, map);
                RabbitMQForward.idToName.put(id, name);
            }
        } else if ("api".equals(typeKey)) {
            List<Map<String, Object>> mapList = rs.getMeta().get("iiot_forward_api").search(
                    Filter.in("id", ids), Arrays.asList("*"), 100000, 0, "");
            for (Map<String, Object> map : mapList) {
                String id = MapUtils.getString(map, "id");
                String name = MapUtils.getString(map, "name");
                RabbitMQForward.nameToForwardData.put(name, map);
                RabbitMQForward.idToName.put(id, name);
            }
        }
    }

    /**
     * For a batch of forward ids: tells the datasync model to delete their enabled configs, then
     * removes each id's cache entries and, for mqtt and rabbitmq, exits its client.
     */
    private void del(RecordSet rs, String typeKey, List<String> ids) {
        if ("mqtt".equals(typeKey)) {
            //获取删除的点位最新配置
            RecordSet configRs = rs.getMeta().get("iiot_forwardconfig_mqtt")
                    .find(Filter.AND(Filter.in("forward_id", ids), Filter.equal("is_enable", "1")), 100000, 0, "");
            // The config ids are collected before the cache is cleared, while the configs can
            // still be found by forward_id.
            rs.getMeta().get("iiot_forwardconfig_datasync").call("delConfig", typeKey, configRs.getIds());
            //更新缓存
            for (String id : ids) {
                // For an id that was never cached, name is null and the name-map remove is given
                // null.
                String name = MqttForward.idToName.get(id);
                MqttForward.idToName.remove(id);
                MqttForward.nameToForwardData.remove(name);
                exitClient(rs, typeKey, id);
            }
        } else if ("rabbitmq".equals(typeKey)) {
            //获取删除的点位最新配置
            RecordSet configRs = rs.getMeta().get("iiot_forwardconfig_rabbitmq")
                    .find(Filter.AND(Filter.in("forward_id", ids), Filter.equal("is_enable", "1")), 100000, 0, "");
            rs.getMeta().get("iiot_forwardconfig_datasync").call("delConfig", typeKey, configRs.getIds());
            //更新缓存
            for (String id : ids) {
                String name = RabbitMQForward.idToName.get(id);
                RabbitMQForward.idToName.remove(id);
                RabbitMQForward.nameToForwardData.remove(name);
                exitClient(rs, typeKey, id);
            }
        } else if ("api".equals(typeKey)) {
            //获取删除的点位最新配置
            RecordSet configRs = rs.getMeta().get("iiot_forwardconfig_api")
                    .find(Filter.AND(Filter.in("forward_id", ids), Filter.equal("is_enable", "1")), 100000, 0, "");
            rs.getMeta().get("iiot_forwardconfig_datasync").call("delConfig", typeKey, configRs.getIds());
            //更新缓存
            for (String id : ids) {
                String name = RabbitMQForward.idToName.get(id);
                RabbitMQForward.idToName.remove(id);
                RabbitMQForward.nameToForwardData.remove(name);
            }
        }
    }

    /**
     * Resolves the client manager model for typeKey through ForwardCache and calls its exitClient
     * with the forward id.
     */
    private void exitClient(RecordSet rs, String typeKey, String id) {
        Map<String, String> clientTypeMap = ForwardCache.getForwardConfigType2ClientModel(rs);
        // An empty type-to-model map means the cache was never initialised, so this fails with an
        // AppException rather than skipping the exit.
        if (clientTypeMap.isEmpty()) {
            throw new AppException("转发服务-->运行时异常:getForwardConfigType2ClientModel缓存未正常初始化");
        }
        String clientModelName = clientTypeMap.get(typeKey);
        // A typeKey with no mapped client model also throws, which aborts the calling update or
        // delete loop.
        if (StringUtils.isBlank(clientModelName)) {
            throw new AppException(String.format("转发服务-->未找到typeKey：【%s】对应的客户端模型信息", typeKey));
        }
        RecordSet client_manager = rs.getMeta().get(clientModelName);
        client_manager.call("exitClient", id);
    }

}
