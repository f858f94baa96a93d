// Stand-in for the host's localization-context annotations of user-visible strings.
package com.intellij.openapi.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public final class NlsContexts {
  private NlsContexts() {}

  @Retention(RetentionPolicy.CLASS) @Target({ElementType.TYPE_USE, ElementType.METHOD, ElementType.PARAMETER, ElementType.FIELD, ElementType.LOCAL_VARIABLE}) public @interface DialogTitle {}
  @Retention(RetentionPolicy.CLASS) @Target({ElementType.TYPE_USE, ElementType.METHOD, ElementType.PARAMETER, ElementType.FIELD, ElementType.LOCAL_VARIABLE}) public @interface DialogMessage {}
  @Retention(RetentionPolicy.CLASS) @Target({ElementType.TYPE_USE, ElementType.METHOD, ElementType.PARAMETER, ElementType.FIELD, ElementType.LOCAL_VARIABLE}) public @interface StatusText {}
  @Retention(RetentionPolicy.CLASS) @Target({ElementType.TYPE_USE, ElementType.METHOD, ElementType.PARAMETER, ElementType.FIELD, ElementType.LOCAL_VARIABLE}) public @interface Label {}
  @Retention(RetentionPolicy.CLASS) @Target({ElementType.TYPE_USE, ElementType.METHOD, ElementType.PARAMETER, ElementType.FIELD, ElementType.LOCAL_VARIABLE}) public @interface LinkLabel {}
  @Retention(RetentionPolicy.CLASS) @Target({ElementType.TYPE_USE, ElementType.METHOD, ElementType.PARAMETER, ElementType.FIELD, ElementType.LOCAL_VARIABLE}) public @interface Button {}
  @Retention(RetentionPolicy.CLASS) @Target({ElementType.TYPE_USE, ElementType.METHOD, ElementType.PARAMETER, ElementType.FIELD, ElementType.LOCAL_VARIABLE}) public @interface Tooltip {}
  @Retention(RetentionPolicy.CLASS) @Target({ElementType.TYPE_USE, ElementType.METHOD, ElementType.PARAMETER, ElementType.FIELD, ElementType.LOCAL_VARIABLE}) public @interface NotificationTitle {}
  @Retention(RetentionPolicy.CLASS) @Target({ElementType.TYPE_USE, ElementType.METHOD, ElementType.PARAMETER, ElementType.FIELD, ElementType.LOCAL_VARIABLE}) public @interface NotificationContent {}
  @Retention(RetentionPolicy.CLASS) @Target({ElementType.TYPE_USE, ElementType.METHOD, ElementType.PARAMETER, ElementType.FIELD, ElementType.LOCAL_VARIABLE}) public @interface ProgressTitle {}
  @Retention(RetentionPolicy.CLASS) @Target({ElementType.TYPE_USE, ElementType.METHOD, ElementType.PARAMETER, ElementType.FIELD, ElementType.LOCAL_VARIABLE}) public @interface ProgressText {}
  @Retention(RetentionPolicy.CLASS) @Target({ElementType.TYPE_USE, ElementType.METHOD, ElementType.PARAMETER, ElementType.FIELD, ElementType.LOCAL_VARIABLE}) public @interface ModalProgressTitle {}
  @Retention(RetentionPolicy.CLASS) @Target({ElementType.TYPE_USE, ElementType.METHOD, ElementType.PARAMETER, ElementType.FIELD, ElementType.LOCAL_VARIABLE}) public @interface ConfigurableName {}
}
