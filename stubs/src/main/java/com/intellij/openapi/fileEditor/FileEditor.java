// Stand-in for the host's file editor: a component that shows and edits one file.
package com.intellij.openapi.fileEditor;

import com.intellij.codeHighlighting.BackgroundEditorHighlighter;
import com.intellij.ide.structureView.StructureViewBuilder;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.UserDataHolder;
import com.intellij.openapi.vfs.VirtualFile;
import javax.swing.JComponent;
import java.beans.PropertyChangeListener;

public interface FileEditor extends UserDataHolder, Disposable {
  JComponent getComponent();
  default JComponent getPreferredFocusedComponent() { return getComponent(); }
  String getName();
  default FileEditorState getState(FileEditorStateLevel level) { return FileEditorState.INSTANCE; }
  void setState(FileEditorState state);
  default void setState(FileEditorState state, boolean exactState) { setState(state); }
  boolean isModified();
  boolean isValid();
  default void addPropertyChangeListener(PropertyChangeListener listener) {}
  default void removePropertyChangeListener(PropertyChangeListener listener) {}
  /**
   * Null unless an editor overrides it in this stub, unlike the host, whose default reads the file
   * from the editor's user data.
   */
  default VirtualFile getFile() { return null; }
  default BackgroundEditorHighlighter getBackgroundHighlighter() { return null; }
  default StructureViewBuilder getStructureViewBuilder() { return null; }
}
