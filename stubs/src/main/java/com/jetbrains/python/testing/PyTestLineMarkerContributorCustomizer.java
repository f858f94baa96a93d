// Stand-in for the Python plug-in's extension that decides whether a test element gets a run line marker.
package com.jetbrains.python.testing;

import com.intellij.psi.PsiElement;

public interface PyTestLineMarkerContributorCustomizer {
  boolean isTestableElement(PsiElement testElement);
}
