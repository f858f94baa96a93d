// Stand-in for the host's local search scope: a search within given PSI elements, such as one file.
package com.intellij.psi.search;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import java.util.Arrays;
import java.util.Objects;

public class LocalSearchScope extends SearchScope {
  private final PsiElement[] scope;

  public LocalSearchScope(PsiElement... scope) { this.scope = scope; }

  public PsiElement[] getScope() { return scope; }

  @Override
  public boolean contains(VirtualFile file) {
    return Arrays.stream(scope).map(PsiElement::getContainingFile).filter(Objects::nonNull)
      .map(PsiFile::getVirtualFile).anyMatch(file::equals);
  }
}
