// Stand-in for the host's helpers walking the PSI tree.
package com.intellij.psi.util;

import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

public final class PsiTreeUtil {
  /** The children of the element that are of the class, or null when there are none. */
  @SuppressWarnings("unchecked")
  public static <T extends PsiElement> T[] getChildrenOfType(PsiElement element, Class<T> aClass) {
    if (element == null) return null;
    List<T> result = new ArrayList<>();
    for (PsiElement child : element.getChildren()) {
      if (aClass.isInstance(child)) result.add(aClass.cast(child));
    }
    return result.isEmpty() ? null : result.toArray((T[])Array.newInstance(aClass, result.size()));
  }

  public static <T extends PsiElement> T getParentOfType(PsiElement element, Class<T> aClass) {
    // This keeps climbing past a PsiFile into its directories, while the IntelliJ Platform's
    // version stops at the file.
    for (PsiElement e = element == null ? null : element.getParent(); e != null; e = e.getParent()) {
      if (aClass.isInstance(e)) return aClass.cast(e);
    }
    return null;
  }

  /** The nearest sibling before the element (the element itself too unless strict) of the type, stopping at stopAt. */
  public static PsiElement findSiblingBackward(PsiElement element, IElementType elementType, boolean strict, PsiElement stopAt) {
    for (PsiElement e = strict ? element.getPrevSibling() : element; e != null && e != stopAt; e = e.getPrevSibling()) {
      if (e.getNode() != null && e.getNode().getElementType() == elementType) return e;
    }
    return null;
  }

  /** The nearest sibling after the element (the element itself too unless strict) of the type, stopping at stopAt. */
  public static PsiElement findSiblingForward(PsiElement element, IElementType elementType, boolean strict, PsiElement stopAt) {
    for (PsiElement e = strict ? element.getNextSibling() : element; e != null && e != stopAt; e = e.getNextSibling()) {
      if (e.getNode() != null && e.getNode().getElementType() == elementType) return e;
    }
    return null;
  }
}
