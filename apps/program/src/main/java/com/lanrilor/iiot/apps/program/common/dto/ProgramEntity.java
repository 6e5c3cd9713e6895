/*
 * Node of a tree whose children are property types, each in turn holding properties.
 */
package com.lanrilor.iiot.apps.program.common.dto;

import java.util.List;

public class ProgramEntity {
	public String id;
	public String label;
	public String path;
	public List<ProgramPropertyType> children;
}
