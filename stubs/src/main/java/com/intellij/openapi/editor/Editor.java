// Stand-in for the host's text editor: a document shown in a component, with carets.
package com.intellij.openapi.editor;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolder;
import javax.swing.JComponent;
import java.awt.Point;

public interface Editor extends UserDataHolder {
  Document getDocument();
  Project getProject();
  CaretModel getCaretModel();
  SelectionModel getSelectionModel();
  EditorGutter getGutter();
  JComponent getComponent();
  JComponent getContentComponent();
  boolean isDisposed();
  boolean isViewer();
  LogicalPosition offsetToLogicalPosition(int offset);
  VisualPosition offsetToVisualPosition(int offset);
  VisualPosition offsetToVisualPosition(int offset, boolean leanForward, boolean beforeSoftWrap);
  Point logicalPositionToXY(LogicalPosition pos);
  Point offsetToXY(int offset);
  int visualLineToY(int visualLine);
  int getLineHeight();
  com.intellij.openapi.editor.markup.MarkupModel getMarkupModel();
  /**
   * The stub makes this model on first call and keeps it in the editor's user data, and the model
   * holds only inlays placed after line ends.
   */
  default InlayModel getInlayModel() {
    InlayModel model = getUserData(InlayModel.KEY);
    if (model == null) { model = new InlayModel(this); putUserData(InlayModel.KEY, model); }
    return model;
  }
  int logicalPositionToOffset(LogicalPosition pos);
  VisualPosition xyToVisualPosition(Point p);
  LogicalPosition xyToLogicalPosition(Point p);
  EditorKind getEditorKind();
  ScrollingModel getScrollingModel();
  FoldingModel getFoldingModel();
  EditorSettings getSettings();
  com.intellij.openapi.editor.colors.EditorColorsScheme getColorsScheme();
  com.intellij.openapi.vfs.VirtualFile getVirtualFile();
  void addEditorMouseListener(com.intellij.openapi.editor.event.EditorMouseListener listener, com.intellij.openapi.Disposable parentDisposable);
}
