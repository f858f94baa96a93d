// Stand-in for the host's PSI file: the syntax tree of a file.
package com.intellij.psi;

public interface PsiFile extends PsiFileSystemItem {
  /** A file is its own containing file. */
  @Override default PsiFile getContainingFile() { return this; }
  /** Opens the file in an editor. */
  default void navigate(boolean requestFocus) {
    com.intellij.openapi.fileEditor.FileEditorManager.getInstance(getProject()).openFile(getVirtualFile(), requestFocus);
  }
  /** The deepest element of the tree whose text range holds the offset, or null. */
  default PsiElement findElementAt(int offset) {
    PsiElement found = null;
    PsiElement[] level = getChildren();
    boolean descended = true;
    while (descended) {
      descended = false;
      for (PsiElement child : level) {
        com.intellij.openapi.util.TextRange range = child.getTextRange();
        if (range != null && range.getStartOffset() <= offset && offset < range.getEndOffset()) {
          found = child;
          level = child.getChildren();
          descended = true;
          break;
        }
      }
    }
    return found;
  }
  default PsiDirectory getContainingDirectory() { PsiElement parent = getParent(); return parent instanceof PsiDirectory ? (PsiDirectory) parent : null; }
  default com.intellij.openapi.fileTypes.FileType getFileType() { return getVirtualFile() == null ? null : getVirtualFile().getFileType(); }
  default com.intellij.openapi.editor.Document getFileDocument() { return com.intellij.openapi.fileEditor.FileDocumentManager.getInstance().getDocument(getVirtualFile()); }
  /**
   * Throws here, where in the platform every PSI file has a view provider.
   */
  default FileViewProvider getViewProvider() { throw new UnsupportedOperationException("stand-in host: no view provider"); }
}
