// Stand-in for the host's painter of a highlighter's separator line.
package com.intellij.openapi.editor.markup;

import java.awt.Graphics;

public interface LineSeparatorRenderer {
  void drawLine(Graphics g, int x1, int x2, int y);
}
