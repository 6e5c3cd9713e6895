/*
 * Tree node whose children are the functions offered for one property.
 */
package com.lanrilor.iiot.apps.program.common.dto;

import java.util.List;

public class ProgramProperty {
	public String id;
	public String label;
	public String path;
	public List<ProgramFunction> children;
}
