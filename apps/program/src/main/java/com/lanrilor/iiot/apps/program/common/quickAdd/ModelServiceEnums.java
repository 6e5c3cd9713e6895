/*
 * Lists the data-service send calls, an MQTT producer and a RabbitMQ producer, for formula
 * quick-add as maps with id, label, path and describe, one per constant in declaration order.
 * Unlike the other quick-add lists, path is the stored call template used as is. No currPath key
 * is produced, and describe is not prefixed with the path.
 */
package com.lanrilor.iiot.apps.program.common.quickAdd;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ModelServiceEnums {

    public static List<Map> getDataServiceList() {
        return Arrays.stream(ModelDataServiceEnums.values()).map(bean -> {
            Map programSysFunc = new HashMap();
            programSysFunc.put("id", bean.getId());
            programSysFunc.put("label", bean.getLabel());
            programSysFunc.put("path", bean.getPath());
            programSysFunc.put("describe", bean.getDescribe());
            return programSysFunc;
        }).collect(Collectors.toList());
    }

    /**
     * This enum is package-private, so its constants are reachable only within this package. Each
     * constant's path already carries the full iiot.dataservice prefix and the #...# placeholders
     * to fill in.
     */
    enum ModelDataServiceEnums {

        MQTT_PRODUCER("mqtt_producer", "MQTT生产者", "iiot.dataservice.mqtt.send(\"#转发协议名称#\", \"topic\", \"#消息内容#\")", "根据指定的MQTT转发协议配置及连接，发送消息"),
        RABBITMQ_PRODUCER("rabbitmq_producer", "RabbitMQ生产者", "iiot.dataservice.rabbitmq.send(\"#转发协议名称#\",\"topic\", \"#消息内容#\")", "根据指定的MQTT转发协议配置及连接，发送消息");

        private String id;
        private String label;
        private String path;
        private String describe;

        ModelDataServiceEnums(String id, String label, String path, String describe) {
            this.id = id;
            this.label = label;
            this.path = path;
            this.describe = describe;
        }

        public String getId() {
            return id;
        }

        public String getLabel() {
            return label;
        }

        public String getPath() {
            return path;
        }

        public String getDescribe() {
            return describe;
        }
    }

}
