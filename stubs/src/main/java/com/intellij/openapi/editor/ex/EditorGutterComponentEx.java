// Stand-in for the host's gutter component of an editor.
package com.intellij.openapi.editor.ex;

import com.intellij.openapi.editor.EditorGutter;
import javax.swing.JComponent;

public abstract class EditorGutterComponentEx extends JComponent implements EditorGutter {
  private EditorGutterFreePainterAreaState rightFreePaintersAreaState = EditorGutterFreePainterAreaState.ON_DEMAND;
  private boolean paintBackground = true;

  public EditorGutterFreePainterAreaState getRightFreePaintersAreaState() { return rightFreePaintersAreaState; }
  public void setRightFreePaintersAreaState(EditorGutterFreePainterAreaState state) { rightFreePaintersAreaState = state; }
  public boolean getPaintBackground() { return paintBackground; }
  public void setPaintBackground(boolean value) { paintBackground = value; }
  private com.intellij.openapi.actionSystem.ActionGroup gutterPopupGroup;
  public com.intellij.openapi.actionSystem.ActionGroup getGutterPopupGroup() { return gutterPopupGroup; }
  public void setGutterPopupGroup(com.intellij.openapi.actionSystem.ActionGroup group) { gutterPopupGroup = group; }

  /** The editor this gutter belongs to. */
  public abstract com.intellij.openapi.editor.Editor getEditor();

  /** The x where the free painters area starts; the stand-in gutter lays out nothing before it. */
  public int getLineMarkerFreePaintersAreaOffset() { return 0; }
}
