/*
 * Authenticates a device against its stored connection account and password, issues a JWT carrying
 * the request parameters plus the device's protocol type and data format, and caches it in Redis
 * under a key built from the entity id and protocol type. getExistToken later rebuilds that same
 * key to read the cached token back, looking up the protocol type from the record set when the
 * caller omits it, so both methods must format the key identically. checkToken and
 * getParamsByToken only delegate to JwtUtils and touch neither the record set nor Redis.
 */
package com.lanrilor.iiot.apps.thing.model.main;

import com.lanrilor.iiot.apps.thing.common.JwtUtils;
import com.lanrilor.iiot.apps.thing.common.KeyLogUtils;
import com.lanrilor.iiot.apps.thing.common.ThingConstant;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.SDK;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

@SDK.Model(name = "iiot_thing_entity", parent = "iiot_thing_entity",
        type = SDK.Model.ModelType.Buss, isAutoLog = Bool.True,
        displayName = "物实体", displayFormat = "{name}")
public class ThingEntityToken {

    @SDK.MethodService(description = "设备鉴权处理")
    public String onAuthorize(RecordSet rs, Map<String, Object> params) {
        if (params == null || params.size() == 0) {
            throw new AppException("鉴权请求参数不能为空");
        }
        //判断请求参数是否为空，如果为空，抛出异常
        String entity_id = MapUtils.getString(params, "entity_id");
        String conn_account = MapUtils.getString(params, "conn_account");
        String conn_password = MapUtils.getString(params, "conn_password");
        if (StringUtils.isBlank(entity_id)) {
            throw new AppException("鉴权请求参数【entity_id】不能为空");
        }
        if (StringUtils.isBlank(conn_account)) {
            throw new AppException("鉴权请求参数【conn_account】不能为空");
        }
        if (StringUtils.isBlank(conn_password)) {
            throw new AppException("鉴权请求参数【conn_password】不能为空");
        }
        //根据设备编号查询设备信息，如果查不到，抛出异常
        List<Map<String, Object>> entityList = rs.search(Filter.equal("id", entity_id), Arrays.asList("conn_account", "conn_password", "protocol_type", "data_format"), 1, 0, "");
        if (CollectionUtils.isEmpty(entityList)) {
            KeyLogUtils.errorReduction(ThingConstant.Rs.RS_LOG,"鉴权失败，找不到设备："+entity_id);
            throw new AppException("鉴权失败，找不到设备："+entity_id);
        }
        //判断账号密码是否正确，如果不正确，抛出异常
        Map<String, Object> entityItem = entityList.get(0);
        // Calling equals on the request value handles a missing stored field: a null stored
        // account or password simply fails the comparison instead of throwing.
        if (!conn_account.equals(entityItem.get("conn_account"))) {
            throw new AppException("鉴权失败，账号错误");
        }
        if (!conn_password.equals(entityItem.get("conn_password"))) {
            throw new AppException("鉴权失败，账号或密码错误");
        }
        //生成token，并返回token
        String data_format = MapUtils.getString(entityItem,"data_format","Json");
        // Copies the request so the caller's map is left unchanged; the password is removed so it
        // is not put into the token payload, while every other request field, including entity_id
        // and conn_account, is carried through.
        Map<String,Object> paramsToToken = new HashMap<>(params);
        paramsToToken.remove("conn_password");
        // The stored protocol_type and data_format replace any same-named values the caller sent.
        paramsToToken.put("protocol_type",entityItem.get("protocol_type"));
        paramsToToken.put("data_format",data_format);
        String token = JwtUtils.generateJwtToken(paramsToToken);
        //保存token到redis，设置过期时间，7天过期
        RecordSet redis = rs.getMeta().get("redis_utils");
        // The key uses the stored protocol_type, so getExistToken must be given, or look up, that
        // same value to find the token; authorizing the same device again writes to the same key
        // and replaces the earlier token.
        String tokenKey = String.format(ThingConstant.RedisKey.ACCESS_TOKEN_KEY, entity_id,entityItem.get("protocol_type"));
        Long expireTime = 604800L;
        redis.call("setString", tokenKey, token,expireTime);
        return token;
    }

    @SDK.MethodService(description = "验证token是否有效")
    public Boolean checkToken(RecordSet rs, String token) {
        return JwtUtils.checkToken(token);
    }

    @SDK.MethodService(description = "解析token的参数")
    public Map<String, Object> getParamsByToken(RecordSet rs, String token) {
        return JwtUtils.getParamsFromToken(token);
    }

    @SDK.MethodService(description = "获取当前已保存在redis的token")
    public String getExistToken(RecordSet rs, String entityId, String protocolType) {
        // A non-blank protocolType is used as given with no record lookup; a blank one falls back
        // to the device's stored protocol_type.
        if (StringUtils.isBlank(protocolType)) {
            //根据设备编号查询设备信息，如果查不到，抛出异常
            List<Map<String, Object>> entityList = rs.search(Filter.equal("id", entityId), Arrays.asList("protocol_type"), 1, 0, "");
            if (CollectionUtils.isEmpty(entityList)) {
                throw new AppException("找不到设备：" + entityId);
            }
            Map<String, Object> entityItem = entityList.get(0);
            protocolType = (String) entityItem.get("protocol_type");
        }
        RecordSet redis = rs.getMeta().get("redis_utils");
        String tokenKey = String.format(ThingConstant.RedisKey.ACCESS_TOKEN_KEY, entityId, protocolType);
        String tokenByRedis = (String) redis.call("getString", tokenKey);
        // A missing or expired key gives a blank result here, which is raised as an error rather
        // than returned as null.
        if (StringUtils.isBlank(tokenByRedis)) {
            throw new AppException("查不到保存的token：" + entityId);
        }
        return tokenByRedis;
    }
}
