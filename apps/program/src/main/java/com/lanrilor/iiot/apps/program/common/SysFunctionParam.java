/*
 * Holds a function name and its argument strings as parsed by parseSysFunc.
 */
package com.lanrilor.iiot.apps.program.common;

import java.util.List;

public class SysFunctionParam {
	public String sysFunctionType;
	public List<String> params;
}
