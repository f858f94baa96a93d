// Stand-in for the host's label: a Swing label.
package com.intellij.ui.components;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class JBLabel extends JLabel {
  public static final int LEFT = SwingConstants.LEFT;

  public JBLabel() {}

  /** A brighter label is drawn in the disabled (secondary) text colour. */
  public JBLabel setFontColor(com.intellij.util.ui.UIUtil.FontColor fontColor) {
    setForeground(fontColor == com.intellij.util.ui.UIUtil.FontColor.BRIGHTER ? javax.swing.UIManager.getColor("Label.disabledForeground") : null);
    return this;
  }
  public JBLabel(String text) { super(text); }
  public JBLabel(Icon icon) { super(icon); }
  public JBLabel(String text, Icon icon, int horizontalAlignment) { super(text, icon, horizontalAlignment); }
}
