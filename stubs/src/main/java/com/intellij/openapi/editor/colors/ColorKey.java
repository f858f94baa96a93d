// Stand-in for the host's named color of a color scheme, with its default.
package com.intellij.openapi.editor.colors;

import java.awt.Color;

public final class ColorKey {
  private final String name;
  private final Color defaultColor;

  private ColorKey(String name, Color defaultColor) { this.name = name; this.defaultColor = defaultColor; }

  public static ColorKey createColorKey(String name) { return new ColorKey(name, null); }
  public static ColorKey createColorKey(String name, Color defaultColor) { return new ColorKey(name, defaultColor); }
  public String getExternalName() { return name; }
  public Color getDefaultColor() { return defaultColor; }
  @Override public String toString() { return name; }
}
