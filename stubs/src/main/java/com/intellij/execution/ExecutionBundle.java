// Stand-in for the host's execution message bundle: texts from messages/ExecutionBundle.properties.
package com.intellij.execution;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public final class ExecutionBundle {
  private ExecutionBundle() {}

  public static String message(String key, Object... params) {
    String pattern = ResourceBundle.getBundle("messages.ExecutionBundle").getString(key);
    return params.length == 0 ? pattern : MessageFormat.format(pattern, params);
  }
}
