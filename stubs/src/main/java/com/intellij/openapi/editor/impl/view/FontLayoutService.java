// Stand-in for the host's font layout service: text widths from font metrics.
package com.intellij.openapi.editor.impl.view;

import java.awt.FontMetrics;

public class FontLayoutService {
  private static final FontLayoutService INSTANCE = new FontLayoutService();

  public static FontLayoutService getInstance() { return INSTANCE; }

  public int stringWidth(FontMetrics fontMetrics, String str) { return fontMetrics.stringWidth(str); }
  public int charWidth(FontMetrics fontMetrics, int codePoint) { return fontMetrics.charWidth(codePoint); }
}
