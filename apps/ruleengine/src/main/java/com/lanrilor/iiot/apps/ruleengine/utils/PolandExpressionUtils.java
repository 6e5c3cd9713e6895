/*
 * Evaluates a boolean expression in prefix order, where each element is a Boolean or one of the
 * operator strings & and |.
 */
package com.lanrilor.iiot.apps.ruleengine.utils;

import java.util.List;
import java.util.Stack;

/**
 * 波兰表达式算法
 */
public class PolandExpressionUtils {

    /**
     * 布尔波兰表达式简单计算逻辑
     */
    public static Boolean getResult(List<Object> polandExpressionList) {
        Stack<Object> stack = new Stack<>();
        Stack<Boolean> resultStack = new Stack<>();
        // All items are pushed and then popped, so the list is read from its end: for [&, true, |,
        // false, true], false|true gives true, then true&true gives true.
        for (Object f : polandExpressionList) {
            stack.push(f);
        }

        while (stack.size() > 0) {
            Object pop = stack.pop();

            if ("&".equals(pop) || "|".equals(pop)) {
                // An operator with fewer than two results already on resultStack makes pop throw
                // EmptyStackException.
                Boolean leftResult = resultStack.pop();
                Boolean rightResult = resultStack.pop();

                if ("&".equals(pop)) {
                    resultStack.push(leftResult && rightResult);
                } else {
                    resultStack.push(leftResult || rightResult);
                }
            } else{
                if (pop instanceof Boolean) {
                    resultStack.push((Boolean) pop);
                } else {
                    //如果是非布尔或者运算符号，则返回false
                    return false;
                }
            }
        }

        // An empty list or leftover operands, such as [true, false], leave a size other than one
        // and yield false.
        if (resultStack.size() == 1) {
            return resultStack.pop();
        } else {
            //计算后结果不唯一，则返回false
            return false;
        }
    }
}
