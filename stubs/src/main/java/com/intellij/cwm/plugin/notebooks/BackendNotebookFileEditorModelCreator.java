// Stand-in for the host's BackendNotebookFileEditorModelCreator: describes a notebook's backend file editor to a client.
package com.intellij.cwm.plugin.notebooks;

import com.intellij.openapi.client.ClientProjectSession;
import com.intellij.openapi.editor.impl.EditorIdKt;
import com.intellij.openapi.fileEditor.FileEditorProvider;
import com.intellij.openapi.fileEditor.TextEditor;
import com.intellij.openapi.fileEditor.ex.FileEditorWithProvider;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.rd.ide.model.FileEditorModel;
import com.jetbrains.rd.ide.model.TextFileEditorModel;
import com.jetbrains.rd.util.lifetime.Lifetime;

public abstract class BackendNotebookFileEditorModelCreator {
  public abstract boolean accept(ClientProjectSession session, VirtualFile file, FileEditorProvider provider);

  /** A text file editor's model: its editor's id and its provider's type id. */
  public FileEditorModel createModel(ClientProjectSession session, Lifetime lifetime, FileEditorWithProvider editorWithProvider) {
    if (!(editorWithProvider.getFileEditor() instanceof TextEditor textEditor)) {
      throw new UnsupportedOperationException("stand-in host: only text file editors are described");
    }
    return new TextFileEditorModel(EditorIdKt.editorId(textEditor.getEditor()), editorWithProvider.getProvider().getEditorTypeId());
  }
}
