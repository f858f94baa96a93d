// Stand-in for the host's implementation of the file document manager; the stand-in manager is this class.
package com.intellij.openapi.fileEditor.impl;

import com.intellij.openapi.fileEditor.FileDocumentManager;

public class FileDocumentManagerImpl extends FileDocumentManager {
  /** Nothing more is needed here: a document counts as unsaved while its stamp differs from the one saved. */
  public void markDocumentUnsaved(com.intellij.openapi.editor.Document document) {}
  public void markDocumentUnsaved(com.intellij.openapi.editor.Document document, boolean unsaved) {}
}
