/*
 * Collects property ids from dot-separated variable paths into a set, so a repeated id appears
 * once.
 */
package com.lanrilor.iiot.apps.dataserviceapi.common;

import java.util.HashSet;
import java.util.Set;

public class TransferHelper {


    /**
     * Chooses the id by segment count. With four segments it takes the third. With five it takes
     * the fourth when the first segment, minus "$", is "entity", and the third otherwise, so
     * "$entity.a.b.p.c" gives "p". Other lengths count only for entity paths, which take the
     * second-to-last segment.
     */
    public static Set<String> getPidsByVariables(Set<String>variables){
        Set<String>result = new HashSet<>();
        for (String variable : variables) {
            String[] splitString = variable.split("\\.");
            String pid= "";
            if (splitString.length==4) {
                pid = splitString[2];
                result.add(pid);
            }else if (splitString.length==5) {
                if (splitString[0].replace("$","").equals("entity")) {
                    pid = splitString[3];
                }else{
                    pid = splitString[2];
                }
                result.add(pid);
            }else {
                if (splitString[0].replace("$","").equals("entity")) {
                    pid = splitString[splitString.length-2];
                    result.add(pid);
                }
            }
        }
        return result;
    }
}
