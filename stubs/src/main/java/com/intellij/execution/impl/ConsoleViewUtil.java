// Stand-in for the host's console helpers: the message filters a console gets from the installed filter providers.
package com.intellij.execution.impl;

import com.intellij.execution.filters.Filter;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.openapi.project.Project;
import com.intellij.psi.search.GlobalSearchScope;
import java.util.ArrayList;
import java.util.List;

public final class ConsoleViewUtil {
  public static final com.intellij.openapi.util.Key<Boolean> EDITOR_IS_CONSOLE_HISTORY_VIEW = com.intellij.openapi.util.Key.create("EDITOR_IS_CONSOLE_HISTORY_VIEW");

  private ConsoleViewUtil() { }

  /** The stand-in host installs no console filter providers, so no filters are found. */
  public static List<Filter> computeConsoleFilters(Project project, ConsoleView consoleView, GlobalSearchScope searchScope) {
    return new ArrayList<>();
  }
}
