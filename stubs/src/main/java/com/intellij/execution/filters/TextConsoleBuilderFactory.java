// Stand-in for the host's factory of console builders.
package com.intellij.execution.filters;

import com.intellij.openapi.project.Project;

public class TextConsoleBuilderFactory {
  private static final TextConsoleBuilderFactory INSTANCE = new TextConsoleBuilderFactory();

  public static TextConsoleBuilderFactory getInstance() { return INSTANCE; }

  /**
   * The project is ignored here; the host's builder uses it.
   */
  public TextConsoleBuilder createBuilder(Project project) { return new TextConsoleBuilder(); }
}
