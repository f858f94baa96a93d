// Stand-in for the host's file view provider: the PSI trees of one file, one for each of its languages.
package com.intellij.psi;

import com.intellij.lang.Language;
import com.intellij.openapi.vfs.VirtualFile;

public interface FileViewProvider {
  VirtualFile getVirtualFile();
  Language getBaseLanguage();
  PsiFile getPsi(Language target);
  default com.intellij.openapi.editor.Document getDocument() { return com.intellij.openapi.fileEditor.FileDocumentManager.getInstance().getDocument(getVirtualFile()); }
  /** The languages of the file's PSI trees. */
  default java.util.Set<Language> getLanguages() { return java.util.Set.of(getBaseLanguage()); }
  /**
   * Throws here, where the platform's view providers always give their PSI manager.
   */
  default PsiManager getManager() { throw new UnsupportedOperationException("stand-in host: no PSI manager"); }
  default java.util.List<PsiFile> getAllFiles() { PsiFile f = getPsi(getBaseLanguage()); return f == null ? java.util.List.of() : java.util.List.of(f); }
}
