// Stand-in for the host's change of the selected editor.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.vfs.VirtualFile;

public class FileEditorManagerEvent {
  private final FileEditorManager manager;
  private final VirtualFile oldFile;
  private final FileEditor oldEditor;
  private final VirtualFile newFile;
  private final FileEditor newEditor;

  public FileEditorManagerEvent(FileEditorManager manager, VirtualFile oldFile, FileEditor oldEditor, VirtualFile newFile, FileEditor newEditor) {
    this.manager = manager;
    this.oldFile = oldFile;
    this.oldEditor = oldEditor;
    this.newFile = newFile;
    this.newEditor = newEditor;
  }

  public FileEditorManager getManager() { return manager; }
  public VirtualFile getOldFile() { return oldFile; }
  public FileEditor getOldEditor() { return oldEditor; }
  public VirtualFile getNewFile() { return newFile; }
  public FileEditor getNewEditor() { return newEditor; }
}
