/* Stand-in for the host engine (com.lanrilor.snest): a plain version of what the apps call. */
package com.lanrilor.snest.sdk.annotation.meta;

import com.lanrilor.snest.sdk.DataType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Property {
    String displayName() default "";

    DataType dataType() default DataType.DEFAULT;

    boolean dbIndex() default false;

    String defaultValue() default "";

    boolean store() default true;

    int length() default 0;

    String toolTips() default "";

    boolean displayForModel() default false;

    String dateFormat() default "";

    boolean unique() default false;

    String computeMethod() default "";

    boolean readonly() default false;

    String columnName() default "";

    boolean password() default false;
}
