// Stand-in for the host's extended editor: its scroll pane, gutter component and disposal.
package com.intellij.openapi.editor.ex;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.Editor;
import javax.swing.JScrollPane;

public interface EditorEx extends Editor {
  EditorGutterComponentEx getGutterComponentEx();
  void setContextMenuGroupId(String groupId);
  void setColorsScheme(com.intellij.openapi.editor.colors.EditorColorsScheme scheme);
  JScrollPane getScrollPane();
  Disposable getDisposable();
  java.awt.Color getBackgroundColor();
  void setBackgroundColor(java.awt.Color color);
  void setViewer(boolean isViewer);
}
