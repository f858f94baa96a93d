// Stand-in for the host's point relative to a component, anchored at one of the component's corners.
package com.intellij.ui.awt;

import java.awt.Component;
import java.awt.Point;

public class AnchoredPoint extends RelativePoint {
  public enum Anchor { TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT }

  private final Anchor myAnchor;

  public AnchoredPoint(Anchor anchor, Component component, Point offset) {
    super(component, anchoredPoint(anchor, component, offset));
    myAnchor = anchor;
  }

  public Anchor getAnchor() { return myAnchor; }

  private static Point anchoredPoint(Anchor anchor, Component component, Point offset) {
    int x = anchor == Anchor.TOP_RIGHT || anchor == Anchor.BOTTOM_RIGHT ? component.getWidth() : 0;
    int y = anchor == Anchor.BOTTOM_LEFT || anchor == Anchor.BOTTOM_RIGHT ? component.getHeight() : 0;
    return new Point(x + offset.x, y + offset.y);
  }
}
