// Stand-in for the host's painter of a highlighter's mark in the editor gutter.
package com.intellij.openapi.editor.markup;

import com.intellij.openapi.editor.Editor;
import java.awt.Graphics;
import java.awt.Rectangle;

public interface LineMarkerRenderer {
  void paint(Editor editor, Graphics g, Rectangle r);
}
