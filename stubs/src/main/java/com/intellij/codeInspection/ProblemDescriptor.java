// Stand-in for the host's description of a problem an inspection found: the element it is on and its fixes.
package com.intellij.codeInspection;

import com.intellij.psi.PsiElement;

public interface ProblemDescriptor {
  PsiElement getPsiElement();
  /** The fixes offered for the problem. */
  default LocalQuickFix[] getFixes() { return new LocalQuickFix[0]; }
}
