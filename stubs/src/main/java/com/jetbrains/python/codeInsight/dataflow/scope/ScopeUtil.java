// Stand-in for the host Python plug-in's scope helpers.
package com.jetbrains.python.codeInsight.dataflow.scope;

import com.intellij.psi.PsiElement;
import com.jetbrains.python.codeInsight.controlflow.ScopeOwner;

public final class ScopeUtil {
  private ScopeUtil() { }

  /** The nearest enclosing scope owner of the element (the element itself excluded). */
  public static ScopeOwner getScopeOwner(PsiElement element) {
    PsiElement e = element == null ? null : element.getParent();
    while (e != null && !(e instanceof ScopeOwner)) e = e.getParent();
    return (ScopeOwner)e;
  }
}
