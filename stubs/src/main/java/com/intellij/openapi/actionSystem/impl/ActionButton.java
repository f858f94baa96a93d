// Stand-in for the host's toolbar button that shows and performs an action.
package com.intellij.openapi.actionSystem.impl;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.Presentation;
import java.awt.Dimension;
import javax.swing.JComponent;

public class ActionButton extends JComponent {
  protected final AnAction myAction;
  protected final Presentation myPresentation;
  private final String place;

  public ActionButton(AnAction action, Presentation presentation, String place, Dimension minimumSize) {
    myAction = action;
    myPresentation = presentation == null ? new Presentation() : presentation;
    this.place = place;
    setMinimumSize(minimumSize);
  }

  public AnAction getAction() { return myAction; }
  public Presentation getPresentation() { return myPresentation; }
  public String getPlace() { return place; }
  protected boolean shallPaintDownArrow() { return false; }
}
