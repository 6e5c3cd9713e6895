package com.lanrilor.snest.apiadapt.constant;

/**
 * 常量参数类
 *
 */
public interface Constants {

    /**
     * 逗号
     */
    String COMMA = ",";

    /**
     * 冒号
     */
    String COLON = ":";

    /**
     * 分号
     */
    String SEMICOLON = ";";

    /**
     * APIADAPT:跟踪日志信息
     */
    String LOG_TRACE_INFO = "跟踪ID【{}】，项目【{}】，应用【{}】，状态：【{}】,信息：【{}】";

    /**
     * APIADAPT:连接超时，毫秒
     */
    int CONNECT_TIMEOUT_MILLISECOND = 200;

    /**
     * APIADAPT:读取超时，毫秒
     */
    int READ_TIMEOUT_MILLISECOND = 200;

    /**
     * APIADAPT:最大重试次数
     */
    int MAX_RETRIES = 3;

    /**
     * APIADAPT:超时时间:3000毫秒
     */
    int TIMEOUT_MiLLISECOND = 3000;

    /**
     * APIADAPT:超时时间:30秒
     */
    int TIMEOUT_SECOND = 30;

    /**
     * APIADAPT:默认安装超时时间,30分钟
     */
    int INSTALL_TIMEOUT_MINUTES = 30;

    /**
     * APIADAPT:默认延时时间
     */
    long DEFAULT_DELAY = 500;

    /**
     * APIADAPT:返回结果KEY
     */
    String KEY_RESULT = "result";

    /**
     * APIADAPT:返回结果数据KEY
     */
    String KEY_DATA = "data";

    /**
     * APIADAPT:安装超时KEY
     */
    String KEY_INSTALL_TIMEOUT = "installTimeout";

    /**
     * APIADAPT:服务路径
     */
    String SERVICE_PATH = "/root/rpc/service";

    /**
     * APIADAPT:请求体类型
     */
    String JSON_MEDIA_TYPE = "application/json; charset=utf-8";
}
