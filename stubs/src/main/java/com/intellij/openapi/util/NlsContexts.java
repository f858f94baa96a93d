// Stand-in for the host's localization-context annotations of user-visible strings.
package com.intellij.openapi.util;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public final class NlsContexts {
  private NlsContexts() {}

  @Retention(RetentionPolicy.CLASS) public @interface DialogTitle {}
  @Retention(RetentionPolicy.CLASS) public @interface DialogMessage {}
  @Retention(RetentionPolicy.CLASS) public @interface StatusText {}
  @Retention(RetentionPolicy.CLASS) public @interface Label {}
  @Retention(RetentionPolicy.CLASS) public @interface Button {}
  @Retention(RetentionPolicy.CLASS) public @interface Tooltip {}
  @Retention(RetentionPolicy.CLASS) public @interface NotificationTitle {}
  @Retention(RetentionPolicy.CLASS) public @interface NotificationContent {}
  @Retention(RetentionPolicy.CLASS) public @interface ProgressTitle {}
  @Retention(RetentionPolicy.CLASS) public @interface ConfigurableName {}
}
