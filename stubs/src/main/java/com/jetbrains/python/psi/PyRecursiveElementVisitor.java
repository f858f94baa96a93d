// Stand-in for the Python plug-in's visitor that walks the whole tree under the visited element.
package com.jetbrains.python.psi;

import com.intellij.psi.PsiElement;

public class PyRecursiveElementVisitor extends PyElementVisitor {
  @Override
  public void visitElement(PsiElement element) {
    for (PsiElement child : element.getChildren()) visit(child);
  }
}
