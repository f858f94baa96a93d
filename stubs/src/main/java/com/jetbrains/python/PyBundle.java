// Stand-in for the Python plug-in's message bundle: the keys the plug-in reads, as plain text.
package com.jetbrains.python;

import java.util.Map;

public final class PyBundle {
  private static final Map<String, String> MESSAGES = Map.of("debugger.data.view.loading.image", "Loading image");

  private PyBundle() {}

  public static String message(String key, Object... params) {
    String text = MESSAGES.getOrDefault(key, key);
    return params.length == 0 ? text : java.text.MessageFormat.format(text, params);
  }
}
