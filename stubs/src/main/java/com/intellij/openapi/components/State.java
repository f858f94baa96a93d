// Stand-in for the host's @State: the name and storages of a persistent state component.
package com.intellij.openapi.components;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface State {
  String name();
  Storage[] storages() default {};
  SettingsCategory category() default SettingsCategory.OTHER;
}
