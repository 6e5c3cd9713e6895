/*
 * Declares an empty subclass of the SDK Model, adding no fields or methods of its own.
 */
package com.lanrilor.iiot.apps.overview.common;

import com.lanrilor.snest.sdk.Model;

public class OverviewCommonModel  extends Model{

	
}
