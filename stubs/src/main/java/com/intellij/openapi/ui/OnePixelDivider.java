// Stand-in for the host's one-pixel divider: its color.
package com.intellij.openapi.ui;

import com.intellij.ui.JBColor;
import java.awt.Color;

public class OnePixelDivider {
  public static final Color BACKGROUND = JBColor.border();
}
