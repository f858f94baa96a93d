// Stand-in for the host's extension that puts markers (gutter icons, line separators) on PSI elements.
package com.intellij.codeInsight.daemon;

import com.intellij.psi.PsiElement;

public interface LineMarkerProvider {
  LineMarkerInfo<?> getLineMarkerInfo(PsiElement element);
}
