/*
 * Message body variant holding Entity2 models and no value field.
 */
package com.lanrilor.iiot.apps.common.forward.bo.message;

import java.util.ArrayList;

public class Data2 {
	public String dataType;
	public ArrayList<Entity2> models;
}
