/*
 * Lists the operators offered by formula quick-add as display maps, one per constant in
 * declaration order. For every operator, id, label and path are the same symbol, so the inserted
 * text is the operator itself. Only describe carries extra wording.
 */
package com.lanrilor.iiot.apps.program.common.quickAdd;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * @Description: 公式快速添加 - 操作符枚举
 **/
public enum OperatorEnums {

    ADD("+", "+", "+", "加"),
    REDUCE("-", "-", "-", "减"),
    MULTIPLICATION("*", "*", "*", "乘"),
    DIVISION("/", "/", "/", "除"),
    /**
     * BRACKET inserts both parentheses as a single "()" token rather than as two separate
     * operators.
     */
    BRACKET("()", "()", "()", "括号"),

    POWER("^", "^", "^", "次方"),
    GREATER(">", ">", ">", "大于"),
    GREATER_EQUAL(">=", ">=", ">=", "大于等于"),
    EQUAL("==", "==", "==", "等于"),
    LESS_EQUAL("<=", "<=", "<=", "小于等于"),
    NOT_EQUAL("!=", "!=", "!=", "不等于"),
    AND("&&", "&&", "&&", "并且"),
    OR("||", "||", "||", "或者"),
    BITWISE_OR("|", "|", "|", "按位或"),
    NOT("!", "!", "!", "非"),
    BITWISE_NOT("~", "~", "~", "按位取反"),
    ;

    private String id;
    private String label;
    private String path;
    private String describe;

    OperatorEnums(String id, String label, String path, String describe) {
        this.id = id;
        this.label = label;
        this.path = path;
        this.describe = describe;
    }

    /**
     * Each map holds id, label, path and describe, where describe is the symbol, a blank line,
     * then the word; for example, ADD gives "+\n\n加". No currPath key is produced, unlike the
     * function lists.
     */
    public static List<Map> getOperatorList() {
        return Arrays.stream(OperatorEnums.values()).map(bean -> {
            Map programSysFunc = new HashMap();
            programSysFunc.put("id", bean.getId());
            programSysFunc.put("label", bean.getLabel());
            programSysFunc.put("path", bean.getPath());
            programSysFunc.put("describe", bean.getPath() + "\n\n" + bean.getDescribe());
            return programSysFunc;
        }).collect(Collectors.toList());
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
