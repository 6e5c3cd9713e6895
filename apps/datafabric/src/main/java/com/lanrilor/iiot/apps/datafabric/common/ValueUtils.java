/*
 * Converts a raw value to the numeric Java type named by a data type string. A value already of
 * that type is returned as is; otherwise its text form is parsed.
 */
package com.lanrilor.iiot.apps.datafabric.common;

import java.math.BigDecimal;

/**
 * 统一处理值的类型
 *
 */
public class ValueUtils {
	/***
	 * 更换成更精确的类型
	 * @param originValue
	 * @param dataType
	 * @return
	 */
	public static Object changeValue(Object originValue, String dataType) {
		//更换类型
		if(originValue==null) {
			return originValue;
		}
		if("Integer".equals(dataType)) {
			if(originValue instanceof Integer) {
				return originValue;
			}
			// Text that is not a whole number, such as "3.5", throws NumberFormatException.
			return Integer.valueOf(originValue.toString());
		}else if("Double".equals(dataType)) {
			if(originValue instanceof Double) {
				return originValue;
			}
			return Double.valueOf(originValue.toString());
			
		}else if("BigDecimal".equals(dataType)) {
			if(originValue instanceof BigDecimal) {
				return originValue;
			}
			return new BigDecimal(originValue.toString());
		}
		
		// A null or unrecognised data type leaves the value unchanged.
		return originValue;
	}

}
