/*
 * Validates a batch of auto-registration records against things already on the platform. Marks
 * from the batch are looked up among entities, their model ids in iiot_thing_model, and each
 * existing mark is paired with its model's certification and auth_key. Records whose values differ
 * are collected by device name and reported in one AppException. Marks not yet on the platform,
 * and marks whose model row is not found, pass unchecked.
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ThingEntity
 *
 */
@SDK.Model(name = "iiot_thing_entity", parent = "iiot_thing_entity")
public class ThingEntityForSearch extends Model {
    private static final Logger LOGGER = LoggerFactory.getLogger(ThingEntityForSearch.class);

    public ThingEntityForSearch() {
    }

    @SDK.MethodService(description = "根据自动注册信息验证物标识、模型认证标识、模型认证密钥是否存在及匹配")
    public void checkEntityAutoRegisterInfo(RecordSet rs, List<Map<String, Object>> valuesList) {
        LOGGER.info("根据自动注册信息验证物标识、模型认证标识、模型认证密钥是否存在及匹配，参数valuesList: {}", valuesList);
        // A null or empty batch is accepted without any query.
        if (CollectionUtils.isEmpty(valuesList)) {
            return;
        }

        /**
         * 物标识与认证信息匹配校验
         * 平台物数据：物mark，物模型id
         * valuesList：物名称，物mark，模型认证标识，模型认证密钥
         */
        Set<String> deviceMarkSet = valuesList.stream().map(values -> MapUtils.getString(values, "mark")).collect(Collectors.toSet());
        // 获取平台已存在的物数据
        List<Map<String, Object>> entityMapList = (List<Map<String, Object>>) rs.call("search_origin",
                new Object[] { Filter.in("mark", deviceMarkSet), Arrays.asList("mark", "model_id"), deviceMarkSet.size(), 0, "" });
        // Keyed by mark, so if several entity rows share a mark the last one wins; only marks
        // found on the platform become keys.
        Map<String, String> eMark2mIdMap = new HashMap<>();
        for (Map<String, Object> entityMap : entityMapList) {
            eMark2mIdMap.put(MapUtils.getString(entityMap, "mark"), MapUtils.getString(entityMap, "model_id"));
        }

        // 获取模型的认证标识和权限密码 id,[certification,auth_key]
        RecordSet modelRs = rs.getMeta().get("iiot_thing_model");
        // The row limit is the number of marks found, which is at least the number of distinct
        // model ids.
        List<Map<String, Object>> modelMapList = (List<Map<String, Object>>) modelRs.call("search_origin", new Object[] { Filter.in("id", eMark2mIdMap.values()), Arrays.asList("id", "certification", "auth_key"), eMark2mIdMap.values().size(), 0, "" });
        Map<String, Tuple<String, String>> mId2CertificationAndAuthKeyMap = new HashMap<>();
        for (Map<String, Object> modelMap : modelMapList) {
            String mId = MapUtils.getString(modelMap, "id");
            String mCertification = MapUtils.getString(modelMap, "certification");
            String mAuthKey = MapUtils.getString(modelMap, "auth_key");
            mId2CertificationAndAuthKeyMap.put(mId, new Tuple<>(mCertification, mAuthKey));
        }
        // 设备mark与平台存在的模型认证标识和权限密码映射 mark,[certification,auth_key]
        Map<String, Tuple<String, String>> eMark2CertificationAndAuthKeyMap = new HashMap<>();
        for (Map.Entry<String, String> entry : eMark2mIdMap.entrySet()) {
            // A model id with no model row maps to null, so the mark stays a key and the check
            // below skips it.
            eMark2CertificationAndAuthKeyMap.put(entry.getKey(), mId2CertificationAndAuthKeyMap.get(entry.getValue()));
        }

        // 通过mark获取设备名称，用于报错信息
        Map<String, String> deviceMark2NameMap = new HashMap<>();
        // Names are kept only for existing marks, for the error text; a mark repeated in the batch
        // keeps its last name.
        for (Map<String, Object> values : valuesList) {
            String deviceName = MapUtils.getString(values, "device_name");
            String deviceMark = MapUtils.getString(values, "mark");

            // 判断是否平台已存在
            if (eMark2mIdMap.containsKey(deviceMark)) {
                deviceMark2NameMap.put(deviceMark, deviceName);
            }
        }

        // 校验失败的物名称信息
        List<String> errorDeviceNameList = new ArrayList<>();
        // 遍历物数据：对于已经在平台存在的物，验证其模型认证标识和权限密码
        for (Map<String, Object> values : valuesList) {
            String dMark = MapUtils.getString(values, "mark");
            String dCertification = MapUtils.getString(values, "certification");
            String dAuthKey = MapUtils.getString(values, "auth_key");

            if (eMark2CertificationAndAuthKeyMap.containsKey(dMark)) {
                // 已经在平台存在的物，验证其模型认证标识和权限密码是否与平台一致，不一致则记录设备名称
                Tuple<String, String> eCertificationAndAuthKey = eMark2CertificationAndAuthKeyMap.get(dMark);
                if (eCertificationAndAuthKey != null) {
                    // Both certification and auth_key must equal the platform values; one
                    // difference adds the name. A mark repeated in the batch can add the same name
                    // more than once.
                    if (!dCertification.equals(eCertificationAndAuthKey.getItem1()) || !dAuthKey.equals(eCertificationAndAuthKey.getItem2())) {
                        errorDeviceNameList.add(deviceMark2NameMap.get(dMark));
                    }
                }
            }
        }

        if (CollectionUtils.isNotEmpty(errorDeviceNameList)) {
            // One or two names are listed, e.g. 【A, B】. Three or more produce the generic message
            // without names.
            if (errorDeviceNameList.size() < 3) {
                throw new AppException(String.format("系统检测：【%s】设备的物标识、模型认证标识、模型认证密钥与平台已存在的物标识信息不匹配，请更换新的物标识字段", String.join(", ", errorDeviceNameList)));
            } else {
                throw new AppException("系统检测：多个设备的物标识、模型认证标识、模型认证密钥与平台已存在的物标识信息不匹配，请更换新的物标识字段");
            }
        }
    }
}
