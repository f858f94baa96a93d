// Stand-in for the host's change of an editor's visible area.
package com.intellij.openapi.editor.event;

import com.intellij.openapi.editor.Editor;
import java.awt.Rectangle;
import java.util.EventObject;

public class VisibleAreaEvent extends EventObject {
  private final Rectangle myOldRectangle;
  private final Rectangle myNewRectangle;

  public VisibleAreaEvent(Editor editor, Rectangle oldRectangle, Rectangle newRectangle) {
    super(editor);
    myOldRectangle = oldRectangle;
    myNewRectangle = newRectangle;
  }

  public Editor getEditor() { return (Editor)getSource(); }
  public Rectangle getOldRectangle() { return myOldRectangle; }
  public Rectangle getNewRectangle() { return myNewRectangle; }
}
