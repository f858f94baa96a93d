// Stand-in for the host's "new UI" switch, read from a system property.
package com.intellij.ui;

public final class NewUiValue {
  private NewUiValue() {}

  public static boolean isEnabled() { return !"false".equals(System.getProperty("ide.experimental.ui")); }
}
