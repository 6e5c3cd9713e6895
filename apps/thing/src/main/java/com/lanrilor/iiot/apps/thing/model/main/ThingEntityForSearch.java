/*
 * Extends the iiot_thing_entity model with two service methods. One checks auto-registration rows
 * against things already on the platform: it maps each known mark to its model id, then maps that
 * model id to the model's certification and auth key, and throws when a submitted pair differs.
 * The other finds, for each entity id, the replica name stored in that device's Redis connection
 * hash, or in its gateway's hash for gateway-connected devices. It returns the names in the same
 * order as the input ids.
 */
package com.lanrilor.iiot.apps.thing.model.main;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.Tuple;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 物实体附加模型
 **/
@SDK.Model(name = "iiot_thing_entity", parent = "iiot_thing_entity")
public class ThingEntityForSearch extends Model {
    private final static Logger LOGGER = LoggerFactory.getLogger(ThingEntityForSearch.class);

    @SDK.MethodService(description = "根据自动注册信息验证物标识、模型认证标识、模型认证密钥是否存在及匹配")
    public void checkEntityAutoRegisterInfo(RecordSet rs, List<Map<String, Object>> valuesList) {
        LOGGER.info("根据自动注册信息验证物标识、模型认证标识、模型认证密钥是否存在及匹配，参数valuesList: {}", valuesList);

        // A null or empty list returns at once, so no search is run.
        if (CollectionUtils.isEmpty(valuesList)) {
            return;
        }

        // 【1】取出所有设备标识
        Set<String> deviceMarkSet = valuesList.stream()
                .map(values -> MapUtils.getString(values, "mark")).collect(Collectors.toSet());

        // 【2】根据设备标识查询平台已经存在的物实例标识及模型标识
        List<Map<String, Object>> entityMapList = (List<Map<String, Object>>) rs.call("search_origin",
                Filter.in("mark", deviceMarkSet),
                Arrays.asList("mark", "model_id"),
                deviceMarkSet.size(),
                0,
                "");

        // Only marks that already exist on the platform get an entry, so rows with new marks are
        // never compared and pass the check. If two entity rows share a mark, the later one
        // overwrites the earlier one.
        Map<String, String> eMark2mIdMap = new HashMap<>();
        for (Map<String, Object> entityMap : entityMapList) {
            eMark2mIdMap.put(MapUtils.getString(entityMap, "mark"), MapUtils.getString(entityMap, "model_id"));
        }

        // 【3】根据存在的模型id查询平台已存在的模型认证标识及模型认证密钥等信息
        RecordSet modelRs = rs.getMeta().get("iiot_thing_model");
        // The search limit equals the number of collected model ids, so it can return at most one
        // row per id.
        List<Map<String, Object>> modelMapList = (List<Map<String, Object>>) modelRs.call("search_origin",
                Filter.in("id", eMark2mIdMap.values()),
                Arrays.asList("id", "certification", "auth_key"),
                eMark2mIdMap.values().size(),
                0,
                "");

        Map<String, Tuple<String, String>> mId2CertificationAndAuthKeyMap = new HashMap<>();
        for (Map<String, Object> modelMap : modelMapList) {
            String mId = MapUtils.getString(modelMap, "id");
            String mCertification = MapUtils.getString(modelMap, "certification");
            String mAuthKey = MapUtils.getString(modelMap, "auth_key");

            mId2CertificationAndAuthKeyMap.put(mId, new Tuple<>(mCertification, mAuthKey));
        }

        // 【4】平台已存在的物实例与模型认证信息关联
        Map<String, Tuple<String, String>> eMark2CertificationAndAuthKeyMap = new HashMap<>();
        // An entity whose model id matched no model row is mapped to null here. Step 6 skips null
        // entries, so such devices are not reported.
        for (Map.Entry<String, String> entry : eMark2mIdMap.entrySet()) {
            eMark2CertificationAndAuthKeyMap.put(entry.getKey(), mId2CertificationAndAuthKeyMap.get(entry.getValue()));
        }

        // 【5】取出设备名称，用于异常提示
        Map<String, String> deviceMark2NameMap = new HashMap<>();
        for (Map<String, Object> values : valuesList) {
            String deviceName = MapUtils.getString(values, "device_name");
            String deviceMark = MapUtils.getString(values, "mark");

            // Names are kept only for marks found on the platform. When several input rows share a
            // mark, the last row's device name is used in the error message.
            if (eMark2mIdMap.containsKey(deviceMark)) {
                deviceMark2NameMap.put(deviceMark, deviceName);
            }
        }

        // 【6】找出存在匹配异常的数据
        List<String> errorDeviceNameList = new ArrayList<>();
        for (Map<String, Object> values : valuesList) {
            String dMark = MapUtils.getString(values, "mark");
            String dCertification = MapUtils.getString(values, "certification");
            String dAuthKey = MapUtils.getString(values, "auth_key");

            // A row is flagged when either its certification or its auth key differs from the
            // stored model values. For example, a row with a matching certification but a
            // different auth key still adds its device name.
            if (eMark2CertificationAndAuthKeyMap.containsKey(dMark)) {
                Tuple<String, String> eCertificationAndAuthKey = eMark2CertificationAndAuthKeyMap.get(dMark);
                if (eCertificationAndAuthKey != null) {
                    if (!dCertification.equals(eCertificationAndAuthKey.getItem1())
                            || !dAuthKey.equals(eCertificationAndAuthKey.getItem2())) {
                        errorDeviceNameList.add(deviceMark2NameMap.get(dMark));
                    }
                }
            }
        }

        if (CollectionUtils.isNotEmpty(errorDeviceNameList)) {
            // With one or two mismatches, the names are joined into the message, e.g. "A, B". With
            // three or more, a generic message is used instead. A mark repeated in the input can
            // add the same name more than once.
            if (errorDeviceNameList.size() < 3) {
                throw new AppException(String.format("系统检测：【%s】设备的物标识、模型认证标识、模型认证密钥与平台已存在的物标识信息不匹配，请更换新的物标识字段", String.join(", ", errorDeviceNameList)));
            } else {
                throw new AppException("系统检测：多个设备的物标识、模型认证标识、模型认证密钥与平台已存在的物标识信息不匹配，请更换新的物标识字段");
            }
        }
    }

    @SDK.MethodService(name = "getReplicaNameByEntityIds", description = "批量查询设备所在副本名称")
    public List<String> getReplicaNameByEntityIds(RecordSet rs, List<String> entityIds) {
        // A null or empty id list returns a new empty list, so no query is run.
        if (CollectionUtils.isEmpty(entityIds)) {
            return new ArrayList<>();
        }

        // 【1】查询设备的连接方式及网关信息
        List<Map<String, Object>> entityMapList = rs.search(Filter.in("id", entityIds),
                Arrays.asList("id", "entity_type", "gateway", "networkmode"),
                entityIds.size(), 0, "");
        // If none of the ids exist, an empty list is returned rather than one blank name per id.
        if (CollectionUtils.isEmpty(entityMapList)) {
            return new ArrayList<>();
        }

        RecordSet redisRs = rs.getMeta().get("redis_utils");
        Map<String, String> eId2ReplicaNameMap = new HashMap<>();
        for (Map<String, Object> entityMap : entityMapList) {
            String eId = MapUtils.getString(entityMap, "id");
            String networkMode = MapUtils.getString(entityMap, "networkmode");

            // directConn reads the hash at iiot:entity_connect:<entity id>, and smdcConn reads the
            // hash for the gateway's id. Any other network mode leaves the entity without an
            // entry.
            if ("directConn".equals(networkMode)) {
                // 设备与平台直连
                String redisKey = String.format("iiot:entity_connect:%s", eId);
                Map<String, String> connectMap = (Map<String, String>) redisRs.call("hgetAll", redisKey);
                if (MapUtils.isNotEmpty(connectMap)) {
                    eId2ReplicaNameMap.put(eId, connectMap.get("replicaName"));
                }
            } else if ("smdcConn".equals(networkMode)) {
                // 设备通过网关接入平台
                String gateway = MapUtils.getString(entityMap, "gateway");
                // A blank gateway also leaves no entry, so that entity resolves to an empty
                // string.
                if (StringUtils.isNotBlank(gateway)) {
                    String redisKey = String.format("iiot:entity_connect:%s", gateway);
                    Map<String, String> connectMap = (Map<String, String>) redisRs.call("hgetAll", redisKey);
                    if (MapUtils.isNotEmpty(connectMap)) {
                        eId2ReplicaNameMap.put(eId, connectMap.get("replicaName"));
                    }
                }
            }
        }

        List<String> replicaNameList = new ArrayList<>();
        // Results follow the input order, one per id, with "" where no replica was found. For
        // example, ids [a, b] with only a resolved to r1 give [r1, ""]. A hash without replicaName
        // stores null, which the default also turns into "".
        for (String entityId : entityIds) {
            String replicaName = MapUtils.getString(eId2ReplicaNameMap, entityId, "");
            replicaNameList.add(replicaName);
        }

        return replicaNameList;
    }
}
