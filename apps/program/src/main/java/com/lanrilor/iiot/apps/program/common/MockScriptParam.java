/*
 * Holds one simulated data write on an entity and builds a readable message describing it.
 */
package com.lanrilor.iiot.apps.program.common;

public class MockScriptParam {
	public String entityMark;
	public String dataType;
	public String dataId;
	public Object value;
	public Object oldValue;
	public Boolean wirteFlag = false;

	public String getDebugMsg() {
		StringBuilder msgBuilder = new StringBuilder();
		// No message unless the write flag is set; the property detail is appended only when
		// dataType is "1".
		if (wirteFlag) {
			msgBuilder.append("物实体" + entityMark);
			if ("1".equals(dataType)) {
				msgBuilder.append("的属性" + dataId + "已被设置为" + value);
			}
			return msgBuilder.toString();
		}
		return null;
	}

	public Boolean isPropertyParam() {
		return "1".equals(dataType);
	}

}
