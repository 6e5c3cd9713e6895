/*
 * Keeps the forward-config cache in step with messages of the form typeKey|action|id1,id2,...
 * analysisMessageFlag returns the middle segment as the action. Each of add, delete and update
 * requires exactly three segments and at least one id. Each resolves typeKey through
 * ForwardCache's type-to-model map, then either invokes that model's initForwardConfig or deletes
 * cached rows. add initializes only ids missing from iiot_forwardconfig_cache, update
 * re-initializes every id, and delete removes matching cache rows.
 */
package com.lanrilor.iiot.apps.dataservice.model.deployment;

import com.lanrilor.iiot.apps.dataservice.common.ForwardCache;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_forwardconfig_datasync", parent = "iiot_base_deployment", type = SDK.Model.ModelType.Data, displayName = "转发配置的调度模型")
public class ForwardConfigDataSync extends Model {
    private static final Logger logger = LoggerFactory.getLogger(ForwardConfigDataSync.class);

    public String analysisMessageFlag(RecordSet rs, String message) {
        final String[] arrays = message.split("\\|");
        // Fewer than three segments gives null; more are accepted here, although the handlers then
        // reject anything but exactly three.
        if (arrays.length < 3) {
            return null;
        }
        return arrays[1];
    }

    public void add(RecordSet rs, String message) {
        final String[] arrays = message.split("\\|");
        if (arrays.length != 3) {
            return;
        }
        String typeKey = arrays[0];
        String params = arrays[2];
        // StringUtils.split drops empty tokens, so 'a,,b' yields [a, b], and an empty or null id
        // list yields an empty array or null, which ends the call.
        String[] ids = StringUtils.split(params, ",");
        if (ArrayUtils.isEmpty(ids)) {
            return;
        }
        initConfig(rs, typeKey, Arrays.asList(ids));
    }

    public void delete(RecordSet rs, String message) {
        final String[] arrays = message.split("\\|");
        if (arrays.length != 3) {
            return;
        }
        String typeKey = arrays[0];
        String params = arrays[2];
        String[] ids = StringUtils.split(params, ",");
        if (ArrayUtils.isEmpty(ids)) {
            return;
        }
        delConfig(rs, typeKey, Arrays.asList(ids));
    }

    public void update(RecordSet rs, String message) {
        final String[] arrays = message.split("\\|");
        if (arrays.length != 3) {
            return;
        }
        String typeKey = arrays[0];
        String params = arrays[2];
        String[] ids = StringUtils.split(params, ",");
        if (ArrayUtils.isEmpty(ids)) {
            return;
        }
        // Each id gets its own initForwardConfig call, so an exception for one id stops the
        // remaining ids.
        for (String id : ids) {
            updateConfig(rs, typeKey, id);
        }
    }

    public void updateConfig(RecordSet rs, String typeKey, String configId) {
        Map<String, String> configTypeMap = ForwardCache.getForwardConfigType2Model(rs);
        // An empty map means the type-to-model cache was never filled, which is reported
        // separately from a typeKey that is merely absent.
        if (configTypeMap.isEmpty()) {
            throw new AppException("转发服务-->运行时异常:forwardConfigType2Model缓存未正常初始化");
        }
        String configModelName = configTypeMap.get(typeKey);
        if (StringUtils.isBlank(configModelName)) {
            throw new AppException(String.format("转发服务-->未找到typeKey：【%s】对应的模型信息", typeKey));
        }
        // Unlike add, this does not check the cache first, so an already cached config is
        // initialized again from its model by id.
        rs.getMeta().get(configModelName).call("initForwardConfig", Filter.equal("id", configId));
        logger.info("转发服务-->转发配置数据同步：转发配置更新已完成：{}", configId);
    }

    public void delConfig(RecordSet rs, String typeKey, List<String> configIds) {
        Map<String, String> configTypeMap = ForwardCache.getForwardConfigType2Model(rs);
        if (configTypeMap.isEmpty()) {
            throw new AppException("转发服务-->运行时异常:forwardConfigType2Model缓存未正常初始化");
        }
        String configModelName = configTypeMap.get(typeKey);
        if (StringUtils.isBlank(configModelName)) {
            throw new AppException(String.format("转发服务-->未找到typeKey：【%s】对应的模型信息", typeKey));
        }
        // Delete also requires the typeKey to map to a client model; a missing entry throws before
        // any cache row is removed.
        Map<String, String> clientTypeMap = ForwardCache.getForwardConfigType2ClientModel(rs);
        if (clientTypeMap.isEmpty()) {
            throw new AppException("转发服务-->运行时异常:getForwardConfigType2ClientModel缓存未正常初始化");
        }
        String clientModelName = clientTypeMap.get(typeKey);
        if (StringUtils.isBlank(clientModelName)) {
            throw new AppException(String.format("转发服务-->未找到typeKey：【%s】对应的客户端模型信息", typeKey));
        }

        // Cache rows are matched on forward_config_id alone, whatever the typeKey.
        RecordSet cache_rs = rs.getMeta().get("iiot_forwardconfig_cache")
                .find(Filter.in("forward_config_id", configIds), 0, 0, "");
        // Deleting only when rows come back makes a repeated delete message do nothing.
        if (!Objects.isNull(cache_rs) && cache_rs.any()) {
            cache_rs.delete();
        }

        logger.info("转发服务-->转发配置数据同步：转发配置删除已完成：{}", configIds);
    }


    private void initConfig(RecordSet rs, String typeKey, List<String> configIds) {
        Set<String> notExistConfigIds = new HashSet<>();
        RecordSet configCacheRs = rs.getMeta().get("iiot_forwardconfig_cache");

        for (String configId : configIds) {
            // Each id is queried on its own; only whether any row comes back matters.
            RecordSet recordSet = configCacheRs.find(Filter.equal("forward_config_id", configId), 1, 0, null);
            if (recordSet == null || !recordSet.any()) {
                notExistConfigIds.add(configId);
            }
        }

        logger.info("转发服务-->转发配置数据同步：准备注入的配置id：{}", notExistConfigIds);

        // When every id is already cached, the type map is never consulted, so a duplicate add
        // message neither reloads nor fails.
        if (CollectionUtils.isEmpty(notExistConfigIds)) {
            return;
        }

        Map<String, String> configTypeMap = ForwardCache.getForwardConfigType2Model(rs);
        if (configTypeMap.isEmpty()) {
            throw new AppException("转发服务-->运行时异常:forwardConfigType2Model缓存未正常初始化");
        }

        String configModelName = configTypeMap.get(typeKey);
        if (StringUtils.isBlank(configModelName)) {
            throw new AppException(String.format("转发服务-->未找到typeKey：【%s】对应的模型信息", typeKey));
        }

        // Only the missing ids are passed; for example, adding ids 1,2,3 while 2 is cached
        // initializes 1 and 3.
        rs.getMeta().get(configModelName).call("initForwardConfig", Filter.in("id", notExistConfigIds));
        logger.info("转发服务-->转发配置数据同步：转发配置注入已完成");
    }
}
