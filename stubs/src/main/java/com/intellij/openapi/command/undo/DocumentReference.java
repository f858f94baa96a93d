// Stand-in for the host's reference to a document that an undoable step changes.
package com.intellij.openapi.command.undo;

import com.intellij.openapi.editor.Document;

public interface DocumentReference {
  Document getDocument();
}
