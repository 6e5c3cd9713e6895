/*
 * Reports whether an id is one of the two built-in dimension ids; a null id yields false.
 */
package com.lanrilor.iiot.apps.datafabric.common;

import java.util.Objects;

public class DimensionUtil {

    public static Boolean isSystemDimension(String id) {
        return Objects.equals(id, "iiot_dimension_organization") ||
                Objects.equals(id, "iiot_dimension_project");
    }
}
