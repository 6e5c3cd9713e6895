/*
 * Holds the error codes and messages for automatic thing entity registration, paired as ERR_CODE
 * and ERR_MSG constants. 0 means success, and failures use 10000 to 10003.
 */
package com.lanrilor.iiot.apps.thing.common.error;

/**
 * 物实例自动注册返回结果错误码
 *
 */
public class AutoRegisterEntityErrors {
    /**
     * 执行成功
     */
    public static final int ERR_CODE_SUCCESS = 0;
    public static final String ERR_MSG_SUCCESS = "success";

    /**
     * 创建物实体发生异常
     */
    public static final int ERR_CODE_CREATE_ENTITY_EXCEPTION = 10000;
    /**
     * A template with one %s slot after the details label, for the exception details.
     */
    public static final String ERR_MSG_CREATE_ENTITY_EXCEPTION = "自动注册物实体发生异常，详情：%s";

    /**
     * 未找到关联设备信息
     */
    public static final int ERR_CODE_NOT_FOUND_LINKED_DEVICE = 10001;
    public static final String ERR_MSG_NOT_FOUND_LINKED_DEVICE = "根据关联设备物标识未查询到关联设备信息";

    /**
     * 未找到物模型认证标识/认证密钥
     */
    public static final int ERR_CODE_ERROR_CERT_OR_AUTH_KEY = 10002;
    public static final String ERR_MSG_ERROR_CERT_OR_AUTH_KEY = "根据物模型认证标识、物模型认证密钥未查询到物模型信息";

    /**
     * 创建物实体失败
     */
    public static final int ERR_CODE_CREATE_ENTITY_ERROR = 10003;
    public static final String ERR_MSG_CREATE_ENTITY_ERROR = "创建物实体失败";
}
