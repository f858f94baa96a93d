// Stand-in for the host's mouse event in an editor: the editor, the AWT event, the area and the position hit.
package com.intellij.openapi.editor.event;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.LogicalPosition;
import java.awt.event.MouseEvent;

public class EditorMouseEvent {
  private final Editor editor;
  private final MouseEvent mouseEvent;
  private final EditorMouseEventArea area;
  private final LogicalPosition logicalPosition;

  public EditorMouseEvent(Editor editor, MouseEvent mouseEvent, EditorMouseEventArea area, LogicalPosition logicalPosition) {
    this.editor = editor;
    this.mouseEvent = mouseEvent;
    this.area = area;
    this.logicalPosition = logicalPosition;
  }

  public Editor getEditor() { return editor; }
  public MouseEvent getMouseEvent() { return mouseEvent; }
  public EditorMouseEventArea getArea() { return area; }
  public LogicalPosition getLogicalPosition() { return logicalPosition; }
  private com.intellij.openapi.editor.Inlay<?> inlay;

  /** The inlay under the mouse, if any. */
  public com.intellij.openapi.editor.Inlay<?> getInlay() { return inlay; }

  public void setInlay(com.intellij.openapi.editor.Inlay<?> inlay) { this.inlay = inlay; }

  public boolean isConsumed() { return mouseEvent.isConsumed(); }
  public void consume() { mouseEvent.consume(); }
}
