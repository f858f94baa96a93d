// Stand-in for the host's clipboard text as it was copied, before any conversion.
package com.intellij.openapi.editor;

public class RawText {
  public final String rawText;

  public RawText(String rawText) { this.rawText = rawText; }
}
