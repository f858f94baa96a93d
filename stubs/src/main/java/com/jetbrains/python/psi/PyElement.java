// Stand-in for the Python plug-in's PSI element of Python code.
package com.jetbrains.python.psi;

import com.intellij.psi.PsiElement;

public interface PyElement extends PsiElement {
  /** A Python visitor visits the element by its kind. */
  @Override
  default void accept(com.intellij.psi.PsiElementVisitor visitor) {
    if (visitor instanceof PyElementVisitor py) py.visit(this); else visitor.visitElement(this);
  }
  /** The name the element declares; null when it declares none. */
  default String getName() { return null; }
}
