// Stand-in for the host's toolbar button that also shows the action's text.
package com.intellij.openapi.actionSystem.impl;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.Presentation;
import java.awt.Dimension;
import javax.swing.SwingConstants;

public class ActionButtonWithText extends ActionButton {
  private int horizontalTextAlignment = SwingConstants.CENTER;

  public ActionButtonWithText(AnAction action, Presentation presentation, String place, Dimension minimumSize) {
    super(action, presentation, place, minimumSize);
  }

  public int getHorizontalTextAlignment() { return horizontalTextAlignment; }
  /**
   * Stored only; unlike the platform's, painting here ignores it.
   */
  public void setHorizontalTextAlignment(int alignment) { horizontalTextAlignment = alignment; }
}
