// Stand-in for the host's list toolbar button: an action shown as a button, with the place to open popups at.
package com.intellij.ui;

import com.intellij.ide.DataManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.ui.awt.RelativePoint;
import java.awt.Point;
import javax.swing.Icon;
import javax.swing.JComponent;

public abstract class AnActionButton extends AnAction {
  private JComponent contextComponent;

  public AnActionButton(String text, Icon icon) { super(text, null, icon); }

  public void setContextComponent(JComponent component) { contextComponent = component; }
  public JComponent getContextComponent() { return contextComponent; }

  public DataContext getDataContext() { return DataManager.getInstance().getDataContext(contextComponent); }

  /** Below the button's component. */
  public RelativePoint getPreferredPopupPoint() {
    return new RelativePoint(contextComponent, new Point(0, contextComponent == null ? 0 : contextComponent.getHeight()));
  }
}
