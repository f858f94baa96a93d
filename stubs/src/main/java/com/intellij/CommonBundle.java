// Stand-in for the host's common message bundle: texts from messages/CommonBundle.properties.
package com.intellij;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public final class CommonBundle {
  private CommonBundle() {}

  public static String message(String key, Object... params) {
    String pattern = ResourceBundle.getBundle("messages.CommonBundle").getString(key);
    return params.length == 0 ? pattern : MessageFormat.format(pattern, params);
  }

  public static String getLoadingTreeNodeText() { return message("tree.node.loading"); }
  public static String getOkButtonText() { return message("button.ok"); }
}
