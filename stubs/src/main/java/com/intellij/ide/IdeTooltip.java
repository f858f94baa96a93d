// Stand-in for the host's tooltip: a component shown at a point over a component.
package com.intellij.ide;

import javax.swing.JComponent;
import java.awt.Component;
import java.awt.Point;

public class IdeTooltip {
  private final Component myComponent;
  private final Point myPoint;
  private final JComponent myTipComponent;
  private Runnable myHider;

  public IdeTooltip(Component component, Point point, JComponent tipComponent) {
    myComponent = component;
    myPoint = point;
    myTipComponent = tipComponent;
  }

  public Component getComponent() { return myComponent; }
  public Point getPoint() { return myPoint; }
  public JComponent getTipComponent() { return myTipComponent; }

  void setHider(Runnable hider) { myHider = hider; }

  public void hide() {
    if (myHider != null) myHider.run();
  }
}
