// Stand-in for the host's FrontendTextEditorProvider: the frontend's provider of a text editor, under the backend provider's type id.
package com.jetbrains.rdclient.fileEditors;

import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorProvider;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public class FrontendTextEditorProvider implements FileEditorProvider {
  private final String editorTypeId;

  public FrontendTextEditorProvider(String editorTypeId) { this.editorTypeId = editorTypeId; }

  @Override public boolean accept(Project project, VirtualFile file) { return !file.isDirectory(); }
  @Override public FileEditor createEditor(Project project, VirtualFile file) {
    throw new UnsupportedOperationException("stand-in host: frontend editors are made from the backend's models");
  }
  @Override public String getEditorTypeId() { return editorTypeId; }
}
