// Stand-in for the host's leaf of a syntax tree: one token of a given element type.
package com.intellij.psi.impl.source.tree;

import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;

public abstract class LeafPsiElement implements PsiElement {
  private final IElementType myType;
  private final CharSequence myText;

  protected LeafPsiElement(IElementType type, CharSequence text) {
    myType = type;
    myText = text;
  }

  public IElementType getElementType() { return myType; }
  @Override public String getText() { return myText.toString(); }
}
