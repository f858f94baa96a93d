// Stand-in for the host's line marker: an element's range, with an optional separator line drawn at it.
package com.intellij.codeInsight.daemon;

import com.intellij.openapi.editor.markup.MarkupEditorFilter;
import com.intellij.openapi.editor.markup.SeparatorPlacement;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import java.awt.Color;

public class LineMarkerInfo<T extends PsiElement> {
  public Color separatorColor;
  public SeparatorPlacement separatorPlacement;

  private final T myElement;
  private final TextRange myRange;

  public LineMarkerInfo(T element, TextRange range) {
    myElement = element;
    myRange = range;
  }

  public T getElement() { return myElement; }
  public TextRange getRange() { return myRange; }
  public MarkupEditorFilter getEditorFilter() { return MarkupEditorFilter.EMPTY; }
}
