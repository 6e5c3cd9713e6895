/* Stand-in for the host engine (com.lanrilor.snest): a plain version of what the apps call. */
package com.lanrilor.snest.sdk;

import com.lanrilor.snest.engine.model.Bool;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Annotations of the builder-style models (classes extending {@link Model}). */
public final class SDK {
    private SDK() {
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    public @interface Model {
        String name();

        /** One parent name, a comma list, or several names. */
        String[] parent() default {};

        String displayName() default "";

        String displayFormat() default "";

        String description() default "";

        String orderBy() default "";

        ModelType type() default ModelType.Buss;

        Bool isAutoLog() default Bool.False;

        Bool isAbstract() default Bool.False;

        enum ModelType {Buss, Data, Memory}
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface MethodService {
        String name() default "";

        String description() default "";

        String auth() default "";

        boolean isRecordSet() default false;
    }
}
