// Stand-in for the host's point relative to a component, convertible to screen coordinates.
package com.intellij.ui.awt;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseEvent;
import javax.swing.SwingUtilities;

public class RelativePoint {
  private final Component component;
  private final Point point;

  public RelativePoint(Component component, Point point) {
    this.component = component;
    this.point = point;
  }
  /** A point on the screen. */
  public RelativePoint(Point screenPoint) { this(null, screenPoint); }
  public RelativePoint(MouseEvent event) { this(event.getComponent(), event.getPoint()); }

  public static RelativePoint getSouthOf(javax.swing.JComponent component) {
    return new RelativePoint(component, new Point(component.getWidth() / 2, component.getHeight()));
  }

  public Component getComponent() { return component; }
  public Point getPoint() { return point; }
  public Point getScreenPoint() {
    Point screen = new Point(point);
    if (component != null && component.isShowing()) SwingUtilities.convertPointToScreen(screen, component);
    return screen;
  }
}
