/* Stand-in for the host engine (com.lanrilor.snest): a plain version of what the apps call. */
package com.lanrilor.snest.sdk.annotation.meta;

import com.lanrilor.snest.engine.model.Bool;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Model {
    String value() default "";

    String name() default "";

    String parent() default "";

    String displayName() default "";

    String displayFormat() default "";

    String description() default "";

    String orderBy() default "";

    ModelType type() default ModelType.Buss;

    Bool isAutoLog() default Bool.False;

    Bool isAbstract() default Bool.False;

    Bool isLogicDelete() default Bool.False;

    enum ModelType {Buss, Data, Memory}
}
