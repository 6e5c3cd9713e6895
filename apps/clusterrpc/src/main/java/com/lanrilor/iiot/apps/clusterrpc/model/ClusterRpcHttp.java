/*
 * Sends cross-cluster RPC messages over HTTP, as a data model under iiot_cluster_rpc. publish
 * packs a callback model name, a method name and a payload into a JSON-RPC body aimed at this
 * model's own receive service. It posts that body to the given endpoint with the superuser token
 * read when the instance is built. On the receiving side, receive unpacks the same three fields
 * and calls the named method on the named model. init refuses to register while records for
 * another implementation exist.
 */
package com.lanrilor.iiot.apps.clusterrpc.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lanrilor.iiot.apps.clusterrpc.common.ClusterRpcConstant;
import com.lanrilor.iiot.apps.clusterrpc.common.HttpClientUtils;
import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Model(
        name = "iiot_cluster_rpc_http",
        parent = "iiot_cluster_rpc",
        type = Model.ModelType.Data,
        displayName = "http方式rpc通信"
)
public class ClusterRpcHttp extends BaseModel<ClusterRpcHttp> {
    private static final Logger logger = LoggerFactory.getLogger(ClusterRpcHttp.class);

    // 创建OkHttpClient实例
    private static final OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();

    /**
     * Read once in the constructor; it stays null when no superuser token record exists, and the
     * constructor only logs that case.
     */
    private String superuserToken;

    public ClusterRpcHttp() {
        super();
        this.superuserToken = getRbacTokenSuperuser();
        if (ObjectUtils.isEmpty(this.superuserToken)) {
            logger.error("获取超级用户token失败");
        }
    }

    /**
     * Searches rbac_token for the record with id rbac_token_superuser and takes the token field of
     * the first match, returning null when nothing matches.
     */
    public static String getRbacTokenSuperuser () {
        String token = null;
        List<Map<String, Object>> tokenList = BaseContextHandler.getMeta()
                .get("rbac_token").search(
                        Filter.equal("id", "rbac_token_superuser"),
                        Collections.singletonList("*"),
                        0,
                        0,
                        "");
        if (CollectionUtils.isNotEmpty(tokenList)) {
            token = tokenList.get(0).get("token").toString();
        }
        return token;
    }

    public void init(RecordSet rs, Map<String, Object> values) {
        if (MapUtils.isEmpty(values)) {
            //必传参数检测
            throw new AppException("iiot_cluster_rpc->init->values不能为空");
        }
        // 检查已注册模型类型
        List<Map<String, Object>> checkMapList = (List<Map<String, Object>>) rs.callSuper(
                ClusterRpcHttp.class,
                "search",

                        Filter.notEqual("impl_model_name", ClusterRpcConstant.IIOT_CLUSTER_RPC_HTTP),
                        Collections.singletonList("*"),
                        0,
                        1,
                        ""
        );
        // A record whose impl_model_name is not the http implementation means another transport is
        // already registered, so one returned row is enough to refuse.
        if (CollectionUtils.isNotEmpty(checkMapList)) {
            throw new AppException("iiot_cluster_rpc->init失败,当前已注册非http_rpc模型实现,数据：" + JSON.toJSONString(checkMapList));
        }

        // Stamping the http implementation name here means records made by this init never trip
        // the check above on later calls.
        values.put("impl_model_name", ClusterRpcConstant.IIOT_CLUSTER_RPC_HTTP);
        rs.callSuper(ClusterRpcHttp.class, "init", values);
    }


    /**
     * The remote side must expose the same app, model and receive service, since the request names
     * them explicitly rather than using the endpoint alone.
     */
    public void publish(RecordSet rs, String endpoint, String callBackModelName, String callBackMethodName, Object values) {
        logger.info("ClusterRpcHttp publish: {} {}, {}, {}", endpoint, callBackModelName, callBackMethodName, values);

        // rpc调用相关参数
        String appName = "iiot_cluster_rpc";
        String modelName = "iiot_cluster_rpc_http";
        String executeServiceName = "receive";
        // These three keys must match exactly what receive reads back on the other cluster.
        HashMap<String, Object> argsMap = new HashMap<>();
        argsMap.put("callBackModelName", callBackModelName);
        argsMap.put("callBackMethodName", callBackMethodName);
        argsMap.put("values", values);
        // The outer key "info" matches the name of receive's map parameter.
        Map<Object, Object> info = new HashMap<>(1);
        info.put("info", argsMap);
        String infoString = JSONObject.toJSONString(info);
        // Targets the receive service of iiot_cluster_rpc_http in app iiot_cluster_rpc; the args
        // string is the JSON text built just above.
        String jsonBody = HttpClientUtils.buildJsonRpcRequestBodyWithArgs(appName, infoString, modelName, executeServiceName);

        try {
            String responseBody = HttpClientUtils.sendJsonPostRequest(endpoint, this.superuserToken, jsonBody);
            logger.info("ClusterRpcHttp publish响应成功: {}", responseBody);
        } catch (IOException e) {
            logger.error("ClusterRpcHttp publish请求失败: ", e);
            // Network failures are logged with their cause, then surface to the caller as
            // AppException.
            throw new AppException("ClusterRpcHttp publish请求失败");
        }
    }

    @MethodService(name = "receive", description = "接收数据")
    public void receive(RecordSet rs, Map<String, Object> info) {
        logger.info("ClusterRpcHttp receive: {}", JSONObject.toJSONString(info));

        // 解析info parameters
        String callBackModelName = (String) info.get("callBackModelName");
        String callBackMethodName = (String) info.get("callBackMethodName");
        Object values = info.get("values");

        // Looks up the callback model by name in the receiving metadata and calls its method with
        // this RecordSet and the payload as deserialized, unchanged.
        rs.getMeta().get(callBackModelName).call(callBackMethodName, rs, values);

    }
}
