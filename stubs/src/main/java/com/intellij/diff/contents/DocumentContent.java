// Stand-in for the host's diff side held in a document.
package com.intellij.diff.contents;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.vfs.VirtualFile;

public interface DocumentContent extends DiffContent {
  Document getDocument();
  VirtualFile getHighlightFile();
}
