// Stand-in for the host's theme-aware colour: a colour with a variant for dark themes (the light one is used here).
package com.intellij.ui;

import java.awt.Color;

public class JBColor extends Color {
  public static final JBColor GRAY = new JBColor(Color.GRAY, Color.GRAY);

  private final Color myDarkColor;

  public JBColor(Color regular, Color dark) {
    super(regular.getRGB(), true);
    myDarkColor = dark;
  }

  public JBColor(int rgb, int darkRgb) { this(new Color(rgb), new Color(darkRgb)); }

  public Color getDarkVariant() { return myDarkColor; }

  /** The colour the supplier gives, taken once here. */
  public static JBColor lazy(java.util.function.Supplier<? extends Color> supplier) {
    Color color = supplier.get();
    return new JBColor(color, color);
  }
  /** Whether the current theme is light; the stand-in host has only the light one. */
  public static boolean isBright() { return true; }
  public static Color border() { Color c = javax.swing.UIManager.getColor("Component.borderColor"); return c != null ? c : Color.GRAY; }
  public static Color background() { Color c = javax.swing.UIManager.getColor("Panel.background"); return c != null ? c : Color.WHITE; }
}
