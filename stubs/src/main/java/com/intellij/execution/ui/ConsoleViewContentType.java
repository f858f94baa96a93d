// Stand-in for the host's kinds of console text and their colour keys.
package com.intellij.execution.ui;

import com.intellij.execution.process.ProcessOutputType;
import com.intellij.openapi.editor.colors.TextAttributesKey;

public final class ConsoleViewContentType {
  public static final TextAttributesKey NORMAL_OUTPUT_KEY = TextAttributesKey.createTextAttributesKey("CONSOLE_NORMAL_OUTPUT");
  public static final TextAttributesKey ERROR_OUTPUT_KEY = TextAttributesKey.createTextAttributesKey("CONSOLE_ERROR_OUTPUT");
  public static final TextAttributesKey SYSTEM_OUTPUT_KEY = TextAttributesKey.createTextAttributesKey("CONSOLE_SYSTEM_OUTPUT");

  public static final ConsoleViewContentType NORMAL_OUTPUT = new ConsoleViewContentType("NORMAL_OUTPUT", NORMAL_OUTPUT_KEY);
  public static final ConsoleViewContentType ERROR_OUTPUT = new ConsoleViewContentType("ERROR_OUTPUT", ERROR_OUTPUT_KEY);
  public static final ConsoleViewContentType SYSTEM_OUTPUT = new ConsoleViewContentType("SYSTEM_OUTPUT", SYSTEM_OUTPUT_KEY);

  private final String name;
  private final TextAttributesKey attributesKey;

  public ConsoleViewContentType(String name, TextAttributesKey attributesKey) { this.name = name; this.attributesKey = attributesKey; }

  public TextAttributesKey getAttributesKey() { return attributesKey; }

  private com.intellij.openapi.editor.markup.TextAttributes attributes;

  /** A content type of its own colours, such as the ANSI colours of a text. */
  public ConsoleViewContentType(String name, com.intellij.openapi.editor.markup.TextAttributes attributes) {
    this(name, TextAttributesKey.createTextAttributesKey(name));
    this.attributes = attributes;
  }

  /** The colours of the text; null for the kinds whose colours the colour scheme gives. */
  public com.intellij.openapi.editor.markup.TextAttributes getAttributes() { return attributes; }

  /** The content type for an output kind: error text for standard error, system text for system output, normal text otherwise. */
  public static ConsoleViewContentType getConsoleViewType(Object outputType) {
    // Only ProcessOutputType constants match, so ProcessOutputTypes keys fall to normal output
    // here, unlike IntelliJ.
    if (outputType == ProcessOutputType.STDERR) return ERROR_OUTPUT;
    if (outputType == ProcessOutputType.SYSTEM) return SYSTEM_OUTPUT;
    return outputType instanceof ConsoleViewContentType type ? type : NORMAL_OUTPUT;
  }

  @Override public String toString() { return name; }
}
