// Stand-in for the host's extended editor: its scroll pane, gutter component and disposal.
package com.intellij.openapi.editor.ex;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.Editor;
import javax.swing.JScrollPane;

public interface EditorEx extends Editor {
  /** The editor's own data context: the editor, its project and its file. */
  default com.intellij.openapi.actionSystem.DataContext getDataContext() {
    return dataId -> switch (dataId) {
      case "editor" -> this;
      case "project" -> getProject();
      case "virtualFile" -> getVirtualFile();
      default -> null;
    };
  }
  EditorGutterComponentEx getGutterComponentEx();
  void setContextMenuGroupId(String groupId);
  void setColorsScheme(com.intellij.openapi.editor.colors.EditorColorsScheme scheme);
  JScrollPane getScrollPane();
  @Override FoldingModelEx getFoldingModel();
  Disposable getDisposable();
  java.awt.Color getBackgroundColor();
  void setBackgroundColor(java.awt.Color color);
  int getFontSize();
  void setFontSize(int fontSize);
  void setViewer(boolean isViewer);
  @Override
  MarkupModelEx getMarkupModel();
  // The stand-in editor paints nothing, so these display settings are not kept.
  default void setRendererMode(boolean isRendererMode) { }
  default void setHighlighter(com.intellij.openapi.editor.highlighter.EditorHighlighter highlighter) { }
  default void setPlaceholder(CharSequence text) { }
  default void setShowPlaceholderWhenFocused(boolean show) { }
  default void setFile(com.intellij.openapi.vfs.VirtualFile file) { }
}
