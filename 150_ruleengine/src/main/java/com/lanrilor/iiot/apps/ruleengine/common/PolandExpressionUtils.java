/*
 * Evaluates a boolean expression in prefix (Polish) notation, where each operator comes before its
 * two operands.
 */
package com.lanrilor.iiot.apps.ruleengine.common;

import java.util.List;
import java.util.Stack;

/**
 * 波兰表达式计算相关工具类
 */
public class PolandExpressionUtils {

    /**
     * 波兰表达式计算
     * @param polandExpressionList 由 "&"、"|" 和 Boolean 组成的波兰表达式
     * @return 计算结果，表达式不合法时为 false
     */
    public static Boolean getResult(List<Object> polandExpressionList){
        Stack<Object> stack = new Stack<>();
        Stack<Boolean> resultStack = new Stack<>();
        // Pushing every entry and then popping them scans the list from its end, so prefix order
        // can be evaluated with one operand stack.
        for(Object f:polandExpressionList){
            stack.push(f);
        }
        while(stack.size()>0){
            Object pop = stack.pop();
            if("&".equals(pop) || "|".equals(pop)){
                // The top result is the operand written right after the operator. Trace of [&,
                // true, |, false, true]: true and false are pushed; | gives false||true = true;
                // true is pushed; & gives true&&true = true.
                Boolean leftResult = resultStack.pop();
                Boolean rightResult = resultStack.pop();
                if("&".equals(pop)){
                    resultStack.push(leftResult&&rightResult);
                }else {
                    resultStack.push(leftResult||rightResult);
                }
            }else if(pop instanceof Boolean){
                resultStack.push((Boolean) pop);
            }else {
                // Any entry that is neither an operator string nor a Boolean, null included, ends
                // evaluation with false.
                return false;
            }
        }
        // An empty list or leftover operands leave a count other than one, which gives false.
        if(resultStack.size()==1){
            Boolean result = resultStack.pop();
            return result;
        }else{
            return false;
        }
    }
}
