/*
 * Stored configuration for one AI platform, kept as model iiot_aigc_platform with logical delete
 * and automatic logging. The annotated private fields only declare the stored properties. Every
 * getter and setter instead goes through the base model's property map by name (getStr, getLong,
 * getFloat, set), so the private fields are never assigned. Setters return this so calls can be
 * chained. ChatDTO.initPlatform selects a record by code and uses its temperature and maxtokens as
 * request defaults.
 */
package com.lanrilor.iiot.apps.aigc.model;

import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.DataType;
import com.lanrilor.snest.sdk.annotation.meta.Model;
import com.lanrilor.snest.sdk.annotation.meta.Property;
import com.lanrilor.snest.sdk.annotation.validate.Validate;

/**
 * 对话框平台配置
 */
@Model(name = "iiot_aigc_platform", displayName = "AI平台", description = "AI平台", isAutoLog = Bool.True, isLogicDelete = Bool.True)
public class AiPlatform extends BaseModel<AiPlatform> {
    /**
     * Name and code must be non-blank; code is the value ChatDTO.initPlatform matches against the
     * requested platform.
     */
    @Validate.NotBlank
    @Property(displayName = "名称")
    private String name;
    @Validate.NotBlank
    @Property(displayName = "编码")
    private String code;

    @Property(displayName = "描述",dataType = DataType.TEXT)
    private String description;

    @Property(displayName = "密钥")
    private String secretKey;


    @Property(displayName = "对话url")
    private String chatUrl;

    @Property(displayName = "停止对话中生成url")
    private String stopChatUrl;

    @Property(displayName = "获取session的url")
    private String sessionUrl;

    /**
     * Declared default 0.25; ChatDTO uses it only when a request gives no temperature.
     */
    @Property(defaultValue = "0.25")
    private Float temperature;

    /**
     * No default is declared, so a request without maxTokens stays null when this is also unset.
     */
    @Property
    private Long maxtokens;

    /**
     * The displayName here holds descriptive text; the field has no default value.
     */
    @Property(displayName = "返回体的前缀")
    private String responsePrefix;

    /**
     * Path inside each streamed response body where the text chunk sits, in the indexed dotted
     * form shown by the tooltip, such as choices[0].delta.content.
     */
    @Property(displayName = "流式返回体中content字段的位置",toolTips = "请参考格式：choices[0].delta.content")
    private String contentFormat;

    /**
     * The names passed to getStr and set must match the field names exactly; a different string
     * reads or writes a separate key.
     */
    public String getStopChatUrl() {
        return getStr("stopChatUrl");
    }

    public AiPlatform setStopChatUrl(String stopChatUrl) {
        set("stopChatUrl", stopChatUrl);
        return this;
    }

    public String getResponsePrefix() {
        return getStr("responsePrefix");
    }

    public AiPlatform setResponsePrefix(String responsePrefix) {
        set("responsePrefix", responsePrefix);
        return this;
    }

    public String getContentFormat() {
        return getStr("contentFormat");
    }

    public AiPlatform setContentFormat(String contentFormat) {
        set("contentFormat", contentFormat);
        return this;
    }

    /**
     * The key here is maxtokens with a lowercase t, unlike maxTokens in ChatDTO, and it must match
     * the field name.
     */
    public Long getMaxtokens() {
        return getLong("maxtokens");
    }

    public AiPlatform setMaxtokens(Long maxtokens) {
        set("maxtokens", maxtokens);
        return this;
    }

    public String getName() {
        return getStr("name");
    }

    public AiPlatform setName(String name) {
        set("name", name);
        return this;
    }

    public String getCode() {
        return getStr("code");
    }

    public AiPlatform setCode(String code) {
        set("code", code);
        return this;
    }

    public String getDescription() {
        return getStr("description");
    }

    public AiPlatform setDescription(String description) {
        set("description", description);
        return this;
    }

    public String getSecretKey() {
        return getStr("secretKey");
    }

    public AiPlatform setSecretKey(String secretKey) {
        set("secretKey", secretKey);
        return this;
    }

    public String getChatUrl() {
        return getStr("chatUrl");
    }

    public AiPlatform setChatUrl(String chatUrl) {
        set("chatUrl", chatUrl);
        return this;
    }

    public String getSessionUrl() {
        return getStr("sessionUrl");
    }

    public AiPlatform setSessionUrl(String sessionUrl) {
        set("sessionUrl", sessionUrl);
        return this;
    }

    public Float getTemperature() {
        return getFloat("temperature");
    }

    public AiPlatform setTemperature(Float temperature) {
        set("temperature", temperature);
        return this;
    }
}
