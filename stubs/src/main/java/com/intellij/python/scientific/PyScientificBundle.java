// Stand-in for the scientific plug-in's message bundle: the keys the plug-in reads, as plain text.
package com.intellij.python.scientific;

import java.util.Map;

public final class PyScientificBundle {
  private static final Map<String, String> MESSAGES = Map.of(
    "debugger.data.view.loading.image.chunk", "Loading image chunk {0} of {1}",
    "link.label.install.pillow.link", "Install Pillow",
    "label.install.pillow.to.use.debug.image.view", "to view images",
    "link.label.install.kaleido.link", "Install Kaleido",
    "label.install.kaleido.to.use.debug.image.view", "to view Plotly figures as images",
    "action.dont.show.again", "Don't show again");

  private PyScientificBundle() {}

  public static String message(String key, Object... params) {
    // Unknown keys return themselves; the real bundle loads texts from a properties file.
    String text = MESSAGES.getOrDefault(key, key);
    return params.length == 0 ? text : java.text.MessageFormat.format(text, params);
  }
}
