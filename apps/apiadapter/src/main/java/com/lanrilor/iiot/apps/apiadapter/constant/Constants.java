/*
 * Shared constants for the API adapter: punctuation separators, a log template, HTTP connect/read
 * timeouts and retry count, polling delay, response keys, the RPC service path and JSON media
 * type. Fields declared in an interface are implicitly public, static and final, so any class can
 * use them directly or by implementing the interface.
 */
package com.lanrilor.iiot.apps.apiadapter.constant;

public interface Constants {

    String COMMA = ",";
    String COLON = ":";
    String SEMICOLON = ";";

    /**
     * Log template with five {} placeholders, filled in order by the logger's arguments; its text
     * is written as Unicode escapes.
     */
    String LOG_TRACE_INFO = "\u8ddf\u8e2aID\u3010{}\u3011\uff0c\u9879\u76ee\u3010{}\u3011\uff0c\u5e94\u7528\u3010{}\u3011\uff0c\u72b6\u6001\uff1a\u3010{}\u3011,\u4fe1\u606f\uff1a\u3010{}\u3011";

    /**
     * 连接超时时间（毫秒）
     */
    int CONNECT_TIMEOUT_MILLISECOND = 200;

    /**
     * 读取超时时间（毫秒）
     */
    int READ_TIMEOUT_MILLISECOND = 200;

    /**
     * 最大重试次数
     */
    int MAX_RETRIES = 3;

    /**
     * 毫秒
     */
    int TIMEOUT_MiLLISECOND = 3000;

    /**
     * 接口调用超时时间多少秒
     */
    int TIMEOUT_SECOND = 30;

    /**
     * 安装超时时间多少分钟
     */
    int INSTALL_TIMEOUT_MINUTES = 30;


    /**
     * 轮询等待时间
     */
    long DEFAULT_DELAY = 500;

    /**
     * api返回的result字段
     */
    String KEY_RESULT = "result";

    /**
     * api返回的data字段
     */
    String KEY_DATA = "data";

    String KEY_INSTALL_TIMEOUT = "installTimeout";

    /**
     * 服务调用通用路径
     */
    String SERVICE_PATH = "/root/rpc/service";

    /**
     * http json请求类型
     */
    String JSON_MEDIA_TYPE = "application/json; charset=utf-8";

    /**
     * k8s的服务命名：用来拼接服务下的容器名
     */
    String K8S_SERVICE_CONTAINER_SEPARATOR = "-";
}
