// Stand-in for the host's FrontendTextFileEditor: the frontend's text file editor around one editor.
package com.jetbrains.rdclient.fileEditors;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.FileEditorProvider;
import com.intellij.openapi.fileEditor.FileEditorState;
import com.intellij.openapi.fileEditor.TextEditor;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.openapi.vfs.VirtualFile;
import javax.swing.JComponent;

public class FrontendTextFileEditor extends UserDataHolderBase implements TextEditor {
  private final Editor editor;
  private final VirtualFile file;
  private final FileEditorProvider provider;

  public FrontendTextFileEditor(Editor editor, VirtualFile file, FileEditorProvider provider) {
    this.editor = editor;
    this.file = file;
    this.provider = provider;
  }

  public FileEditorProvider getProvider() { return provider; }
  @Override public Editor getEditor() { return editor; }
  @Override public VirtualFile getFile() { return file; }
  @Override public JComponent getComponent() { return editor.getComponent(); }
  @Override public String getName() { return "Text"; }
  @Override public void setState(FileEditorState state) {}
  @Override public boolean isModified() { return FileDocumentManager.getInstance().isFileModified(file); }
  @Override public boolean isValid() { return file.isValid(); }
  @Override public void dispose() {}
}
