// Stand-in for the host's factory of element patterns.
package com.intellij.patterns;

import com.intellij.psi.PsiElement;

public class PlatformPatterns {
  /** A pattern matching any PSI element. */
  public static ElementPattern<PsiElement> psiElement() {
    return (o, context) -> o instanceof PsiElement;
  }
}
