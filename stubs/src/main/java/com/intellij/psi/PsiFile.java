// Stand-in for the host's PSI file: the syntax tree of a file.
package com.intellij.psi;

public interface PsiFile extends PsiFileSystemItem {
  default com.intellij.openapi.fileTypes.FileType getFileType() { return getVirtualFile() == null ? null : getVirtualFile().getFileType(); }
  default com.intellij.openapi.editor.Document getFileDocument() { return com.intellij.openapi.fileEditor.FileDocumentManager.getInstance().getDocument(getVirtualFile()); }
  default FileViewProvider getViewProvider() { throw new UnsupportedOperationException("stand-in host: no view provider"); }
}
