/*
 * Message body holding a data type, a string value, and an entity list.
 */
package com.lanrilor.iiot.apps.common.forward.bo.message;

import java.util.ArrayList;

public class Data {
	public String dataType;
	public String value;
	public ArrayList<Entity> models;
}
