/*
 * Defines the API forwarding protocol record ("iiot_forward_api"), which holds the protocol, host,
 * port, route, success field and code, timeout and retry settings used to post data to an HTTP
 * endpoint. The create, update and delete overrides, and the enable and disable services, write
 * the record through the parent model and then publish an "api|<action>|<ids>" message on the
 * "iiot:queue:data:forward" channel through the "redis_utils" model. Enabling and disabling also
 * notify the "iiot:queue:data:forward_config" channel about the forward configurations that
 * reference this protocol. Two connectivity services build a URL from the connection fields and
 * call OkHttpUtil.post with an empty body.
 */
package com.lanrilor.iiot.apps.dataservice.model.forward;

import com.lanrilor.iiot.apps.dataservice.common.OkHttpUtil;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.exception.ArgumentNullException;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.xml.bind.ValidationException;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_forward_api", parent = {"iiot_forward", "iiot_factory_scope"}, type = SDK.Model.ModelType.Buss, isAutoLog = Bool.True, displayName = "Api转发协议")
public class ApiForward extends Model {

    static Property type_key = Property.String().isStore(Bool.False).displayName("协议类型key").defaultValue("api");
    static Property type_value = Property.String().isStore(Bool.False).displayName("协议类型名称").defaultValue("API");

    // The stored value is the key ("http" or "https"). The URL builders below append "://"
    // themselves, so the mapped text is never concatenated here.
    static Property request_agreement = Property.Enum().displayName("请求协议").values(new HashMap<String, String>() {
        {
            put("http", "http://");
            put("https", "https://");
        }
    }).isRequired().defaultValue("http");
    // Concatenated straight after the port with no separator, so it has to begin with "/" to give
    // a valid URL.
    static Property route = Property.String().displayName("网关路由").isRequired();
    static Property mode = Property.Enum().displayName("请求方式").isRequired().values(new HashMap<String, String>() {
        {
            put("POST", "POST");
        }
    }).defaultValue("POST");
    static Property port = Property.Integer().displayName("端口号").isRequired();
    static Property ip = Property.String().displayName("ip").isRequired();
    static Property success_code = Property.String().isRequired().displayName("响应成功编码");
    static Property success_field = Property.String().isRequired().displayName("响应成功编码值");
    // Passed unchanged to OkHttpUtil.post as its timeout argument.
    static Property time_out = Property.Integer().displayName("超时时间（毫秒）").defaultValue(3000);

    // Checked in update only when it arrives as the string "true". In that case the same update
    // must also carry retry_times.
    static Property is_retry = Property.Boolean().displayName("失败后重试");
    static Property retry_times = Property.Integer().displayName("重试次数").defaultValue(3);
    static Property delay = Property.Integer().displayName("重试时间间隔（秒）").defaultValue(3);

    private static final Logger logger = LoggerFactory.getLogger(ApiForward.class);

    // Flush and commit run before the publish, so a listener that reloads the new ids when the
    // message arrives finds the committed rows. Creating ids 7 and 8, for example, publishes
    // "api|add|7,8".
    @Override
    public RecordSet create(RecordSet rs, List<Map<String, Object>> valuesList) {

        RecordSet createResult = (RecordSet) rs.callSuper(ApiForward.class, "create", valuesList);
        rs.getMeta().flush();
        rs.getMeta().commit();

        RecordSet redis = rs.getMeta().get("redis_utils");
        String idStr = StringUtils.join(createResult.getIds(), ",");
        String message = String.format("api|add|%s", idStr);
        redis.call("publish", "iiot:queue:data:forward", message);

        return createResult;
    }

    // Works on unsaved form values, not on rs, so a protocol can be tested before it is stored.
    // Every key read with toString must be present, or the call fails with a NullPointerException.
    // It returns true whenever OkHttpUtil.post returns a non-empty map, without checking the
    // "success" entry that getConnectedStatus requires.
    @SDK.MethodService(description = "连接测试")
    public boolean tryConnect(RecordSet rs, Map<String, Object> valuesList) throws ValidationException {
        String requestAgreement = valuesList.get("request_agreement").toString();
        String ip = valuesList.get("ip").toString();
        String port = valuesList.get("port").toString();
        String route = valuesList.get("route").toString();
        String mode = valuesList.get("mode").toString();
        String successField = valuesList.get("success_field").toString();
        String successCode = valuesList.get("success_code").toString();
        // Uses 3 when time_out is absent or empty.
        int timeOut = ObjectUtils.isNotEmpty(valuesList.get("time_out")) ? Integer.parseInt(valuesList.get("time_out").toString()) : 3;

        String requestUrl = requestAgreement + "://"
                + ip + ":"
                + port + route;
        Map<String, String> respMap = OkHttpUtil.post(requestUrl, new String(), timeOut, successField, successCode);
        return ObjectUtils.isNotEmpty(respMap);
    }

    // Sets is_enable through the parent update, which bypasses the validation and publish in this
    // class's update, so this method commits and publishes the change itself.
    @SDK.MethodService(description = "启用")
    public boolean startUsing(RecordSet rs) {
        rs.callSuper(ApiForward.class, "update", new HashMap<String, Object>() {
            {
                put("is_enable", "1");
            }
        });
        rs.getMeta().flush();
        rs.getMeta().commit();

        RecordSet redis = rs.getMeta().get("redis_utils");
        String message = String.format("api|update|%s", rs.getId());
        redis.call("publish", "iiot:queue:data:forward", message);

        // Only enabled forward configurations that reference this protocol are re-announced, with
        // at most 10000 fetched. Each one gets its own "api|update|<id>" message on the
        // forward_config channel.
        Filter filter = Filter.AND(Filter.equal("forward_id", rs.getId()), Filter.equal("is_enable", "1"));
        RecordSet configExists = rs.getMeta().get("iiot_forwardconfig_api").find(filter, 10000, 0, "");
        if (Objects.isNull(configExists) || !configExists.any()) {
            return true;
        }
        for (RecordSet configExist : configExists) {
            String msg = String.format("api|update|%s", configExist.getId());
            redis.call("publish", "iiot:queue:data:forward_config", msg);
        }

        return true;
    }

    // Publishes the protocol update, then one combined "api|delete|..." message on the
    // forward_config channel for every cached configuration tied to this protocol. Ids are joined
    // in the order the search returns them, with no de-duplication.
    @SDK.MethodService(description = "停用")
    public boolean stopUsing(RecordSet rs) {
        rs.callSuper(ApiForward.class, "update", new HashMap<String, Object>() {
            {
                put("is_enable", "0");
            }
        });

        RecordSet redis = rs.getMeta().get("redis_utils");
        String message = String.format("api|update|%s", rs.getId());
        redis.call("publish", "iiot:queue:data:forward", message);

        // Reads the configuration ids from the cache model, not from iiot_forwardconfig_api, and
        // fetches at most 10000 rows.
        List<Map<String, Object>> cacheMapList = rs.getMeta().get("iiot_forwardconfig_cache")
                .search(Filter.equal("forward_id", rs.getId()), Collections.singletonList("forward_config_id"), 10000, 0, "");
        if (CollectionUtils.isEmpty(cacheMapList)) {
            return true;
        }

        List<Object> forwardConfigIds = cacheMapList.stream().map(u -> u.get("forward_config_id")).collect(Collectors.toList());
        String idStr = StringUtils.join(forwardConfigIds, ",");
        String msg = String.format("api|delete|%s", idStr);
        redis.call("publish", "iiot:queue:data:forward_config", msg);
        return true;
    }

    public static Map<String, Map<String, Object>> nameToForwardData = new HashMap<>();
    public static Map<String, String> idToName = new HashMap<>();

    @Override
    public RecordSet update(RecordSet rs, Map<String, Object> values) {
        // The check runs only when ip is part of this update; an update without ip leaves the
        // stored value untouched.
        if (values.containsKey("ip") && StringUtils.isBlank(values.get("ip").toString())) {
            throw new ArgumentNullException("域名设置不能为空，请检查");
        }

        if (values.containsKey("is_retry")
                && Boolean.TRUE.toString().equals(values.get("is_retry"))
                && !values.containsKey("retry_times")) {
            throw new ArgumentNullException("重试次数不能为空");
        }

        // The label string is split on commas, and String.split drops trailing empty parts, so
        // "a,b," counts as 2 labels. Each label's byte length uses the platform default charset,
        // so multibyte characters count more than once toward the 128 limit.
        if (values.containsKey("label")) {
            String label_str = (String) values.get("label");
            if (StringUtils.isNotBlank(label_str)) {
                String[] label_splits = label_str.split(",");
                if (label_splits.length > 20) {
                    throw new AppException("标签数量不能大于20");
                }
                for (String label_split : label_splits) {
                    if (label_split.getBytes().length > 128) {
                        throw new AppException("每个标签长度不能大于128字节");
                    }
                }
            }
        }

        // All checks above run first, so a rejected update never reaches the parent model or the
        // queue.
        RecordSet updateResult = (RecordSet) rs.callSuper(ApiForward.class, "update", values);

        rs.getMeta().flush();
        rs.getMeta().commit();

        RecordSet redis = rs.getMeta().get("redis_utils");
        String message = String.format("api|update|%s", rs.getId());
        redis.call("publish", "iiot:queue:data:forward", message);
        return updateResult;
    }

    // Every record is checked before anything is deleted, so one referenced protocol aborts the
    // whole batch, and the error names the first one found.
    @Override
    public boolean delete(RecordSet rs) {
        for (RecordSet r : rs) {
            long count = rs.getMeta().get("iiot_forwardconfig_api").count(Filter.equal("forward_id", r.getId()));
            if (count > 0) {
                throw new AppException(r.getStr("name") + "被转发配置引用，不能删除");
            }
        }
        boolean result = (Boolean) rs.callSuper(ApiForward.class, "delete");
        rs.getMeta().flush();
        rs.getMeta().commit();

        // Publishes only when the parent delete reports success. The message carries every id in
        // rs, for example "api|delete|3,5".
        if (result) {
            RecordSet redis = rs.getMeta().get("redis_utils");
            String idStr = StringUtils.join(rs.getIds(), ",");
            String message = String.format("api|delete|%s", idStr);
            redis.call("publish", "iiot:queue:data:forward", message);
        }
        return result;
    }

    // Reloads all fields for the selected ids and tests each protocol in turn. The result is keyed
    // by id as text and follows the order of the search results, because it is a LinkedHashMap.
    @SDK.MethodService(description = "批量连通性测试")
    public Map<String, Boolean> getConnectedStatus(RecordSet rs) throws Exception {
        if (rs != null && rs.any()) {
            List<Map<String, Object>> search_result = rs.search(Filter.in("id", Arrays.asList(rs.getIds())), Collections.singletonList("*"), 0, 0, "");
            if (CollectionUtils.isEmpty(search_result)) {
                throw new ValidationException("根据ID查询转发协议信息失败");
            }

            Map<String, Boolean> result = new LinkedHashMap<>();
            for (Map<String, Object> forwardMap : search_result) {
            String id = forwardMap.get("id").toString();
            String requestAgreement = forwardMap.get("request_agreement").toString();
            String ip = forwardMap.get("ip").toString();
            String port = forwardMap.get("port").toString();
            String route = forwardMap.get("route").toString();
            String mode = forwardMap.get("mode").toString();
            String successField = forwardMap.get("success_field").toString();
            String successCode = forwardMap.get("success_code").toString();
            // A missing time_out makes toString throw, so every stored record must have one.
            int timeOut = Integer.parseInt(forwardMap.get("time_out").toString());
            int timeOuts = ObjectUtils.isNotEmpty(timeOut) ? timeOut : 3;

            String requestUrl = requestAgreement + "://"
                    + ip + ":"
                    + port + route;
            Map<String, String> respMap = OkHttpUtil.post(requestUrl, new String(), timeOuts, successField, successCode);
            // A protocol counts as connected only if the response map is non-empty and holds a
            // non-empty "success" entry.
            boolean resultFlag = ObjectUtils.isNotEmpty(respMap) && ObjectUtils.isNotEmpty(respMap.get("success"));
            result.put(id, resultFlag);
            }
            return result;
        } else {
            // A null or empty selection is rejected here, before any search or request is made.
            throw new AppException("请选择要测试的协议");
        }
    }


}
