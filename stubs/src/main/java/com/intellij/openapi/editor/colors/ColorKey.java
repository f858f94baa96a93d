// Stand-in for the host's named color of a color scheme, with its default.
package com.intellij.openapi.editor.colors;

import java.awt.Color;

public final class ColorKey {
  private final String name;
  private final Color defaultColor;

  private ColorKey(String name, Color defaultColor) { this.name = name; this.defaultColor = defaultColor; }

  private static final java.util.Map<String, ColorKey> KEYS = new java.util.concurrent.ConcurrentHashMap<>();

  public static ColorKey createColorKey(String name) { return createColorKey(name, null); }
  public static ColorKey createColorKey(String name, Color defaultColor) { return KEYS.computeIfAbsent(name, n -> new ColorKey(n, defaultColor)); }
  /** The key of that name, created without a default if there is none yet. */
  public static ColorKey find(String name) { return createColorKey(name); }
  public String getExternalName() { return name; }
  public Color getDefaultColor() { return defaultColor; }
  @Override public String toString() { return name; }
}
