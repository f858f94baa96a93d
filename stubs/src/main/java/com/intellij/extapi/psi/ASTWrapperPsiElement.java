// Stand-in for the host's PSI element over a syntax tree node: its range, parent, children and file are its node's.
package com.intellij.extapi.psi;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import java.util.ArrayList;
import java.util.List;

public class ASTWrapperPsiElement implements PsiElement, com.intellij.pom.Navigatable {
  private final ASTNode node;

  public ASTWrapperPsiElement(ASTNode node) { this.node = node; }

  public ASTNode getNode() { return node; }

  @Override
  public Project getProject() {
    PsiFile file = getContainingFile();
    if (file == null) throw new UnsupportedOperationException("stand-in host: no PSI tree");
    return file.getProject();
  }

  @Override
  public String getText() { return node.getText(); }

  @Override
  public TextRange getTextRange() { return node.getTextRange(); }

  @Override
  public PsiElement getParent() { return node.getTreeParent() == null ? null : node.getTreeParent().getPsi(); }

  @Override
  public PsiElement[] getChildren() {
    List<PsiElement> children = new ArrayList<>();
    // Every child node goes in, leaf tokens included, whereas IntelliJ's ASTWrapperPsiElement
    // lists only composite children.
    for (ASTNode child = node.getFirstChildNode(); child != null; child = child.getTreeNext()) children.add(child.getPsi());
    return children.toArray(new PsiElement[0]);
  }

  @Override
  public PsiFile getContainingFile() {
    PsiElement parent = getParent();
    while (parent != null && !(parent instanceof PsiFile)) parent = parent.getParent();
    return (PsiFile)parent;
  }
}
