// Stand-in for the host's console text attribute keys (ANSI colors of console output).
package com.intellij.execution.process;

import com.intellij.openapi.editor.colors.TextAttributesKey;

public final class ConsoleHighlighter {
  private ConsoleHighlighter() {}

  /**
   * Only RED here; the host defines every ANSI colour.
   */
  public static final TextAttributesKey RED = TextAttributesKey.createTextAttributesKey("CONSOLE_RED_OUTPUT",
    new com.intellij.openapi.editor.markup.TextAttributes(new java.awt.Color(0xCD0000), null, null, null, 0));
}
