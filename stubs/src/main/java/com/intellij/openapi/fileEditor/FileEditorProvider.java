// Stand-in for the host's file editor provider extension (com.intellij.fileEditorProvider): accepts files and creates editors for them.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.VirtualFile;

public interface FileEditorProvider {
  /** A file's user data under this key names the provider that must open it. */
  com.intellij.openapi.util.Key<FileEditorProvider> KEY = com.intellij.openapi.util.Key.create("FileEditorProvider");
  ExtensionPointName<FileEditorProvider> EP_FILE_EDITOR_PROVIDER = new ExtensionPointName<>("com.intellij.fileEditorProvider");

  boolean accept(Project project, VirtualFile file);
  FileEditor createEditor(Project project, VirtualFile file);
  default void disposeEditor(FileEditor editor) { Disposer.dispose(editor); }
  String getEditorTypeId();
  default FileEditorPolicy getPolicy() { return FileEditorPolicy.NONE; }
  default FileEditorState readState(org.jdom.Element sourceElement, Project project, VirtualFile file) { return FileEditorState.INSTANCE; }
  /** Writes the editor's state for the next session; the stand-in host keeps none. */
  default void writeState(FileEditorState state, Project project, org.jdom.Element targetElement) {}
}
