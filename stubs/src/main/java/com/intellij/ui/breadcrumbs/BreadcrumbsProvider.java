// Stand-in for the host's breadcrumbs provider of some languages.
package com.intellij.ui.breadcrumbs;

import com.intellij.lang.Language;
import com.intellij.psi.PsiElement;

public interface BreadcrumbsProvider {
  Language[] getLanguages();

  boolean acceptElement(PsiElement element);

  String getElementInfo(PsiElement element);

  default boolean isShownByDefault() { return true; }

  default boolean acceptStickyElement(PsiElement element) { return acceptElement(element); }
}
