// Stand-in for the host's text attributes of tree and list fragments: a style and a foreground colour.
package com.intellij.ui;

import java.awt.Color;
import java.awt.Font;

public final class SimpleTextAttributes {
  public static final int STYLE_PLAIN = Font.PLAIN;
  public static final int STYLE_BOLD = Font.BOLD;

  public static final SimpleTextAttributes REGULAR_ATTRIBUTES = new SimpleTextAttributes(STYLE_PLAIN, null);
  public static final SimpleTextAttributes ERROR_ATTRIBUTES = new SimpleTextAttributes(STYLE_PLAIN, Color.RED);
  public static final SimpleTextAttributes GRAY_ATTRIBUTES = new SimpleTextAttributes(STYLE_PLAIN, Color.GRAY);

  private final int myStyle;
  private final Color myFgColor;

  public SimpleTextAttributes(int style, Color fgColor) {
    myStyle = style;
    myFgColor = fgColor;
  }

  public int getStyle() { return myStyle; }
  public Color getFgColor() { return myFgColor; }

  /**
   * Keeps only font type and foreground colour; the platform version also carries background and
   * effect attributes.
   */
  public static SimpleTextAttributes fromTextAttributes(com.intellij.openapi.editor.markup.TextAttributes attributes) {
    return attributes == null ? REGULAR_ATTRIBUTES : new SimpleTextAttributes(attributes.getFontType(), attributes.getForegroundColor());
  }
}
