// Stand-in for the host's marker of a localized quick-fix family name.
package com.intellij.codeInspection.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target({ElementType.METHOD, ElementType.TYPE_USE, ElementType.PARAMETER, ElementType.FIELD})
public @interface IntentionFamilyName {
}
