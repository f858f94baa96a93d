// Stand-in for the host's editor color scheme that takes what it doesn't set from a parent scheme.
package com.intellij.openapi.editor.colors.impl;

import com.intellij.openapi.editor.colors.ColorKey;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.colors.EditorFontType;
import java.awt.Color;
import java.awt.Font;
import java.util.HashMap;
import java.util.Map;

/**
 * Text attributes do not come from the parent here, since getAttributes is left as the interface
 * default, while the IntelliJ Platform scheme takes them from its parent.
 */
public class EditorColorsSchemeImpl implements EditorColorsScheme {
  private final EditorColorsScheme parent;
  private final Map<ColorKey, Color> colors = new HashMap<>();

  public EditorColorsSchemeImpl(EditorColorsScheme parent) { this.parent = parent; }

  @Override public Color getColor(ColorKey key) { return colors.containsKey(key) ? colors.get(key) : parent.getColor(key); }
  @Override public void setColor(ColorKey key, Color color) { colors.put(key, color); }
  @Override public Color getDefaultBackground() { return parent.getDefaultBackground(); }
  @Override public Color getDefaultForeground() { return parent.getDefaultForeground(); }
  @Override public Font getFont(EditorFontType type) { return parent.getFont(type); }
  @Override public float getEditorFontSize2D() { return parent.getEditorFontSize2D(); }
}
