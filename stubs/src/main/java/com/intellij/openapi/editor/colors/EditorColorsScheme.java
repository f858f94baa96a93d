// Stand-in for the host's editor color scheme: colors by key, falling back to each key's default.
package com.intellij.openapi.editor.colors;

import java.awt.Color;

public interface EditorColorsScheme {
  Color getColor(ColorKey key);
  void setColor(ColorKey key, Color color);
  Color getDefaultBackground();
  Color getDefaultForeground();
  /** The scheme's attributes of the key; a scheme that sets none gives the key's defaults, else empty attributes. */
  default com.intellij.openapi.editor.markup.TextAttributes getAttributes(TextAttributesKey key) {
    com.intellij.openapi.editor.markup.TextAttributes attributes = new com.intellij.openapi.editor.markup.TextAttributes();
    if (key != null && key.getDefaultAttributes() != null) attributes.copyFrom(key.getDefaultAttributes());
    return attributes;
  }
  default com.intellij.openapi.editor.markup.TextAttributes getAttributes(TextAttributesKey key, boolean useDefaults) { return getAttributes(key); }
  /**
   * Size is fixed at 12 here; the host uses the scheme's own font size.
   */
  default java.awt.Font getFont(EditorFontType type) { return new java.awt.Font(java.awt.Font.MONOSPACED, type.ordinal() % 4, 12); }
  default float getEditorFontSize2D() { return getFont(EditorFontType.PLAIN).getSize2D(); }
}
