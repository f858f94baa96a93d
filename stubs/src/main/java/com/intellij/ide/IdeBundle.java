// Stand-in for the host's IDE message bundle: the keys the plug-in reads, as plain text.
package com.intellij.ide;

import java.util.Map;

public final class IdeBundle {
  private static final Map<String, String> MESSAGES = Map.of("command.select.all", "Select All");

  private IdeBundle() {}

  public static String message(String key, Object... params) {
    String text = MESSAGES.getOrDefault(key, key);
    return params.length == 0 ? text : java.text.MessageFormat.format(text, params);
  }
}
