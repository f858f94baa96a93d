// Stand-in for the host's undoable step bound to the documents it changes.
package com.intellij.openapi.command.undo;

import com.intellij.openapi.editor.Document;
import java.util.List;

public abstract class BasicUndoableAction implements UndoableAction {
  private final List<Document> documents;

  protected BasicUndoableAction(Document... documents) { this.documents = List.of(documents); }

  public DocumentReference[] getAffectedDocuments() {
    return documents.stream().map(DocumentReferenceManager.getInstance()::create).toArray(DocumentReference[]::new);
  }

  public boolean isGlobal() { return false; }
}
