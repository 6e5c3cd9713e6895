/*
 * Wraps a map of string keys to string lists, created empty on construction.
 */
package com.lanrilor.iiot.apps.program.common.message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Quality {
    public Map<String, ArrayList<String>> qs  = new HashMap<String, ArrayList<String>>();

}
