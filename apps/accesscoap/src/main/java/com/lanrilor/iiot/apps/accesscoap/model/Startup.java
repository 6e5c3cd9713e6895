/*
 * Brings the CoAP access service up and down inside the model engine. startUp fills the shared
 * names in AccessCoapConstant in a fixed order and seeds missing port entries in the system
 * configuration. It then starts a Californium CoapServer with one "tag" resource and registers the
 * COAP protocol type; stop undoes both. The server and log model are static, so a second init
 * replaces the first server. Any startup failure is logged and ends the sequence early.
 */
package com.lanrilor.iiot.apps.accesscoap.model;

import com.lanrilor.iiot.apps.accesscoap.common.AccessCoapConstant;
import com.lanrilor.iiot.apps.accesscoap.common.AppUtil;
import com.lanrilor.iiot.apps.accesscoap.common.KeyLogUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.utils.ConfigUtils;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.californium.core.CoapResource;
import org.eclipse.californium.core.CoapServer;
import org.eclipse.californium.core.server.resources.Resource;
import org.eclipse.californium.elements.config.Configuration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Model(name = "iiot_access_coap_startup", parent = "iiot_cache_model", type = Model.ModelType.Data, displayName = "COAP接入服务启动模型")
public class Startup extends BaseModel<Startup> {
    private static final Logger logger = LoggerFactory.getLogger(Startup.class);
    /**
     * Fetched on the first startUp and passed to KeyLogUtils and the tag resource; while it is
     * null, those log calls do nothing.
     */
    private static RecordSet logRs = null;
    private static CoapServer server;


    public void startUp(RecordSet rs) {
        logger.info("coap接入服务启动开始");
        if (logRs == null) {
            logRs = rs.getMeta().get("iiot_log_loki");
        }

        try {
            //获取当前APP名称
            AccessCoapConstant.CURRENT_APP_NAME = AppUtil.getAppName(rs);
            logger.info("建模服务-->当前APP名称：{}", AccessCoapConstant.CURRENT_APP_NAME);
            rs.getMeta().addArgument("App", AccessCoapConstant.CURRENT_APP_NAME);

            AccessCoapConstant.DEPLOYMENT = ConfigUtils.getOrDefault("engine.run.mode", "SINGLE");
            logger.info("COAP服务-->当前部署方式：{}", AccessCoapConstant.DEPLOYMENT);

            //获取当前服务副本名称
            AccessCoapConstant.CURRENT_REPLICA_NAME = AppUtil.getHostName();
            if (!AccessCoapConstant.DEPLOYMENT.toLowerCase().contains("distributed")) {
                AccessCoapConstant.CURRENT_REPLICA_NAME = "server";
            } else {
                // Only distributed mode asks ApiProxy for the service name. In single mode
                // generateSystemConfiguration sets it to "server" instead.
                AccessCoapConstant.CURRENT_SERVICE_NAME = (String) rs.getMeta().get("ApiProxy").call("getCurServiceName");
            }
            logger.info("COAP服务-->当前服务副本名称：{}", AccessCoapConstant.CURRENT_REPLICA_NAME);

            //系统配置初始化
            generateSystemConfiguration(rs);

            init(rs, null);

            //为设备追加协议类型
            rs.getMeta().get("iiot_thing_model").call("addProtocolType", "COAP");

        } catch (Exception e) {
            logger.error("COAP接入服务启动失败：", e);
        }
    }

    private void init(RecordSet rs, Map<String, String> params) {
        logger.info("coap服务，接入服务准备初始化");
        // Stops a server left over from an earlier call before the static reference is replaced.
        if (server != null) {
            server.stop();
        }

        // Falls back to 5683 when the key is absent. A non-numeric value makes parseInt throw;
        // startUp's catch logs it, and no new server is started.
        String port = (String) rs.getMeta().get("iiot_system_configuration").call("getByKeyOrDefault", "access_coap.port", "5683");

        // 创建 CoAP 配置对象
        Configuration config = new Configuration();

        // 创建 CoAP 服务器并指定初始资源
        server = new CoapServer(config, Integer.parseInt(port));
        CoapResource tagResource = new CoapResourceTag("tag", logRs);
        server.add(new Resource[]{tagResource});


        server.start();

        logger.info("coap服务，初始化成功,端口" + port);
        KeyLogUtils.info(logRs, "coap服务，初始化成功,端口" + port);
    }

    private void generateSystemConfiguration(RecordSet rs) {
        RecordSet configRs = rs.getMeta().get("iiot_system_configuration");
        //分布式部署
        if (AccessCoapConstant.DEPLOYMENT.toLowerCase().contains("distributed")) {
            try {
                logger.info("COAP当前服务名称：{}", AccessCoapConstant.CURRENT_SERVICE_NAME);
                //服务级
                String coapKey = AccessCoapConstant.CURRENT_SERVICE_NAME + ".coap";
                String coapUrl = (String) configRs.call("getByKey", coapKey);
                // 服务名称是serverX的，X即为该服务的编号
                String serverNum = getServerNum(AccessCoapConstant.CURRENT_SERVICE_NAME);
                // Existing entries are kept; a default is written only when the value for the key
                // is blank or missing.
                if (StringUtils.isBlank(coapUrl)) {
                    configRs.create(new HashMap<String, Object>() {{
                        put("category", "iiot_access_coap");
                        put("level", "20");
                        put("key", coapKey);
                        // For example, service "server2" gives serverNum "2" and the value
                        // "30824"; a name with no trailing digits gives "30804".
                        put("value", "308" + serverNum + AccessCoapConstant.PORT_LAST_COAP);
                        put("description", "服务" + AccessCoapConstant.CURRENT_SERVICE_NAME + "向外暴露的coap地址，请根据实际情况配置");
                    }});
                }
                //副本级
                String mqttKey = AccessCoapConstant.CURRENT_SERVICE_NAME + "." + AccessCoapConstant.CURRENT_REPLICA_NAME + ".coap";
                String mqttUrl = (String) configRs.call("getByKey", mqttKey);
                String replicaNum = getReplicaNum(AccessCoapConstant.CURRENT_REPLICA_NAME);
                if (StringUtils.isBlank(mqttUrl)) {
                    configRs.create(new HashMap<String, Object>() {{
                        put("category", "iiot_thing");
                        put("level", "20");
                        put("key", mqttKey);
                        // Replica "coap-7" gives "07" and the value "30074"; digits 1 and 2
                        // anywhere in the name give "30124"; a name with no digits gives "304".
                        put("value", "30" + replicaNum + AccessCoapConstant.PORT_LAST_COAP);
                        put("description", "副本" + AccessCoapConstant.CURRENT_REPLICA_NAME + "向外暴露的coap地址，请根据实际情况配置");
                    }});
                }
            } catch (Exception e) {
                // Every failure in the distributed branch, including a null service name reaching
                // getServerNum, is reported as a missing apiadapt app and rethrown.
                KeyLogUtils.error(logRs, "当前配置为分布式部署，请安装分布式适配应用apiadapt");
                throw new AppException("当前配置为分布式部署，请安装分布式适配应用apiadapt");
            }
        } else {
            // In single mode the service name is fixed here rather than in startUp, and the single
            // key "server.coap" defaults to the standard CoAP port.
            AccessCoapConstant.CURRENT_SERVICE_NAME = "server";
            String mqttKey = "server.coap";
            String mqttUrl = (String) configRs.call("getByKey", mqttKey);
            if (StringUtils.isBlank(mqttUrl)) {
                configRs.create(new HashMap<String, Object>() {{
                    put("category", "iiot_access_coap");
                    put("level", "20");
                    put("key", mqttKey);
                    put("value", "5683");
                    put("description", "服务向外暴露的COAP地址，请根据实际情况配置");
                }});
            }
        }
    }


    public void stop(RecordSet rs) {
        try {
            //减少协议类型
            rs.getMeta().get("iiot_thing_model").call("removeProtocolType", "COAP");

            server.stop();
            server = null;
        } catch (Exception e) {
            logger.error("COAP接入服务停止失败：", e);
        }
    }

    /**
     * 根据服务名称，提取末尾的服务编号
     *
     * @param serverName 服务名称
     * @return 返回serverX=X，末尾没有数字时返回0
     */
    private String getServerNum(String serverName) {
        // 找到从字符串末尾向前找到的第一个非数字字符的索引
        int i = serverName.length() - 1;
        // Walks left over trailing digits: "server12" stops at 'r' and yields "12"; "server" or an
        // empty name yields "0"; "server007" parses to "7".
        while (i >= 0 && Character.isDigit(serverName.charAt(i))) {
            i--;
        }
        // 末尾没有数字，返回0
        if (i == serverName.length() - 1) {
            return "0";
        }
        // 截取末尾的数字部分
        String numberPart = serverName.substring(i + 1);
        // parseInt drops leading zeros and throws on a digit run beyond int range.
        int number = Integer.parseInt(numberPart);
        return String.valueOf(number);
    }

    /**
     * 根据副本名称，提取副本编号
     *
     * @param replicaName 副本名称
     * @return 返回副本编号
     */
    private String getReplicaNum(String replicaName) {
        // 找到字符串中的数字，并拼接到一起，只有一位时前面补0
        StringBuilder result = new StringBuilder();
        String regex = "\\d";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(replicaName);
        int count = 0;
        // Every digit in the name is collected in order, not only a trailing run.
        while (matcher.find()) {
            result.append(matcher.group());
            count++;
        }
        // A single digit is zero-padded to two characters; zero or several digits are returned as
        // they are, so a name with no digits gives an empty string.
        if (count == 1) {
            return result.insert(0, "0").toString();
        } else {
            return result.toString();
        }
    }
}
