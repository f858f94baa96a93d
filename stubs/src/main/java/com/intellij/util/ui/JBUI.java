// Stand-in for the host's scaled UI helpers: borders.
package com.intellij.util.ui;

import javax.swing.BorderFactory;
import javax.swing.border.Border;

public final class JBUI {
  private JBUI() {}

  /**
   * Returns the value as it is; the host's JBUI multiplies it by the current UI scale factor.
   */
  public static int scale(int value) { return value; }
  public static JBInsets insets(int top, int left, int bottom, int right) { return new JBInsets(top, left, bottom, right); }
  public static JBInsets emptyInsets() { return JBInsets.emptyInsets(); }

  public static final class Borders {
    private Borders() {}

    public static Border empty() { return BorderFactory.createEmptyBorder(); }
    public static Border empty(int offset) { return empty(offset, offset, offset, offset); }
    public static Border empty(int vertical, int horizontal) { return empty(vertical, horizontal, vertical, horizontal); }
    /**
     * Border widths stay unscaled here, unlike the host's scaled empty borders.
     */
    public static Border empty(int top, int left, int bottom, int right) { return BorderFactory.createEmptyBorder(top, left, bottom, right); }
    public static Border emptyLeft(int offset) { return empty(0, offset, 0, 0); }
    public static Border emptyRight(int offset) { return empty(0, 0, 0, offset); }
    public static Border emptyTop(int offset) { return empty(offset, 0, 0, 0); }
    public static Border emptyBottom(int offset) { return empty(0, 0, offset, 0); }
    public static Border compound(Border outside, Border... inside) {
      Border result = outside;
      for (Border border : inside) result = BorderFactory.createCompoundBorder(result, border);
      return result;
    }
    /**
     * Line widths stay unscaled here too.
     */
    public static Border customLine(java.awt.Color color, int top, int left, int bottom, int right) { return BorderFactory.createMatteBorder(top, left, bottom, right, color); }
  }

  public static final class Panels {
    private Panels() {}

    public static com.intellij.util.ui.components.BorderLayoutPanel simplePanel() { return new com.intellij.util.ui.components.BorderLayoutPanel(); }
    public static com.intellij.util.ui.components.BorderLayoutPanel simplePanel(java.awt.Component comp) { return simplePanel().addToCenter(comp); }
  }

  public static final class CurrentTheme {
    private CurrentTheme() {}

    public static final class Label {
      private Label() {}

      public static java.awt.Color disabledForeground() {
        java.awt.Color c = javax.swing.UIManager.getColor("Label.disabledForeground");
        return c != null ? c : java.awt.Color.GRAY;
      }
    }

    public static final class IconBadge {
      private IconBadge() {}

      /**
       * These are fixed colors here; the host reads them from the current theme, so they change
       * with it.
       */
      public static final java.awt.Color INFORMATION = new java.awt.Color(0x3574F0);
      public static final java.awt.Color WARNING = new java.awt.Color(0xE08855);
      public static final java.awt.Color ERROR = new java.awt.Color(0xE55765);
    }

    public static final class Validator {
      private Validator() {}

      public static java.awt.Color warningBorderColor() { return new java.awt.Color(0xE0A03A); }
      public static java.awt.Color warningBackgroundColor() { return new java.awt.Color(0xFFF6DE); }
      public static java.awt.Color errorBorderColor() { return new java.awt.Color(0xE06C75); }
      public static java.awt.Color errorBackgroundColor() { return new java.awt.Color(0xFFE8E8); }
    }

    public static final class Banner {
      private Banner() {}

      public static final java.awt.Color INFO_BORDER_COLOR = new java.awt.Color(0xBDD3F4);
      public static final java.awt.Color INFO_BACKGROUND = new java.awt.Color(0xF5F8FE);
    }
  }
}
