// Stand-in for the Python plug-in's visitor of Python PSI elements.
package com.jetbrains.python.psi;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;

public class PyElementVisitor extends PsiElementVisitor {
  public void visitPyElement(PyElement node) { visitElement(node); }

  public void visitPyAssignmentStatement(PyAssignmentStatement node) { visitPyElement(node); }

  public void visitPyReferenceExpression(PyReferenceExpression node) { visitPyElement(node); }

  /** Dispatches to the visit method of the element's kind. */
  public void visit(PsiElement element) {
    if (element instanceof PyAssignmentStatement node) visitPyAssignmentStatement(node);
    else if (element instanceof PyReferenceExpression node) visitPyReferenceExpression(node);
    else if (element instanceof PyElement node) visitPyElement(node);
    else visitElement(element);
  }
}
