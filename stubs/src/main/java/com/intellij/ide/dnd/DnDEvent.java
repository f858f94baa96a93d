// Stand-in for the host's drag-and-drop event: the dragged data, where it is and over which component.
package com.intellij.ide.dnd;

import java.awt.Component;
import java.awt.Point;
import java.awt.datatransfer.Transferable;

public interface DnDEvent extends Transferable {
  Point getPoint();
  Component getHandlerComponent();
  Object getAttachedObject();

  /** Kinds of highlighting of a drop target. */
  interface DropTargetHighlightingType {
    int RECTANGLE = 2;
  }

  /** Asks the host to highlight [c] as the drop target while the drag is over it. */
  void setHighlighting(Component c, int highlightingType);
  boolean isDropPossible();
  void setDropPossible(boolean possible);
}
