// Stand-in for the host's editor color scheme: colors by key, falling back to each key's default.
package com.intellij.openapi.editor.colors;

import java.awt.Color;

public interface EditorColorsScheme {
  Color getColor(ColorKey key);
  void setColor(ColorKey key, Color color);
  Color getDefaultBackground();
  Color getDefaultForeground();
}
