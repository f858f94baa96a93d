// Stand-in for the host's list of IDE actions whose shortcuts work inside an embedded browser: action id and action.
package com.intellij.ui.jcef;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.util.Pair;
import java.util.List;

public final class JcefShortcutProvider {
  /**
   * Empty here; IntelliJ lists editing actions such as copy and paste.
   */
  public static List<Pair<String, AnAction>> getActions() { return List.of(); }
}
