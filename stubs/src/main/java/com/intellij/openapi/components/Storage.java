// Stand-in for the host's @Storage: the file a persistent state is kept in.
package com.intellij.openapi.components;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface Storage {
  String value() default "";
  RoamingType roamingType() default RoamingType.DEFAULT;
}
