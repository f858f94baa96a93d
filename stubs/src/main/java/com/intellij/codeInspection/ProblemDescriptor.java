// Stand-in for the host's description of a problem an inspection found: the element it is on.
package com.intellij.codeInspection;

import com.intellij.psi.PsiElement;

public interface ProblemDescriptor {
  PsiElement getPsiElement();
}
