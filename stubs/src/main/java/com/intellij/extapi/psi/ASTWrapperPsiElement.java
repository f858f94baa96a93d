// Stand-in for the host's PSI element over a syntax tree node.
package com.intellij.extapi.psi;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;

public class ASTWrapperPsiElement implements PsiElement, com.intellij.pom.Navigatable {
  private final ASTNode node;

  public ASTWrapperPsiElement(ASTNode node) { this.node = node; }

  public ASTNode getNode() { return node; }

  @Override
  public Project getProject() { throw new UnsupportedOperationException("stand-in host: no PSI tree"); }

  @Override
  public String getText() { return node.getText(); }
}
