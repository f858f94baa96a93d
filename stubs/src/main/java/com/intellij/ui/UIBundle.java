// Stand-in for the host's UI message bundle: the keys the plug-in reads, as plain text.
package com.intellij.ui;

import java.util.Map;

public final class UIBundle {
  private static final Map<String, String> MESSAGES = Map.of("tool.window.name.debug", "Debug");

  private UIBundle() {}

  public static String message(String key, Object... params) {
    String text = MESSAGES.getOrDefault(key, key);
    return params.length == 0 ? text : java.text.MessageFormat.format(text, params);
  }
}
