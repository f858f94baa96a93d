// Stand-in for the host's file editor that shows a plain component.
package com.intellij.openapi.fileEditor.impl;

import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.openapi.vfs.VirtualFile;
import javax.swing.JComponent;

public class JComponentFileEditor extends UserDataHolderBase implements FileEditor {
  private final VirtualFile file;
  private final JComponent component;

  public JComponentFileEditor(VirtualFile file, JComponent component) {
    this.file = file;
    this.component = component;
  }

  @Override public VirtualFile getFile() { return file; }
  @Override public JComponent getComponent() { return component; }
  @Override public JComponent getPreferredFocusedComponent() { return component; }
  @Override public String getName() { return file.getName(); }
  @Override public boolean isValid() { return file.isValid(); }
  @Override public boolean isModified() { return false; }
  @Override public void setState(com.intellij.openapi.fileEditor.FileEditorState state) {}
  @Override public void dispose() {}
}
