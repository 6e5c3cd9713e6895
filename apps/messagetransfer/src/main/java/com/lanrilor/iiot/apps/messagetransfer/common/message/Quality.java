/*
 * Holds a map from string keys to lists of strings, created empty with each instance.
 */
package com.lanrilor.iiot.apps.messagetransfer.common.message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * @Description: QualityType类型定义
 */
public class Quality {

	public Map<String, ArrayList<String>> qs = new HashMap<String, ArrayList<String>>();

}
