// Stand-in for the host's listener of mouse events in an editor.
package com.intellij.openapi.editor.event;

public interface EditorMouseListener {
  default void mousePressed(EditorMouseEvent event) {}
  default void mouseClicked(EditorMouseEvent event) {}
  default void mouseReleased(EditorMouseEvent event) {}
  default void mouseEntered(EditorMouseEvent event) {}
  default void mouseExited(EditorMouseEvent event) {}
}
