// Stand-in for the host's TextFileEditorModel: a text file editor, named by its editor's id and its provider's type id.
package com.jetbrains.rd.ide.model;

import com.intellij.openapi.editor.impl.EditorId;

public class TextFileEditorModel extends FileEditorModel {
  private final EditorId editorId;
  private final String provider;

  public TextFileEditorModel(EditorId editorId, String provider) {
    this.editorId = editorId;
    this.provider = provider;
  }

  public EditorId getEditorId() { return editorId; }
  public String getProvider() { return provider; }
}
