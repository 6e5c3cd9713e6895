/*
 * Middle tree node grouping properties beneath a ProgramEntity.
 */
package com.lanrilor.iiot.apps.program.common.dto;

import java.util.List;

public class ProgramPropertyType {
	public String id;
	public String label;
	public String path;
	public List<ProgramProperty> children;
}
