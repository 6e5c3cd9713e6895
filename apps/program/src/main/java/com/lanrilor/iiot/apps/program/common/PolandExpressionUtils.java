/*
 * Evaluates a prefix-order list of Boolean operands and "&" or "|" operators.
 */
package com.lanrilor.iiot.apps.program.common;

import java.util.List;
import java.util.Stack;

public class PolandExpressionUtils {
	
	public static Boolean getResult(List<Object> polandExpressionList){
		Stack<Object> stack = new Stack<>();
		Stack<Boolean> resultStack = new Stack<>();
		// Pushing everything and then popping reads the list from its end, so the operands
		// following an operator are reduced before it; ["&", true, "|", false, true] gives
		// false||true=true, then true&&true=true.
		for (Object f : polandExpressionList) {
			stack.push(f);
		}
		while (stack.size() > 0) {
			Object pop = stack.pop();
			if(!"&".equals(pop) && !"|".equals(pop)){
				if(pop instanceof Boolean){
					resultStack.push((Boolean) pop);
				}else{
					// Any element that is neither an operator nor a Boolean makes the result
					// false.
					return false;
				}
				continue;
			}
				
			Boolean leftResult = resultStack.pop();
			Boolean rightResult = resultStack.pop();
			if("&".equals(pop)){
				resultStack.push(leftResult && rightResult);
			}else{
				resultStack.push(leftResult || rightResult);
			}
		}
		// Leftover operands also give false.
		if(resultStack.size()==1){
			return resultStack.pop();
		}
		return false;
	}
}
