/*
 * Groups the functions offered for one order under its id and name.
 */
package com.lanrilor.iiot.apps.program.common.dto;

import java.util.List;

/**
 * @Description 指令
 */
public class ProgramOrder {
	public String id;
	public String orderId;
	public String name;
	public List<ProgramFunction> functions;
}
