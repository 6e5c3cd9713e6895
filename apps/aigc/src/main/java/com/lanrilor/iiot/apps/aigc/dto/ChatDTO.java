/*
 * Carries one chat request: the prompt, the AI platform code and model, sampling settings, the
 * stream and thinking flags, and the conversation it belongs to. Callers run validate first to
 * reject a missing platform or prompt. They then run initPlatform, which loads the platform record
 * by code and fills in any unset temperature or max tokens from it.
 */
package com.lanrilor.iiot.apps.aigc.dto;

import com.lanrilor.iiot.apps.aigc.model.AiPlatform;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.rule.Filter;

public class ChatDTO {
    /**
     * This field is public with no accessor, unlike the others, so it is read and written
     * directly.
     */
    public String request_id;
    private String prompt;

    private String app;

    private String typeTagCode;

    private ConversationDTO conversation;
    /**
     * 是否开启思考模式
     */
    private Boolean thinking;
    /**
     * AI平台
     */
    private String platform;
    /**
     * AI模型
     */
    private String model;

    private Float temperature;

    private Long maxTokens;

    /**
     * The accessor pair is getStream and setStream, so the bean property name is stream rather
     * than isStream.
     */
    private Boolean isStream;

    public Boolean getStream() {
        return isStream;
    }

    public void setStream(Boolean stream) {
        isStream = stream;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }


    public String getPrompt() {
        return prompt;
    }

    public void setPrompt(String prompt) {
        this.prompt = prompt;
    }

    public Float getTemperature() {
        return temperature;
    }

    public void setTemperature(Float temperature) {
        this.temperature = temperature;
    }

    public Long getMaxTokens() {
        return maxTokens;
    }

    public void setMaxTokens(Long maxTokens) {
        this.maxTokens = maxTokens;
    }

    public ConversationDTO getConversation() {
        return conversation;
    }

    public void setConversation(ConversationDTO conversationDTO) {
        this.conversation = conversationDTO;
    }

    public String getApp() {
        return app;
    }

    public void setApp(String app) {
        this.app = app;
    }

    public String getTypeTagCode() {
        return typeTagCode;
    }

    public void setTypeTagCode(String typeTagCode) {
        this.typeTagCode = typeTagCode;
    }

    public Boolean getThinking() {
        return thinking;
    }

    public void setThinking(Boolean thinking) {
        this.thinking = thinking;
    }

    /**
     * Checks only platform and prompt. A null or empty value in either throws
     * IllegalArgumentException with a Chinese message, while every other field may stay null.
     */
    public void validate() {
        if (platform == null || platform.isEmpty()) {
            throw new IllegalArgumentException("请选择使用的AI平台");
        }

        if (prompt == null || prompt.isEmpty()) {
            throw new IllegalArgumentException("提示词为空");
        }
    }

    /**
     * Run this after validate so the lookup has a platform code to match. Request values win, and
     * platform values are copied only into fields the request left null. For example, a request
     * with temperature null and maxTokens 2048, against a platform with 0.25 and 4096, ends with
     * 0.25 and 2048.
     */
    public AiPlatform initPlatform() {
        // 初始化平台信息
        AiPlatform platform = new AiPlatform().select(Filter.equal("code", getPlatform()));
        // A missing record throws AppException, so a caller never receives a null platform.
        if (platform == null) {
            throw new AppException("平台不存在");
        }

        if ((getTemperature() == null) && (platform.getTemperature() != null)) {
            setTemperature(platform.getTemperature());
        }

        if ((getMaxTokens() == null) && (platform.getMaxtokens() != null)) {
            setMaxTokens(platform.getMaxtokens());
        }

        return platform;
    }
}
