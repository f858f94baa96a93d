// Stand-in for the host's core message bundle: texts from messages/CoreBundle.properties.
package com.intellij.core;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public final class CoreBundle {
  private CoreBundle() {}

  public static String message(String key, Object... params) {
    String pattern = ResourceBundle.getBundle("messages.CoreBundle").getString(key);
    return params.length == 0 ? pattern : MessageFormat.format(pattern, params);
  }
}
