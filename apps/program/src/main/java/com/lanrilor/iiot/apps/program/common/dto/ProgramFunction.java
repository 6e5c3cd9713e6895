/*
 * Leaf of the program tree, with the same keys as the maps the function enums build.
 */
package com.lanrilor.iiot.apps.program.common.dto;

public class ProgramFunction {
	public String id;
	public String label;
	public String path;
	public String describe;
}
