// Stand-in for the host's refactoring message bundle: texts from messages/RefactoringBundle.properties.
package com.intellij.refactoring;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public final class RefactoringBundle {
  private RefactoringBundle() {}

  public static String message(String key, Object... params) {
    String pattern = ResourceBundle.getBundle("messages.RefactoringBundle").getString(key);
    return params.length == 0 ? pattern : MessageFormat.format(pattern, params);
  }
}
