// Stand-in for the host's move handler extension: says whether it can move elements and moves them.
package com.intellij.refactoring.move;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;

public abstract class MoveHandlerDelegate {
  public boolean canMove(PsiElement[] elements, PsiElement targetContainer, PsiReference reference) { return false; }
  public void doMove(Project project, PsiElement[] elements, PsiElement targetContainer, MoveCallback callback) {}
}
