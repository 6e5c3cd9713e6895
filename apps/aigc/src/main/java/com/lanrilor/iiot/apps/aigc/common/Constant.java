/*
 * Holds the shared string constants for the AI content module. These are the conversation role
 * names and the content key, two prompt texts sent to the model, and English/Chinese key pairs for
 * the five sections of a generated user story.
 */
package com.lanrilor.iiot.apps.aigc.common;

public class Constant {
    public final static String AI_CONVERSATION_ROLE_ASSISTANT = "assistant";
    public final static String AI_CONVERSATION_ROLE_USER = "user";
    public final static String CONTENT = "content";
    public final static String AI_SYSTEM_PROMPT = "你是一个专业的AI助手，请以专业、友好的方式回答用户的问题。思考步骤：1.理解用户问题 2.按照来源(Who)、场景(Where、When)、问题描述(What)、原因(Why)、如何完成(How)来分析思考并组织知识 3.提供清晰答案 。";
    /**
     * The %s placeholder takes the story title, so this text must go through String.format with
     * one argument before use; it asks for a flat JSON object keyed by the five Chinese section
     * names below.
     */
    public final static String AI_SYSTEM_STORY_PROMPT = "请帮我生成一个以[%s]作为标题的用户故事，使用JSON格式,且JSON中只包含以下5项标题和内容:1、故事标题; 2、角色说明; 3、需求说明; 4、业务价值；5、验收标准。若在以上大标题中仍存在小标题，请以JSON数组的格式体现，每个数组元素文字中请加上数字序号作为前缀，请不要出现JSON子对象，并确保JSON格式正确。";
    /**
     * Each English key pairs with the Chinese key after it, which matches a section name the story
     * prompt asks for.
     */
    public final static String STORY_TITLE = "title";
    public final static String STORY_TITLE_CN = "故事标题";
    public final static String STORY_ROLE_DESCRIPTION = "roleDescription";
    public final static String STORY_ROLE_DESCRIPTION_CN = "角色说明";
    public final static String STORY_REQUIREMENTS = "requirements";
    public final static String STORY_REQUIREMENTS_CN = "需求说明";
    public final static String STORY_VALUE = "value";
    public final static String STORY_VALUE_CN = "业务价值";
    public final static String STORY_ACCEPTANCE_CRITERIA = "acceptanceCriteria";
    public final static String STORY_ACCEPTANCE_CRITERIA_CN = "验收标准";


    /**
     * These two are not final, so they can be assigned at run time and are shared by every user of
     * the class.
     */
    public static String AIGC_SERVER_IP = "";
    public static String AIGC_SERVER_PORT = "";
}
