/*
 * Splits a call-like string into a function name and its argument strings, and looks up an entity
 * id by its mark in the iiot_entity_info model through the record set's metadata.
 */
package com.lanrilor.iiot.apps.program.common;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class SysFunctionUtils {
	public static SysFunctionParam parseSysFunc(String functionStr){
		int leftBracketIndex = functionStr.indexOf("(");
		if(leftBracketIndex<0){
			return null;
		}
		String sysFunctionType = functionStr.substring(0,leftBracketIndex);
		// The first ")" is used, so for `f(a,g(b))` the argument text stops at `a,g(b`.
		int rightBracketIndex = functionStr.indexOf(")");
		if(rightBracketIndex < 0 || rightBracketIndex < leftBracketIndex){
			return null;
		}
		
		String paramsStr = functionStr.substring(leftBracketIndex+1,rightBracketIndex);
		if(StringUtils.isBlank(paramsStr)){
			return null;
		}
		// Spaces and both quote kinds are removed everywhere, even inside quoted values, before
		// splitting on commas; for example `max("a", 'b')` gives type "max" and params [a, b].
		paramsStr = paramsStr.replace(" ", "").replace("\"", "").replace("\'", "");
		String[] paramsArr = paramsStr.split(",");
		SysFunctionParam sysFunctionParam = new SysFunctionParam();
		sysFunctionParam.sysFunctionType=sysFunctionType;
		sysFunctionParam.params=Arrays.asList(paramsArr);
		return sysFunctionParam;
	}
	
	public static String getEntityIdByMark(RecordSet rs, String entityMark){
		// The search asks for at most one record at offset 0, reading only id and mark.
		List<Map<String, Object>> entityList = rs.getMeta().get("iiot_entity_info").search(Filter.equal("mark", entityMark), Arrays.asList("id","mark"),1,0,null);
		if(entityList==null || entityList.size()==0){
			return null;
		}
		return entityList.get(0).get("id").toString();
	}
}
