// Stand-in for the host's notebooks core message bundle: texts from messages/NotebooksCoreBundle.properties.
package com.intellij.notebooks.core;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public final class NotebooksCoreBundle {
  private NotebooksCoreBundle() {}

  public static String message(String key, Object... params) {
    String pattern = ResourceBundle.getBundle("messages.NotebooksCoreBundle").getString(key);
    return params.length == 0 ? pattern : MessageFormat.format(pattern, params);
  }
}
